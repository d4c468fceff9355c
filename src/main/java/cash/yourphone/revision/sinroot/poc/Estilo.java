package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * El aspecto de la app en un solo sitio: tamaños, textos, fondos, botones, filas, la entrada
 * escalonada y el armazón de cada pantalla. Principal delega aquí, así que todas las pantallas
 * comparten la misma paleta y las mismas medidas.
 */
final class Estilo {

    // Paleta (la misma de Principal).
    private static final int PAPEL = 0xFFFFFFFF;
    private static final int TINTA = 0xFF111111;
    private static final int LINEA = 0xFFD8DBDE;
    private static final int VERDE = 0xFF80CC28;
    private static final int GRIS = 0xFF6E7172;

    private Estilo() {}

    /**
     * Converts dp to pixels and rounds. For example, at density 3.0, dp(14) is 42 px.
     */
    static int dp(Context c, float valor) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor,
                c.getResources().getDisplayMetrics()));
    }

    /**
     * Every label comes from here: text size in sp, color, and bold only when asked. The caller
     * adds the view.
     */
    static TextView texto(Context c, String contenido, float sp, int color, boolean negrita) {
        TextView salida = new TextView(c);
        salida.setText(contenido);
        salida.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        salida.setTextColor(color);
        if (negrita) salida.setTypeface(Typeface.DEFAULT_BOLD);
        return salida;
    }

    /**
     * The radius is in dp. A border of 0 means no stroke; any other value draws a 1 dp stroke in
     * that color.
     */
    static GradientDrawable fondo(Context c, int color, int radio, int borde) {
        GradientDrawable forma = new GradientDrawable();
        forma.setColor(color);
        forma.setCornerRadius(dp(c, radio));
        if (borde != 0) forma.setStroke(dp(c, 1), borde);
        return forma;
    }

    /**
     * Full-width button at least 54 dp tall, taller when its text wraps, with 12 dp above, dark
     * bold text at 18 sp. The green background goes without a stroke; any other background gets
     * the light grey line. The button already
     * carries LinearLayout.LayoutParams, so callers may adjust its margins and height in place.
     * A tap first plays the press animation, then runs the listener.
     */
    static Button boton(Context c, String texto, int fondo, View.OnClickListener alClic) {
        Button boton = new Button(c);
        boton.setText(texto);
        boton.setAllCaps(false);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        boton.setTypeface(Typeface.DEFAULT_BOLD);
        boton.setTextColor(TINTA);
        boton.setBackground(fondo(c, fondo, 12, fondo == VERDE ? 0 : LINEA));
        boton.setStateListAnimator(null);
        boton.setOnClickListener(v -> {
            pulsar(v);
            if (alClic != null) alClic.onClick(v);
        });
        boton.setMinHeight(dp(c, 54));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 12);
        boton.setLayoutParams(lp);
        return boton;
    }

    /**
     * Label and value row followed by a 1 dp divider. Null or empty values and a missing
     * container add nothing. The label and value split the width 42/58, and the value text can be
     * selected.
     */
    static void fila(Context c, LinearLayout aDonde, String etiqueta, String valor) {
        if (valor == null || valor.isEmpty() || aDonde == null) return;
        LinearLayout fila = new LinearLayout(c);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setPadding(0, dp(c, 10), 0, dp(c, 10));
        LinearLayout.LayoutParams lpEtiqueta = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.42f);
        fila.addView(texto(c, etiqueta, 15, GRIS, false), lpEtiqueta);
        TextView dato = texto(c, valor, 17, TINTA, true);
        dato.setGravity(Gravity.END);
        dato.setFontFeatureSettings("tnum");
        dato.setTextIsSelectable(true);
        LinearLayout.LayoutParams lpValor = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.58f);
        fila.addView(dato, lpValor);
        aDonde.addView(fila);
        View linea = new View(c);
        linea.setBackgroundColor(LINEA);
        aDonde.addView(linea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)));
    }

    /**
     * Staggers the entry of the group's visible children by 65 ms each, capped at 10 steps. With
     * 14 visible blocks, blocks 10 to 13 all start at 650 ms. Hidden children are skipped and do
     * not advance the counter.
     */
    static void entrada(Activity a, ViewGroup grupo) {
        DecelerateInterpolator freno = new DecelerateInterpolator(2.2f);
        int visibles = 0;
        for (int i = 0; i < grupo.getChildCount(); i++) {
            View bloque = grupo.getChildAt(i);
            if (bloque.getVisibility() != View.VISIBLE) continue;
            bloque.setAlpha(0f);
            bloque.setTranslationY(dp(a, 26));
            bloque.animate().alpha(1f).translationY(0f)
                    .setStartDelay(Math.min(visibles, 10) * 65L)
                    .setDuration(420).setInterpolator(freno).start();
            visibles++;
        }
    }

    /**
     * The root of a screen: vertical, on paper, padded by hand with the system bars' insets, with
     * the window's bars painted in the app's colours.
     */
    static LinearLayout raiz(Activity a) {
        a.getWindow().setStatusBarColor(TINTA);
        a.getWindow().setNavigationBarColor(PAPEL);

        LinearLayout raiz = new LinearLayout(a);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(PAPEL);
        // La raíz se acolcha a mano con los insets del sistema.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            raiz.setOnApplyWindowInsetsListener((vista, insets) -> {
                Insets barras = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                vista.setPadding(barras.left, barras.top, barras.right, barras.bottom);
                return WindowInsets.CONSUMED;
            });
        } else {
            raiz.setFitsSystemWindows(true);
        }
        return raiz;
    }

    /**
     * Sets the activity's content: the dark header of the app with the title, which stays put,
     * and below it a scrolling body with Principal's padding. Returns the body, where the caller
     * adds everything else.
     */
    static LinearLayout pantalla(Activity a, String titulo) {
        LinearLayout raiz = raiz(a);

        // Cabecera oscura: marca en verde y el título de la pantalla.
        LinearLayout cabecera = new LinearLayout(a);
        cabecera.setOrientation(LinearLayout.VERTICAL);
        cabecera.setBackgroundColor(TINTA);
        cabecera.setPadding(dp(a, 20), dp(a, 14), dp(a, 20), dp(a, 14));
        cabecera.addView(texto(a, "YOUR PHONE IS CASH", 13, VERDE, true));
        cabecera.addView(texto(a, titulo, 17, PAPEL, true));
        raiz.addView(cabecera);

        LinearLayout cuerpo = new LinearLayout(a);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(dp(a, 20), dp(a, 16), dp(a, 20), dp(a, 28));
        ScrollView scroll = new ScrollView(a);
        scroll.addView(cuerpo);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        a.setContentView(raiz);
        return cuerpo;
    }

    /**
     * Shrinks the view to 97% in 70 ms, then springs back over 140 ms with a slight overshoot.
     */
    static void pulsar(View vista) {
        vista.animate().scaleX(0.97f).scaleY(0.97f).setDuration(70).withEndAction(() ->
                vista.animate().scaleX(1f).scaleY(1f).setDuration(140)
                        .setInterpolator(new OvershootInterpolator(1.4f)).start())
                .start();
    }
}
