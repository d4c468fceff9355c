/*
 * Android screen for configuring a label printer and sending a test label. onCreate lays out the
 * fixed headings and empty containers once, and pintar() then empties and refills those containers
 * from the settings held in the Impresora object. Every tappable option changes that object and
 * calls pintar() again, so the screen always redraws from stored state. An address typed but not
 * yet saved is kept in borrador so redraws do not lose it. The network search and the test print
 * run on worker threads and post their results back with runOnUiThread.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla para elegir la impresora de etiquetas e imprimir una etiqueta de
 * prueba con datos ficticios.
 */
public class PantallaImpresora extends Activity {

    /** Idioma con el que dibujamos; si cambia al volver, repintamos por completo. */
    private String idiomaMostrado;

    /**
     * Created in onCreate. It is the single source of every value pintar() shows; tap handlers
     * write to it and then redraw.
     */
    private Impresora imp;
    /**
     * Root container returned by Estilo.pantalla. filaRed is not added in onCreate; pintar()
     * inserts it into this container later.
     */
    private LinearLayout cuerpo;
    /** Selector de conexión Bluetooth/Red. */
    private LinearLayout tipos;
    /** Caja de la IP y sus botones (solo se llena si es red). */
    private LinearLayout filaRed;
    /** Borrador de la IP mientras se escribe y aún no se guarda. null =
     *  no hay borrador pendiente. */
    private String borrador = null;
    /**
     * These containers are created in onCreate and emptied and refilled by pintar() or
     * pintarLenguajes(). They must exist before the first pintar() call.
     */
    private LinearLayout lenguajes;
    private LinearLayout tamanos;
    private LinearLayout ajustes;
    private LinearLayout lista;
    /**
     * Stays null until pintar() first draws network mode. It is then reused, and its contents are
     * never cleared by pintar(), so search results survive redraws.
     */
    private LinearLayout halladas;
    /**
     * Status line written by guardarIp, the language cards and prueba(). It is not reset by
     * pintar(), so a warning stays until something else overwrites it.
     */
    private TextView estado;
    /** Hay una búsqueda de red en curso (evitar dos a la vez que se pisen). */
    private volatile boolean buscando = false;

