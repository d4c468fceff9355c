package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lo de la etiqueta que las pantallas no alcanzan: las filas que no caben, la letra más grande, los ajustes por impresora y una búsqueda en la red a la vez. */
@RunWith(RobolectricTestRunner.class)
public class EtiquetaTest {

    private static String plan(Map<String, String> campos, String tamano, int paso, List<String> avisos) {
        EtiquetaTspl.Opciones o = new EtiquetaTspl.Opciones();
        o.tamano = tamano;
        o.pasoFuente = paso;
        o.negocio = "Negocio guardado";
        return EtiquetaTspl.plan(campos, o, avisos);
    }

    @Test public void filasQueNoCabenYLetraMasGrande() {
        Map<String, String> demo = EtiquetaTspl.demo();
        // En la etiqueta chica no caben las filas: se quitan del final y todo queda dentro del papel.
        List<String> avisos = new ArrayList<>();
        PlanEtiqueta chica = PlanEtiqueta.de(plan(demo, "2.25x1.25", 0, avisos));
        assertTrue(avisos.toString(), avisos.size() == 1 && avisos.get(0).matches(
                Idioma.p("no cupieron {n} filas", "n", "[0-9]+")));
        for (PlanEtiqueta.Elem e : chica.elementos)
            assertTrue(e.t + " " + e.texto, e.x >= 0 && e.x + e.ancho <= chica.anchoMm
                    && e.y >= 0 && e.y + e.alto + e.textoAlto <= chica.altoMm);
        // Letra más grande en la grande: crece solo la pequeña.
        avisos.clear();
        plan(demo, "2.3125x4", 3, avisos);
        assertTrue(avisos.toString(), avisos.contains(Idioma.t("con la letra más grande no cabe: creció solo la pequeña")));
    }

    /** Un Almacen en memoria, como el que Impresora monta sobre SharedPreferences. */
    private static AjustesLenguaje ajustes(Map<String, Object> m) {
        return new AjustesLenguaje(new AjustesLenguaje.Almacen() {
            public String leer(String k, String d) { return m.containsKey(k) ? (String) m.get(k) : d; }
            public void escribir(String k, String v) { m.put(k, v); }
            public boolean leerBool(String k, boolean d) { return m.containsKey(k) ? (Boolean) m.get(k) : d; }
            public void escribirBool(String k, boolean v) { m.put(k, v); }
            public Set<String> claves() { return m.keySet(); }
            public void borrar(String k) { m.remove(k); }
        }, true);
    }

    @Test public void ajustesPorImpresora() {
        for (String bien : new String[]{"192.168.1.50", " 10.0.0.7:9100 ", "printer.local:6101"})
            assertTrue(bien, AjustesLenguaje.direccionValida(bien));
        for (String mal : new String[]{"300.1.2.3", "192.168.1", "printer", "a..b", "1.2.3.4:65536"})
            assertFalse(mal, AjustesLenguaje.direccionValida(mal));
        // Lo de antes se pasa una vez a cada aparato; las claves de otras direcciones se borran.
        Map<String, Object> m = new HashMap<>(Map.of("tipo", "red", "red", "10.0.0.5", "mac", "AA:BB:CC:DD:EE:FF",
                "nombre", "DP45S", "lng:red:10.0.0.9", "zpl"));
        AjustesLenguaje a = ajustes(m);
        assertTrue(a.enRed());
        assertEquals("tspl", a.lenguaje());
        assertFalse(m.containsKey("lng:red:10.0.0.9"));
        a.enRed(false);
        assertEquals("detonger", a.lenguaje());
        // El lenguaje y el cabezal son de cada aparato; una dirección nueva hereda el lenguaje de la anterior.
        a.elegir("11:22:33:44:55:66", "POS-80");
        assertEquals("", a.lenguaje());
        assertEquals(80, a.cabezalMm(0));
        a.lenguaje("escpos");
        a.elegirCabezal(104);
        a.enRed(true);
        assertEquals(58, a.cabezalMm(0));
        assertTrue(a.guardarRed("10.0.0.6"));
        assertEquals("tspl", a.lenguaje());
        assertFalse(m.containsKey("lng:red:10.0.0.5"));
        a.otraRed();
        assertFalse(a.hayDispositivo() || a.lenguaje(AjustesLenguaje.ZPL));
        a.seleccionarRed("10.0.0.6");
        assertEquals("tspl", a.lenguaje());
        m.put("lng:red:10.0.0.6", "braille");
        assertEquals("", a.lenguaje());
        a.enRed(false);
        assertEquals("escpos", a.lenguaje());
        assertEquals(104, a.cabezalMm(0));
    }

    @Test public void unaBusquedaEnLaRedALaVez() throws Exception {
        String base = "127.0.0.200";
        // Mientras la primera espera, la segunda no arranca.
        CountDownLatch suelta = new CountDownLatch(1);
        Thread t = new Thread(() -> BusquedaRed.buscar(base, 9100, 400, s -> {
            try { suelta.await(); } catch (InterruptedException e) { throw new IOException(e); }
        }));
        t.start();
        while (!BusquedaRed.ocupada()) Thread.sleep(10);
        assertNull(BusquedaRed.buscar(base, 9100, 400, null));
        suelta.countDown();
        t.join(30_000);
        assertFalse(BusquedaRed.ocupada());
    }
}
