package cash.yourphone.revision.sinroot.poc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML mínimo de un plist: diccionario top-level plano (key/string/bool/número).
 * Solo extrae las claves top-level.
 */
final class PlistXml {
    /**
     * Inputs longer than four million characters are not scanned at all and give an empty map.
     */
    private static final int MAX = 4_000_000;
    private PlistXml() {}

    /**
     * Comments and CDATA sections are matched whole so tags inside them are not read as real tags.
     * Group 1 marks "<!" and "<?" tags, group 2 a closing slash, group 5 a self-closing slash.
     */
    private static final java.util.regex.Pattern ETIQUETA = java.util.regex.Pattern.compile(
            "<!--.*?-->|<!\\[CDATA\\[.*?]]>|<([!?]?)(/?)([A-Za-z0-9_-]+)([^>]*?)(/?)>",
            java.util.regex.Pattern.DOTALL);
    private static final java.util.regex.Pattern ENTIDAD = java.util.regex.Pattern.compile(
            "&(#x[0-9A-Fa-f]+|#[0-9]+|amp|lt|gt|quot|apos);");

    /**
     * Only the root dictionary's direct entries are kept, and the first value seen for a key wins.
     * Null, oversized or "<plist"-less input gives an empty map.
     */
    static Map<String, String> plano(String xml) {
        Map<String, String> r = new LinkedHashMap<>();
        if (xml == null || xml.length() > MAX) return r;
        int inicioPlist = xml.indexOf("<plist");
        if (inicioPlist < 0) return r;
        java.util.regex.Matcher m = ETIQUETA.matcher(xml);
        String claveActual = null;
        // 1 = dentro del diccionario raíz
        int profundidadContenedor = 0;
        // Text gathered since the last tag: decoded plain text and CDATA content as written.
        String previo = "";
        // Scanning starts at "<plist", and each tag's text is whatever lies between the previous
        // tag's end and this tag, without comments. That is the element's content when this is
        // its closing tag.
        for (int cursor = inicioPlist; m.find(cursor); cursor = m.end()) {
            String texto = previo + decodificar(xml.substring(cursor, m.start()));
            String nombre = m.group(3);
            // Comment and CDATA matches leave every group empty, including group 1; their text
            // (none for a comment) is kept for the element's content.
            if (nombre == null) {
                previo = texto + (m.group().startsWith("<![CDATA[") ? m.group().substring(9, m.group().length() - 3) : "");
                continue;
            }
            previo = "";
            if (!m.group(1).isEmpty()) continue;
            boolean cierre = !m.group(2).isEmpty();
            boolean autocerrada = !m.group(5).isEmpty();
            switch (nombre) {
                case "key":
                    // Depth 1 means directly inside the root dict. The plist element itself is not
                    // counted.
                    if (cierre && profundidadContenedor == 1) {
                        claveActual = texto.trim();
                    }
                    break;
                case "string":
                case "data":
                case "integer":
                case "real":
                case "date":
                    // A value counts only right after a pending key, and self-closing forms such
                    // as "<string/>" store "".
                    if (profundidadContenedor == 1 && claveActual != null) {
                        if (autocerrada) {
                            r.putIfAbsent(claveActual, "");
                            claveActual = null;
                        } else if (cierre) {
                            String valor = texto.trim();
                            // Data values lose all whitespace, so wrapped base64 lines come out
                            // joined.
                            if (nombre.equals("data")) valor = valor.replaceAll("\\s+", "");
                            r.putIfAbsent(claveActual, valor);
                            claveActual = null;
                        }
                    }
                    break;
                case "true":
                case "false":
                    // Both "<true/>" and a closing "</true>" are accepted as the value.
                    if (profundidadContenedor == 1 && claveActual != null && (autocerrada || cierre)) {
                        r.putIfAbsent(claveActual, nombre);
                        claveActual = null;
                    }
                    break;
                case "dict":
                case "array":
                    // Opening any container raises the depth, so keys in nested dicts or arrays
                    // never reach the map. A self-closed "<dict/>" leaves the depth unchanged.
                    if (!autocerrada) {
                        if (cierre) {
                            // A closing tag with no matching opening one ends the parse with what
                            // was collected so far.
                            if (--profundidadContenedor < 0) return r;
                        } else {
                            profundidadContenedor++;
                        }
                    }
                    // A key whose value is a container is dropped.
                    claveActual = null;
                    break;
            }
        }
        return r;
    }

    /**
     * Handles only the five named entities and decimal or hex references. "&#65;" and "&#x41;"
     * both give "A", while out-of-range or overflowing numbers are left exactly as written.
     */
    static String decodificar(String s) {
        if (s.indexOf('&') < 0) return s;
        java.util.regex.Matcher m = ENTIDAD.matcher(s);
        StringBuilder sb = new StringBuilder();
        int cursor = 0;
        while (m.find()) {
            sb.append(s, cursor, m.start());
            String repl;
            switch (m.group(1)) {
                case "amp": repl = "&"; break;
                case "lt": repl = "<"; break;
                case "gt": repl = ">"; break;
                case "quot": repl = "\""; break;
                case "apos": repl = "'"; break;
                default:
                    String ref = m.group(1);
                    try {
                        int cp = ref.charAt(1) == 'x'
                                ? Integer.parseInt(ref.substring(2), 16)
                                : Integer.parseInt(ref.substring(1));
                        repl = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
                    } catch (NumberFormatException e) { repl = m.group(); }
                    break;
            }
            sb.append(repl);
            cursor = m.end();
        }
        return sb.append(s, cursor, s.length()).toString();
    }

}
