/*
 * Drives the account features through real activities under Robolectric, with Revisor's shared
 * state answering as the server: linking a business by a confirmation code, showing the balance
 * and opening the top-up page, signing out with a revocation that is retried, and ending an
 * expired session with a notice. Each test builds its own activities, taps views through the
 * Pruebas helpers and waits for asynchronous results with Pruebas.esperar before asserting. Server
 * behaviour is steered by writing fields of Revisor.estado(), under its lock where its maps are
 * touched. The last test checks Boveda sealing and migration against an in-memory Almacen and a
 * LlaveKeystore key, without any activity.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import suplentes.Entorno;
import suplentes.Revisor;

/** La cuenta: vincular por código, saldo y recarga, salir y sesión vencida, contra el suplente. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

    /**
     * Business name the account row must show; the row text is this name, a newline and the
     * balance line built by saldo.
     */
    private static final String NOMBRE = "Tienda de prueba";

    /**
     * Runs before every test; the tests change Revisor's credits, timings, caido flag and
     * sessions, so Revisor.reiniciar follows Entorno.preparar each time.
     */
    @Before
    public void preparar() {
        Entorno.preparar();
        Revisor.reiniciar();
    }

    /**
     * Builds the translated balance line with the amount already formatted; the tests pass two
     * decimals, so 12.5 credits is expected as saldo("12.50") and a new link as saldo("0.00").
     */
    private static String saldo(String monto) { return Idioma.p("Saldo: ${saldo}", "saldo", monto); }

    /** La solicitud de acceso cuyo código muestra la app. */
    private static Revisor.Solicitud solicitud() {
        // Holds the state's lock while walking its map, the same lock the tests take wherever they
        // read or change estado's collections.
        synchronized (Revisor.estado()) {
            // Matched by the code the app currently shows; if Vinculacion.codigo() is null nothing
            // matches and the AssertionError below is thrown.
            for (Revisor.Solicitud s : Revisor.estado().solicitudes.values())
                if (s.codigo.equals(Vinculacion.codigo())) return s;
        }
        throw new AssertionError("Sin solicitud para " + Vinculacion.codigo());
    }

    /** Espera el diálogo del código y abre la página desde su botón «Abrir la página». */
    private static void aprobarDesdeElDialogo(android.app.Activity a) {
        // The dialog opens asynchronously after the tap, so this waits for its title before
        // checking that it shows the code.
        Pruebas.esperar(() -> Pruebas.textosDialogo().contains(Idioma.t("Código de confirmación")));
        assertTrue(Pruebas.textosDialogo().contains(Vinculacion.codigo()));
        // The positive button opens the page; Pruebas.navegador returns the browser intent the
        // activity started.
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        Intent pagina = Pruebas.navegador(a);
        // Only the page's 200 answer is checked here; callers then wait for the linked account
        // row.
        assertEquals(200, Pruebas.abrir(pagina.getDataString()));
    }

    @Test
    public void vinculaElNegocioDesdeLaFilaDeCuenta() {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View raiz = p.getWindow().getDecorView();
        Pruebas.tocar(raiz, Idioma.t("Iniciar sesión con tu cuenta del SaaS"));
        aprobarDesdeElDialogo(p);
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(NOMBRE + "\n" + saldo("0.00")));
        // The code dialog must be closed by the time the row appears.
        assertFalse(Pruebas.textosDialogo().contains(Idioma.t("Código de confirmación")));
        // A fresh Cuenta on the activity reports the session, so the link is stored beyond this
        // screen.
        assertTrue(new Cuenta(p).conSesion());
    }

    @Test
    public void vinculacionDesdeConfiguracionCanceladaRechazadaCaducadaYAprobada() {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        Pruebas.tocar(p.getWindow().getDecorView(), "\u2699");
        // Robolectric does not start the next activity itself, so PantallaConfiguracion is built
        // from the intent Principal launched.
        PantallaConfiguracion c = Robolectric.buildActivity(PantallaConfiguracion.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        View raiz = c.getWindow().getDecorView();
        String vincular = Idioma.t("Vincular mi negocio");

        // Cancelar: termina sin sesión, sin mensaje de error y sin canjear la solicitud.
        Pruebas.tocar(raiz, vincular);
        Pruebas.esperar(() -> Pruebas.textosDialogo().contains(Idioma.t("Código de confirmación")));
        // Captured before cancelling, because solicitud() looks the request up by the code on
        // screen, which may be gone once the link ends.
        Revisor.Solicitud cancelada = solicitud();
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEGATIVE);
        // Waits until the link has ended and the link button is back before checking that nothing
        // was redeemed or reported.
        Pruebas.esperar(() -> !Vinculacion.enCurso() && Pruebas.textos(raiz).contains(vincular));
        assertFalse(cancelada.canjeada);
        assertFalse(Pruebas.textos(raiz).contains(Idioma.t("La vinculación no se completó. Vuelve a intentarlo.")));

        // Rechazada en la página: el mensaje de la pantalla y el diálogo que lo explica.
        Pruebas.tocar(raiz, vincular);
        Pruebas.esperar(() -> Vinculacion.codigo() != null);
        // Marks the request rejected directly in Revisor's state; the app must then show both the
        // screen message and the explaining dialog.
        solicitud().rechazada = true;
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("La vinculación no se completó. Vuelve a intentarlo.")));
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("No se completó la vinculación")));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);

        // Caducada en la app: vence a 1 s y el primer canje va a los 10 s, con la solicitud aún viva
        // en el servidor.
        Revisor.estado().segundosSolicitud = 1;
        Revisor.estado().intervalo = 10;
        Pruebas.tocar(raiz, vincular);
        Pruebas.esperar(() -> Vinculacion.codigo() != null);
        // Pushes the server-side expiry 600_000 later, so the expired message can only come from
        // the app's deadline, not from a server reply.
        solicitud().vence += 600_000;
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("La autorización caducó. Vuelve a intentarlo.")));
        assertFalse(new Cuenta(c).conSesion());

        // Back to a long-lived request and a 1 s interval so the approval below completes quickly.
        Revisor.estado().segundosSolicitud = 600;
        Revisor.estado().intervalo = 1;
        Pruebas.tocar(raiz, vincular);
        aprobarDesdeElDialogo(c);
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(NOMBRE));
        assertTrue(Pruebas.textos(raiz).contains(Idioma.t("Negocio vinculado")));
    }

    @Test
    public void cuentaMuestraSaldoYAbreLaRecarga() {
        // Set before the activity exists, so the first listing already returns 12.5 credits, shown
        // as "12.50".
        Revisor.estado().creditos = 12.5;
        // Stores a signed-in session directly, without going through the linking dialogs.
        Pruebas.conSesion(RuntimeEnvironment.getApplication());
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        Principal p = control.get();
        View raiz = p.getWindow().getDecorView();
        Pruebas.tocar(raiz, NOMBRE + "\n" + saldo("12.50"));
        assertTrue(Pruebas.textosDialogo().contains(NOMBRE));
        // Checked with toString because the balance sits inside a longer dialog text, not as a
        // text of its own.
        assertTrue(Pruebas.textosDialogo().toString().contains(saldo("12.50")));
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEUTRAL); // Recargar créditos
        Intent recarga = Pruebas.navegador(p);
        // The top-up opens Revisor's recargaUrl as a browsable intent, outside the app.
        assertEquals(Revisor.estado().recargaUrl, recarga.getDataString());
        assertTrue(recarga.hasCategory(Intent.CATEGORY_BROWSABLE));

        // De vuelta del navegador, listar trae el saldo recargado.
        Revisor.estado().creditos = 20;
        // Pausing and resuming makes Principal list the account again, which is how 20 credits
        // reach the row as "20.00".
        control.pause().resume();
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(NOMBRE + "\n" + saldo("20.00")));
    }

    @Test
    public void salirRevocaYSiElServidorCaeSeReintentaAlVolver() {
        Cuenta cuenta = Pruebas.conSesion(RuntimeEnvironment.getApplication());
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        View raiz = control.get().getWindow().getDecorView();
        Revisor.Estado e = Revisor.estado();
        Pruebas.tocar(raiz, Idioma.t("Salir"));
        // In this exit dialog the negative button is the one that signs out.
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEGATIVE);
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("Iniciar sesión con tu cuenta del SaaS")));
        assertFalse(cuenta.conSesion());
        // An empty session map means the sign-out revoked the session on the server, not only
        // locally.
        synchronized (e) { assertTrue(e.sesiones.isEmpty()); }

        // Con el servidor caído la salida queda pendiente y se revoca en un onResume posterior.
        Pruebas.conSesion(RuntimeEnvironment.getApplication());
        // The resume lets Principal show the signed-in row again before the server is taken down.
        control.pause().resume();
        e.caido = true;
        Pruebas.tocar(raiz, Idioma.t("Salir"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEGATIVE);
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("Iniciar sesión con tu cuenta del SaaS")));
        // With the server down the local session still ends, the revocation is remembered as
        // pending and the server keeps its one session.
        assertTrue(cuenta.salidaPendiente());
        synchronized (e) { assertEquals(1, e.sesiones.size()); }
        e.caido = false;
        // The resume after the server returns retries the pending revocation, clearing the flag
        // and the server's map.
        control.pause().resume();
        Pruebas.esperar(() -> !cuenta.salidaPendiente());
        synchronized (e) { assertTrue(e.sesiones.isEmpty()); }
    }

    @Test
    public void sesionVencidaTerminaConAviso() {
        // Con accesos de 30 s la app renueva en cada llamada; la renovación rota el refresh.
        Revisor.estado().segundosAcceso = 30;
        Cuenta cuenta = Pruebas.conSesion(RuntimeEnvironment.getApplication());
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        Principal p = control.get();
        Pruebas.tocar(p.getWindow().getDecorView(), Idioma.t("Historial"));
        PantallaHistorial h = Robolectric.buildActivity(PantallaHistorial.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        View raiz = h.getWindow().getDecorView();
        String refrescoAntes;
        // The only session key before the call, which the rotation check below compares against.
        synchronized (Revisor.estado()) { refrescoAntes = Revisor.estado().sesiones.keySet().iterator().next(); }
        Pruebas.tocar(raiz, Idioma.t("Consultas de la cuenta"));
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("La cuenta todavía no tiene consultas de IMEI.")));
        synchronized (Revisor.estado()) {
            // Still exactly one session but under a different key, so the renewal replaced the
            // refresh token instead of adding a session.
            assertEquals(1, Revisor.estado().sesiones.size());
            assertFalse(Revisor.estado().sesiones.containsKey(refrescoAntes));
        }
        assertTrue(cuenta.conSesion());

        // El servidor rechaza el refresh: la sesión termina y Principal avisa al volver.
        synchronized (Revisor.estado()) { Revisor.estado().sesiones.clear(); }
        Pruebas.tocar(raiz, Idioma.t("Consultas de la cuenta"));
        Pruebas.esperar(() -> Pruebas.textos(raiz).contains(Idioma.t("No se pudieron cargar las consultas de la cuenta.")));
        assertFalse(cuenta.conSesion());
        // The notice comes from Principal on resume, not from the history screen where the failure
        // happened.
        control.pause().resume();
        assertEquals(Idioma.t("Tu sesión venció, vuelve a iniciar sesión."), ShadowToast.getTextOfLatestToast());
        Pruebas.esperar(() -> Pruebas.textos(p.getWindow().getDecorView())
                .contains(Idioma.t("Iniciar sesión con tu cuenta del SaaS")));
    }

    @Test
    public void bovedaSellaAbreSoloLoSuyoYMigra() throws Exception {
        Map<String, String> datos = new HashMap<>();
        // Removes first and writes after, so a key in both lists ends up written.
        Boveda.Almacen alm = new Boveda.Almacen() {
            @Override public String leer(String k) { return datos.get(k); }
            @Override public void aplicar(Map<String, Object> escribir, Collection<String> borrar) {
                for (String k : borrar) datos.remove(k);
                for (Map.Entry<String, Object> x : escribir.entrySet()) datos.put(x.getKey(), (String) x.getValue());
            }
        };
        Boveda.Llave llave = new LlaveKeystore();
        Map<String, String> claros = new HashMap<>();
        claros.put("refresh_token", "secreto");
        // sellar returns the entries to write; the sealed token is stored under the name with "_c"
        // appended, as the next line reads it.
        alm.aplicar(Boveda.sellar(llave, claros), new ArrayList<>());
        String sellado = datos.get("refresh_token_c");
        assertNotEquals("secreto", sellado);
        assertEquals("secreto", Boveda.leer(alm, llave, "refresh_token"));
        // Cada sello lleva su IV: el mismo texto no da el mismo sellado.
        assertNotEquals(sellado, Boveda.cifrar(llave.obtener(), "refresh_token", "secreto"));
        // Ausente, con otro nombre o alterado: null.
        assertNull(Boveda.leer(alm, llave, "access_token"));
        // The same sealed text opened under another name gives null, so each value is bound to its
        // name.
        assertNull(Boveda.descifrar(llave.obtener(), "access_token", sellado));
        char[] c = sellado.toCharArray();
        // Always changes the character: an 'A' becomes 'B' and anything else becomes 'A'; the
        // altered text must not open.
        c[20] = c[20] == 'A' ? 'B' : 'A';
        assertNull(Boveda.descifrar(llave.obtener(), "refresh_token", new String(c)));

        // migrar: el claro pasa a sellado; si ya hay sellado, ese manda y el claro solo se borra.
        datos.put("cuenta", "{\"nombre\":\"x\"}");
        datos.put("refresh_token", "viejo");
        // Afterwards no plain copy remains, the account reads back sealed and the earlier sealed
        // token wins over the plain "viejo".
        Boveda.migrar(alm, llave, "cuenta", "refresh_token");
        assertNull(datos.get("cuenta"));
        assertNull(datos.get("refresh_token"));
        assertEquals("{\"nombre\":\"x\"}", Boveda.leer(alm, llave, "cuenta"));
        assertEquals("secreto", Boveda.leer(alm, llave, "refresh_token"));
        // Sin llave no cambia nada.
        datos.put("access_token", "claro");
        // A key supplier that throws stops the migration and leaves the plain value in place.
        Boveda.migrar(alm, () -> { throw new GeneralSecurityException("sin llave"); }, "access_token");
        assertEquals("claro", datos.get("access_token"));
        // With only the plain entry present hay answers false, so it does not count plain values.
        assertFalse(Boveda.hay(alm, "access_token"));
    }
}
