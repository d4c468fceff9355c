package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the IMEI checks rest on: reading codes, waiting for orders, Samsung and Apple replies. */
@RunWith(RobolectricTestRunner.class)
public class ChequeoTest {

    @Test
    public void lecturaImeiLimpiaCompletaYDistingueSeriales() {
        assertEquals("353910112345676", LecturaImei.identificador("35 391011-234567.6"));
        assertEquals("", LecturaImei.identificador("353910112345670"));
        assertEquals("", LecturaImei.identificador("111111111111111"));
        assertEquals("F4GXK1ABHG7K", LecturaImei.identificador("f4gxk1-abhg7k"));
        assertTrue(LecturaImei.pareceImeiConLetra("3539101123456B"));
        assertFalse(LecturaImei.pareceImeiConLetra("F4GXK1ABHG7K"));
        // Pasted text: the primary IMEI wins over a labelled second one; two bare ones are both kept.
        assertEquals(Collections.singletonList("353910112345676"),
                LecturaImei.deTexto("IMEI 353910112345676\nIMEI2 352099117654323"));
        assertEquals(2, LecturaImei.deTexto("353910112345676 352099117654323").size());
        assertEquals(Collections.singletonList("F4GXK1ABHG7K"), LecturaImei.serialesDeTexto("SF4GXK1ABHG7K"));
        // A scanner reading typed behind a valid code replaces it.
        LecturaImei.Seguimiento s = new LecturaImei.Seguimiento(true);
        assertNull(s.alCambiar("353910112345676"));
        assertEquals("352099117654323", s.alCambiar("353910112345676352099117654323"));
        LecturaImei.Seguimiento soloImei = new LecturaImei.Seguimiento();
        assertNull(soloImei.alCambiar("353910112345676"));
        assertNull(soloImei.alCambiar("353910112345676F4GXK1ABHG7K"));
        // The camera accepts a code only when it reads the same twice in a row.
        LecturaImei.Confirmador c = new LecturaImei.Confirmador(2);
        assertEquals("", c.alimentar("353910112345676"));
        assertEquals("", c.alimentar("352099117654323"));
        assertEquals("352099117654323", c.alimentar("352099117654323"));
    }

