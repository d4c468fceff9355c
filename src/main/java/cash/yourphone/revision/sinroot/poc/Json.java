package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente entre org.json y los mapas de Java que usan las clases de lógica (Saldo, Samsung, Apple,
 * Grado, AltaRepetida), que así no dependen de JSONObject.
 */
final class Json {

    private Json() {}

    /**
     * Deep copy in key order: objects become LinkedHashMap, arrays become List, and a JSON null
     * becomes a Java null under its key, so containsKey still sees it. Numbers, strings and
     * booleans pass as the parser gave them. A null object gives null.
     */
    static Map<String, Object> mapa(JSONObject o) {
        if (o == null) return null;
        Map<String, Object> salida = new LinkedHashMap<>();
        Iterator<String> claves = o.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            salida.put(k, valor(o.opt(k)));
        }
        return salida;
    }

    private static Object valor(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return mapa((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray lista = (JSONArray) v;
            List<Object> salida = new ArrayList<>(lista.length());
            for (int i = 0; i < lista.length(); i++) salida.add(valor(lista.opt(i)));
            return salida;
        }
        return v;
    }

    /**
     * Flat text view of an object in key order. A JSON null reads as "" (as isNull() checks do
     * elsewhere); nested objects and arrays come as their JSON text. A null object gives an empty
     * map.
     */
    static Map<String, String> textos(JSONObject o) {
        Map<String, String> salida = new LinkedHashMap<>();
        if (o == null) return salida;
        Iterator<String> claves = o.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            salida.put(k, o.isNull(k) ? "" : o.optString(k, ""));
        }
        return salida;
    }

    /** The reverse of textos: a JSONObject with the same keys in the same order. */
    static JSONObject aJson(Map<String, String> m) {
        return new JSONObject(m);
    }
}
