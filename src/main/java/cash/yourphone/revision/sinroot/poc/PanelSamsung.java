/*
 * Drives the Samsung IMEI tab: it validates the typed IMEI, saves or reuses its record in the
 * history, asks the server for a quote, and buys reports only when the user taps the confirm
 * button. Network calls run on short-lived threads and return to the UI thread through
 * runOnUiThread; every callback first compares the record key it captured against the current
 * `clave`, so a reply for an earlier record is never drawn. `ocupado` allows one quote or purchase
 * at a time, and `esperando` allows one background wait. Orders still in progress are remembered
 * per IMEI in the static `PENDIENTES` map, so a later wait can resume them with the same start
 * time and call budget. Every report that arrives is stored on the record and merged again through
 * `anotar`.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** La pestaña Samsung: lee el IMEI, guarda la ficha en el historial, pide la cotización al
 *  servidor y compra los informes con los créditos de la cuenta solo cuando el usuario confirma. */
final class PanelSamsung {

    /**
     * The owning activity supplies the context for every view, runs UI callbacks through
     * runOnUiThread and decides through `viva()` whether anything is still drawn.
     */
    private final Activity act;
    /**
     * The session, quotes, purchases and order status all come from `cuenta`, while `h` reads and
     * writes the saved records by key.
     */
    private Cuenta cuenta;
    private Historial h;

    /**
     * `raiz` stacks `bloqueImei`, `formulario`, `aviso` and `zona` in that order; `tarjeta` is the
     * current card inside `zona`, and `tarjetaNueva` always replaces it.
     */
    private LinearLayout raiz, bloqueImei, tarjeta;
    private EditText campoImei;
    private EditText campoColor;
    /** Servicios de la última cotización, en el orden en que se mezclan sus informes. */
    private final List<String> orden = new ArrayList<>();
    /**
     * These fields are volatile because `recordarModelo` writes them from the purchase and polling
     * threads while the UI thread reads them in `mostrarModelo`.
     */
    private volatile Samsung.ModeloServidor modeloVisto;
    private volatile String motivoVisto = "";
    /** Todo lo que ocurre ahora va ligado a esta clave de ficha y a este IMEI. */
    private volatile String clave = "";
    private volatile String imei = "";
    private TextView cabModelo, lineaModelo;
    /** Solo una espera corre a la vez; la de otra ficha queda encolada. */
    private volatile boolean esperando;
    /**
     * Holds the latest wait that could not start because another record's wait was running:
     * {pending list, arrived before, total ordered, record key}. A newer request overwrites it, so
     * only one is kept.
     */
    private Object[] encolada;
    /**
     * The record key of the wait that is running, so `esperar` can tell a repeat request for the
     * same record from a request for another one.
     */
    private volatile String esperaClave = "";
    /** El contador se reescribe en su TextView, sin repintar la tarjeta entera. */
    private TextView contador;
    private String textoContador = "";

    /**
     * Marks that the login prompt was shown, so `alReanudar` clears it once a session exists.
     */
    private boolean sinCuentaMostrado;
    /**
     * Set on the UI thread before the quote or purchase thread starts and cleared in that thread's
     * UI callback. While it is set, new quotes, purchases, resets and resumes are refused.
     */
    private volatile boolean ocupado;
    /**
     * Follows the tab's visibility. A purchase cannot start while the tab is hidden, and a quote
     * that arrives then releases the record instead of drawing.
     */
    private boolean activa;
    private LinearLayout formulario, zona;
    private TextView aviso;
    /**
     * Adapter that lets `PestanasImei` ask this panel whether a record is open or busy, reset it,
     * or put the bound IMEI back into the field.
     */
    private final PestanasImei.Mando mando = new PestanasImei.Mando() {
        @Override public boolean hayFicha() { return enFicha(); }
        @Override public boolean ocupado() { return ocupado; }
        @Override public boolean difiere() {
            // Compares what is typed now with the IMEI the open record is bound to.
            return PestanasImei.difiereDe(campoImei.getText().toString(), imei);
        }
        @Override public void reiniciar() { reiniciarSiLibre(); }
        @Override public void restaurar() { campoImei.setText(imei); }
        // Runs the task through the field's message queue, after the current event has finished.
        @Override public void despues(Runnable tarea) { campoImei.post(tarea); }
    };
    /**
     * `confirmarPendiente` is true only while a CONFIRM button is on the card. `recotizadoYa`
     * allows one automatic re-quote per record after the server reports an unknown order, and
     * `continuar` resets it.
     */
    private boolean confirmarPendiente, recotizadoYa;

    /**
     * Builds the whole view tree at once. After this, only `zona` and `aviso` change as the flow
     * moves forward.
     */
    PanelSamsung(Activity activity) {
        act = activity;
        cuenta = new Cuenta(activity);
        h = new Historial(activity);
        raiz = new LinearLayout(activity);
        raiz.setOrientation(LinearLayout.VERTICAL);
        aviso = Estilo.texto(activity, "", 15, 0xFFE02020, true);
        aviso.setVisibility(View.GONE);
        bloqueImei = new LinearLayout(activity);
        bloqueImei.setOrientation(LinearLayout.VERTICAL);
        formulario = new LinearLayout(activity);
        formulario.setOrientation(LinearLayout.VERTICAL);
        zona = new LinearLayout(activity);
        zona.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(bloqueImei);
        raiz.addView(formulario);
        raiz.addView(aviso);
        raiz.addView(zona);
        pintarFormulario();
        // Removes any `catalogo_samsung.json` in the app's files directory every time the panel is
        // built.
        new File(activity.getFilesDir(), "catalogo_samsung.json").delete();
        // Without a session, the red notice and a login button are shown straight away.
        if (!cuenta.conSesion()) {
            sinCuenta();
        }
    }

    LinearLayout vista() { return raiz; }
    EditText campo() { return campoImei; }

    /**
     * Called when the tab is shown or hidden. Showing retakes any pending orders, and hiding while
     * a confirmation is on screen drops the record.
     */
    void mostrar(boolean mostrando) {
        activa = mostrando;
        if (mostrando) {
            alReanudar();
        } else if (confirmarPendiente) {
            // Sin confirmar no se ha cobrado: al apartarse del botón, el intento se descarta.
            reiniciarSiLibre();
        }
    }

    /**
     * A record is open exactly when `clave` is not empty; `continuar` sets it and
     * `reiniciarSiLibre` clears it.
     */
    boolean enFicha() { return !clave.isEmpty(); }

    private void alCambiarImei() { PestanasImei.alCambiarCampoSamsung(mando); }

