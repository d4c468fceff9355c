package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Ventana de novedades de la version instalada, una sola vez; lo visto se guarda en las
// preferencias.
final class NovedadesUi {

    private NovedadesUi() {
    }

    /**
     * Holds the installed code that was last marked as seen.
     */
    private static final String VISTA = "novedades_vista";
    private static AlertDialog ventana;
    private static List<Novedades.Version> pendiente;
    private static long pendienteActual;
    // Se ejecuta al cerrar la ventana.
    private static Runnable despuesDeCerrar;
    // Lo que decidio el ultimo preparar (y si fallo al mostrar), para poder consultarlo.
    private static String diagnostico = "";

    static boolean visible() {
        return ventana != null && ventana.isShowing();
    }

    static void despues(Runnable accion) {
        despuesDeCerrar = accion;
    }

    // Cerrar la ventana sin marcar la version como vista, y que no se ejecute lo guardado.
    static void cerrarSinMarcar() {
        AlertDialog guardada = ventana;
        ventana = null;
        despuesDeCerrar = null;
        if (guardada != null) {
            // The listener is removed before dismissing, so this close neither marks the version
            // seen nor runs the stored action.
            guardada.setOnDismissListener(null);
            try {
                guardada.dismiss();
            } catch (Exception ignorado) {
            }
        }
    }

    // Formato: "<version>\t<es>\t<en>\t<pt>" por linea, un punto por linea.
    static List<Novedades.Version> todas(Context context) {
        try (InputStreamReader lector = new InputStreamReader(context.getAssets().open("novedades.tsv"),
                StandardCharsets.UTF_8)) {
            return Novedades.leer(lector);
        } catch (Exception error) {
            // Any failure, such as a missing asset or a bad read, gives an empty list. preparar
            // then shows nothing and does not advance the seen code.
            return new ArrayList<>();
        }
    }

    // Decide que mostrar segun la version vista, la instalada, las fechas del paquete y los
    // rastros de una instalacion anterior; lo deja pendiente para alAbrir.
    static void preparar(Activity activity) {
        // Cleared first so every early return leaves nothing pending from an earlier call.
        pendiente = null;
        SharedPreferences ajustes = Actualizacion.ajustes(activity);
        long instalado = Actualizacion.codigoInstalado(activity);
        long instaladaMs = 0;
        long visto = ajustes.getLong(VISTA, 0);
        // If package info cannot be read, this value keeps the gap from instaladaMs = 0 huge, so it
        // is never a fresh install. The diagnostic then reports unreadable dates.
        long actualizadaMs = Long.MAX_VALUE;
        try {
            PackageInfo paquete = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            instaladaMs = paquete.firstInstallTime;
            actualizadaMs = paquete.lastUpdateTime;
        } catch (Exception ignorado) {
        }
        boolean rastros = rastros(activity, ajustes);
        List<Novedades.Version> conocidas = todas(activity);
        Novedades.Decision decision = Novedades.decidir(conocidas, visto,
                instalado, instaladaMs, actualizadaMs,
                rastros);
        diagnostico = "Novedades: instalada " + instalado
                + ", vista " + visto
                + ", rastros " + (rastros ? "sí" : "no")
                + ", " + (actualizadaMs == Long.MAX_VALUE ? "fechas ilegibles"
                : Math.abs(actualizadaMs - instaladaMs) / 1000 + " s entre instalación y actualización")
                + ", versiones leídas " + conocidas.size() + " → "
                + (decision.marcarYa ? "instalación nueva (no sale)"
                : decision.lista.isEmpty() ? "nada que mostrar"
                : "sale (" + decision.lista.size() + ")");
        if (decision.marcarYa) {
            // Instalacion nueva: se marca como vista al momento, sin mostrar nada.
            ajustes.edit().putLong(VISTA, instalado).commit();
            return;
        }
        if (decision.lista.isEmpty()) {
            // The first argument is whether any version was read. With an empty or unreadable
            // file, the seen code is not advanced.
            if (Novedades.marcarAlDia(!conocidas.isEmpty(), decision.lista, visto, instalado)) {
                ajustes.edit().putLong(VISTA, instalado).apply();
            }
            return;
        }
        pendiente = decision.lista;
        pendienteActual = instalado;
    }

    static String diagnostico() {
        return diagnostico;
    }