    @Test
    public void esperaChequeoClasificaSondeaYRecuerda() throws Exception {
        assertEquals(EsperaChequeo.Destino.FALLIDO, EsperaChequeo.destino(422, 422, "check_failed"));
        assertEquals(EsperaChequeo.Destino.NO_EXISTE, EsperaChequeo.destino(404, 404, "order_not_found"));
        assertEquals(EsperaChequeo.Destino.REINTENTAR, EsperaChequeo.destino(0, 0, ""));
        assertEquals(EsperaChequeo.Destino.REINTENTAR, EsperaChequeo.destino(200, 503, "service_unavailable"));
        assertEquals(EsperaChequeo.Destino.CORTAR, EsperaChequeo.destino(402, 402, "no_credits"));
        assertEquals(EsperaChequeo.Destino.CORTAR, EsperaChequeo.destino(503, 503, "bad_input"));
        assertTrue(Cuenta.reintentable(new Cuenta.Fallo(0, null)));
        assertFalse(Cuenta.reintentable(new RuntimeException()));

        // Virtual clock: a retryable failure counts as "not yet", the third call brings the report.
        long[] ahora = {1_000_000L};
        EsperaChequeo.Reloj reloj = new EsperaChequeo.Reloj() {
            @Override public long ahora() { return ahora[0]; }
            @Override public void dormir(long ms) { ahora[0] += ms; }
        };
        int[] llamadas = {0}, gastadas = {0};
        EsperaChequeo.Fin fin = EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> {
            if (++llamadas[0] == 1) throw new Cuenta.Fallo(503, new JSONObject().put("error", "service_unavailable"));
            return llamadas[0] == 3;
        }, Cuenta::reintentable, 100, gastadas);
        assertEquals(EsperaChequeo.Fin.LLEGO, fin);
        assertEquals(3, gastadas[0]);
        assertEquals(1_015_000L, ahora[0]);
        assertEquals(EsperaChequeo.Fin.AGOTADA, EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> false,
                Cuenta::reintentable, 2, gastadas));
        assertEquals(2, gastadas[0]);
        long inicio = ahora[0];
        assertEquals(EsperaChequeo.Fin.AGOTADA, EsperaChequeo.esperar(inicio, reloj, ms -> true, () -> false,
                Cuenta::reintentable));
        assertTrue(ahora[0] - inicio >= EsperaChequeo.TOPE_MS);
        assertEquals(EsperaChequeo.Fin.CANCELADA, EsperaChequeo.esperar(ahora[0], reloj, ms -> ms < 5_000,
                () -> false, Cuenta::reintentable));
        try {
            EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> {
                throw new Cuenta.Fallo(422, new JSONObject().put("error", "check_failed"));
            }, Cuenta::reintentable);
            fail();
        } catch (Cuenta.Fallo f) {
            assertEquals("check_failed", f.codigo());
        }

        // The log of pending orders: a resumed order keeps its start, spends its budget, expires.
        String imei = "35-209911-765432-3";
        assertEquals(500L, EsperaChequeo.recordar(imei, 77, 500L));
        assertEquals(500L, EsperaChequeo.recordar("352099117654323", 77, 9_000L));
        EsperaChequeo.gastar(imei, 95);
        assertEquals(5, EsperaChequeo.restantes(imei));
        EsperaChequeo.accionDelUsuario(imei);
        assertEquals(12, EsperaChequeo.restantes(imei));
        assertEquals(77L, EsperaChequeo.pedidoDe(imei, 1_000L));
        assertEquals(0L, EsperaChequeo.pedidoDe(imei, 500L + EsperaChequeo.RECUERDO_MS));
        assertEquals(EsperaChequeo.TOPE_LLAMADAS, EsperaChequeo.restantes(imei));
    }

    @Test
    public void samsungLeeLaCotizacionYMezclaLosInformes() throws Exception {
        JSONObject r = new JSONObject("{\"disponible\":true,\"por_cobrar\":0.5,\"saldo\":0.4,"
                + "\"modelo_motivo\":\"sin_chequeo\",\"servicios\":["
                + "{\"servicio\":\"knox\",\"precio\":1.0,\"guardado\":true,\"informe\":{\"fecha\":\"2024-05-01 10:00\","
                + "\"imei\":\"353120998877665\",\"campos\":{\"Model\":\"Samsung Galaxy A54 5G\",\"Knox Guard\":\"Active\"}}},"
                + "{\"servicio\":\"blacklist\",\"precio\":0.5},"
                + "{\"servicio\":\"carrier\",\"precio\":0.75,\"pendiente\":true,\"order_id\":1005}]}");
        Samsung.Cotizacion c = Samsung.leerCotizacion(Json.mapa(r));
        assertEquals(3, c.servicios.size());
        assertEquals("blacklist", c.porComprar().get(0).servicio);
        assertEquals(1, c.porComprar().size());
        assertEquals(1005L, c.enCurso().get(0).orderId);
        assertEquals(0.5, c.total(), 1e-9);
        assertFalse(c.saldoSuficiente());
        assertNull(c.modelo);
        assertEquals(Samsung.MOTIVO_ESPERAR_CHEQUEO, Samsung.queHacerConMotivo(c.motivoModelo));

        List<Samsung.Informe> informes = new ArrayList<>(c.informes());
        informes.add(new Samsung.Informe("blacklist", "2024-05-02 09:00",
                mapa("Model", "Samsung Galaxy A54 5G", "Blacklist Status", "Clean")));
        informes.add(new Samsung.Informe("carrier", "2024-05-01 11:00",
                mapa("Model", "Galaxy A54", "Carrier", "Verizon", "Blacklist Status", "Blacklisted")));
        informes.add(new Samsung.Informe("knox", "2023-01-01 00:00", mapa("Knox Guard", "Off")));
        Samsung.Informe m = Samsung.mezclar(informes);
        assertEquals("2024-05-02 09:00", m.fecha);
        assertEquals(Arrays.asList("Model", "Knox Guard", "Blacklist Status", "Model (2)", "Carrier",
                "Blacklist Status (2)"), new ArrayList<>(m.campos.keySet()));
        assertEquals("Active", m.campos.get("Knox Guard"));
        assertTrue(Samsung.alerta(m.campos));
        assertEquals("Knox Guard Active \u00b7 Blacklist Blacklisted", Samsung.resumen(m.campos));
        assertEquals("Verizon", Samsung.operadoraVenta(m.campos));
        assertFalse(Samsung.sinCarrier(m.campos).containsKey("Carrier"));
        assertFalse(Samsung.alerta(mapa("Knox Guard", "Off", "Blacklist Status", "Clean")));

        assertTrue(Samsung.sinCobro(409, "price_changed"));
        assertFalse(Samsung.sinCobro(500, ""));
        assertEquals("", Samsung.normalizarImei("3531209988776"));
        assertEquals("353120998877665", Samsung.normalizarImei("35312099887766"));
    }

    @Test
    public void appleReconoceIpadYWatchPorElInformeYLaCategoria() throws Exception {
        assertFalse(Apple.hayQueConsultar(mapa("Model Description", "iPhone 13 Pro Sierra Blue 128GB")));
        assertTrue(Apple.hayQueConsultar(mapa("Model Description", "iPad Air (5th generation) Space Gray 64GB")));
        assertTrue(Apple.hayQueConsultar(mapa("Model Description", "iPhone 12", "Model Name (2)", "Apple Watch Series 8")));
        assertTrue(Apple.hayQueConsultar(mapa("Serial Number", "FH9QW8ER7T6Y", "Result", "No record found")));

        Apple.Equipo e = Apple.leerEquipo(Json.mapa(new JSONObject(
                "{\"categoria\":\"iPad\",\"modelo\":{\"nombre\":\"iPad (9th generation)\",\"capacidad_gb\":256}}")));
        assertTrue(e.darDeAlta());
        assertEquals("iPad (9th generation)", e.titulo());
        assertNull(Apple.leerEquipo(Json.mapa(new JSONObject("{\"modelo_motivo\":\"sin_chequeo\"}"))));
        Apple.Equipo iphone = Apple.leerEquipo(Json.mapa(new JSONObject("{\"categoria\":\"iphone\"}")));
        assertFalse(iphone.darDeAlta());
        assertEquals("iPhone", iphone.titulo());

        Map<String, String> ficha = Apple.datosFicha("FH9QW8ER7T6Y", e);
        assertEquals("FH9QW8ER7T6Y", ficha.get("Serie"));
        assertEquals("iPad (9th generation)", ficha.get("Modelo"));
    }

    private static Map<String, String> mapa(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
