/*
 * Shows the reception list of iPhones read by cable and lets the user act on each one. Every
 * change (creation, a new intent, resuming, the on/off button) ends in pintar, which empties the
 * body and rebuilds it all from RecepcionServicio and its Recepcion.Motor. Each row is a
 * JSONObject whose "estado" and "motivo" choose the card's text, colour and buttons. "Chequear"
 * only calls motor.confirmar after a dialog that shows the price. The "resaltar" extra outlines
 * the row with that id.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Recepción de varios iPhone seguidos: cada equipo leído aparece en la lista con su estado y su
 * precio, y el chequeo se lanza desde su fila tras confirmar el precio.
 */
public class PantallaRecepcion extends Activity {

    /**
     * Its value is compared with each row's "id" in tarjeta to outline that card and add the
     * "already in the list" note.
     */
    static final String EXTRA_RESALTAR = "resaltar";

    private LinearLayout cuerpo;
    private String resaltar;
    /**
     * Language in use when the screen was built; onResume compares it with the current one to know
     * whether the texts are stale.
     */
    private String idiomaMostrado;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Idioma is initialised before any lookup, because the title on the next lines already
        // goes through Idioma.t.
        Idioma.init(this);
        idiomaMostrado = Idioma.actual();
        cuerpo = Estilo.pantalla(this, Idioma.t("Recepción"));
        Intent intent = getIntent();
        // A null intent or a missing extra leaves resaltar null, and then no card is outlined.
        resaltar = intent == null ? null : intent.getStringExtra(EXTRA_RESALTAR);
        pintar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent, so a later read sees the same extra stored
        // here.
        setIntent(intent);
        resaltar = intent.getStringExtra(EXTRA_RESALTAR);
        pintar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the language changed while the screen was hidden, recreate rebuilds it with the new
        // texts; the return skips registering a listener on an activity that is being replaced.
        if (!Idioma.actual().equals(idiomaMostrado)) {
            recreate();
            return;
        }
        // pintar is handed to the service as its listener while resumed; onPause hands null so a
        // paused screen is not left as listener.
        RecepcionServicio.oyente(this::pintar);
        RecepcionServicio.motor(this).reanudar();
        pintar();
    }

    @Override
    protected void onPause() {
        // The listener is cleared before super.onPause, mirroring the order used in onResume.
        RecepcionServicio.oyente(null);
        super.onPause();
    }

    private void pintar() {
        // cuerpo is null until onCreate assigns it, and a finishing activity is not repainted, so
        // calls through the listener at those moments do nothing.
        if (isFinishing() || cuerpo == null) return;
        Recepcion.Motor motor = RecepcionServicio.motor(this);
        // The body is rebuilt from scratch on each call, so repeated calls never stack duplicate
        // views.
        cuerpo.removeAllViews();

        boolean encendida = RecepcionServicio.activa(this);
        boolean conCuenta = new Cuenta(this).conSesion();

        cuerpo.addView(Estilo.texto(this, Idioma.t(encendida ? "Recepción encendida" : "Recepción apagada"), 22, 0xFF111111, true));
        cuerpo.addView(Estilo.texto(this,
                encendida ? Idioma.t("Cada iPhone que leas por cable se guarda aquí y su precio se consulta solo, gratis. " +
                        "El chequeo lo decides tú: toca «Chequear» en su fila y confirma el precio. " +
                        "Cuando diga «Listo, puedes desconectarlo», conecta el siguiente.")
                        : Idioma.t("Enciéndela para recibir varios iPhone seguidos: lees uno, lo desconectas y conectas otro sin esperar su chequeo."),
                15, 0xFF6E7172, false));

        cuerpo.addView(Estilo.boton(this, Idioma.t(encendida ? "APAGAR RECEPCIÓN" : "ENCENDER RECEPCIÓN"),
                encendida ? 0xFFFFFFFF : 0xFF80CC28, v -> {
            // The state is read again at tap time instead of using the captured encendida, so the
            // toggle flips whatever is current, then the screen is repainted.
            RecepcionServicio.activar(this, !RecepcionServicio.activa(this));
            pintar();
        }));

        // The warning appears only without a session; the list below is still drawn either way.
        if (!conCuenta) {
            TextView aviso = Estilo.texto(this, Idioma.t("Para el chequeo necesitas una cuenta (se inicia en Configuración). " +
                    "Leer los iPhone es gratis y funciona sin ella; los chequeos esperan aquí hasta que inicies sesión."),
                    15, 0xFF111111, false);
            aviso.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10), Estilo.dp(this, 14), Estilo.dp(this, 10));
            aviso.setBackground(Estilo.fondo(this, 0xFFFFF1DC, 14, 0xFFFF8A00));
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ap.topMargin = Estilo.dp(this, 12);
            cuerpo.addView(aviso, ap);
        }

        // Leer y consultar el precio es gratis; el chequeo se confirma fila a fila.
        TextView nota = Estilo.texto(this, Idioma.t("Toca «Chequear» en la fila de cada iPhone que quieras chequear y confirma el precio. " +
                "Leer y ver el precio es gratis."), 15, 0xFF111111, true);
        nota.setPadding(0, Estilo.dp(this, 16), 0, 0);
        cuerpo.addView(nota);

        List<JSONObject> filas = motor.filas();
        // Index 0 is in progress, 1 ready and 2 to review, as the summary text uses them; for
        // example {2, 5, 1} reads "2 en curso · 5 listos · 1 por revisar".
        int[] c = motor.conteo();
        TextView resumen = Estilo.texto(this,
                c[0] + Idioma.t(" en curso · ") + c[1] + Idioma.t(" listos · ") + c[2] + Idioma.t(" por revisar"), 16, 0xFF111111, true);
        resumen.setPadding(0, Estilo.dp(this, 18), 0, Estilo.dp(this, 4));
        cuerpo.addView(resumen);

        // With no rows only this placeholder is added, since the loop below adds nothing.
        if (filas.isEmpty()) {
            TextView vacio = Estilo.texto(this, Idioma.t("Todavía no hay equipos. Cada iPhone que leas con la recepción encendida aparece aquí."),
                    16, 0xFF6E7172, false);
            vacio.setPadding(0, Estilo.dp(this, 18), 0, 0);
            cuerpo.addView(vacio);
        }
        for (JSONObject f : filas) {
            cuerpo.addView(tarjeta(motor, f));
        }
    }

    private View tarjeta(Recepcion.Motor motor, JSONObject f) {
        String id = f.optString("id");
        String estado = f.optString("estado");
        String motivo = f.optString("motivo");
        // The price button needs estado "confirmar", a motivo other than "sin_saldo" and a
        // non-empty "precio"; "confirmar" with "sin_saldo" gets "Reintentar" instead, so a card
        // never shows both buttons.
        boolean cotizable = "confirmar".equals(estado) && !"sin_saldo".equals(motivo) && !f.optString("precio").isEmpty();

        LinearLayout tarjeta = new LinearLayout(this);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 14), Estilo.dp(this, 16), Estilo.dp(this, 14));
        // An empty resaltar matches nothing, so a row without id is never outlined by accident.
        boolean recien = resaltar != null && !resaltar.isEmpty() && resaltar.equals(id);
        tarjeta.setBackground(Estilo.fondo(this, 0xFFFFFFFF, 14, recien ? 0xFFFF8A00 : 0xFFD8DBDE));

        String nombre = f.optString("modelo");
        tarjeta.addView(Estilo.texto(this, nombre.isEmpty() ? "iPhone" : nombre, 19, 0xFF111111, true));
        // optString gives "" for a missing id, and then the IMEI line stays empty instead of
        // showing a masked empty value.
        tarjeta.addView(Estilo.texto(this, id.isEmpty() ? "" : Idioma.t("IMEI ") + Recepcion.enmascarar(id), 14, 0xFF6E7172, false));

        // Order matters: "listo" is black first, then "error" or "sin_saldo" red, then
        // "confirmar", "sin_cuenta" or motivo "red" orange, else grey; "confirmar" with
        // "sin_saldo" is red because that test comes first.
        int color = "listo".equals(estado) ? 0xFF111111
                : ("error".equals(estado) || "sin_saldo".equals(motivo) ? 0xFFE02020
                : ("confirmar".equals(estado) || "sin_cuenta".equals(estado) || "red".equals(motivo) ? 0xFFFF8A00 : 0xFF6E7172));
        TextView linea = Estilo.texto(this, textoEstado(f), 16, color, true);
        linea.setPadding(0, Estilo.dp(this, 6), 0, 0);
        tarjeta.addView(linea);

        if (recien) {
            tarjeta.addView(Estilo.texto(this, Idioma.t("Este iPhone ya estaba en la lista: no se lanzó otro chequeo."), 14, 0xFF111111, false));
        }

        if (cotizable) {
            // El chequeo cobra: se pide confirmación con el precio a la vista.
            String precio = f.optString("precio");
            // Nothing is charged on tapping the row button; motor.confirmar runs only from the
            // dialog's positive button, and Cancelar just closes it.
            tarjeta.addView(botonFila(Idioma.p("Chequear · ${precio}", "precio", precio), 0xFF80CC28, () ->
                    Dialogos.nuevo(this)
                            .setTitle(Idioma.t("Chequear este iPhone"))
                            .setMessage(Idioma.p("Se cobrarán ${precio} de los créditos de tu cuenta por este chequeo. " +
                                    "Si el precio cambia antes de comprar, se vuelve a pedir tu confirmación.", "precio", precio))
                            .setPositiveButton(Idioma.t("Chequear"), (d, which) -> motor.confirmar(id))
                            .setNegativeButton(Idioma.t("Cancelar"), null)
                            .show()));
        }
        // Retry is offered for "error", "cola" and "confirmar" blocked by "sin_saldo"; none of
        // these can be cotizable.
        if ("error".equals(estado) || "cola".equals(estado) || ("confirmar".equals(estado) && "sin_saldo".equals(motivo))) {
            tarjeta.addView(botonFila(Idioma.t("Reintentar"), 0xFFFFFFFF, () -> motor.reintentar(id)));
        }
        // A tap opens the history only when the row carries a "clave"; otherwise it does nothing.
        tarjeta.setOnClickListener(v -> {
            String clave = f.optString("clave");
            if (!clave.isEmpty()) {
                startActivity(new Intent(this, PantallaHistorial.class).putExtra("clave", clave));
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(this, 10);
        tarjeta.setLayoutParams(lp);
        return tarjeta;
    }

    private View botonFila(String texto, int color, Runnable accion) {
        // The casts require Estilo.boton to have set LinearLayout params on the button already;
        // the margin and height are then changed in place.
        Button b = Estilo.boton(this, texto, color, v -> accion.run());
        ((LinearLayout.LayoutParams) b.getLayoutParams()).topMargin = Estilo.dp(this, 8);
        ((LinearLayout.LayoutParams) b.getLayoutParams()).height = Estilo.dp(this, 44);
        return b;
    }

    /**
     * estado picks the message and motivo refines it; optString returns "" for missing keys, so
     * both switches never receive null.
     */
    private String textoEstado(JSONObject f) {
        String estado = f.optString("estado");
        String motivo = f.optString("motivo");
        switch (estado) {
            case "cotizando": return Idioma.t("Mirando tu cuenta…");
            case "sin_id": return Idioma.t("Este iPhone no dio IMEI.");
            case "confirmar":
                if ("sin_saldo".equals(motivo)) return Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).");
                // The price is appended after a literal "$" that is part of the translated text.
                if ("precio_cambio".equals(motivo)) return Idioma.t("El precio cambió. Falta confirmar: $") + f.optString("precio");
                return Idioma.t("Falta confirmar: $") + f.optString("precio");
            case "comprando": return Idioma.t("Consultando…");
            case "curso":
                return f.optBoolean("en_cola") ? Idioma.t("Chequeo en curso (en cola)…") : Idioma.t("Chequeo en curso…");
            case "listo":
                return "guardado".equals(motivo) ? Idioma.t("Listo · informe guardado, sin cobro") : Idioma.t("Listo");
            case "sin_cuenta": return Idioma.t("Esperando que inicies sesión");
            case "error":
                // Any motivo not listed falls to the generic text that points to the account
                // history.
                switch (motivo) {
                    case "sin_resultado": return Idioma.t("Sin resultado. No se cobró.");
                    case "no_disponible": return Idioma.t("El servicio no está disponible ahora.");
                    case "sin_ficha": return Idioma.t("La ficha de este iPhone ya no estaba en el historial. Toca Reintentar para volver a crearla; no se cobra.");
                    case "disco": return Idioma.t("No se pudo guardar en el teléfono, así que no se compró nada. Toca Reintentar.");
                    case "sin_permiso": return Idioma.t("Tu cuenta no tiene permiso para consultar IMEI.");
                    case "largo": return Idioma.t("Lleva mucho en curso. Revisa las consultas de tu cuenta.");
                    case "ocupado": return Idioma.t("Hay otro chequeo en curso en tu cuenta. Reintenta en unos segundos.");
                    case "no_coincide": return Idioma.t("El informe no es de este IMEI.");
                    case "rechazado": return Idioma.t("El chequeo fue rechazado.");
                    default: return Idioma.t("No se pudo completar. Si se cobró, el resultado aparecerá en el historial de tu cuenta.");
                }
            // Covers "cola" and any estado not listed above, with motivo only telling offline from
            // waiting for a turn.
            default:
                return "red".equals(motivo) ? Idioma.t("En cola: sin conexión. Se reintenta solo.")
                        : ("ocupado".equals(motivo) ? Idioma.t("En cola: esperando turno…") : Idioma.t("En cola…"));
        }
    }
}
