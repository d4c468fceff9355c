/*
 * Robolectric tests for label printing: setting up the printer in PantallaImpresora, the test
 * label in each printer language, and labels from a history record and from a fresh reading.
 * Before each test the account is reset, a network printer (Etiquetadora) is started at the
 * address the hosts file gives revisor.example, and the phone is placed on a Wi-Fi /24 network so
 * the printer search scans only that range. Jobs that reach the network printer are read back as
 * bytes. TSPL and ZPL output is checked as text, while ESC/POS and CPCL rasters are decoded with
 * ZXing to prove the QR and the IMEI barcode are really drawn. Bluetooth output is read from the
 * shadow socket, and the DETONGER path from the job recorded by LPAPI.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import suplentes.Entorno;
import suplentes.Etiquetadora;
import suplentes.Revisor;
import suplentes.Usb;

/** Etiquetas: la pantalla Impresora, la prueba en cada lenguaje y la etiqueta de una ficha. */
@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {
    /**
     * IMEI written into the saved reading and the inventory item of the history-label test.
     */
    private static final String IMEI = "358990123456782";
    private static final String DEMO_IMEI = "001234567890123";
    private static final String DEMO_QR = "https://tienda.example/equipo.php?t=etiqueta-demo";
    /**
     * Spanish key of the message for printers that do not confirm; it is always passed through
     * Idioma.t before comparing.
     */
    private static final String ENVIADA = "Enviada. Esta impresora no confirma: si no sale la etiqueta o sale basura, prueba otro lenguaje.";

    private Application app;
    private Etiquetadora etiquetadora;
    /**
     * Address of the network printer, reused both as the typed IP and as the entry the search must
     * find.
     */
    private String ip;

    @Before public void preparar() throws Exception {
        app = Entorno.preparar();
        Revisor.reiniciar();
        // La impresora de red escucha donde el archivo hosts pone los suplentes (un 127.0.0.x).
        ip = InetAddress.getByName("revisor.example").getHostAddress();
        etiquetadora = Etiquetadora.arrancar(ip);
        // Starts each test with no jobs recorded, so the job counts below are exact.
        etiquetadora.vaciar();
        // El teléfono, en un Wi-Fi con la IP 127.0.0.200/24: la búsqueda recorre solo 127.0.0.0/24.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.clearAllNetworks();
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network red = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        scm.setNetworkCapabilities(red, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.200"), 24));
        scm.setLinkProperties(red, lp);
        // Bluetooth needs BLUETOOTH_CONNECT granted and the adapter enabled before the screen
        // lists paired devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test public void configurarLaImpresoraDesdeConfiguracion() throws Exception {
        emparejar("TSC TTP-244", "00:11:22:33:44:01");
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        // The gear symbol is the button that opens Configuración.
        tocar(p, "\u2699");
        ActivityController<PantallaConfiguracion> conf = Pruebas.siguiente(p, PantallaConfiguracion.class);
        assertTrue(textos(conf.get()).contains(Idioma.t("Sin impresora guardada.")));
        tocar(conf.get(), Idioma.t("Configurar la impresora"));
        PantallaImpresora pi = Pruebas.siguiente(conf.get(), PantallaImpresora.class).get();
        // Bluetooth: la emparejada se elige tocándola, y su nombre sugiere TSPL.
        tocar(pi, "TSC TTP-244");
        tocar(pi, "TSPL" + Idioma.t(" · sugerido por el nombre"));
        // A check mark before a name marks the chosen device and the chosen language.
        assertTrue(textos(pi).containsAll(List.of("✓ TSC TTP-244", "✓ TSPL")));
        // Red: una dirección mala se rechaza; la búsqueda halla la impresora y tocarla la elige.
        tocar(pi, Idioma.t("Red (IP)"));
        // 300 is outside the 0–255 range of an IPv4 octet, so the address must be rejected.
        Pruebas.primera(pi.getWindow().getDecorView(), EditText.class).setText("300.1.2.3");
        tocar(pi, Idioma.t("USAR ESTA DIRECCIÓN"));
        assertTrue(textos(pi).contains(Idioma.t("Dirección de red no válida.")));
        tocar(pi, Idioma.t("BUSCAR IMPRESORAS EN LA RED"));
        // The network search gets up to 30 seconds.
        Pruebas.esperar(() -> textos(pi).contains(Idioma.t("Impresoras halladas (toca para elegir):")), 30_000);
        // Tapping the IP found by the search selects that printer.
        tocar(pi, ip);
        tocar(pi, "ESC/POS");
        tocar(pi, Idioma.t("80 mm (ancha)"));
        tocar(pi, "4 × 6 in");
        regular(pi, "Margen izquierdo", "+");
        regular(pi, "Margen izquierdo", "+");
        regular(pi, "Centrado del IMEI", "−");
        regular(pi, "Imprimir costo", Idioma.t("Sí"));
        regular(pi, "Oscuridad", "+");
        regular(pi, "Tamaño de letra", "+");
        // Al volver a abrirla todo sigue igual, y Configuración muestra la impresora.
        PantallaImpresora otra = Robolectric.buildActivity(PantallaImpresora.class).setup().get();
        List<String> t = textos(otra);
        // Among others, the two margin presses must read "2 mm" and the single centering press "←
        // 0.5 mm".
        assertTrue(t.toString(), t.containsAll(List.of(ip, "✓ ESC/POS", "2 mm", "← 0.5 mm",
                "1" + Idioma.t(" de 5"), "+1")));
        // Pausing and resuming Configuración makes it show the saved printer and language.
        conf.pause().resume();
        assertTrue(textos(conf.get()).contains(ip + " · ESC/POS"));
    }

    /** Con el texto dibujado de veras en el raster de ESC/POS y CPCL. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pruebaEnCadaLenguaje() throws Exception {
        // Two paired printers: POS-58 for the Bluetooth part and DP45S for the DETONGER part.
        emparejar("POS-58", "00:11:22:33:44:02", "DP45S", "00:11:22:33:44:03");
        PantallaImpresora pi = Robolectric.buildActivity(PantallaImpresora.class).setup().get();
        tocar(pi, Idioma.t("Red (IP)"));
        Pruebas.primera(pi.getWindow().getDecorView(), EditText.class).setText(ip);
        tocar(pi, Idioma.t("USAR ESTA DIRECCIÓN"));

        String tspl = ascii(probar(pi, "TSPL"));
        assertTrue(tspl, tspl.startsWith("SIZE ") && tspl.endsWith("PRINT 1,1\r\n"));
        // The demo model must be printed, but not its cost, since printing the cost was never
        // turned on in this test.
        assertTrue(tspl, tspl.contains(",\"iPhone 13 Pro 128 GB\"\r\n") && !tspl.contains("$440"));
        // The Code 128 barcode must carry the demo IMEI and the QR code the demo URL.
        assertTrue(tspl, Pattern.compile("BARCODE \\d+,\\d+,\"128\",\\d+,2,0,\\d+,\\d+,\"" + DEMO_IMEI + "\"").matcher(tspl).find());
        assertTrue(tspl, Pattern.compile("QRCODE \\d+,\\d+,M,\\d+,A,0,\"" + Pattern.quote(DEMO_QR) + "\"").matcher(tspl).find());

        String zpl = ascii(probar(pi, "ZPL"));
        // The ZPL job must open with ^XA, UTF-8 (^CI28), width and length, and close with one copy
        // and ^XZ.
        assertTrue(zpl, zpl.startsWith("^XA\r\n^CI28\r\n^PW469\r\n^LL812\r\n") && zpl.endsWith("^PQ1,0,1,N\r\n^XZ\r\n"));
        assertTrue(zpl, zpl.contains("^FDiPhone 13 Pro 128 GB^FS") && zpl.contains("^FDMA," + DEMO_QR + "^FS"));
        assertTrue(zpl, Pattern.compile("\\^BCN,\\d+,Y,N,N,A\\^FH_\\^FD" + DEMO_IMEI + "\\^FS").matcher(zpl).find());

        // ESC/POS: ESC @ y franjas GS v 0 de 384 puntos (cabezal de 58 mm), con los dos códigos.
        assertEquals(List.of(DEMO_QR, DEMO_IMEI), escpos(probar(pi, "ESC/POS")));

        // CPCL: una página con el gráfico CG del alto del mapa, FORM y PRINT.
        byte[] cpcl = probar(pi, "CPCL");
        // The CPCL header gives the page height, then a graphic 48 bytes (384 dots) wide with its
        // own height; the raster starts where the match ends.
        Matcher m = Pattern.compile("! 0 200 200 (\\d+) 1\r\nPAGE-WIDTH 384\r\nCG 48 (\\d+) 0 0 ").matcher(ascii(cpcl));
        assertTrue(ascii(cpcl), m.lookingAt());
        int alto = Integer.parseInt(m.group(1));
        // The page is exactly as tall as the graphic.
        assertEquals(alto, Integer.parseInt(m.group(2)));
        // The raster takes 48·height bytes, and only FORM and PRINT may follow it.
        assertEquals("\r\nFORM\r\nPRINT\r\n", ascii(cpcl).substring(m.end() + 48 * alto));
        assertEquals(List.of(DEMO_QR, DEMO_IMEI), codigos(48, alto, java.util.Arrays.copyOfRange(cpcl, m.end(), m.end() + 48 * alto)));

        // Bluetooth SPP: la emparejada POS-58 sugiere ESC/POS; los bytes salen por el socket.
        tocar(pi, Idioma.t("Bluetooth"));
        tocar(pi, "POS-58");
        // The UUID is the standard Serial Port Profile one; its shadow socket exposes what the app
        // writes as an input stream.
        InputStream sumidero = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:02")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream bt = new ByteArrayOutputStream();
        // A separate thread drains the socket while the test keeps tapping; it stops at end of
        // stream or on an exception, and writes under the lock of bt.
        Thread lector = new Thread(() -> {
            byte[] b = new byte[4096];
            try { for (int n; (n = sumidero.read(b)) >= 0; ) synchronized (bt) { bt.write(b, 0, n); } } catch (Exception fin) { }
        });
        lector.start();
        tocar(pi, "ESC/POS" + Idioma.t(" · sugerido por el nombre"));
        tocar(pi, Idioma.t("IMPRIMIR PRUEBA"));
        Pruebas.esperar(() -> textos(pi).contains(Idioma.t(ENVIADA)));
        // Waits up to 20 seconds for the reader to finish before decoding what it collected.
        lector.join(20_000);
        assertEquals(List.of(DEMO_QR, DEMO_IMEI), escpos(bt.toByteArray()));

        // DETONGER: tocarla la deja en su lenguaje; va por el SDK, que confirma.
        tocar(pi, "DP45S");
        tocar(pi, Idioma.t("IMPRIMIR PRUEBA"));
        Pruebas.esperar(() -> textos(pi).contains(Idioma.t("✓ Impresa: la impresora confirmó la etiqueta.")));
        List<String> dibujado = new ArrayList<>();
        // The SDK records what it drew; each item is turned into kind:text to look for the model,
        // the barcode and the QR.
        for (IDzPrinter.PrintData.Item i : LPAPI.lastJob().items()) dibujado.add(i.kind + ":" + i.text);
        assertTrue(dibujado.toString(), dibujado.containsAll(List.of("text:iPhone 13 Pro 128 GB",
                "barcode:" + DEMO_IMEI, "qrcode:" + DEMO_QR)));
        // Only TSPL, ZPL, ESC/POS and CPCL went to the network printer, four jobs; the Bluetooth
        // and SDK jobs did not.
        assertEquals(4, etiquetadora.trabajos().size());
    }

    @Test public void etiquetaDeUnaFichaDelHistorial() throws Exception {
        // Una lectura guardada como la guarda Principal, y el equipo en el inventario de la cuenta.
        new Historial(app).guardarLectura(new JSONObject().put("Modelo", "iPhone 15 Pro Max").put("Identificador", "iPhone16,2")
                .put("Capacidad", "256 GB").put("iOS", "17.4").put("IMEI", IMEI)
                .put("iCloud", "Desactivado").put("Salud", "87%").put("Ciclos", "412").put("USB", "OK"));
        Revisor.Estado e = Revisor.estado();
        // The item gets a fresh account id; its enlace field is checked at the end as the last
        // text field of the label.
        Revisor.Articulo art = new Revisor.Articulo(e.nuevoId());
        // Written under e's lock, the same lock used when reading e elsewhere in these tests.
        synchronized (e) {
            art.imei = IMEI; art.marca = "apple"; art.categoria = "iphone";
            art.modelo = "iPhone 15 Pro Max"; art.capacidadGb = 256; art.grado = "a"; art.bateria = 87;
            e.inventario.put(art.id, art);
        }
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        tocar(p, Idioma.t("Historial"));
        PantallaHistorial ph = Pruebas.siguiente(p, PantallaHistorial.class).get();
        // The history card is found by its model and capacity, separated by two spaces.
        tocar(ph, "iPhone 15 Pro Max  256 GB");
        // Sin impresora, los dos botones llevan a la pantalla Impresora.
        tocar(ph, Idioma.t("IMPRIMIR ETIQUETA"));
        assertEquals(Idioma.t("Elige primero la impresora."), ShadowToast.getTextOfLatestToast());
        // Without a saved printer, both buttons are expected to open PantallaImpresora.
        assertEquals(PantallaImpresora.class.getName(), shadowOf(ph).getNextStartedActivity().getComponent().getClassName());
        tocar(ph, Idioma.t("CONECTAR IMPRESORA"));
        assertEquals(PantallaImpresora.class.getName(), shadowOf(ph).getNextStartedActivity().getComponent().getClassName());

        // The printer is configured directly through Impresora: network, the address, and TSPL.
        Impresora imp = new Impresora(app);
        imp.enRed(true);
        assertTrue(imp.guardarRed(ip));
        imp.lenguaje(AjustesLenguaje.TSPL);
        // Signs in after the printer is set up; the label that follows carries the account's store
        // name.
        Pruebas.conSesion(app);
        tocar(ph, Idioma.t("CONECTAR IMPRESORA"));
        Pruebas.esperar(() -> textos(ph).contains(Idioma.t("✓ Conectada: ") + ip));
        // Con el costo activado, se pregunta lo pagado antes de imprimir.
        imp.imprimirCosto(true);
        tocar(ph, Idioma.t("IMPRIMIR ETIQUETA"));
        // The amount typed in the cost dialog comes out on the label as "$350".
        Pruebas.primera(Pruebas.dialogo().getWindow().getDecorView(), EditText.class).setText("350");
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> textos(ph).stream().anyMatch(s -> s.startsWith(Idioma.t("✓ Etiqueta enviada (en TSPL la impresora no confirma)"))));
        // Exactly one job: the earlier taps without a printer sent nothing.
        assertEquals(1, etiquetadora.trabajos().size());
        String tspl = ascii(etiquetadora.ultimo());
        // Each field is checked on its own, and the failure message includes the whole TSPL job.
        for (String campo : new String[]{"\"Tienda de prueba\"", "\"iPhone 15 Pro Max 256 GB\"", "\"128\",", "\"" + IMEI + "\"",
                "Grade A - Como nuevo", "Battery 87%", "\"$350\"", ",\"" + art.enlace + "\"\r\n"})
            assertTrue(campo + " en " + tspl, tspl.contains(campo));
    }

    /** En el sandbox de gráficos por defecto, como LecturaTest: la biblioteca nativa del lanzador se carga
     *  en un solo cargador de clases por JVM. */
    @Test @Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
    public void etiquetaDeLaLecturaEnPrincipal() throws Exception {
        Impresora imp = new Impresora(app);
        imp.enRed(true);
        assertTrue(imp.guardarRed(ip));
        // The label is printed in ZPL over the network from Principal, right after the reading.
        imp.lenguaje(AjustesLenguaje.ZPL);
        Usb.conectar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        tocar(p, Idioma.t("LEER IPHONE"));
        Pruebas.esperarConReloj(() -> textos(p).contains(Idioma.t("IMPRIMIR ETIQUETA")));
        tocar(p, Idioma.t("IMPRIMIR ETIQUETA"));
        Pruebas.esperar(() -> etiquetadora.trabajos().size() == 1);
        String zpl = ascii(etiquetadora.ultimo());
        // Model, IMEI, battery and cycles come from the simulated USB reading.
        for (String campo : new String[]{"^FDiPhone 13 128 GB^FS", "^FD353918114827161^FS", "Battery 84%", "Cycles 412"})
            assertTrue(campo + " en " + zpl, zpl.contains(campo));
    }

    /* ==== Ayudas ==== */

    /** Toca la tarjeta del lenguaje y IMPRIMIR PRUEBA; devuelve el trabajo que llegó a la impresora de red. */
    private byte[] probar(PantallaImpresora pi, String lenguaje) {
        // Counting the jobs first makes the wait below require a new job, not just any earlier
        // one.
        int antes = etiquetadora.trabajos().size();
        tocar(pi, lenguaje);
        tocar(pi, Idioma.t("IMPRIMIR PRUEBA"));
        Pruebas.esperar(() -> etiquetadora.trabajos().size() > antes && textos(pi).contains(Idioma.t(ENVIADA)));
        return etiquetadora.ultimo();
    }

    /** Los códigos de un trabajo ESC/POS: ESC @ y franjas GS v 0 de a lo sumo 128 filas, nada más. */
    private static List<String> escpos(byte[] b) throws Exception {
        // A job must start with ESC @ (0x1B '@'), the printer reset.
        assertTrue(b.length > 2 && b[0] == 0x1B && b[1] == '@');
        ByteArrayOutputStream filas = new ByteArrayOutputStream();
        int i = 2, alto = 0;
        while (i < b.length) {
            // Each strip starts with GS v 0 in mode 0 (normal size).
            assertTrue(b[i] == 0x1D && b[i + 1] == 'v' && b[i + 2] == '0' && b[i + 3] == 0);
            // Width in bytes and height in rows are little-endian 16-bit values: bytes 0x30 0x00
            // give 48.
            int x = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8, y = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
            // 48 bytes make 384 dots; strips hold from 1 to 128 rows.
            assertTrue(x == 48 && y > 0 && y <= 128);
            filas.write(b, i + 8, x * y);
            alto += y;
            // Skips the 8-byte header and the strip's x·y raster bytes to reach the next GS v 0.
            i += 8 + x * y;
        }
        return codigos(48, alto, filas.toByteArray());
    }

    /** Lo que ZXing lee en un mapa de bits de 1 bit por punto (negro = bit encendido), QR primero. */
    private static List<String> codigos(int bytesFila, int alto, byte[] datos) throws Exception {
        // Eight dots per byte, so 48 bytes per row make 384 dots.
        int ancho = bytesFila * 8;
        int[] px = new int[ancho * alto];
        for (int y = 0; y < alto; y++)
            for (int x = 0; x < ancho; x++)
                px[y * ancho + x] = (datos[y * bytesFila + x / 8] & (0x80 >> (x & 7))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
        BinaryBitmap imagen = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(ancho, alto, px)));
        List<String> leidos = new ArrayList<>();
        // The multiple reader finds both codes in one image; TRY_HARDER improves the chance of
        // reading them.
        for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                .decodeMultiple(imagen, Map.of(DecodeHintType.TRY_HARDER, true)))
            leidos.add(r.getText());
        // The sort is stable and puts texts starting with "http" first, so the QR URL comes before
        // the IMEI.
        leidos.sort((a, c) -> Boolean.compare(!a.startsWith("http"), !c.startsWith("http")));
        return leidos;
    }

    private static String ascii(byte[] b) {
        // ISO-8859-1 maps every byte to one char, so string offsets equal byte offsets, which the
        // CPCL check relies on.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Impresoras emparejadas por Bluetooth, en pares nombre, MAC. */
    private static void emparejar(String... nombreMac) {
        // A LinkedHashSet keeps the devices in the order they were given.
        Set<BluetoothDevice> s = new LinkedHashSet<>();
        // Arguments come in pairs: the name at i and the MAC at i + 1.
        for (int i = 0; i < nombreMac.length; i += 2) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(nombreMac[i + 1]);
            shadowOf(d).setName(nombreMac[i]);
            s.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(s);
    }

    private static List<String> textos(Activity a) {
        return Pruebas.textos(a.getWindow().getDecorView());
    }

    private static void tocar(Activity a, String texto) {
        Pruebas.tocar(a.getWindow().getDecorView(), texto);
    }

    /** Toca un botón (p. ej. "+") de la fila de ajuste que lleva ese nombre. */
    private static void regular(Activity a, String nombre, String boton) {
        // The buttons sit in the same row as the setting's translated label, so the label's parent
        // is searched for the button.
        View fila = (View) Pruebas.vista(a.getWindow().getDecorView(), Idioma.t(nombre)).getParent();
        Pruebas.vista(fila, boton).performClick();
        // Runs the work posted to the main looper so the new value is on screen before the next
        // tap.
        ShadowLooper.idleMainLooper();
    }
}
