/*
 * Builds the settings screen for the linked business account, printer, language, updates and help,
 * and redraws all of it from the current state whenever something changes. pintar empties the
 * container and rebuilds every section from the fields iniciando, estadoCuenta and
 * estadoActualizacion and from the saved account, printer and update settings. Background work
 * (the update check and unlinking) and the linking listener write those fields and then call
 * pintar again, always on the main thread. The lifecycle methods also tell Instalador and
 * Vinculacion when the screen resumes, pauses or is destroyed.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Cuenta y ajustes: vinculación del negocio, impresora, idioma,
 * actualizaciones y ayuda.
 */
public class PantallaConfiguracion extends Activity {

    /** Correo de soporte. */
    static final String SOPORTE_CORREO = "soporte@tienda.example";

    /**
     * Tied to the main looper, so the update-check and unlink threads can post their results back
     * and pintar runs on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before the first pintar; pintar empties and refills it on every call.
     */
    private LinearLayout cuerpo;
    private Cuenta cuenta;
    /** Idioma con el que está pintada la pantalla. */
    private String idiomaMostrado;

    /**
     * True from when iniciarSesion starts a linking until the listener's fin arrives. It blocks a
     * second start and, together with Vinculacion.enCurso(), switches the account section to the
     * waiting view.
     */
    private boolean iniciando;        // pidiendo el código de vinculación
    /**
     * Drawn in red only in the no-session branch. It is cleared when a linking starts and on OK or
     * CANCELADO.
     */
    private String estadoCuenta = ""; // último resultado de la vinculación, para mostrarlo

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Idioma.init runs before any Idioma.t or Idioma.actual call, so the title and the first
        // drawing use the chosen language.
        Idioma.init(this);
        idiomaMostrado = Idioma.actual();
        cuenta = new Cuenta(this);

        // cuenta and cuerpo must both exist before pintar, which reads both.
        cuerpo = Estilo.pantalla(this, Idioma.t("Configuración"));
        pintar();

        // Abierta con el extra "iniciar": empieza la vinculación directamente.
        if (getIntent().getBooleanExtra("iniciar", false) && !cuenta.conSesion()) {
            // The linking starts automatically only if the extra is true and there is no session
            // yet.
            iniciarSesion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Avisa si la sesión venció mientras la app estaba en segundo plano.
        if (cuenta != null && cuenta.vencidaPendiente()) {
            // Shown on every resume for which vencidaPendiente reports true.
            android.widget.Toast.makeText(this,
                    Idioma.t("Tu sesión venció, vuelve a iniciar sesión."),
                    android.widget.Toast.LENGTH_LONG).show();
        }
        // Redrawing on resume picks up changes made on other screens, such as the printer saved in
        // PantallaImpresora.
        if (cuerpo != null) pintar();

        // Refresca el saldo al volver (tras recargar en el navegador) y redibuja.
        if (cuenta != null) cuenta.refrescarSaldoSiHaceFalta(
                () -> runOnUiThread(() -> {
                    // The callback is wrapped in runOnUiThread before it touches views, and the
                    // finishing and destroyed checks stop a closing activity from being drawn.
                    if (!isFinishing() && !isDestroyed() && cuerpo != null) pintar();
                }));
        // Paired with Instalador.pantalla(false) in onPause, so this screen reports true only
        // while it is in the foreground.
        Instalador.pantalla(true);
        Instalador.alVolver(this);
        Vinculacion.alVolver(this);
    }

    @Override protected void onPause() {
        super.onPause();
        Instalador.pantalla(false);
    }

    @Override protected void onDestroy() {
        // The dialog and the Instalador and Vinculacion hooks are released before super.onDestroy.
        Actualizacion.cerrarDialogo();
        Instalador.alDestruir();
        Vinculacion.alDestruir(this);
        super.onDestroy();
    }

