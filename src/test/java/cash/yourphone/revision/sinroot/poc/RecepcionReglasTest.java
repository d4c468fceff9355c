package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;
import suplentes.Revisor;

/** Reglas del motor de Recepción en sus caminos de error, contra la cuenta del suplente. */
@RunWith(RobolectricTestRunner.class)
public class RecepcionReglasTest {

    private static final String IMEI = "353910112345676";
    private Application app;
    private Recepcion.Motor motor;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Revisor.reiniciar();
        RecepcionTest.cerrarProceso(); // el motor de una prueba anterior no sigue en esta
        Pruebas.conSesion(app);
        motor = RecepcionServicio.motor(app);
    }

    @After
    public void terminar() throws Exception {
        RecepcionTest.cerrarProceso(); // el motor de esta prueba no sigue en las siguientes
    }

    /** Lo que hace Principal con una lectura con la Recepción encendida, y el sí al precio. */
    private void agregarYConfirmar() throws Exception {
        String clave = new Historial(app).guardarLectura(new JSONObject().put("IMEI", IMEI)
                .put("Modelo", "iPhone 13 Pro")).optString("clave");
        motor.agregar(clave, IMEI, "iPhone 13 Pro");
        Pruebas.esperar(() -> Recepcion.CONFIRMAR.equals(motor.fila(IMEI).optString("estado")));
        motor.confirmar(IMEI);
    }

    @Test
    public void unChequeoQueTerminaSinResultadoLoDiceNoCobraYSuReintentoPideOtroSi() throws Exception {
        Revisor.estado().creditos = 5;
        Revisor.estado().chequeosFallan = true;
        agregarYConfirmar();
        Pruebas.esperar(() -> Recepcion.ERROR.equals(motor.fila(IMEI).optString("estado")));
        assertEquals(Recepcion.M_SIN_RESULTADO, motor.fila(IMEI).optString("motivo"));
        assertEquals(5, Revisor.estado().creditos, 1e-9);
        View r = Robolectric.buildActivity(PantallaRecepcion.class).setup().get().getWindow().getDecorView();
        assertTrue(Pruebas.textos(r).contains(Idioma.t("Sin resultado. No se cobró.")));

        // Reintentar quotes again and waits for a new yes: nothing is bought before it.
        Revisor.estado().chequeosFallan = false;
        int ordenes = Revisor.estado().ordenes.size();
        Pruebas.tocar(r, Idioma.t("Reintentar"));
        String chequear = Idioma.p("Chequear · ${precio}", "precio", "1.50");
        Pruebas.esperar(() -> Pruebas.textos(r).contains(chequear));
        assertEquals(ordenes, Revisor.estado().ordenes.size());
        assertEquals(5, Revisor.estado().creditos, 1e-9);
    }

    @Test
    public void unaFilaVencidaQueSeReintentaMideSuOrdenDesdeElReintento() throws Exception {
        Revisor.estado().creditos = 5;
        Revisor.estado().demoraMs = 15_000;
        agregarYConfirmar();
        Pruebas.esperar(() -> Recepcion.CURSO.equals(motor.fila(IMEI).optString("estado")));
        // The app comes back seven hours later: the order is still pending and the row gives up.
        RecepcionTest.cerrarProceso();
        File cola = new File(app.getFilesDir(), "recepcion.json");
        JSONObject guardado = new JSONObject(Files.readString(cola.toPath()));
        JSONObject fila = guardado.getJSONArray("filas").getJSONObject(0);
        fila.put("curso_desde", fila.getLong("curso_desde") - 7 * 3_600_000L);
        Files.writeString(cola.toPath(), guardado.toString());
        motor = RecepcionServicio.motor(app);
        motor.reanudar();
        Pruebas.esperar(() -> Recepcion.ERROR.equals(motor.fila(IMEI).optString("estado")));
        assertEquals(Recepcion.M_LARGO, motor.fila(IMEI).optString("motivo"));

        // Reintentar finds the same order pending and waits for it from now on.
        motor.reintentar(IMEI);
        Pruebas.esperar(() -> Recepcion.LISTO.equals(motor.fila(IMEI).optString("estado"))
                || Recepcion.ERROR.equals(motor.fila(IMEI).optString("estado")), 30_000);
        assertEquals(Recepcion.LISTO, motor.fila(IMEI).optString("estado"));
        assertEquals(1, Revisor.estado().ordenes.size());
    }
}
