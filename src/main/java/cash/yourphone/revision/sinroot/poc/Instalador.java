package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Descarga la actualización y la instala desde la app. El APK bajado se verifica (tamaño y sha256)
 * con Descarga y se instala por una sesión de PackageInstaller.
 *
 * Todo se enlaza a la pantalla que lo pidió: si se destruye, la descarga se cancela (ver generacion)
 * y los avisos salen por toast en vez de diálogo.
 */
final class Instalador {

    /** Acción del broadcast con el resultado de la instalación (ver InstalacionRecibe). */
    static final String ACCION = "cash.yourphone.revision.sinroot.poc.INSTALACION";

    /** Intent de confirmación de una instalación pendiente. alVolver lo ofrece en un diálogo:
     *  nunca se lanza sin que el dueño lo confirme. */
    static volatile android.content.Intent confirmarPendiente;

    /** Plazo para volver de los ajustes del permiso y retomar la descarga. La hora del pedido se
     *  guarda en ajustes; alVolver la consume. */
    private static final long PENDIENTE_MS = 900_000L;

    /** Una descarga a la vez. */
    private static final AtomicBoolean ocupado = new AtomicBoolean();

    /** Pantallas actualmente visibles (ver pantalla). */
    private static volatile int visibles;

    /** Lo avanza alDestruir; el hilo de descarga lo guarda al nacer y, si cambia, la descarga se
     *  cancela y el aviso sale por toast. */
    private static volatile int generacion;

    private Instalador() {}

    /** onStart/onStop de la pantalla. */
    static void pantalla(boolean arriba) { visibles = Math.max(0, visibles + (arriba ? 1 : -1)); }

    static boolean alFrente() { return visibles > 0; }

    /** Al destruirse la pantalla: anular toda descarga en curso. */
    static void alDestruir() { generacion++; }

    /** Punto de entrada: pide el permiso si falta, después descarga. */
    static void empezar(Activity a, Actualizacion.Nueva n) {
        // Without the permission nothing downloads now. The download resumes from alVolver once
        // the user returns with the permission granted.
        if (!permitido(a)) { pedirPermiso(a); return; }
        descargar(a, n);
    }

    /** ¿Puede esta app instalar paquetes? */
    static boolean permitido(Context c) { return c.getPackageManager().canRequestPackageInstalls(); }

