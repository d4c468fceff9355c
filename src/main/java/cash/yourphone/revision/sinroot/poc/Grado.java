package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grado físico del equipo: lectura de la lista de grados y del grado guardado, comprobaciones y
 * el estado del selector. Lógica pura, sin UI ni red.
 */
final class Grado {

    private Grado() {}

    // Un grado: la clave es lo que se guarda, el nombre es lo que se muestra.
    static final class Opcion {
        final String clave;
        final String nombre;

        Opcion(String clave, String nombre) {
            this.clave = clave;
            this.nombre = nombre;
        }
    }

    static boolean claveValida(String clave) {
        // Minúsculas, dígitos y guion bajo, de 1 a 40 caracteres.
        return clave != null && clave.matches("[a-z0-9_]{1,40}");
    }

    static List<Opcion> leerLista(Map<String, Object> respuesta) {
        // Tolerante: ignora las entradas sin clave válida, sin nombre o repetidas.
        List<Opcion> opciones = new ArrayList<>();
        // Only an explicit false in "ok" rejects the response. A missing "ok" is accepted.
        if (respuesta == null || Boolean.FALSE.equals(respuesta.get("ok"))) return opciones;
        Object lista = respuesta.get("grados");
        if (!(lista instanceof List)) return opciones;
        for (Object crudo : (List<?>) lista) {
            if (!(crudo instanceof Map)) continue;
            Map<?, ?> entrada = (Map<?, ?>) crudo;
            // Values that are not strings are converted with String.valueOf, so a number 3 becomes
            // the valid key "3".
            String clave = entrada.get("clave") == null ? "" : String.valueOf(entrada.get("clave")).trim();
            String nombre = entrada.get("nombre") == null ? "" : String.valueOf(entrada.get("nombre")).trim();
            // When a key repeats, the first entry wins.
            if (!claveValida(clave) || nombre.isEmpty() || existe(opciones, clave)) continue; // sin repetidos
            opciones.add(new Opcion(clave, nombre));
        }
        return opciones;
    }

    static boolean existe(List<Opcion> opciones, String clave) {
        if (opciones == null || clave == null) return false;
        for (Opcion opcion : opciones) if (opcion.clave.equals(clave)) return true;
        return false;
    }

    static String nombreDe(List<Opcion> opciones, String clave) {
        // Nombre de la clave en la lista; vacío si no está.
        if (opciones == null || clave == null) return "";
        for (Opcion opcion : opciones) if (opcion.clave.equals(clave)) return opcion.nombre;
        return "";
    }

    static Opcion leerGuardado(Map<String, Object> registro) {
        // El grado guardado en el registro, o null si no lo hay; sin nombre, vale la clave.
        Object crudo = registro == null ? null : registro.get("grado");
        if (!(crudo instanceof Map)) return null;
        Map<?, ?> entrada = (Map<?, ?>) crudo;
        String clave = entrada.get("clave") == null ? "" : String.valueOf(entrada.get("clave")).trim();
        String nombre = entrada.get("nombre") == null ? "" : String.valueOf(entrada.get("nombre")).trim();
        // An entry with a name but no key is still returned, with an empty clave. difiere then
        // treats it as having no saved key.
        if (clave.isEmpty() && nombre.isEmpty()) return null;
        return new Opcion(clave, nombre.isEmpty() ? clave : nombre);
    }

    static boolean difiere(String claveElegida, Opcion guardado) {
        // Solo hay diferencia cuando había clave guardada y es distinta de la elegida.
        return guardado != null && !guardado.clave.isEmpty()
                && claveElegida != null && !claveElegida.isEmpty()
                && !guardado.clave.equals(claveElegida);
    }

    static void poner(Map<String, String> campos, String clave) {
        // No se guarda sin un grado válido.
        if (!claveValida(clave)) throw new IllegalArgumentException("Falta el grado del equipo.");
        // The grade is always stored under "grade", whatever the key's source.
        campos.put("grade", clave);
    }

    // Estado del selector de grado: carga de la lista, fallo, reintento y elección.
    static final class Selector {
        private List<Opcion> lista = new ArrayList<>();
        private String elegida = null;
        private boolean cargando = true;
        private boolean fallo = false;

        boolean cargando() { return cargando; }

        boolean fallo() { return fallo; }

        List<Opcion> lista() { return lista; }

        String elegida() { return elegida; }

        void cargar(List<Opcion> opciones) {
            // The list is copied, so later changes to the caller's list do not reach the selector.
            this.lista = opciones == null ? new ArrayList<>() : new ArrayList<>(opciones);
            this.cargando = false;
            // An empty list counts as a failure, which keeps the selector from being confirmable.
            this.fallo = lista.isEmpty();
            // A previous choice survives only if it is still in the new list.
            if (!existe(lista, elegida)) elegida = null;
        }

        void fallar() {
            this.lista = new ArrayList<>();
            this.cargando = false;
            this.fallo = true;
            this.elegida = null;
        }

        /**
         * The old list and choice are kept. confirmable() stays false until cargar or fallar ends
         * the loading.
         */
        void reintentar() {
            this.cargando = true;
            this.fallo = false;
        }

        boolean elegir(String clave) {
            if (!existe(lista, clave)) return false;
            this.elegida = clave;
            return true;
        }

        boolean sePuedeGuardar() { return confirmable(); }

        boolean confirmable() {
            // Solo con la lista cargada y una clave de ella elegida.
            return !cargando && !fallo && elegida != null && existe(lista, elegida);
        }
    }
}