    /** Redibuja toda la pantalla en el idioma elegido. */
    private void pintar() {
        // Every call starts from an empty container, so views from the previous drawing are
        // discarded; an opened help row closes again on each redraw because ayudaItem builds it
        // hidden.
        cuerpo.removeAllViews();

        // ── Cuenta ──
        cuerpo.addView(titulo(Idioma.t("CUENTA")));
        if (cuenta.conSesion()) {
            cuerpo.addView(linea(Idioma.t("Negocio vinculado"), 0xFF6E7172, false));
            cuerpo.addView(linea(cuenta.nombre(), 0xFF111111, true));
            cuerpo.addView(linea(Idioma.t("Se usa para el chequeo IMEI, el historial de la cuenta y el alta de equipos en tu inventario."),
                    0xFF6E7172, false));
            String saldo = SaldoUi.linea(cuenta);
            if (saldo != null) cuerpo.addView(linea(saldo, 0xFF111111, true));
            if (cuenta.saldoVista().hayBoton()) {
                cuerpo.addView(Estilo.boton(this, Idioma.t("Recargar créditos"), 0xFF80CC28,
                        v -> SaldoUi.abrir(this, cuenta)));
                cuerpo.addView(linea(Idioma.t("Se abre en tu navegador: ahí inicias sesión y eliges el monto."),
                        0xFF6E7172, false));
            }
            cuerpo.addView(Estilo.boton(this, Idioma.t("Desvincular"), 0xFFFFFFFF,
                    v -> confirmarSalir()));
        } else {
            // Waiting is true if this instance started the linking or if Vinculacion reports one
            // in progress, for example after the activity was recreated and iniciando went back to
            // false.
            boolean esperando = iniciando || Vinculacion.enCurso();
            cuerpo.addView(linea(Idioma.t(esperando
                            ? "Esperando que autorices en el navegador…"
                            : "Sin cuenta vinculada. Leer el iPhone y guardar el historial en este teléfono es gratis. Para chequear un IMEI o dar de alta equipos necesitas una cuenta."),
                    0xFF111111, false));

            // Mientras se espera la aprobación, se muestra el código de confirmación.
            String cod = Vinculacion.codigo();
            // The confirmation code appears only while waiting and only once Vinculacion has one.
            if (esperando && cod != null) {
                cuerpo.addView(linea(Idioma.f("Código de confirmación: %s", cod),
                        0xFF111111, true));
            }
            if (!estadoCuenta.isEmpty()) {
                cuerpo.addView(linea(estadoCuenta, 0xFFE02020, true));
            }
            // The link button is hidden while waiting, so a second flow cannot be started from
            // here.
            if (!esperando) {
                cuerpo.addView(Estilo.boton(this, Idioma.t("Vincular mi negocio"), 0xFF80CC28,
                        v -> iniciarSesion()));
            }

            // The ads section belongs to the no-session branch only; a linked account never
            // reaches it.
            if (Publi.seccionVisible(cuenta.sinAnuncios())) {
                PubliUi.seccionConfiguracion(this, cuerpo);
            }
        }

        // ── Impresora ──
        cuerpo.addView(titulo(Idioma.t("IMPRESORA")));
        // A new Impresora is built on each redraw, so the line reflects the latest saved printer.
        Impresora imp = new Impresora(this);
        // There are three cases: with a full printer its description is shown; with a device but
        // no language chosen, a prompt to finish setup; otherwise "none saved". The text is bold
        // only when a device exists.
        cuerpo.addView(linea(imp.hayImpresora()
                        ? imp.descripcion()
                        : Idioma.t(imp.hayDispositivo()
                                ? "Elige el lenguaje en la pantalla Impresora."
                                : "Sin impresora guardada."),
                0xFF111111, imp.hayDispositivo()));
        cuerpo.addView(Estilo.boton(this, Idioma.t("Configurar la impresora"), 0xFF80CC28,
                v -> startActivity(new Intent(this, PantallaImpresora.class))));

        // ── Ajustes ──
        cuerpo.addView(titulo(Idioma.t("AJUSTES")));
        cuerpo.addView(Estilo.boton(this, Idioma.t("Idioma") + ": " + nombreIdioma(Idioma.elegido()),
                0xFFFFFFFF, v -> elegirIdioma()));
        // The switch's initial state is read from PackageManager on each redraw.
        cuerpo.addView(interruptor(Idioma.t("Abrir la app al conectar un iPhone"), abrirAlConectar(),
                on -> abrirAlConectar(on)));
        cuerpo.addView(interruptor(Idioma.t("Buscar actualizaciones al abrir"), Actualizacion.automatica(this),
                on -> Actualizacion.automatica(this, on)));
        cuerpo.addView(linea(Idioma.t("La impresora (tipo, tamaño, margen, oscuridad, costo) se ajusta en Impresora."),
                0xFF6E7172, false));

        // ── Actualizaciones ──
        cuerpo.addView(titulo(Idioma.t("ACTUALIZACIONES")));
        cuerpo.addView(linea(Idioma.t("Versión instalada: ") + Actualizacion.versionInstalada(this),
                0xFF111111, true));
        cuerpo.addView(linea(Idioma.t("La app nunca se actualiza sola: si hay una versión nueva, te pregunta antes."),
                0xFF6E7172, false));
        // estadoActualizacion is set to "" when the object is built, so the first pintar in
        // onCreate never sees null.
        if (!estadoActualizacion.isEmpty()) cuerpo.addView(linea(estadoActualizacion, 0xFF111111, true));
        cuerpo.addView(Estilo.boton(this, Idioma.t("Buscar actualización"), 0xFFFFFFFF, v -> buscar()));
        cuerpo.addView(Estilo.boton(this, Idioma.t("Novedades"), 0xFFFFFFFF,
                v -> startActivity(new Intent(this, PantallaNovedades.class))));

        // ── Ayuda ──
        cuerpo.addView(titulo(Idioma.t("AYUDA")));
        // Each entry is a pair {Spanish title, Spanish body}. ayudaItem passes both through
        // Idioma.t, so the Spanish text serves as the lookup key and must match it exactly.
        String[][] ayudas = {
                {"Cómo conectar el iPhone", "Si tu iPhone es de Lightning (14 y anteriores), basta un cable Lightning a USB-C. Si es de USB-C (15 y posteriores), usa un cable o un adaptador OTG USB-C a USB-C. Desbloquea el iPhone y, cuando aparezca «¿Confiar en este ordenador?», toca Confiar y pon tu código. Después toca LEER IPHONE."},
                {"Qué hacer si no lee", "Prueba otro cable. Desbloquea el iPhone y vuelve a tocar Confiar. Desconecta y conecta de nuevo. Si Android pregunta por el permiso USB, acéptalo."},
                {"iCloud / Buscar", "ACTIVO: el dueño sigue con su cuenta en el equipo y no se puede borrar ni revender. Desactivado: está libre."},
                {"MDM", "Es el control remoto de una empresa o escuela. SÍ (rojo): el equipo está inscrito, no lo compres. REVISAR (naranja): hay perfiles instalados, míralo con calma. NO (verde): sin indicios. NO SE PUDO LEER (gris): no se pudo comprobar, vuelve a leer."},
                {"Batería", "Muestra la salud y los ciclos de carga. Desde 85 % se considera buena; con 84 % o menos tiene deducción."},
                {"Cómo imprimir la etiqueta", "Primero empareja la impresora en los ajustes de Bluetooth del teléfono, luego elígela en Configuración > Impresora. Después, en la ficha del iPhone, toca Imprimir etiqueta."},
                {"Dar de alta un equipo", "Con tu negocio vinculado, tras leer el iPhone la app te pregunta si lo compraste y lo registra en tu inventario. Si no vinculas, queda en el historial del teléfono."},
        };
        for (String[] a : ayudas) cuerpo.addView(ayudaItem(a[0], a[1]));
        cuerpo.addView(linea(Idioma.t("¿Necesitas ayuda de una persona? Escríbenos a ") + SOPORTE_CORREO,
                0xFF111111, false));
        cuerpo.addView(Estilo.boton(this, Idioma.t("Escribir a soporte"), 0xFF80CC28, v -> escribirASoporte()));

        Estilo.entrada(this, cuerpo);
    }

