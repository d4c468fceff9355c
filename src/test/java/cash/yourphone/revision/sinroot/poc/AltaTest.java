/*
 * Tests turning a saved record into an inventory registration. Alta.campos maps the record to
 * fields and rejects bad data with an IllegalArgumentException. Alta.enviar sends the registration
 * to the account held by Revisor and writes the outcome back into the record in Historial: pending
 * without a session, rejected with bad data, "registrado", or "ya_estaba" when the phone is
 * already listed. Records are saved with guardarLectura and then given a purchase with anotar, so
 * enviar reads them as the app stores them. Revisor.reiniciar empties the account between tests.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;
import suplentes.Revisor;

/** The rules of a registration in the account's inventory (Alta, AltaRepetida, Grado). */
@RunWith(RobolectricTestRunner.class)
public class AltaTest {

    private Application app;
    private Historial h;

    /**
     * Each test gets a fresh application, an emptied account and its own Historial over that
     * application.
     */
    @Before
    public void preparar() {
        app = Entorno.preparar();
        Revisor.reiniciar();
        h = new Historial(app);
    }

    /** A USB reading as Principal saves it. */
    private static JSONObject usb() throws Exception {
        return new JSONObject().put("Modelo", "iPhone 13 Pro").put("Identificador", "iPhone14,2")
                .put("Capacidad", "128 GB").put("Serie", "F4GXK1ABHG7K").put("IMEI", "353910112345676")
                .put("iCloud", "Desactivado").put("Salud", "88%").put("Ciclos", "412");
    }

    /** A saved record bought at that price and grade (as Ficha.guardarCompra leaves it). */
    private JSONObject comprada(JSONObject datos, String fecha, String precio, String grado) throws Exception {
        // guardarLectura returns the saved record with its "clave"; anotar stores the purchase
        // under "compra" and returns the updated record, which is what enviar is given.
        String clave = h.guardarLectura(datos).optString("clave");
        JSONObject compra = new JSONObject().put("compro", true).put("fecha", fecha).put("precio", precio);
        // A null grade leaves "grado" out, as a purchase saved without a grade would be.
        if (grado != null) compra.put("grado", grado);
        return h.anotar(clave, "compra", compra);
    }

    private static void rechaza(JSONObject ficha, String mensaje) {
        // Passes only if campos throws IllegalArgumentException with exactly this message;
        // returning normally fails the test.
        try { Alta.campos(ficha, "rv0123456789"); fail(mensaje); }
        catch (IllegalArgumentException e) { assertEquals(mensaje, e.getMessage()); }
    }

    private static JSONObject ficha(JSONObject datos, String grado) throws Exception {
        // Builds a record by hand with the fixed key "x", for campos alone, without going through
        // Historial.
        return new JSONObject().put("clave", "x").put("datos", datos).put("compra", new JSONObject()
                .put("compro", true).put("fecha", "2025-05-06 11:12").put("precio", "$1,299.50").put("grado", grado));
    }

    @Test
    public void camposDelAltaYLoQueRechazan() throws Exception {
        // Worked mapping: "$1,299.50" becomes "1299.50" without the symbol or thousands separator,
        // "2025-05-06 11:12" keeps only the date, and "128 GB" becomes "128".
        Map<String, String> c = Alta.campos(ficha(usb(), "b"), "rv0123456789");
        assertEquals("353910112345676", c.get("imei"));
        assertEquals("F4GXK1ABHG7K", c.get("serial"));
        assertEquals("iPhone 13 Pro", c.get("model"));
        assertEquals("128", c.get("capacity_gb"));
        assertEquals("1299.50", c.get("purchase_price"));
        assertEquals("2025-05-06", c.get("purchase_date"));
        assertEquals("b", c.get("grade"));
        // An IMEI cut to 8 digits is treated as no IMEI at all.
        rechaza(ficha(usb().put("IMEI", "35391011"), "b"), "Sin IMEI: no se puede dar de alta.");
        rechaza(ficha(usb().put("Modelo", "Pixel 8").put("Identificador", "x"), "b"), "Modelo no reconocido.");
        rechaza(ficha(usb().put("Capacidad", "45 GB"), "b"), "No se sabe la capacidad.");
        // "b" is accepted as a grade above, while "B+" counts as no grade.
        rechaza(ficha(usb(), "B+"), "Falta el grado del equipo.");
        // An Apple record from an IMEI check: by its serial, with the brand and no model.
        Map<String, String> ipad = Alta.campos(ficha(Json.aJson(Apple.datosFicha("FH9QW8ER7T6Y", null)), "a"), "rv0123456789");
        assertEquals("FH9QW8ER7T6Y", ipad.get("imei"));
        assertEquals("apple", ipad.get("brand"));
        assertFalse(ipad.containsKey("model") || ipad.containsKey("capacity_gb"));

        // Without a session nothing is rejected: the record stays pending.
        JSONObject mala = comprada(usb().put("Modelo", "Pixel 8").put("Identificador", "x"), Historial.ahora(), "$440", "b");
        // A Cuenta with no session is not asked to validate anything, so the bad model stays
        // pending with a sign-in message.
        Alta.enviar(new Cuenta(app), h, mala);
        assertEquals(Idioma.t("No se registró en el inventario: ") + Idioma.t("Inicia sesión con tu cuenta para registrar en el inventario."),
                Alta.texto(h.buscar(mala.optString("clave")).optJSONObject("inventario")));
        assertTrue(Alta.pendiente(h.buscar(mala.optString("clave"))));
        // With one, the bad model is rejected data to correct, and nothing reaches the account.
        Alta.enviar(Pruebas.conSesion(app), h, mala);
        JSONObject rechazada = h.buscar(mala.optString("clave"));
        assertTrue(Alta.rechazada(rechazada));
        // With a session, the rejection text is the prefix, the error message with its final
        // period removed, and a hint to correct it in COMPRA Y COSTO.
        assertEquals(Idioma.t("No se registró en el inventario: ") + Idioma.t("Modelo no reconocido.").replaceFirst("\\.$", "")
                + Idioma.t(". Corrige el dato desde COMPRA Y COSTO."), Alta.texto(rechazada.optJSONObject("inventario")));
        assertTrue(Revisor.estado().inventario.isEmpty());
    }

