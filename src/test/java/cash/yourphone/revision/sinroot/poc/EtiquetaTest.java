package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;
import suplentes.Etiquetadora;

/** Reglas de la etiqueta: el plan, TSPL y ZPL, los retoques de la cuenta, los ajustes por impresora y la búsqueda en la red. */
@RunWith(RobolectricTestRunner.class)
public class EtiquetaTest {

    private static String plan(Map<String, String> campos, String tamano, int paso, List<String> avisos) {
        EtiquetaTspl.Opciones o = new EtiquetaTspl.Opciones();
        o.tamano = tamano;
        o.pasoFuente = paso;
        o.negocio = "Negocio guardado";
        return EtiquetaTspl.plan(campos, o, avisos);
    }

    private static List<String> textos(PlanEtiqueta p) {
        List<String> t = new ArrayList<>();
        for (PlanEtiqueta.Elem e : p.elementos) t.add(e.t + ":" + e.texto);
        return t;
    }

    @Test public void planCabeEnLaEtiquetaYSigueLaEstructura() {
        Map<String, String> demo = EtiquetaTspl.demo();
        // En la etiqueta chica no caben las filas: se quitan del final y todo queda dentro del papel.
        List<String> avisos = new ArrayList<>();
        PlanEtiqueta chica = PlanEtiqueta.de(plan(demo, "2.25x1.25", 0, avisos));
        assertTrue(avisos.toString(), avisos.size() == 1 && avisos.get(0).matches(
                Idioma.p("no cupieron {n} filas", "n", "[0-9]+")));
        for (PlanEtiqueta.Elem e : chica.elementos)
            assertTrue(e.t + " " + e.texto, e.x >= 0 && e.x + e.ancho <= chica.anchoMm
                    && e.y >= 0 && e.y + e.alto + e.textoAlto <= chica.altoMm);
        assertTrue(textos(chica).containsAll(List.of("texto:Negocio guardado", "texto:iPhone 13 Pro 128 GB",
                "barras:001234567890123", "qr:https://tienda.example/equipo.php?t=etiqueta-demo", "texto:#1234")));
        // Letra más grande en la grande: crece solo la pequeña.
        avisos.clear();
        plan(demo, "2.3125x4", 3, avisos);
        assertTrue(avisos.toString(), avisos.contains(Idioma.t("con la letra más grande no cabe: creció solo la pequeña")));
        // La estructura y el negocio que manda la cuenta (marcas de Ficha) mandan sobre lo guardado.
        Map<String, String> m = new LinkedHashMap<>(demo);
        m.put("_negocio", "Negocio de la cuenta");
        m.put("_estructura", "{\"v\":1,\"head\":[],\"upper\":[[\"battery\",\"cycles\"]],\"lower\":[],"
                + "\"titles\":{\"battery\":0},\"qr\":false,\"number\":false}");
        List<String> t = textos(PlanEtiqueta.de(plan(m, "4x6", 0, new ArrayList<>())));
        assertTrue(t.toString(), t.containsAll(List.of("texto:Negocio de la cuenta", "texto:91% | Cycles 312")));
        assertFalse(t.toString(), t.contains("texto:Negocio guardado") || t.contains("texto:#1234")
                || t.contains("texto:SN DEMO00SERIE0") || t.stream().anyMatch(s -> s.startsWith("qr:")));
    }

    @Test public void tsplYZplDeUnPlanGirado() {
        PlanEtiqueta p = PlanEtiqueta.de("{\"ancho_mm\":50,\"alto_mm\":30,\"giro\":90,\"hueco_mm\":2,\"copias\":0,\"elementos\":["
                + "{\"t\":\"texto\",\"x\":1,\"y\":1,\"ancho\":40,\"alto\":5,\"texto\":\"Señal \\\"5G\\\" ^~_\",\"negrita\":true,\"alinear\":\"centro\"},"
                + "{\"t\":\"linea\",\"x\":0,\"y\":10,\"ancho\":50,\"alto\":0.3}]}");
        String tspl = new String(EtiquetaTspl.tspl(p, 3), StandardCharsets.UTF_8);
        // Girado: el papel va a lo alto; negrita = dos TEXT corridos un punto; comillas como \["].
        assertTrue(tspl, tspl.startsWith("SIZE 30.0 mm,50.0 mm\r\nGAP 2.0 mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nDENSITY 11\r\nCLS\r\n"));
        assertTrue(tspl, tspl.contains("\"3\",90,1,1,\"Senal \\[\"]5G\\[\"] ^~_\"\r\n") && tspl.split("TEXT ").length == 3);
        assertTrue(tspl, tspl.contains("BAR 158,0,2,400\r\n") && tspl.endsWith("PRINT 1,1\r\n"));
        String zpl = new String(Zpl.construir(p, p.copias, 9), StandardCharsets.US_ASCII);
        assertTrue(zpl, zpl.startsWith("^XA\r\n^CI28\r\n^PW240\r\n^LL400\r\n^LH0,0\r\n^MD15\r\n") && zpl.endsWith("^PQ1,0,1,N\r\n^XZ\r\n"));
        assertTrue(zpl, zpl.contains("^A0R,40,") && zpl.contains("^FB320,1,0,C^FH_^FDSe_C3_B1al \"5G\" _5E_7E_5F^FS"));
        assertTrue(zpl, zpl.contains("^FO158,0^GB2,400,2^FS"));
    }

