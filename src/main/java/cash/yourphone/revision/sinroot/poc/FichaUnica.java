package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reglas para identificar la ficha de inventario de un dispositivo.
 */
final class FichaUnica {

    private FichaUnica() {
    }

    /** 0 = no hay id de inventario todavía. */
    static long idInventario(JSONObject ficha) {
        JSONObject inv = ficha == null
                ? null : ficha.optJSONObject("inventario");
        boolean registrado = inv != null
                && ("registrado".equals(inv.optString("estado"))
                || "ya_estaba".equals(inv.optString("estado")));
        // An id counts only when estado is registrado or ya_estaba. A missing id also yields 0.
        return registrado ? inv.optLong("id", 0) : 0;
    }

    /**
     * Cómo se dirige la siguiente consulta: por id si lo hay, si no por
     * identidad.
     */
    static Map<String, String> objetivo(long id) {
        Map<String, String> objetivo = new LinkedHashMap<String, String>();
        // Zero or a negative id falls back to lookup by identity.
        if (id > 0) objetivo.put("id", String.valueOf(id));
        else objetivo.put("lookup", "identity");
        return objetivo;
    }

    /**
     * ¿Sigue la ficha en el negocio? Requiere id positivo y un estado vacío,
     * "in_stock" o "in_repair".
     */
    static boolean sigueEnNegocio(JSONObject item) {
        if (item == null || item.optLong("id", 0) <= 0) return false;
        // A missing status reads as "", which still counts as in the business.
        String estado = item.optString("status", "");
        return estado.isEmpty() || "in_stock".equals(estado)
                || "in_repair".equals(estado);
    }

    /**
     * Las identidades para el lookup: imei, serial e imei2, recortadas,
     * sin duplicados y de al menos ocho caracteres.
     */
    static List<String> identidades(Map<String, String> campos) {
        List<String> out = new ArrayList<String>();
        if (campos == null) return out;
        for (String k : new String[]{"imei", "serial", "imei2"}) {
            String v = campos.get(k) == null
                    ? "" : campos.get(k).trim();
            // Values are kept in imei, serial, imei2 order. An imei2 equal to the imei is dropped,
            // and "1234567" (7 characters) is too short.
            if (v.length() >= 8 && !out.contains(v)) out.add(v);
        }
        return out;
    }

    /** Copia de la ficha consultada marcada como ya existente con su id. */
    static JSONObject inventarioUnido(JSONObject consulta, long id)
            throws Exception {
        // The toString round-trip builds a separate object, so the caller's consulta is never
        // modified.
        JSONObject copia = consulta == null
                ? new JSONObject()
                : new JSONObject(consulta.toString());
        copia.put("estado", "ya_estaba");
        copia.put("id", id);
        return copia;
    }
}
