/*
 * Runs an account link on a background thread. cuenta.iniciar() supplies a code, a URL, a poll
 * interval and a deadline. The code is shown in a non-cancelable dialog, or the page is opened
 * directly when there is no code. cuenta.canjear is then polled until it succeeds, the deadline
 * passes or the user cancels. State lives in static fields so it outlives any Activity, and the
 * host must call alVolver when an Activity comes to the front and alDestruir when it is destroyed
 * so that the reference to the front Activity stays current. terminar reports the outcome to
 * Oyente.fin once per run and closes the code dialog.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class Vinculacion {

    /**
     * OK means a redeem succeeded, CADUCO means the deadline passed without one, and CANCELADO
     * means the flag or an interrupt stopped polling; RECHAZADO and ERROR come from exceptions.
     */
    enum Fin { OK, CADUCO, RECHAZADO, ERROR, CANCELADO }

    interface Oyente {
        void codigo(String codigo);

        void fin(Fin fin);
    }

    // Estado estático de la vinculación: sobrevive a la Activity, que puede
    // destruirse mientras el navegador está al frente.
    private static volatile boolean enCurso;
    /**
     * Set by the dialog's Cancel button and read by the worker between sleeps of at most 250 ms.
     */
    private static volatile boolean cancelar;
    private static volatile Activity frente;
    private static volatile String codigoActual;
    private static volatile String urlActual;
    /**
     * The code dialog on screen, or null; each mostrarCodigo replaces it and cerrarDialogo clears
     * it.
     */
    private static AlertDialog dialogoCodigo;

    private Vinculacion() {}

    static boolean enCurso() {
        return enCurso;
    }

    /**
     * Arranca la vinculación si no hay una corriendo.
     */
    static void empezar(Activity inicial, Cuenta cuenta, Oyente oyente) {
        // A call made while a run is active is ignored, so the running flow keeps its original
        // Oyente.
        if (enCurso) return;
        enCurso = true;
        cancelar = false;
        codigoActual = null;
        urlActual = null;
        frente = inicial;

        new Thread(() -> {
            try {
                Cuenta.Inicio inicio;
                try {
                    inicio = cuenta.iniciar();
                } catch (Exception e) {
                    terminar(oyente, Fin.ERROR);
                    return;
                }

                codigoActual = inicio.codigo;
                urlActual = inicio.url;
                // With no Activity in front, nothing is shown and oyente.codigo is not called;
                // alVolver can show a non-null code later.
                Activity f = frente;
                if (f != null) {
                    f.runOnUiThread(() -> {
                        if (inicio.codigo == null) {
                            // frente is read again on the UI thread because the Activity may have
                            // changed since the worker captured it.
                            abrirPagina(frente);
                        } else {
                            mostrarCodigo(frente);
                        }
                        oyente.codigo(inicio.codigo);
                    });
                }

                boolean reclamado = false;
                Fin fin;
                try {
                    // The deadline is checked only before each wait, so one redeem can still
                    // happen after hasta has passed.
                    while (!reclamado && !cancelar && System.currentTimeMillis() < inicio.hasta) {
                        long espera = 0;
                        // The interval is slept in 250 ms slices so that a cancel is seen quickly;
                        // for intervaloMs 600 the sleeps are 250, 250 and 100 (espera goes 0, 250,
                        // 500, 750).
                        while (espera < inicio.intervaloMs && !cancelar) {
                            Thread.sleep(Math.min(250, inicio.intervaloMs - espera));
                            espera += 250;
                        }
                        if (cancelar) break;
                        reclamado = cuenta.canjear(inicio);
                    }
                    // A successful redeem wins over a cancel, and a cancel wins over expiry.
                    fin = reclamado ? Fin.OK : cancelar ? Fin.CANCELADO : Fin.CADUCO;
                } catch (Cuenta.Fallo fallo) {
                    // Con código HTTP o de estado, el SaaS rechazó la
                    // vinculación; sin él (sin red, servidor caído) es un error.
                    fin = (fallo.http > 0 || fallo.status > 0) ? Fin.RECHAZADO : Fin.ERROR;
                } catch (InterruptedException e) {
                    fin = Fin.CANCELADO;
                } catch (Exception e) {
                    fin = Fin.ERROR;
                }
                terminar(oyente, fin);
            } finally {
                // This clears the flag even if terminar throws, so a later empezar is not blocked.
                enCurso = false;
            }
        }, "vincular-cuenta").start();
    }

    private static void terminar(Oyente oyente, Fin fin) {
        Activity f = frente;
        // The flag is cleared before the callback runs, so inside oyente.fin enCurso() is false,
        // codigo() returns null and a new run can start.
        enCurso = false;
        Runnable ui = () -> {
            cerrarDialogo();
            oyente.fin(fin);
            // Solo el rechazo se explica con un diálogo, si hay Activity viva.
            Activity fr = frente;
            if (fin == Fin.RECHAZADO && fr != null && !fr.isFinishing() && !fr.isDestroyed()) {
                Dialogos.nuevo(fr)
                        .setTitle(Idioma.t("No se completó la vinculación"))
                        .setMessage(Idioma.t("La página caducó o se agotaron los intentos. Empieza de nuevo para recibir un código nuevo."))
                        .setPositiveButton(Idioma.t("Cerrar"), null)
                        .show();
            }
        };
        // With no Activity in front, the callback and cerrarDialogo run directly on the worker
        // thread.
        if (f != null) {
            f.runOnUiThread(ui);
        } else {
            ui.run();
        }
    }

    /** La Activity volvió al frente: re-muestra el código si sigue vivo. */
    static void alVolver(Activity activa) {
        // frente is updated even when no run is active, so a later empezar or tap finds the
        // current Activity.
        frente = activa;
        if (!enCurso || codigoActual == null) return;
        AlertDialog d = dialogoCodigo;
        // A dialog that is still showing is kept, so returning to the screen does not stack a
        // second one.
        if (d != null && d.isShowing()) return;
        mostrarCodigo(activa);
    }

    static void alDestruir(Activity activa) {
        // This only clears frente when the destroyed Activity is the current one; an old Activity
        // destroyed after a new one took the front leaves frente intact.
        if (frente == activa) {
            cerrarDialogo();
            frente = null;
        }
    }

    /** Código de la vinculación en curso, o null. */
    static String codigo() {
        return enCurso ? codigoActual : null;
    }

    private static void cerrarDialogo() {
        AlertDialog d = dialogoCodigo;
        // The field is cleared before dismissing, so even a failing dismiss leaves no stale
        // reference.
        dialogoCodigo = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Exception ignored) {
                // Ventana ya cerrada.
            }
        }
    }

    private static void abrirPagina(Activity f) {
        String url = urlActual;
        if (f == null || url == null) return;
        try {
            f.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            // Sin navegador.
        }
    }

    private static void copiarCodigo(Activity f, String codigo) {
        try {
            ClipboardManager cm = (ClipboardManager) f.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return;
            ClipData datos = ClipData.newPlainText("codigo", codigo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // En 33+ se marca como sensible; el sistema ya avisa de la
                // copia, por eso el Toast solo va en versiones anteriores.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                datos.getDescription().setExtras(extras);
            }
            cm.setPrimaryClip(datos);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(f, Idioma.t("Código copiado"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            // Portapapeles inaccesible: el código sigue a la vista.
        }
    }

    private static int dp(Activity f, float v) {
        // This converts dp to pixels; at density 2.0, 24 dp gives 48 px.
        return Math.round(v * f.getResources().getDisplayMetrics().density);
    }

    private static void mostrarCodigo(Activity f) {
        String codigo = codigoActual;
        if (f == null || codigo == null || f.isFinishing() || f.isDestroyed()) {
            return;
        }
        // Any earlier dialog is closed first, so at most one code dialog is tracked.
        cerrarDialogo();

        LinearLayout cuerpo = new LinearLayout(f);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(dp(f, 24), dp(f, 8), dp(f, 24), 0);

        TextView codigoVista = new TextView(f);
        codigoVista.setText(codigo);
        codigoVista.setTextSize(40);
        codigoVista.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codigoVista.setLetterSpacing(0.1f);
        codigoVista.setGravity(Gravity.CENTER);
        codigoVista.setTextColor(Dialogos.colorTexto(f));
        codigoVista.setPadding(0, dp(f, 12), 0, dp(f, 16));
        // TalkBack: caracteres separados por espacios para que los lea uno a uno.
        codigoVista.setContentDescription(codigo.replace("", " ").trim());
        cuerpo.addView(codigoVista);

        TextView aviso = new TextView(f);
        aviso.setText(Idioma.t("La página del SaaS te pedirá este código. Escríbelo solo si iniciaste tú esta vinculación, en este teléfono. Si alguien más te lo pide, no se lo des."));
        aviso.setTextSize(16);
        aviso.setTextColor(Dialogos.colorTexto(f));
        cuerpo.addView(aviso);

        AlertDialog d = Dialogos.nuevo(f)
                .setTitle(Idioma.t("Código de confirmación"))
                .setView(cuerpo)
                .setCancelable(false)
                .setPositiveButton(Idioma.t("Abrir la página"), null)
                .setNeutralButton(Idioma.t("Copiar código"), null)
                .setNegativeButton(Idioma.t("Cancelar"),
                        (dialog, which) -> cancelar = true)
                .create();
        d.show();
        // Listeners puestos después de show(): "Abrir" y "Copiar" no
        // cierran el diálogo. La Activity al frente se lee en el tap.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> abrirPagina(frente));
        // Copy uses the Activity that built the dialog and the code captured when it was built,
        // not the current fields.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> copiarCodigo(f, codigo));
        dialogoCodigo = d;
    }
}