    /** Fila "etiqueta  −  valor  +" para los reguladores. */
    private LinearLayout regulador(String etq, String valor, Runnable menos,
                                   Runnable mas) {
        // The label takes the spare width (weight 1), the buttons are 48dp wide and the value is
        // 84dp. The minus and plus buttons come from opcion(), so each tap runs its Runnable and
        // then pintar(). pintar() builds a new row showing the updated value.
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(0, Estilo.dp(this, 8), 0, 0);
        TextView nombre = Estilo.texto(this, etq, 16, 0xFF111111, false);
        fila.addView(nombre, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView menosBtn = opcion("−", false, menos);
        fila.addView(menosBtn, new LinearLayout.LayoutParams(
                Estilo.dp(this, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView numero = Estilo.texto(this, valor, 17, 0xFF111111, true);
        numero.setGravity(Gravity.CENTER);
        fila.addView(numero, new LinearLayout.LayoutParams(
                Estilo.dp(this, 84), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView masBtn = opcion("+", false, mas);
        fila.addView(masBtn, new LinearLayout.LayoutParams(
                Estilo.dp(this, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        return fila;
    }

    /** Guarda la IP escrita y borra el borrador. */
    private void guardarIp(String texto) {
        // A null input is treated as an empty string, and surrounding spaces are removed before
        // comparing or saving.
        String t = texto == null ? "" : texto.trim();
        // If the text equals the saved address, only the draft is dropped. The field already shows
        // that address, so no redraw is needed.
        if (t.equals(imp.red())) { borrador = null; return; }
        // guardarRed returns false when it rejects the address. Only on true does the method clear
        // the draft and redraw.
        if (!imp.guardarRed(t)) {
            // Inválida: no borramos el borrador ni repintamos, para que el usuario
            // vea su texto y lo corrija (repintar lo vaciaría).
            if (estado != null) {
                estado.setTextColor(0xFFE02020);
                estado.setText(Idioma.t("Dirección de red no válida."));
            }
            return;
        }
        // The draft is cleared before pintar() so the rebuilt field is filled from the newly saved
        // address, not the old text.
        borrador = null;
        pintar();
    }

    /**
     * idiomaMostrado is set in onCreate. After recreate() the new instance stores the current
     * language, so this check does not loop.
     */
    @Override protected void onResume() {
        super.onResume();
        // Si el idioma cambió mientras no se veía, volver a crear la Activity
        // lo pinta todo en el idioma nuevo.
        if (!Idioma.actual().equals(idiomaMostrado)) recreate();
    }

    /**
     * Idioma.init must run before any Idioma.t call below. The fixed headings are translated once
     * here; a language change is handled by recreating the whole activity.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Idioma.init(this);
        idiomaMostrado = Idioma.actual();
        imp = new Impresora(this);
        cuerpo = Estilo.pantalla(this, Idioma.t("Impresora de etiquetas"));

        cuerpo.addView(Estilo.texto(this, Idioma.t("CONEXIÓN"), 12, 0xFF6E7172,
                true));
        tipos = new LinearLayout(this);
        tipos.setOrientation(LinearLayout.HORIZONTAL);
        cuerpo.addView(tipos);
        // Created here but attached by pintar(), which places it directly after the connection
        // selector.
        filaRed = new LinearLayout(this);   // caja de la IP (se pinta si es red)
        filaRed.setOrientation(LinearLayout.VERTICAL);

        TextView cabLenguaje = Estilo.texto(this, Idioma.t("LENGUAJE DE LA IMPRESORA"), 12, 0xFF6E7172,
                true);
        cabLenguaje.setPadding(0, Estilo.dp(this, 16), 0, 0);
        cuerpo.addView(cabLenguaje);
        TextView explicaLenguaje = Estilo.texto(this,
                Idioma.t("Cada impresora habla un lenguaje (viene en su manual o en su caja). Elige el de la tuya; si dudas, prueba uno y toca IMPRIMIR PRUEBA. Se recuerda para esta impresora."),
                13, 0xFF6E7172, false);
        explicaLenguaje.setPadding(0, Estilo.dp(this, 4), 0, Estilo.dp(this, 4));
        cuerpo.addView(explicaLenguaje);
        lenguajes = new LinearLayout(this);
        lenguajes.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lenguajes);

        TextView cabTam = Estilo.texto(this, Idioma.t("TAMAÑO DE ETIQUETA"), 12, 0xFF6E7172,
                true);
        cabTam.setPadding(0, Estilo.dp(this, 16), 0, 0);
        cuerpo.addView(cabTam);
        tamanos = new LinearLayout(this);
        tamanos.setOrientation(LinearLayout.HORIZONTAL);
        cuerpo.addView(tamanos);

        TextView cabAjuste = Estilo.texto(this, Idioma.t("AJUSTE DE LA ETIQUETA"), 12, 0xFF6E7172,
                true);
        cabAjuste.setPadding(0, Estilo.dp(this, 16), 0, 0);
        cuerpo.addView(cabAjuste);
        ajustes = new LinearLayout(this);
        ajustes.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(ajustes);

        TextView cabImp = Estilo.texto(this, Idioma.t("IMPRESORA (EMPAREJADA EN LOS AJUSTES DE BLUETOOTH; TOCA PARA ELEGIRLA)"), 12, 0xFF6E7172,
                true);
        cabImp.setPadding(0, Estilo.dp(this, 16), 0, Estilo.dp(this, 4));
        cuerpo.addView(cabImp);
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lista);

        cuerpo.addView(Estilo.boton(this, Idioma.t("Abrir ajustes de Bluetooth (emparejar)"),
                0xFFFFFFFF, v -> {
                    try {
                        // Starting the settings screen throws if no activity handles this action;
                        // the catch below makes the button do nothing in that case.
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    } catch (Exception ignorada) {
                        // Sin pantalla de ajustes de Bluetooth: no se hace nada.
                    }
                }));

        cuerpo.addView(Estilo.boton(this, Idioma.t("IMPRIMIR PRUEBA"), 0xFF80CC28,
                v -> prueba()));

        estado = Estilo.texto(this, "", 16, 0xFF111111, false);
        estado.setPadding(0, Estilo.dp(this, 12), 0, 0);
        cuerpo.addView(estado);
        TextView nota = Estilo.texto(this,
                Idioma.t("La prueba usa datos ficticios (IMEI que no existen) con el mismo formato que la versión con root.")
                        + " " + Idioma.t("Imprime directo desde la app, sin el diálogo de impresión de Android, en el lenguaje de la impresora que elijas."),
                14, 0xFF6E7172, false);
        nota.setPadding(0, Estilo.dp(this, 14), 0, 0);
        cuerpo.addView(nota);

        // Must come after every container and estado exist, because pintar() writes into all of
        // them.
        pintar();
        // Si falta el permiso de Bluetooth, pedirlo al entrar; si se niega,
        // pintar() lo refleja y la lista muestra un aviso con toque para reintentar.
        if (imp.faltaPermiso()) Impresora.pedirPermiso(this);
        Estilo.entrada(this, cuerpo);
    }

    /**
     * The request code and results are ignored. pintar() asks imp again whether the permission is
     * missing and draws either the paired list or the warning.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        pintar(); // repinta la lista con el resultado del diálogo de permisos
    }

    /** Opción seleccionable; al tocarla ejecuta la acción y repinta todo. */
    private TextView opcion(String texto, boolean marcada, Runnable alTocar) {
        // The marcada flag picks both the text colour and the background. Every option redraws
        // after its action, which is why callers only pass actions that update imp.
        TextView t = Estilo.texto(this, texto, 15, marcada ? 0xFF111111 : 0xFF6E7172,
                true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Estilo.dp(this, 8), Estilo.dp(this, 12),
                Estilo.dp(this, 8), Estilo.dp(this, 12));
        t.setBackground(Estilo.fondo(this, marcada ? 0xFF80CC28 : 0xFFF4F5F6,
                12, 0));
        t.setOnClickListener(v -> {
            alTocar.run();
            pintar();
        });
        return t;
    }

    /** Dos tarjetas en una fila (selector Bluetooth/Red). */
    private void par(LinearLayout fila, TextView a, TextView b) {
        // The row is emptied first because pintar() calls this on every redraw; otherwise cards
        // would pile up. Equal weights split the width in half, and only the second card gets a
        // left gap.
        fila.removeAllViews();
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        la.topMargin = Estilo.dp(this, 6);
        fila.addView(a, la);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lb.topMargin = Estilo.dp(this, 6);
        lb.leftMargin = Estilo.dp(this, 8);
        fila.addView(b, lb);
    }

    /**
     * Rebuilds every dynamic section from imp in screen order. In network mode it returns early
     * after the note in the device list, so paired Bluetooth devices are not queried. It recreates
     * the address field each time, which is why the typed draft is kept outside the view.
     */
    private void pintar() {
        // Conexión Bluetooth / Red. Por red no hay lista de emparejados:
        // se escribe la IP (puerto 9100 por defecto).
        par(tipos,
                opcion(Idioma.t("Bluetooth"), !imp.enRed(), () -> imp.enRed(false)),
                opcion(Idioma.t("Red (IP)"), imp.enRed(), () -> imp.enRed(true)));
        LinearLayout.LayoutParams topRed = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        topRed.topMargin = Estilo.dp(this, 8);
        // A null parent only happens the first time, so filaRed is inserted once, right below
        // tipos. Later calls reuse it in place.
        if (filaRed.getParent() == null)
            cuerpo.addView(filaRed, cuerpo.indexOfChild(tipos) + 1);
        // In Bluetooth mode the row stays empty after this, which hides the address box and its
        // buttons.
        filaRed.removeAllViews();
        if (imp.enRed()) {
            final EditText editIp = new EditText(this);
            editIp.setHint(Idioma.t("IP o IP:puerto (9100 por defecto)"));
            // Restaurar el borrador si el usuario escribió pero aún no guardó
            // (un repintado por otra acción que no toca la IP no lo debe borrar).
            editIp.setText(borrador != null ? borrador : imp.red());
            editIp.setSingleLine(true);
            editIp.setImeOptions(EditorInfo.IME_ACTION_NONE);
            // The listener is added after setText, so filling the field does not itself create a
            // draft. Every later keystroke replaces borrador with the full text.
            editIp.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a,
                                                         int c, int f) {}
                @Override public void onTextChanged(CharSequence s, int a,
                                                     int c, int f) {}
                @Override public void afterTextChanged(Editable s) {
                    borrador = s.toString();
                }
            });
            filaRed.addView(editIp, topRed);
            // El botón guarda la IP; la prueba usa la dirección guardada.
            final boolean yaHayIp = !imp.red().isEmpty();
            if (!yaHayIp) {
                filaRed.addView(Estilo.boton(this, Idioma.t("USAR ESTA DIRECCIÓN"), 0xFFFFFFFF, v -> {
                    guardarIp(editIp.getText().toString());
                }));
            } else {
                filaRed.addView(Estilo.boton(this, Idioma.t("GUARDAR IP"), 0xFFFFFFFF, v -> {
                    guardarIp(editIp.getText().toString());
                }));
                filaRed.addView(Estilo.boton(this, Idioma.t("OTRA IMPRESORA DE RED"), 0xFFFFFFFF, v -> {
                    imp.otraRed();
                    borrador = null;
                    pintar();                 // volver a pedir la dirección
                }));
            }
            // Descubrir las impresoras de la red automáticamente (si hay Wi-Fi).
            filaRed.addView(Estilo.boton(this, Idioma.t("BUSCAR IMPRESORAS EN LA RED"), 0xFFFFFFFF, v -> buscarEnRed()));
            // The results list is created once and kept, so results from an earlier search
            // reappear when switching back to network mode.
            if (halladas == null) {
                halladas = new LinearLayout(this);
                halladas.setOrientation(LinearLayout.VERTICAL);
            }
            // A view can have only one parent, and adding it while attached throws. So it is
            // detached from wherever it is before going into the current filaRed.
            if (halladas.getParent() != null) ((ViewGroup) halladas.getParent()).removeView(halladas);
            filaRed.addView(halladas);
        }

        // Tarjetas para elegir el lenguaje de la impresora.
        pintarLenguajes();

        // Tamaño de la etiqueta (ancho x alto).
        tamanos.removeAllViews();
        // Each entry pairs the label shown with the value stored through imp.tamano(String).
        String[][] tam = {
                { "2-5/16 × 4 in", "2.3125x4" },
                { "4 × 6 in",       "4x6" },
                { "2¼ × 1¼ in",     "2.25x1.25" },
        };
        for (int i = 0; i < tam.length; i++) {
            final String t = tam[i][1];
            // A card is selected when its value matches the stored size. The first card is also
            // selected when the stored value matches neither of the other two. For example, "" or
            // any unknown value marks only "2.3125x4", and "4x6" marks only the second card.
            boolean sel = imp.tamano().equals(t)
                    || (i == 0 && !imp.tamano().equals("4x6") && !imp.tamano().equals("2.25x1.25"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.topMargin = Estilo.dp(this, 6);
            if (i > 0) lp.leftMargin = Estilo.dp(this, 8);
            tamanos.addView(opcion(tam[i][0], sel, () -> imp.tamano(t)), lp);
        }

        // Ajuste fino de la etiqueta: reguladores en vez de campos a mano.
        ajustes.removeAllViews();
        // The margin is shown in whole millimetres and moves in steps of 1. Locale.ROOT keeps the
        // number format independent of the device language.
        ajustes.addView(regulador(Idioma.t("Margen izquierdo"),
                String.format(Locale.ROOT, "%.0f mm", imp.margenIzq()),
                () -> imp.margenIzq(imp.margenIzq() - 1),
                () -> imp.margenIzq(imp.margenIzq() + 1)));
        // Zero shows the centre label. A negative offset shows a left arrow with the absolute
        // value, e.g. -1.5 becomes "← 1.5 mm". Steps are 0.5, and multiples of 0.5 are exact in a
        // double, so returning to 0 matches the corr == 0 test.
        double corr = imp.corrimientoImei();
        ajustes.addView(regulador(Idioma.t("Centrado del IMEI"),
                corr == 0 ? Idioma.t("Centro")
                        : String.format(Locale.ROOT, corr < 0 ? "← %.1f mm" : "→ %.1f mm",
                        Math.abs(corr)),
                () -> imp.corrimientoImei(imp.corrimientoImei() - 0.5),
                () -> imp.corrimientoImei(imp.corrimientoImei() + 0.5)));
        // Imprimir o no el costo en la etiqueta.
        LinearLayout costoFila = new LinearLayout(this);
        costoFila.setOrientation(LinearLayout.HORIZONTAL);
        costoFila.setGravity(Gravity.CENTER_VERTICAL);
        costoFila.setPadding(0, Estilo.dp(this, 8), 0, 0);
        costoFila.addView(Estilo.texto(this, Idioma.t("Imprimir costo"), 16, 0xFF111111, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        costoFila.addView(opcion(Idioma.t("No"), !imp.imprimirCosto(), () -> imp.imprimirCosto(false)),
                new LinearLayout.LayoutParams(Estilo.dp(this, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams costoSi = new LinearLayout.LayoutParams(
                Estilo.dp(this, 72), ViewGroup.LayoutParams.WRAP_CONTENT);
        costoSi.leftMargin = Estilo.dp(this, 8);
        costoFila.addView(opcion(Idioma.t("Sí"), imp.imprimirCosto(), () -> imp.imprimirCosto(true)), costoSi);
        ajustes.addView(costoFila);
        // Oscuridad: 0 = normal.
        ajustes.addView(regulador(Idioma.t("Oscuridad"),
                imp.oscuridad() == 0 ? Idioma.t("Normal") : (imp.oscuridad() + Idioma.t(" de 5")),
                () -> imp.oscuridad(imp.oscuridad() - 1),
                () -> imp.oscuridad(imp.oscuridad() + 1)));
        // Zero is shown as the normal label; positive steps show with a plus sign, e.g. 2 becomes
        // "+2".
        ajustes.addView(regulador(Idioma.t("Tamaño de letra"), imp.pasoFuente() == 0 ? Idioma.t("Normal")
                        : "+" + imp.pasoFuente(),
                () -> imp.pasoFuente(imp.pasoFuente() - 1),
                () -> imp.pasoFuente(imp.pasoFuente() + 1)));
        // Solo ESC/POS: elegir si avanza a la siguiente etiqueta.
        if (imp.lenguaje().equals("escpos")) {
            LinearLayout avanceFila = new LinearLayout(this);
            avanceFila.setOrientation(LinearLayout.HORIZONTAL);
            avanceFila.setGravity(Gravity.CENTER_VERTICAL);
            avanceFila.setPadding(0, Estilo.dp(this, 8), 0, 0);
            avanceFila.addView(Estilo.texto(this, Idioma.t("Avanzar a la siguiente etiqueta"), 16,
                    0xFF111111, false), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            avanceFila.addView(opcion(Idioma.t("No"), !imp.escposAvance(),
                            () -> imp.escposAvance(false)),
                    new LinearLayout.LayoutParams(Estilo.dp(this, 72),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams avanceSi = new LinearLayout.LayoutParams(
                    Estilo.dp(this, 72), ViewGroup.LayoutParams.WRAP_CONTENT);
            avanceSi.leftMargin = Estilo.dp(this, 8);
            avanceFila.addView(opcion(Idioma.t("Sí"), imp.escposAvance(),
                    () -> imp.escposAvance(true)), avanceSi);
            ajustes.addView(avanceFila);
        }
        // ESC/POS y CPCL: elegir el ancho del cabezal de la impresora.
        if (imp.lenguaje().equals("escpos") || imp.lenguaje().equals("cpcl")) {
            ajustes.addView(Estilo.texto(this, Idioma.t("Ancho de la impresora"), 16, 0xFF111111, false));
            LinearLayout anchoFila = new LinearLayout(this);
            anchoFila.setOrientation(LinearLayout.HORIZONTAL);
            // Labels are read by the same index as AjustesLenguaje.CABEZAL_MM, so each label must
            // line up with the width at the same position.
            String[] nom = { Idioma.t("58 mm (angosta)"), Idioma.t("80 mm (ancha)"), Idioma.t("4 pulgadas (de etiquetas)") };
            for (int i = 0; i < AjustesLenguaje.CABEZAL_MM.length; i++) {
                final int mm = AjustesLenguaje.CABEZAL_MM[i];
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.topMargin = Estilo.dp(this, 6);
                if (i > 0) lp.leftMargin = Estilo.dp(this, 8);
                // A width card is selected only when the stored width equals its value exactly.
                anchoFila.addView(opcion(nom[i], imp.cabezalMm() == mm,
                        () -> imp.cabezalMm(mm)), lp);
            }
            ajustes.addView(anchoFila);
            TextView nota = Estilo.texto(this, Idioma.t("Si la etiqueta sale cortada, elige uno más angosto."),
                    13, 0xFF6E7172, false);
            nota.setPadding(0, Estilo.dp(this, 6), 0, 0);
            ajustes.addView(nota);
        }
        TextView notaLetra = Estilo.texto(this, Idioma.t("Si con la letra más grande no cabe, crece solo la letra pequeña y bajan un poco los códigos de barras."),
                13, 0xFF6E7172, false);
        notaLetra.setPadding(0, Estilo.dp(this, 6), 0, 0);
        ajustes.addView(notaLetra);

        // From here on the device list is rebuilt. In network mode it gets only an explanatory
        // note.
        lista.removeAllViews();
        // Aviso cuando la impresora elegida por Bluetooth necesita DETONGER DP45S.
        if (!imp.enRed() && AjustesLenguaje.avisoDetonger(imp.nombre(),
                imp.lenguaje(), true)) {
            TextView aviso = Estilo.texto(this, Idioma.t("La ") + imp.nombre()
                            + Idioma.t(" no entiende TSPL: elige DETONGER DP45S."),
                    15, 0xFFE02020, true);
            aviso.setPadding(0, 0, 0, Estilo.dp(this, 6));
            lista.addView(aviso);
        }
        if (imp.enRed()) {
            lista.addView(Estilo.texto(this, Idioma.t("Por red no hace falta emparejar: escribe la IP o búscala arriba."),
                    15, 0xFF6E7172, false));
            return;
        }
        // imp.emparejadas() may throw. The catch below shows the exception message in place of the
        // list.
        try {
            // Each entry holds the device name at index 0 and its MAC address at index 1.
            List<String[]> dispositivos = imp.emparejadas();
            if (dispositivos.isEmpty()) lista.addView(
                    Estilo.texto(this, Idioma.t("No hay equipos emparejados. Empareja la impresora en los ajustes de Bluetooth."),
                            15, 0xFF6E7172, false));
            for (String[] d : dispositivos) {
                final String nom = d[0];
                final String mac = d[1];
                // The chosen device is matched by MAC, not by name, so two devices with the same
                // name stay distinct.
                boolean elegida = mac.equals(imp.mac());
                LinearLayout fila = new LinearLayout(this);
                fila.setOrientation(LinearLayout.VERTICAL);
                fila.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12),
                        Estilo.dp(this, 14), Estilo.dp(this, 12));
                fila.setBackground(Estilo.fondo(this, elegida ? 0xFF80CC28 : 0xFFFFFFFF,
                        12, elegida ? 0 : 0xFFD8DBDE));
                // An empty device name is replaced by a translated placeholder so the card is
                // never blank.
                fila.addView(Estilo.texto(this,
                        (elegida ? "✓ " : "") + (nom.isEmpty() ? Idioma.t("(sin nombre)") : nom),
                        17, 0xFF111111, true));
                fila.addView(Estilo.texto(this, mac, 13, elegida ? 0xFF111111
                        : 0xFF6E7172, false));
                // Tapping stores both the MAC and the name, then redraws the list with this card
                // marked.
                fila.setOnClickListener(v -> {
                    imp.elegir(mac, nom);
                    pintar();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Estilo.dp(this, 8);
                lista.addView(fila, lp);
            }
        } catch (Exception e) {
            // Típico: falta el permiso Bluetooth. Tocar el aviso lo pide otra vez.
            TextView aviso = Estilo.texto(this, e.getMessage()
                    + (imp.faltaPermiso() ? Idioma.t(" Toca aquí para concederlo.") : ""),
                    15, 0xFFE02020, true);
            aviso.setOnClickListener(v -> Impresora.pedirPermiso(this));
            lista.addView(aviso);
        }
    }

    /** Tarjetas de lenguaje con ejemplos; la marcada es la elegida. Tocar
     *  una (con impresora ya elegida) la guarda y repinta. */
    private void pintarLenguajes() {
        lenguajes.removeAllViews();
        String actual = imp.lenguaje();
        // A suggestion is computed only when no language is stored and the connection is
        // Bluetooth, from the chosen device's name. Otherwise it is an empty string.
        String sugerido = actual.isEmpty() && !imp.enRed()
                ? Impresora.sugerirLenguaje(imp.nombre()) : "";
        if (actual.isEmpty()) {
            TextView aviso = Estilo.texto(this, Idioma.t("Sin lenguaje elegido: la impresora no imprimirá hasta que lo elijas."),
                    14, 0xFFE02020, true);
            aviso.setPadding(0, 0, 0, Estilo.dp(this, 2));
            lenguajes.addView(aviso);
        }
        for (String lenguaje : Impresora.LENGUAJES) {
            boolean elegido = lenguaje.equals(actual);
            LinearLayout tarjeta = new LinearLayout(this);
            tarjeta.setOrientation(LinearLayout.VERTICAL);
            tarjeta.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10),
                    Estilo.dp(this, 14), Estilo.dp(this, 10));
            tarjeta.setBackground(Estilo.fondo(this,
                    elegido ? 0xFF80CC28 : 0xFFFFFFFF, 12,
                    elegido ? 0 : 0xFFD8DBDE));
            String cab = (elegido ? "✓ " : "") + Impresora.nombreLenguaje(lenguaje)
                    + (lenguaje.equals(sugerido) ? Idioma.t(" · sugerido por el nombre") : "");
            tarjeta.addView(Estilo.texto(this, cab, 17, 0xFF111111, true));
            tarjeta.addView(Estilo.texto(this, ejemplos(lenguaje), 13,
                    elegido ? 0xFF111111 : 0xFF6E7172, false));
            // Sin impresora elegida no se guarda el lenguaje: se avisa en el estado.
            tarjeta.setOnClickListener(v -> {
                if (!imp.hayDispositivo()) {
                    estado.setTextColor(0xFFE02020);
                    // The ternary picks the message key first, then Idioma.t translates it.
                    estado.setText(Idioma.t(imp.enRed()
                            ? "Guarda primero la dirección de la impresora de red."
                            : "Elige primero la impresora de la lista."));
                    return;
                }
                imp.lenguaje(lenguaje);
                pintar();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Estilo.dp(this, 8);
            lenguajes.addView(tarjeta, lp);
        }
    }

    /** De quién es este lenguaje, para que el usuario reconozca su impresora. */
    private static String ejemplos(String lenguaje) {
        // The default branch covers any language other than the four named here.
        switch (lenguaje) {
            case "escpos": return Idioma.t("ESC/POS: Epson, Star y la mayoría de las impresoras de recibos…");
            case "zpl":    return Idioma.t("ZPL: Zebra y compatibles…");
            case "cpcl":   return Idioma.t("CPCL: impresoras portátiles de Zebra, Brother…");
            case "tspl":   return Idioma.t("TSPL: TSC, Xprinter, Munbyn…");
            default:       return Idioma.t("Impresoras que solo funcionan con la librería de su fabricante (DETONGER DP45S).");
        }
    }

    /** Busca impresoras en la red local (puerto 9100) en segundo plano y las
     *  lista para elegir; tocar una la deja elegida (guarda la IP). */
    private void buscarEnRed() {
        // Both this screen's flag and BusquedaRed's own busy state are checked, so a second tap
        // while a scan runs does nothing.
        if (buscando || BusquedaRed.ocupada()) return;
        halladas.removeAllViews();
        // An empty ip means no usable local network. The motivo value "red_no_privada" selects a
        // different message from the generic ask to join Wi-Fi.
        RedLocal.Elegida ruta = RedLocal.elegir(this);
        String base = ruta.ip;
        if (base.isEmpty()) {
            halladas.addView(Estilo.texto(this, "red_no_privada".equals(ruta.motivo)
                            ? Idioma.t("Esta red no permite buscar impresoras. Escribe la IP a mano.")
                            : Idioma.t("Conéctate al Wi-Fi del negocio para buscar impresoras (con datos móviles no se puede)."),
                    15, 0xFFE02020, true));
            return;
        }
        // The flag is set on the main thread before the worker starts, so a quick second tap is
        // already blocked. It is volatile because the worker clears it.
        buscando = true;
        halladas.addView(Estilo.texto(this, Idioma.t("Buscando en tu red…"), 15, 0xFF6E7172, false));
        new Thread(() -> {
            final List<String> encontradas;
            // The finally clears the flag even if buscar throws; in that case the thread ends
            // without posting any result.
            try { encontradas = BusquedaRed.buscar(base, 9100, 400, ruta.atar()); }
            finally { buscando = false; }
            // A null result is treated as an empty list, so the "nothing found" message is shown.
            final List<String> ips =
                    encontradas == null ? new ArrayList<>() : encontradas;
            // Views may only be touched on the main thread, so the list is built there. If the
            // user switched to Bluetooth meanwhile, results still go into halladas and show when
            // switching back.
            runOnUiThread(() -> {
                halladas.removeAllViews();
                if (ips.isEmpty()) {
                    halladas.addView(Estilo.texto(this, Idioma.t("No se encontró ninguna impresora en tu red (puerto 9100). Escribe la IP a mano."),
                            15, 0xFF6E7172, false));
                    return;
                }
                halladas.addView(Estilo.texto(this, Idioma.t("Impresoras halladas (toca para elegir):"), 13, 0xFF6E7172, true));
                for (final String ip : ips) {
                    TextView t = Estilo.texto(this, ip, 17, 0xFF111111, true);
                    t.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12),
                            Estilo.dp(this, 14), Estilo.dp(this, 12));
                    t.setBackground(Estilo.fondo(this, 0xFFFFFFFF, 12, 0xFFD8DBDE));
                    // Choosing a found address saves it through imp.seleccionarRed. The draft is
                    // cleared so the redrawn field shows that address.
                    t.setOnClickListener(v -> {
                        imp.seleccionarRed(ip);   // la elige (guarda la IP)
                        borrador = null;
                        pintar();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = Estilo.dp(this, 6);
                    halladas.addView(t, lp);
                }
            });
        }, "buscar-impresoras-red").start();
    }

    private void prueba() {
        // Por red la prueba va a la IP guardada: si hay una IP escrita sin
        // guardar, bloquear con un aviso para no probar la dirección vieja.
        if (imp.enRed() && AjustesLenguaje.borradorSinGuardar(borrador, imp.red())) {
            estado.setTextColor(0xFFE02020);
            estado.setText(Idioma.t("Guarda primero la IP que escribiste (GUARDAR IP)."));
            return;
        }
        // Sin lenguaje elegido no se imprime: bloquear con aviso.
        if (imp.lenguaje().isEmpty()) {
            estado.setTextColor(0xFFE02020);
            estado.setText(Idioma.t("Elige primero el lenguaje de la impresora."));
            return;
        }
        // The status text is set before the worker starts, so the user sees which device is
        // targeted while the print is in progress.
        estado.setTextColor(0xFF111111);
        estado.setText(Idioma.t("Enviando la prueba a ") + imp.descripcion() + "…");
        new Thread(() -> {
            // imprimir returns null on success or an error text otherwise. It runs on its own
            // thread and the outcome is posted back to the main thread.
            String error = imp.imprimir(EtiquetaTspl.demo());
            runOnUiThread(() -> {
                // The language is read again when the result arrives. A null error with the
                // "detonger" language shows the confirmed message; any other language shows the
                // unconfirmed hint.
                estado.setTextColor(error == null ? 0xFF111111 : 0xFFE02020);
                // Solo DETONGER confirma la impresión; las demás no responden.
                estado.setText(error != null ? error
                        : imp.lenguaje().equals("detonger")
                        ? Idioma.t("✓ Impresa: la impresora confirmó la etiqueta.")
                        : Idioma.t("Enviada. Esta impresora no confirma: si no sale la etiqueta o sale basura, prueba otro lenguaje."));
            });
        }, "prueba-impresora").start();
    }
}
