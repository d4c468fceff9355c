/*
 * Tests EsperaChequeo, which waits for IMEI-check orders. destino classifies a response by its
 * statuses and error code, esperar polls with an injected clock until the report arrives, the
 * budget or time runs out, or the wait is cancelled, and a static log keyed by IMEI remembers
 * pending orders with their start time and remaining calls. Cuenta.reintentable decides which
 * failures esperar treats as "not yet".
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the IMEI checks rest on: waiting for orders. */
@RunWith(RobolectricTestRunner.class)
public class ChequeoTest {

    @Test
    public void esperaChequeoClasificaSondeaYRecuerda() throws Exception {
        // The error code decides as well as the status: 503 with "service_unavailable" is retried,
        // while 503 with "bad_input" cuts the wait.
        assertEquals(EsperaChequeo.Destino.FALLIDO, EsperaChequeo.destino(422, 422, "check_failed"));
        assertEquals(EsperaChequeo.Destino.NO_EXISTE, EsperaChequeo.destino(404, 404, "order_not_found"));
        assertEquals(EsperaChequeo.Destino.REINTENTAR, EsperaChequeo.destino(0, 0, ""));
        assertEquals(EsperaChequeo.Destino.REINTENTAR, EsperaChequeo.destino(200, 503, "service_unavailable"));
        assertEquals(EsperaChequeo.Destino.CORTAR, EsperaChequeo.destino(402, 402, "no_credits"));
        assertEquals(EsperaChequeo.Destino.CORTAR, EsperaChequeo.destino(503, 503, "bad_input"));
        // A Fallo with status 0 counts as retryable, and an ordinary RuntimeException does not.
        assertTrue(Cuenta.reintentable(new Cuenta.Fallo(0, null)));
        assertFalse(Cuenta.reintentable(new RuntimeException()));

        // Virtual clock: a retryable failure counts as "not yet", the third call brings the report.
        long[] ahora = {1_000_000L};
        // The virtual clock advances on dormir instead of sleeping, so the waits below take no
        // real time.
        EsperaChequeo.Reloj reloj = new EsperaChequeo.Reloj() {
            @Override public long ahora() { return ahora[0]; }
            @Override public void dormir(long ms) { ahora[0] += ms; }
        };
        int[] llamadas = {0}, gastadas = {0};
        // The first call throws a retryable 503 and the second returns false; the third brings the
        // report after three spent calls and 15 000 ms of virtual waiting.
        EsperaChequeo.Fin fin = EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> {
            if (++llamadas[0] == 1) throw new Cuenta.Fallo(503, new JSONObject().put("error", "service_unavailable"));
            return llamadas[0] == 3;
        }, Cuenta::reintentable, 100, gastadas);
        assertEquals(EsperaChequeo.Fin.LLEGO, fin);
        assertEquals(3, gastadas[0]);
        assertEquals(1_015_000L, ahora[0]);
        // With a budget of 2 calls that never succeed, esperar gives up after spending both.
        assertEquals(EsperaChequeo.Fin.AGOTADA, EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> false,
                Cuenta::reintentable, 2, gastadas));
        assertEquals(2, gastadas[0]);
        long inicio = ahora[0];
        // Without a call budget, esperar keeps polling until at least TOPE_MS of virtual time has
        // passed.
        assertEquals(EsperaChequeo.Fin.AGOTADA, EsperaChequeo.esperar(inicio, reloj, ms -> true, () -> false,
                Cuenta::reintentable));
        assertTrue(ahora[0] - inicio >= EsperaChequeo.TOPE_MS);
        // Once the predicate rejects a wait, esperar ends as CANCELADA.
        assertEquals(EsperaChequeo.Fin.CANCELADA, EsperaChequeo.esperar(ahora[0], reloj, ms -> ms < 5_000,
                () -> false, Cuenta::reintentable));
        try {
            // A non-retryable 422 is not swallowed: esperar throws it, keeping its error code.
            EsperaChequeo.esperar(ahora[0], reloj, ms -> true, () -> {
                throw new Cuenta.Fallo(422, new JSONObject().put("error", "check_failed"));
            }, Cuenta::reintentable);
            fail();
        } catch (Cuenta.Fallo f) {
            assertEquals("check_failed", f.codigo());
        }

        // The log of pending orders: a resumed order keeps its start, spends its budget, expires.
        String imei = "35-209911-765432-3";
        // Remembering the same IMEI with its dashes removed returns the first start, 500, so the
        // key is normalised and the start time is kept.
        assertEquals(500L, EsperaChequeo.recordar(imei, 77, 500L));
        assertEquals(500L, EsperaChequeo.recordar("352099117654323", 77, 9_000L));
        // Spending 95 calls leaves 5; a user action then restores the count to 12.
        EsperaChequeo.gastar(imei, 95);
        assertEquals(5, EsperaChequeo.restantes(imei));
        EsperaChequeo.accionDelUsuario(imei);
        assertEquals(12, EsperaChequeo.restantes(imei));
        assertEquals(77L, EsperaChequeo.pedidoDe(imei, 1_000L));
        // At RECUERDO_MS after the 500 start, the order is forgotten and the budget returns to
        // TOPE_LLAMADAS.
        assertEquals(0L, EsperaChequeo.pedidoDe(imei, 500L + EsperaChequeo.RECUERDO_MS));
        assertEquals(EsperaChequeo.TOPE_LLAMADAS, EsperaChequeo.restantes(imei));
    }
}
