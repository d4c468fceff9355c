/*
 * The app's start on this machine: Principal opened in Robolectric with the stand-ins of stubs/
 * running, as a new user sees it. Prints the texts on the screen and saves a picture of it in
 * target/principal.png. Run by the README's start command, not by the test run.
 */
package suplentes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cash.yourphone.revision.sinroot.poc.Principal;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Entorno.preparar();
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        ShadowLooper.idleMainLooper();
        View raiz = principal.getWindow().getDecorView();
        imprimir(raiz);
        Bitmap foto = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(foto));
        try (FileOutputStream salida = new FileOutputStream("target/principal.png")) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Picture: target/principal.png");
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) imprimir(g.getChildAt(i));
        }
    }
}