    @Test public void retoquesConLoQueMandaLaCuenta() {
        Map<String, String> local = new LinkedHashMap<>();
        local.put("IMEI", "353910112345676");
        local.put("Operadora", "Locked (AT&T)");
        local.put("Salud", "91%");
        Map<String, String> r = new HashMap<>(Map.of("imei", "353910112345676", "value", "Unlocked", "at", "2000",
                "checkMs", "1000", "company", ""));
        // La operadora resuelta gana si es más nueva que el chequeo local; no si es vieja, de formato antiguo u otro IMEI.
        assertEquals("Unlocked", EtiquetaTspl.conOperadoraResuelta(local, r).get("Operadora"));
        r.put("checkMs", "3000");
        assertEquals("Locked (AT&T)", EtiquetaTspl.conOperadoraResuelta(local, r).get("Operadora"));
        r.put("checkMs", "0");
        r.put("legacy", "1");
        assertEquals("Locked (AT&T)", EtiquetaTspl.conOperadoraResuelta(local, r).get("Operadora"));
        r.remove("legacy");
        r.put("imei", "352099117654323");
        assertEquals("Locked (AT&T)", EtiquetaTspl.conOperadoraResuelta(local, r).get("Operadora"));
        // Lo leído por cable cede ante lo resuelto después, salvo con la lectura sin enviar; el mapa de entrada no cambia.
        Map<String, String> c = new HashMap<>(Map.of("imei", "", "battery", "103", "batteryAt", "5000", "cableMs", "4000"));
        assertEquals("100%", EtiquetaTspl.conCamposResueltos(local, c).get("Salud"));
        c.put("pendiente", "1");
        assertEquals("91%", EtiquetaTspl.conCamposResueltos(local, c).get("Salud"));
        assertEquals("91%", local.get("Salud"));
        // SIM de la cuenta solo sin operadora comprobada; compañía nombrada en un Locked; garantía y MDM.
        Map<String, String> sin = new LinkedHashMap<>(Map.of("Operadora", EtiquetaTspl.SIN_CHEQUEO));
        assertEquals("T-Mobile", EtiquetaTspl.conSimCarrier(sin, "1 - T-Mobile", "iphone").get("Operadora"));
        assertEquals(EtiquetaTspl.SIN_CHEQUEO, EtiquetaTspl.conSimCarrier(sin, "Unlocked", "samsung").get("Operadora"));
        Map<String, String> bloqueado = new LinkedHashMap<>(Map.of("Operadora", "Locked", "_carrierCompany", "4 - \"Verizon\""));
        assertEquals(Map.of("Operadora", "Locked (Verizon)"), EtiquetaTspl.conCompaniaDelServidor(bloqueado));
        Map<String, String> g = EtiquetaTspl.conGarantia(EtiquetaTspl.demo(), "Active", "2026-01-01", false, true);
        assertEquals("Active", g.get("GarantiaVer"));
        assertFalse(g.containsKey("GarantiaVerVencida"));
        assertFalse(EtiquetaTspl.conGarantia(g, "Active", "", false, false).containsKey("GarantiaVer"));
        assertFalse(EtiquetaTspl.conMdmCorto(EtiquetaTspl.demo(), null, true).containsKey("MDM"));
        assertTrue(EtiquetaTspl.liberadoAfirmado("SIM-Lock: Unlocked"));
        assertFalse(EtiquetaTspl.liberadoAfirmado("Unlocked: No") || EtiquetaTspl.liberadoAfirmado("not unlocked"));
        assertEquals("AT&T US", EtiquetaTspl.limpiarCompania("(AT&T US)"));
        // Negocio de la etiqueta y cuándo se borra el guardado.
        assertEquals("Vinculado", EtiquetaTspl.elegirNegocio(" ", " Vinculado ", "{\"business\":\"Cuenta\"}"));
        assertEquals("Cuenta", EtiquetaTspl.elegirNegocio("", "", "{\"business\":\" Cuenta \"}"));
        assertEquals(List.of(), EtiquetaTspl.negocioAQuitar(false, "A", "", "c1", "c1"));
        assertEquals(List.of("negocio_etiqueta", "negocio_vinc"), EtiquetaTspl.negocioAQuitar(true, "A", "", "c1", "c1"));
        assertEquals(List.of("negocio_etiqueta", "negocio_vinc"), EtiquetaTspl.negocioAQuitar(false, "A", "A", "c1", "c2"));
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

    @Test public void erroresAlImprimir() throws Exception {
        Application app = Entorno.preparar();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Impresora imp = new Impresora(app);
        Map<String, String> demo = EtiquetaTspl.demo();
        assertEquals(Idioma.t("Elige primero la impresora."), imp.imprimir(demo));
        // Por red: sin lenguaje, DETONGER, y una dirección donde nada escucha.
        String destino = InetAddress.getByName("revisor.example").getHostAddress() + ":1";
        imp.enRed(true);
        assertTrue(imp.guardarRed(destino));
        assertEquals(Idioma.t("Elige primero el lenguaje de la impresora."), imp.imprimir(demo));
        imp.lenguaje(AjustesLenguaje.DETONGER);
        assertEquals(Idioma.t("La DETONGER solo imprime por Bluetooth."), imp.imprimir(demo));
        imp.lenguaje(AjustesLenguaje.ZPL);
        String sinRed = Idioma.p("No se pudo conectar con {direccion}. Comprueba la dirección y que la impresora esté en la misma red.",
                "direccion", destino);
        assertEquals(sinRed, imp.conectar());
        assertEquals(sinRed, imp.imprimir(demo));
        // Bluetooth: apagado, un socket que no conecta y una DETONGER sin emparejar.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        imp.enRed(false);
        imp.elegir("00:11:22:33:44:09", "TSC TTP-244");
        imp.lenguaje(AjustesLenguaje.TSPL);
        shadowOf(bt).setEnabled(false);
        try {
            imp.emparejadas();
            throw new AssertionError("con el Bluetooth apagado");
        } catch (IllegalStateException apagado) {
            assertEquals(Idioma.t("El Bluetooth está apagado: actívalo para ver las impresoras emparejadas."), apagado.getMessage());
        }
        shadowOf(bt).setEnabled(true);
        // El socket SPP del suplente ya cerrado no vuelve a conectar.
        bt.getRemoteDevice("00:11:22:33:44:09").createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        String sinBt = Idioma.p("No se pudo conectar con {impresora} por Bluetooth. Comprueba que está encendida y cerca.",
                "impresora", "TSC TTP-244");
        assertEquals(sinBt, imp.conectar());
        assertFalse(imp.conectada());
        assertEquals(sinBt, imp.imprimir(demo));
        imp.elegir("00:11:22:33:44:0A", "DP45S");
        assertEquals(AjustesLenguaje.DETONGER, imp.lenguaje());
        assertEquals(Idioma.t("La DETONGER no está emparejada con este teléfono. Emparéjala en Ajustes > Bluetooth."),
                imp.imprimir(demo));
    }

    @Test public void busquedaEnLaRedPropia() throws Exception {
        Entorno.preparar();
        String ip = InetAddress.getByName("revisor.example").getHostAddress();
        assertTrue("solo 127.0.0.0/24", ip.startsWith("127.0.0."));
        Etiquetadora.arrancar(ip);
        String base = "127.0.0.200";
        List<String[]> c = new ArrayList<>();
        c.add(new String[]{"cell", "10.0.0.5"});
        c.add(new String[]{"vpn", "10.8.0.2"});
        c.add(new String[]{"wifi", "8.8.8.8"});
        assertEquals(-1, BusquedaRed.indiceLocal(c));
        assertEquals("red_no_privada", BusquedaRed.motivoSinRed(c));
        assertEquals("sin_wifi", BusquedaRed.motivoSinRed(c.subList(0, 2)));
        c.add(new String[]{"ethernet", base});
        assertEquals(3, BusquedaRed.indiceLocal(c));
        assertNull(BusquedaRed.buscar("127.0.0", 9100, 400, null));
        // Una búsqueda a la vez: mientras la primera espera, la segunda no arranca.
        CountDownLatch suelta = new CountDownLatch(1);
        List<List<String>> primera = new ArrayList<>();
        Thread t = new Thread(() -> primera.add(BusquedaRed.buscar(base, 9100, 400, s -> {
            try { suelta.await(); } catch (InterruptedException e) { throw new IOException(e); }
        })));
        t.start();
        while (!BusquedaRed.ocupada()) Thread.sleep(10);
        assertNull(BusquedaRed.buscar(base, 9100, 400, null));
        suelta.countDown();
        t.join(30_000);
        assertFalse(BusquedaRed.ocupada());
        // Lo hallado es de la /24 propia (otra corrida puede tener su impresora en 127.0.0.1).
        assertTrue(primera.toString(), primera.get(0).contains(ip)
                && primera.get(0).stream().allMatch(h -> h.startsWith("127.0.0.")));
        // Un socket que no se pudo atar a la red no cuenta.
        assertEquals(List.of(), BusquedaRed.buscar(base, 9100, 400, s -> { throw new IOException("sin red"); }));
    }
}
