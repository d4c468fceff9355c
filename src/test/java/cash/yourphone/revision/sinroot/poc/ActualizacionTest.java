/*
 * Robolectric tests that drive the app's update flow through Principal and PantallaConfiguracion:
 * the offer of version 1.5, the download and its checks, the PackageInstaller session, and the
 * installer's replies sent back through the app's own PendingIntent. Each test leans on static
 * state that outlives an activity: open dialogs, Instalador's screens and pending confirmation,
 * and the preferences "ultima_busqueda" and "aplazada_hasta". preparar must run first so that no
 * earlier test's window or count leaks in. Expected texts always pass through Idioma.t, so the
 * assertions hold in whatever language Idioma.init picked.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import suplentes.Actualizaciones;
import suplentes.Entorno;

/** The update: the stand-in's newer version found, asked, downloaded, checked and installed. */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest {

    /**
     * Spanish source text of the ready-to-install toast; listo() translates it with Idioma.t
     * before comparing.
     */
    private static final String LISTO = "Listo para instalar: Android te pedirá confirmar.";

    @Before
    public void preparar() {
        // Idioma is initialised before anything else because every expected string below is built
        // with Idioma.t.
        Idioma.init(Entorno.preparar());
        // Each test then expects a question for version 1.5, so the served update state is reset
        // here rather than carried over.
        Actualizaciones.reiniciar();
        // Lo que otra prueba de este proceso dejó abierto o contado.
        Actualizacion.cerrarDialogo();
        NovedadesUi.cerrarSinMarcar();
        PubliUi.cerrarVentana(false);
        // Dropping a stored confirmation keeps a "Listo para instalar" dialog from another test
        // from appearing on resume; the loop that follows pops every Instalador screen still in
        // front.
        Instalador.confirmarPendiente = null;
        while (Instalador.alFrente()) Instalador.pantalla(false);
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static SharedPreferences ajustes() { return Actualizacion.ajustes(app()); }

    /**
     * The installer sessions the app has opened; a finished, verified download leaves one, whose
     * id the tests reuse.
     */
    private static List<PackageInstaller.SessionInfo> sesiones() {
        return app().getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** Espera el diálogo con ese texto y toca su botón. */
    private static void tocar(String texto, int boton) {
        // A one-element array lets the lambda store the dialog it finds, because a lambda can only
        // capture effectively final locals.
        AlertDialog[] d = new AlertDialog[1];
        Pruebas.esperar(() -> (d[0] = Pruebas.dialogoCon(texto)) != null);
        d[0].getButton(boton).performClick();
        // Running the main looper lets the work posted by the click finish before the caller
        // asserts anything.
        ShadowLooper.idleMainLooper();
    }

    private static String pregunta(String version) {
        // For "1.5" this gives the translated "Hay una versión nueva (" followed by "1.5)".
        return Idioma.t("Hay una versión nueva (") + version + ")";
    }

    private static void listo() {
        Pruebas.esperar(() -> Idioma.t(LISTO).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Configuración, abierta con el ⚙ de Principal, que queda detrás. */
    private static ActivityController<PantallaConfiguracion> configuracion(ActivityController<Principal> pc) {
        // Taps ⚙ on Principal, takes the Intent it started, and stops Principal first so that it
        // sits behind the new screen, as it would on a device.
        Pruebas.tocar(pc.get().getWindow().getDecorView(), "⚙");
        Intent i = shadowOf(pc.get()).getNextStartedActivity();
        pc.pause().stop();
        return Robolectric.buildActivity(PantallaConfiguracion.class, i).setup();
    }

    /** La respuesta del instalador a la sesión, por el PendingIntent que la app le dio. */
    private static void responder(int sesion, int estado, Intent confirmar) throws Exception {
        // FLAG_NO_CREATE only returns the PendingIntent the app already registered with the
        // session id as request code and the same receiver and action. FLAG_MUTABLE lets send()
        // fill in the status and the confirmation Intent as extras.
        PendingIntent.getBroadcast(app(), sesion,
                new Intent(app(), InstalacionRecibe.class).setAction(Instalador.ACCION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado)
                        .putExtra(Intent.EXTRA_INTENT, confirmar));
        // The receiver's work is posted to the main looper, so it is idled before the test checks
        // toasts or started activities.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buscarDescargarEInstalarYRespuestas() throws Exception {
        // Unknown-source installs are already allowed, so accepting the offer goes straight to the
        // download with no detour to settings.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        // The offer made on opening is declined, so the later question comes only from the manual
        // search in Configuración.
        tocar(pregunta("1.5"), AlertDialog.BUTTON_NEGATIVE);
        ActivityController<PantallaConfiguracion> cc = configuracion(pc);
        Activity c = cc.get();
        Pruebas.tocar(c.getWindow().getDecorView(), Idioma.t("Buscar actualización"));
        tocar(pregunta("1.5"), AlertDialog.BUTTON_POSITIVE);
        listo();
        assertEquals(1, sesiones().size());
        // The session id is the request code under which the app registered its PendingIntent, so
        // responder() needs it.
        int id = sesiones().get(0).getSessionId();

        // Pide confirmar con la app al frente: la confirmación de Android se abre ya.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        responder(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar);
        assertEquals(confirmar.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
        // Con la app detrás, se guarda y se ofrece al volver.
        cc.pause();
        responder(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar);
        assertNull(shadowOf(app()).getNextStartedActivity());
        cc.resume();
        tocar(Idioma.t("Listo para instalar"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(confirmar.getAction(), shadowOf(c).getNextStartedActivity().getAction());

        // After a confirmation, an aborted status reports a cancellation while a plain failure
        // asks the user to try again.
        responder(id, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(Idioma.t("Instalación cancelada."), ShadowToast.getTextOfLatestToast());
        responder(id, PackageInstaller.STATUS_FAILURE, null);
        assertEquals(Idioma.t("No se pudo instalar la actualización. Inténtalo otra vez."), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinPermisoLlevaAAjustesYSigueAlVolver() {
        // Without the permission, accepting the offer leads to an "Abrir ajustes" dialog, and no
        // session is opened until the permission is granted.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        tocar(pregunta("1.5"), AlertDialog.BUTTON_POSITIVE);
        tocar(Idioma.t("Abrir ajustes"), AlertDialog.BUTTON_POSITIVE);
        Intent ajustesApp = shadowOf(pc.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustesApp.getAction());
        // The settings Intent names this app through a "package:" URI, so Android opens the
        // unknown-sources toggle for this app alone.
        assertEquals("package:" + app().getPackageName(), ajustesApp.getDataString());
        assertTrue(sesiones().isEmpty());

        // Concedido en los ajustes de Android: al volver, la descarga sigue sola.
        pc.pause().stop();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Restarting after the permission is granted resumes the pending download without another
        // question.
        pc.restart().start().resume();
        listo();
        assertEquals(1, sesiones().size());
    }

    @Test
    public void descargaQueNoCoincideNoSeInstala() {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        Pruebas.esperar(() -> Pruebas.dialogoCon(pregunta("1.5")) != null);
        // El archivo cambia tras publicarse: mismo tamaño, otro sha256.
        Actualizaciones.Estado e = Actualizaciones.estado();
        // Flipping the low bit of the last byte keeps the size and changes the sha256, so the size
        // check passes and the hash check rejects the file.
        byte[] otro = e.apk.clone();
        otro[otro.length - 1] ^= 1;
        e.apk = otro;
        tocar(pregunta("1.5"), AlertDialog.BUTTON_POSITIVE);
        tocar(Idioma.t("Descarga no válida"), AlertDialog.BUTTON_POSITIVE);

        // Más bytes que los publicados: error con Reintentar, que descarga de nuevo.
        Activity c = configuracion(pc).get();
        Pruebas.tocar(c.getWindow().getDecorView(), Idioma.t("Buscar actualización"));
        Pruebas.esperar(() -> Pruebas.dialogoCon(pregunta("1.5")) != null);
        // One extra byte makes the download longer than the published size, which ends in an error
        // with Reintentar rather than in the invalid-download dialog.
        e.apk = Arrays.copyOf(otro, otro.length + 1);
        tocar(pregunta("1.5"), AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> Pruebas.dialogoCon(Idioma.t("Reintentar")) != null);
        assertTrue(sesiones().isEmpty());
        e.apk = otro;
        tocar(Idioma.t("Reintentar"), AlertDialog.BUTTON_POSITIVE);
        listo();
        assertEquals(1, sesiones().size());
    }

    /** Espera un poco y dice si la app consultó el servidor (lo que graba ultima_busqueda). */
    private static boolean consulto(long antes) {
        // Idles the looper and sleeps 50 ms up to 30 times, about 1.5 s in all, and stops early
        // once "ultima_busqueda" no longer equals antes.
        for (int i = 0; i < 30 && ajustes().getLong("ultima_busqueda", 0) == antes; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException x) { throw new AssertionError(x); }
        }
        return ajustes().getLong("ultima_busqueda", 0) != antes;
    }

    private static long atras(long ms) {
        // Writes "ultima_busqueda" as now minus ms and returns it; commit() is synchronous, so the
        // next Principal reads the new value.
        long t = System.currentTimeMillis() - ms;
        ajustes().edit().putLong("ultima_busqueda", t).commit();
        return t;
    }

    @Test
    public void alAbrirCada12HorasYMasTardeUnDia() {
        // One hour in milliseconds: 11 h is under the 12 h interval and 13 h is past it.
        long hora = 3600_000L;
        Robolectric.buildActivity(Principal.class).setup();
        // Declining the offer postpones version 1.5, which later opens must respect.
        tocar(pregunta("1.5"), AlertDialog.BUTTON_NEGATIVE);

        // Antes de 12 h no se consulta.
        long t = atras(11 * hora);
        Robolectric.buildActivity(Principal.class).setup();
        assertFalse(consulto(t));
        // Pasadas 12 h se consulta, pero la versión aplazada no se vuelve a preguntar en el día.
        t = atras(13 * hora);
        Robolectric.buildActivity(Principal.class).setup();
        assertTrue(consulto(t));
        assertNull(Pruebas.dialogoCon(pregunta("1.5")));
        // Pasado el día, sí.
        ajustes().edit().putLong("aplazada_hasta", System.currentTimeMillis() - 1).commit();
        atras(13 * hora);
        Robolectric.buildActivity(Principal.class).setup();
        tocar(pregunta("1.5"), AlertDialog.BUTTON_NEGATIVE);
        // Con el interruptor apagado, nunca.
        Actualizacion.automatica(app(), false);
        t = atras(13 * hora);
        Robolectric.buildActivity(Principal.class).setup();
        assertFalse(consulto(t));
    }
}
