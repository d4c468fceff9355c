/*
 * Robolectric tests that drive Principal through complete reads of an iPhone attached with the Usb
 * shadows, then check screen texts, dialogs, Historial records and the Revisor server state. Each
 * test resets shared state in preparar, connects a device with Usb.conectar before a read needs
 * it, and taps or waits through the Pruebas helpers, which run the main looper and its clock. leer
 * performs one full read. telefono copies the phone folder with one changed telefono.json value
 * and makes the app use that copy. envio pulls the forwarding record out of the newest history
 * entry.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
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

/** Reading an iPhone over USB from Principal, against stubs/telefono and the USB stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
public class LecturaTest {
    // The tests rely on the phone data reporting this IMEI: it is checked in the saved reading and
    // copied onto the inventory article so the server can match the read to it.
    private static final String IMEI = "353918114827161";

    // Runs before every test, so inventory, outages and environment settings from one test do not
    // carry into the next.
    @Before
    public void preparar() {
        Entorno.preparar();
        Revisor.reiniciar();
    }

    // ===== Trabajos ===================================================

    @Test
    public void leerIphoneMuestraResultadosYGuardaEnHistorial() throws Exception {
        // The device must be attached before the tap on LEER IPHONE, or the read reports that no
        // iPhone is seen.
        Usb.conectar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View raiz = leer(p);
        List<String> t = Pruebas.textos(raiz);
        // Labels go through Idioma.t, as the screen's texts do, so the comparisons use the
        // displayed wording.
        for (String s : new String[]{"iPhone 13", "128 GB", "LL/A - " + Idioma.t("USA"), "iOS 18.6.2",
                Idioma.t("Activado"), Idioma.t("Desactivado"), Idioma.t("BATERÍA"), "84%", "412", "2722/3227",
                Idioma.t("CHEQUEO DE IMEI"), Idioma.t("INICIAR SESIÓN")}) {
            assertTrue(s + " en " + t, t.contains(s));
        }
        // Foto en el color del número de pieza (MLPF3: Midnight); tocarla pasa al siguiente.
        String pie = Fotos.nombreColor("midnight") + Idioma.t(" · por número de pieza") + Idioma.t(" · toca para cambiar");
        View leyenda = Pruebas.vista(raiz, pie);
        assertNotNull(t.toString(), leyenda);
        // The photo is taken to be the sibling directly before its caption inside the same card.
        ViewGroup tarjeta = (ViewGroup) leyenda.getParent();
        ImageView foto = (ImageView) tarjeta.getChildAt(tarjeta.indexOfChild(leyenda) - 1);
        assertNotNull(foto.getDrawable());
        foto.performClick();
        // Lets the click handler and its posted work run before the texts are read again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one tap the caption changes to "elegido" and no longer starts with the midnight
        // colour name, which shows the next colour was chosen.
        assertTrue(Pruebas.textos(raiz).toString(), Pruebas.textos(raiz).stream().anyMatch(x -> x.endsWith(
                Idioma.t(" · elegido") + Idioma.t(" · toca para cambiar")) && !x.startsWith(Fotos.nombreColor("midnight"))));
        // El usbmuxd propio se detuvo al terminar.
        Matcher pid = Pattern.compile("usbmuxd propio arrancado \\(pid (\\d+)\\)")
                .matcher(Avanzada.registro());
        assertTrue(Avanzada.registro(), pid.find());
        assertFalse(ProcessHandle.of(Long.parseLong(pid.group(1))).map(ProcessHandle::isAlive).orElse(false));
        // La lectura queda en el Historial.
        Pruebas.tocar(raiz, Idioma.t("Historial"));
        PantallaHistorial h = Robolectric.buildActivity(PantallaHistorial.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        assertTrue(String.join("\n", Pruebas.textos(h.getWindow().getDecorView())).contains("iPhone 13"));
        // Entry 0 is taken as the read just made, since history is reset before the test.
        JSONObject datos = new Historial(p).todo().getJSONObject(0).getJSONObject("datos");
        assertEquals(IMEI, datos.getString("IMEI"));
        assertEquals("84%", datos.getString("Salud"));
    }

    @Test
    public void diagnosticoAvanzadaYLecturaReenviadaALaCuenta() throws Exception {
        Usb.conectar();
        // Links an account, so the finished read is forwarded to the server instead of only being
        // stored.
        Pruebas.conSesion(RuntimeEnvironment.getApplication());
        Revisor.Estado e = Revisor.estado();
        Revisor.Articulo a = new Revisor.Articulo(e.nuevoId());
        a.imei = IMEI;
        a.serial = "G7R4XQ2LMD";
        a.marca = "apple";
        a.modelo = "iPhone 13";
        // The inventory map is changed under e's lock, the same way the assertion below reads the
        // reviews map.
        synchronized (e) { e.inventario.put(a.id, a); }
        // Makes the server answer 503, so the first send is recorded as pending with one attempt.
        e.caido = true;
        // The controller is kept so the activity can be paused and resumed later to set off the
        // retry.
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        Principal p = control.get();
        View raiz = leer(p);
        List<String> t = Pruebas.textos(raiz);
        assertTrue(t.toString(), t.contains(Idioma.t("DIAGNÓSTICO")));
        assertTrue(t.contains("0" + Idioma.t(" reparaciones declaradas · ") + "0" + Idioma.t(" piezas con incidencias")));
        assertTrue(t.contains(Idioma.t("MDM: ") + Idioma.t("Sin indicios locales")));
        assertTrue(t.contains(Idioma.t("Piezas")));
        Pruebas.tocar(raiz, Idioma.t("Información avanzada"));
        PantallaAvanzada av = Robolectric.buildActivity(PantallaAvanzada.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        String todo = String.join("\n", Pruebas.textos(av.getWindow().getDecorView()));
        for (String s : new String[]{Idioma.t("Modelo regulatorio") + ": A2482",
                Idioma.t("Fecha estimada de la placa") + ": 11/08/2021", Idioma.t("Ciclos") + ": 412",
                Idioma.t("Fabricante NAND") + ": Kioxia", Idioma.t("Modelo de placa") + ": D17AP"}) {
            assertTrue(s + " en " + todo, todo.contains(s));
        }
        // Con el servidor caído la lectura queda pendiente; pasado el minuto de espera, al volver
        // a Principal, Alta.reintentarLecturas la envía.
        Historial h = new Historial(p);
        // Waits for a lectura_envio record marked pendiente; envio returns null until the first
        // history entry exists.
        Pruebas.esperarConReloj(() -> envio(h) != null && "pendiente".equals(envio(h).optString("estado")));
        assertEquals("503 service_unavailable", envio(h).optString("detalle"));
        assertEquals(1, envio(h).optInt("intentos"));
        e.caido = false;
        // Pausing before back-dating means the following resume is what starts the retry.
        control.pause();
        JSONObject fallido = envio(h);
        // Subtracting 61,000 ms from ultimo puts the last attempt just over one minute in the
        // past, e.g. 100,000 becomes 39,000.
        h.anotar(h.todo().getJSONObject(0).getString("clave"), "lectura_envio",
                fallido.put("ultimo", fallido.getLong("ultimo") - 61_000)); // el reloj de pared avanza un minuto
        control.resume();
        Pruebas.esperarConReloj(() -> "enviada".equals(envio(h).optString("estado")));
        // The reviews map links the key the server returned to the inventory article id, which
        // shows the read reached the matching article.
        synchronized (e) { assertEquals(Long.valueOf(a.id), e.revisiones.get(envio(h).optString("key"))); }
        // The 84 % battery health from the read was copied onto the server's article.
        assertEquals(Integer.valueOf(84), a.bateria);
    }

    @Test
    public void desconectarSinLecturaEnCursoPreguntaLaCompra() throws Exception {
        Usb.conectar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        leer(p);
        // A disconnect after a finished read asks whether the phone was bought.
        Usb.desconectar();
        Pruebas.esperarConReloj(() -> Pruebas.textosDialogo().contains(Idioma.t("¿Compraste ") + "iPhone 13?"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        AlertDialog precio = (AlertDialog) Pruebas.dialogo();
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("¿Cuánto pagaste?")));
        // The typed 5000 is stored formatted as $5,000.
        Pruebas.primera(precio.getWindow().getDecorView(), EditText.class).setText("5000");
        precio.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        JSONObject compra = new Historial(p).todo().getJSONObject(0).getJSONObject("compra");
        assertTrue(compra.getBoolean("compro"));
        assertEquals("$5,000", compra.getString("precio"));
        // Otra desconexión de ese iPhone ya comprado no vuelve a preguntar.
        Usb.conectar();
        Usb.desconectar();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Pruebas.dialogo());
    }

    @Test
    public void aliasAlConectarAbrePrincipalYLee() throws Exception {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        Pruebas.tocar(p.getWindow().getDecorView(), "\u2699");
        PantallaConfiguracion conf = Robolectric.buildActivity(PantallaConfiguracion.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent acople = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        // Before the setting is on, no activity answers the USB attach intent for this package.
        assertTrue(app.getPackageManager().queryIntentActivities(acople, 0).isEmpty());
        Pruebas.tocar(conf.getWindow().getDecorView(), Idioma.t("Abrir la app al conectar un iPhone"));
        List<ResolveInfo> abre = app.getPackageManager().queryIntentActivities(acople, 0);
        // Exactly one alias answers it, and it points at Principal.
        assertEquals(1, abre.size());
        assertEquals(Principal.class.getName(), abre.get(0).activityInfo.targetActivity);
        // Android abre el alias con el iPhone recién conectado: Principal lee sola.
        UsbDevice iphone = Usb.conectar();
        // Principal is built from the alias component with the device in EXTRA_DEVICE, as Android
        // would start it, so the read begins with no tap.
        Principal q = Robolectric.buildActivity(Principal.class, new Intent(acople)
                .setComponent(new ComponentName(app, abre.get(0).activityInfo.name))
                .putExtra(UsbManager.EXTRA_DEVICE, iphone)).setup().get();
        View raiz = q.getWindow().getDecorView();
        Pruebas.esperarConReloj(() -> Pruebas.vista(raiz, Idioma.t("LEER OTRA VEZ")) != null);
        assertTrue(Pruebas.textos(raiz).contains("iPhone 13"));
    }

    // ===== Caminos de error y reglas ==================================

    @Test
    public void sinIphoneSinPermisoOcupadoPorOtraApp() throws Exception {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View raiz = p.getWindow().getDecorView();
        Pruebas.tocar(raiz, Idioma.t("LEER IPHONE"));
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz).contains(Idioma.t("No veo ningún iPhone")));
        // Attaching with false leads to the permission-denied message below.
        Usb.conectar(false);
        Pruebas.tocar(raiz, Idioma.t("LEER IPHONE"));
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz).contains(Idioma.t("Permiso USB denegado")));
        // Con permiso, pero otro usbmuxd retiene el iPhone (LIBUSB_ERROR_BUSY en su registro).
        telefono("usb", "ocupado");
        Usb.conectar();
        Pruebas.tocar(raiz, Idioma.t("LEER IPHONE"));
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz)
                .contains(Idioma.t("Otra app está usando el iPhone (versión con root)")));
        Pruebas.esperarConReloj(() -> Pruebas.vista(raiz, Idioma.t("LEER OTRA VEZ")) != null);
    }

    @Test
    public void emparejamientoConCodigoYRechazado() throws Exception {
        // Keeps the path so the same file can be edited again later in the test.
        Path json = telefono("emparejamiento", "locked");
        Usb.conectar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View raiz = p.getWindow().getDecorView();
        Pruebas.tocar(raiz, Idioma.t("LEER IPHONE"));
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz).contains(Idioma.t("Desbloquea el iPhone")));
        // Desconectarlo mientras espera corta la lectura y deja volver a leer.
        Usb.desconectar();
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz).contains(Idioma.t("iPhone desconectado")));
        Pruebas.esperarConReloj(() -> Pruebas.vista(raiz, Idioma.t("LEER OTRA VEZ")) != null);
        assertTrue(Pruebas.vista(raiz, Idioma.t("LEER OTRA VEZ")).isEnabled());
        // The file is edited in place inside the folder the app now uses, so the next read sees
        // refused instead of locked.
        Files.writeString(json, Files.readString(json).replace("\"locked\"", "\"refused\""));
        Usb.conectar();
        Pruebas.tocar(raiz, Idioma.t("LEER OTRA VEZ"));
        Pruebas.esperarConReloj(() -> Pruebas.textos(raiz).contains(Idioma.t("Emparejamiento rechazado")));
        assertFalse(Pruebas.textos(raiz).contains("iPhone 13"));
    }

    @Test
    public void plistConCdataYComentarioGuardaElValorEntero() {
        // The CDATA text keeps its literal ampersand, and the XML comment is dropped so 17. and 5
        // join into 17.5.
        Map<String, String> d = PlistXml.plano("<plist><dict><key>DeviceName</key><string><![CDATA[A & B]]>"
                + "</string><key>ProductVersion</key><string>17.<!-- beta -->5</string></dict></plist>");
        assertEquals("A & B", d.get("DeviceName"));
        assertEquals("17.5", d.get("ProductVersion"));
    }

    // ===== Ayudas =====================================================

    /** Toca LEER IPHONE y espera al final de la lectura; devuelve la raíz de la pantalla. */
    private static View leer(Principal p) throws Exception {
        View raiz = p.getWindow().getDecorView();
        Pruebas.tocar(raiz, Idioma.t("LEER IPHONE"));
        // The read is over once LEER OTRA VEZ is visible; esperarConReloj also moves the main
        // looper clock forward, so delayed steps can run.
        Pruebas.esperarConReloj(() -> Pruebas.vista(raiz, Idioma.t("LEER OTRA VEZ")) != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // animaciones de los resultados
        return raiz;
    }

    /**
     * El teléfono de stubs/telefono con otros valores en su telefono.json: una carpeta de enlaces
     * con su propio telefono.json, que pasa a ser la carpeta de bibliotecas nativas de la app.
     */
    private static Path telefono(String clave, String valor) throws Exception {
        // The system property names the folder holding the phone's files and its telefono.json.
        Path origen = Paths.get(System.getProperty("suplentes.telefono")).toAbsolutePath();
        Path carpeta = Files.createTempDirectory("telefono");
        // Every file except telefono.json is linked, not copied, so the new folder shares all
        // other files and has a json of its own.
        try (DirectoryStream<Path> archivos = Files.newDirectoryStream(origen)) {
            for (Path f : archivos)
                if (!f.getFileName().toString().equals("telefono.json"))
                    Files.createSymbolicLink(carpeta.resolve(f.getFileName()), f);
        }
        Path json = carpeta.resolve("telefono.json");
        // Only the first pattern "clave": "…", with one space after the colon and a string value,
        // is replaced; for example "usb": "x" becomes "usb": "ocupado". If the pattern is missing,
        // the file is written unchanged.
        Files.writeString(json, Files.readString(origen.resolve("telefono.json"))
                .replaceFirst("\"" + clave + "\": \"[^\"]*\"", "\"" + clave + "\": \"" + valor + "\""));
        // Making this folder the app's native library folder is what makes later reads use the
        // edited telefono.json.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = carpeta.toString();
        return json;
    }

    private static JSONObject envio(Historial h) {
        // Returns null while history is empty or while the newest entry has no lectura_envio
        // record yet, so the wait conditions can poll it safely.
        JSONObject ficha = h.todo().optJSONObject(0);
        return ficha == null ? null : ficha.optJSONObject("lectura_envio");
    }
}
