/*
 * Shows the history of read devices in two tabs: records stored on this phone, read from Historial
 * and filtered by a search box, and the account's IMEI queries, loaded page by page on background
 * threads through Cuenta. Tapping a local card opens a detail view that replaces the whole body.
 * The field abierta records which record is open, so the back key and late background callbacks
 * can tell whether that view is still showing. The detail view first draws its table from local
 * data. cargarDeCuenta then fetches the inventory label and redraws the title and table only if
 * the same record is still open. Every switch between views clears cuerpo and rebuilds it; Fluida
 * wraps the status chips into rows.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Historial de equipos leídos.
 *
 * Dos pestañas: lo guardado en este teléfono y las consultas de IMEI de la
 * cuenta.
 */
public class PantallaHistorial extends Activity {
    /**
     * Created in onCreate before the first listar, so every drawing method can read it.
     */
    private Historial historial;
    /**
     * cuerpo is the screen container from Estilo.pantalla, and every mode clears and refills it.
     * lista holds only the local cards and is refilled by rellenar.
     */
    private LinearLayout cuerpo, lista;
    /**
     * Replaced on each listar, so the search text resets whenever the list is rebuilt.
     */
    private EditText buscar;
    // La ficha abierta, o null si se ve la lista.
    private JSONObject abierta;
    /**
     * Language code in use when the views were built; onResume compares it with the current one.
     */
    private String idiomaMostrado;

    @Override protected void onResume() {
        super.onResume();
        // If the language changed while another screen was in front, recreate rebuilds every text,
        // and onCreate stores the new code.
        if (!Idioma.actual().equals(idiomaMostrado)) recreate();
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Must run before any Idioma.t call below, including the screen title.
        Idioma.init(this);
        idiomaMostrado = Idioma.actual();
        historial = new Historial(this);
        cuerpo = Estilo.pantalla(this, Idioma.t("Historial de equipos"));
        // The list is drawn first, so the screen has content even when the key below finds no
        // record.
        listar();

        // Con una clave en el intent se entra directa a la ficha del equipo.
        String clave = getIntent() == null ? null : getIntent().getStringExtra("clave");
        // The check on s keeps a recreation, for example after a language change, from reopening
        // the record; the recreated screen shows the list. An unknown key leaves the list in
        // place.
        if (clave != null && !clave.isEmpty() && s == null) {
            JSONObject f = historial.buscar(clave);
            if (f != null) abrir(f);
        }
    }

    @Override public void onBackPressed() {
        // Back from a detail returns to the local list instead of closing. On the account tab
        // abierta is already null, so back closes the screen.
        if (abierta != null) { abierta = null; listar(); } else super.onBackPressed();
    }

    /**
     * The active tab gets dark text on green and the inactive one grey. A tap runs alTocar, which
     * rebuilds the whole body, including this row of tabs.
     */
    private TextView pestana(String txt, boolean activa, Runnable alTocar) {
        TextView t = Estilo.texto(this, txt, 15, activa ? 0xFF111111 : 0xFF6E7172, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Estilo.dp(this, 10), 0, Estilo.dp(this, 10));
        t.setBackground(Estilo.fondo(this, activa ? 0xFF80CC28 : 0xFFF4F5F6, 12, 0));
        t.setOnClickListener(v -> alTocar.run());
        return t;
    }

    /**
     * When equiposEnTelefono is true the left tab is marked active. Both tabs have zero width and
     * weight 1, so they split the row equally. The margin on the right tab alone makes the 8dp gap
     * between them.
     */
    private void pestanas(boolean equiposEnTelefono) {
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.addView(pestana(Idioma.t("En este teléfono"), equiposEnTelefono, this::listar),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams der = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        der.leftMargin = Estilo.dp(this, 8);
        fila.addView(pestana(Idioma.t("Consultas de la cuenta"), !equiposEnTelefono, this::listarCuenta), der);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Estilo.dp(this, 12);
        cuerpo.addView(fila, lp);
    }

    /** Pestaña de la cuenta: las consultas de IMEI del negocio, pedidas por
     *  páginas con un cursor. */
    private void listarCuenta() {
        // Clearing abierta here also stops a pending cargarDeCuenta callback from redrawing a
        // detail over this tab.
        cuerpo.removeAllViews();
        abierta = null;
        pestanas(false);
        Cuenta c = new Cuenta(this);
        // Without a session only the message is shown and no request is made.
        if (!c.conSesion()) {
            cuerpo.addView(Estilo.texto(this, Idioma.t("Necesitas una cuenta para ver las consultas de IMEI de tu negocio. Iníciala en Configuración."), 16, 0xFF6E7172, false));
            return;
        }
        LinearLayout lst = new LinearLayout(this);
        lst.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lst);
        // Cursor 0 asks for the first page.
        cargarCuenta(c, lst, 0);
    }