    /** Abre el correo del teléfono hacia soporte, sin que el instalador teclee nada. */
    private void escribirASoporte() {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps; when none is installed
        // startActivity throws, which leads to the catch below.
        try {
            android.content.Intent m = new android.content.Intent(
                    android.content.Intent.ACTION_SENDTO,
                    android.net.Uri.parse("mailto:"));
            m.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{SOPORTE_CORREO});
            m.putExtra(android.content.Intent.EXTRA_SUBJECT, Idioma.t("Ayuda con la app"));
            startActivity(m);
        } catch (Exception e) {
            // Sin app que atienda el mailto: la dirección queda copiada en el portapapeles.
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            // If getSystemService returns no clipboard, only the toast is shown.
            if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("correo", SOPORTE_CORREO));
            android.widget.Toast.makeText(this,
                    Idioma.t("No hay una app de correo. Copié la dirección al portapapeles."),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Nombre del idioma en su propio idioma, sea cual sea el elegido ahora. */
    private String nombreIdioma(String codigo) {
        // "auto", and any code not listed here, falls to the default automatic label.
        switch (codigo) {
            case "es": return "Español";
            case "en": return "English";
            case "pt": return "Português";
            default:   return Idioma.t("Automático (idioma del teléfono)");
        }
    }

    private void elegirIdioma() {
        // Index 0 ("auto") stays selected when the current choice matches none of the values.
        final String[] valores = {"auto", "es", "en", "pt"};
        final String[] etiquetas = new String[valores.length];
        int elegido = 0;
        for (int i = 0; i < valores.length; i++) {
            etiquetas[i] = nombreIdioma(valores[i]);
            if (valores[i].equals(Idioma.elegido())) elegido = i;
        }
        Dialogos.nuevo(this)
                .setTitle(Idioma.t("Idioma"))
                .setSingleChoiceItems(etiquetas, elegido, (d, which) -> {
                    d.dismiss();
                    // Picking the language already chosen only closes the dialog. Otherwise the
                    // choice is saved and recreate() runs onCreate again. Example: with "es"
                    // current, tapping index 2 saves "en" and rebuilds the screen in English.
                    if (!valores[which].equals(Idioma.elegido())) {
                        Idioma.elegir(this, valores[which]);
                        recreate();
                    }
                })
                .show();
    }

    // ── Ayuda ──

    /** Fila plegable con tap-to-expand, sin dependencia de bibliotecas. */
    private View ayudaItem(String tituloEs, String cuerpoEs) {
        // The local String cuerpo shadows the LinearLayout field of the same name inside this
        // method.
        final String titulo = Idioma.t(tituloEs), cuerpo = Idioma.t(cuerpoEs);
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 12), Estilo.dp(this, 14), Estilo.dp(this, 12));
        caja.setBackground(Estilo.fondo(this, 0xFFFFFFFF, 12, 0xFFD8DBDE));