    /** Al volver a la pestaña: quita el aviso de sesión si ya la hay y retoma los pedidos pendientes. */
    void alReanudar() {
        // The notice is cleared only if the login prompt was what put it there and no record is
        // open. Otherwise a record's card in `zona` would be wiped.
        if (cuenta.conSesion() && clave.isEmpty() && sinCuentaMostrado) {
            sinCuentaMostrado = false;
            zona.removeAllViews();
            mostrarAviso("", 0xFFE02020);
        }
        // Runs on every resume, so a wait that stopped when the tab was left starts again from the
        // saved `PENDIENTES` entry.
        reanudarPendientes();
    }

    /** Deja la pestaña lista para otro IMEI si no hay nada en marcha. */
    private void reiniciarSiLibre() {
        // Does nothing while a request is running, because that request's callback still expects
        // its record to be the current one.
        if (ocupado || clave.isEmpty()) return;
        confirmarPendiente = false;
        zona.removeAllViews();
        tarjeta = null;
        orden.clear();
        clave = "";
        imei = "";

        cabModelo = null;
        lineaModelo = null;
        modeloVisto = null;
        motivoVisto = "";
        if (campoColor != null) campoColor.setText("");
        mostrarAviso("", 0xFFE02020);
        formulario.setVisibility(View.VISIBLE);
    }