    /** @param cursor 0 para la primera página; si no, el que devolvió la
     *                página anterior. */
    private void cargarCuenta(Cuenta c, LinearLayout lst, long cursor) {
        // The loading notice is added before the thread starts, and both the success path and the
        // failure path remove it on the UI thread.
        TextView aviso = Estilo.texto(this, Idioma.t("Cargando consultas de la cuenta…"), 15, 0xFF6E7172, false);
        lst.addView(aviso);
        new Thread(() -> {
            try {
                // Runs on the worker thread; views are touched only inside runOnUiThread.
                JSONObject r = c.listar(cursor);
                runOnUiThread(() -> {
                    lst.removeView(aviso);
                    JSONArray filas = r.optJSONArray("informes");
                    // The empty message appears only for the first page; an empty later page adds
                    // nothing.
                    if ((filas == null || filas.length() == 0) && cursor == 0)
                        lst.addView(Estilo.texto(this, Idioma.t("La cuenta todavía no tiene consultas de IMEI."), 16, 0xFF6E7172, false));
                    if (filas != null)
                        for (int i = 0; i < filas.length(); i++)
                            lst.addView(tarjetaCuenta(filas.optJSONObject(i)));
                    // Si hay más páginas, un botón pide la siguiente.
                    if (!r.isNull("cursor_siguiente")) {
                        // isNull is true when the key is missing or JSON null, and either ends the
                        // paging. For example, a page with cursor_siguiente 40 adds a button that
                        // calls cargarCuenta with 40.
                        long siguiente = r.optLong("cursor_siguiente", 0);
                        TextView mas = Estilo.texto(this, Idioma.t("Cargar más"), 16, 0xFF111111, true);
                        mas.setPadding(0, Estilo.dp(this, 14), 0, Estilo.dp(this, 6));
                        // The button removes itself before loading, so there is at most one at the
                        // end of the list. lst is not cleared, so each new page appends below the
                        // rows already shown.
                        mas.setOnClickListener(q -> { lst.removeView(mas); cargarCuenta(c, lst, siguiente); });
                        lst.addView(mas);
                    }
                });
            } catch (Exception e) {
                // On failure the pages already loaded stay and the error line is appended after
                // them.
                runOnUiThread(() -> {
                    lst.removeView(aviso);
                    lst.addView(Estilo.texto(this, Idioma.t("No se pudieron cargar las consultas de la cuenta."), 16, 0xFFE02020, true));
                });
            }
        }, "consultas-cuenta").start();
    }