        TextView vistaTitulo = Estilo.texto(this, "▸ " + titulo, 17, 0xFF111111, true);
        TextView vistaCuerpo = Estilo.texto(this, cuerpo, 15, 0xFF6E7172, false);
        vistaCuerpo.setPadding(0, Estilo.dp(this, 6), 0, 0);
        vistaCuerpo.setVisibility(View.GONE);

        caja.addView(vistaTitulo);
        caja.addView(vistaCuerpo);
        caja.setOnClickListener(v -> {
            // abierto is the new state: true when the body is hidden at the moment of the tap, so
            // each tap toggles the body and the arrow together.
            boolean abierto = vistaCuerpo.getVisibility() != View.VISIBLE;
            vistaCuerpo.setVisibility(abierto ? View.VISIBLE : View.GONE);
            vistaTitulo.setText((abierto ? "▾ " : "▸ ") + titulo);
        });

        // The row takes the full width, and an 8 dp top margin separates consecutive help rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Estilo.dp(this, 8);
        caja.setLayoutParams(lp);
        return caja;
    }

    // ── Actualizaciones ──

    /** Resultado de la última búsqueda de actualizaciones, escrito en pantalla. */
    private String estadoActualizacion = "";

    private void buscar() {
        // "Buscando…" is drawn at once, before the thread starts, so the tap shows a response
        // right away.
        estadoActualizacion = Idioma.t("Buscando…");
        pintar();
        new Thread(() -> {
            Actualizacion.Nueva nueva = null;
            String resultado;
            try {
                // A null result means up to date. A found version leaves an empty message and is
                // offered through preguntar. Any exception is reported as a connection problem.
                nueva = Actualizacion.consultar(this);
                resultado = nueva == null ? Idioma.t("Tienes la última versión.") : "";
            } catch (Exception e) {
                resultado = Idioma.t("No se pudo comprobar ahora. Revisa tu conexión e inténtalo luego.");
            }
            final Actualizacion.Nueva encontrada = nueva;
            final String msg = resultado;
            // The field write and the redraw happen on the main thread; preguntar is called only
            // after the screen shows the new state.
            ui.post(() -> {
                estadoActualizacion = msg;
                pintar();
                if (encontrada != null) Actualizacion.preguntar(this, encontrada);
            });
        }, "buscar-actualizacion").start();
    }

    // ── Interruptores ──

    /** Interruptor con su texto de una línea: los dos ajustes aquí son un sí/no. */
    private View interruptor(String texto, boolean encendido,
                             java.util.function.Consumer<Boolean> alCambiar) {
        Switch sw = new Switch(this);
        sw.setText(texto);
        sw.setTextSize(16);
        sw.setTextColor(0xFF111111);
        sw.setChecked(encendido);
        sw.setPadding(0, Estilo.dp(this, 10), 0, Estilo.dp(this, 10));
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // alCambiar.
        sw.setOnCheckedChangeListener((b, marcado) -> alCambiar.accept(marcado));
        return sw;
    }

    // ── Abrir al conectar ──

    // Estado guardado en PackageManager: habilita o deshabilita el componente AlConectar.
    private boolean abrirAlConectar() {
        // Only the explicit ENABLED state counts as on. The DEFAULT state, where nothing has been
        // set at runtime, reads as off, whatever the manifest declares.
        return getPackageManager().getComponentEnabledSetting(
                new ComponentName(this, getPackageName() + ".AlConectar"))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void abrirAlConectar(boolean on) {
        // DONT_KILL_APP keeps the app's process running when the component's state changes.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, getPackageName() + ".AlConectar"),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // ── Cuenta ──

    /** Empieza la vinculación del negocio, o se re-ata a la que ya está en curso. */
    private void iniciarSesion() {
        // Flujo ya en curso (pantalla recreada): se re-ata a esta activity.
        if (Vinculacion.enCurso() && !iniciando) {
            // A flow is already running but not from this instance (iniciando is false, as after a
            // recreate). The screen reattaches to it instead of starting another.
            Vinculacion.alVolver(this);
            pintar();
            return;
        }
        // This guard ignores repeated taps while this instance's own flow is pending.
        if (iniciando) return;
        iniciando = true;
        estadoCuenta = "";
        pintar();
        // The listener redraws when a code arrives and, in fin, resets iniciando and turns the
        // result into estadoCuenta.
        Vinculacion.empezar(this, cuenta, new Vinculacion.Oyente() {
            @Override
            public void codigo(String c) {
                // Redibuja solo para mostrar el código.
                PantallaConfiguracion.this.pintar();
            }

            @Override
            public void fin(Vinculacion.Fin r) {
                iniciando = false;
                // OK and CANCELADO both clear the message, so a cancellation never shows as an
                // error. Results not listed here fall to the generic message.
                switch (r) {
                    case OK:
                    case CANCELADO:
                        // Cancelar no se muestra como error.
                        estadoCuenta = "";
                        break;
                    case CADUCO:
                        estadoCuenta = Idioma.t("La autorización caducó. Vuelve a intentarlo.");
                        break;
                    case RECHAZADO:
                        estadoCuenta = Idioma.t("La vinculación no se completó. Vuelve a intentarlo.");
                        break;
                    default:
                        estadoCuenta = Idioma.t("No se pudo vincular. Vuelve a intentarlo.");
                        break;
                }
                PantallaConfiguracion.this.pintar();
            }
        });
    }

    private void confirmarSalir() {
        // The positive slot holds "Cancelar" with a null listener, which only closes the dialog;
        // unlinking is wired to the negative button.
        Dialogos.nuevo(this)
                .setTitle(Idioma.t("¿Desvincular tu negocio?"))
                .setMessage(Idioma.t("Tendrás que volver a vincularlo para sincronizar el historial y dar de alta equipos."))
                .setPositiveButton(Idioma.t("Cancelar"), null)
                .setNegativeButton(Idioma.t("Desvincular"), (d, w) ->
                        new Thread(() -> {
                            // salir runs off the main thread; the redraw is posted back to the UI
                            // thread once it returns.
                            cuenta.salir();
                            ui.post(this::pintar);
                        }).start())
                .show();
    }

    // ── Helpers de texto ──

    private TextView titulo(String texto) {
        // Section header: a small bold grey label with 22 dp above it to separate sections.
        TextView t = Estilo.texto(this, texto, 12, 0xFF6E7172, true);
        t.setPadding(0, Estilo.dp(this, 22), 0, Estilo.dp(this, 6));
        return t;
    }

    private TextView linea(String texto, int color, boolean negrita) {
        // Standard body line at 16 sp with 4 dp above and below; the callers choose the color and
        // weight.
        TextView t = Estilo.texto(this, texto, 16, color, negrita);
        t.setPadding(0, Estilo.dp(this, 4), 0, Estilo.dp(this, 4));
        return t;
    }

}
