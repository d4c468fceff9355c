/*
 * Opens Principal in a freshly prepared environment and checks that a new user sees the sign-in,
 * Historial, IMEI check, batch reception and read buttons, each looked up through Idioma.t.
 */
package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;

/** The start: Principal as a new user sees it on opening the app. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void principalMuestraCuentaAccesosYLeer() {
        Entorno.preparar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        List<String> t = Pruebas.textos(p.getWindow().getDecorView());
        // The first assertion's message prints every text found, so a missing button shows what
        // the screen held instead.
        assertTrue(t.toString(), t.contains(Idioma.t("Iniciar sesión con tu cuenta del SaaS")));
        assertTrue(t.contains(Idioma.t("Historial")));
        assertTrue(t.contains(Idioma.t("Chequear IMEI")));
        assertTrue(t.contains(Idioma.t("Recepción en lote")));
        assertTrue(t.contains(Idioma.t("LEER IPHONE")));
    }
}