    /** Una tarjeta por consulta: IMEI, modelo, fecha y origen. Al tocarla se
     *  despliegan todos los campos de la consulta. */
    private LinearLayout tarjetaCuenta(JSONObject f) {
        // f can be null when the array entry is not an object, so every field read is guarded to
        // an empty string.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 12), Estilo.dp(this, 16), Estilo.dp(this, 12));
        card.setBackground(Estilo.fondo(this, 0xFFFFFFFF, 14, 0xFFD8DBDE));
        JSONObject campos = f == null ? null : f.optJSONObject("campos");
        // Prefers "Model Description", then "Model"; when both are missing no model line is added.
        String modelo = campos == null ? "" : campos.optString("Model Description", campos.optString("Model", ""));
        card.addView(Estilo.texto(this, Idioma.t("IMEI ") + (f == null ? "" : f.optString("imei")), 17, 0xFF111111, true));
        if (!modelo.isEmpty()) card.addView(Estilo.texto(this, modelo, 14, 0xFF6E7172, false));
        // Origin "revisor" shows "desde el revisor"; any other value, including empty, shows
        // "desde el SaaS".
        card.addView(Estilo.texto(this,
                (f == null ? "" : f.optString("fecha")) + "  ·  " + Idioma.t("revisor".equals(f == null ? "" : f.optString("origen")) ? "desde el revisor" : "desde el SaaS"),
                13, 0xFF6E7172, false));
        LinearLayout tabla = new LinearLayout(this);
        tabla.setOrientation(LinearLayout.VERTICAL);
        // The field table starts hidden, and a tap on the card toggles it.
        tabla.setVisibility(View.GONE);
        if (campos != null) {
            // Rows follow the key order of the JSONObject iterator.
            Iterator<String> it = campos.keys();
            while (it.hasNext()) { String k = it.next(); Estilo.fila(this, tabla, k, campos.optString(k)); }
        }
        card.addView(tabla);
        card.setOnClickListener(v -> tabla.setVisibility(tabla.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(this, 10);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * The header counts every stored record, not just the ones that match the search.
     */
    private void listar() {
        cuerpo.removeAllViews();
        abierta = null;
        pestanas(true);
        JSONArray todos = historial.todo();
        // For example 1 gives "1 equipo" and 3 gives "3 equipos", each followed by the note about
        // local storage.
        cuerpo.addView(Estilo.texto(this, todos.length() + Idioma.t(todos.length() == 1 ? " equipo" : " equipos") + Idioma.t(" · guardado solo en este teléfono"), 15, 0xFF6E7172, false));

        buscar = new EditText(this);
        buscar.setHint(Idioma.t("Buscar por modelo, serie o IMEI"));
        buscar.setSingleLine(true);
        buscar.setBackground(Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        buscar.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12), Estilo.dp(this, 14), Estilo.dp(this, 12));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Estilo.dp(this, 10);
        cuerpo.addView(buscar, bp);

        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lista);
        buscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { rellenar(e.toString()); }
        });
        // An empty filter shows every record.
        rellenar("");
        Estilo.entrada(this, lista);
    }

    private void rellenar(String txt) {
        lista.removeAllViews();
        // For example "  ABC " becomes "abc". Locale.ROOT keeps case mapping independent of the
        // device language.
        String q = txt.trim().toLowerCase(Locale.ROOT);
        JSONArray todos = historial.todo();
        int mostrados = 0;
        for (int i = 0; i < todos.length(); i++) {
            JSONObject f = todos.optJSONObject(i);
            // Entries that are not objects are skipped and not counted.
            if (f == null) continue;
            JSONObject d = f.optJSONObject("datos");
            if (d == null) d = new JSONObject();
            // Incluye el segundo IMEI para encontrar el equipo también por él.
            String textoBusqueda = (d.optString("Modelo") + " " + d.optString("Serie") + " "
                    + d.optString("IMEI") + " " + d.optString("IMEI2")).toLowerCase(Locale.ROOT);
            // An empty query matches everything; otherwise it is a substring test on the joined,
            // space-separated fields.
            if (!q.isEmpty() && !textoBusqueda.contains(q)) continue;
            lista.addView(tarjeta(f, d));
            mostrados++;
        }
        // Two different messages: nothing is stored yet, or records exist but none match.
        if (mostrados == 0) {
            TextView vacio = Estilo.texto(this, Idioma.t(todos.length() == 0 ? "Todavía no hay equipos. Cada lectura se guarda aquí sola." : "Nada coincide con la búsqueda."), 16, 0xFF6E7172, false);
            vacio.setPadding(0, Estilo.dp(this, 20), 0, 0);
            lista.addView(vacio);
        }
    }

    /**
     * Builds one local card: name and capacity, an identifier line, the status chips and the
     * last-visit line. A tap opens the detail.
     */
    private LinearLayout tarjeta(JSONObject f, JSONObject d) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 14), Estilo.dp(this, 16), Estilo.dp(this, 14));
        card.setBackground(Estilo.fondo(this, 0xFFFFFFFF, 14, 0xFFD8DBDE));
        card.addView(Estilo.texto(this, nombreEquipo(d) + "  " + d.optString("Capacidad", ""), 19, 0xFF111111, true));
        // Shows the serial number when there is one, otherwise the IMEI.
        card.addView(Estilo.texto(this, d.optString("Serie").isEmpty() ? Idioma.t("IMEI ") + d.optString("IMEI") : Idioma.t("Serie ") + d.optString("Serie"), 14, 0xFF6E7172, false));

        // Píldoras con el estado del equipo.
        Fluida resumen = new Fluida(this, Estilo.dp(this, 6));
        // Chips are added in a fixed order: IMEI check, iCloud, battery, purchase, inventory.
        resumen.setPadding(0, Estilo.dp(this, 8), 0, Estilo.dp(this, 6));
        String icloud = d.optString("iCloud");
        JSONObject informeImei = f.optJSONObject("informe_imei");

        // The Samsung chip needs a Samsung device and a stored report with "campos"; it is skipped
        // when the summary is empty.
        if (Samsung.esSamsung(Json.textos(d)) && informeImei != null
                && informeImei.optJSONObject("campos") != null) {
            // Resumen del chequeo de IMEI en equipos Samsung, en rojo si hay alerta.
            Map<String, String> camposImei = Json.textos(informeImei.optJSONObject("campos"));
            boolean aviso = Samsung.alerta(camposImei);
            if (!Samsung.resumen(camposImei).isEmpty())
                chip(resumen, Samsung.resumen(camposImei), aviso ? 0xFFE02020 : 0xFFF4F5F6, aviso ? 0xFFFFFFFF : 0xFF111111);
        }
        // Only the value "Activo" turns the chip red with white text. The label is translated,
        // then lowercased with the display locale.
        if (!icloud.isEmpty())
            chip(resumen, Idioma.t("iCloud ") + Idioma.t(icloud).toLowerCase(Idioma.locale()),
                icloud.equals("Activo") ? 0xFFE02020 : 0xFFF4F5F6, icloud.equals("Activo") ? 0xFFFFFFFF : 0xFF111111);
        if (!d.optString("Salud").isEmpty())
            chip(resumen, Idioma.t("Batería ") + EtiquetaTspl.saludTope(d.optString("Salud")), 0xFFF4F5F6, 0xFF111111);

        // When compro is true the chip is green with "Comprado" plus the price; otherwise it is
        // grey "No comprado". A missing price leaves a trailing space that chip trims.
        JSONObject compra = f.optJSONObject("compra");
        if (compra != null)
            chip(resumen, compra.optBoolean("compro") ? Idioma.t("Comprado ") + compra.optString("precio", "") : Idioma.t("No comprado"),
                compra.optBoolean("compro") ? 0xFF80CC28 : 0xFFF4F5F6, 0xFF111111);

        JSONObject inv = f.optJSONObject("inventario");
        // Only the state "error" shows a red cross; any other state, including empty, shows a
        // check mark.
        if (inv != null)
            chip(resumen, Idioma.t("error".equals(inv.optString("estado")) ? "Inventario \u2717" : "Inventario \u2713"),
                "error".equals(inv.optString("estado")) ? 0xFFE02020 : 0xFFF4F5F6,
                "error".equals(inv.optString("estado")) ? 0xFFFFFFFF : 0xFF111111);
        card.addView(resumen);

        // visitas defaults to 1 when absent, which selects the singular word.
        String cuando = f.optString("ultima") + "  ·  " + f.optInt("visitas", 1) + Idioma.t(f.optInt("visitas", 1) == 1 ? " visita" : " visitas");
        card.addView(Estilo.texto(this, cuando, 13, 0xFF6E7172, false));

        // Passes the card's snapshot; abrir looks the record up again by its key.
        card.setOnClickListener(v -> abrir(f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(this, 10);
        card.setLayoutParams(lp);
        return card;
    }

    /** Una píldora de estado con su color de fondo y de texto. */
    private void chip(ViewGroup fila, String texto, int fondo, int tinta) {
        // Trimming removes the trailing spaces of labels with empty values. A single line keeps
        // each chip whole, so Fluida wraps whole chips.
        TextView t = Estilo.texto(this, texto.trim(), 13, tinta, true);
        t.setSingleLine(true);
        t.setPadding(Estilo.dp(this, 10), Estilo.dp(this, 4), Estilo.dp(this, 10), Estilo.dp(this, 4));
        t.setBackground(Estilo.fondo(this, fondo, 14, 0));
        fila.addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Fila que se acomoda sola: coloca las píldoras hasta llenar el ancho y
     *  baja a la línea siguiente cuando la próxima ya no cabe. */
    static final class Fluida extends ViewGroup {
        /**
         * Gap in pixels, used both between chips and between rows.
         */
        private final int hueco;
        Fluida(Context c, int hueco) { super(c); this.hueco = hueco; }
        @Override protected void onMeasure(int ws, int hs) {
            // Available width inside the padding. In UNSPECIFIED mode it is unbounded, so
            // everything fits on one row.
            int ancho = MeasureSpec.getSize(ws) - getPaddingLeft() - getPaddingRight();
            if (MeasureSpec.getMode(ws) == MeasureSpec.UNSPECIFIED) ancho = Integer.MAX_VALUE;
            int x = 0, y = 0, altoFila = 0, maxAncho = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View h = getChildAt(i);
                if (h.getVisibility() == GONE) continue;
                // Each child may be at most the row width, so one very wide chip is capped instead
                // of overflowing.
                h.measure(MeasureSpec.makeMeasureSpec(Math.max(0, ancho), MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int w = h.getMeasuredWidth(), hh = h.getMeasuredHeight();
                // x > 0 always places the first chip of a row, even one that fills it. With ancho
                // 300, hueco 12 and chips 120, 150 and 80: x goes 132, then 294; the third needs
                // 374 > 300, so it starts a new row.
                if (x > 0 && x + w > ancho) { y += altoFila + hueco; x = 0; altoFila = 0; }
                x += w + hueco;
                // Subtracting hueco drops the gap after the last chip from the measured width.
                maxAncho = Math.max(maxAncho, x - hueco);
                altoFila = Math.max(altoFila, hh);
            }
            // The height is the top of the last row plus that row's height, plus padding.
            setMeasuredDimension(resolveSize(maxAncho + getPaddingLeft() + getPaddingRight(), ws),
                                 resolveSize(y + altoFila + getPaddingTop() + getPaddingBottom(), hs));
        }
        /**
         * Must apply the same wrap rule as onMeasure to the final width, so chips land on the rows
         * that were measured.
         */
        @Override protected void onLayout(boolean cambio, int l, int t, int r, int b) {
            int ancho = (r - l) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, altoFila = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View h = getChildAt(i);
                if (h.getVisibility() == GONE) continue;
                int w = h.getMeasuredWidth(), hh = h.getMeasuredHeight();
                if (x > 0 && x + w > ancho) { y += altoFila + hueco; x = 0; altoFila = 0; }
                h.layout(getPaddingLeft() + x, getPaddingTop() + y,
                         getPaddingLeft() + x + w, getPaddingTop() + y + hh);
                x += w + hueco;
                altoFila = Math.max(altoFila, hh);
            }
        }
    }


    private void abrir(JSONObject fila) {
        JSONObject f = historial.buscar(fila.optString("clave")); // versión más reciente
        // The record may have been deleted since the card was built; in that case the list is
        // shown instead.
        if (f == null) { listar(); return; }
        // Set before any background work starts; the callbacks compare their key with this field.
        abierta = f;
        cuerpo.removeAllViews();
        JSONObject d = f.optJSONObject("datos");
        if (d == null) d = new JSONObject();

        TextView volver = Estilo.texto(this, Idioma.t("‹ Todos los equipos"), 15, 0xFF6E7172, true);
        volver.setOnClickListener(v -> listar());
        cuerpo.addView(volver);

        TextView titulo = Estilo.texto(this, nombreEquipo(d), 30, 0xFF111111, true);
        titulo.setPadding(0, Estilo.dp(this, 10), 0, 0);
        cuerpo.addView(titulo);
        cuerpo.addView(Estilo.texto(this,
                Idioma.t("Ficha guardada · ") + f.optString("ultima") + " · " + f.optInt("visitas", 1) + Idioma.t(f.optInt("visitas", 1) == 1 ? " visita" : " visitas")
                + Idioma.t(" · primera ") + f.optString("primera"), 14, 0xFF6E7172, false));

        // Status line for printing; it stays empty until the print callback sets text.
        TextView nota = Estilo.texto(this, "", 15, 0xFF111111, true);
        // Acciones apiladas de una en una.
        LinearLayout acciones = new LinearLayout(this);
        acciones.setOrientation(LinearLayout.VERTICAL);
        acciones.addView(Estilo.boton(this, Idioma.t("IMPRIMIR ETIQUETA"), 0xFF80CC28, v ->
                Ficha.imprimirConAviso(this, historial, f, t -> { nota.setText(t);
                    // Text that starts with the check mark or with the translated "Imprimiendo" is
                    // shown dark; anything else is shown red.
                    nota.setTextColor(t.startsWith("\u2713") || Idioma.empiezaCon(t, Idioma.t("Imprimiendo")) ? 0xFF111111 : 0xFFE02020); })));
        acciones.addView(Ficha.filaConectar(this));

        // Sharing needs a stored link. Without one the button is left out, and a background lookup
        // redraws the view when it finishes.
        if (!Ficha.enlace(f).isEmpty()) {
            acciones.addView(Estilo.boton(this, Idioma.t("COMPARTIR FICHA"), 0xFFFFFFFF,
                v -> Ficha.compartir(this, historial.buscar(f.optString("clave")))));
        } else {
            // Sin enlace todavía: se recupera en segundo plano y la ficha se
            // repinta si sigue abierta.
            Ficha.recuperarEnlace(this, historial, f, () -> {
                // Redraws only if the same record is still open; after going back abierta is null
                // and nothing happens.
                if (abierta != null && f.optString("clave").equals(abierta.optString("clave"))) abrir(f);
            });
        }

        // After the purchase dialog, abrir(f) rereads the record by its key, so the new purchase
        // data shows up.
        acciones.addView(Estilo.boton(this, Idioma.t("COMPRA Y COSTO"), 0xFFFFFFFF,
            v -> Ficha.preguntarCompra(this, historial, f, () -> abrir(f))));
        // Alta pendiente o fallida: un botón para registrar el equipo ahora.
        if ((Alta.reintentable(f) || Alta.compradoSinAlta(f)) && new Cuenta(this).conSesion())
            acciones.addView(Estilo.boton(this, Alta.textoBoton(f), 0xFFFFFFFF,
                v -> Ficha.registrar(this, historial, f, () -> abrir(f))));
        // Actions come first, then the print status line, then the data table.
        cuerpo.addView(acciones);
        nota.setPadding(0, Estilo.dp(this, 8), 0, 0);
        cuerpo.addView(nota);

        LinearLayout tabla = new LinearLayout(this);
        tabla.setOrientation(LinearLayout.VERTICAL);
        tabla.setPadding(0, Estilo.dp(this, 10), 0, 0);
        // First pass uses local data only (vista null); cargarDeCuenta may redraw it with account
        // data.
        llenarTabla(tabla, f, d, null);
        cuerpo.addView(tabla);
        cargarDeCuenta(f, d, tabla, titulo);

        TextView borrar = Estilo.texto(this, Idioma.t("Borrar esta ficha"), 15, 0xFFE02020, true);
        borrar.setPadding(0, Estilo.dp(this, 22), 0, 0);
        // Asks for confirmation first. An error from borrar is ignored and the list is drawn
        // anyway.
        borrar.setOnClickListener(v -> Dialogos.nuevo(this)
                .setTitle(Idioma.t("¿Borrar la ficha?"))
                .setMessage(Idioma.t("Se elimina del historial de este teléfono. No se puede deshacer."))
                .setPositiveButton(Idioma.t("Borrar"), (di, w) -> { try { historial.borrar(f.optString("clave")); } catch (Exception e) {} listar(); })
                .setNegativeButton(Idioma.t("Cancelar"), null).show());
        cuerpo.addView(borrar);
        Estilo.entrada(this, cuerpo);
    }

    /**
     * Order: stored Modelo, then "Samsung Galaxy" for Samsung, then Apple's generic name, and
     * "iPhone" when that is empty.
     */
    private static String nombreEquipo(JSONObject d) {
        String m = d.optString("Modelo", "");
        if (!m.isEmpty()) return m;
        // Sin modelo guardado: nombre genérico según la marca.
        if (Samsung.esSamsung(Json.textos(d))) return "Samsung Galaxy";
        String generico = Apple.nombreGenerico(Json.textos(d));
        return generico.isEmpty() ? "iPhone" : generico;
    }

    /** Trae de la cuenta la etiqueta del equipo en el inventario y repinta el
     *  título y la tabla si la ficha sigue abierta. */
    private void cargarDeCuenta(JSONObject ficha, JSONObject d, LinearLayout tabla, TextView titulo) {
        // Does nothing without an inventory id greater than zero or without a session.
        long idInv = Ficha.idInventario(ficha);
        Cuenta c = new Cuenta(this);
        if (idInv <= 0 || !c.conSesion()) return;
        // The key is captured so the callback can check that the same record is still open.
        final String clave = ficha.optString("clave");
        new Thread(() -> {
            try {
                JSONObject et = c.etiqueta(idInv);
                // The record is reread after the request; if it was deleted meanwhile, nothing is
                // redrawn.
                JSONObject fresca = historial.buscar(clave);
                if (fresca == null) return;
                Map<String, String> vista = Ficha.vistaCuenta(fresca, et);
                // Skips the redraw when the activity is finishing or destroyed, or when another
                // record or the list is showing.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || abierta == null
                            || !clave.equals(abierta.optString("clave"))) return;
                    JSONObject df = fresca.optJSONObject("datos");
                    if (df == null) df = new JSONObject();
                    titulo.setText(FichaVista.modelo(vista, nombreEquipo(df), Samsung.esSamsung(Json.textos(df))));
                    llenarTabla(tabla, fresca, df, vista);
                });
            } catch (Exception ignored) {}
        }, "ficha-cuenta").start();
    }

    /** Pinta (o repinta) el interior de la ficha: compra, inventario y datos
     *  del equipo. Se llama de nuevo al llegar la información de la cuenta. */
    private void llenarTabla(LinearLayout tabla, JSONObject f, JSONObject d, Map<String, String> vista) {
        // Clearing first lets the second call, with account data, replace the local rows instead
        // of duplicating them.
        tabla.removeAllViews();
        JSONObject compra = f.optJSONObject("compra");
        // For example compro true, precio "1500", fecha "F" and grado_nombre "A" give "Sí · 1500 ·
        // F · Grado: A". The price and grade parts are left out when missing.
        if (compra != null)
            Estilo.fila(this, tabla, Idioma.t("Compra"), Idioma.t(compra.optBoolean("compro") ? "Sí" : "No")
                + (compra.has("precio") ? " · " + compra.optString("precio") : "")
                + " · " + compra.optString("fecha")
                + (compra.optString("grado_nombre", "").isEmpty() ? "" : " · " + Idioma.t("Grado: ") + compra.optString("grado_nombre")));
        Estilo.fila(this, tabla, Idioma.t("Inventario"), Alta.texto(f.optJSONObject("inventario")));
        Estilo.fila(this, tabla, Idioma.t("Costo"), f.optString("costo", ""));
        // Uses the account's color when vista has one, otherwise the name of the local color.
        Estilo.fila(this, tabla, Idioma.t("Color"), FichaVista.valor(vista, "Color", Fotos.nombreColor(f.optString("color", ""))));
        // Las filas dependen de la marca: Samsung, Apple sin identificador
        // (solo IMEI y serie) o la ficha completa.
        boolean samsung = Samsung.esSamsung(Json.textos(d));
        // An Apple record counts as generic when it is not Samsung, its Marca is "apple" in any
        // case, and it has no Identificador.
        boolean iosGenérico = !samsung && "apple".equalsIgnoreCase(d.optString("Marca", ""))
                && d.optString("Identificador", "").isEmpty();
        // Each pair is a display label and the key to read from datos.
        String[][] filas = samsung
                ? new String[][]{
                {"Capacidad",  "Capacidad"},
                {"Color",      "Color"},
                {"IMEI",       "IMEI"},
                {"IMEI 2",     "IMEI2"}}
                : iosGenérico
                ? new String[][]{{"IMEI","IMEI"},{"Número de serie","Serie"}}
                : new String[][]{
                {"Capacidad",        "Capacidad"},
                {"Región",           "Region"},
                {"iOS",              "iOS"},
                {"Activación",       "Activacion"},
                {"iCloud / Buscar",  "iCloud"},
                {"IMEI",             "IMEI"},
                {"IMEI 2",           "IMEI2"},
                {"Número de serie",  "Serie"},
                {"Número de modelo", "ModelNumber"},
                {"Salud de batería", "Salud"},
                {"Ciclos",           "Ciclos"},
                {"mAh",              "mAh"},
                {"Libre",            "Libre"},
                {"USB",              "USB"}};
        for (String[] row : filas) {
            String valor = d.optString(row[1], "");
            // Only keys that FichaVista.delSaas accepts take the account value; the local value is
            // the fallback.
            if (vista != null && FichaVista.delSaas(row[1])) valor = FichaVista.valor(vista, row[1], valor);
            // Region is formatted by Principal.regionVista; other values go through Idioma.t.
            Estilo.fila(this, tabla, Idioma.t(row[0]), row[1].equals("Region") ? Principal.regionVista(valor) : Idioma.t(valor));
        }
        if (vista != null)
            for (String[] extra : FichaVista.extras(vista, samsung))
                Estilo.fila(this, tabla, Idioma.t(extra[0]), extra.length > 2 ? Idioma.t(extra[1]) : extra[1]);

        // Cabecera del chequeo de IMEI con su resumen según la marca, y el
        // informe completo desplegable debajo.
        JSONObject informeImei = f.optJSONObject("informe_imei");
        if (informeImei != null) {
            JSONObject campos = informeImei.optJSONObject("campos");
            LinearLayout cab = new LinearLayout(this);
            cab.setOrientation(LinearLayout.VERTICAL);
            cab.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12), Estilo.dp(this, 14), Estilo.dp(this, 12));
            cab.setBackground(Estilo.fondo(this, 0xFFF4F5F6, 12, 0));
            cab.addView(Estilo.texto(this, Idioma.t("CHEQUEO DE IMEI · ") + informeImei.optString("fecha"), 12, 0xFF6E7172, true));
            // Samsung uses its own summary, other brands use Ficha.resumenInforme; an empty
            // summary shows "Ver informe".
            String etiq = samsung ? Samsung.resumen(Json.textos(campos)) : Ficha.resumenInforme(campos);
            cab.addView(Estilo.texto(this, etiq.isEmpty() ? Idioma.t("Ver informe") : etiq, 16, 0xFF111111, true));
            TextView ver = Estilo.texto(this, Idioma.t("Ver informe completo ▸"), 14, 0xFF6E7172, true);
            cab.addView(ver);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.topMargin = Estilo.dp(this, 16);
            tabla.addView(cab, cp);
            if (samsung) PantallaSamsung.mostrarEstado(this, tabla, Json.textos(campos)); // antes del desplegable
            LinearLayout det = new LinearLayout(this);
            det.setOrientation(LinearLayout.VERTICAL);
            // The full report starts hidden below the header; a tap on the header toggles it.
            det.setVisibility(View.GONE);
            if (campos != null) {
                Iterator<String> ks = campos.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    if (samsung && k.trim().equalsIgnoreCase("Carrier")) continue; // en Samsung se omite Carrier
                    Estilo.fila(this, det, k, campos.optString(k));
                }
            }
            tabla.addView(det);
            cab.setOnClickListener(v -> {
                // The current visibility decides both the new state and the header label.
                boolean abierto = det.getVisibility() == View.VISIBLE;
                det.setVisibility(abierto ? View.GONE : View.VISIBLE);
                ver.setText(Idioma.t(abierto ? "Ver informe completo ▸" : "Ocultar informe ▾"));
            });
        }
    }
}
