/*
 * Exercises the history screen as a user reaches it from Principal, with records saved through
 * Historial and Revisor's state answering as the account server. The tests cover listing,
 * searching, opening and deleting records, the purchase and cost dialogs with and without a
 * session, registration in the account's inventory with rejection, network failure and retry,
 * sharing a record's link, and showing the account's view of a registered phone. Records are
 * seeded with lectura or comprado, screens are driven with the Pruebas helpers, and results are
 * checked both on screen through fila and in storage through h.buscar.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import suplentes.Entorno;
import suplentes.Revisor;

/** The history screen and the record's actions, from Principal, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * Application from Entorno.preparar, passed to Historial and to Pruebas.conSesion.
     */
    private Application app;
    /**
     * Works on the same records the screens show, so tests can seed data and check what the
     * screens saved.
     */
    private Historial h;

    @Before
    public void preparar() {
        app = Entorno.preparar();
        Revisor.reiniciar();
        Revisor.estado().modulo = true; // these registrations go through
        h = new Historial(app);
    }

    /** A reading saved as Principal saves one (the keys of its fichaHistorial). */
    private JSONObject lectura(String modelo, String tipo, String serie, String imei) throws Exception {
        // guardarLectura returns the stored record, whose "clave" the tests keep to find it again.
        return h.guardarLectura(new JSONObject().put("Modelo", modelo).put("Identificador", tipo)
                .put("Capacidad", "128 GB").put("Region", "LL/A").put("iOS", "17.5.1")
                .put("Serie", serie).put("IMEI", imei).put("iCloud", "Desactivado")
                .put("Salud", "88%").put("mAh", "2800 / 3180").put("Ciclos", "412").put("USB", "Original"));
    }

    /** Principal → Historial, as the user reaches it. */
    private PantallaHistorial abrirHistorial() {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        Pruebas.tocar(p.getWindow().getDecorView(), Idioma.t("Historial"));
        // Pruebas.siguiente builds the activity from the intent Principal started on the tap.
        return Pruebas.siguiente(p, PantallaHistorial.class).get();
    }

    private static View raiz(PantallaHistorial ph) { return ph.getWindow().getDecorView(); }

    @Test
    public void enEsteTelefonoListaBuscaAbreBorraYVuelve() throws Exception {
        lectura("iPhone 12", "iPhone13,2", "DX3YL2CDJC6M", "352099117654323");
        JSONObject f = lectura("iPhone 13 Pro", "iPhone14,2", "F4GXK1ABHG7K", "353910112345676");
        // The IMEI report summary is attached to the newer record only, which the record view
        // shows later.
        h.anotar(f.optString("clave"), "informe_imei", Historial.resumenInforme(new JSONObject()
                .put("fecha", "2025-03-04 10:20").put("imei", "353910112345676")
                .put("campos", new JSONObject().put("Model Description", "iPhone 13 Pro Sierra Blue 128GB")
                        .put("Blacklist Status", "Clean").put("Sim-Lock Status", "Unlocked"))));
        PantallaHistorial ph = abrirHistorial();

        // Newest first.
        List<String> t = Pruebas.textos(raiz(ph));
        // The header joins the count, the singular or plural word and the storage note; after the
        // deletion it reads with "1" and " equipo".
        assertTrue(t.toString(), t.contains("2" + Idioma.t(" equipos") + Idioma.t(" · guardado solo en este teléfono")));
        // The later reading is listed first; rows read model, two spaces and capacity.
        assertTrue(t.indexOf("iPhone 13 Pro  128 GB") < t.indexOf("iPhone 12  128 GB"));

        // The search box filters by serial, IMEI and model.
        EditText buscar = Pruebas.primera(raiz(ph), EditText.class);
        // Lowercase "dx3y" matches the serial, so the search ignores case.
        buscar.setText("dx3y");
        t = Pruebas.textos(raiz(ph));
        assertTrue(t.contains("iPhone 12  128 GB"));
        assertFalse(t.contains("iPhone 13 Pro  128 GB"));
        buscar.setText("353910112345676");
        assertTrue(Pruebas.textos(raiz(ph)).contains("iPhone 13 Pro  128 GB"));
        buscar.setText("13 pro");
        assertFalse(Pruebas.textos(raiz(ph)).contains("iPhone 12  128 GB"));
        // No match replaces the rows with the empty-search message.
        buscar.setText("galaxy");
        assertTrue(Pruebas.textos(raiz(ph)).contains(Idioma.t("Nada coincide con la búsqueda.")));
        // Cleared so both rows are back before one is opened.
        buscar.setText("");

        // A record opens with its data table and its IMEI report.
        Pruebas.tocar(raiz(ph), "iPhone 13 Pro  128 GB");
        t = Pruebas.textos(raiz(ph));
        // fila reads the text right after a label, here the record table's values.
        assertEquals("F4GXK1ABHG7K", fila(raiz(ph), Idioma.t("Número de serie")));
        assertEquals("412", fila(raiz(ph), Idioma.t("Ciclos")));
        // Collapsed, the report shows its date plus blacklist and SIM status; the model
        // description appears only after expanding it.
        assertTrue(t.contains(Idioma.t("CHEQUEO DE IMEI · ") + "2025-03-04 10:20"));
        assertTrue(t.contains("Blacklist Clean · SIM Unlocked"));
        assertFalse(t.contains("iPhone 13 Pro Sierra Blue 128GB"));
        Pruebas.tocar(raiz(ph), Idioma.t("Ver informe completo ▸"));
        assertTrue(Pruebas.textos(raiz(ph)).contains("iPhone 13 Pro Sierra Blue 128GB"));

        // "Borrar esta ficha" asks, then removes it and shows the list.
        Pruebas.tocar(raiz(ph), Idioma.t("Borrar esta ficha"));
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("¿Borrar la ficha?")));
        // The positive button confirms; the record is gone from storage and the list counts one
        // phone.
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertNull(h.buscar(f.optString("clave")));
        t = Pruebas.textos(raiz(ph));
        assertTrue(t.contains("1" + Idioma.t(" equipo") + Idioma.t(" · guardado solo en este teléfono")));
        assertFalse(t.contains("iPhone 13 Pro  128 GB"));

        // Back closes the open record first, then leaves.
        Pruebas.tocar(raiz(ph), "iPhone 12  128 GB");
        assertTrue(Pruebas.textos(raiz(ph)).contains(Idioma.t("Borrar esta ficha")));
        // The first back only closes the open record and keeps the activity; the second one
        // finishes it.
        ph.onBackPressed();
        assertFalse(ph.isFinishing());
        assertTrue(Pruebas.textos(raiz(ph)).contains("iPhone 12  128 GB"));
        ph.onBackPressed();
        assertTrue(ph.isFinishing());
    }

    /**
     * First text field of the currently open dialog, where the price is typed.
     */
    private static EditText campoDelDialogo() { return Pruebas.primera(Pruebas.dialogo().getWindow().getDecorView(), EditText.class); }

    @Test
    public void compraYCostoGuardaLaCompraYConSesionPideElGradoDeLaCuenta() throws Exception {
        String clave = lectura("iPhone 13 Pro", "iPhone14,2", "F4GXK1ABHG7K", "353910112345676").optString("clave");
        PantallaHistorial ph = abrirHistorial();
        Pruebas.tocar(raiz(ph), "iPhone 13 Pro  128 GB");

        // Después: nothing is saved; No: saved as not bought.
        Pruebas.tocar(raiz(ph), Idioma.t("COMPRA Y COSTO"));
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("¿Compraste ") + "iPhone 13 Pro?"));
        // Neutral saves nothing; negative then saves a purchase with compro false.
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEUTRAL);
        assertNull(h.buscar(clave).optJSONObject("compra"));
        Pruebas.tocar(raiz(ph), Idioma.t("COMPRA Y COSTO"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(h.buscar(clave).getJSONObject("compra").getBoolean("compro"));

        // Sí without a session: the price only; a wrong one keeps the dialog open.
        Pruebas.tocar(raiz(ph), Idioma.t("COMPRA Y COSTO"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("Guardar")));
        // Text that is not a price sets the field's error and keeps the dialog open, so the same
        // field is used next.
        campoDelDialogo().setText("gratis");
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Idioma.t("Escribe el precio"), String.valueOf(campoDelDialogo().getError()));
        campoDelDialogo().setText("440");
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        JSONObject f = h.buscar(clave);
        // "440" is saved as "$440" in both the purchase and the record's cost, and the Compra row
        // shows yes, price and saved date.
        assertEquals("$440", f.getJSONObject("compra").getString("precio"));
        assertEquals("$440", f.getString("costo"));
        assertEquals(Idioma.t("Compra guardada") + " · $440", ShadowToast.getTextOfLatestToast());
        assertEquals(Idioma.t("Sí") + " · $440 · " + f.getJSONObject("compra").getString("fecha"),
                fila(raiz(ph), Idioma.t("Compra")));

        // With a session, the grade is asked from the account's list.
        Revisor.estado().grados.get("iphone").put("e", "E · Solo piezas");
        Pruebas.conSesion(app);
        Pruebas.tocar(raiz(ph), Idioma.t("COMPRA Y COSTO"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        // With a session the price is prefilled from the saved one without "$", and the button
        // reads Siguiente because a grade step follows.
        assertEquals("440", campoDelDialogo().getText().toString());
        assertTrue(Pruebas.textosDialogo().contains(Idioma.t("Siguiente")));
        // "450.5" is stored as "$450.50".
        campoDelDialogo().setText("450.5");
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> Pruebas.textosDialogo().contains("E · Solo piezas"));
        // Confirming with no grade chosen shows a toast and keeps the dialog; the chosen row is
        // then marked with a check.
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Idioma.t("Elige el grado del equipo."), ShadowToast.getTextOfLatestToast());
        Pruebas.tocar(Pruebas.dialogo().getWindow().getDecorView(), "B · Muy buen estado");
        assertTrue(Pruebas.textosDialogo().contains("✓  B · Muy buen estado"));
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        JSONObject compra = h.buscar(clave).getJSONObject("compra");
        // The purchase keeps the grade key and its display name separately.
        assertEquals("b", compra.getString("grado"));
        assertEquals("B · Muy buen estado", compra.getString("grado_nombre"));
        assertEquals("$450.50", compra.getString("precio"));
        // Bought with a session: the registration follows.
        Pruebas.esperar(() -> Alta.cerrada(h.buscar(clave)));
    }

    /** The purchase as Ficha.guardarCompra saves it (without a grade when there was no session). */
    private String comprado(String grado, String nombre) throws Exception {
        String clave = lectura("iPhone 13 Pro", "iPhone14,2", "F4GXK1ABHG7K", "353910112345676").optString("clave");
        // Grade fields are added only when grado is given; costo is written as its own entry.
        JSONObject compra = new JSONObject().put("compro", true).put("fecha", Historial.ahora()).put("precio", "$440");
        if (grado != null) compra.put("grado", grado).put("grado_nombre", nombre);
        h.anotar(clave, "compra", compra);
        h.anotar(clave, "costo", "$440");
        return clave;
    }

    private static String fila(View raiz, String etiqueta) {
        List<String> t = Pruebas.textos(raiz);
        // Text right after the label's first occurrence, or null when the label is absent.
        return t.indexOf(etiqueta) < 0 ? null : t.get(t.indexOf(etiqueta) + 1);
    }

    private static Revisor.Articulo ultimoArticulo() {
        synchronized (Revisor.estado()) {
            Revisor.Articulo a = null;
            // Keeps the last value the iteration yields, or null when the inventory is empty;
            // tests call it right after a registration.
            for (Revisor.Articulo x : Revisor.estado().inventario.values()) a = x;
            return a;
        }
    }

    @Test
    public void registrarEnInventarioMuestraElRechazoYReintentarRegistra() throws Exception {
        String clave = comprado("c", "C · Marcas de uso");
        Pruebas.conSesion(app);
        // The account no longer offers the grade chosen on the phone.
        synchronized (Revisor.estado()) { Revisor.estado().grados.get("iphone").remove("c"); }
        PantallaHistorial ph = abrirHistorial();
        Pruebas.tocar(raiz(ph), "iPhone 13 Pro  128 GB");
        Pruebas.tocar(raiz(ph), Idioma.t("REGISTRAR EN INVENTARIO"));
        // The message names the rejected field and points to COMPRA Y COSTO; the same text becomes
        // the Inventario row.
        String rechazo = Idioma.t("No se registró en el inventario: ") + Idioma.t("Dato rechazado") + " (grade)"
                + Idioma.t(". Corrige el dato desde COMPRA Y COSTO.");
        Pruebas.esperar(() -> rechazo.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rechazo, fila(raiz(ph), Idioma.t("Inventario")));
        assertTrue(Alta.rechazada(h.buscar(clave)));

        synchronized (Revisor.estado()) { Revisor.estado().grados.get("iphone").put("c", "C · Marcas de uso"); }
        // With the grade restored, retrying registers the phone.
        Pruebas.tocar(raiz(ph), Idioma.t("REINTENTAR ALTA EN INVENTARIO"));
        Pruebas.esperar(() -> Alta.cerrada(h.buscar(clave)));
        Revisor.Articulo a = ultimoArticulo();
        assertEquals("353910112345676", a.imei);
        // The "$440" price reaches the server as "440.00".
        assertEquals("440.00", a.precio);
        // The success text carries the server id, model with capacity and the grade name; the
        // retry button is then gone.
        String registrado = Idioma.t("Registrado en el inventario") + " (#" + a.id + ") · iPhone 13 Pro 128 GB · "
                + Idioma.t("Grado: ") + "C · Marcas de uso";
        Pruebas.esperar(() -> registrado.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(registrado, fila(raiz(ph), Idioma.t("Inventario")));
        assertNull(Pruebas.vista(raiz(ph), Idioma.t("REINTENTAR ALTA EN INVENTARIO")));
    }

    @Test
    public void avisoDePrincipalPideElGradoYUnFalloDeRedQuedaPendiente() throws Exception {
        // No grade is saved, so the registration must first ask for one.
        String clave = comprado(null, null);
        Pruebas.conSesion(app);
        // Server down before Principal opens, so the grade list request fails.
        Revisor.estado().caido = true;
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        View raiz = p.getWindow().getDecorView();
        // Principal's pending-registration notice for the record; the tapped text adds the action
        // and a tap hint.
        String aviso = Idioma.t("Alta pendiente: ") + "iPhone 13 Pro — ";
        Pruebas.tocar(raiz, aviso + Idioma.t("REGISTRAR EN INVENTARIO") + Idioma.t(" (toca aquí)"));

        // No grade saved: the grade dialog first; its list fails while the server is down, and retries.
        Pruebas.esperar(() -> Pruebas.textosDialogo().contains(Idioma.t("No se pudieron cargar los grados de tu cuenta.")));
        Revisor.estado().caido = false;
        Pruebas.tocar(Pruebas.dialogo().getWindow().getDecorView(), Idioma.t("Reintentar"));
        Pruebas.esperar(() -> Pruebas.textosDialogo().contains("A · Como nuevo"));
        Pruebas.tocar(Pruebas.dialogo().getWindow().getDecorView(), "A · Como nuevo");
        // Taken down again just before confirming, so the grade is saved locally but the
        // registration then fails.
        Revisor.estado().caido = true;
        Pruebas.tocarBoton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a", h.buscar(clave).getJSONObject("compra").getString("grado"));

        // A network failure is not a rejection: the record stays pending, offered for retry.
        String error = Idioma.t("No se registró en el inventario: ") + Idioma.t("Error del servidor (HTTP ") + "503).";
        Pruebas.esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // An HTTP 503 is not a rejection: the record stays pending and the notice switches to the
        // retry action.
        assertTrue(Alta.pendiente(h.buscar(clave)));
        Revisor.estado().caido = false;
        Pruebas.tocar(raiz, aviso + Idioma.t("REINTENTAR ALTA EN INVENTARIO") + Idioma.t(" (toca aquí)"));
        Pruebas.esperar(() -> Alta.cerrada(h.buscar(clave)));
        // Once registered, no notice for the record remains.
        Pruebas.esperar(() -> Pruebas.textos(raiz).stream().noneMatch(x -> x.startsWith(aviso)));
        assertEquals("a", ultimoArticulo().grado);
    }

    @Test
    public void compartirFichaRecuperaElEnlaceDeLaCuentaYLoComparte() throws Exception {
        // The phone is in the account's inventory (registered elsewhere); the record only knows its
        // id, as linking by a print or a reading leaves it.
        Revisor.Articulo a;
        synchronized (Revisor.estado()) {
            // Built directly in the account's inventory under the state's lock, with an id from
            // nuevoId.
            a = new Revisor.Articulo(Revisor.estado().nuevoId());
            a.imei = "353910112345676"; a.serial = "F4GXK1ABHG7K"; a.marca = "apple"; a.categoria = "iphone";
            a.modelo = "iPhone 13 Pro"; a.capacidadGb = 128; a.grado = "b";
            Revisor.estado().inventario.put(a.id, a);
        }
        JSONObject f = lectura("iPhone 13 Pro", "iPhone14,2", "F4GXK1ABHG7K", "353910112345676");
        // Links the record by id only; its share link is still empty.
        Alta.vincularInventario(h, f, a.id);
        assertEquals("", Ficha.enlace(h.buscar(f.optString("clave"))));
        Pruebas.conSesion(app);
        PantallaHistorial ph = abrirHistorial();
        Pruebas.tocar(raiz(ph), "iPhone 13 Pro  128 GB");
        // The share button appears only after the account's article has loaded, which also saves
        // its link in the record.
        Pruebas.esperar(() -> Pruebas.vista(raiz(ph), Idioma.t("COMPARTIR FICHA")) != null);
        assertEquals(a.enlace, Ficha.enlace(h.buscar(f.optString("clave"))));

        Pruebas.tocar(raiz(ph), Idioma.t("COMPARTIR FICHA"));
        // Sharing opens a chooser wrapping a plain-text SEND whose text is model, capacity, a
        // label and the link.
        Intent selector = shadowOf(ph).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals("iPhone 13 Pro 128 GB" + Idioma.t(": ficha del equipo\n") + a.enlace,
                envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fichaRegistradaMuestraLaVistaDeLaCuenta() throws Exception {
        String clave = comprado("b", "B · Muy buen estado");
        // Registers through Alta.enviar with the Cuenta that conSesion returns, skipping the
        // screens.
        Alta.enviar(Pruebas.conSesion(app), h, h.buscar(clave));
        Revisor.Articulo a = ultimoArticulo();
        // Later edited on the account's web.
        synchronized (Revisor.estado()) { a.grado = "a"; a.color = "Graphite"; }
        PantallaHistorial ph = abrirHistorial();
        Pruebas.tocar(raiz(ph), "iPhone 13 Pro  128 GB");
        Pruebas.esperar(() -> fila(raiz(ph), Idioma.t("Grado")) != null);
        // The account's grade "a" is shown by its display name, replacing the locally saved "b".
        assertEquals("A · Como nuevo", fila(raiz(ph), Idioma.t("Grado")));
        assertEquals("Graphite", fila(raiz(ph), "Color"));
        // The warranty rows also come from the account's article.
        assertEquals(Idioma.t("Vencida"), fila(raiz(ph), Idioma.t("Garantía")));
        assertEquals("2023-10-02", fila(raiz(ph), Idioma.t("Venció")));
    }
}
