package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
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

        // Una lectura, escrita como la escribe Principal: los valores vacíos no llegan a la
        // pantalla (un tramo vacío la haría fallar) y el registro va al final.
        Avanzada.Seccion alm = Avanzada.seccion("Almacenamiento", null);
        Avanzada.fila(alm, "Total", "128 GB");
        Avanzada.fila(alm, "Libre", "");
        Avanzada.fila(alm, "Sistema", null);
        Avanzada.fila(Avanzada.seccion("Estado", "Con código de bloqueo"), "Zona horaria", "America/Lima");
        Avanzada.nota("");
        Avanzada.nota("41 campos leídos de lockdownd, sin root.");
        Avanzada.log("fin");
        TextView t = texto(abrir(p).getWindow().getDecorView());
        assertEquals("Almacenamiento\nTotal: 128 GB\n\nEstado  Con código de bloqueo\nZona horaria: America/Lima\n"
                + "\n41 campos leídos de lockdownd, sin root.\n\n" + registro + "\nfin", t.getText().toString());

        // Una lectura nueva borra secciones y notas; el registro sigue.
        Avanzada.limpiarLectura();
        assertEquals(registro + "\nfin", texto(abrir(p).getWindow().getDecorView()).getText().toString());
    }

    /** Json.mapa, on which Saldo, Samsung, Apple and Grado read the server's answers. */
    @Test
    public void jsonMapaProfundoConservaNulos() throws Exception {
        Map<String, Object> m = Json.mapa(new JSONObject(
                "{\"b\":1,\"a\":{\"x\":null,\"y\":[1,{\"z\":\"t\"},null]},\"c\":null}"));
        assertEquals(Arrays.asList("b", "a", "c"), List.copyOf(m.keySet()));
        assertTrue(m.containsKey("c"));
        assertNull(m.get("c"));
        Map<?, ?> a = (Map<?, ?>) m.get("a");
        assertTrue(a.containsKey("x"));
        List<?> y = (List<?>) a.get("y");
        assertEquals(3, y.size());
        assertEquals("t", ((Map<?, ?>) y.get(1)).get("z"));
        assertNull(y.get(2));
        assertNull(Json.mapa(null));
        assertTrue(Json.textos(null).isEmpty());
        assertEquals("", Json.textos(new JSONObject("{\"k\":null}")).get("k"));
    }
}
