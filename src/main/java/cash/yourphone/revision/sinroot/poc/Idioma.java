package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Traducción de la interfaz. Todo texto se escribe en castellano en el código y
 * pasa por aquí, que lo traduce según el idioma elegido y cae al castellano si no
 * hay traducción, así que la interfaz nunca queda con una clave cruda.
 *
 * <p>La tabla ({@code assets/idiomas.tsv}, columnas {@code es}, {@code en}, {@code pt},
 * interpolación por nombre {@code {clave}}) se lee en la primera consulta.
 * {@link #t} resuelve la clave exacta. {@link #empiezaCon} compara prefijos
 * ({@code "Aviso: "}) en castellano o en cualquiera de sus traducciones.
 */
final class Idioma {
    private Idioma() { }

    static final String AUTO = "auto";
    static final String ES = "es";
    static final String EN = "en";

    /** Portugués. */
    static final String PT = "pt";

    private static final String PREF = "idioma";
    /**
     * Stays AUTO until init runs, so t() follows the system language before any saved choice is
     * loaded.
     */
    private static volatile String elegido = AUTO;
    private static volatile Context app;
    // clave -> {en, pt} (el es se omite: es la clave). Índices = columnas del archivo.
    private static volatile Map<String, String[]> tabla;

    /** Carga la preferencia guardada. */
    static void init(Context c) {
        app = c.getApplicationContext();
        elegido = prefs(app).getString(PREF, AUTO);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ajustes", Context.MODE_PRIVATE);
    }

    /** Código elegido tal cual lo guardó el usuario: AUTO / ES / EN / PT. */
    static String elegido() { return elegido; }

    /** Guarda la elección. Un código desconocido se guarda como AUTO. */
    static void elegir(Context c, String codigo) {
        if (!(ES.equals(codigo) || EN.equals(codigo) || PT.equals(codigo))) codigo = AUTO;
        elegido = codigo;
        prefs(c.getApplicationContext()).edit().putString(PREF, codigo).apply();
    }

    /** Código de idioma EFECTIVO: la elección explícita si la hay; si es AUTO, el del
     * sistema cuando es es/en/pt; en otro caso, inglés. */
    static String actual() {
        String e = elegido;
        if (ES.equals(e) || EN.equals(e) || PT.equals(e)) return e;          // el usuario decidió, gana
        // Only the bare language code is compared, so "pt" covers every Portuguese region and any
        // other language falls back to English.
        String sistema = Locale.getDefault().getLanguage();
        if (PT.equals(sistema)) return PT;
        return ES.equals(sistema) ? ES : EN;
    }

    /** Locale del idioma efectivo. */
    static Locale locale() {
        return new Locale(actual());
    }

    /**
     * Traduce una pieza EXACTA de interfaz (botón, título, etiqueta). Si no hay
     * traducción devuelve el propio texto (castellano), nunca una clave cruda.
     * El null sigue nulo.
     */
    static String t(String es) {
        if (es == null) return null;
        String idioma = actual();
        // Castellano and empty text return before the table is touched, so these never trigger the
        // asset read.
        if (ES.equals(idioma) || es.isEmpty()) return es;
        String[] fila = tabla().get(es);
        if (fila == null) return es;
        // Column 0 is English and column 1 Portuguese; an empty cell falls back to the castellano
        // key.
        String v = EN.equals(idioma) ? fila[0] : fila[1];
        return (v == null || v.isEmpty()) ? es : v;
    }

    /** True si {@code texto} empieza por {@code prefijo} o por alguna de sus
     * traducciones. */
    static boolean empiezaCon(String texto, String prefijo) {
        if (texto == null) return false;
        if (texto.startsWith(prefijo)) return true;
        String[] fila = tabla().get(prefijo);
        // Empty translations are skipped because startsWith("") is always true and would match
        // every text.
        return fila != null && ((!fila[0].isEmpty() && texto.startsWith(fila[0]))
                || (!fila[1].isEmpty() && texto.startsWith(fila[1])));
    }

    /** Traduce la clave castellana y, a continuación, sustituye {@code {nombre}} por
     * su valor; los argumentos van en pares nombre, valor. */
    static String p(String plantilla, String... pares) {
        String s = t(plantilla);
        // Pairs are read two at a time and an odd trailing name is ignored. Placeholders are
        // replaced in the translated text, so every translation must keep the same {name} tokens.
        for (int i = 0; i + 1 < pares.length; i += 2) {
            s = s.replace("{" + pares[i] + "}", pares[i + 1]);
        }
        return s;
    }

    /** {@code String.format} precedido de traducción, con el Locale efectivo. */
    static String f(String clave, Object... args) {
        // The translation becomes the format string, so it must carry the same specifiers as the
        // key.
        return String.format(locale(), t(clave), args);
    }

    /** Tabla cargada de {@code assets/idiomas.tsv} en la primera consulta. Un fallo de
     * lectura deja la tabla con lo leído hasta entonces (no null). Sin Context todavía
     * no se guarda, para volver a intentarlo en la siguiente consulta. */
    private static Map<String, String[]> tabla() {
        // The volatile field is read once into a local, so a loaded table is returned without
        // locking.
        Map<String, String[]> t = tabla;
        if (t != null) return t;
        synchronized (Idioma.class) {
            if (tabla != null) return tabla;
            Map<String, String[]> m = new HashMap<>();
            Context c = app;
            if (c != null) {
                try (InputStream is = c.getAssets().open("idiomas.tsv");
                     BufferedReader in = new BufferedReader(
                             new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String linea;
                    while ((linea = in.readLine()) != null) {
                        if (linea.isEmpty() || linea.charAt(0) == '#') continue;   // cabecera / comentarios
                        // The -1 limit keeps trailing empty fields: "Hola\tHello\t" gives three
                        // fields with an empty Portuguese cell instead of being skipped.
                        String[] f = linea.split("\t", -1);
                        if (f.length < 3) continue;
                        // With a duplicate key, the later line wins.
                        m.put(desescapar(f[0]), new String[] { desescapar(f[1]), desescapar(f[2]) });
                    }
                } catch (Exception ignorado) { /* se queda lo leído */ }
                // A partial table is cached too, so a failed read is not retried.
                tabla = m;
            }
            return m;
        }
    }

    private static String desescapar(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // Escapes let a cell hold a tab or newline despite tab being the separator; any
                // other escaped character is kept as itself, and a lone trailing backslash is
                // kept.
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
