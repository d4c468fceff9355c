package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import suplentes.Entorno;

/** The start: Principal as a new user sees it on opening the app. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    static List<String> textos(View v) {
        List<String> t = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return t;
        if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) t.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return t;
    }

    @Test
    public void principalMuestraCuentaAccesosYLeer() {
        Entorno.preparar();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        List<String> t = textos(p.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains(Idioma.t("Iniciar sesión con tu cuenta del SaaS")));
        assertTrue(t.contains(Idioma.t("Historial")));
        assertTrue(t.contains(Idioma.t("Chequear IMEI")));
        assertTrue(t.contains(Idioma.t("Recepción en lote")));
        assertTrue(t.contains(Idioma.t("LEER IPHONE")));
    }
}
