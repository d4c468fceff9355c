package cash.yourphone.revision.sinroot.poc;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;

/**
 * Diálogos legibles: título, mensaje y filas de lista se pintan con los colores
 * de la app en cuanto el diálogo se enlaza a su ventana.
 */
final class Dialogos {

    private Dialogos() {}

    /** Color del título y de las filas de lista. */
    static int colorTexto(Context c) {
        return c.getResources().getColor(R.color.dlg_texto, null);
    }

    /** Color del mensaje. */
    static int colorMensaje(Context c) {
        return c.getResources().getColor(R.color.dlg_texto2, null);
    }

    /** Color del hint de los campos. */
    static int colorHint(Context c) {
        return c.getResources().getColor(R.color.dlg_hint, null);
    }

    /** Builder con el estilo Dialogo y los colores legibles. */
    static AlertDialog.Builder nuevo(Context ctx) {
        return new Legible(ctx);
    }

    /**
     * Envuelve el Window.Callback del diálogo en un proxy que, al recibir
     * onAttachedToWindow, pinta el diálogo.
     */
    private static void pintarAlEnlazar(AlertDialog dlg, Context ctx) {
        Window win = dlg.getWindow();
        if (win == null) return;
        Window.Callback base = win.getCallback();
        if (base == null) return; // sin callback no hay a qué engancharse
        final int color = colorTexto(ctx);
        final int colorMensaje = colorMensaje(ctx);
        // getIdentifier returns 0 when the framework has no such id; pintarVistas then skips the
        // title or the list.
        final int idTitulo = ctx.getResources().getIdentifier("alertTitle", "id", "android");
        final int idSel = ctx.getResources().getIdentifier("select_dialog_listview", "id", "android");
        // The proxy forwards every Window.Callback call to the original callback first. Painting
        // therefore runs after the dialog's own onAttachedToWindow, when its views exist.
        win.setCallback((Window.Callback) java.lang.reflect.Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (p, m, a) -> {
                    Object r;
                    try {
                        r = m.invoke(base, a);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Se relanza la excepción original del callback
                        throw e.getCause() != null ? e.getCause() : e;
                    }
                    if ("onAttachedToWindow".equals(m.getName())) {
                        pintar(dlg, idTitulo, idSel, color, colorMensaje);
                    }
                    return r;
                }));
    }

    /**
     * Pinta el diálogo y lo repinta en cada global layout, porque las listas
     * reciclan sus filas. El oyente se quita al desenlazarse la vista.
     */
    private static void pintar(AlertDialog dlg, int idTitulo, int idSel, int color, int colorMensaje) {
        View root = dlg.getWindow().getDecorView();
        pintarVistas(root, idTitulo, idSel, color, colorMensaje);
        ViewTreeObserver.OnGlobalLayoutListener oyente =
                () -> pintarVistas(root, idTitulo, idSel, color, colorMensaje);
        // List rows appear or are recycled after the first paint, so this listener repaints on
        // every layout pass while the decor view is attached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(oyente);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                ViewTreeObserver obs = v.getViewTreeObserver();
                // Removing from a dead observer throws, hence the isAlive check. This attach
                // listener also removes itself so it fires only once.
                if (obs.isAlive()) obs.removeOnGlobalLayoutListener(oyente);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    private static void pintarVistas(View root, int idTitulo, int idSel, int color, int colorMensaje) {
        View titulo = idTitulo != 0 ? root.findViewById(idTitulo) : null;
        if (titulo instanceof TextView) ((TextView) titulo).setTextColor(color);
        View mensaje = root.findViewById(android.R.id.message);
        if (mensaje instanceof TextView) ((TextView) mensaje).setTextColor(colorMensaje);
        View sel = idSel != 0 ? root.findViewById(idSel) : null;
        if (sel instanceof AbsListView) {
            android.view.ViewGroup lista = (android.view.ViewGroup) sel;
            for (int i = 0; i < lista.getChildCount(); ++i) pintarElemento(lista.getChildAt(i), color);
        }
    }

    /**
     * Recurses into nested groups so that rows with their own layouts get every TextView coloured,
     * not just the top one.
     */
    private static void pintarElemento(View v, int color) {
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
        else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) pintarElemento(g.getChildAt(i), color);
        }
    }

    /** Builder con el estilo Dialogo que pinta sus diálogos al crearlos. */
    private static final class Legible extends AlertDialog.Builder {
        private final Context ctx;
        Legible(Context ctx) {
            super(ctx, R.style.Dialogo);
            this.ctx = ctx;
        }
        @Override public AlertDialog create() {
            AlertDialog dlg = super.create();
            // create() returns before show() attaches the window, so the wrapped callback is in
            // place to see onAttachedToWindow.
            pintarAlEnlazar(dlg, ctx);
            return dlg;
        }
    }
}
