/*
 * Turns the package installer's result broadcast into an action. Instalacion.accion picks the
 * action from the status and whether the app is in front. A pending confirmation is launched at
 * once or kept in Instalador.confirmarPendiente for later. A cancellation or failure shows a
 * translated toast, and success does nothing.
 */
package cash.yourphone.revision.sinroot.poc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Resultado de una instalación (pidiendo confirmación, cancelada, o fallo). */
public class InstalacionRecibe extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing status extra counts as failure, which accion maps to ERROR.
        int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String accion = Instalacion.accion(estado, Instalador.alFrente());
        // El receptor puede correr en un proceso nuevo: sin init, los avisos saldrían
        // en castellano aunque el usuario eligiera otro idioma.
        Idioma.init(ctx);
        if (accion.equals(Instalacion.CONFIRMAR_AHORA) || accion.equals(Instalacion.GUARDAR)) {
            Intent confirmacion = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmacion != null) {
                // A receiver context is not an activity, so starting an activity from it needs a
                // new task.
                confirmacion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (accion.equals(Instalacion.GUARDAR)) {
                    Instalador.confirmarPendiente = confirmacion;
                } else {
                    // If the launch throws, the intent is stored as pending rather than lost.
                    try { ctx.startActivity(confirmacion); }
                    catch (Exception e) { Instalador.confirmarPendiente = confirmacion; }
                }
            }
        } else if (accion.equals(Instalacion.CANCELADA)) {
            Toast.makeText(ctx, Idioma.t("Instalación cancelada."), Toast.LENGTH_SHORT).show();
        } else if (accion.equals(Instalacion.ERROR)) {
            Toast.makeText(ctx, Idioma.t("No se pudo instalar la actualización. Inténtalo otra vez."), Toast.LENGTH_LONG).show();
        }
    }
}
