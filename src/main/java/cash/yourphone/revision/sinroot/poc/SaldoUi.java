/*
 * Android entry points that open the top-up link in an external browser, taking the balance view
 * and the aviso from Cuenta, which have already passed through Saldo's validation.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Superficie Android mínima para abrir la URL de recarga en un navegador
 * externo. La lógica de habilitación vive en Saldo.
 */
final class SaldoUi {
    private SaldoUi() {}

    private static void navegador(Activity activity, String url) {
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
            // browser context.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Idioma.t("No se pudo abrir el navegador."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Toque al botón: marca la recarga como abierta y abre el enlace. */
    static void abrir(Activity activity, Cuenta cuenta) {
        final Saldo.Vista v = cuenta.saldoVista();
        if (!v.hayBoton()) return;
        // The wait is marked open before launching, so it stays open even if the browser then
        // fails to start.
        cuenta.recargaAbierta();
        navegador(activity, v.url);
    }

    /** Botón del aviso: marca la recarga como abierta y abre su enlace. */
    static void abrirAviso(Activity activity, Cuenta cuenta) {
        final Saldo.Aviso aviso = cuenta.avisoTarjeta();
        if (aviso == null || !aviso.hayBoton()) return;
        cuenta.recargaAbierta();
        navegador(activity, aviso.url);
    }

    /** Línea con el saldo traducida, o null si no hay saldo. */
    static String linea(Cuenta cuenta) {
        final String s = cuenta.saldoVista().saldo;
        return s == null ? null : Idioma.p("Saldo: ${saldo}", "saldo", s);
    }
}
