package cash.yourphone.revision.sinroot.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Ayudas comunes de las pruebas: esperas acotadas, textos en pantalla y una sesión real. */
final class Pruebas {

    private Pruebas() {}

    /** Espera hasta 20 s a que se cumpla la condición, corriendo el hilo principal; si no, falla. */
    static void esperar(BooleanSupplier condicion) {
        esperar(condicion, 20_000);
    }

    /** Igual que esperar(condicion), con un tope en milisegundos. */
    static void esperar(BooleanSupplier condicion, long topeMs) {
        long fin = System.nanoTime() + topeMs * 1_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean()) return;
            if (System.nanoTime() > fin) throw new AssertionError("No se cumplió en " + topeMs + " ms");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Igual que esperar(condicion), con el reloj del hilo principal andando 50 ms por vuelta. */
    static void esperarConReloj(BooleanSupplier condicion) {
        esperar(() -> {
            if (condicion.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condicion.getAsBoolean();
        });
    }

    /** Textos de los TextView visibles bajo v (Button incluido), en orden de la vista. */
    static List<String> textos(View v) {
        List<String> t = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return t;
        if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) t.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return t;
    }

    /** La vista visible bajo raiz cuyo texto es exactamente texto, o null. */
    static View vista(View raiz, String texto) {
        if (raiz.getVisibility() != View.VISIBLE) return null;
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().equals(texto)) return raiz;
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                View v = vista(((ViewGroup) raiz).getChildAt(i), texto);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** La primera vista de esa clase bajo raiz (visible o no), en orden de la vista, o null. */
    static <T extends View> T primera(View raiz, Class<T> clase) {
        if (clase.isInstance(raiz)) return clase.cast(raiz);
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                T v = primera(((ViewGroup) raiz).getChildAt(i), clase);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Toca la vista con ese texto bajo raiz, o su primer ancestro que atienda toques (una fila
     * entera), y corre el hilo principal; falla si el texto no está.
     */
    static void tocar(View raiz, String texto) {
        ShadowLooper.idleMainLooper();
        View v = vista(raiz, texto);
        if (v == null) throw new AssertionError("No está \"" + texto + "\" en " + textos(raiz));
        while (!v.isClickable() && v != raiz && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** El último diálogo abierto si sigue a la vista, o null. */
    static Dialog dialogo() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** El último AlertDialog a la vista que muestra ese texto, o null. */
    static AlertDialog dialogoCon(String texto) {
        ShadowLooper.idleMainLooper();
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--) {
            Dialog d = l.get(i);
            if (d.isShowing() && d instanceof AlertDialog
                    && textos(d.getWindow().getDecorView()).contains(texto)) return (AlertDialog) d;
        }
        return null;
    }

    /** Textos del último diálogo a la vista (título, mensaje, cuerpo y botones); vacío si no hay. */
    static List<String> textosDialogo() {
        Dialog d = dialogo();
        return d == null ? new ArrayList<>() : textos(d.getWindow().getDecorView());
    }

    /** Toca el botón (AlertDialog.BUTTON_POSITIVE / NEGATIVE / NEUTRAL) del último diálogo. */
    static void tocarBoton(int cual) {
        Dialog d = dialogo();
        if (!(d instanceof AlertDialog)) throw new AssertionError("No hay diálogo a la vista");
        ((AlertDialog) d).getButton(cual).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** La pantalla que la Activity acaba de pedir, abierta con su Intent y ya en marcha; falla si no pidió esa. */
    static <T extends Activity> ActivityController<T> siguiente(Activity desde, Class<T> cls) {
        Intent i = Shadows.shadowOf(desde).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** El próximo Intent ACTION_VIEW (navegador) que lanzó la Activity, saltando los demás; o null. */
    static Intent navegador(Activity a) {
        Intent i;
        while ((i = Shadows.shadowOf(a).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * Abre una página como lo haría el navegador (GET) y da su status HTTP. Con el authorize_url
     * del suplente, abrirla aprueba la vinculación.
     */
    static int abrir(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = c.getResponseCode();
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null) try (InputStream x = in) { x.readAllBytes(); }
                return status;
            } finally { c.disconnect(); }
        } catch (java.io.IOException e) {
            throw new AssertionError("No se pudo abrir " + url + ": " + e, e);
        }
    }

    /**
     * Vincula la cuenta del suplente por el camino real de Cuenta (iniciar, abrir la página que
     * aprueba, canjear hasta que entra) y devuelve la Cuenta con sesión. Necesita
     * suplentes.Entorno.preparar() antes.
     */
    static Cuenta conSesion(Context ctx) {
        Cuenta cuenta = new Cuenta(ctx);
        try {
            Cuenta.Inicio inicio = cuenta.iniciar();
            if (abrir(inicio.url) != 200) throw new AssertionError("La página no aprobó la vinculación");
            long fin = System.nanoTime() + 20_000_000_000L;
            while (!cuenta.canjear(inicio)) {
                if (System.nanoTime() > fin) throw new AssertionError("El canje no terminó");
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError("No se pudo vincular: " + e, e);
        }
        if (!cuenta.conSesion()) throw new AssertionError("Sin sesión tras el canje");
        return cuenta;
    }
}
