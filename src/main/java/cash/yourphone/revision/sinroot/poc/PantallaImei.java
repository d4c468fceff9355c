/*
 * Lets the user type, scan or photograph an IMEI or serial, asks the account whether it already
 * holds that check, and otherwise shows a price and buys the check on confirmation. A Samsung tab
 * hosts a separate panel. Each action calls Cuenta on a worker thread, passes the JSON reply to
 * atender, and paints the card through runOnUiThread. The card's tag records what it shows
 * ("sin_cuenta", "cotizacion", "informe" or a wait), and imeiTarjeta and imeiInformeMostrado tie
 * that content to one code, so edits to the field can retire it. enCurso keeps each code to one
 * request at a time, and onResume picks up pending orders remembered by EsperaChequeo.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PantallaImei extends Activity {
    /**
     * Intent extra key, read in onCreate and onNewIntent and turned into a tab index by
     * PestanasImei.deExtra.
     */
    static final String EXTRA_MARCA = "marca";
    private Cuenta cuenta;
    private EditText campo;
    private LinearLayout tarjeta;
    /**
     * Code of the quote painted on the card, or empty when the card shows no quote. comprar only
     * buys when the field and this value match.
     */
    private String imeiTarjeta = "";
    // Códigos con una consulta o compra en curso: evita lanzar dos a la vez para el mismo código.
    private final PestanasImei.EnCurso enCurso = new PestanasImei.EnCurso();
    /**
     * Created on the first switch to the Samsung tab and null until then, so every use checks for
     * null.
     */
    private PanelSamsung panel;
    private TextView botonIphone;
    private TextView botonSamsung;
    private LinearLayout contenidoIphone;
    private LinearLayout contenidoSamsung;
    /**
     * 0 is the iPhone tab and 1 is the Samsung tab. It is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private int pestana = PestanasImei.IPHONE;
    // Código que el usuario confirmó como serial tras el aviso de IMEI con una letra.
    private String serialConfirmado = "";
    /**
     * Language the texts were built in. onResume compares it with the current language to decide
     * whether to recreate the screen.
     */
    private String idiomaMostrado;
    // Código del informe que está pintado en la tarjeta.
    private String imeiInformeMostrado = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before any text is built, because every label in onCreate goes through Idioma.t.
        Idioma.init(this);
        idiomaMostrado = Idioma.actual();
        cuenta = new Cuenta(this);

        LinearLayout p = Estilo.pantalla(this, Idioma.t("Consultar IMEI sin cable"));
        p.addView(marcas());

        contenidoIphone = new LinearLayout(this);
        contenidoIphone.setOrientation(LinearLayout.VERTICAL);
        contenidoSamsung = new LinearLayout(this);
        contenidoSamsung.setOrientation(LinearLayout.VERTICAL);
        // Only the iPhone content is visible until seleccionar(1) runs.
        contenidoSamsung.setVisibility(View.GONE);

        LinearLayout sec = contenidoIphone;
        sec.addView(Estilo.texto(this, Idioma.t("Escribe el IMEI o el serial, o léelo con un escáner Bluetooth. "
                + "Con 14 dígitos se completa el de control."),
                15f, 0xFF6E7172, false));
        sec.addView(descripcion());
        campo = new EntradaImei.Campo(this);
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        campo.setHint(Idioma.t("IMEI o serial"));
        campo.setTextSize(22);
        campo.setSingleLine(true);
        campo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        campo.setBackground(Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        campo.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12), Estilo.dp(this, 14), Estilo.dp(this, 12));
        // La acción de búsqueda del teclado y el Enter de un escáner Bluetooth lanzan la consulta.
        campo.setOnEditorActionListener((v, a, e) -> {
            // e is null for plain keyboard actions, so the Enter check guards against null first.
            // Returning true marks the event as handled.
            if (a == EditorInfo.IME_ACTION_SEARCH
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                cotizar();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = Estilo.dp(this, 12);
        sec.addView(campo, cp);
        // Cada cambio del campo retira lo pintado que ya no corresponde al código escrito.
        EntradaImei.vigilar(campo, this::alCambiarCampo, true);
        // La cámara como lector: lo que decodifica vuelve al campo activo (ver onActivityResult).
        sec.addView(Estilo.boton(this, "\uD83D\uDCF7  " + Idioma.t("Leer con cámara"), 0xFFF4F5F6,
                v -> PantallaCamara.abrirConSerial(this)));
        sec.addView(Estilo.boton(this, Idioma.t("CONSULTAR"), 0xFF80CC28, v -> cotizar()));

        tarjeta = new LinearLayout(this);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Estilo.dp(this, 14);
        sec.addView(tarjeta, tp);
        // With a session this paints nothing and the card stays empty until a check starts.
        pintarSinCuenta();
        p.addView(contenidoIphone);
        p.addView(contenidoSamsung);
        Estilo.entrada(this, p);

        // Pestaña guardada al recrear la pantalla o, si no la hay, la que pide el extra de marca.
        int elegida = b != null && b.containsKey("pestana") ? b.getInt("pestana")
                : PestanasImei.deExtra(getIntent().getStringExtra(EXTRA_MARCA));
        // Tab 0 is already the default layout, so only tab 1 needs seleccionar, which also creates
        // the Samsung panel.
        if (elegida == PestanasImei.SAMSUNG) seleccionar(PestanasImei.SAMSUNG);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Conserva la pestaña cuando la pantalla se recrea.
        out.putInt("pestana", pestana);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later calls to getIntent see the new extras.
        setIntent(intent);
        // Una nueva llamada con la pantalla ya abierta cambia de pestaña sin recrearla.
        seleccionar(PestanasImei.deExtra(intent.getStringExtra(EXTRA_MARCA)));
    }

    // Selector de marca: iPhone o Samsung Galaxy. Estado interno, nada de navegación.
    private LinearLayout marcas() {
        // The translated sentence is split on " · ". split always returns at least one part, so
        // t[0] is safe. Missing button names fall back to the fixed labels.
        String[] t = Idioma.t("¿Qué equipo es? · iPhone · Samsung Galaxy").split(" · ");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Estilo.texto(this, t[0], 17f, 0xFF111111, true));
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        String iphone = t.length > 1 ? t[1] : "iPhone", samsung = t.length > 2 ? t[2] : "Samsung Galaxy";
        botonIphone = Estilo.texto(this, iphone, 16f, 0xFF111111, true);
        botonIphone.setGravity(Gravity.CENTER);
        botonIphone.setPadding(0, Estilo.dp(this, 12), 0, Estilo.dp(this, 12));
        botonIphone.setBackground(Estilo.fondo(this, 0xFF80CC28, 12, 0));
        botonSamsung = Estilo.texto(this, samsung, 16f, 0xFF111111, true);
        botonSamsung.setGravity(Gravity.CENTER);
        botonSamsung.setPadding(0, Estilo.dp(this, 12), 0, Estilo.dp(this, 12));
        botonSamsung.setBackground(Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        botonIphone.setOnClickListener(v -> seleccionar(PestanasImei.IPHONE));
        botonSamsung.setOnClickListener(v -> seleccionar(PestanasImei.SAMSUNG));
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        fila.addView(botonIphone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sp.leftMargin = Estilo.dp(this, 8);
        fila.addView(botonSamsung, sp);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fp.topMargin = Estilo.dp(this, 8);
        fp.bottomMargin = Estilo.dp(this, 14);
        box.addView(fila, fp);
        return box;
    }

    // El campo de la pestaña visible; en Samsung, el del panel si ya existe.
    private EditText campoActivo() {
        return pestana == PestanasImei.SAMSUNG && panel != null ? panel.campo() : campo;
    }

    // Cambia de marca sin salir de la pantalla; lo tecleado puede pasar al otro campo.
    private void seleccionar(int pedida) {
        // Reselecting the current tab only repaints the buttons. For Samsung this holds only once
        // the panel exists; otherwise the code goes on and creates it.
        if (pedida == pestana && (pedida == PestanasImei.IPHONE || panel != null)) {
            pintarPestanas();
            return;
        }
        // Texto del campo que se deja, leído antes de cambiar de pestaña.
        String textoDejado = campoActivo().getText().toString();
        int anterior = pestana;
        pestana = pedida;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard from whatever view has focus, so it doesn't stay open over the other
        // tab.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        if (pedida == PestanasImei.SAMSUNG) {
            if (panel == null) {
                panel = new PanelSamsung(this);
                contenidoSamsung.addView(panel.vista());
            }
            // Leaving the iPhone tab drops its quote, so a price can't be confirmed from a stale
            // card.
            invalidarIphone();
            contenidoIphone.setVisibility(View.GONE);
            contenidoSamsung.setVisibility(View.VISIBLE);
            panel.mostrar(true);
        } else {
            if (panel != null) panel.mostrar(false);
            contenidoSamsung.setVisibility(View.GONE);
            contenidoIphone.setVisibility(View.VISIBLE);
        }
        // Al cambiar de pestaña, PestanasImei decide qué texto queda en el campo de destino.
        if (anterior != pedida) {
            EditText campoDestino = campoActivo();
            // Si el destino ya muestra un resultado, su campo pertenece a ese resultado.
            boolean enFicha = pedida == PestanasImei.SAMSUNG ? panel != null && panel.enFicha() : "informe".equals(tarjeta.getTag());
            String sugerido = PestanasImei.destino(textoDejado, campoDestino.getText().toString(), enFicha);
            // The text is set only when it differs, which avoids firing the iPhone field's change
            // watcher for nothing.
            if (!sugerido.equals(campoDestino.getText().toString())) campoDestino.setText(sugerido);
        }
        pintarPestanas();
    }

    // Resalta el botón de la pestaña activa.
    private void pintarPestanas() {
        boolean enSamsung = pestana == PestanasImei.SAMSUNG;
        if (botonIphone != null) botonIphone.setBackground(enSamsung
                ? Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE)
                : Estilo.fondo(this, 0xFF80CC28, 12, 0));
        if (botonSamsung != null) botonSamsung.setBackground(enSamsung
                ? Estilo.fondo(this, 0xFF80CC28, 12, 0)
                : Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE));
    }

    private void invalidarIphone() {
        // Only a quote card is removed. A report or a wait stays, and an emptied card gets the
        // login prompt, which does nothing when signed in.
        imeiTarjeta = "";
        if ("cotizacion".equals(tarjeta.getTag())) { tarjeta.setTag(null); tarjeta.removeAllViews(); }
        if (tarjeta.getChildCount() == 0) pintarSinCuenta();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The camera screen's result is written into the field of the visible tab.
        PantallaCamara.alVolver(this, req, res, data, campoActivo());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Si el idioma cambió mientras tanto, se recrea la pantalla.
        if (!Idioma.actual().equals(idiomaMostrado)) { recreate(); return; }
        if (pestana == PestanasImei.SAMSUNG && panel != null) panel.alReanudar();
        reanudarEspera();
        // Con la sesión ya iniciada al volver, se retira el aviso de cuenta.
        if (tarjeta != null && cuenta != null && cuenta.conSesion()
                && "sin_cuenta".equals(tarjeta.getTag())) {
            tarjeta.setTag(null);
            tarjeta.removeAllViews();
        }
        // Solo se refresca el saldo si hace falta.
        if (cuenta != null) cuenta.refrescarSaldoSiHaceFalta(null);
    }

    // Reabrir la pantalla no pierde la consulta: si hay un chequeo pendiente de ESTE código, se
    // vuelve a esperar su resultado. El aviso no bloquea el campo ni las pestañas.
    private void reanudarEspera() {
        // Resuming applies only on the iPhone tab, with a session and a built card.
        if (pestana != PestanasImei.IPHONE || cuenta == null || !cuenta.conSesion() || tarjeta == null) return;
        String actual = LecturaImei.identificador(campo.getText().toString());
        // Nothing is resumed when the field holds no valid code or a report is already painted.
        if (actual.isEmpty() || "informe".equals(tarjeta.getTag())) return;
        // pedidoDe gives the pending order for this code, or 0 or less when there is none. iniciar
        // fails when another thread already handles the code, so no second poll starts.
        long pedido = EsperaChequeo.pedidoDe(actual, System.currentTimeMillis());
        if (pedido <= 0 || !enCurso.iniciar(actual)) return;
        esperando(actual, Idioma.t("Consulta en curso… "), 0xFF111111);
        new Thread(() -> {
            Exception e;
            // A made-up reply {"pendiente": true, "order_id": pedido} sends atender down the same
            // polling branch that a live pending reply uses.
            try { atender(new JSONObject().put("pendiente", true).put("order_id", pedido), actual); e = null; }
            catch (Exception ex) { e = ex; EsperaChequeo.olvidar(actual); }
            finally { enCurso.terminar(actual); }
            final Exception fallo = e;
            runOnUiThread(() -> {
                // Without an error, atender has already scheduled its own painting.
                if (fallo == null) return;
                if (!vigenteAhora(actual) || isFinishing() || isDestroyed()) { descartarEspera(actual); return; }
                // Un fallo definitivo se muestra tal cual; cualquier otro vuelve a cotizar.
                boolean definitivo = EsperaChequeo.definitivo(
                        fallo instanceof Cuenta.Fallo ? ((Cuenta.Fallo) fallo).codigo() : "");
                if (definitivo && Cuenta.mensajeDefinitivo(fallo) != null)
                    mensaje(Cuenta.mensajeDefinitivo(fallo), 0xFFE02020);
                else cotizar();
            });
        }, "imei-reanudar").start();
    }

    private void pintarSinCuenta() {
        // With a session the card is left untouched.
        if (cuenta.conSesion()) return;
        tarjeta.removeAllViews();
        // This tag lets onResume recognise and remove the prompt once the user has signed in.
        tarjeta.setTag("sin_cuenta");
        tarjeta.addView(Estilo.texto(this, Idioma.t("Necesitas una cuenta. Leer el iPhone es gratis y no "
                + "la pide; el chequeo de IMEI se paga con los créditos de una cuenta. "
                + "Inicia sesión en Configuración."), 16f, 0xFF111111, true));
        tarjeta.addView(Estilo.boton(this, Idioma.t("INICIAR SESIÓN"), 0xFF80CC28,
                v -> startActivity(new Intent(this, PantallaConfiguracion.class)
                        .putExtra("iniciar", true))));
    }

    // Ficha de lo que revisa el chequeo: sin casillas, texto simple.
    private LinearLayout descripcion() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Estilo.fondo(this, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        box.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12), Estilo.dp(this, 14), Estilo.dp(this, 12));
        box.addView(Estilo.texto(this, Idioma.t("QUÉ REVISA EL CHEQUEO DE IMEI"), 12f, 0xFF111111, true));
        String[] revisa = {
                Idioma.t("Liberado o bloqueado por una operadora, y cuál."),
                Idioma.t("Reportado como robado o perdido (lista negra)."),
                Idioma.t("Deuda o financiamiento pendiente con la operadora."),
        };
        for (String item : revisa) {
            TextView linea = Estilo.texto(this, "•  " + item, 15f, 0xFF111111, false);
            linea.setPadding(0, Estilo.dp(this, 6), 0, 0);
            box.addView(linea);
        }
        TextView pie = Estilo.texto(this, Idioma.t("Primero se mira si tu cuenta ya tiene el informe. "
                + "No se cobra nada sin confirmar."), 13f, 0xFF6E7172, false);
        pie.setPadding(0, Estilo.dp(this, 8), 0, 0);
        box.addView(pie);
        // The top margin goes on the box's own layout params because the caller adds it without
        // params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(this, 12);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Check digit of the given digits, as computed by LecturaImei.digito. imeiValido passes the
     * first 14 digits.
     */
    static int luhn(String imei) { return LecturaImei.digito(imei); }

    static boolean imeiValido(String imei) {
        if (LecturaImei.esSerial(imei)) return true;  // un serial vale aunque no sea un IMEI numérico
        // A numeric IMEI must be exactly 15 ASCII digits. Spaces or letters fail here.
        if (!imei.matches("[0-9]{15}")) return false;
        // A code made of one repeated digit, such as 111111111111111, is rejected before the check
        // digit is tested.
        if (imei.chars().distinct().count() == 1) return false;
        // charAt(14) - '0' turns the last character into its digit value, which must equal the
        // digit computed from the first 14.
        return luhn(imei.substring(0, 14)) == (imei.charAt(14) - '0');
    }

    // Los hilos de chequeo usan esto para saber si vale la pena tocar la pantalla: con el campo
    // distinto al código consultado no hay nada que pintar y sí algo que descartar.
    private boolean vigenteAhora(String actual) { return PestanasImei.vigente(campo.getText().toString(), actual); }

    // Pinta un aviso de espera y marca la tarjeta con el código esperado. El aviso no bloquea.
    private void esperando(String imei, String texto, int color) {
        // Decided before painting, because pintarMensaje resets the tag this decision reads.
        boolean debeSeleccionar = PestanasImei.seleccionaAlPintarEspera(tarjeta.getTag(), imei);
        pintarMensaje(texto, color);
        // The wait tag is set after pintarMensaje, which always clears the tag.
        tarjeta.setTag(PestanasImei.etiquetaEspera(imei));
        if (debeSeleccionar) seleccionarSiCompleto();
    }

    private void descartarEspera(String imei) {
        // Only a wait for this exact code is removed. A report, a quote or another code's wait
        // stays.
        if (!PestanasImei.esperaDe(tarjeta.getTag(), imei)) return;
        tarjeta.setTag(null);
        tarjeta.removeAllViews();
        pintarSinCuenta();
    }

    private void pintarMensaje(String texto, int color) {
        // The tag is cleared so markers such as "cotizacion" or "informe" don't outlive the views
        // they described.
        tarjeta.setTag(null);
        tarjeta.removeAllViews();
        // Only the error colour 0xFFE02020 is drawn in bold.
        TextView tv = Estilo.texto(this, texto, 16f, color, color == 0xFFE02020);
        tarjeta.addView(tv);
    }

    private void mensaje(String texto, int color) {
        pintarMensaje(texto, color);
        seleccionarSiCompleto();
    }

    // Con un código completo en el campo, se selecciona entero para que la siguiente lectura lo
    // reemplace en lugar de mezclarse con él.
    private void seleccionarSiCompleto() {
        if (!LecturaImei.identificador(campo.getText().toString()).isEmpty()) EntradaImei.seleccionarTodo(campo);
    }

    private void cotizar() {
        // identificador returns the cleaned code, or an empty string when the text is neither a
        // valid IMEI nor a serial.
        String imei = LecturaImei.identificador(campo.getText().toString());
        if (imei.isEmpty()) {
            mensaje(Idioma.t("IMEI o serial no válido. Un IMEI son 15 dígitos; un serial, de 8 a 14 letras y números."), 0xFFE02020);
            return;
        }
        // El campo muestra el código ya limpio que se va a consultar.
        if (!imei.equals(campo.getText().toString())) {
            // setText fires alCambiarCampo, which keeps a quote or wait that still matches the
            // cleaned code. The cursor then moves to the end.
            campo.setText(imei);
            campo.setSelection(imei.length());
        }
        // Only the last confirmed code skips this question. Confirming calls cotizar again, which
        // then gets past this check.
        if (LecturaImei.pareceImeiConLetra(imei) && !imei.equals(serialConfirmado)) {
            preguntarSerial(imei);
            return;
        }
        if (!cuenta.conSesion()) { pintarSinCuenta(); return; }
        // EsperaChequeo is told that the user started a check of this code.
        EsperaChequeo.accionDelUsuario(imei);
        // Ya hay una consulta en curso de este código: no se lanza otra en paralelo.
        if (!enCurso.iniciar(imei)) {
            // Si la tarjeta no espera ya este código, se pinta su espera.
            if (!PestanasImei.esperaDe(tarjeta.getTag(), imei)) esperando(imei,
                    Idioma.t("Consultando tu cuenta… (no se cobra nada sin confirmar)"), 0xFF111111);
            seleccionarSiCompleto();
            return;
        }
        esperando(imei, Idioma.t("Consultando tu cuenta… (no se cobra nada sin confirmar)"), 0xFF111111);
        seleccionarSiCompleto();
        // Network calls run off the UI thread, and every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try { atender(cuenta.cotizar(imei), imei); }
            catch (Exception e) { runOnUiThread(() -> {
                if (!vigenteAhora(imei)) { descartarEspera(imei); return; }
                mensaje(error(e, Idioma.t("No se pudo conectar con tu cuenta. No se hizo ninguna compra.")), 0xFFE02020);
                recargaSiFalta(e);
            }); }
            finally { enCurso.terminar(imei); }
        }, "imei-cotizar").start();
    }

    // Avisa, no prohíbe: hay seriales que parecen IMEI; lo que se evita es el error por una letra
    // confundida.
    private void preguntarSerial(String imei) {
        Dialogos.nuevo(this).setMessage(Idioma.t("Esto parece un IMEI con una letra. ¿Es un serial?") + "\n\n" + imei)
                .setNegativeButton(Idioma.t("Corregir"), (d, w) -> { campo.requestFocus(); campo.setSelection(campo.getText().length()); })
                .setPositiveButton(Idioma.t("Sí, es serial"), (d, w) -> { serialConfirmado = imei; cotizar(); })
                .show();
    }

    // Recarga de la cuenta de esta pantalla, solo si la vista del saldo ofrece el botón.
    private void botonRecargar() {
        // The recharge button goes at the end of the card and only appears when the balance view
        // offers it.
        if (cuenta.saldoVista().hayBoton()) {
            tarjeta.addView(Estilo.boton(this, Idioma.t("Recargar créditos"), 0xFF80CC28,
                    v -> SaldoUi.abrir(this, cuenta)));
        }
    }

    private void recargaSiFalta(Exception e) {
        // Only a "no_credits" failure adds the recharge button.
        if (e instanceof Cuenta.Fallo && ((Cuenta.Fallo) e).codigo().equals("no_credits")) botonRecargar();
    }

    /**
     * Checks run in order: the shared definitive text, then HTTP status 401 and 403, then the
     * server codes. Anything else returns the generic text chosen by the caller, which differs for
     * quoting and buying.
     */
    private String error(Exception e, String genérico) {
        if (e instanceof Cuenta.Fallo) {
            Cuenta.Fallo f = (Cuenta.Fallo) e;
            // Los motivos definitivos usan el texto compartido de Cuenta.
            String definitivo = Cuenta.mensajeDefinitivo(e);
            if (definitivo != null) return definitivo;
            if (f.status == 401) return Idioma.t("La sesión caducó. Vuelve a iniciar sesión.");
            if (f.status == 403) return Idioma.t("Tu cuenta no tiene permiso para consultar IMEI.");
            if (f.codigo().equals("no_credits")) return Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).");
            if (f.codigo().equals("price_changed")) return Idioma.t("El precio cambió. Vuelve a consultar.");
        }
        return genérico;
    }

    // Interpreta la respuesta de la cuenta: el informe ya pagado, un chequeo aún en curso (se espera
    // y, si no llega a tiempo, se avisa de que quedará en el historial), o una cotización. No leer
    // jamás "pendiente/en curso" como precio.
    private void atender(JSONObject r, String imei) throws Exception {
        // Runs on a worker thread. The reply is read in this order: a ready report, then a pending
        // order, then a price. Any other reply throws Cuenta.Fallo(0, r), which callers turn into
        // a message.
        JSONObject informe = r.optJSONObject("informe");
        if (informe != null) {
            EsperaChequeo.olvidar(imei);
            // A ready report ends any remembered wait before it is painted.
            runOnUiThread(() -> informe(informe, r.optBoolean("guardado"), imei)); return;
        }
        if (r.optBoolean("pendiente")) {
            // A pending reply with no order_id, or 0, skips polling and goes straight to the
            // "still running" notice.
            long orden = r.optLong("order_id", 0);
            if (orden > 0) {
                // Remembers the order for this code and returns the time limit that esperar works
                // against.
                long límite = EsperaChequeo.recordar(imei, orden, System.currentTimeMillis());
                // Sondea el estado de la orden hasta que llega el informe o se acaba la espera;
                // los sondeos hechos se descuentan de los que le quedan a este código.
                JSONObject[] informeFinal = new JSONObject[1];
                int[] sondeos = { 0 };
                EsperaChequeo.Fin fin;
                try {
                    // The first callback gets the elapsed milliseconds, returns false to stop once
                    // the activity is finishing, and repaints the elapsed time. The second asks
                    // for the order's state and succeeds when a report appears.
                    // Cuenta::reintentable chooses which errors are retried, and restantes caps
                    // the polls.
                    fin = EsperaChequeo.esperar(límite, EsperaChequeo.SISTEMA, ms -> {
                        if (isFinishing() || isDestroyed()) return false;
                        runOnUiThread(() -> {
                            if (!vigenteAhora(imei)) { descartarEspera(imei); return; }
                            esperando(imei, Idioma.t("Consulta en curso… ") + EsperaChequeo.transcurrido(ms),
                                    0xFF111111);
                        });
                        return true;
                    }, () -> {
                        informeFinal[0] = cuenta.estado(orden).optJSONObject("informe");
                        return informeFinal[0] != null;
                    }, Cuenta::reintentable, EsperaChequeo.restantes(imei), sondeos);
                } catch (Exception e) { EsperaChequeo.olvidar(imei); throw e; }
                finally { EsperaChequeo.gastar(imei, sondeos[0]); }
                if (fin == EsperaChequeo.Fin.LLEGO) {
                    EsperaChequeo.olvidar(imei);
                    runOnUiThread(() -> informe(informeFinal[0], false, imei)); return;
                }
                // Espera cancelada: no se pinta nada.
                if (fin == EsperaChequeo.Fin.CANCELADA) return;
            }
            // Sin resultado a tiempo: la consulta sigue y el informe quedará en el historial de la
            // cuenta.
            runOnUiThread(() -> {
                if (vigenteAhora(imei)) mensaje(Idioma.t("Sigue en curso. El resultado aparecerá en el "
                        + "historial de tu cuenta."), 0xFF111111);
                else descartarEspera(imei);
            });
            return;
        }
        // A reply with no price and no pending flag is treated as a failure rather than shown as a
        // quote.
        if (!r.has("precio")) throw new Cuenta.Fallo(0, r);
        // Llegó una cotización: ya no hay espera que recordar.
        EsperaChequeo.olvidar(imei);
        // Locale.ROOT always gives a dot decimal, so 2.5 becomes "2.50" on any device. The same
        // string is sent back when buying.
        String precio = String.format(Locale.ROOT, "%.2f", r.optDouble("precio"));
        String codigo = imei;
        // A missing balance counts as 0, which leads to the insufficient-balance branch whenever
        // the price is positive.
        double saldo = r.optDouble("saldo", 0);
        runOnUiThread(() -> {
            // Solo se pinta la cotización si sigue abierta la pestaña iPhone con el mismo código
            // en el campo; si no, se retira la espera.
            if (!PestanasImei.puedeCobrar(pestana, PestanasImei.IPHONE) || !LecturaImei.identificador(campo.getText().toString()).equals(codigo)) {
                descartarEspera(codigo);
                return;
            }
            // The only place a quote is recorded. comprar refuses to buy without this match.
            imeiTarjeta = codigo;
            tarjeta.removeAllViews();
            tarjeta.setTag("cotizacion");
            tarjeta.addView(Estilo.texto(this, codigo, 20f, 0xFF111111, true));
            tarjeta.addView(Estilo.texto(this, Idioma.t("Consulta $") + precio + Idioma.t("  ·  Saldo $")
                    + String.format(Locale.ROOT, "%.2f", saldo), 22f, 0xFF111111, true));
            // El servidor dice si el servicio está operativo; se hace caso, no se decide por saldo.
            if (!r.optBoolean("disponible", true)) {
                tarjeta.addView(Estilo.texto(this, Idioma.t("El servicio no está disponible ahora."), 15f, 0xFFE02020, true));
            } else if (saldo + 1e-9 < r.optDouble("precio")) {
                tarjeta.addView(Estilo.texto(this, Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web)."), 15f, 0xFFE02020, true));
                botonRecargar();
            } else {
                tarjeta.addView(Estilo.texto(this, Idioma.t("Tu cuenta no tiene este informe. Se cobrará al confirmar."), 15f, 0xFF6E7172, false));
                // The button captures the code and the price string shown, so the purchase sends
                // exactly the displayed price.
                tarjeta.addView(Estilo.boton(this, Idioma.t("CONFIRMAR · $") + precio, 0xFF80CC28, v -> comprar(codigo, precio)));
            }
            seleccionarSiCompleto();
        });
    }

    private void alCambiarCampo() {
        // First drops a quote that no longer matches the field.
        invalidarCotizacion();
        // Una espera de otro código deja de mostrarse.
        Object tagActual = tarjeta.getTag();
        // A tag starting with "espera:" carries the waited code after that 7-character prefix, and
        // substring(7) takes it out.
        if (tagActual instanceof String && ((String) tagActual).startsWith("espera:")
                && PestanasImei.difiereDe(campo.getText().toString(), ((String) tagActual).substring(7))) {
            tarjeta.setTag(null);
            tarjeta.removeAllViews();
            pintarSinCuenta();
        }
        // Editar el campo bajo un informe pintado cambia de código: el informe de otro equipo se
        // retira.
        if ("informe".equals(tarjeta.getTag())
                && PestanasImei.difiereDe(campo.getText().toString(), imeiInformeMostrado)) {
            imeiInformeMostrado = "";
            tarjeta.setTag(null);
            tarjeta.removeAllViews();
            pintarSinCuenta();
        }
    }

    private void invalidarCotizacion() {
        if (imeiTarjeta.isEmpty()) return;
        // Edits that leave the same cleaned code keep the quote.
        if (LecturaImei.identificador(campo.getText().toString()).equals(imeiTarjeta)) return;
        imeiTarjeta = "";
        tarjeta.setTag(null);
        tarjeta.removeAllViews();
    }

    // Compra la consulta con los créditos de la cuenta. Se confirma contra la misma imeiTarjeta que
    // dejó la cotización, para no cobrar un código distinto al mostrado.
    private void comprar(String imei, String precio) {
        // hay only looks and claims nothing. A tap while this code is being quoted or bought is
        // ignored.
        if (enCurso.hay(imei)) return;
        // Con otra pestaña abierta no se compra.
        if (!PestanasImei.puedeCobrar(pestana, PestanasImei.IPHONE)) return;
        String actual = LecturaImei.identificador(campo.getText().toString());
        // Both the field and the painted quote must match the code the button captured. Otherwise
        // the quote is withdrawn and no purchase is made.
        if (!actual.equals(imei) || !imei.equals(imeiTarjeta)) {
            invalidarCotizacion();
            mensaje(Idioma.t("IMEI o serial no válido. Un IMEI son 15 dígitos; un serial, de 8 a 14 letras y números."), 0xFFE02020);
            return;
        }
        // iniciar claims the code, so two fast taps can't start two purchases.
        if (!enCurso.iniciar(imei)) return;
        EsperaChequeo.accionDelUsuario(imei);
        esperando(imei, Idioma.t("Comprando la consulta con los créditos de tu cuenta…"), 0xFF111111);
        new Thread(() -> {
            // consultar receives the price string formatted from the quote.
            try { atender(cuenta.consultar(imei, precio), imei); }
            catch (Exception e) { runOnUiThread(() -> {
                if (!vigenteAhora(imei)) { descartarEspera(imei); return; }
                mensaje(error(e, Idioma.t("No se pudo completar. Si se cobró, el resultado aparecerá en el historial de tu cuenta.")), 0xFFE02020);
                recargaSiFalta(e);
            }); }
            finally { enCurso.terminar(imei); }
        }, "imei-consultar").start();
    }

    /**
     * Runs on the UI thread, from both the direct-report and the polling paths.
     */
    private void informe(JSONObject rep, boolean guardado, String imei) {
        // Llegó tarde y el campo ya es otro código: no se pinta este informe y se retira la espera.
        if (!vigenteAhora(imei)) { descartarEspera(imei); return; }
        // Clearing this makes comprar reject any older confirm button that might fire.
        imeiTarjeta = ""; // ya no es una cotización: no sirve de base para otra compra
        tarjeta.setTag("informe");
        // Recorded so alCambiarCampo and pintarEquipo can tell whether the report still matches
        // the field.
        imeiInformeMostrado = imei;
        tarjeta.removeAllViews();
        tarjeta.addView(Estilo.texto(this, imei, 20f, 0xFF111111, true));
        tarjeta.addView(Estilo.texto(this, Idioma.t(guardado ? "Informe guardado en tu cuenta (sin cobro)" : "Informe de tu cuenta")
                + " · " + rep.optString("fecha"), 14f, 0xFF6E7172, false));
        JSONObject campos = rep.optJSONObject("campos");
        if (campos != null) {
            // Each key of "campos" becomes a row, in the order the JSON object returns its keys.
            Iterator<String> k = campos.keys();
            while (k.hasNext()) {
                String key = k.next();
                Estilo.fila(this, tarjeta, key, campos.optString(key));
            }
        }
        Estilo.entrada(this, tarjeta);
        // The field is selected so the next scan replaces the code instead of being appended to
        // it.
        EntradaImei.seleccionarTodo(campo);
        // El informe puede ser de un iPad o un iPod: se consulta su categoría y se ofrece su ficha,
        // sin bloquear el informe.
        equipoApple(rep, imei);
    }

    // Pregunta la categoría del equipo Apple; si no es un iPhone, ofrece abrir su ficha.
    private void equipoApple(JSONObject rep, String imei) {
        // The category is fetched only when Apple.hayQueConsultar asks for it based on the
        // report's fields.
        if (!Apple.hayQueConsultar(Json.textos(rep.optJSONObject("campos")))) return;
        new Thread(() -> {
            Apple.Equipo e;
            try { e = Apple.leerEquipo(Json.mapa(cuenta.cotizarMarca(imei, "apple"))); }
            catch (Exception ex) { return; }   // sin respuesta: el informe ya está pintado
            // Nothing is added for a null result or an iPhone.
            if (e == null || e.categoria.equals("iphone")) return;
            runOnUiThread(() -> pintarEquipo(e, rep, imei));
        }, "imei-categoria").start();
    }

    private void pintarEquipo(Apple.Equipo equipo, JSONObject rep, String imei) {
        // Solo si sigue pintado el informe de este mismo código y el equipo no se añadió ya.
        if (isFinishing() || isDestroyed() || !"informe".equals(tarjeta.getTag())
                || !imei.equals(imeiInformeMostrado)
                || !PestanasImei.vigente(campo.getText().toString(), imei)) return;
        // The "equipo_apple" tag keeps a second reply from adding the box twice.
        if (tarjeta.findViewWithTag("equipo_apple") != null) return;
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setTag("equipo_apple");
        caja.addView(Estilo.texto(this, equipo.titulo(), 22f, 0xFF111111, true));
        if (equipo.darDeAlta())
            caja.addView(Estilo.boton(this, Idioma.t("ABRIR FICHA"), 0xFF80CC28,
                    v -> abrirFicha(equipo, rep, imei)));
        // Inserted after the code and the date line, or at the end when the card has fewer than
        // two children.
        tarjeta.addView(caja, Math.min(2, tarjeta.getChildCount()));
    }

    // Abre la ficha del equipo en el historial: usa la que ya existe para este IMEI o crea una, y
    // le anota el resumen del informe.
    private void abrirFicha(Apple.Equipo equipo, JSONObject rep, String imei) {
        // Any failure, including a missing new record, ends in the toast.
        try {
            Historial hist = new Historial(this);
            JSONArray todo = hist.todo();
            String clave = null;
            // Una ficha existente de este IMEI se marca como Apple salvo que ya sea Samsung o Apple.
            for (int i = 0; i < todo.length() && clave == null; i++) {
                JSONObject f = todo.optJSONObject(i);
                if (f == null || !Ficha.esDelImei(f, imei)) continue;
                clave = f.optString("clave");
                Map<String, String> campos = Json.textos(f.optJSONObject("datos"));
                // A record already marked Samsung or Apple keeps its data but is still reused
                // through its clave.
                if (Samsung.esSamsung(campos) || "apple".equalsIgnoreCase(campos.getOrDefault("Marca", "")))
                    continue;
                hist.anotar(clave, "datos", Json.aJson(Apple.marcarApple(campos, equipo)));
            }
            // With no record for this IMEI, a new one is saved from the Apple data. A null result
            // throws and shows the toast.
            if (clave == null) {
                JSONObject nueva = hist.guardarLectura(Json.aJson(Apple.datosFicha(imei, equipo)));
                if (nueva == null) throw new IllegalStateException("sin ficha");
                clave = nueva.optString("clave");
            }
            // The report summary is attached to the record that was found or created, before the
            // history screen opens on it.
            hist.anotar(clave, "informe_imei", Historial.resumenInforme(rep));
            startActivity(new Intent(this, PantallaHistorial.class).putExtra("clave", clave));
        } catch (Exception ex) { Toast.makeText(this, Idioma.t("No se pudo guardar en el historial."), Toast.LENGTH_LONG).show(); }
    }
}
