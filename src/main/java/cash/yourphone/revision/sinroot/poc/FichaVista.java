package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Valores a mostrar en la ficha a partir de los campos sincronizados.
 */
final class FichaVista {

    /** «Check available»: el campo no tiene dato. */
    static final String SIN_CHEQUEO = "Check available";

    private FichaVista() {
    }

    /** Clave con que el mapa guarda cada campo de la vista. */
    private static String claveVista(String vista) {
        switch (vista) {
            case "Color":
                return "ColorNombre";
            default:
                return vista;
        }
    }

    /** Lee el campo: el sincronizado gana; si falta, queda lo impreso. */
    static String valor(Map<String, String> campos, String vista,
                        String impreso) {
        String fondo = impreso == null ? "" : impreso;
        // Without synced fields the printed value is used, and Salud still goes through saludTope.
        if (campos == null) {
            if (vista.equals("Salud")) return EtiquetaTspl.saludTope(fondo);
            return fondo;
        }
        if (vista.equals("iCloud")) {
            String lock = limpio(campos.get("iCloudLock"));
            String find = limpio(campos.get("FindMy"));
            // ON in either field wins over OFF in the other. Matching ignores case.
            if (lock.equalsIgnoreCase("ON") || find.equalsIgnoreCase("ON")) {
                return "Activo";
            }
            if (lock.equalsIgnoreCase("OFF") || find.equalsIgnoreCase("OFF")) {
                return "Desactivado";
            }
            return fondo;
        }
        String v = limpio(campos.get(claveVista(vista)));
        String out = v.isEmpty() ? fondo : v;
        if (vista.equals("Salud")) return EtiquetaTspl.saludTope(out);
        return out;
    }

    /** Campos de la vista que vienen del servicio sincronizado. */
    static boolean delSaas(String clave) {
        switch (clave) {
            case "iCloud":
            case "Salud":
            case "Serie":
            case "iOS":
            case "Capacidad":
            case "Ciclos":
            case "Color":
                return true;
            default:
                return false;
        }
    }

    /**
     * Modelo a mostrar: el personalizado no vacío gana; si no, el
     * sincronizado, y si falta, lo impreso.
     */
    static String modelo(Map<String, String> campos, String impreso,
                         boolean personalizado) {
        String impresoOut = impreso == null ? "" : impreso;
        // A custom model wins only when it is non-empty. Otherwise synced and then printed values
        // apply.
        if (personalizado && !impresoOut.isEmpty()) return impresoOut;
        String sync = campos == null
                ? "" : limpio(campos.get("Modelo"));
        return sync.isEmpty() ? impresoOut : sync;
    }

    /** Campos extra a pintar como pares título/valor. */
    static List<String[]> extras(Map<String, String> campos,
                                 boolean enVenta) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        if (campos == null) return out;
        poner(out, "Grado", limpio(campos.get("Grado")));
        // «Check available» no es un dato: no se pinta.
        String oper = limpio(campos.get("Operadora"));
        if (!oper.equalsIgnoreCase(SIN_CHEQUEO)) {
            poner(out, enVenta ? "Operadora de venta" : "Operadora", oper);
        }
        // Knox Guard appears only for sale listings.
        if (enVenta) {
            poner(out, "Knox Guard", limpio(campos.get("Knox")));
        }
        poner(out, "Lista negra", limpio(campos.get("Blacklist")));
        garantia(out, campos);
        poner(out, "Daños", limpio(campos.get("Danos")));
        return out;
    }

    /** Estado de garantía (marcado con «t» si se traduce) y su fecha. */
    private static void garantia(List<String[]> out,
                                 Map<String, String> campos) {
        String ver = limpio(campos.get("GarantiaVer"));
        String fecha = limpio(campos.get("GarantiaVerFecha"));
        if (!ver.isEmpty()) {
            String estado;
            if (ver.equalsIgnoreCase("Active")) estado = "Vigente";
            else if (ver.equalsIgnoreCase("Limited")) estado = "Limitada";
            else if (ver.equalsIgnoreCase("Expired")) estado = "Vencida";
            else estado = "";
            // The third element "t" marks a translated status. An unrecognized status is shown as
            // it came.
            out.add(estado.isEmpty()
                    ? new String[]{"Garantía", ver}
                    : new String[]{"Garantía", estado, "t"});
        }
        if (!fecha.isEmpty()) {
            // Any non-empty GarantiaVerVencida switches the label to Venció.
            boolean vencida = !limpio(campos.get("GarantiaVerVencida")).isEmpty();
            out.add(new String[]{vencida ? "Venció" : "Vence", fecha});
        }
    }

    private static void poner(List<String[]> out,
                              String id, String v) {
        if (!v.isEmpty()) out.add(new String[]{id, v});
    }

    private static String limpio(String s) {
        return s == null ? "" : s.trim();
    }
}
