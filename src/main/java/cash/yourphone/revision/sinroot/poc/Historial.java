package cash.yourphone.revision.sinroot.poc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Historial de revisiones guardado en el propio móvil, con un registro por aparato: su primera
 * fecha, sus visitas y su último informe. Como mucho 1.000 registros, el más reciente primero.
 */
final class Historial {

    private final File archivo;

    Historial(Context contexto) {
        // The file lives in the app's private files directory.
        archivo = new File(contexto.getFilesDir(), "historial.json");
    }

    Historial(File archivo) {
        this.archivo = archivo;
    }

    // Ahora mismo, en el formato fijo de todo el historial.
    static String ahora() {
        // A new formatter is created on every call because SimpleDateFormat is not safe to share
        // between threads. It uses the default time zone and minute precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    // Máximo de registros guardados; los más antiguos (al final del array) salen.
    private static final int MAXIMO = 1000;
    // Dos lecturas del mismo aparato con menos separación que esto son la misma visita.
    private static final long MISMA_VISITA_MS = 30L * 60 * 1000;

    // Candado común a todas las instancias: cada mutación lee el archivo entero y lo reescribe,
    // así que dos a la vez se pisarían.
    private static final Object CANDADO = new Object();

    // Resumen de un informe: fecha, campos y el IMEI si es válido.
    static JSONObject resumenInforme(JSONObject informe) throws JSONException {
        JSONObject resumen = new JSONObject().put("fecha",
                informe.optString("fecha", ahora()));
        JSONObject campos = informe.optJSONObject("campos");
        if (campos != null) resumen.put("campos", campos);
        String imei = LecturaImei.normalizar(informe.optString("imei", ""));
        if (LecturaImei.valido(imei)) resumen.put("imei", imei);
        return resumen;
    }

    // La identidad de un registro: la serie si la hay, si no el IMEI, con prefijo para que no se
    // confundan. Vacío si no hay ninguna.
    static String clave(JSONObject registro) {
        String serie = registro.optString("Serie", "");
        // The prefixes keep a serial "123" and an IMEI "123" apart, as "S:123" and "I:123".
        if (!serie.isEmpty()) return "S:" + serie;
        if (registro.optString("IMEI", "").isEmpty()) return "";
        return "I:" + registro.optString("IMEI");
    }

    // Toda la lista, el más reciente primero. Array vacío si no hay archivo o no se pudo leer.
    JSONArray todo() {
        synchronized (CANDADO) {
            try { return leerTodo(); } catch (IOException e) { return new JSONArray(); }
        }
    }

    // A read error is thrown, so the writers fail instead of saving an empty list over the file.
    private JSONArray leerTodo() throws IOException {
        try {
            if (!archivo.isFile()) return new JSONArray();
            // Se lee hasta el tamaño del archivo o hasta el fin del stream.
            int tamano = (int) archivo.length();
            byte[] contenido = new byte[tamano];
            int leido = 0;
            try (FileInputStream in = new FileInputStream(archivo)) {
                while (leido < tamano) {
                    int n = in.read(contenido, leido, tamano - leido);
                    if (n < 0) break;                        // fin real del stream
                    leido += n;
                }
            }
            return new JSONArray(new String(contenido, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Archivo ilegible: se aparta para poder rescatarlo a mano y se empieza vacío.
            apartarIlegible();
            return new JSONArray();
        }
    }

    // Mueve el historial ilegible a historial.json.ilegible-<ms>. Si no se puede, se sigue igual.
    private void apartarIlegible() {
        try {
            // If the rename fails, renameTo returns false, and that result is ignored.
            archivo.renameTo(new File(archivo.getParentFile(),
                    archivo.getName() + ".ilegible-" + System.currentTimeMillis()));
        } catch (Exception ignorado) {
        }
    }

    // Escritura atómica: temporal, fsync y reemplazo del archivo.
    private void escribir(JSONArray lista) throws Exception {
        // The temporary file sits in the same directory as the history. It is synced before the
        // replacement so its bytes are on disk first.
        File tmp = new File(archivo.getParentFile(), archivo.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(lista.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!Recepcion.Tienda.reemplazar(tmp, archivo)) {
            throw new IllegalStateException("no se pudo guardar el historial");
        }
    }

    // El registro con esa clave, o null.
    JSONObject buscar(String clave) {
        synchronized (CANDADO) {
            return buscarSinCandado(clave);
        }
    }

    private JSONObject buscarSinCandado(String clave) {
        JSONArray lista;
        try { lista = leerTodo(); } catch (IOException e) { return null; }
        for (int i = 0; i < lista.length(); i++) {
            JSONObject registro = lista.optJSONObject(i);
            // clave must not be null.
            if (registro != null && clave.equals(registro.optString("clave"))) return registro;
        }
        return null;
    }

    // Apunta una lectura y devuelve el registro del aparato, que pasa a ser el primero. Null si
    // la lectura no tiene identidad.
    JSONObject guardarLectura(JSONObject informe) throws Exception {
        synchronized (CANDADO) {
            return guardarLecturaSinCandado(informe);
        }
    }

    private JSONObject guardarLecturaSinCandado(JSONObject informe) throws Exception {
        // The identity comes from the reading's "Serie" or "IMEI" fields.
        String clave = clave(informe);
        if (clave.isEmpty()) return null;
        JSONArray lista = leerTodo();
        JSONObject registro = null;
        JSONArray restantes = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject entrada = lista.optJSONObject(i);
            // Null entries and entries that are not objects are dropped when the file is
            // rewritten.
            if (entrada == null) continue;               // entrada nula/corrupta: fuera
            // If several entries share the key, the last one becomes the record and the rest are
            // dropped.
            if (clave.equals(entrada.optString("clave"))) { registro = entrada; continue; }
            restantes.put(entrada);                      // el resto, intacto
        }
        long ahoraMs = System.currentTimeMillis();
        if (registro == null) {
            registro = new JSONObject().put("clave", clave).put("primera", ahora()).put("visitas", 1);
        } else if (ahoraMs - registro.optLong("ultima_ms", 0) > MISMA_VISITA_MS) {
            // Fuera de la ventana de la anterior: cuenta como visita nueva
            registro.put("visitas", registro.optInt("visitas", 1) + 1);
        }
        // "datos" is replaced with the whole latest reading.
        registro.put("ultima", ahora()).put("ultima_ms", ahoraMs)
                .put("datos", informe);
        JSONArray nueva = new JSONArray().put(registro);
        // The updated record goes first, followed by at most 999 others; the oldest ones beyond
        // that are dropped.
        for (int i = 0; i < restantes.length() && nueva.length() < MAXIMO; i++) {
            nueva.put(restantes.opt(i));
        }
        escribir(nueva);
        return registro;
    }

    // Pone o quita (valor null) un campo del registro con esa clave. Devuelve el registro ya
    // anotado, o null si no está en el historial.
    JSONObject anotar(String clave, String campo, Object valor) throws Exception {
        synchronized (CANDADO) {
            return anotarSinCandado(clave, campo, valor);
        }
    }

    private JSONObject anotarSinCandado(String clave, String campo, Object valor) throws Exception {
        JSONArray lista = leerTodo();
        JSONObject registro = null;
        for (int i = 0; i < lista.length(); i++) {
            JSONObject entrada = lista.optJSONObject(i);
            if (entrada != null && clave.equals(entrada.optString("clave"))) { registro = entrada; break; }
        }
        if (registro == null) return null;
        // registro is the object stored inside lista, so this change is what gets written, and the
        // order of the list is unchanged.
        if (valor == null) registro.remove(campo); else registro.put(campo, valor);
        escribir(lista);
        return registro;
    }

    // Borra del historial el registro con esa clave.
    void borrar(String clave) throws Exception {
        synchronized (CANDADO) {
            borrarSinCandado(clave);
        }
    }

    private void borrarSinCandado(String clave) throws Exception {
        JSONArray lista = leerTodo();
        JSONArray restantes = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject entrada = lista.optJSONObject(i);
            // The file is rewritten even when no entry matches, and null entries are dropped at
            // the same time.
            if (entrada != null && !clave.equals(entrada.optString("clave"))) restantes.put(entrada);
        }
        escribir(restantes);
    }

}
