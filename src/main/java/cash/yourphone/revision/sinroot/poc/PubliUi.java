/*
 * Builds the ad views and the prompt dialog, and decides from stored timestamps when the card and
 * the dialog appear. Each call-to-action button opens the same link through abrir, tagged with its
 * placement constant, which Publi.url puts in utm_medium. The dialog keeps process-wide static
 * state: one tracked dialog and one deferred action. alTerminarLectura, despues and cerrarVentana
 * share that state, and the dialog's dismiss listener consumes it.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vistas de la publicidad del software: tarjeta fija, línea tras una lectura, sección en
 * la configuración y ventana.
 */
final class PubliUi {
    private PubliUi() {}

    private static android.content.SharedPreferences ajustes(Activity a) {
        return Actualizacion.ajustes(a);
    }

    static void abrir(Activity a, String punto) {
        // Any exception from startActivity is dropped, for example when no installed app can open
        // the link, so the tap simply does nothing.
        try {
            a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(Publi.url(Idioma.actual(), punto))));
        } catch (Exception ignored) {}
    }

    /**
     * Shared call-to-action button. punto only changes the tracking value in the opened link, so
     * the card, the line and the settings section each report their own placement.
     */
    private static TextView cta(Activity a, String punto) {
        TextView b = Estilo.texto(a, Idioma.t("Prueba gratis"), 15, 0xFF111111, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Estilo.fondo(a, 0xFF80CC28, 12, 0));
        b.setPadding(Estilo.dp(a, 16), Estilo.dp(a, 10), Estilo.dp(a, 16), Estilo.dp(a, 10));
        b.setMinHeight(Estilo.dp(a, 44));
        b.setOnClickListener(v -> abrir(a, punto));
        return b;
    }

    /** Vista de la tarjeta fija, o null si procede ocultarla. */
    static View tarjeta(final Activity a, boolean sinAnuncios) {
        android.content.SharedPreferences prefs = ajustes(a);
        // sinAnuncios is passed as the closed flag, so ad-free users get null. Otherwise the card
        // shows when it was never closed, when seven days (7 × 86,400,000 ms) have passed since
        // closing, or when the clock now reads earlier than the stored close time.
        if (!Publi.tarjetaVisible(sinAnuncios, prefs.getLong("publi_tarjeta_cerrada", 0),
                System.currentTimeMillis())) return null;
        final LinearLayout caja = new LinearLayout(a);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(Estilo.dp(a, 14), Estilo.dp(a, 10), Estilo.dp(a, 14), Estilo.dp(a, 14));
        caja.setBackground(Estilo.fondo(a, 0xFFF4F5F6, 14, 0xFFD8DBDE));
        LinearLayout cabecera = new LinearLayout(a);
        cabecera.setOrientation(LinearLayout.HORIZONTAL);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        TextView titulo = Estilo.texto(a, Idioma.t("Tu negocio de iPhones, en orden"), 16,
                0xFF111111, true);
        // Zero width with weight 1 lets the title take all the width left beside the 44 dp close
        // button.
        cabecera.addView(titulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView cruz = Estilo.texto(a, "✕", 18, 0xFF6E7172, true);
        cruz.setGravity(Gravity.CENTER);
        cruz.setContentDescription(Idioma.t("Cerrar"));
        cruz.setOnClickListener(v -> {
            // Stores the close moment so later calls to tarjeta hide the card for seven days. This
            // instance is hidden at once because it is already on screen.
            ajustes(a).edit().putLong("publi_tarjeta_cerrada", System.currentTimeMillis()).apply();
            caja.setVisibility(View.GONE);
        });
        cabecera.addView(cruz, new LinearLayout.LayoutParams(Estilo.dp(a, 44), Estilo.dp(a, 44)));
        caja.addView(cabecera);
        caja.addView(Estilo.texto(a, Idioma.t("Con Your Phone Is Cash llevas el inventario, la ganancia de cada equipo, los chequeos de IMEI y las etiquetas en un solo lugar."),
                14, 0xFF6E7172, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(a, 10);
        caja.addView(cta(a, Publi.TARJETA), lp);
        LinearLayout.LayoutParams lpCaja = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCaja.topMargin = Estilo.dp(a, 14);
        caja.setLayoutParams(lpCaja);
        return caja;
    }

    /** Línea tras una lectura. */
    static View linea(Activity a) {
        LinearLayout item = new LinearLayout(a);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(Estilo.dp(a, 14), Estilo.dp(a, 12), Estilo.dp(a, 14), Estilo.dp(a, 14));
        item.setBackground(Estilo.fondo(a, 0xFFF4F5F6, 14, 0));
        item.addView(Estilo.texto(a, Idioma.t("Guarda este equipo en tu inventario: prueba Your Phone Is Cash gratis."),
                15, 0xFF111111, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(a, 10);
        item.addView(cta(a, Publi.LECTURA), lp);
        LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpItem.topMargin = Estilo.dp(a, 14);
        item.setLayoutParams(lpItem);
        return item;
    }

    /** Sección «Software para tu negocio» de la configuración. */
    static void seccionConfiguracion(Activity a, LinearLayout raiz) {
        TextView titulo = Estilo.texto(a, Idioma.t("SOFTWARE PARA TU NEGOCIO"), 12, 0xFF6E7172, true);
        titulo.setPadding(0, Estilo.dp(a, 22), 0, Estilo.dp(a, 6));
        raiz.addView(titulo);
        TextView cuerpo = Estilo.texto(a, Idioma.t("Si compras y vendes iPhones, Your Phone Is Cash lleva tu inventario, la ganancia de cada equipo y tus chequeos de IMEI."),
                16, 0xFF111111, false);
        cuerpo.setPadding(0, Estilo.dp(a, 4), 0, Estilo.dp(a, 4));
        raiz.addView(cuerpo);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(a, 8);
        raiz.addView(cta(a, Publi.CONFIGURACION), lp);
    }

    private static android.app.AlertDialog ventana;
    /**
     * Single pending action, run once when the dialog is dismissed. It is set by despues and
     * consumed or cleared by the dismiss listener or by cerrarVentana.
     */
    private static Runnable despuesDeCerrar;

    static boolean ventanaAbierta() {
        android.app.AlertDialog d = ventana;
        return d != null && d.isShowing();
    }

    /** Acción que se ejecuta al cerrarse la ventana. */
    static void despues(Runnable accion) {
        // A later call replaces an earlier action, so only the last one runs.
        despuesDeCerrar = accion;
    }

    /** Cierra la ventana; la acción aplazada solo se conserva si se pide. */
    static void cerrarVentana(boolean conservarAccion) {
        // Clearing first means the dismiss listener finds no action to run. With conservarAccion
        // the listener still runs it.
        if (!conservarAccion) despuesDeCerrar = null;
        android.app.AlertDialog d = ventana;
        // The field is emptied before dismissing so ventanaAbierta reports false right away.
        ventana = null;
        if (d != null) try { d.dismiss(); } catch (Exception ignored) {}
    }

    /** Cuenta la lectura completada y abre la ventana si toca. */
    static void alTerminarLectura(final Activity a, boolean sinAnuncios) {
        android.content.SharedPreferences prefs = ajustes(a);
        // The count grows on every completed reading, ad-free or not, and is saved before the
        // decision. The first call gives 1 and no dialog; the second gives 2 and may show it.
        int lecturas = prefs.getInt("lecturas_completas", 0) + 1;
        prefs.edit().putInt("lecturas_completas", lecturas).apply();
        // The activity must be alive and hold window focus. Any other dialog on top, including a
        // previous one from this class, rules the dialog out.
        boolean visible = !a.isFinishing() && !a.isDestroyed() && a.hasWindowFocus();
        boolean otroDialogo = Actualizacion.dialogoVisible() || ventanaAbierta()
                || NovedadesUi.visible();
        long ahora = System.currentTimeMillis();
        // Publi.ventanaToca refuses when the stored time is later than now. Otherwise it needs a
        // full day (86,400,000 ms) since the last dialog, or no stored time yet.
        if (!Publi.ventanaToca(sinAnuncios, lecturas,
                prefs.getLong("publi_ventana_ultima", 0), ahora, Publi.ventanaPosible(visible, otroDialogo)))
            return;
        // The time is saved before showing, so even if the dialog is closed at once the next one
        // waits a full day.
        prefs.edit().putLong("publi_ventana_ultima", ahora).apply();
        // Both buttons dismiss the dialog, so every exit passes through the dismiss listener.
        ventana = Dialogos.nuevo(a)
                .setTitle(Idioma.t("¿Compras y vendes iPhones?"))
                .setMessage(Idioma.t("Your Phone Is Cash te ayuda a saber cuánto ganas con cada equipo: inventario, chequeos de IMEI más baratos y etiquetas, todo en un solo lugar."))
                .setPositiveButton(Idioma.t("Prueba gratis"),
                        (d, w) -> abrir(a, Publi.VENTANA))
                .setNegativeButton(Idioma.t("Ahora no"), null)
                .setOnDismissListener(d -> {
                    ventana = null;
                    // The action is taken and cleared before running, so it runs at most once. If
                    // the activity is finishing or destroyed, the action is dropped, not kept for
                    // later.
                    Runnable despues = despuesDeCerrar;
                    despuesDeCerrar = null;
                    if (despues != null && !a.isFinishing() && !a.isDestroyed())
                        despues.run();
                })
                .show();
    }
}
