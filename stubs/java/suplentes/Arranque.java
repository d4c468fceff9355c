/*
 * The app's start on this machine: Principal opened in Robolectric with the stand-ins of stubs/
 * running, as a new user sees it. Prints the texts on the screen and saves a picture of it in
 * target/principal.png. With -Dsuplentes.iphone=conectado the iPhone of stubs/telefono is attached
 * first (suplentes.Usb), LEER IPHONE is tapped and the start waits for the reading to end; the
 * picture then holds the whole scrolled screen, results included. Run by the README's start
 * command, not by the test run.
 */
package suplentes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import cash.yourphone.revision.sinroot.poc.Principal;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi", shadows = {Usb.Gestor.class, Usb.Conexion.class})
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Entorno.preparar();
        boolean iphone = "conectado".equals(System.getProperty("suplentes.iphone"));
        if (iphone) Usb.conectar();
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        ShadowLooper.idleMainLooper();
        View raiz = principal.getWindow().getDecorView();
        if (iphone) {
            leerIphone(principal);
            raiz = desplazable(raiz).getChildAt(0);
        }
        imprimir(raiz);
        Bitmap foto = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        foto.eraseColor(0xFFFFFFFF);
        raiz.draw(new Canvas(foto));
        try (FileOutputStream salida = new FileOutputStream("target/principal.png")) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Picture: target/principal.png");
    }

    /** Toca LEER IPHONE y espera (hasta 3 min) al final de la lectura: el botón cambia de texto. */
    private static void leerIphone(Principal principal) throws Exception {
        Field campo = Principal.class.getDeclaredField("boton");
        campo.setAccessible(true);
        Button boton = (Button) campo.get(principal);
        String antes = boton.getText().toString();
        boton.performClick();
        for (int i = 0; i < 3600 && antes.contentEquals(boton.getText()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Las animaciones de los resultados (porcentajes, entrada) terminan.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static ScrollView desplazable(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScrollView s = desplazable(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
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
