package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;

/** "Información avanzada": Principal's button opens PantallaAvanzada with what Avanzada holds. */
@RunWith(RobolectricTestRunner.class)
public class AvanzadaTest {

    /** The one selectable text of PantallaAvanzada. */
    private static TextView texto(View v) {
        if (v instanceof TextView && ((TextView) v).isTextSelectable()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = texto(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Toca "Información avanzada" en Principal y abre la pantalla que pide. */
    private static PantallaAvanzada abrir(Principal p) {
        Pruebas.tocar(p.getWindow().getDecorView(), Idioma.t("Información avanzada"));
        return Pruebas.siguiente(p, PantallaAvanzada.class).get();
    }

    @Test
    public void informacionAvanzadaDesdePrincipal() {
        Entorno.preparar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();

        // Antes de leer: solo el título y el registro de la sesión, que empieza con la versión.
        PantallaAvanzada vacia = abrir(p);
        assertTrue(Pruebas.textos(vacia.getWindow().getDecorView()).contains(Idioma.t("Información avanzada")));
        String registro = Avanzada.registro();
        assertTrue(registro, registro.startsWith("Prueba sin root, versión 1.4."));
        assertEquals(registro, texto(vacia.getWindow().getDecorView()).getText().toString());
    }
}