    // Rastros de una instalacion anterior: ajustes, otros shared_prefs, archivos o bases
    // de datos.
    private static boolean rastros(Activity activity, SharedPreferences ajustes) {
        File datos = new File(activity.getApplicationInfo().dataDir);
        return Novedades.hayRastros(!ajustes.getAll().isEmpty(),
                hay(new File(datos, "shared_prefs"), "ajustes."),
                hay(activity.getFilesDir(), null),
                hay(new File(datos, "databases"), null));
    }

    private static boolean hay(File carpeta, String excepto) {
        try {
            String[] entradas = carpeta == null ? null : carpeta.list();
            // list returns null for a missing folder or for a path that is not a directory, which
            // counts as no trace.
            if (entradas == null) return false;
            for (String entrada : entradas) {
                if (excepto == null || !entrada.startsWith(excepto)) return true;
            }
        } catch (Exception ignorado) {
        }
        return false;
    }

    // Muestra la ventana pendiente; devuelve un aviso si no pudo mostrarse.
    static String alAbrir(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || visible() || pendiente == null) {
            return null;
        }
        SharedPreferences ajustes = Actualizacion.ajustes(activity);
        List<Novedades.Version> versiones = pendiente;
        long actual = pendienteActual;
        // Taken before showing, so a failure or a repeated call cannot show the same list twice.
        pendiente = null;
        try {
            mostrar(activity, ajustes, versiones, actual);
            return null;
        } catch (Exception error) {
            // Si no se pudo mostrar, la version queda como vista.
            ventana = null;
            despuesDeCerrar = null;
            ajustes.edit().putLong(VISTA, actual).apply();
            diagnostico += " | no se pudo mostrar: " + error.getClass().getSimpleName();
            return "Novedades: no se pudo mostrar la ventana (" + error.getClass().getSimpleName()
                    + "); la versión " + actual + " queda como vista.";
        }
    }

    private static void mostrar(Activity activity, SharedPreferences ajustes,
                                List<Novedades.Version> versiones, long actual) {
        LinearLayout cuerpo = new LinearLayout(activity);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(Estilo.dp(activity, 20), Estilo.dp(activity, 8),
                Estilo.dp(activity, 20), Estilo.dp(activity, 8));
        llenar(activity, cuerpo, versiones, Dialogos.colorTexto(activity), Dialogos.colorTexto(activity));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(cuerpo);

        ventana = Dialogos.nuevo(activity)
                .setTitle(Idioma.t(versiones.size() > 1 ? "Novedades" : "Novedades de esta versión"))
                .setView(scroll)
                .setPositiveButton(Idioma.t("Entendido"), null)
                .setOnDismissListener(dialogo -> {
                    ventana = null;
                    // Every close path marks the version seen, whether by button or back. Only
                    // cerrarSinMarcar avoids this, by removing the listener first.
                    ajustes.edit().putLong(VISTA, actual).apply();
                    // Despues, lo guardado, si la actividad sigue viva.
                    Runnable despues = despuesDeCerrar;
                    despuesDeCerrar = null;
                    if (despues != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        despues.run();
                    }
                })
                .create();
        // A touch outside cannot close it, so the user must use the button or back.
        ventana.setCanceledOnTouchOutside(false);
        ventana.show();
    }

    // Rellena el cuerpo con las versiones dadas, sin ventana ni prefs.
    static void llenar(Activity activity, LinearLayout cuerpo, List<Novedades.Version> versiones,
                       int colorTituloVersion, int colorPunto) {
        String idioma = Idioma.actual();
        boolean primera = true;
        for (Novedades.Version version : versiones) {
            TextView titulo = Estilo.texto(activity, Idioma.p("Versión {v}", "v", version.nombre),
                    17, colorTituloVersion, true);
            // The first title gets 4 dp on top; later ones get 18 dp to separate the versions.
            titulo.setPadding(0, Estilo.dp(activity, primera ? 4 : 18),
                    0, Estilo.dp(activity, 4));
            cuerpo.addView(titulo);
            primera = false;
            for (String punto : version.puntos(idioma)) {
                TextView linea = Estilo.texto(activity, "•  " + punto, 15, colorPunto, false);
                linea.setPadding(0, Estilo.dp(activity, 3), 0, Estilo.dp(activity, 3));
                cuerpo.addView(linea);
            }
        }
    }
}
