package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * El selector del grado físico: pide la lista de grados de la cuenta en segundo plano, la pinta
 * como filas para tocar, marca la elegida y, si la lista no llega, ofrece reintentar. El estado
 * queda en el Grado.Selector devuelto, que el llamador consulta al confirmar.
 */
final class DialogoGrado {

    private DialogoGrado() {}

    private static final int TINTA = 0xFF111111;
    private static final int GRIS = 0xFF6E7172;
    private static final int ROJO = 0xFFE02020;
    private static final int VERDE = 0xFF80CC28;
    private static final int CLARO = 0xFFF4F5F6;
    private static final int LINEA = 0xFFD8DBDE;

    /**
     * Monta el selector dentro de contenedor. categoria: "iphone" o "samsung", la marca de la que
     * se piden los grados. conTitulo y alElegir no se usan: Ficha, dentro de un diálogo con su
     * título, pasa false y null.
     */
    static Grado.Selector montar(Activity a, LinearLayout contenedor, String categoria,
                                 boolean conTitulo, Runnable alElegir) {
        Grado.Selector selector = new Grado.Selector();
        LinearLayout lista = new LinearLayout(a);
        lista.setOrientation(LinearLayout.VERTICAL);
        contenedor.addView(lista, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cargar(a, lista, categoria, selector);
        return selector;
    }

    // La red va en un hilo; el resultado se pinta en el hilo principal.
    private static void cargar(Activity a, LinearLayout lista, String categoria,
                               Grado.Selector selector) {
        lista.removeAllViews();
        lista.addView(Estilo.texto(a, Idioma.t("Cargando grados…"), 15f, GRIS, false));
        Cuenta cuenta = new Cuenta(a);
        new Thread(() -> {
            List<Grado.Opcion> opciones;
            try {
                opciones = Grado.leerLista(Json.mapa(cuenta.grados(categoria)));
            } catch (Exception e) {
                opciones = null;
            }
            final List<Grado.Opcion> leidas = opciones;
            a.runOnUiThread(() -> {
                if (leidas == null) selector.fallar();
                else selector.cargar(leidas);
                pintar(a, lista, categoria, selector);
            });
        }, "grados").start();
    }

    private static void pintar(Activity a, LinearLayout lista, String categoria,
                               Grado.Selector selector) {
        lista.removeAllViews();
        // An empty list also counts as a failure in the selector, so both paths offer the retry.
        if (selector.fallo()) {
            lista.addView(Estilo.texto(a, Idioma.t("No se pudieron cargar los grados de tu cuenta."), 15f, ROJO, true));
            lista.addView(Estilo.boton(a, Idioma.t("Reintentar"), CLARO, v -> {
                selector.reintentar();
                cargar(a, lista, categoria, selector);
            }));
            return;
        }
        for (Grado.Opcion opcion : selector.lista()) {
            boolean elegida = opcion.clave.equals(selector.elegida());
            TextView fila = Estilo.texto(a, (elegida ? "✓  " : "") + opcion.nombre, 17f, TINTA, elegida);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setMinHeight(Estilo.dp(a, 48));
            fila.setPadding(Estilo.dp(a, 14), Estilo.dp(a, 10), Estilo.dp(a, 14), Estilo.dp(a, 10));
            fila.setBackground(Estilo.fondo(a, elegida ? VERDE : CLARO, 12, elegida ? 0 : LINEA));
            fila.setOnClickListener(v -> {
                if (!selector.elegir(opcion.clave)) return;
                pintar(a, lista, categoria, selector);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Estilo.dp(a, 8);
            lista.addView(fila, lp);
        }
    }
}