    /**
     * The IMEI field lives in `bloqueImei`, which stays visible. The color field and CONTINUE
     * button live in `formulario`, which is hidden while a record is open.
     */
    private void pintarFormulario() {
        formulario.removeAllViews();
        bloqueImei.removeAllViews();
        bloqueImei.addView(Estilo.texto(act, Idioma.t("Escribe o escanea el IMEI (marca *#06# en el teléfono)"),
            15, 0xFF6E7172, false));
        campoImei = new EntradaImei.Campo(act);
        campoImei.setInputType(InputType.TYPE_CLASS_NUMBER);
        campoImei.setHint(Idioma.t("IMEI (15 dígitos)"));
        campoImei.setTextSize(22);
        campoImei.setSingleLine(true);
        campoImei.setBackground(Estilo.fondo(act, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        campoImei.setPadding(Estilo.dp(act, 14), Estilo.dp(act, 12), Estilo.dp(act, 14), Estilo.dp(act, 12));
        LinearLayout.LayoutParams pCampo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pCampo.topMargin = Estilo.dp(act, 12);
        bloqueImei.addView(campoImei, pCampo);
        // Every edit of the field reaches `PestanasImei.alCambiarCampoSamsung` through `mando`.
        EntradaImei.vigilar(campoImei, this::alCambiarImei);

        bloqueImei.addView(Estilo.boton(act, "📷  " + Idioma.t("Leer con cámara"),
            0xFFF4F5F6, v -> PantallaCamara.abrir(act)));

        campoColor = new EditText(act);
        campoColor.setHint(Idioma.t("Color (opcional)"));
        campoColor.setSingleLine(true);
        campoColor.setBackground(Estilo.fondo(act, 0xFFF4F5F6, 12, 0xFFD8DBDE));
        campoColor.setPadding(Estilo.dp(act, 14), Estilo.dp(act, 10), Estilo.dp(act, 14), Estilo.dp(act, 10));
        LinearLayout.LayoutParams pColor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pColor.topMargin = Estilo.dp(act, 14);
        formulario.addView(campoColor, pColor);
        formulario.addView(Estilo.boton(act, Idioma.t("CONTINUAR"), 0xFF80CC28, v -> continuar()));
    }

    /**
     * A null or empty text hides the notice instead of leaving an empty red line.
     */
    private void mostrarAviso(String texto, int color) {
        aviso.setText(texto);
        aviso.setTextColor(color);
        aviso.setVisibility(texto == null || texto.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void sinCuenta() {
        sinCuentaMostrado = true;
        mostrarAviso(Idioma.t("Necesitas una cuenta. Inicia sesión en Configuración."), 0xFFE02020);
        // The button is added only to an empty `zona`, so calling this again never stacks a second
        // login button.
        if (zona.getChildCount() == 0) {
            zona.addView(Estilo.boton(act, Idioma.t("INICIAR SESIÓN"), 0xFF80CC28,
                v -> act.startActivity(new Intent(act, PantallaConfiguracion.class)
                    .putExtra("iniciar", true))));
        }
    }

    /** Guarda la lectura en el historial y pide la cotización. Nada de esto gasta créditos. */
    private void continuar() {
        // Order of steps: validate the IMEI, check the session, refuse a record of another brand,
        // save the reading, draw the header, then quote. Any early return leaves the form visible.
        if (ocupado) return;
        // `normalizarImei` yields an empty string for input it rejects, and that is taken as
        // invalid.
        String limpio = Samsung.normalizarImei(campoImei.getText().toString());
        if (limpio.isEmpty()) {
            mostrarAviso(Idioma.t("IMEI no válido: revisa los 15 dígitos."), 0xFFE02020); return;
        }
        if (!cuenta.conSesion()) { sinCuenta(); return; }
        // Writes the normalized form back, so the field shows exactly the IMEI the record will
        // use.
        campoImei.setText(limpio);
        // No se pisa la ficha de un equipo con el mismo IMEI que no es Samsung.
        JSONArray fichas = h.todo();
        for (int i = 0; i < fichas.length(); i++) {
            JSONObject ficha = fichas.optJSONObject(i);
            JSONObject datosExistentes = ficha == null ? null : ficha.optJSONObject("datos");
            // If any saved record for this IMEI is not classed as Samsung by `esSamsung`, nothing
            // is saved or quoted.
            if (ficha != null && Ficha.esDelImei(ficha, limpio) && !Samsung.esSamsung(Json.textos(datosExistentes))) {
                mostrarAviso(Idioma.t("Ya hay un equipo guardado con este IMEI que no es Samsung. No se pisa su ficha."), 0xFFE02020); return;
            }
        }

        try {
            // Modelo y capacidad ya guardados en una ficha de este IMEI se conservan.
            JSONObject anterior = null;
            // Takes the first record for this IMEI in the history's order; the loop condition
            // stops it once `anterior` is found.
            for (int i = 0; i < fichas.length() && anterior == null; i++) {
                JSONObject ficha = fichas.optJSONObject(i);
                if (ficha != null && Ficha.esDelImei(ficha, limpio)) {
                    anterior = ficha.optJSONObject("datos");
                }
            }

            LinkedHashMap<String, String> datos = Samsung.datosFicha(limpio, campoColor == null ? "" : campoColor.getText().toString());

            // A non-empty model or capacity already saved overrides what `datosFicha` built. For
            // example, a saved Modelo with an empty Capacidad keeps the model and leaves the new
            // capacity as built.
            for (String k : new String[]{"Modelo", "Capacidad"}) {
                if (anterior != null && !anterior.optString(k, "").isEmpty()) datos.put(k, anterior.optString(k));
            }
            JSONObject fichaNueva = Json.aJson(datos);

            // `guardarLectura` returns the stored record with its `clave`. A null return takes the
            // catch path, so no key is bound.
            JSONObject guardado = h.guardarLectura(fichaNueva);
            if (guardado == null) throw new IllegalStateException("sin ficha");
            clave = guardado.optString("clave");
            imei = limpio;
            // A new record gets its own single chance at an automatic re-quote.
            recotizadoYa = false;

        } catch (Exception e) {
            mostrarAviso(Idioma.t("No se pudo guardar en el historial."), 0xFFE02020); return;
        }

        mostrarAviso("", 0xFFE02020);
        sinCuentaMostrado = false;

        // Hides the soft keyboard before the form is hidden.
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(campoImei.getWindowToken(), 0);
        formulario.setVisibility(View.GONE);
        zona.removeAllViews();
        modeloVisto = null;
        motivoVisto = "";
        JSONObject fichaVista = h.buscar(clave);
        JSONObject datosFicha = fichaVista == null ? null : fichaVista.optJSONObject("datos");
        String nombre = datosFicha == null ? "" : datosFicha.optString("Modelo", "");
        // Header text is the saved model, then two spaces and the capacity when there is one, or
        // "Samsung Galaxy" when no model is saved.
        cabModelo = Estilo.texto(act, nombre.isEmpty() ? "Samsung Galaxy" :
            nombre + (datosFicha.optString("Capacidad", "").isEmpty() ? "" : "  " + datosFicha.optString("Capacidad")), 22, 0xFF111111, true);
        zona.addView(cabModelo);
        zona.addView(Estilo.texto(act, Idioma.t("IMEI ") + imei, 14, 0xFF6E7172, false));
        lineaModelo = Estilo.texto(act, "", 14, 0xFF6E7172, false);
        lineaModelo.setVisibility(View.GONE);
        zona.addView(lineaModelo);
        // Selecting the whole IMEI means the next typing replaces it, which `mando.difiere` then
        // detects.
        EntradaImei.seleccionarTodo(campoImei);

        cotizar();
    }

    /**
     * Called from worker threads with the raw server reply. A model that reads correctly is also
     * saved to the record through `Alta.guardarModelo`.
     */
    private void recordarModelo(Map<String, Object> datos) {
        Samsung.ModeloServidor modelo = Samsung.leerModelo(datos);
        if (modelo != null) {
            modeloVisto = modelo;
            motivoVisto = "";
            Alta.guardarModelo(h, clave, modelo);
        } else if (modeloVisto == null) {
            // El motivo de otra lectura no tumba un modelo que ya se vio.
            motivoVisto = Samsung.motivoModelo(datos);
        }
    }

    /**
     * Does nothing until `continuar` has created both header views for the current record.
     */
    private void mostrarModelo() {
        if (cabModelo == null || lineaModelo == null) return;
        Samsung.ModeloServidor modelo = modeloVisto;
        if (modelo != null) {
            cabModelo.setText(modelo.nombre
                + (modelo.capacidad().isEmpty() ? "" : "  " + modelo.capacidad()));
            // When the server flags that the capacity does not match, a review line appears under
            // the header.
            boolean distinta = "capacidad_distinta".equals(modelo.aviso);
            lineaModelo.setText(distinta ? Idioma.t("Revisa la capacidad: no coincide con la del chequeo.") : "");
            lineaModelo.setVisibility(distinta ? View.VISIBLE : View.GONE);
            return;
        }
        // Sin modelo se dice por qué falta.
        String aviso = "";
        // `queHacerConMotivo` maps the stored reason to 1–3. Any other value leaves the text empty
        // and hides the line.
        switch (Samsung.queHacerConMotivo(motivoVisto)) {
            case 1: aviso = Idioma.t("El modelo se identifica con el chequeo."); break;
            case 2: aviso = Idioma.t("No se pudo identificar el modelo con los chequeos de este IMEI."); break;
            case 3: aviso = Idioma.t("No se pudo leer el modelo ahora. Inténtalo de nuevo en un momento."); break;
        }
        lineaModelo.setText(aviso);
        lineaModelo.setVisibility(aviso.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns an error into a user message, with checks in order: 401 first, then specific codes,
     * then 429, then a generic 403. Because no_credits and price_changed come after the 403 check,
     * a 403 carrying either code shows the permission message. Anything that is not a
     * `Cuenta.Fallo` gets `porDefecto`.
     */
    private String error(Exception e, String porDefecto) {
        if (e instanceof Cuenta.Fallo) {
            int status = ((Cuenta.Fallo) e).status;
            if (status == 401) return Idioma.t("La sesión caducó. Vuelve a iniciar sesión.");
            if (((Cuenta.Fallo) e).codigo().equals("category_not_enabled")) return Idioma.t("Tu cuenta no tiene activada la categoría Samsung.");
            if (((Cuenta.Fallo) e).codigo().equals("module_required")) return Idioma.t("Tu cuenta no tiene el módulo de inventario (Flipping).");
            if (((Cuenta.Fallo) e).codigo().equals("tenant_inactive")) return Idioma.t("La cuenta del negocio no está activa.");
            if (((Cuenta.Fallo) e).codigo().equals("role_not_allowed")) return Idioma.t("Tu usuario no tiene permiso para registrar compras.");
            // A 429 status shows the rate message even when its code is not rate_limited.
            if (((Cuenta.Fallo) e).codigo().equals("rate_limited") || status == 429) return Idioma.t("Demasiados intentos. Prueba en unos minutos.");
            if (status == 403) return Idioma.t("Tu cuenta no tiene permiso para consultar IMEI.");
            if (((Cuenta.Fallo) e).codigo().equals("no_credits")) return Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).");
            if (((Cuenta.Fallo) e).codigo().equals("price_changed")) return Idioma.t("El precio cambió. Vuelve a consultar.");
        }
        return porDefecto;
    }

    /**
     * Guards every drawing step, since callbacks can arrive after the activity has started
     * finishing.
     */
    private boolean viva() { return !act.isFinishing() && !act.isDestroyed(); }

    /** Quita la tarjeta anterior y pone una nueva vacía. */
    private void tarjetaNueva() {
        contador = null;
        confirmarPendiente = false;
        if (tarjeta != null) zona.removeView(tarjeta);
        tarjeta = new LinearLayout(act);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = Estilo.dp(act, 14);
        zona.addView(tarjeta, p);
    }

    /**
     * Replaces the card with a single line of text; red text is drawn bold.
     */
    private void mensaje(String texto, int color) {
        if (!viva()) return;
        tarjetaNueva();
        tarjeta.addView(Estilo.texto(act, texto, 16, color, color == 0xFFE02020));
    }

    /**
     * Builds the waiting line: "in progress", a queue note when the order is queued, and the
     * elapsed time that `EsperaChequeo.transcurrido` formats from milliseconds.
     */
    private static String textoEspera(boolean enCola, long ms) {
        return Idioma.t("Consulta en curso") + (enCola ? Idioma.t(" (en cola)") : "") + "… " + EsperaChequeo.transcurrido(ms);
    }

    /**
     * Redraws the waiting card with the missing-reports notice (0 failed, 0 uncertain, still
     * running), a counter that shows the last stored text, the merged report and the open button.
     */
    private void pintarEspera(int antes, int pedidos) {
        if (!viva()) return;
        mostrarModelo();
        tarjetaNueva();
        faltantes(Samsung.queDecirDeLosFaltantes(antes, pedidos, 0, 0, true), antes, pedidos);
        contador = Estilo.texto(act, textoContador, 15, 0xFF111111, false);
        tarjeta.addView(contador);
        pintarInforme(tarjeta);
        botonesFinales();
    }

    /** Solo toca el contador si sigue en la tarjeta actual. */
    private void ponerContador(String texto) {
        // The text is stored even when no counter is shown, so `pintarEspera` can rebuild the
        // counter with the latest time.
        textoContador = texto;
        TextView contador = this.contador;
        // A counter from a card that has been replaced is no longer a child of `tarjeta`, so it is
        // skipped.
        if (contador != null && tarjeta != null && contador.getParent() == tarjeta) {
            contador.setText(texto);
        }
    }

    /**
     * Always the last view on a card; it opens the history screen for the current record key.
     */
    private void botonesFinales() {
        if (!viva() || tarjeta == null) return;
        tarjeta.addView(Estilo.boton(act, Idioma.t("ABRIR FICHA"), 0xFF80CC28,
            v -> act.startActivity(new Intent(act, PantallaHistorial.class).putExtra("clave", clave))));
    }

    /** Pide el precio al servidor; no se cobra nada hasta confirmar. */
    private void cotizar() {
        if (!cuenta.conSesion()) {
            tarjetaNueva();
            tarjeta.addView(Estilo.texto(act, Idioma.t("Necesitas una cuenta. Inicia sesión en Configuración."),
                16, 0xFF111111, true));
            tarjeta.addView(Estilo.boton(act, Idioma.t("INICIAR SESIÓN"), 0xFFFFFFFF,
                v -> act.startActivity(new Intent(act, PantallaConfiguracion.class)
                    .putExtra("iniciar", true))));
            botonesFinales();
            return;
        }
        if (ocupado) return;
        ocupado = true;
        // The user asked for a quote, so the call count saved for this IMEI's pending orders is
        // adjusted through `EsperaChequeo.trasAccionDelUsuario`.
        accionDelUsuarioPendientes(Ficha.identificadorLimpio(imei));
        mensaje(Idioma.t("Consultando tu cuenta… (no se cobra nada sin confirmar)"), 0xFF111111);
        // The key and IMEI are captured here; the thread quotes `imeiCotizado`, and the callback
        // draws only if `clave` still equals `cotizado`.
        String cotizado = clave;
        String imeiCotizado = imei;
        new Thread(() -> {
            try {
                JSONObject resp = cuenta.cotizarMarca(imeiCotizado, "samsung");
                final Samsung.Cotizacion cotizacion = Samsung.leerCotizacion(Json.mapa(resp));
                act.runOnUiThread(() -> {
                    // `ocupado` is cleared before the record check, so a discarded reply still
                    // frees the panel.
                    ocupado = false;
                    // Si entretanto se cambió de ficha, la respuesta no se pinta.
                    if (!cotizado.equals(clave)) return;
                    mostrarCotizacion(cotizacion);
                });
            } catch (Exception e) {
                act.runOnUiThread(() -> {
                    ocupado = false;
                    if (!cotizado.equals(clave)) return;
                    mensaje(error(e, Idioma.t("No se pudo conectar con tu cuenta. No se hizo ninguna compra.")), 0xFFE02020);
                    // A no_credits failure also offers the recharge button, if the balance view
                    // has one.
                    if (e instanceof Cuenta.Fallo && ((Cuenta.Fallo) e).codigo().equals("no_credits")) botonRecargar();
                    botonesFinales();
                });
            }
        }, "samsung-cotizar").start();
    }

    /**
     * Runs on the UI thread. It first records the quoted services and any reports that came with
     * the quote, then decides what the card shows.
     */
    private void mostrarCotizacion(Samsung.Cotizacion cotizacion) {
        if (!viva()) return;
        // When the server lists nothing in progress, the remembered pending orders for this IMEI
        // are dropped.
        if (cotizacion.enCurso().isEmpty()) olvidarPendientes(Ficha.identificadorLimpio(imei));
        orden.clear();
        // `orden` takes every quoted service in server order; `anotar` merges reports in that
        // order.
        for (Samsung.Servicio s : cotizacion.servicios) orden.add(s.servicio);
        for (Samsung.Servicio s : cotizacion.servicios) if (s.informe != null) anotar(s.servicio, s.informe);

        // A model in the quote replaces any model already seen. Without one, the reason is stored
        // only if no model has been seen yet.
        if (cotizacion.modelo != null) {
            modeloVisto = cotizacion.modelo;
            motivoVisto = "";
            Alta.guardarModelo(h, clave, cotizacion.modelo);
        } else if (modeloVisto == null) {
            motivoVisto = cotizacion.motivoModelo;
        }

        mostrarModelo();

        // Con la pestaña oculta la ficha se suelta.
        if (!activa) {
            reiniciarSiLibre();
            return;
        }

        // Reaching this point means the tab is visible, so the card shows the quote.
        tarjetaNueva();

        // An empty quote still shows the open button so the device can be registered.
        if (cotizacion.vacia()) {
            tarjeta.addView(Estilo.texto(act,
                Idioma.t("El chequeo de Samsung todavía no está disponible. Puedes dar de alta el equipo igual."),
                16, 0xFF111111, true));
            botonesFinales();
            return;
        }

        List<Samsung.Servicio> porComprar = cotizacion.porComprar();
        if (!porComprar.isEmpty()) {
            // The total is formatted with two decimals in Locale.ROOT. For example, 3.5 becomes
            // "3.50" whatever the device language.
            String total = String.format(Locale.ROOT, "%.2f", cotizacion.total());
            tarjeta.addView(Estilo.texto(act, Idioma.p("Chequeo Samsung · {n} informes · ${total} · Saldo ${saldo}", "n", String.valueOf(porComprar.size()), "total", total, "saldo", String.format(Locale.ROOT, "%.2f", cotizacion.saldo)),
                20, 0xFF111111, true));
            // Only the last branch, when the service is available and the balance is enough,
            // offers CONFIRM.
            if (!cotizacion.disponible) {
                tarjeta.addView(Estilo.texto(act, Idioma.t("El servicio no está disponible ahora."), 15, 0xFFE02020, true));
            } else if (!cotizacion.saldoSuficiente()) {
                tarjeta.addView(Estilo.texto(act, Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web)."), 15, 0xFFE02020, true));
                botonRecargar();
            } else {
                tarjeta.addView(Estilo.texto(act, Idioma.t("Tu cuenta no tiene este informe. Se cobrará al confirmar."), 15, 0xFF6E7172, false));
                tarjeta.addView(Estilo.boton(act, Idioma.t("CONFIRMAR · $") + total, 0xFF80CC28, v -> comprar(cotizacion)));
                // Set only while the confirm button is on screen; `mostrar(false)` then drops the
                // record, because nothing has been charged.
                confirmarPendiente = true;
            }
        }

        pintarInforme(tarjeta);

        // Con pedidos en curso y nada que comprar se espera a que lleguen; la espera pone sus botones.
        if (!cotizacion.enCurso().isEmpty() && porComprar.isEmpty()) {
            esperar(cotizacion.enCurso(), 0, cotizacion.enCurso().size());
        } else {
            botonesFinales();
        }
    }

    /**
     * The price sent with each purchase uses the same two-decimal Locale.ROOT form as the total
     * shown.
     */
    private static String dosDecimales(double importe) {
        return String.format(Locale.ROOT, "%.2f", importe);
    }

    /**
     * `SaldoUi.abrir` is offered only when the balance view says a button applies.
     */
    private void botonRecargar() {
        if (cuenta.saldoVista().hayBoton())
            tarjeta.addView(Estilo.boton(act, Idioma.t("Recargar créditos"), 0xFFFFFFFF, v -> SaldoUi.abrir(act, cuenta)));
    }

    /** Compra los informes confirmados y espera los que quedan en curso. */
    private void comprar(final Samsung.Cotizacion cotizacion) {
        // A second tap, or a tap after the tab was hidden, is ignored.
        if (ocupado || !activa) return;
        ocupado = true;
        accionDelUsuarioPendientes(Ficha.identificadorLimpio(imei));
        List<Samsung.Servicio> aComprar = cotizacion.porComprar();
        // Starts with the orders already in progress and grows with purchases the server answers
        // as pending.
        List<Samsung.Servicio> pendientes = new ArrayList<>(cotizacion.enCurso());
        // Total used as "n" in the messages. For example, 2 to buy plus 1 already in progress
        // gives 3.
        final int pedidos = aComprar.size() + pendientes.size();
        mensaje(Idioma.t("Comprando la consulta con los créditos de tu cuenta…"), 0xFF111111);
        // The callback compares `comprando` with `clave` before it continues waiting.
        String comprando = clave;
        String imeiComprado = imei;

        new Thread(() -> {
            // `chequeoIniciado` and `chequeoTerminado` bracket all the work in this thread, and
            // the `finally` block makes sure the end is reported.
            Ficha.chequeoIniciado(comprando);
            Espera espera = new Espera();
            String quedo = null;
            int llegados = 0, fallidos = 0, inciertos = 0;
            boolean sinSaldo = false, cambioPrecio = false;
            // Default outcome when it is unknown whether a charge happened.
            String sinCompletar = Idioma.t("No se pudo completar. Si se cobró, el resultado aparecerá en el historial de tu cuenta.");
            try {
                for (Samsung.Servicio s : aComprar) {
                    try {
                        JSONObject resp = cuenta.consultarServicio(
                                imei, "samsung",
                                s.servicio, dosDecimales(s.precio));

                        // Un informe solo cuenta si es de este IMEI.
                        Samsung.Informe informe = Samsung.informeDe(
                                s.servicio,
                                Json.mapa(resp.optJSONObject("informe")));
                        // A report counts as arrived only if it parses and `delImei` accepts its
                        // IMEI; the reply's model is recorded as well.
                        if (informe != null && delImei(resp.optJSONObject("informe"))) {
                            anotar(s.servicio, informe);
                            llegados++;
                            recordarModelo(Json.mapa(resp));
                        } else if (resp.optBoolean("pendiente")
                                && resp.optLong("order_id", 0) > 0) {
                            // A pending reply with a positive order id becomes an order to poll.
                            // Its queue flag comes from en_cola.
                            s.orderId = resp.optLong("order_id");
                            s.enCola = resp.optBoolean("en_cola");
                            s.pendiente = true;
                            pendientes.add(s);
                        } else {
                            // Any other reply is counted as uncertain, because a charge may have
                            // happened without a report.
                            quedo = sinCompletar;
                            inciertos++;
                        }
                    } catch (Cuenta.Fallo e) {
                        // Confirmed failures count as failed. Errors that `sinCobro` says charged
                        // nothing count as neither failed nor uncertain. Everything else counts as
                        // uncertain.
                        if (Samsung.fallaConfirmada(e.codigo())) fallidos++;
                        else if (!Samsung.sinCobro(e.status, e.codigo())) inciertos++;
                        quedo = error(e, sinCompletar);
                        if (e.codigo().equals("price_changed")) cambioPrecio = true;
                        if (e.codigo().equals("no_credits")) sinSaldo = true;
                        // Sin sesión, sin saldo, sin permiso o con otro precio no se sigue comprando.
                        if (e.status == 401 || e.status == 402 || e.status == 403
                                || e.codigo().equals("no_credits") || cambioPrecio) break;
                    } catch (Exception e) {
                        quedo = sinCompletar;
                        inciertos++;
                    }
                }
                // Waits at most 3 × 60 × 1000 = 180000 ms. With the window flag false, each tick
                // replaces the whole card through `mensaje`.
                if (!pendientes.isEmpty()) {
                    esperarSincrono(pendientes, comprando, imeiComprado, 3 * 60 * 1000, false, espera);
                    llegados += espera.llegaron;
                    fallidos += espera.fallidos;
                }
            } catch (Exception e) {
                // An error from the wait leaves the record marked as pending on the server.
                Ficha.chequeoPendienteEnServidor(comprando);
                inciertos++;
                quedo = sinCompletar;
            } finally {
                Ficha.chequeoTerminado(comprando);
            }

            final String quedoF = quedo;
            final boolean sinSaldoF = sinSaldo;
            final boolean cambioPrecioF = cambioPrecio;
            final int llegadosF = llegados;
            // The record is resolved only when no order is left in progress.
            if (pendientes.isEmpty()) Ficha.chequeoResuelto(comprando); else Ficha.chequeoPendienteEnServidor(comprando);
            final boolean siguen = !pendientes.isEmpty();
            final int faltan = Samsung.queDecirDeLosFaltantes(llegadosF, pedidos, fallidos, inciertos, siguen);
            act.runOnUiThread(() -> {
                // `ocupado` is cleared before the liveness check, so the panel is free even if
                // nothing is drawn.
                ocupado = false;
                if (!viva()) return;
                mostrarModelo();
                tarjetaNueva();
                faltantes(faltan, llegadosF, pedidos);
                if (siguen) {
                    tarjeta.addView(Estilo.texto(act, Idioma.t("Sigue en curso. El resultado aparecerá en el historial de tu cuenta."),
                        15, 0xFF111111, false));
                } else if (quedoF != null) {
                    tarjeta.addView(Estilo.texto(act, quedoF, 15, 0xFFE02020, true));
                }
                // The recharge button appears for no_credits only when no order is still running.
                if (sinSaldoF && !siguen) botonRecargar();
                pintarInforme(tarjeta);
                botonesFinales();
                // Con precio cambiado, o con un pedido que el servidor ya no conoce, se vuelve a cotizar.
                if (cambioPrecioF || espera.recotizar && !recotizadoYa) {
                    if (espera.recotizar) recotizadoYa = true;
                    cotizar();
                } else if (siguen && comprando.equals(clave)) {
                    esperar(new ArrayList<>(pendientes), llegadosF, pedidos);
                }
            });
        }, "samsung-consultar").start();
    }

    /** Aviso de informes que faltan: 1 si los fallidos se devolvieron, otro valor si siguen en proceso. */
    private void faltantes(int queFalta, int llegaron, int comprados) {
        if (queFalta == 0) return;
        String texto = queFalta == 1
                ? "Llegaron {k} de {n} informes. Si alguno falló, su crédito se devolvió."
                : "Llegaron {k} de {n} informes. Los que faltan siguen en proceso; revisa más tarde.";
        tarjeta.addView(Estilo.texto(act, Idioma.p(texto, "k", String.valueOf(llegaron), "n", String.valueOf(comprados)),
            16, 0xFFE02020, true));
    }

    /** Espera en segundo plano los pedidos en curso, con el contador en la tarjeta. */
    private void esperar(List<Samsung.Servicio> pendientes, int antes, int comprados) {
        if (pendientes.isEmpty() || !viva()) return;
        // Only one wait runs at a time; `esperando` is cleared in the worker's `finally` block.
        if (esperando) {
            // Si ya se espera por esta misma ficha no hace falta nada; si es otra, se encola.
            if (clave.equals(esperaClave)) return;
            encolada = new Object[]{new ArrayList<>(pendientes), antes, comprados, clave};
            return;
        }
        esperando = true;
        final String consultado = clave;
        esperaClave = consultado;
        final String imeiConsultado = imei;
        final List<Samsung.Servicio> enCurso = new ArrayList<>(pendientes);
        final Espera espera = new Espera();
        espera.antes = antes;
        espera.pedidos = comprados;

        // The counter starts at zero elapsed time, and the queue note comes from the first order
        // in progress.
        textoContador = textoEspera(enCurso.get(0).enCola, 0);
        pintarEspera(antes, comprados);

        new Thread(() -> {
            Ficha.chequeoIniciado(consultado);
            try {
                // Long.MAX_VALUE removes the time limit; ending then depends on the other stop
                // conditions and the call budget.
                esperarSincrono(enCurso, consultado, imeiConsultado, Long.MAX_VALUE, true, espera);
            } catch (Exception e) {
                Ficha.chequeoPendienteEnServidor(consultado);
                espera.error = e;
            } finally {
                Ficha.chequeoTerminado(consultado);
                // Cleared before the UI callback is posted, so a queued wait can start from that
                // callback.
                esperando = false;
            }

            if (enCurso.isEmpty()) Ficha.chequeoResuelto(consultado); else Ficha.chequeoPendienteEnServidor(consultado);
            final int llegados = antes + espera.llegaron;
            act.runOnUiThread(() -> {
                // A queued wait starts only if its record is the current one and no confirmation
                // is on screen. It takes priority over drawing this wait's result.
                Object[] siguiente = encolada;
                encolada = null;
                if (siguiente != null && viva() && clave.equals(siguiente[3])
                        && !confirmarPendiente) {
                    esperar((List<Samsung.Servicio>) siguiente[0],
                            (Integer) siguiente[1],
                            (Integer) siguiente[2]);
                    return;
                }

                // A result for a record that is no longer open is not drawn.
                if (!viva() || !clave.equals(consultado)) return;

                // Re-quotes at most once per record, and not while another request is running; the
                // remembered orders are forgotten first, because the server no longer knows them.
                if (espera.recotizar && !recotizadoYa && !ocupado) {
                    recotizadoYa = true;
                    olvidarPendientes(Ficha.identificadorLimpio(imeiConsultado));
                    cotizar();
                    return;
                }

                mostrarModelo();
                tarjetaNueva();
                // Failed orders come from the polling; uncertain is 0, because polling never
                // charges.
                faltantes(Samsung.queDecirDeLosFaltantes(llegados, comprados, espera.fallidos, 0, !enCurso.isEmpty()), llegados, comprados);
                if (espera.error != null) {
                    tarjeta.addView(Estilo.texto(act,
                        error(espera.error, Idioma.t("No se pudo conectar con tu cuenta. No se hizo ninguna compra.")),
                        15, 0xFFE02020, true));
                } else if (!enCurso.isEmpty()) {
                    tarjeta.addView(Estilo.texto(act,
                        Idioma.t("Sigue en curso. El resultado aparecerá en el historial de tu cuenta."),
                        15, 0xFF111111, false));
                }
                pintarInforme(tarjeta);
                botonesFinales();
            });
        }, "samsung-esperar").start();
    }

    /**
     * Shared between the polling thread and the UI callbacks. `llegaron` and `fallidos` are
     * counted during polling, `antes` and `pedidos` let mid-wait redraws show totals, `recotizar`
     * is set for unknown orders, and `error` keeps the exception that ended `esperar`.
     */
    private static final class Espera {
        int llegaron, fallidos;
        int antes, pedidos;
        boolean recotizar;
        Exception error;
    }

    /** Consulta el estado de cada pedido hasta que lleguen todos o se agote el plazo, y recuerda
     *  en PENDIENTES los que quedan sin resolver. */
    private void esperarSincrono(List<Samsung.Servicio> enCurso, String consultado,
            String imei, long limiteMs, boolean ventana, Espera espera) throws Exception {
        // Removes orders from `enCurso` as they resolve, so callers read what is still pending
        // from the same list afterwards.
        if (enCurso.isEmpty()) return;
        // Pending memory is keyed by the cleaned IMEI, not by the record key, so another record
        // for the same IMEI shares it.
        String clavePendiente = Ficha.identificadorLimpio(imei);
        // A saved entry supplies the original start time and calls already made, so elapsed time
        // and the call budget carry on across waits.
        long inicio = desdePendientes(clavePendiente);
        int llamadasAntes = llamadasPendientes(clavePendiente);
        long empezo = System.currentTimeMillis();
        // A one-element array so the polling call can report how many calls it made.
        int[] llamadas = new int[]{0};
        boolean terminada = false;
        try {
            EsperaChequeo.esperar(
                inicio, EsperaChequeo.SISTEMA,
                ms -> {
                    if (!viva() || !consultado.equals(clave)
                            || System.currentTimeMillis() - empezo >= limiteMs) return false;
                    // The queue flag is read from the first order still in progress.
                    boolean enCola = enCurso.get(0).enCola;
                    act.runOnUiThread(() -> {
                        if (consultado.equals(clave)) {
                            String texto = textoEspera(enCola, ms);
                            // In window mode only the counter text changes; otherwise the whole
                            // card is replaced by the waiting line.
                            if (ventana) ponerContador(texto); else mensaje(texto, 0xFF111111);
                        }
                    });
                    return true;
                },
                () -> {
                    // A snapshot of arrivals before this round, used to see whether this round
                    // brought anything new.
                    int llegadosVuelta = espera.llegaron;
                    try {
                        for (Iterator<Samsung.Servicio> bucle = enCurso.iterator(); bucle.hasNext(); ) {
                            // The round ends and reports true once the open record has changed.
                            if (!consultado.equals(clave)) return true;
                            Samsung.Servicio pedido = bucle.next();
                            JSONObject resp;
                            try {
                                resp = cuenta.estado(pedido.orderId);
                            } catch (Exception e) {
                                // `Cuenta.destino` classifies the error: REINTENTAR keeps the
                                // order for the next round, FALLIDO drops it as failed, NO_EXISTE
                                // drops it and asks for a re-quote, and anything else is rethrown.
                                switch (Cuenta.destino(e)) {
                                    case REINTENTAR:
                                        continue;
                                    case FALLIDO:
                                        bucle.remove();
                                        espera.fallidos++;
                                        continue;
                                    case NO_EXISTE:
                                        // El servidor ya no conoce el pedido: hay que volver a cotizar.
                                        bucle.remove();
                                        espera.recotizar = true;
                                        continue;
                                    default:
                                        throw e;
                                }
                            }
                            Samsung.Informe informe = Samsung.informeDe(
                                    pedido.servicio, Json.mapa(resp.optJSONObject("informe")));
                            // A reply without a matching report leaves the order in the list for
                            // the next round.
                            if (informe != null && delImei(resp.optJSONObject("informe"))) {
                                anotar(pedido.servicio, informe);
                                espera.llegaron++;
                                bucle.remove();
                                recordarModelo(Json.mapa(resp));
                            }
                        }
                    } finally {
                        // Redraws the card mid-wait only in window mode, when this round brought a
                        // report and some orders still remain.
                        if (ventana && espera.llegaron != llegadosVuelta && !enCurso.isEmpty()) {
                            act.runOnUiThread(() -> {
                                if (viva() && consultado.equals(clave) && !confirmarPendiente)
                                    pintarEspera(espera.antes + espera.llegaron, espera.pedidos);
                            });
                        }
                    }
                    // True means every order is resolved.
                    return enCurso.isEmpty();
                },
                Cuenta::reintentable, Math.max(0, 100 - llamadasAntes), llamadas);
            // Stays false if `esperar` threw, so the `finally` block drops the saved entry.
            terminada = true;
        } finally {
            synchronized (PENDIENTES) {
                // After a normal end with orders left and no re-quote, the entry is saved with the
                // original start time and total calls. For example, 40 before plus 25 now stores
                // 65. Otherwise the entry is removed.
                if (terminada && !enCurso.isEmpty() && !espera.recotizar) {
                    PENDIENTES.put(clavePendiente,
                        new Object[]{new ArrayList<>(enCurso), inicio, llamadasAntes + llamadas[0]});
                } else {
                    PENDIENTES.remove(clavePendiente);
                }
            }
        }
    }

    /** Pedidos sin resolver por IMEI: {lista de servicios, desde cuándo (ms), llamadas hechas}. */
    private static final Map<String, Object[]> PENDIENTES = new HashMap<>();

    /**
     * Returns the saved start time for this IMEI, or now when there is none.
     */
    private static long desdePendientes(String clavePendiente) {
        synchronized (PENDIENTES) {
            Object[] marca = PENDIENTES.get(clavePendiente);
            // Pasadas 6 horas la marca se olvida.
            if (marca != null && System.currentTimeMillis() - (Long) marca[1] >= 21600000L) {
                PENDIENTES.remove(clavePendiente);
                marca = null;
            }
            // Keeping the old start time lets the elapsed counter and the six-hour limit continue
            // across waits.
            return marca == null ? System.currentTimeMillis() : (Long) marca[1];
        }
    }

    /**
     * Calls already made for this IMEI; 0 when nothing is saved.
     */
    private static int llamadasPendientes(String clavePendiente) {
        synchronized (PENDIENTES) {
            Object[] marca = PENDIENTES.get(clavePendiente);
            return marca == null ? 0 : (Integer) marca[2];
        }
    }

    /**
     * Called on each quote or purchase. Only an existing entry's call count changes.
     */
    private static void accionDelUsuarioPendientes(String clavePendiente) {
        synchronized (PENDIENTES) {
            Object[] marca = PENDIENTES.get(clavePendiente);
            if (marca != null) marca[2] = EsperaChequeo.trasAccionDelUsuario((Integer) marca[2]);
        }
    }

    /**
     * Used when the server lists nothing in progress or a re-quote replaces the orders.
     */
    private static void olvidarPendientes(String clavePendiente) {
        synchronized (PENDIENTES) { PENDIENTES.remove(clavePendiente); }
    }

    /** Retoma la espera de los pedidos pendientes de la ficha actual. */
    private void reanudarPendientes() {
        if (ocupado || esperando || confirmarPendiente || !viva()
                || clave.isEmpty() || !cuenta.conSesion()) return;
        String clavePendiente = Ficha.identificadorLimpio(imei);
        final List<Samsung.Servicio> pedidos;
        synchronized (PENDIENTES) {
            Object[] marca = PENDIENTES.get(clavePendiente);
            if (marca == null) return;
            // Uses the same six-hour and 100-call limits as the wait itself; an entry past either
            // limit is dropped instead of resumed.
            if (System.currentTimeMillis() - (Long) marca[1] >= 21600000L
                    || (Integer) marca[2] >= 100) {
                PENDIENTES.remove(clavePendiente);
                return;
            }
            // A copy, so the wait's removals do not change the list stored in the map.
            pedidos = new ArrayList<>((List<Samsung.Servicio>) marca[0]);
        }
        if (pedidos.isEmpty()) return;
        // Counts start from zero, because the earlier arrivals were already drawn and saved.
        esperar(pedidos, 0, pedidos.size());
    }

    /** ¿Es de esta ficha? Un informe sin IMEI se da por bueno. */
    private boolean delImei(JSONObject informe) {
        String recibido = informe == null ? "" : informe.optString("imei", "");
        String imei = Ficha.identificadorLimpio(recibido);
        return imei.isEmpty() || imei.equals(Ficha.identificadorLimpio(this.imei));
    }

    /** Guarda el informe del servicio en la ficha (si es más reciente) y rehace el informe mezclado. */
    private synchronized void anotar(String servicio, Samsung.Informe informe) {
        try {
            // Without a saved record for the current key, nothing is stored.
            JSONObject fichaExistente = h.buscar(clave);
            if (fichaExistente == null) return;
            // Works on a copy parsed from the saved object's text; the record changes only through
            // `h.anotar`.
            JSONObject informesImei = fichaExistente.optJSONObject("informes_imei") == null
                    ? new JSONObject()
                    : new JSONObject(fichaExistente.optJSONObject("informes_imei").toString());
            JSONObject existente = informesImei.optJSONObject(servicio);
            // A service's report is replaced only if none is saved or `masReciente` says the new
            // date is later.
            if (existente == null || Samsung.masReciente(informe.fecha, existente.optString("fecha", ""))) {
                informesImei.put(servicio, new JSONObject()
                        .put("fecha", informe.fecha.isEmpty() ? Historial.ahora() : informe.fecha)
                        .put("campos", Json.aJson(informe.campos)));
            }
            h.anotar(clave, "informes_imei", informesImei);

            List<Samsung.Informe> informesImeiFecha = new ArrayList<>();
            // Merge order: the services of the last quote first, then any other saved service in
            // key order.
            List<String> servicios = new ArrayList<>(orden);
            for (Iterator<String> it = informesImei.keys(); it.hasNext();) {
                String nombre = it.next();
                if (!servicios.contains(nombre)) servicios.add(nombre);
            }
            for (String nombre : servicios) {
                JSONObject informeFecha = informesImei.optJSONObject(nombre);
                if (informeFecha != null) {
                    informesImeiFecha.add(new Samsung.Informe(
                            nombre,
                            informeFecha.optString("fecha", ""),
                            Json.textos(informeFecha.optJSONObject("campos"))));
                }
            }
            // The merged report is stored separately under informe_imei, and that is what
            // `pintarInforme` reads.
            Samsung.Informe mezclado = Samsung.mezclar(informesImeiFecha);
            h.anotar(clave, "informe_imei", new JSONObject()
                    .put("fecha", mezclado.fecha.isEmpty() ? Historial.ahora() : mezclado.fecha)
                    .put("campos", Json.aJson(mezclado.campos)));
        } catch (Exception ignorada) {
        }
    }

    /**
     * Draws the merged report of the current record; nothing is drawn until some report has been
     * stored.
     */
    private void pintarInforme(LinearLayout destino) {
        JSONObject ficha = h.buscar(clave);
        JSONObject informe = ficha == null ? null : ficha.optJSONObject("informe_imei");
        if (informe == null || informe.optJSONObject("campos") == null) return;

        Map<String, String> campos = Json.textos(informe.optJSONObject("campos"));
        TextView cabecera = Estilo.texto(act,
            Idioma.t("Informe de tu cuenta") + " · " + informe.optString("fecha"), 14, 0xFF6E7172, false);
        cabecera.setPadding(0, Estilo.dp(act, 14), 0, 0);
        destino.addView(cabecera);
        // Status summary and alerts come first, then one row per field.
        mostrarEstado(act, destino, campos);
        // Rows come from `sinCarrier(campos)`, a filtered set of the fields.
        for (Map.Entry<String, String> e : Samsung.sinCarrier(campos).entrySet()) {
            Estilo.fila(act, destino, e.getKey(), e.getValue());
        }
    }

    /** Resumen del estado, alerta si la hay y operadora de venta. */
    static void mostrarEstado(Activity ctx, LinearLayout destino, Map<String, String> campos) {
        String estado = Samsung.resumen(campos);
        if (!estado.isEmpty()) {
            TextView cartel = Estilo.texto(ctx, estado, 18,
                Samsung.alerta(campos) ? 0xFFE02020 : 0xFF111111, true);
            cartel.setPadding(0, Estilo.dp(ctx, 8), 0, 0);
            destino.addView(cartel);
        }
        // When an alert is present, a separate line tells the user to check Knox Guard and the
        // blacklist.
        if (Samsung.alerta(campos)) {
            destino.addView(Estilo.texto(ctx, Idioma.t("Alerta: revisa Knox Guard y la lista negra antes de comprar."),
                15, 0xFFE02020, true));
        }
        // La operadora de venta se enseña, pero se aclara que no indica bloqueo.
        String operadora = Samsung.operadoraVenta(campos);
        if (!operadora.isEmpty()) {
            TextView venta = Estilo.texto(ctx, Idioma.p("Operadora de venta: {X}", "X", operadora), 16, 0xFF111111, true);
            venta.setPadding(0, Estilo.dp(ctx, 8), 0, 0);
            destino.addView(venta);
            destino.addView(Estilo.texto(ctx, Idioma.t("La operadora de venta no dice si el teléfono está bloqueado."),
                13, 0xFF6E7172, false));
        }
    }
}