    /** El permiso no devuelve resultado: se guarda la hora del pedido y alVolver retoma la descarga
     *  si se concedió dentro del plazo (ver PENDIENTE_MS). Cancelar borra el pendiente. */
    private static void pedirPermiso(Activity a) {
        // The time is saved before the dialog appears, so returning from settings always finds it.
        // The default of 0 in alVolver means nothing is pending.
        Actualizacion.ajustes(a).edit().putLong("instalar_pendiente", System.currentTimeMillis()).apply();
        Actualizacion.dialogo(Dialogos.nuevo(a)
                .setTitle(Idioma.t("Permiso para instalar"))
                .setMessage(Idioma.t("Para actualizar desde la app, Android necesita tu permiso "
                        + "para «Instalar apps desconocidas» de Your Phone Is Cash. Actívalo y vuelve."))
                .setPositiveButton(Idioma.t("Abrir ajustes"), (d, w) -> {
                    try {
                        a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                android.net.Uri.parse("package:" + a.getPackageName())));
                    } catch (Exception e) {
                        // Settings could not be opened, so there is nothing to come back from.
                        // Clearing the time stops alVolver from resuming later.
                        Actualizacion.ajustes(a).edit().remove("instalar_pendiente").apply();
                    }
                })
                .setNegativeButton(Idioma.t("Cancelar"),
                        (d, w) -> Actualizacion.ajustes(a).edit().remove("instalar_pendiente").apply())
                .setCancelable(false).show());
    }

    /** Al volver a la pantalla: ofrece una instalación pendiente de confirmar o retoma la descarga
     *  si el permiso ya se concedió. */
    static void alVolver(Activity a) {
        android.content.Intent confirmacion = confirmarPendiente;
        // The intent is cleared only when it is actually offered. Otherwise it stays for the next
        // return to the screen.
        if (confirmacion != null && viva(a) && !Actualizacion.dialogoVisible()) {
            confirmarPendiente = null;
            Actualizacion.dialogo(Dialogos.nuevo(a)
                    .setTitle(Idioma.t("Listo para instalar"))
                    .setMessage(Idioma.t("La versión nueva ya está descargada. Android te pedirá confirmar la instalación."))
                    .setPositiveButton(Idioma.t("Instalar"), (d, w) -> {
                        try { a.startActivity(confirmacion); } catch (Exception ignorar) {}
                    })
                    .setNegativeButton(Idioma.t("Cancelar"), null).show());
            return;
        }
        // Retorno del permiso pedido en pedirPermiso: sigue solo dentro del plazo, con permiso y
        // sin otra descarga en curso.
        long pendiente = Actualizacion.ajustes(a).getLong("instalar_pendiente", 0);
        if (pendiente <= 0) return;
        // PENDIENTE_MS is 900,000 ms, which is 15 minutes. An older request is dropped and is not
        // resumed.
        if (System.currentTimeMillis() - pendiente > PENDIENTE_MS) {
            Actualizacion.ajustes(a).edit().remove("instalar_pendiente").apply();
            return;
        }
        // The pending time is kept here, so a later return within the window can still resume.
        if (!permitido(a) || ocupado.get()) return;
        // The time is removed before the thread starts, so a second return cannot launch another
        // check.
        Actualizacion.ajustes(a).edit().remove("instalar_pendiente").apply();
        new Thread(() -> {
            try {
                // The update is queried again instead of carrying Nueva across the trip to
                // settings.
                Actualizacion.Nueva n = Actualizacion.consultar(a);
                if (n != null) a.runOnUiThread(() -> { if (viva(a)) descargar(a, n); });
                // Sin versión nueva no hay nada que descargar.
            } catch (Exception ignorar) {
                // Passing null shows the error without a Retry button, since there is no version
                // to download.
                a.runOnUiThread(() -> { if (viva(a)) fallo(a, null); });
            }
        }, "actualizacion-continuar").start();
    }

    private static boolean viva(Activity a) { return !a.isFinishing() && !a.isDestroyed(); }

    /** Toast desde cualquier hilo. */
    private static void toast(Context c, String s) {
        // Posting to the main looper lets the download thread call this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, s, Toast.LENGTH_LONG).show());
    }

    private static void descargar(Activity a, Actualizacion.Nueva n) {
        if (!viva(a)) return;
        final java.util.concurrent.atomic.AtomicBoolean cancelada = new java.util.concurrent.atomic.AtomicBoolean();

        LinearLayout cuerpo = new LinearLayout(a);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(Estilo.dp(a, 22), Estilo.dp(a, 14), Estilo.dp(a, 22), Estilo.dp(a, 4));
        TextView porcentaje = Estilo.texto(a, Idioma.t("Descargando… ") + "0%", 16, 0xFF111111, false);
        ProgressBar barra = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        cuerpo.addView(porcentaje);
        LinearLayout.LayoutParams lpBarra = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBarra.topMargin = Estilo.dp(a, 10);
        cuerpo.addView(barra, lpBarra);

        AlertDialog dlg = Dialogos.nuevo(a)
                .setTitle(Idioma.t("Descargando la versión nueva"))
                .setView(cuerpo)
                .setNegativeButton(Idioma.t("Cancelar"), (d, w) -> cancelada.set(true))
                .setCancelable(false).create();
        Actualizacion.dialogo(dlg);
        dlg.show();

        // The dialog is already showing, so a rejected second download closes it right away.
        if (!ocupado.compareAndSet(false, true)) {
            cerrar(a, dlg);
            return;
        }
        // If alDestruir runs after this point, gen no longer matches generacion and the download
        // stops.
        final int gen = generacion;
        // The thread keeps the application context, so toasts and the install do not depend on the
        // activity.
        final android.content.Context app = a.getApplicationContext();
        new Thread(() -> {
            File archivo = null;
            try {
                File dir = new File(app.getCacheDir(), "actualizacion");
                dir.mkdirs();
                // listFiles returns null when the directory cannot be listed. In that case the
                // cleanup is skipped.
                File[] viejos = dir.listFiles();       // borra descargas anteriores
                if (viejos != null) for (File f : viejos) f.delete();
                archivo = new File(dir, "app-android.apk");

                // Any answer other than "ok" stops here, before a connection is opened.
                String razon = Descarga.verificar(n.bytes, n.sha, n.bytes, n.sha);   // metadatos
                if (!razon.equals("ok")) { aviso(a, app, dlg,
                        Idioma.t("Descarga no válida"),
                        Idioma.t("El archivo descargado no coincide con la versión publicada, "
                                + "así que no se instaló. Inténtalo más tarde.")); return; }

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long t0 = System.currentTimeMillis(), total = 0;
                int ultimoPct = -1;
                URL url = new URL("https://descargas.example/descargas/app-android.apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setInstanceFollowRedirects(false);    // una redirección hace fallar la descarga
                c.setConnectTimeout(15000); c.setReadTimeout(20000);
                try {
                    if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                    // The URL is checked after the response, so it is the address that actually
                    // answered.
                    if (!Descarga.urlPermitida(c.getURL().toString()))
                        throw new Exception("url");
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(archivo)) {
                        byte[] buf = new byte[16384];
                        int leido;
                        while ((leido = in.read(buf)) > 0) {
                            // Cancellation is checked once per chunk. A blocked read can delay it
                            // by up to the 20 s read timeout.
                            if (cancelada.get() || generacion != gen) throw new Cancelado();
                            if (Instalacion.plazoVencido(t0, System.currentTimeMillis()))
                                throw new Exception("plazo");
                            total += leido;
                            // The size is checked before the chunk is hashed or written, so bytes
                            // beyond the limit never reach the file.
                            if (Descarga.excede(total, n.bytes)) throw new Exception("excede");
                            md.update(buf, 0, leido);
                            out.write(buf, 0, leido);
                            int pct = Descarga.porcentaje(total, n.bytes);
                            // The UI is updated only when the percentage changes, which means at
                            // most about 101 posts.
                            if (pct != ultimoPct && viva(a)) {
                                ultimoPct = pct;
                                a.runOnUiThread(() -> {
                                    barra.setProgress(pct);
                                    porcentaje.setText(Idioma.t("Descargando… ") + pct + "%");
                                });
                            }
                        }
                    }
                } finally { c.disconnect(); }

                // This is checked again because a cancel can arrive during the last read, after
                // the loop's own check.
                if (cancelada.get() || generacion != gen) throw new Cancelado();
                if (viva(a)) a.runOnUiThread(() -> {
                    barra.setProgress(100);
                    porcentaje.setText(Idioma.t("Verificando la descarga…"));
                });
                // The declared size and hash are compared with the counted bytes and the computed
                // digest.
                razon = Descarga.verificar(n.bytes, n.sha, total, Descarga.hex(md.digest()));
                if (!razon.equals("ok")) { aviso(a, app, dlg,
                        Idioma.t("Descarga no válida"),
                        Idioma.t("El archivo descargado no coincide con la versión publicada, "
                                + "así que no se instaló. Inténtalo más tarde.")); return; }

                // The session holds its own copy of the bytes, so the finally block can delete the
                // file afterwards.
                instalar(app, archivo, n);
                cerrar(a, dlg);
                toast(app, Idioma.t("Listo para instalar: Android te pedirá confirmar."));
            } catch (Cancelado c) {
                cerrar(a, dlg);
                // A toast is shown only when the screen was destroyed. A cancel from the button
                // closes the dialog with no notice.
                if (generacion != gen) toast(app,
                        Idioma.t("Descarga cancelada. Puedes reintentar desde "
                                + "Configuración > Actualizaciones."));
            } catch (Exception e) {
                cerrar(a, dlg);
                // Pantalla viva: aviso con Reintentar y enlace a la página; si no, toast.
                if (generacion == gen && viva(a)) a.runOnUiThread(() -> { if (viva(a)) fallo(a, n); });
                else toast(app, Idioma.t("No se pudo descargar"));
            } finally {
                // This deletes partial, rejected and installed downloads alike.
                if (archivo != null) archivo.delete();       // no deja el apk en el cache
                // The flag is released last, after the file is deleted, so a new download cannot
                // find a half-deleted file.
                ocupado.set(false);
            }
        }, "actualizacion-descarga").start();
    }

    /** Cierra el diálogo en el hilo de la interfaz, si la pantalla sigue viva. */
    private static void cerrar(Activity a, AlertDialog dlg) {
        if (viva(a)) a.runOnUiThread(() -> { try { dlg.dismiss(); } catch (Exception ignorar) {} });
    }

    /** Aviso final: diálogo si la pantalla sigue viva; si no, toast con el título. */
    private static void aviso(Activity a, Context app, AlertDialog dlg, String titulo, String cuerpo) {
        cerrar(a, dlg);
        if (viva(a)) a.runOnUiThread(() -> { if (viva(a))
            Actualizacion.dialogo(Dialogos.nuevo(a).setTitle(titulo).setMessage(cuerpo)
                    .setPositiveButton(Idioma.t("Cerrar"), null).show()); });
        else toast(app, titulo);
    }

    /** Diálogo de error con Reintentar (si hay versión que descargar) y el enlace a la página de
     *  descarga. */
    private static void fallo(Activity a, Actualizacion.Nueva n) {
        if (!viva(a)) return;
        AlertDialog.Builder d = Dialogos.nuevo(a).setTitle(Idioma.t("No se pudo descargar"))
                .setMessage(Idioma.t("Revisa tu conexión e inténtalo otra vez. Si sigue igual, "
                        + "puedes abrir la página de descarga."))
                .setNegativeButton(Idioma.t("Cancelar"), null)
                .setNeutralButton(Idioma.t("Abrir la página"), (x, y) -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://descargas.example/descargas/app-android.apk")));
                    } catch (Exception ignorar) {}
                });
        // The retry starts over, including the dialog and the busy check.
        if (n != null) d.setPositiveButton(Idioma.t("Reintentar"), (x, y) -> descargar(a, n));
        Actualizacion.dialogo(d.show());
    }

    /** Instala el apk local por una sesión de PackageInstaller, volviendo a verificar el sha256 al
     *  copiarlo. El resultado llega por ACCION a InstalacionRecibe. setAppPackageName limita la
     *  sesión a un apk de este paquete. Si algo falla antes del commit, la sesión se abandona. */
    private static void instalar(android.content.Context c, File apk, Actualizacion.Nueva n) throws Exception {
        android.content.pm.PackageInstaller inst = c.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
                new android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The declared size matches the bytes passed to openWrite below.
        params.setSize(apk.length());
        params.setAppPackageName(c.getPackageName());

        int id = inst.createSession(params);
        boolean confirmada = false;
        try {
            try (android.content.pm.PackageInstaller.Session s = inst.openSession(id)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("app", 0, apk.length())) {
                    byte[] buf = new byte[16384];
                    int leido;
                    while ((leido = in.read(buf)) > 0) {
                        md.update(buf, 0, leido);
                        out.write(buf, 0, leido);
                        total += leido;
                    }
                    // Asegura que los bytes queden escritos antes del commit.
                    s.fsync(out);
                }
                // The copy is hashed again, so a file that changed between download and install is
                // rejected before commit.
                if (!Descarga.verificar(n.bytes, n.sha, total, Descarga.hex(md.digest())).equals("ok"))
                    throw new Exception("sha-sesion");
                // Using the session id as the request code gives each session its own
                // PendingIntent. Android 12 and later require an explicit mutability flag, and it
                // must be mutable so the installer can add the status extras.
                s.commit(android.app.PendingIntent.getBroadcast(c, id,
                        new Intent(c, InstalacionRecibe.class).setAction(ACCION),
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        ? android.app.PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
                // This is set only after commit succeeds, so the finally block abandons only
                // sessions that were never committed.
                confirmada = true;
            }
        } finally {
            if (!confirmada) try { inst.abandonSession(id); } catch (Exception ignorar) {}
        }
    }

    /** Cancelación de la descarga, por el botón del diálogo o porque la pantalla se destruyó. */
    private static class Cancelado extends Exception {}
}