    @Test
    public void altaRepetidaDeUnEquipoQueYaEstaConservaLoDeLaCuenta() throws Exception {
        Cuenta cuenta = Pruebas.conSesion(app);
        // A USB reading with its diagnostic (as Principal annotates it): the reading travels with the alta.
        JSONObject leida = comprada(usb(), "2025-05-06 11:12", "$440", "b");
        // The review key ties the diagnostic to the registration: after a successful send, Revisor
        // maps it to the new inventory id.
        String review = Lectura.nuevaClave();
        h.anotar(leida.getString("clave"), "diagnostico", new JSONObject().put("mdm_estado", "no")
                .put("supervisado", false).put("perfiles", 0).put("review_key", review).put("reviewed_at", Lectura.ahoraUtc()));
        // An account without the inventory module registers nothing.
        assertEquals(Idioma.t("No se registró en el inventario: ") + Idioma.t("Tu cuenta no tiene el módulo de inventario (Flipping)."),
                Alta.texto(Alta.enviar(cuenta, h, h.buscar(leida.getString("clave")))));
        assertTrue(Revisor.estado().inventario.isEmpty());
        Revisor.estado().modulo = true;
        JSONObject primera = Alta.enviar(cuenta, h, h.buscar(leida.getString("clave")));
        assertEquals("registrado", primera.getString("estado"));
        assertEquals("enviada", h.buscar(leida.getString("clave")).getJSONObject("lectura_envio").getString("estado"));
        assertEquals(primera.getLong("id"), (long) Revisor.estado().revisiones.get(review));
        // The same phone, checked by IMEI on another day, "bought" again at another price and grade.
        JSONObject otra = comprada(Json.aJson(Apple.datosFicha("353910112345676", null)), "2025-06-01 09:00", "$500", "a");
        JSONObject inv = Alta.enviar(cuenta, h, otra);
        assertEquals("ya_estaba", inv.getString("estado"));
        assertEquals(primera.getLong("id"), inv.getLong("id"));
        assertEquals(1, Revisor.estado().inventario.size());
        Revisor.Articulo a = Revisor.estado().inventario.get(inv.getLong("id"));
        // The account keeps its first price and grade, so the second purchase changes nothing
        // there.
        assertEquals("440.00", a.precio);
        assertEquals("b", a.grado);
        // The record takes the account's price, date and model; the text says nothing changed.
        JSONObject f = h.buscar(otra.getString("clave"));
        // The local record is overwritten with the account's price, date and model, and "costo"
        // follows the price.
        assertEquals("$440", f.getJSONObject("compra").getString("precio"));
        assertEquals("2025-05-06", f.getJSONObject("compra").getString("fecha"));
        assertEquals("$440", f.getString("costo"));
        assertEquals("iPhone 13 Pro", f.getJSONObject("datos").getString("Modelo"));
        assertEquals(Idioma.t("Ya estaba en el inventario") + " (#" + a.id + ") · iPhone 13 Pro 128 GB · " + Idioma.t("Grado: ")
                + "B · Muy buen estado. " + Idioma.t("Ya estaba en tu inventario con este grado: no se cambia desde la app.")
                + " " + Idioma.t("El precio y la fecha no se cambiaron; para corregirlos, edítalo en el SaaS."), Alta.texto(inv));
    }

    @Test
    public void altaSamsungTomaModeloYCapacidadDeLaCuenta() throws Exception {
        Revisor.estado().modulo = true;
        // A Samsung IMEI check gives no model or capacity; a successful registration fills both in
        // the record from the account.
        JSONObject f = comprada(Json.aJson(Samsung.datosFicha("354338123456705", null)), Historial.ahora(), "$300", "c");
        assertEquals("registrado", Alta.enviar(Pruebas.conSesion(app), h, f).getString("estado"));
        JSONObject d = h.buscar(f.getString("clave")).getJSONObject("datos");
        assertEquals("Samsung Galaxy S23 Ultra", d.getString("Modelo"));
        assertEquals("256 GB", d.getString("Capacidad"));
    }
}
