package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import suplentes.Entorno;
import suplentes.Revisor;
import suplentes.Usb;

/** Recepción en lote: Principal, PantallaRecepcion, RecepcionServicio y el motor contra los suplentes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
public class RecepcionTest {

    /** El IMEI del iPhone de stubs/telefono, que stubs/datos/equipos.tsv conoce. */
    private static final String IMEI = "353918114827161";

    @Before
    public void preparar() throws Exception {
        Entorno.preparar();
        Revisor.reiniciar();
        // Runs after Revisor.reiniciar, so an engine still running from a previous test is stopped
        // before this test touches Revisor.
        cerrarProceso(); // el motor de una prueba anterior no sigue en esta
    }

    @After
    public void terminar() throws Exception {
        cerrarProceso(); // el motor de esta prueba no sigue en las siguientes
        // Ni los chequeos que marcó en Ficha (estado estático del sandbox): un motor que
        // cerrarProceso corta a media orden nunca los da por terminados.
        JSONArray fichas = new Historial(RuntimeEnvironment.getApplication()).todo();
        // Every stored record is walked, because any of them may have had a check marked before
        // its engine was cut.
        for (int i = 0; i < fichas.length(); i++) {
            String clave = fichas.getJSONObject(i).optString("clave");
            // Repeats the terminated/resolved pair until Ficha no longer reports a check in
            // progress for that key.
            while (Ficha.chequeoEnCurso(clave)) {
                Ficha.chequeoTerminado(clave);
                Ficha.chequeoResuelto(clave);
            }
        }
    }

    /** Como si Android matara el proceso: el motor y sus hilos se van; queda lo que está en disco. */
    static void cerrarProceso() throws Exception {
        // Comes before the executor shutdown below, so esperarTodas has returned before the
        // engine's threads are interrupted.
        Recepcion.Tienda.esperarTodas();
        // The engine field is private and static, so it is reached by reflection and read with a
        // null receiver.
        Field campoMotor = RecepcionServicio.class.getDeclaredField("motor");
        campoMotor.setAccessible(true);
        Object motor = campoMotor.get(null);
        if (motor != null) {
            Field campoPlataforma = Recepcion.Motor.class.getDeclaredField("plataforma");
            campoPlataforma.setAccessible(true);
            Object plataforma = campoPlataforma.get(motor);
            // The field val$ex of the plataforma object holds the ExecutorService. shutdownNow
            // interrupts its running tasks and drops its queued ones. If that field name changes,
            // getDeclaredField throws NoSuchFieldException and every test fails in setup or
            // teardown.
            Field campoEjecutor = plataforma.getClass().getDeclaredField("val$ex");
            campoEjecutor.setAccessible(true);
            ((ExecutorService) campoEjecutor.get(plataforma)).shutdownNow();
        }
        // Cleared even when it was already null, so afterwards RecepcionServicio.motor has no
        // engine to hand back.
        campoMotor.set(null, null);
    }

    private static View raiz(Activity a) { return a.getWindow().getDecorView(); }

    private static List<String> textos(Activity a) { return Pruebas.textos(raiz(a)); }

    // Looks the engine up on every call instead of keeping one, so the row can still be read after
    // cerrarProceso replaces the engine.
    private static JSONObject fila() {
        return RecepcionServicio.motor(RuntimeEnvironment.getApplication()).fila(IMEI);
    }

    /** Se conecta el iPhone con Principal a la vista y la Recepción encendida: se lee solo. */
    private static void conectarYLeer(Principal p, String alTerminar) {
        Usb.conectar();
        // Moves the main looper 700 ms ahead to cover the pause before reading. The wait below
        // then allows up to 60 s for the given text to appear.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // la pausa antes de leer
        Pruebas.esperar(() -> textos(p).contains(Idioma.t(alTerminar)), 60_000);
    }

    @Test
    public void atajoAbreLaPantallaYSuInterruptorEnciendeYApaga() {
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        Pruebas.tocar(raiz(pc.get()), Idioma.t("Recepción en lote"));
        pc.pause();
        ActivityController<PantallaRecepcion> rc = Pruebas.siguiente(pc.get(), PantallaRecepcion.class);
        assertTrue(textos(rc.get()).contains(Idioma.t("Recepción apagada")));

        Pruebas.tocar(raiz(rc.get()), Idioma.t("ENCENDER RECEPCIÓN"));
        assertTrue(textos(rc.get()).contains(Idioma.t("Recepción encendida")));
        rc.pause();
        pc.resume();
        // The expected summary is built from pieces, for example "Recepción encendida · 0 en curso
        // · 0 listos". The assertion message prints every text on screen if it fails.
        assertTrue(textos(pc.get()).toString(), textos(pc.get()).contains(Idioma.t("Recepción encendida · ")
                + 0 + Idioma.t(" en curso · ") + 0 + Idioma.t(" listos")));

        pc.pause();
        rc.resume();
        Pruebas.tocar(raiz(rc.get()), Idioma.t("APAGAR RECEPCIÓN"));
        assertTrue(textos(rc.get()).contains(Idioma.t("Recepción apagada")));
        rc.pause();
        pc.resume();
        assertTrue(textos(pc.get()).contains(Idioma.t("Recepción en lote")));
        assertFalse(RecepcionServicio.activa(pc.get()));
    }

    @Test
    public void cadaLecturaEntraCotizaYSeChequeaTrasConfirmar() {
        Pruebas.conSesion(RuntimeEnvironment.getApplication());
        RecepcionServicio.activar(RuntimeEnvironment.getApplication(), true);
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        Principal p = pc.get();
        conectarYLeer(p, "Listo, puedes desconectarlo");
        // Sin créditos la fila queda a la espera, sin compra.
        Pruebas.esperar(() -> Recepcion.M_SIN_SALDO.equals(fila().optString("motivo")));
        Pruebas.esperar(() -> textos(p).contains(Idioma.t("Recepción encendida · ") + 0 + Idioma.t(" en curso · ")
                + 0 + Idioma.t(" listos") + " · " + 1 + Idioma.t(" por revisar")));

        Pruebas.tocar(raiz(p), Idioma.t("VER LA LISTA"));
        pc.pause();
        PantallaRecepcion r = Pruebas.siguiente(p, PantallaRecepcion.class).get();
        List<String> t = textos(r);
        assertTrue(t.toString(), t.contains("iPhone 13"));
        // The 15-digit IMEI is shown masked: eleven dots, then its last four digits, 7161.
        assertTrue(t.contains(Idioma.t("IMEI ") + "•••••••••••7161"));
        assertFalse(t.contains(Idioma.t("Este iPhone ya estaba en la lista: no se lanzó otro chequeo.")));
        assertTrue(t.contains(Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).")));

        Revisor.estado().creditos = 5;
        Pruebas.tocar(raiz(r), Idioma.t("Reintentar"));
        // Idioma.p fills ${precio} with "1.50", giving the label of the check button the test
        // waits for and then taps.
        String chequear = Idioma.p("Chequear · ${precio}", "precio", "1.50");
        Pruebas.esperar(() -> textos(r).contains(chequear));
        assertTrue(textos(r).contains(Idioma.t("Falta confirmar: $") + "1.50"));
        Pruebas.tocar(raiz(r), chequear);
        // Accepts the confirmation dialog; only after this yes does the row move to "Chequeo en
        // curso…".
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> textos(r).contains(Idioma.t("Chequeo en curso…")));
        Pruebas.esperar(() -> textos(r).contains(Idioma.t("Listo")));
        // 5 credits minus the 1.50 price leaves 3.5, compared within 1e-9.
        assertEquals(3.5, Revisor.estado().creditos, 1e-9);
        JSONObject ficha = new Historial(r).buscar(fila().optString("clave"));
        assertEquals("OFF", ficha.optJSONObject("informe_imei").optJSONObject("campos").optString("Find My"));

        // El mismo iPhone otra vez: su fila se resalta y no hay otro chequeo.
        pc.resume();
        Usb.desconectar();
        // The same iPhone is read a second time after a disconnect. Principal then opens the list
        // with that row highlighted.
        conectarYLeer(p, "Este iPhone ya estaba en la lista");
        PantallaRecepcion otra = Pruebas.siguiente(p, PantallaRecepcion.class).get();
        assertTrue(textos(otra).contains(Idioma.t("Este iPhone ya estaba en la lista: no se lanzó otro chequeo.")));
        // One order and one row after two readings show that the repeat neither bought a check nor
        // added a row.
        assertEquals(1, Revisor.estado().ordenes.size());
        assertEquals(1, RecepcionServicio.motor(p).filas().size());
    }

    @Test
    public void filasYOrdenesSobrevivenAlCierreYLaFilaAbreLaFicha() throws Exception {
        Pruebas.conSesion(RuntimeEnvironment.getApplication());
        RecepcionServicio.activar(RuntimeEnvironment.getApplication(), true);
        Revisor.estado().creditos = 5;
        ActivityController<Principal> pc = Robolectric.buildActivity(Principal.class).setup();
        conectarYLeer(pc.get(), "Listo, puedes desconectarlo");
        Pruebas.esperar(() -> Recepcion.CONFIRMAR.equals(fila().optString("estado")));
        RecepcionServicio.motor(pc.get()).confirmar(IMEI);
        Pruebas.esperar(() -> Recepcion.CURSO.equals(fila().optString("estado")));
        // The activity is destroyed and the process closed while the row is in CURSO, so only the
        // saved queue carries the order over.
        pc.pause().stop().destroy();
        cerrarProceso();

        // La app se abre de nuevo: la fila sigue y su orden termina sola.
        ActivityController<Principal> otra = Robolectric.buildActivity(Principal.class).setup();
        // After the restart the summary shows 0 en curso and 1 listos: the pending order finished
        // without a new confirmation.
        String atajo = Idioma.t("Recepción encendida · ") + 0 + Idioma.t(" en curso · ") + 1 + Idioma.t(" listos");
        Pruebas.esperar(() -> textos(otra.get()).contains(atajo));
        // Still one order, so resuming waited on the existing order instead of buying another.
        assertEquals(1, Revisor.estado().ordenes.size());
        Pruebas.tocar(raiz(otra.get()), atajo);
        PantallaRecepcion r = Pruebas.siguiente(otra.get(), PantallaRecepcion.class).get();
        // Tapping the row's "Listo" text opens its record in PantallaHistorial.
        Pruebas.tocar(raiz(r), Idioma.t("Listo"));
        PantallaHistorial h = Pruebas.siguiente(r, PantallaHistorial.class).get();
        assertTrue(textos(h).toString(), textos(h).contains(IMEI));
        assertTrue(textos(h).stream().anyMatch(x -> x.startsWith(Idioma.t("CHEQUEO DE IMEI · "))));
    }
}
