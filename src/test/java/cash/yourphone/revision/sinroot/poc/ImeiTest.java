/*
 * Robolectric tests that drive the IMEI check from the app's own screens against the simulated
 * account in Revisor, whose shared state each test sets before tapping. Each test opens a screen
 * through a Principal shortcut or directly, types or scans a code, taps controls by their
 * translated visible text and waits for texts to appear. It then checks the credits left in
 * Revisor.estado() and the record saved in Historial. The account flags (creditos, precioApple,
 * chequeosFallan, disponible, modulo) are changed between taps to force each branch. The helpers
 * at the end find the field of the visible tab, wait for the check threads to end, and feed a
 * synthetic barcode frame to PantallaCamara.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import suplentes.Entorno;
import suplentes.Revisor;
import suplentes.Usb;

/** IMEI checks from the app's start: PantallaImei's tabs, the camera and the account's checks. */
@RunWith(RobolectricTestRunner.class)
public class ImeiTest {
    private Application app;

    @Before
    public void preparar() {
        // Entorno.preparar supplies the application used for permissions and sessions;
        // Revisor.reiniciar then resets the shared account state, so credits and failure flags set
        // by one test do not carry into the next.
        app = Entorno.preparar();
        Revisor.reiniciar();
    }

    @Test
    public void iphoneCotizaSinCreditosCompraConCreditosYAbreLaFichaDelIpad() throws Exception {
        // Signs in first; the serial test below runs without this call and ends at the sign-in
        // message instead of a quote.
        Pruebas.conSesion(app);
        PantallaImei a = abrir(Principal.class, "Chequear IMEI", PantallaImei.class);
        View r = raiz(a);
        EditText campo = campo(r);
        campo.setText("35460212345678");
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        // The test expects the field to be completed to 15 digits: 7 is the Luhn check digit of
        // the 14 typed digits (doubled-digit sum 53, so 10 − 3 = 7).
        assertEquals("354602123456787", campo.getText().toString());
        String sinSaldo = Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).");
        String recargar = Idioma.t("Recargar créditos");
        // With no credits set, the quote itself already shows the no-balance message and the
        // recharge button.
        Pruebas.esperar(() -> hay(a, sinSaldo) && hay(a, recargar));
        // The credits run out between the quote and the purchase: the account refuses it.
        Revisor.estado().creditos = 5;
        String confirmar = Idioma.t("CONFIRMAR · $") + "1.50";
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        // Waiting for libre() as well as the text keeps the test from changing the credits or
        // tapping while the quoting thread is still running after it painted the button.
        Pruebas.esperar(() -> hay(a, confirmar) && libre());
        Revisor.estado().creditos = 0;
        Pruebas.tocar(r, confirmar);
        Pruebas.esperar(() -> hay(a, sinSaldo) && hay(a, recargar));
        Pruebas.tocar(r, recargar);
        // The recharge button is expected to open the browser on exactly the recharge URL the
        // account returned.
        assertEquals(Revisor.estado().recargaUrl, Pruebas.navegador(a).getDataString());
        // With credits: bought, waited for, painted; an iPad offers its record.
        Revisor.estado().creditos = 5;
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        Pruebas.esperar(() -> hay(a, confirmar) && libre());
        Pruebas.tocar(r, confirmar);
        Pruebas.esperar(() -> hay(a, Idioma.t("ABRIR FICHA")));
        assertTrue(hay(a, "iPad Air (5th generation)"));
        assertTrue(hay(a, "iPad Air (5th generation) Space Gray 64GB"));
        assertTrue(hay(a, "Limited"));
        // One purchase at 1.50 from 5 credits leaves 3.5.
        assertEquals(3.5, Revisor.estado().creditos, 1e-9);
        Pruebas.tocar(r, Idioma.t("ABRIR FICHA"));
        PantallaHistorial h = Pruebas.siguiente(a, PantallaHistorial.class).get();
        // The record is looked up by the key that PantallaHistorial received in its intent, so
        // this also checks that the key points at the stored record.
        JSONObject f = new Historial(a).buscar(h.getIntent().getStringExtra("clave"));
        JSONObject datos = f.getJSONObject("datos");
        assertEquals("354602123456787", datos.getString("IMEI"));
        assertEquals("ipad", datos.getString("Categoria"));
        assertNotNull(f.optJSONObject("informe_imei"));
        assertTrue(hay(h, "iPad Air (5th generation)"));
        // A check already bought comes back as a saved report, free.
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        // The saved-report text is matched by prefix because more text follows it on the same
        // line.
        Pruebas.esperar(() -> Pruebas.textos(r).stream()
                .anyMatch(t -> t.startsWith(Idioma.t("Informe guardado en tu cuenta (sin cobro)"))));
        // Still 3.5: querying an IMEI that was already bought charges nothing.
        assertEquals(3.5, Revisor.estado().creditos, 1e-9);
    }

    @Test
    public void iphoneLimpiaLoEscaneadoRechazaLoMalEscritoYPreguntaPorElSerial() {
        PantallaImei a = abrir(Principal.class, "Chequear IMEI", PantallaImei.class);
        View r = raiz(a);
        EditText campo = campo(r);
        campo.setText("353910112345676");
        // A scanner reading typed behind a valid code replaces it.
        campo.append("352099117654323");
        // Appending a second valid IMEI leaves only the new one, not 30 concatenated digits.
        assertEquals("352099117654323", campo.getText().toString());
        campo.append("F4GXK1ABHG7K");
        assertEquals("F4GXK1ABHG7K", campo.getText().toString());
        // This code differs only in its last digit from the one accepted above, and the test
        // expects the invalid-code message for it.
        campo.setText("353910112345670");
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        assertTrue(hay(a, Idioma.t("IMEI o serial no válido. Un IMEI son 15 dígitos; un serial, de 8 a 14 letras y números.")));
        // A letter in an IMEI asks whether it is a serial; saying yes goes on (here, to the sign-in).
        campo.setText("3539101123456B");
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        // The dialog texts are passed as the assertion message so a failure shows what the dialog
        // actually said.
        assertTrue(Pruebas.textosDialogo().toString(), Pruebas.textosDialogo().stream()
                .anyMatch(t -> t.startsWith(Idioma.t("Esto parece un IMEI con una letra. ¿Es un serial?"))));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(hay(a, Idioma.t("Necesitas una cuenta. Leer el iPhone es gratis y no la pide; el chequeo de IMEI "
                + "se paga con los créditos de una cuenta. Inicia sesión en Configuración.")));
    }

    @Test
    public void iphoneAvisaPrecioCambiadoChequeoFallidoYServicioCaido() {
        Pruebas.conSesion(app);
        Revisor.Estado e = Revisor.estado();
        e.creditos = 5;
        PantallaImei a = abrir(Principal.class, "Chequear IMEI", PantallaImei.class);
        View r = raiz(a);
        campo(r).setText("F4GXK1ABHG7K");
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        Pruebas.esperar(() -> hay(a, Idioma.t("CONFIRMAR · $") + "1.50") && libre());
        // The account price rises after the quote was shown at 1.50, so confirming the old price
        // is expected to be refused.
        e.precioApple = 2;
        Pruebas.tocar(r, Idioma.t("CONFIRMAR · $") + "1.50");
        Pruebas.esperar(() -> hay(a, Idioma.t("El precio cambió. Vuelve a consultar.")));
        // The bought check fails on the server: the credit comes back and the app says so.
        e.chequeosFallan = true;
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        // A fresh quote now shows the new price of 2 as 2.00.
        Pruebas.esperar(() -> hay(a, Idioma.t("CONFIRMAR · $") + "2.00") && libre());
        Pruebas.tocar(r, Idioma.t("CONFIRMAR · $") + "2.00");
        Pruebas.esperar(() -> hay(a, Idioma.t("El chequeo falló sin resultado. Si se cobró, el crédito se devolvió.")));
        // The failed check leaves the balance at its starting 5.
        assertEquals(5, e.creditos, 1e-9);
        e.disponible = false;
        Pruebas.tocar(r, Idioma.t("CONSULTAR"));
        Pruebas.esperar(() -> hay(a, Idioma.t("El servicio no está disponible ahora.")));
        // When the service is down, the confirm button from the previous quote must not stay on
        // screen.
        assertFalse(hay(a, Idioma.t("CONFIRMAR · $") + "2.00"));
    }

    @Test
    public void samsungGuardaCotizaCompraYPintaElInformeMezclado() throws Exception {
        Pruebas.conSesion(app);
        Revisor.estado().modulo = true;
        Revisor.estado().creditos = 5;
        PantallaSamsung s = Robolectric.buildActivity(PantallaSamsung.class).setup().get();
        // PantallaSamsung finishes at once and hands over to PantallaImei, which is fetched as the
        // next started activity.
        assertTrue(s.isFinishing());
        PantallaImei a = Pruebas.siguiente(s, PantallaImei.class).get();
        View r = raiz(a);
        campo(r).setText("353120998877665");
        Pruebas.tocar(r, Idioma.t("CONTINUAR"));
        String confirmar = Idioma.t("CONFIRMAR · $") + "2.25";
        Pruebas.esperar(() -> hay(a, confirmar));
        String clave = null;
        // The quote step (CONTINUAR) is expected to have already saved a history record for this
        // IMEI; its key is kept to read the report after the purchase.
        for (int i = 0; i < new Historial(a).todo().length(); i++) {
            JSONObject f = new Historial(a).todo().getJSONObject(i);
            if (Ficha.esDelImei(f, "353120998877665")) clave = f.getString("clave");
        }
        assertNotNull(clave);
        Pruebas.tocar(r, confirmar);
        Pruebas.esperar(() -> hay(a, Idioma.p("Operadora de venta: {X}", "X", "Verizon")));
        assertTrue(hay(a, "Knox Guard Active \u00b7 Blacklist Blacklisted"));
        assertTrue(hay(a, Idioma.t("Alerta: revisa Knox Guard y la lista negra antes de comprar.")));
        assertTrue(hay(a, "Samsung Galaxy A54 5G  128 GB"));
        // One Samsung purchase at 2.25 from 5 credits leaves 2.75.
        assertEquals(2.75, Revisor.estado().creditos, 1e-9);
        JSONObject campos = new Historial(a).buscar(clave).getJSONObject("informe_imei").getJSONObject("campos");
        assertEquals("Active", campos.getString("Knox Guard"));
        assertEquals("Blacklisted", campos.getString("Blacklist Status"));
        assertEquals("Verizon", campos.getString("Carrier"));
    }

    @Test
    public void samsungAvisaLosInformesFallidosYDevuelveElCredito() {
        Pruebas.conSesion(app);
        Revisor.estado().modulo = true;
        Revisor.Estado e = Revisor.estado();
        e.creditos = 5;
        e.chequeosFallan = true;
        PantallaImei a = abrir(Principal.class, "Chequear IMEI", PantallaImei.class);
        View r = raiz(a);
        // Splitting the translated tab caption on " · " and taking index 2 gives the Samsung
        // label, e.g. "¿Qué equipo es? · iPhone · Samsung Galaxy" gives "Samsung Galaxy".
        Pruebas.tocar(r, Idioma.t("¿Qué equipo es? · iPhone · Samsung Galaxy").split(" · ")[2]);
        campo(r).setText("354338123456705");
        Pruebas.tocar(r, Idioma.t("CONTINUAR"));
        Pruebas.esperar(() -> hay(a, Idioma.t("CONFIRMAR · $") + "2.25"));
        Pruebas.tocar(r, Idioma.t("CONFIRMAR · $") + "2.25");
        // With every check failing, none of the three reports arrive and the balance stays at 5,
        // yet the record can still be opened.
        Pruebas.esperar(() -> hay(a, Idioma.p("Llegaron {k} de {n} informes. Si alguno falló, su crédito se devolvió.",
                "k", "0", "n", "3")));
        assertEquals(5, e.creditos, 1e-9);
        assertTrue(hay(a, Idioma.t("ABRIR FICHA")));
    }

    @Test
    public void camaraLeeElCodigoDeBarrasYLoDejaEnElCampoDeLaPestana() throws Exception {
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        trasera.orientation = 90;
        // Registers camera 0 as back-facing with orientation 90 and grants CAMERA before the
        // screen opens, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, trasera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PantallaImei a = abrir(Principal.class, "Chequear IMEI", PantallaImei.class);
        View r = raiz(a);
        leerConCamara(a, BarcodeFormat.CODE_39, "F4GXK1ABHG7K");
        // A Code 39 serial read on the iPhone tab lands in that tab's field, with a toast that
        // says a serial was read.
        assertEquals("F4GXK1ABHG7K", campo(r).getText().toString());
        assertEquals(Idioma.t("Serial leído con la cámara. Revísalo antes de consultar."), ShadowToast.getTextOfLatestToast());
        // The Samsung tab reads IMEIs into its own field.
        Pruebas.tocar(r, Idioma.t("¿Qué equipo es? · iPhone · Samsung Galaxy").split(" · ")[2]);
        leerConCamara(a, BarcodeFormat.CODE_128, "353120998877665");
        assertEquals("353120998877665", campo(r).getText().toString());
        assertEquals(Idioma.t("IMEI leído con la cámara. Revísalo antes de consultar."), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
    public void principalCotizaElImeiLeidoCompraYAnotaElInforme() throws Exception {
        Pruebas.conSesion(app);
        Revisor.estado().creditos = 2;
        // Attaches a simulated device through the Usb shadows named in @Config, so LEER IPHONE has
        // something to read.
        Usb.conectar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View r = raiz(p);
        Pruebas.tocar(r, Idioma.t("LEER IPHONE"));
        // After the reading the card quotes the IMEI by itself.
        String confirmar = Idioma.t("CONFIRMAR · $") + "1.50";
        Pruebas.esperarConReloj(() -> hay(p, confirmar));
        Pruebas.tocar(r, confirmar);
        Pruebas.esperarConReloj(() -> hay(p, Idioma.t("Ver informe completo ▸")));
        // The card's title is matched as a prefix because text follows the " · " separator.
        assertTrue(Pruebas.textos(r).stream().anyMatch(t -> t.startsWith(Idioma.t("Informe de tu cuenta") + " · ")));
        // One purchase at 1.50 from 2 credits leaves 0.5.
        assertEquals(0.5, Revisor.estado().creditos, 1e-9);
        JSONObject f = new Historial(p).todo().getJSONObject(0);
        // The IMEI comes from the simulated reading, not from anything the test typed.
        assertEquals("353918114827161", f.getJSONObject("datos").getString("IMEI"));
        assertNotNull(f.optJSONObject("informe_imei"));
    }

    @Test
    public void historialListaLasConsultasDeLaCuentaPorPaginas() throws Exception {
        Cuenta cuenta = Pruebas.conSesion(app);
        Revisor.Estado e = Revisor.estado();
        e.creditos = 10;
        // No delay and pages of at most 2 items, so three checks need two pages: the newest two
        // first, then the oldest.
        e.demoraMs = 0;
        e.paginaMaxima = 2;
        String[] imeis = {"353910112345676", "352099117654323", "356723119876545"};
        // Purchases are made directly through the account, without any screen.
        for (String imei : imeis) cuenta.consultar(imei, "1.50");
        // The report list is read under e's lock, the same lock the test uses when it writes to e,
        // because the checks finish on other threads.
        Pruebas.esperar(() -> { synchronized (e) { return e.informes.size() == 3; } });
        PantallaHistorial h = abrir(Principal.class, "Historial", PantallaHistorial.class);
        View r = raiz(h);
        Pruebas.tocar(r, Idioma.t("Consultas de la cuenta"));
        Pruebas.esperar(() -> hay(h, Idioma.t("Cargar más")));
        assertTrue(hay(h, Idioma.t("IMEI ") + imeis[2]));
        assertTrue(hay(h, Idioma.t("IMEI ") + imeis[1]));
        // The oldest IMEI is not on the first page of 2.
        assertFalse(hay(h, Idioma.t("IMEI ") + imeis[0]));
        Pruebas.tocar(r, Idioma.t("Cargar más"));
        Pruebas.esperar(() -> hay(h, Idioma.t("IMEI ") + imeis[0]));
        // After the last page the load-more button disappears.
        assertFalse(hay(h, Idioma.t("Cargar más")));
        // A card unfolds the check's fields.
        assertFalse(hay(h, "AT&T"));
        Pruebas.tocar(r, Idioma.t("IMEI ") + imeis[1]);
        assertTrue(hay(h, "AT&T"));
    }

    // ===== Ayudas ======================================================

    private static View raiz(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Exact match against the visible texts of the whole window; a text that only starts with the
     * expected words does not count.
     */
    private static boolean hay(Activity a, String texto) { return Pruebas.textos(raiz(a)).contains(texto); }

    /** No check thread of PantallaImei still running (it frees its code after painting). */
    private static boolean libre() {
        // The thread names are matched in full by the pattern, so only the quote, check and resume
        // threads of PantallaImei count.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().matches("imei-(cotizar|consultar|reanudar)"));
    }

    /** Opens desde, taps the shortcut named clave (Spanish) and opens the screen it started. */
    private static <T extends Activity> T abrir(Class<? extends Activity> desde, String clave, Class<T> destino) {
        // The source activity is built and set up only to tap its shortcut; the target is taken
        // from the activity it started.
        Activity origen = Robolectric.buildActivity(desde).setup().get();
        Pruebas.tocar(raiz(origen), Idioma.t(clave));
        return Pruebas.siguiente(origen, destino).get();
    }

    /** The IMEI field of the visible tab. */
    private static EditText campo(View v) {
        // Hidden subtrees are skipped, so the field of an inactive tab is never returned; the
        // search is depth-first and returns the first visible EntradaImei.Campo.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EntradaImei.Campo) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText c = campo(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /**
     * "Leer con cámara": PantallaCamara opens the camera once its surface is there, Robolectric's
     * camera hands it preview frames (NV21) holding the barcode until it accepts the code, and
     * its result goes back to the screen that asked.
     */
    private static void leerConCamara(Activity a, BarcodeFormat formato, String codigo) throws Exception {
        // The button text carries a camera emoji and two spaces before the translated label, so
        // the exact string has to be rebuilt.
        Pruebas.tocar(raiz(a), "\uD83D\uDCF7  " + Idioma.t("Leer con cámara"));
        // The request intent is replayed to build PantallaCamara by hand, and the same intent is
        // passed back with the result at the end.
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<PantallaCamara> control = Robolectric.buildActivity(PantallaCamara.class, pedido.intent).setup();
        PantallaCamara cam = control.get();
        // The texture listener is called by hand with a 720×1280 surface, which is what makes the
        // screen open the camera.
        Pruebas.primera(raiz(cam), TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // The private field camara is read by reflection to reach its shadow.
        Camera camara = ReflectionHelpers.getField(cam, "camara");
        assertTrue(shadowOf(camara).isPreviewing());
        Camera.Size tam = camara.getParameters().getPreviewSize();
        // The barcode takes three quarters of the preview width and a third of its height, leaving
        // a quiet margin around it.
        BitMatrix barras = new MultiFormatWriter().encode(codigo, formato, tam.width * 3 / 4, tam.height / 3);
        // An NV21 frame is a full-size luma plane followed by interleaved chroma at half the size,
        // w·h·3/2 bytes; a 640×480 preview needs 460800.
        byte[] cuadro = new byte[tam.width * tam.height * 3 / 2];
        // 128 in the chroma bytes means no colour, so only the luma written below matters.
        Arrays.fill(cuadro, (byte) 128);
        // The offsets centre the code: a 384-wide code in a 640-wide frame starts at x 128.
        int x0 = (tam.width - barras.getWidth()) / 2, y0 = (tam.height - barras.getHeight()) / 2;
        for (int y = 0; y < tam.height; y++)
            for (int x = 0; x < tam.width; x++) {
                boolean negro = x >= x0 && x < x0 + barras.getWidth() && y >= y0 && y < y0 + barras.getHeight()
                        && barras.get(x - x0, y - y0);
                // Luma 16 for black bars and 235 for white, the video-range extremes.
                cuadro[y * tam.width + x] = (byte) (negro ? 16 : 235);
            }
        // The same frame is delivered again until the screen accepts a code and finishes.
        Pruebas.esperar(() -> {
            shadowOf(camara).invokePreviewCallback(cuadro);
            return cam.isFinishing();
        });
        // Taking the screen through pause, stop and destroy must release the camera, which the
        // next line asserts.
        control.pause().stop().destroy();
        assertTrue(shadowOf(camara).isReleased());
        // Hands the camera screen's result code and intent back to the screen that asked, as the
        // system would.
        shadowOf(a).receiveResult(pedido.intent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
    }
}
