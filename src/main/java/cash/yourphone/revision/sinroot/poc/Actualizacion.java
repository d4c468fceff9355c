package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Búsqueda de versiones nuevas: me bajo el JSON publicado, lo comparo con la versión
 *  instalada y, si hay una más nueva, pregunto antes de instalarla. */
final class Actualizacion {
    static final String JSON = "https://actualizaciones.example/descargas/app-android.json";
    static final String APK = "https://actualizaciones.example/descargas/app-android.apk";
    /**
     * 12 h = 43,200,000 ms between automatic searches; the postponement is 24 h = 86,400,000 ms.
     */
    private static final long CADA_MS = 12L * 3600_000;
    private static final long APLAZO_MS = 24L * 3600_000;

    static final class Nueva {
        String version; long codigo; long bytes; String sha;
    }

    static SharedPreferences ajustes(Context c) {
        // One private file holds the auto-update switch, the last successful search time and the
        // postponed version.
        return c.getSharedPreferences("ajustes", Context.MODE_PRIVATE);
    }

    static boolean automatica(Context c) {
        // Automatic search is on until the user turns it off.
        return ajustes(c).getBoolean("auto_actualizar", true);
    }

    static void automatica(Context c, boolean on) {
        ajustes(c).edit().putBoolean("auto_actualizar", on).apply();
    }

    /** El versionCode instalado, no el nombre. */
    static long codigoInstalado(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists from API 28. Older systems use the int versionCode. Any
            // failure gives 0, so any published code above 0 counts as newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    static String versionInstalada(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // Drops the "-poc" suffix, e.g. "1.4-poc" becomes "1.4". "?" when the name is missing
            // or unreadable.
            return v == null ? "?" : v.replace("-poc", "");
        } catch (Exception e) { return "?"; }
    }

    /** Me bajo el JSON y digo si hay algo nuevo (null = estoy al día). */
    static Nueva consultar(Context ctx) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(JSON).openConnection();
        // A 3xx answer is not followed, so it is not 200 and fails the check below.
        con.setInstanceFollowRedirects(false);  // no sigo redirecciones
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        try {
            // Any status other than 200 throws before ultima_busqueda is written, so the next
            // opening tries again.
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            // Me traigo hasta unos 16 KB y corto: nunca un body sin tope
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[2048]; int n;
            while ((n = in.read(b)) > 0 && out.size() < 16 * 1024) out.write(b, 0, n);
            JSONObject j = new JSONObject(out.toString("UTF-8"));
            long codigo = j.optLong("version_code", 0);
            String version = j.optString("version", "");
            // A missing or non-positive version_code, or an empty version, throws and leaves the
            // search time unchanged.
            if (codigo <= 0 || version.isEmpty())
                throw new Exception(Idioma.t("respuesta sin versión"));
            // Written only after a valid answer, even when nothing is newer. This is the time
            // alAbrir measures CADA_MS from.
            ajustes(ctx).edit().putLong("ultima_busqueda", System.currentTimeMillis()).apply();
            if (codigo <= codigoInstalado(ctx)) return null;
            Nueva nv = new Nueva();
            nv.version = version;
            nv.codigo = codigo;
            // A missing size gives 0 and a missing sha256 gives "".
            nv.bytes = j.optLong("size", 0);
            nv.sha = j.optString("sha256", "");
            return nv;
        } finally { con.disconnect(); }
    }

    /** Al abrir la app: busco SOLO si la búsqueda automática está prendida y pasaron al menos
     *  CADA_MS desde la última consulta EXITOSA (consultar() la graba). La consulta va en
     *  segundo plano; si hay versión nueva, pregunto. Los fallos se ignoran. */
    static void alAbrir(Activity act) {
        if (!automatica(act)) return;
        SharedPreferences s = ajustes(act);
        // With no stored time the default 0 makes the difference huge, so the first opening always
        // searches.
        if (System.currentTimeMillis() - s.getLong("ultima_busqueda", 0) < CADA_MS) return;
        // The network call runs off the UI thread. The dialog is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                Nueva nv = consultar(act);
                // Me aplazaron UNA versión: no insisto con ESA hasta que APLAZO_MS pase;
                // una más nueva que ésa me vuelve a preguntar.
                if (nv == null) return;
                // Silence needs both the same code and a deadline still ahead. A newer code, or an
                // expired deadline, asks again.
                if (s.getLong("aplazada_codigo", 0) == nv.codigo
                        && System.currentTimeMillis() < s.getLong("aplazada_hasta", 0)) return;
                act.runOnUiThread(() -> preguntar(act, nv));
            } catch (Exception ignorada) { /* sin red: la próxima vuelta */ }
        }, "buscar-actualizacion").start();
    }

    // Un solo aviso de actualización a la vez.
    private static AlertDialog dialogo;

    /** Me registra como dueño del aviso de actualización y lo libera al cerrarse. */
    static void dialogo(AlertDialog d) {
        dialogo = d;
        if (d != null) {
            // The listener captures d, so it refers to this dialog even if another one is
            // registered later.
            d.setOnDismissListener(i -> dialogo = Instalacion.liberarSiEs(dialogo, d));
        }
    }

    static boolean dialogoVisible() {
        // A local copy, so the null check and isShowing() see the same dialog.
        AlertDialog d = dialogo;
        return d != null && d.isShowing();
    }

    /** Lo cierra a mano, sin esperar a que el dismiss lo libere. */
    static void cerrarDialogo() {
        AlertDialog d = dialogo;
        // The field is cleared before dismiss, and a failing dismiss is ignored.
        dialogo = null;
        if (d != null) try { d.dismiss(); } catch (Exception ignorada) {}
    }

    static void preguntar(Activity act, Nueva nv) {
        // Here the offer is simply dropped. consultar() already stamped the search time, so it is
        // not offered again for CADA_MS.
        if (act.isFinishing() || dialogoVisible()) return;
        // Con las novedades abiertas espero a que se cierren y recién ahí pregunto.
        if (NovedadesUi.visible()) { NovedadesUi.despues(() -> preguntar(act, nv)); return; }
        // Lo mismo si está abierta la ventana de PubliUi.
        if (PubliUi.ventanaAbierta()) { PubliUi.despues(() -> preguntar(act, nv)); return; }
        AlertDialog d = Dialogos.nuevo(act)
                .setTitle(Idioma.t("Hay una versión nueva (") + nv.version + ")")
                .setMessage(Idioma.t("¿Instalarla ahora? Se descargará y Android te pedirá confirmar. Tus datos y tu cuenta se quedan como están."))
                .setPositiveButton(Idioma.t("Sí"), (x, y) -> Instalador.empezar(act, nv))
                .setNegativeButton(Idioma.t("Más tarde"), (x, y) -> ajustes(act).edit()
                        .putLong("aplazada_codigo", nv.codigo)
                        .putLong("aplazada_hasta", System.currentTimeMillis() + APLAZO_MS)
                        .apply()).show();
        // Registered after show(), so dialogoVisible() reports it right away.
        dialogo(d);
    }

}
