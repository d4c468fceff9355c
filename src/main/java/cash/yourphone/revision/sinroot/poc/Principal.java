/*
 * Reads an iPhone connected over USB without root and shows what it finds. The main thread asks
 * for the USB permission and opens the device, and a worker thread then starts a private usbmuxd
 * on Android's file descriptor and runs the bundled command-line tools to pair, read lockdown
 * fields, storage, battery and Find My state, and then a longer diagnostic. Progress and results
 * reach the views only through posts to the main-thread handler `ui`, which is why the flags
 * shared by both threads are volatile. mostrar() builds the result, saves a record in Historial
 * and may add the phone to the Recepción list, and pintarDiagnostico() later fills the diagnostic
 * and MDM cards. A separate flow quotes and buys an IMEI report through Cuenta, and parar() must
 * run after every reading to stop usbmuxd and close the USB connection.
 */
package cash.yourphone.revision.sinroot.poc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Principal extends Activity {
    /**
     * Broadcast action carried by the PendingIntent that returns the USB permission answer. The
     * receiver listening for it is registered as not exported on API 33+, and leer() sets this
     * package on the intent, so the answer comes back only to this app.
     */
    private static final String PERMISO = "cash.yourphone.revision.sinroot.poc.PERMISO_USB";

    // Paleta de la pantalla.
    private static final int PAPEL = 0xFFFFFFFF;
    private static final int TINTA = 0xFF111111;
    private static final int LINEA = 0xFFD8DBDE;
    private static final int VERDE = 0xFF80CC28;
    private static final int SENAL = 0xFF80CC28;
    private static final int AVISO = 0xFFFF8A00;
    private static final int ALTO = 0xFFE02020;
    private static final int GRIS = 0xFF6E7172;
    private static final int INERTE = 0xFF3C4044;

    /**
     * Every USB check in this class compares against this vendor id: leer() to find the phone,
     * both receivers, and comprobarDesconexion() to decide whether the phone is still attached.
     */
    private static final int APPLE = 0x05ac; // vendor id USB de Apple
    /**
     * ejecutar() returns this exact text when a tool passes its timeout, and pedir() compares
     * against it to log the cut. A tool that printed this text itself could not be told apart from
     * a timeout.
     */
    private static final String SIN_RESPUESTA = "(sin respuesta)";

    /**
     * Unchecked so that seguir() and ejecutar() can throw it through the whole reading chain
     * without declaring it. The worker thread in conectar() catches it separately, which avoids
     * showing the generic failure on top of the message that cortar() already showed.
     */
    static final class Abortado extends RuntimeException {
        Abortado() {
            super("lectura cortada");
        }
    }

    // Tope total de la lectura desde que se empieza a leer.
    private static final long LIMITE_LECTURA_MS = 45_000;

    /**
     * Applied with matches() to the whole field name, so the leading and trailing .* are required,
     * and (?i) ignores case. Report fields whose name contains any fragment go first in the
     * expanded report; for example "Blacklist Status" matches through "black" and "status".
     */
    private static final Pattern CLAVE_IMPORTANTE =
            Pattern.compile("(?i).*(sim.?lock|carrier|operador|lock|black|lost|stolen|robo|fmi"
                    + "|find|icloud|financ|status|estado).*");
    /**
     * Maps a product identifier to a display name. mostrar() uses it only when MarketingName came
     * back empty and Apple.categoriaDeTipo returns null, and an identifier missing from the map is
     * shown as it is.
     */
    private static final Map<String, String> MODELOS = new HashMap<>();
    /**
     * Maps a sales-region code to a country. regionDeVenta() upper-cases the code before the
     * lookup, so the keys must stay upper case.
     */
    private static final Map<String, String> REGIONES = new HashMap<>();

    static {
        // Flat list of alternating identifier and name, so its length must stay even or the loop
        // below runs past the end on the last pair. Several identifiers share one name, for
        // example two variants of the same model.
        String[] tabla = {
                "iPhone10,1", "iPhone 8", "iPhone10,4", "iPhone 8",
                "iPhone10,2", "iPhone 8 Plus", "iPhone10,5", "iPhone 8 Plus",
                "iPhone10,3", "iPhone X", "iPhone10,6", "iPhone X",
                "iPhone11,2", "iPhone XS", "iPhone11,4", "iPhone XS Max",
                "iPhone11,6", "iPhone XS Max", "iPhone11,8", "iPhone XR",
                "iPhone12,1", "iPhone 11", "iPhone12,3", "iPhone 11 Pro",
                "iPhone12,5", "iPhone 11 Pro Max", "iPhone12,8", "iPhone SE 2",
                "iPhone13,1", "iPhone 12 mini", "iPhone13,2", "iPhone 12",
                "iPhone13,3", "iPhone 12 Pro", "iPhone13,4", "iPhone 12 Pro Max",
                "iPhone14,2", "iPhone 13 Pro", "iPhone14,3", "iPhone 13 Pro Max",
                "iPhone14,4", "iPhone 13 mini", "iPhone14,5", "iPhone 13",
                "iPhone14,6", "iPhone SE 3", "iPhone14,7", "iPhone 14",
                "iPhone14,8", "iPhone 14 Plus", "iPhone15,2", "iPhone 14 Pro",
                "iPhone15,3", "iPhone 14 Pro Max", "iPhone15,4", "iPhone 15",
                "iPhone15,5", "iPhone 15 Plus", "iPhone16,1", "iPhone 15 Pro",
                "iPhone16,2", "iPhone 15 Pro Max", "iPhone17,1", "iPhone 16 Pro",
                "iPhone17,2", "iPhone 16 Pro Max", "iPhone17,3", "iPhone 16",
                "iPhone17,4", "iPhone 16 Plus", "iPhone17,5", "iPhone 16e",
        };
        // A step of 2 reads the key at i and its value at i + 1.
        for (int i = 0; i < tabla.length; i += 2) MODELOS.put(tabla[i], tabla[i + 1]);

        // Código de región de venta → país; lo que no está se muestra crudo.
        String[] regiones = {
                "LL", "USA", "LA", Idioma.t("Latinoamérica"), "LE", "Argentina", "LZ", Idioma.t("Chile/Py/Uy"),
                "BZ", Idioma.t("Brasil"), "BR", Idioma.t("Brasil"), "C", Idioma.t("Canadá"), "VC", Idioma.t("Canadá"),
                "E", Idioma.t("México"), "B", Idioma.t("UK/Irlanda"), "FB", Idioma.t("Francia"), "NF", Idioma.t("Francia"),
                "DN", Idioma.t("Alemania/Austria"), "FD", Idioma.t("Alemania/Aus/Sui"), "IP", Idioma.t("Italia"),
                "T", Idioma.t("Italia"), "TY", Idioma.t("Italia"), "QL", Idioma.t("España"), "Y", Idioma.t("España"),
                "ND", Idioma.t("Países Bajos"), "KN", Idioma.t("Dinamarca/Nor"), "QN", Idioma.t("Escandinavia"), "FS", Idioma.t("Finlandia"),
                "GR", Idioma.t("Grecia"), "PM", Idioma.t("Polonia"), "MG", Idioma.t("Hungría"), "RO", Idioma.t("Rumanía"),
                "CZ", Idioma.t("Chequia"), "SE", Idioma.t("Serbia"), "ZD", Idioma.t("Europa"), "J", Idioma.t("Japón"),
                "CH", "China", "ZP", Idioma.t("HongKong/Macao"), "KH", Idioma.t("Corea"), "TA", Idioma.t("Taiwán"),
                "ZA", Idioma.t("Singapur"), "MY", Idioma.t("Malasia"), "TH", Idioma.t("Tailandia"), "PP", Idioma.t("Filipinas"),
                "X", "Australia/NZ", "HN", "India", "AB", Idioma.t("Emiratos/Arabia"), "TU", Idioma.t("Turquía"),
                "HB", "Israel", "RU", Idioma.t("Rusia"), "RS", Idioma.t("Rusia"), "RP", Idioma.t("Rusia"),
                "RK", Idioma.t("Kazajistán"), "SO", Idioma.t("Sudáfrica"),
        };
        // The translated country names are computed once, when the class is first initialized, and
        // stay fixed for the rest of the process.
        for (int i = 0; i < regiones.length; i += 2) REGIONES.put(regiones[i], regiones[i + 1]);
    }

    private UsbManager usb;
    private UsbDeviceConnection conexion;
    /**
     * -1 means no usbmuxd is running. It is set from Lanzador.iniciar() on the worker thread and
     * reset by parar(), which can also run on the main thread, hence volatile.
     */
    private volatile int pidUsbmuxd = -1;
    private volatile boolean duenoMux; // solo se detiene el usbmuxd que arrancó esta lectura

    private LinearLayout pasos;
    private VideoView video;
    private FrameLayout tarjetaAnim; // marco recortado con la animación de conexión
    /**
     * Handler on the main looper. Every view change made from the reading thread, the IMEI threads
     * or the receivers goes through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The three step chips (connect, trust, read) at indexes 0 to 2, created in onCreate and
     * restyled by paso().
     */
    private final TextView[] pasoVista = new TextView[3];
    /**
     * Repaints the model photo with the selected color. It is set by fotoColor(), and
     * colorDesdeInforme() does nothing while it is null, that is, until a photo has been built.
     */
    private Runnable pintarFoto;
    /**
     * Set just before requestPermission and cleared by the receiver on the first answer, so
     * permission broadcasts this screen did not ask for are ignored. It also stops receptorAcople
     * from starting a second reading while the dialog is open.
     */
    private volatile boolean permisoPedido;
    /**
     * True from iniciarSesion() until the linking listener reports the end. It blocks a second
     * linking and hides the logout button meanwhile.
     */
    private volatile boolean iniciandoSesion;
    // IMEIs con una consulta en vuelo.
    private final Set<String> consultando = Collections.synchronizedSet(new HashSet<>());
    /**
     * receptorAcople is registered in onResume and unregistered in onPause. This flag prevents a
     * double registration and a failing unregister.
     */
    private boolean acopleRegistrado;
    /**
     * Reset to false whenever mostrar() saves a new record and set to true once the disconnect
     * question has been asked, so the question comes at most once per reading.
     */
    private boolean compraPreguntada;
    /**
     * Time at which step 3 started. Zero disables the 45 s check in seguir(), so pairing and the
     * wait for «Confiar» never count against the limit.
     */
    private volatile long limiteDesde;
    /**
     * mostrar() and pintarDiagnostico() set it around their Avanzada sections and must set it back
     * to false, or later sections and rows would land in Avanzada.
     */
    private boolean haciaAvanzada; // enruta seccion() y fila() a Avanzada
    /**
     * True from conectar() until the worker's finally. It gates leer(), conectar(), onNewIntent,
     * the clock, the language recreate and the detach handling.
     */
    private volatile boolean trabajando;
    /**
     * Set only as the last step of a complete reading. The worker's finally combines it with an
     * active Recepción to offer "LEER EL SIGUIENTE".
     */
    private volatile boolean lecturaTerminada;
    private volatile String duplicadoId; // fila de Recepción si el equipo ya estaba en la lista
    private volatile String pasoTitulo; // el último estado mostrado: el reloj repinta este
    private volatile String pasoDetalle;
    private volatile int pasoColor;
    /**
     * Start time of the step shown now; the clock derives the elapsed seconds from it.
     */
    private volatile long pasoDesde;
    private Button compartirBtn;
    private volatile JSONObject fichaActual;      // ficha del historial de la última lectura
    private String colorPendiente;                // color a anotar cuando se guarde la ficha
    /**
     * Origin label that goes with colorPendiente: "catalogo", "usb" or "pieza", written by
     * anotarColor() once the record exists.
     */
    private String origenPendiente;
    /**
     * A one-element array, so the lambdas in fotoColor() and colorDesdeInforme() can change the
     * selected color. fotoColor() shares it with the repaint runnable as `sel`.
     */
    private final String[] colorFoto = {null};    // color de la foto en pantalla
    /**
     * One of "", "catalogo", "usb", "pieza", "guardado", "elegido" or "informe". The caption under
     * the photo and the precedence checks in colorDesdeInforme() read it.
     */
    private String origenColor = "";              // de dónde salió ese color
    /**
     * With two or more catalog sources, the catalog color beats both an older saved color and the
     * one from the IMEI report.
     */
    private int fuentesCatalogo = 0;              // referencias del catálogo que respaldan el color
    /**
     * The colors that have photos for the current model. When it is empty, colorDesdeInforme()
     * leaves the photo alone.
     */
    private List<String> coloresModelo = new ArrayList<>();
    private TextView cuentaVista;
    private TextView cuentaInicial;
    private double segundosLectura = -1; // <0: aún no medido en esta lectura
    /**
     * Runs every second on the main thread while a reading is active. Once the current step is
     * older than 2 s it repaints the same title with " · N s" added to the detail; for example, a
     * step started 5.4 s ago shows "Datos generales · 5 s". Because estado() only swaps the
     * subtitle when the title and color are unchanged, this update does not fade.
     */
    private final Runnable reloj = new Runnable() {
        @Override
        public void run() {
            // Returning without posting again ends the loop; conectar() posts it afresh for the
            // next reading.
            if (!trabajando) return;
            String titulo = pasoTitulo; // ausente entre pasos
            if (titulo != null && !abortar) {
                long vivo = (SystemClock.elapsedRealtime() - pasoDesde) / 1000;
                // The 2 s threshold keeps the counter off quick steps. Integer division truncates,
                // so 2.9 s shows as 2 s.
                if (vivo >= 2) estado(titulo, pasoDetalle + " · " + vivo + " s", pasoColor);
            }
            ui.postDelayed(this, 1000);
        }
    };
    private TextView atajoRecepcion;
    private LinearLayout publiCaja;
    /**
     * Rebuilds the ad slot from scratch each time. PubliUi.tarjeta may return null, which leaves
     * the slot empty.
     */
    private void refrescarPubli() {
        if (publiCaja == null || cuenta == null) return;
        publiCaja.removeAllViews();
        View anuncio = PubliUi.tarjeta(this, cuenta.sinAnuncios());
        if (anuncio != null) publiCaja.addView(anuncio);
    }
    private Button boton;
    private TextView estado;
    private TextView estadoSub;
    private LinearLayout resultado;
    /**
     * Null between readings, because leer() clears it. Its tag records the card's state: null for
     * the initial state, or "ocupado", "precio", "informe" or "lote".
     */
    private LinearLayout tarjetaImei;
    private LinearLayout tarjetaMdm;
    private LinearLayout tarjetaDiag;    // tarjeta DIAGNÓSTICO del resultado
    private LinearLayout destino;        // a dónde van las secciones (null = resultado)
    private LinearLayout grupo;          // contenedor colapsable de la sección abierta
    private LinearLayout filaSim;        // fila de mosaicos donde entra la tarjeta SIM / OPERADOR
    private TextView estadoImpresion;    // resultado de la impresión de la etiqueta
    private String imeiLeido;            // IMEI del equipo leído por USB
    private TextView avisoAltas;         // aviso de altas pendientes
    private View separadorSalir;         // división entre la cuenta y el botón salir
    private TextView botonSalir;         // salir de la cuenta vinculada
    private View lineaSaas;              // línea de publicidad al pie de los resultados
    private Avanzada.Seccion avz;        // sección abierta en Avanzada
    private Cuenta cuenta;
    private Historial historial;         // historial propio de la app: funciona sin cuenta vinculada
    private String idiomaMostrado;       // idioma con el que se pintó la pantalla

    /**
     * Builds the whole screen in code, registers the USB receiver and, if a USB attach launched
     * the activity, schedules a reading.
     */
    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // Must run before any Idioma.t call. Recording the language used lets onResume rebuild the
        // screen when the language changes.
        Idioma.init(this);
        NovedadesUi.preparar(this);
        idiomaMostrado = Idioma.actual();
        usb = (UsbManager) getSystemService(USB_SERVICE);
        cuenta = new Cuenta(this);

        // Keeps the display on while this activity is visible, which covers readings that last a
        // minute or more.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout raiz = Estilo.raiz(this);

        // Cabecera oscura de la app.
        LinearLayout cabecera = new LinearLayout(this);
        cabecera.setOrientation(LinearLayout.HORIZONTAL);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        cabecera.setBackgroundColor(TINTA);
        cabecera.setPadding(dp(20), dp(14), dp(20), dp(14));

        ImageView medallon = new ImageView(this);
        medallon.setImageResource(R.drawable.marca);
        medallon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        medallon.setBackground(fondo(PAPEL, 22, 0));
        medallon.setPadding(dp(5), dp(5), dp(5), dp(5));
        medallon.setContentDescription("Your Phone is Cash");
        LinearLayout.LayoutParams lpMedallon = new LinearLayout.LayoutParams(dp(44), dp(44));
        lpMedallon.rightMargin = dp(12);
        cabecera.addView(medallon, lpMedallon);

        LinearLayout titulos = new LinearLayout(this);
        titulos.setOrientation(LinearLayout.VERTICAL);
        titulos.addView(texto("YOUR PHONE IS CASH", 13, VERDE, true));
        titulos.addView(texto(Idioma.t("Revisor de iPhone"), 17, PAPEL, true));
        cabecera.addView(titulos, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView ver = texto(Idioma.t("Ver. ") + version(), 12, TINTA, true);
        ver.setBackground(fondo(VERDE, 20, 0));
        ver.setPadding(dp(10), dp(5), dp(10), dp(5));
        cabecera.addView(ver);
        TextView ajustes = texto("\u2699", 26, VERDE, true);
        ajustes.setGravity(Gravity.CENTER);
        ajustes.setContentDescription(Idioma.t("Configuración"));
        ajustes.setPadding(dp(8), 0, 0, 0);
        ajustes.setOnClickListener(v -> {
            pulsar(v);
            startActivity(new Intent(this, PantallaConfiguracion.class));
        });
        cabecera.addView(ajustes, new LinearLayout.LayoutParams(dp(48), dp(44)));
        raiz.addView(cabecera);

        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(dp(20), dp(16), dp(20), dp(28));
        // Los cambios de tamaño de los hijos se animan solos.
        LayoutTransition cambios = new LayoutTransition();
        cambios.enableTransitionType(LayoutTransition.CHANGING);
        cambios.setDuration(220);
        cuerpo.setLayoutTransition(cambios);

        // Fila de cuenta: inicial circular + nombre. Si no hay sesión, dice "iniciar sesión".
        LinearLayout cuentaFila = new LinearLayout(this);
        cuentaFila.setOrientation(LinearLayout.HORIZONTAL);
        cuentaFila.setGravity(Gravity.CENTER_VERTICAL);
        cuentaFila.setPadding(dp(6), dp(6), dp(14), dp(6));
        cuentaFila.setBackground(fondo(0xFFF4F5F6, 24, LINEA));
        cuentaInicial = texto("?", 15, TINTA, true);
        cuentaInicial.setGravity(Gravity.CENTER);
        cuentaInicial.setBackground(fondo(VERDE, 16, 0));
        cuentaFila.addView(cuentaInicial, new LinearLayout.LayoutParams(dp(32), dp(32)));
        cuentaVista = texto("", 15, TINTA, false);
        cuentaVista.setPadding(dp(10), 0, 0, 0);
        cuentaVista.setMaxLines(1);
        cuentaVista.setEllipsize(TextUtils.TruncateAt.END);
        cuentaFila.addView(cuentaVista, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A tap on the account row opens the account details when a session exists, and otherwise
        // starts linking.
        cuentaFila.setOnClickListener(v -> {
            pulsar(v);
            if (cuenta.conSesion()) mostrarCuenta();
            else iniciarSesion();
        });
        separadorSalir = new View(this);
        separadorSalir.setBackgroundColor(LINEA);
        LinearLayout.LayoutParams lpSep = new LinearLayout.LayoutParams(dp(1), dp(24));
        lpSep.leftMargin = dp(10);
        cuentaFila.addView(separadorSalir, lpSep);
        botonSalir = texto(Idioma.t("Salir"), 15, TINTA, true);
        botonSalir.setGravity(Gravity.CENTER);
        botonSalir.setPadding(dp(14), 0, dp(6), 0);
        botonSalir.setMinHeight(dp(44));
        botonSalir.setOnClickListener(v -> {
            pulsar(v);
            confirmarSalir();
        });
        cuentaFila.addView(botonSalir, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        cuerpo.addView(cuentaFila);

        // Created before the shortcuts and before refrescarAltas(), which reads it in onResume.
        historial = new Historial(this);
        // Accesos: historial y chequeo IMEI en su pantalla propia.
        LinearLayout accesos = new LinearLayout(this);
        accesos.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpAcceso = new LinearLayout.LayoutParams(0, dp(46), 1);
        accesos.addView(atajo(Idioma.t("Historial"), PantallaHistorial.class), lpAcceso);
        LinearLayout.LayoutParams lpAcceso2 = new LinearLayout.LayoutParams(0, dp(46), 1);
        lpAcceso2.leftMargin = dp(10);
        accesos.addView(atajo(Idioma.t("Chequear IMEI"), PantallaImei.class), lpAcceso2);
        LinearLayout.LayoutParams lpAccesos = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpAccesos.topMargin = dp(10);
        cuerpo.addView(accesos, lpAccesos);

        // refrescarRecepcion() later replaces this label with live counts while the Recepción is
        // active.
        atajoRecepcion = atajo(Idioma.t("Recepción en lote"), PantallaRecepcion.class);
        LinearLayout.LayoutParams lpRecepcion = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lpRecepcion.topMargin = dp(10);
        cuerpo.addView(atajoRecepcion, lpRecepcion);

        // Hidden until refrescarAltas() finds at least one pending registration.
        avisoAltas = texto("", 15, TINTA, true);
        avisoAltas.setBackground(fondo(0xFFFFF1DC, 14, AVISO));
        avisoAltas.setPadding(dp(14), dp(10), dp(14), dp(10));
        avisoAltas.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpAvisoAlta = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpAvisoAlta.topMargin = dp(10);
        cuerpo.addView(avisoAltas, lpAvisoAlta);

        // Animación de conexión en un marco con esquinas redondeadas.
        tarjetaAnim = new FrameLayout(this);
        tarjetaAnim.setBackground(fondo(PAPEL, 20, LINEA));
        tarjetaAnim.setClipToOutline(true);
        video = new VideoView(this);
        video.setBackgroundColor(PAPEL);
        // The clip is chosen by language: "en" and "pt" have their own clips, and every other
        // language uses the default one.
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + (Idioma.actual().equals("en") ? R.raw.conectar_en
                : Idioma.actual().equals("pt") ? R.raw.conectar_pt
                : R.raw.conectar)));
        // The clip loops without sound for as long as the card is visible.
        video.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            video.start();
        });
        // The white background covers the view until the first frame renders. It is then removed
        // so it does not hide the video.
        video.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) video.setBackground(null);
            return false;
        });
        // A square as wide as the screen minus the 20 dp body padding on each side. For example,
        // 1080 px at density 2.75 gives 1080 − 110 = 970 px.
        int animLado = getResources().getDisplayMetrics().widthPixels - dp(40);
        tarjetaAnim.addView(video, new FrameLayout.LayoutParams(animLado, animLado, Gravity.CENTER));
        LinearLayout.LayoutParams lpAnim = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, animLado);
        lpAnim.topMargin = dp(14);
        cuerpo.addView(tarjetaAnim, lpAnim);

        estado = texto(Idioma.t("Conecta el iPhone"), 24, TINTA, true);
        estado.setPadding(0, dp(18), 0, 0);
        cuerpo.addView(estado);
        estadoSub = texto(Idioma.t("iPhone con Lightning (14 y anteriores): basta un cable Lightning a USB-C.\n"
                + "iPhone con USB-C (15 y posteriores): cable o adaptador OTG USB-C a USB-C.\n"
                + "Después toca LEER IPHONE."), 17, GRIS, false);
        cuerpo.addView(estadoSub);

        // Tres pasos de la conexión.
        pasos = new LinearLayout(this);
        pasos.setOrientation(LinearLayout.HORIZONTAL);
        pasos.setVisibility(View.GONE);
        String[] nombres = {Idioma.t("1 Conectar"), Idioma.t("2 Confiar"), Idioma.t("3 Leer")};
        for (int i = 0; i < 3; i++) {
            TextView paso = texto(nombres[i], 14, GRIS, true);
            paso.setGravity(Gravity.CENTER);
            paso.setPadding(0, dp(8), 0, dp(8));
            paso.setBackground(fondo(0xFFF4F5F6, 10, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.leftMargin = dp(8);
            pasos.addView(paso, lp);
            pasoVista[i] = paso;
        }
        LinearLayout.LayoutParams lpPasos = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPasos.topMargin = dp(14);
        cuerpo.addView(pasos, lpPasos);

        // Disabled and dimmed while a reading runs, and re-enabled in the worker's finally with a
        // new label.
        boton = new Button(this);
        boton.setText(Idioma.t("LEER IPHONE"));
        boton.setAllCaps(false);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        boton.setTypeface(Typeface.DEFAULT_BOLD);
        boton.setTextColor(TINTA);
        boton.setBackground(fondo(VERDE, 16, 0));
        boton.setStateListAnimator(null);
        boton.setOnClickListener(v -> {
            pulsar(v);
            leer();
        });
        LinearLayout.LayoutParams lpLeer = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        lpLeer.topMargin = dp(16);
        cuerpo.addView(boton, lpLeer);

        // refrescarCuenta() only posts work, so it runs after onCreate returns, by which time all
        // the account views exist.
        refrescarCuenta();

        // leer() empties and hides it; mostrar() fills it and makes it visible at the end.
        resultado = new LinearLayout(this);
        resultado.setOrientation(LinearLayout.VERTICAL);
        resultado.setVisibility(View.GONE);
        // La tarjeta de resultado crece con cada fila nueva: la transición evita saltos de altura.
        LayoutTransition crece = new LayoutTransition();
        crece.enableTransitionType(LayoutTransition.CHANGING);
        crece.setDuration(220);
        resultado.setLayoutTransition(crece);
        cuerpo.addView(resultado);

        publiCaja = new LinearLayout(this);
        publiCaja.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(publiCaja);
        refrescarPubli();

        // These static Avanzada calls run before any log() line below, so this activity's log
        // starts empty of any earlier reading.
        Avanzada.reiniciarRegistro();
        Avanzada.limpiarLectura();
        Button botonAvanzada = Estilo.boton(this, Idioma.t("Información avanzada"), PAPEL,
                v -> startActivity(new Intent(this, PantallaAvanzada.class)));
        ((LinearLayout.LayoutParams) botonAvanzada.getLayoutParams()).topMargin = dp(26);
        cuerpo.addView(botonAvanzada);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(cuerpo);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(raiz);

        // The permission answer and the USB detach share one receiver. It is registered for the
        // activity's whole life and unregistered in onDestroy, so a detach is seen even while
        // paused.
        IntentFilter filtro = new IntentFilter(PERMISO);
        filtro.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // API 33+ requires an explicit export flag; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receptor, filtro);

        log("Prueba sin root, versión " + version() + ".");
        log(NovedadesUi.diagnostico());
        // Posted so that the dialog NovedadesUi may show appears after the first layout.
        ui.post(() -> {
            String aviso = NovedadesUi.alAbrir(this);
            if (aviso != null) log(aviso);
        });
        Actualizacion.alAbrir(this);
        // Abierta por conectar un iPhone: se lee sola.
        if (dispositivo(getIntent()) != null) ui.postDelayed(this::leer, 600);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (dispositivo(intent) != null && !trabajando) leer();
    }

    /**
     * Reports whether the launch-on-attach alias is enabled. The state is kept by PackageManager,
     * not by this app.
     */
    private boolean abrirAlConectar() {
        // AlConectar es un alias que abre la app al conectar un dispositivo USB.
        return getPackageManager().getComponentEnabledSetting(
                new ComponentName(this, getPackageName() + ".AlConectar"))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * DONT_KILL_APP keeps the running process alive when the component state changes.
     */
    private void abrirAlConectar(boolean activo) {
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, getPackageName() + ".AlConectar"),
                activo ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    /**
     * Refreshes everything that may have changed while the screen was hidden: ads, language,
     * account, pending uploads and the Recepción.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String aviso = NovedadesUi.alAbrir(this);
        if (aviso != null) log(aviso);
        refrescarPubli();
        Instalador.pantalla(true);
        Instalador.alVolver(this);
        // Si el idioma cambió mientras tanto, la pantalla se rehace entera.
        if (!trabajando && !Idioma.actual().equals(idiomaMostrado)) {
            recreate();
            return;
        }
        // Resumes the looping clip after a pause, but only if the card is visible.
        if (video != null && tarjetaAnim.getVisibility() == View.VISIBLE) video.start();
        refrescarAltas();
        refrescarCuenta();
        // The callback is wrapped in ui.post because pintarCuentaVista touches views directly.
        if (cuenta != null) cuenta.refrescarSaldoSiHaceFalta(() -> ui.post(this::pintarCuentaVista));
        // Si la vinculación debía continuar en el navegador, sigue ahora que volvemos.
        Vinculacion.alVolver(this);
        // Reintenta revocar una salida que quedó pendiente.
        if (cuenta != null && cuenta.salidaPendiente()) {
            // Network work runs on its own thread so onResume never blocks.
            new Thread(cuenta::reintentarSalida, "revocar-salida").start();
        }
        if (cuenta != null && cuenta.vencidaPendiente()) {
            Toast.makeText(this, Idioma.t("Tu sesión venció, vuelve a iniciar sesión."),
                    Toast.LENGTH_LONG).show();
        }
        // Reenvía en segundo plano las lecturas que no llegaron al inventario.
        if (cuenta != null && historial != null && cuenta.conSesion()) {
            new Thread(() -> Alta.reintentarLecturas(cuenta, historial), "lecturas-pendientes").start();
        }
        // The listener is set here and cleared in onPause, so Recepción updates repaint the
        // shortcut only while visible.
        RecepcionServicio.oyente(this::refrescarRecepcion);
        RecepcionServicio.motor(this).reanudar();
        refrescarRecepcion();
        // Registered once per resume; onPause unregisters it and resets the flag.
        if (!acopleRegistrado) {
            IntentFilter acople = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receptorAcople, acople, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receptorAcople, acople);
            acopleRegistrado = true;
        }
    }
    // Lecturas que quedaron como alta pendiente: anuncia cuántas y da acceso para registrarlas.
    private void refrescarAltas() {
        if (avisoAltas == null || historial == null) return;
        List<JSONObject> pendientes = new ArrayList<>();
        JSONArray todo = historial.todo();
        for (int i = 0; i < todo.length(); i++) {
            JSONObject item = todo.optJSONObject(i);
            if (Alta.pendiente(item)) pendientes.add(item);
        }
        if (pendientes.isEmpty()) { avisoAltas.setVisibility(View.GONE); return; }
        boolean sesion = cuenta != null && cuenta.conSesion();
        if (pendientes.size() == 1) {
            JSONObject unica = pendientes.get(0);
            JSONObject datos = unica.optJSONObject("datos");
            String equipo = datos != null ? datos.optString("Modelo", "").trim() : "";
            // When the record lacks a model, the notice says "iPhone".
            if (equipo.isEmpty()) equipo = "iPhone";
            avisoAltas.setText(Idioma.t("Alta pendiente: ") + equipo + " — "
                    + (sesion ? Alta.textoBoton(unica) + Idioma.t(" (toca aquí)") : Idioma.t("inicia sesión para registrarla")));
            // The session is checked at tap time, not when the text was built, so logging out
            // afterwards still leads to the login.
            avisoAltas.setOnClickListener(v -> {
                if (!cuenta.conSesion()) { iniciarSesion(); return; }
                Ficha.registrar(this, historial, unica, this::refrescarAltas);
            });
        } else {
            avisoAltas.setText(pendientes.size() + Idioma.t(" altas pendientes — abre el historial y toca ")
                    + Idioma.t(sesion ? "REGISTRAR EN INVENTARIO / REINTENTAR ALTA EN INVENTARIO en cada ficha" : "iniciar sesión primero"));
            avisoAltas.setOnClickListener(v -> startActivity(new Intent(this, PantallaHistorial.class)));
        }
        avisoAltas.setVisibility(View.VISIBLE);
    }
    /**
     * The Recepción listener is cleared before the receiver is removed. IllegalArgumentException
     * is ignored in case the receiver is already gone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RecepcionServicio.oyente(null);
        if (acopleRegistrado) {
            try { unregisterReceiver(receptorAcople); } catch (IllegalArgumentException ignorado) { }
            acopleRegistrado = false;
        }
        Instalador.pantalla(false);
        PubliUi.cerrarVentana(false);
    }
    @Override
    protected void onDestroy() {
        PubliUi.cerrarVentana(false);
        NovedadesUi.cerrarSinMarcar();
        Actualizacion.cerrarDialogo();
        Instalador.alDestruir();
        Vinculacion.alDestruir(this);
        unregisterReceiver(receptor);
        parar();
        super.onDestroy();
    }

    /**
     * Returns the package versionName without a "-poc" suffix. A missing name or a lookup error
     * yields "?".
     */
    private String version() {
        try {
            String nombre = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (nombre == null) return "?";
            return nombre.replace("-poc", "");
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Converts dp to pixels and rounds. For example, at density 3.0, dp(14) is 42 px.
     */
    private int dp(float valor) {
        return Estilo.dp(this, valor);
    }

    /**
     * Every label on this screen comes from here: text size in sp, color, and bold only when
     * asked.
     */
    private TextView texto(String contenido, float sp, int color, boolean negrita) {
        return Estilo.texto(this, contenido, sp, color, negrita);
    }

    /**
     * The radius is in dp. A border of 0 means no stroke; any other value draws a 1 dp stroke in
     * that color.
     */
    private GradientDrawable fondo(int color, int radio, int borde) {
        return Estilo.fondo(this, color, radio, borde);
    }

    /**
     * Can be called from any thread because all work is posted. The same title and color only
     * change the subtitle, which is what lets the clock update it every second without flicker. A
     * new title fades out in 110 ms, swaps the texts, then rises 6 dp and fades back in over 200
     * ms.
     */
    private void estado(String titulo, String detalle, int color) {
        ui.post(() -> {
            estado.setVisibility(View.VISIBLE);
            // Repetir el mismo título no repinta: solo cambia el detalle, sin fundido.
            if (titulo.contentEquals(estado.getText()) && color == estado.getCurrentTextColor()) {
                estadoSub.setText(detalle);
                return;
            }
            // Cambio de título: fundido corto.
            estado.animate().cancel();
            estado.animate().alpha(0f).setDuration(110).withEndAction(() -> {
                estado.setText(titulo);
                estado.setTextColor(color);
                estadoSub.setText(detalle);
                // An empty or null detail hides the subtitle line.
                estadoSub.setVisibility(detalle == null || detalle.isEmpty() ? View.GONE : View.VISIBLE);
                estado.setTranslationY(dp(6));
                estado.animate().alpha(1f).translationY(0f).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator(2f)).start();
            }).start();
        });
    }

    private void ocultarEstado() {
        ui.post(() -> {
            estado.animate().cancel();
            estado.setVisibility(View.GONE);
            estadoSub.setVisibility(View.GONE);
        });
    }

    /**
     * Kept so paso() can cancel the current pulse. Otherwise each step would start another
     * infinite animator on top.
     */
    private ObjectAnimator latido;

    /**
     * `actual` is the 1-based current step, and 0 hides the row. For example, actual = 2 gives
     * chip 0 a dark background with green "✓ Conectar", chip 1 a green background with "2 Confiar"
     * pulsing, and chip 2 grey "3 Leer".
     */
    private void paso(int actual) {
        ui.post(() -> {
            if (latido != null) {
                latido.cancel();
                latido = null;
            }
            if (actual == 0) {
                pasos.setVisibility(View.GONE);
                return;
            }
            pasos.setVisibility(View.VISIBLE);
            // Hecho → fondo tinta con texto verde; actual → fondo verde; siguientes → gris.
            int[] fondos = {0xFFF4F5F6, TINTA, VERDE};
            for (int i = 0; i < 3; i++) {
                TextView paso = pasoVista[i];
                // Resets the alpha because the cancelled pulse may have stopped mid-fade.
                paso.setAlpha(1f);
                boolean leido = i < actual - 1, ahora = i == actual - 1;
                // The index selects the fondos entry: 2 for the current step, 1 for a finished one
                // and 0 for a pending one.
                paso.setBackground(fondo(fondos[ahora ? 2 : leido ? 1 : 0], 10, 0));
                paso.setTextColor(ahora ? TINTA : leido ? VERDE : GRIS);
                String[] nombres = {Idioma.t("Conectar"), Idioma.t("Confiar"), Idioma.t("Leer")};
                paso.setText((leido ? "✓ " : (i + 1) + " ") + nombres[i]);
            }
            // Pulses the current chip between alpha 1 and 0.55 every 650 ms, reversing forever
            // until the next paso() cancels it.
            latido = ObjectAnimator.ofFloat(pasoVista[actual - 1], "alpha", 1f, 0.55f);
            latido.setDuration(650);
            latido.setRepeatMode(ObjectAnimator.REVERSE);
            latido.setRepeatCount(ValueAnimator.INFINITE);
            latido.start();
        });
    }

    /**
     * Returns early when the card is already in the requested state, so repeated calls do not
     * restart fades. Hiding fades out over 160 ms, sets GONE and restores alpha 1, so the next
     * show starts from a known state.
     */
    private void verAnimacion(boolean mostrar) {
        ui.post(() -> {
            if (mostrar == (tarjetaAnim.getVisibility() == View.VISIBLE)) return;
            if (mostrar) {
                tarjetaAnim.setVisibility(View.VISIBLE);
                tarjetaAnim.setAlpha(0f);
                tarjetaAnim.animate().alpha(1f).setDuration(260).start();
                video.start();
            } else {
                video.pause();
                tarjetaAnim.animate().alpha(0f).setDuration(160).withEndAction(() -> {
                    tarjetaAnim.setVisibility(View.GONE);
                    tarjetaAnim.setAlpha(1f);
                }).start();
            }
        });
    }

    /**
     * Builds an outlined shortcut that opens the given activity class on tap.
     */
    private TextView atajo(String nombre, Class<?> pantalla) {
        TextView acceso = texto(nombre, 16, TINTA, true);
        acceso.setGravity(Gravity.CENTER);
        acceso.setBackground(fondo(PAPEL, 12, LINEA));
        acceso.setOnClickListener(v -> {
            pulsar(v);
            startActivity(new Intent(this, pantalla));
        });
        return acceso;
    }

    /**
     * Shrinks the view to 97% in 70 ms, then springs back over 140 ms with a slight overshoot.
     */
    private void pulsar(View vista) {
        Estilo.pulsar(vista);
    }

    /**
     * Staggers the entry of visible blocks by 65 ms each, capped at 10 steps. With 14 visible
     * blocks, blocks 10 to 13 all start at 650 ms. Hidden children are skipped and do not advance
     * the counter.
     */
    private void animarEntrada() {
        Estilo.entrada(this, resultado);
    }

    private void fallo(String mensaje, String detalle) {
        estado(mensaje, detalle, ALTO);
    }

    /**
     * Called from the main thread, the reading thread and the IMEI threads alike; everything goes
     * to Avanzada's log.
     */
    private void log(String linea) {
        Avanzada.log(linea);
    }

    /**
     * Handles two actions: the permission answer requested by leer(), and the detach of any USB
     * device.
     */
    private final BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice dispositivo = dispositivo(intent);
            if (PERMISO.equals(intent.getAction())) {
                // Solo se responde a una autorización que pidió leer().
                if (!permisoPedido) return;
                permisoPedido = false;
                boolean concedido = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // A granted answer is not enough. The device must be an iPhone, still appear in
                // the device list, and have the permission now, since it may have been unplugged
                // while the dialog was up.
                if (concedido && dispositivo != null && esIphoneConectado(dispositivo)
                        && usb.hasPermission(dispositivo)) {
                    conectar(dispositivo);
                } else {
                    fallo(Idioma.t("Permiso USB denegado"), Idioma.t("Toca LEER IPHONE otra vez y acepta el permiso."));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // A detach without a device extra is treated as a possible iPhone, because the
                // check below skips only devices known not to be iPhones.
                boolean esIphone = dispositivo != null && dispositivo.getVendorId() == APPLE;
                log("USB desconectado: " + (esIphone ? "iPhone" : "otro dispositivo")
                        + (dispositivo != null ? " (" + dispositivo.getDeviceName() + ")" : "") + ".");
                // Otro USB se ignora.
                if (!esIphone && dispositivo != null) return;
                // Mientras se lee, Android puede volver a enumerar el iPhone: se confirma un poco después.
                if (trabajando) {
                    // comprobarDesconexion() runs 1.5 s later and cuts the reading only if no
                    // iPhone remains in the device list.
                    ui.postDelayed(Principal.this::comprobarDesconexion, 1500);
                    return;
                }
                // When idle, a detach releases usbmuxd and the USB connection at once.
                parar();
                // Con la Recepción apagada y una ficha a la vista, se pregunta una sola vez por chequeo.
                if (fichaActual != null && !compraPreguntada && !trabajando
                        && !RecepcionServicio.activa(Principal.this)) {
                    compraPreguntada = true;
                    String clave = fichaActual.optString("clave");
                    // The callback updates fichaActual only if the same record is still on screen,
                    // since another reading may have replaced it meanwhile.
                    Ficha.alDesconectar(Principal.this, historial, clave, () -> {
                        JSONObject guardada = historial.buscar(clave);
                        if (guardada != null && fichaActual != null
                                && clave.equals(fichaActual.optString("clave"))) {
                            fichaActual = guardada;
                        }
                        refrescarCompartir();
                        refrescarAltas();
                    });
                }
            }
        }
    };

    /**
     * Matching by device name compares the intent's device with the live device list, so a device
     * that is gone returns false.
     */
    private boolean esIphoneConectado(UsbDevice dispositivo) {
        if (dispositivo.getVendorId() != APPLE) return false;
        for (UsbDevice otro : usb.getDeviceList().values()) {
            if (otro.getDeviceName().equals(dispositivo.getDeviceName())) return true;
        }
        return false;
    }

    /**
     * Returns the EXTRA_DEVICE of an intent, or null when there is no intent or no extra. API 33+
     * uses the typed overload.
     */
    private static UsbDevice dispositivo(Intent intent) {
        if (intent == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    // Con la Recepción encendida, conectar un iPhone dispara la lectura sola.
    private final BroadcastReceiver receptorAcople = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return;
            UsbDevice dispositivo = dispositivo(intent);
            if (dispositivo == null || dispositivo.getVendorId() != APPLE) return;
            if (!RecepcionServicio.activa(Principal.this) || trabajando || permisoPedido) return;
            log("USB conectado con la Recepción encendida: se lee solo.");
            // Pequeña pausa: el dispositivo todavía puede estar enumerándose.
            ui.postDelayed(() -> {
                // Checked again after the delay, because a reading or a permission request may
                // have started in those 600 ms.
                if (!Principal.this.trabajando && !Principal.this.permisoPedido) leer();
            }, 600);
        }
    };

    /**
     * Main-thread entry point of a reading. It clears the previous result and sets tarjetaImei to
     * null, so late IMEI callbacks fail esDe() and paint nothing.
     */
    private void leer() {
        if (trabajando) return;
        PubliUi.cerrarVentana(false);
        lineaSaas = null;
        resultado.setVisibility(View.GONE);
        resultado.removeAllViews();
        Avanzada.limpiarLectura();
        tarjetaImei = null;

        UsbDevice iphone = null;
        // When several Apple devices are attached, the last one the loop sees wins.
        for (UsbDevice dispositivo : usb.getDeviceList().values()) {
            if (dispositivo.getVendorId() == APPLE) iphone = dispositivo;
        }
        if (iphone == null) {
            // With no iPhone, the connect animation shows again and the step chips are hidden.
            verAnimacion(true);
            paso(0);
            fallo(Idioma.t("No veo ningún iPhone"), Idioma.t(
                    "Revisa el cable. iPhone 14 y anteriores: Lightning a USB-C. iPhone 15 y posteriores: cable o adaptador OTG USB-C a USB-C."));
            return;
        }

        verAnimacion(false);
        log("iPhone por USB: " + iphone.getProductName() + " (0x"
                + Integer.toHexString(iphone.getProductId()) + ")");

        // With the permission already held, the reading starts directly. Otherwise the system
        // answers through the PendingIntent broadcast handled by receptor.
        if (usb.hasPermission(iphone)) {
            conectar(iphone);
        } else {
            // The explicit package keeps the answer broadcast inside this app.
            Intent intencion = new Intent(PERMISO).setPackage(getPackageName());
            // On API 31+ the system must fill the device and grant extras into this PendingIntent,
            // which requires FLAG_MUTABLE.
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Marca la petición como propia para que el receptor la atienda.
            permisoPedido = true;
            usb.requestPermission(iphone, PendingIntent.getBroadcast(this, 0, intencion, mutable));
            estado(Idioma.t("Permiso USB"), Idioma.t("Acepta el aviso de Android para usar el iPhone."), TINTA);
        }
    }

    /**
     * Runs on the main thread. parar() first clears anything left from an earlier session. If
     * openDevice fails, the method returns before setting trabajando, so the button stays usable.
     */
    private void conectar(UsbDevice dispositivo) {
        if (trabajando) return;
        parar();
        try {
            conexion = usb.openDevice(dispositivo);
        } catch (SecurityException | IllegalArgumentException e) {
            conexion = null;
            log("openDevice: " + e);
        }
        if (conexion == null) {
            fallo(Idioma.t("Android no abrió el iPhone"), Idioma.t("Desconéctalo, vuelve a conectarlo y prueba otra vez."));
            return;
        }
        // Start time for segundosLectura, which therefore includes the pairing wait.
        inicio = SystemClock.elapsedRealtime();

        // usbmuxd receives this descriptor number in its environment, so the connection must stay
        // open until parar() closes it.
        int fd = conexion.getFileDescriptor();
        log("Descriptor USB de Android: " + fd + " (sin root).");
        // All per-reading state is reset before the worker starts. abortar is static, so a cut
        // from an earlier reading must be cleared here.
        trabajando = true;
        abortar = false;
        lecturaTerminada = false;
        duplicadoId = null;
        pasoTitulo = null;
        limiteDesde = 0;
        ui.post(() -> {
            boton.setEnabled(false);
            boton.setAlpha(0.5f);
        });
        // The clock starts one second later and stops itself once trabajando turns false.
        ui.postDelayed(reloj, 1000);
        paso(1);
        estado(Idioma.t("Conectando…"), Idioma.t("Hablando con el iPhone por USB."), TINTA);

        // The whole reading, including waits of up to minutes, runs off the main thread; the
        // thread is named for the logs.
        new Thread(() -> {
            try {
                leerConUsbmuxd(fd);
            } catch (Abortado e) {
                // A cut already showed its own message through cortar(), so only a log line is
                // added here.
                log("Lectura cortada; no se muestran datos a medias.");
            } catch (Exception e) {
                log("Error: " + e);
                fallo(Idioma.t("Algo falló"), Idioma.t("Mira «Información avanzada»."));
            } finally {
                // The order matters. pasoTitulo goes null so the clock stops repainting, parar()
                // releases usbmuxd and USB, and only then does trabajando turn false, which allows
                // a new reading and ends the clock loop.
                pasoTitulo = null;
                parar();
                trabajando = false;
                paso(0);
                // Read on the worker before the post, so the main-thread code sees the values of
                // this reading.
                boolean listo = RecepcionServicio.activa(this) && lecturaTerminada;
                String duplicado = duplicadoId;
                ui.post(() -> {
                    boton.setEnabled(true);
                    boton.setAlpha(1f);
                    boton.setText(Idioma.t(listo ? "LEER EL SIGUIENTE" : "LEER OTRA VEZ"));
                    if (!listo) return;
                    // A phone already on the Recepción list opens the list with its row
                    // highlighted, and no new check is started.
                    if (duplicado != null) {
                        estado(Idioma.t("Este iPhone ya estaba en la lista"),
                                Idioma.t("No se lanzó otro chequeo. Te muestro su fila."), AVISO);
                        startActivity(new Intent(this, PantallaRecepcion.class).putExtra("resaltar", duplicado));
                        return;
                    }
                    estado(Idioma.t("Listo, puedes desconectarlo"),
                            Idioma.t("Puedes conectar el siguiente iPhone cuando quieras. El chequeo se hace cuando tú lo confirmas en la lista."), TINTA);
                });
            }
        }, "lectura-iphone").start();
    }

    /**
     * Runs on the worker thread in a fixed sequence: start usbmuxd and wait for its socket, wait
     * for the phone to appear, validate or request pairing, read lockdown data with retries, then
     * storage, battery and Find My, post mostrar(), and run the diagnostic. Each early return
     * shows its own failure and leaves lecturaTerminada false.
     */
    private void leerConUsbmuxd(int fd) throws Exception {
        // The tools are executables shipped in the native library directory and are run from there
        // by path.
        String carpeta = getApplicationInfo().nativeLibraryDir;
        File archivos = getFilesDir();
        File configuracion = new File(archivos, "usbmuxd");
        if (!configuracion.isDirectory() && !configuracion.mkdirs()) {
            throw new IllegalStateException("sin carpeta de configuración");
        }
        File conector = new File(archivos, "mux.sock");
        // Emparejamientos is told when usbmuxd starts here; parar() makes the matching alTerminar
        // call once duenoMux is set.
        Emparejamientos.alEmpezar(archivos, System.currentTimeMillis());
        // Socket nuevo: no se confunde con uno de otra sesión.
        conector.delete();

        // Cada lectura arranca su propio usbmuxd sobre el descriptor USB de Android.
        String[] argsMux = {
                carpeta + "/libusbmuxd_bin.so", "-f", "-v", "-n", "-P", "NONE",
                "-S", conector.getAbsolutePath(), "-C", configuracion.getAbsolutePath()
        };
        // TERMUX_USB_FD hands usbmuxd the descriptor Android already opened. HOME and TMPDIR point
        // to this app's private directories.
        String[] entornoMux = {
                "TERMUX_USB_FD=" + fd, "HOME=" + archivos, "TMPDIR=" + getCacheDir()
        };
        File log = new File(archivos, "usbmuxd.log");
        // Set before the launch, so parar() also calls Emparejamientos.alTerminar when the launch
        // itself fails.
        duenoMux = true;
        pidUsbmuxd = Lanzador.iniciar(fd, argsMux, entornoMux, log.getAbsolutePath());
        // A pid of 0 or less means the launch failed. The exception reaches the generic catch in
        // conectar(), which shows "Algo falló".
        if (pidUsbmuxd <= 0) throw new IllegalStateException("no arrancó usbmuxd");
        log("usbmuxd propio arrancado (pid " + pidUsbmuxd + ").");

        // Espera al socket mientras usbmuxd siga vivo.
        for (int i = 0; i < 50 && !conector.exists() && Lanzador.vivo(pidUsbmuxd); i++) Thread.sleep(200);
        if (!conector.exists()) {
            // Copies the tail of usbmuxd's own log to Avanzada so the cause is visible there.
            log(leerArchivo(log));
            fallo(Idioma.t("No arrancó el conector USB"), Idioma.t("Mira «Información avanzada»."));
            return;
        }
        // A fixed 800 ms pause after the socket appears and before the first client command.
        Thread.sleep(800);

        // ejecutar() clears the process environment, so these three variables are all a tool sees;
        // the socket variable points it at the private usbmuxd.
        String[] entorno = {
                "USBMUXD_SOCKET_ADDRESS=" + "UNIX:" + conector.getAbsolutePath(),
                "HOME=" + archivos,
                "TMPDIR=" + getCacheDir()
        };

        // El iPhone puede tardar unos segundos en aparecer.
        String lista = "";
        // Up to 5 listings, each with a 10 s timeout and a 1 s pause after an empty result.
        for (int i = 0; i < 5 && lista.trim().isEmpty(); i++) {
            lista = ejecutar(carpeta + "/libidevice_id_bin.so", entorno, 10, "-l");
            if (lista.trim().isEmpty()) Thread.sleep(1000);
        }
        // An empty listing or one containing "ERROR" counts as no phone. The usbmuxd log then
        // decides which message to show.
        if (lista.trim().isEmpty() || lista.contains("ERROR")) {
            String registro = leerArchivo(log);
            log("usbmuxd no ve el iPhone. Registro:\n" + registro);
            // LIBUSB_ERROR_BUSY in the usbmuxd log is shown as another app holding the phone.
            if (registro.contains("LIBUSB_ERROR_BUSY")) {
                fallo(Idioma.t("Otra app está usando el iPhone (versión con root)"), Idioma.t(
                        "Su conector USB sigue activo aunque cierres esa app. Espera unos segundos y vuelve a tocar LEER IPHONE; si sigue igual, desconecta y vuelve a conectar el iPhone."));
            } else {
                fallo(Idioma.t("No veo el iPhone por USB"), Idioma.t("Desbloquéalo, reconéctalo y prueba otra vez."));
            }
            return;
        }
        log("usbmuxd ve el iPhone.");

        // Si el emparejamiento guardado no vale, se pide «Confiar» hasta unos 20 intentos.
        String emparejar = carpeta + "/libidevicepair_bin.so";
        // A saved pairing counts only when validate prints SUCCESS; otherwise step 2 asks for
        // «Confiar».
        boolean emparejado = ejecutar(emparejar, entorno, 15, "validate").contains("SUCCESS");
        if (emparejado) {
            log("Emparejamiento guardado válido.");
        } else {
            paso(2);
            estado(Idioma.t("Toca «Confiar» en el iPhone"),
                    Idioma.t("Y escribe su código. Espero hasta 1 minuto."), AVISO);
            // Up to 20 pair attempts, each with a 20 s timeout and a 3 s pause. Quick failures
            // alone take about 20 × 3 = 60 s, which matches the one-minute message.
            for (int i = 0; i < 20; i++) {
                String salida = ejecutar(emparejar, entorno, 20, "pair");
                if (salida.contains("SUCCESS")) { emparejado = true; break; }
                // Logs only attempts 1, 5, 10, 15 and 20 (i = 0, 4, 9, 14, 19) to keep the log
                // short.
                if (i == 0 || i % 5 == 4) log(salida.trim());
                String minuscula = salida.toLowerCase(Locale.ROOT);
                // "denied" means the phone refused trust, so retrying is pointless and the reading
                // ends.
                if (minuscula.contains("denied")) {
                    fallo(Idioma.t("Emparejamiento rechazado"), Idioma.t(
                            "En el iPhone tocaron «No confiar». Desconéctalo, vuelve a conectarlo y toca «Confiar»."));
                    return;
                }
                // "passcode" or "password" in the output switches the message to asking for the
                // phone to be unlocked.
                if (minuscula.contains("passcode") || minuscula.contains("password")) {
                    estado(Idioma.t("Desbloquea el iPhone"),
                            Idioma.t("Con el código del iPhone; después toca «Confiar»."), AVISO);
                } else {
                    estado(Idioma.t("Toca «Confiar» en el iPhone"),
                            Idioma.t("Y escribe su código. Espero hasta 1 minuto."), AVISO);
                }
                Thread.sleep(3000);
            }
            if (!emparejado) {
                fallo(Idioma.t("No se emparejó"), Idioma.t("Desbloquea el iPhone, toca «Confiar» y prueba otra vez."));
                return;
            }
            log("Emparejado.");
        }
        paso(3);
        // The 45 s budget starts only here, after pairing.
        limiteDesde = SystemClock.elapsedRealtime();

        String herramientaInfo = carpeta + "/libideviceinfo_bin.so";
        // pedir() shows the status, runs ideviceinfo with -x for XML, and checks for a cut.
        // PlistXml.plano flattens the result into key/value text.
        String salida = pedir(Idioma.t("Leyendo…"), Idioma.t("Datos generales"), TINTA, 10,
                herramientaInfo, entorno, "-x");
        Map<String, String> datos = PlistXml.plano(salida);

        // Con pocos campos el iPhone suele estar bloqueado: hasta tres reintentos.
        int reintento = 1;
        // Fewer than 5 fields is treated as a locked phone. For example, if the first read gives 3
        // keys, attempts 1, 2 and 3 each show a status, wait 2.5 s and read again, and the reading
        // fails only if all three still give fewer than 5.
        while (datos.size() < 5 && reintento <= 3) {
            // A null tool path makes pedir() only update the status and run seguir(), without
            // starting a process.
            pedir(Idioma.t("Esperando al iPhone…"), Idioma.t("Desbloquéalo. Reintento ") + reintento + Idioma.t(" de 3"), AVISO, 0,
                    null, entorno);
            Thread.sleep(2500);
            salida = pedir(Idioma.t("Esperando al iPhone…"), Idioma.t("Desbloquéalo. Reintento ") + reintento + Idioma.t(" de 3"), AVISO, 10,
                    herramientaInfo, entorno, "-x");
            datos = PlistXml.plano(salida);
            reintento++;
        }
        if (datos.size() < 5) {
            // Only the first 1500 characters of the answer go to the log.
            log("ideviceinfo respondió:\n" + (salida.length() > 1500 ? salida.substring(0, 1500) : salida));
            fallo(Idioma.t("El iPhone no respondió a la lectura"), Idioma.t("Desbloquéalo y prueba otra vez. Si sigue igual, desconéctalo y vuelve a conectarlo."));
            return;
        }

        // unaClave() returns "" for an error or a multi-line answer, and mostrar() then falls back
        // to the identifier.
        String comercial = unaClave(pedir(Idioma.t("Leyendo…"), Idioma.t("Nombre comercial"), TINTA, 5,
                herramientaInfo, entorno, "-k", "MarketingName"));
        Map<String, String> disco = PlistXml.plano(pedir(Idioma.t("Leyendo…"), Idioma.t("Almacenamiento"), TINTA, 6,
                herramientaInfo, entorno, "-q", "com.apple.disk_usage", "-x"));
        // A veces esa consulta vuelve vacía: un segundo intento.
        if (!disco.containsKey("TotalDiskCapacity")) {
            disco = PlistXml.plano(pedir(Idioma.t("Leyendo…"), Idioma.t("Almacenamiento (2.º intento)"),
                    TINTA, 4, herramientaInfo, entorno, "-q",
                    "com.apple.disk_usage", "-x"));
        }
        // Si sigue sin responder, la capacidad sale del número de pieza en el catálogo.
        if (!disco.containsKey("TotalDiskCapacity")) {
            // The fallback stores the catalog size as gb × 10⁹ bytes, so gigas() later prints
            // exactly that number of GB. For example, 128 becomes "128000000000" and then "128
            // GB".
            Catalogo.cargar(this);
            Catalogo.Pieza piezaDisco = Catalogo.pieza(datos.get("ModelNumber"),
                    datos.get("ProductType"));
            if (piezaDisco != null && piezaDisco.gb > 0) {
                disco.put("TotalDiskCapacity", String.valueOf(piezaDisco.gb * 1_000_000_000L));
                log("Almacenamiento: el iPhone no respondió; capacidad "
                        + piezaDisco.gb + " GB según el número de pieza.");
            } else {
                log("Almacenamiento: el iPhone no respondió; capacidad desconocida.");
            }
        }
        Map<String, String> carga = PlistXml.plano(pedir(Idioma.t("Leyendo…"), Idioma.t("Batería"), TINTA, 6,
                herramientaInfo, entorno, "-q", "com.apple.mobile.battery", "-x"));
        // bateriaIoreg() calls ejecutar() directly, so the status and the abort/time check are
        // done around it here by hand.
        progreso(Idioma.t("Leyendo…"), Idioma.t("Batería (ciclos y capacidad)"), TINTA);
        // Passes the idevicediagnostics tool path so that bateriaIoreg() runs its ioregentry
        // command.
        Map<String, Integer> bateria = bateriaIoreg(carpeta + "/libidevicediagnostics_bin.so", entorno);
        seguir();
        // Buscar en lockdownd; si falta, por el servicio com.apple.fmip.
        Boolean buscar = buscarActivado(pedir(Idioma.t("Leyendo…"), Idioma.t("Buscar mi iPhone"), TINTA, 8,
                herramientaInfo, entorno, "-x"));
        if (buscar == null) {
            buscar = buscarFmip(pedir(Idioma.t("Leyendo…"), Idioma.t("Buscar mi iPhone (2)"), TINTA, 6,
                    herramientaInfo, entorno, "-q", "com.apple.fmip", "-x"));
        }

        // Clearing the title stops the clock from repainting the status that ocultarEstado() is
        // about to hide.
        pasoTitulo = null;
        log("Campos de lockdownd: " + datos.size() + "; batería IOKit: " + bateria.keySet() + "; Buscar: " + buscar);
        // Seconds since conectar(), pairing included. mostrar() shows it in the header.
        segundosLectura = (SystemClock.elapsedRealtime() - inicio) / 1000.0;
        log(String.format(Locale.ROOT,
                "Leído sin root en %.1f s, con el permiso USB normal de Android.", segundosLectura));
        ocultarEstado();
        // Effectively final copies are needed because the maps and the flag were reassigned above
        // and are used inside lambdas.
        Map<String, String> datosFinal = datos;
        Map<String, String> discoFinal = disco;
        Boolean buscarFinal = buscar;
        // The basic result is posted first, so it appears while the longer diagnostic below still
        // runs on this thread.
        ui.post(() -> mostrar(datosFinal, comercial, discoFinal, carga, bateria, buscarFinal));

        // The diagnostic reuses ejecutar() through a lambda with the same environment, so the cut
        // and timeout handling also apply to it.
        Diagnostico.Resultado resultado = Diagnostico.leer(
                (h, segundos, args) -> ejecutar(h, entorno, segundos, args),
                carpeta, datosFinal.getOrDefault("ProductType", ""), LIMITE_LECTURA_MS);
        // A cut during the diagnostic replaces the diagnostic card with an interruption note and
        // marks MDM as not read. It then throws, so the finally runs with lecturaTerminada still
        // false.
        if (abortar) {
            ui.post(() -> {
                if (tarjetaDiag == null) return;
                tarjetaDiag.removeAllViews();
                tarjetaDiag.addView(texto(Idioma.t("DIAGNÓSTICO"), 13, TINTA, true));
                tarjetaDiag.addView(texto(Idioma.t("Interrumpido: el iPhone se desconectó. Vuelve a leerlo para ver piezas y MDM."),
                        15, ALTO, false));
                pintarMdm("no_leido", null, null, null);
            });
            throw new Abortado();
        }
        log("Diagnóstico en " + resultado.ms + " ms; piezas " + resultado.piezas.size()
                + "; fallidas " + resultado.fallidas);
        ui.post(() -> pintarDiagnostico(resultado));
        // Set only after the diagnostic is posted, so the finally treats only complete readings as
        // ready.
        lecturaTerminada = true;
    }

    /**
     * Static because the static ejecutar() must check it. cortar() sets it, and conectar() clears
     * it at the start of each reading.
     */
    private static volatile boolean abortar;

    // fm-activation-locked viene en base64 ("YES"/"NO").
    private static Boolean buscarActivado(String arbol) {
        Matcher data = Pattern.compile(
                "<key>fm-activation-locked</key>\\s*<data>\\s*([A-Za-z0-9+/=\\s]+?)\\s*</data>")
                .matcher(arbol);
        if (!data.find()) return null;
        try {
            String valor = new String(Base64.decode(
                    data.group(1).replaceAll("\\s", ""), Base64.DEFAULT),
                    StandardCharsets.US_ASCII).trim().toUpperCase(Locale.ROOT);
            if (valor.equals("YES")) return true;
            if (valor.equals("NO")) return false;
        } catch (IllegalArgumentException ignorado) {
            // base64 inválido: sin dato.
        }
        return null;
    }

    // Respaldo por el servicio com.apple.fmip.
    private static Boolean buscarFmip(String arbol) {
        for (String clave : new String[]{"IsAssociated", "FMiPAccountExists"}) {
            Matcher valor = Pattern.compile("<key>" + clave + "</key>\\s*<(true|false)/>")
                    .matcher(arbol);
            if (valor.find()) return valor.group(1).equals("true");
        }
        return null;
    }

    /**
     * Runs on the main thread and builds the result top to bottom in screen order. fotoColor()
     * runs before the record is saved, which is why the color may wait as colorPendiente.
     */
    private void mostrar(Map<String, String> d, String comercial,
                         Map<String, String> disco, Map<String, String> carga,
                         Map<String, Integer> bateria, Boolean buscar) {
        resultado.removeAllViews();
        String tipo = d.getOrDefault("ProductType", "");
        // The name comes from MarketingName when it is not empty. Otherwise, when
        // Apple.categoriaDeTipo returns non-null, the raw identifier is used; failing that,
        // MODELOS is looked up. For example, "iPhone14,5" with no MarketingName and a null
        // category shows "iPhone 13", and an empty identifier shows "iPhone".
        String nombre = !comercial.isEmpty() ? comercial
                : (Apple.categoriaDeTipo(tipo) != null ? tipo : MODELOS.getOrDefault(tipo, tipo.isEmpty()
                ? "iPhone" : tipo));

        // Encabezado con el veredicto USB.
        String[] dictamen = dictamenUsb(d);
        LinearLayout encabezado = new LinearLayout(this);
        encabezado.setOrientation(LinearLayout.HORIZONTAL);
        encabezado.setGravity(Gravity.CENTER_VERTICAL);
        encabezado.setPadding(dp(14), dp(12), dp(16), dp(12));
        // An OK verdict gets a dark header with a green tick; PARCIAL or FALLO gets an orange
        // header with "!".
        boolean leyo = dictamen[0].equals("OK");
        encabezado.setBackground(fondo(leyo ? TINTA : AVISO, 16, 0));
        TextView simbolo = texto(leyo ? "✓" : "!", 26, leyo ? TINTA : AVISO, true);
        simbolo.setGravity(Gravity.CENTER);
        simbolo.setBackground(fondo(leyo ? VERDE : PAPEL, 22, 0));
        encabezado.addView(simbolo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout bloque = new LinearLayout(this);
        bloque.setOrientation(LinearLayout.VERTICAL);
        bloque.setPadding(dp(14), 0, 0, 0);
        bloque.addView(texto(Idioma.t("USB ") + Idioma.t(dictamen[0]), 22, leyo ? VERDE : TINTA, true));
        bloque.addView(texto(Idioma.t(dictamen[1]), 15, leyo ? PAPEL : TINTA, false));
        encabezado.addView(bloque, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tiempo que tomó la lectura.
        if (segundosLectura >= 0) {
            LinearLayout contador = new LinearLayout(this);
            contador.setOrientation(LinearLayout.VERTICAL);
            contador.setGravity(Gravity.END);
            contador.setPadding(dp(10), 0, 0, 0);
            int tenue = leyo ? 0xFFB0B5BA : TINTA;
            TextView etiqueta = texto(Idioma.t("Leído en"), 12, tenue, false);
            etiqueta.setGravity(Gravity.END);
            contador.addView(etiqueta);
            double segundos = segundosLectura;
            TextView cifra = texto(String.format(
                    Locale.ROOT, "%.1f s", segundos), 18,
                    leyo ? VERDE : TINTA, true);
            cifra.setGravity(Gravity.END);
            cifra.setFontFeatureSettings("tnum");
            contador.addView(cifra);
            encabezado.addView(contador);
            if (ValueAnimator.areAnimatorsEnabled()) {
                cifra.setText("0.0 s");
                ValueAnimator sube = ValueAnimator.ofFloat(0f, (float) segundos);
                sube.setDuration(700);
                sube.setStartDelay(200);
                sube.setInterpolator(new DecelerateInterpolator(2f));
                sube.addUpdateListener(a -> cifra.setText(String.format(
                        Locale.ROOT, "%.1f s", (Float) a.getAnimatedValue())));
                sube.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        cifra.setText(String.format(Locale.ROOT, "%.1f s", segundos));
                    }
                });
                sube.start();
            }
        }

        LinearLayout.LayoutParams lpEncabezado = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpEncabezado.topMargin = dp(16);
        resultado.addView(encabezado, lpEncabezado);

        TextView modeloVista = texto(nombre, 34, TINTA, true);
        modeloVista.setPadding(0, dp(20), 0, 0);
        modeloVista.setLetterSpacing(-0.02f);
        resultado.addView(modeloVista);
        // Adds the photo and its caption right under the model name, so this call must stay in
        // this position.
        fotoColor(nombre, tipo, d);

        // Fichas de capacidad, región de venta e iOS.
        String region = d.get("RegionInfo");
        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.HORIZONTAL);
        // Each chip appears only when its value exists, so a phone without disk data shows only
        // region and iOS.
        if (disco.containsKey("TotalDiskCapacity")) {
            ficha(contenedor, gigas(disco.get("TotalDiskCapacity")));
        }
        if (region != null) ficha(contenedor, regionVista(regionDeVenta(region)));
        if (d.containsKey("ProductVersion")) ficha(contenedor, "iOS " + d.get("ProductVersion"));
        HorizontalScrollView carril = new HorizontalScrollView(this);
        carril.setHorizontalScrollBarEnabled(false);
        carril.addView(contenedor);
        LinearLayout.LayoutParams lpFichas = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFichas.topMargin = dp(10);
        resultado.addView(carril, lpFichas);

        // Recuadros de resumen: ACTIVACIÓN y iCLOUD / BUSCAR.
        LinearLayout mosaicos = new LinearLayout(this);
        mosaicos.setOrientation(LinearLayout.HORIZONTAL);
        String activacion = d.get("ActivationState");
        // Only the exact "Activated" counts as activated and is shown green. Any other state is
        // shown raw in orange, and a missing state shows a dash.
        boolean activo = "Activated".equals(activacion);
        mosaico(mosaicos, Idioma.t("ACTIVACIÓN"), activacion == null ? "—" : (activo
                        ? Idioma.t("Activado") : activacion),
                activacion == null ? LINEA : activo ? VERDE : AVISO,
                !activo && activacion != null ? PAPEL : TINTA, true);
        // A null Find My result shows "No dado" on grey. True shows a red ACTIVO with light text,
        // and false shows a green "Desactivado".
        mosaico(mosaicos, Idioma.t("iCLOUD / BUSCAR"), Idioma.t(buscar == null ? "No dado" : buscar ? "ACTIVO" : "Desactivado"),
                buscar == null ? LINEA : buscar ? ALTO : VERDE,
                buscar == null || !buscar ? TINTA : PAPEL, false);
        LinearLayout.LayoutParams lpMosaicos = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMosaicos.topMargin = dp(14);
        resultado.addView(mosaicos, lpMosaicos);
        // pintarSim() later adds or replaces a SIM tile in this same row.
        filaSim = mosaicos;

        if (buscar != null && buscar) {
            TextView aviso = texto(Idioma.t("Buscar y el bloqueo de activación están activados: hay que quitarlos antes de comprar."), 15, ALTO, true);
            aviso.setPadding(dp(2), dp(8), 0, 0);
            resultado.addView(aviso);
        }

        // Tarjeta MDM: arranca "leyendo…" y la rellena pintarDiagnostico().
        tarjetaMdm = new LinearLayout(this);
        tarjetaMdm.setOrientation(LinearLayout.VERTICAL);
        tarjetaMdm.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout.LayoutParams lpMdm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMdm.topMargin = dp(12);
        resultado.addView(tarjetaMdm, lpMdm);
        pintarMdm("leyendo", null, null, null);

        // Tarjeta de chequeo IMEI.
        imeiLeido = Apple.idDeLectura(d);
        tarjetaImei = new LinearLayout(this);
        tarjetaImei.setOrientation(LinearLayout.VERTICAL);
        tarjetaImei.setPadding(dp(16), dp(14), dp(16), dp(14));
        tarjetaImei.setBackground(fondo(PAPEL, 12, TINTA));
        LinearLayout.LayoutParams lpImei = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpImei.topMargin = dp(14);
        resultado.addView(tarjetaImei, lpImei);
        pintarImeiInicial();

        // Batería: salud en grande si IOKit dio capacidad de diseño y actual.
        LinearLayout apartadoBateria = new LinearLayout(this);
        apartadoBateria.setOrientation(LinearLayout.VERTICAL);
        apartadoBateria.setBackground(fondo(TINTA, 20, 0));
        apartadoBateria.setPadding(dp(18), dp(16), dp(18), dp(18));
        LinearLayout.LayoutParams lpBateria = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBateria.topMargin = dp(14);
        apartadoBateria.addView(texto(Idioma.t("BATERÍA"), 13, VERDE, true));
        // Design capacity is compared with NominalChargeCapacity when present, and with
        // AppleRawMaxCapacity otherwise.
        Integer diseño = bateria.get("DesignCapacity");
        Integer actual = bateria.get(bateria.containsKey("NominalChargeCapacity")
                ? "NominalChargeCapacity" : "AppleRawMaxCapacity");
        if (diseño != null && actual != null && diseño > 0) {
            // Rounded percentage; for example 2750 / 3000 gives 91.67, shown as 92. It can exceed
            // 100, so the display and the bar use the value capped at 100.
            int salud = Math.round(actual * 100f / diseño);
            // Porcentaje grande + "de salud" + barra.
            LinearLayout linea = new LinearLayout(this);
            linea.setOrientation(LinearLayout.HORIZONTAL);
            linea.setGravity(Gravity.BOTTOM);
            // Starts at "0%" because the animator below counts it up to the real value.
            TextView grande = texto("0%", 58, PAPEL, true);
            grande.setLetterSpacing(-0.03f);
            grande.setFontFeatureSettings("tnum");
            linea.addView(grande);
            TextView sufijo = texto(Idioma.t("  de salud"), 18, 0xFFB0B5BA, false);
            sufijo.setPadding(0, 0, 0, dp(10));
            linea.addView(sufijo);
            apartadoBateria.addView(linea);
            View barra = barra(Math.min(100, salud));
            apartadoBateria.addView(barra);
            // El número sube hasta su valor y la barra lo acompaña.
            int hasta = Math.min(100, salud);
            ValueAnimator conteo = ValueAnimator.ofInt(0, hasta);
            conteo.setDuration(950);
            conteo.setStartDelay(260);
            conteo.setInterpolator(new DecelerateInterpolator(2f));
            conteo.addUpdateListener(a -> grande.setText(a.getAnimatedValue() + "%"));
            conteo.start();
            // The fill is barra()'s first child. Scaling it from pivot 0 makes the bar grow from
            // the left in step with the number.
            View relleno = ((LinearLayout) barra).getChildAt(0);
            relleno.setPivotX(0);
            relleno.setScaleX(0f);
            relleno.animate().scaleX(1f).setStartDelay(260)
                    .setDuration(950)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .start();
            LinearLayout fila = new LinearLayout(this);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setPadding(0, dp(14), 0, 0);
            datoBateria(fila, Idioma.t("CICLOS"), bateria.containsKey("CycleCount")
                    ? String.valueOf(bateria.get("CycleCount")) : "—");
            datoBateria(fila, "mAh", actual + "/" + diseño);
            datoBateria(fila, Idioma.t("CARGA"), carga.containsKey("BatteryCurrentCapacity")
                    ? carga.get("BatteryCurrentCapacity") + "%"
                    + ("true".equals(carga.get("BatteryIsCharging")) ? " ⚡" : "") : "—");
            apartadoBateria.addView(fila);
            // A measured health above 100 is explained in Avanzada rather than on the card.
            if (salud > 100) {
                Avanzada.nota(Idioma.t("Capacidad medida ") + salud + Idioma.t("% (tolerancia de fábrica, no indica cambio)."));
            }
        } else {
            apartadoBateria.addView(texto(Idioma.t("Salud no disponible"), 20, PAPEL, true));
        }
        resultado.addView(apartadoBateria, lpBateria);

        // Historial propio de la app: funciona con o sin sesión de la cuenta.
        try {
            JSONObject fichaHistorial = new JSONObject();
            fichaHistorial.put("Modelo", nombre).put("Identificador", tipo);
            if (disco.containsKey("TotalDiskCapacity")) {
                fichaHistorial.put("Capacidad", gigas(disco.get("TotalDiskCapacity")));
            }
            if (disco.containsKey("TotalDataAvailable")) {
                fichaHistorial.put("Libre", gigas(disco.get("TotalDataAvailable")));
            }
            if (d.containsKey("ModelNumber")) {
                fichaHistorial.put("ModelNumber", d.get("ModelNumber"));
            }
            if (region != null) fichaHistorial.put("Region", regionDeVenta(region));
            if (d.containsKey("ProductVersion")) {
                fichaHistorial.put("iOS", d.get("ProductVersion"));
            }
            if (d.containsKey("BuildVersion")) {
                fichaHistorial.put("Build", d.get("BuildVersion"));
            }
            if (activacion != null) fichaHistorial.put("Activacion", activacion);
            if (d.containsKey("SerialNumber")) {
                fichaHistorial.put("Serie", d.get("SerialNumber"));
            }
            if (d.containsKey("InternationalMobileEquipmentIdentity")) {
                fichaHistorial.put("IMEI", d.get("InternationalMobileEquipmentIdentity"));
            }
            if (d.containsKey("InternationalMobileEquipmentIdentity2")) {
                fichaHistorial.put("IMEI2", d.get("InternationalMobileEquipmentIdentity2"));
            }
            fichaHistorial.put("iCloud", buscar == null ? "No dado" : buscar
                    ? "Activo" : "Desactivado");
            if (diseño != null && actual != null && diseño > 0) {
                int salud = Math.round(actual * 100f / diseño);
                fichaHistorial.put("Salud", Math.min(100, salud) + "%");
                // La salud se topa en 100%; la medida real se guarda aparte.
                if (salud > 100) fichaHistorial.put("SaludCruda", salud + "%");
                fichaHistorial.put("mAh", actual + " / " + diseño);
            }
            if (bateria.containsKey("CycleCount")) {
                fichaHistorial.put("Ciclos", String.valueOf(bateria.get("CycleCount")));
            }
            if (carga.containsKey("BatteryCurrentCapacity")) {
                fichaHistorial.put("Carga", carga.get("BatteryCurrentCapacity") + "%");
            }
            fichaHistorial.put("USB", dictamenUsb(d)[0]);
            // Returns the stored record or null. With null, the label button reports that there is
            // nothing to print and the Recepción add is skipped.
            fichaActual = historial.guardarLectura(fichaHistorial);
            // The color chosen in fotoColor() before the record existed is written now.
            if (fichaActual != null && colorPendiente != null) {
                // El color se supo antes de que existiera la ficha.
                anotarColor(colorPendiente, origenPendiente);
                colorPendiente = null;
            }
            // A new record resets the flag, so a later detach asks about this phone.
            compraPreguntada = false;
            refrescarAltas();
            // Recepción encendida: el equipo entra a la lista de trabajo.
            if (fichaActual != null && RecepcionServicio.activa(this)) {
                recibirEnLote(nombre);
            }
            if (fichaActual != null) {
                log(Idioma.t("Guardado en el historial (") + fichaActual.optInt("visitas") + Idioma.t(" visitas)."));
            }
        } catch (Exception e) {
            log("Historial: " + e);
        }

        // Etiqueta impresa a partir de la ficha guardada.
        Button botonEtiqueta = new Button(this);
        botonEtiqueta.setText(Idioma.t("IMPRIMIR ETIQUETA"));
        botonEtiqueta.setAllCaps(false);
        botonEtiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        botonEtiqueta.setTypeface(Typeface.DEFAULT_BOLD);
        botonEtiqueta.setTextColor(VERDE);
        botonEtiqueta.setBackground(fondo(TINTA, 14, 0));
        botonEtiqueta.setStateListAnimator(null);
        estadoImpresion = texto("", 15, TINTA, true);
        // Prints the newest stored copy of the record, found by its key. A status text that starts
        // with "✓" or "Imprimiendo" stays dark; any other status turns red.
        botonEtiqueta.setOnClickListener(v -> {
            pulsar(v);
            if (fichaActual == null) { estadoImpresion.setText(Idioma.t("Esta lectura no se pudo guardar; no hay etiqueta.")); return; }
            // Se imprime la versión más reciente de la ficha.
            JSONObject guardada = historial.buscar(fichaActual.optString("clave"));
            Ficha.imprimirConAviso(this, historial, guardada != null ? guardada : fichaActual,
                    mensaje -> {
                        estadoImpresion.setText(mensaje);
                        estadoImpresion.setTextColor(mensaje.startsWith("✓") || Idioma.empiezaCon(mensaje, Idioma.t("Imprimiendo")) ? TINTA : ALTO);
                    });
        });
        LinearLayout.LayoutParams lpEtiqueta = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lpEtiqueta.topMargin = dp(14);
        resultado.addView(botonEtiqueta, lpEtiqueta);

        resultado.addView(Ficha.filaConectar(this));

        // COMPARTIR FICHA: visible solo cuando la ficha guardada tiene enlace.
        compartirBtn = new Button(this);
        compartirBtn.setText(Idioma.t("COMPARTIR FICHA"));
        compartirBtn.setAllCaps(false);
        compartirBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        compartirBtn.setTypeface(Typeface.DEFAULT_BOLD);
        compartirBtn.setTextColor(TINTA);
        compartirBtn.setBackground(fondo(PAPEL, 14, TINTA));
        compartirBtn.setStateListAnimator(null);
        compartirBtn.setOnClickListener(v -> {
            pulsar(v);
            JSONObject guardada = fichaActual != null
                    ? historial.buscar(fichaActual.optString("clave")) : null;
            if (guardada != null) Ficha.compartir(this, guardada);
        });
        LinearLayout.LayoutParams lpCompartir =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lpCompartir.topMargin = dp(10);
        resultado.addView(compartirBtn, lpCompartir);
        estadoImpresion.setPadding(dp(2), dp(6), 0, 0);
        resultado.addView(estadoImpresion);
        // Hides the button until the stored record has a link.
        refrescarCompartir();

        // Ficha guardada sin enlace: se intenta recuperar y el botón se refresca.
        if (fichaActual != null && Ficha.enlace(fichaActual).isEmpty()) {
            Ficha.recuperarEnlace(this, historial, fichaActual, () -> {
                if (fichaActual != null) {
                    JSONObject renovada = historial.buscar(fichaActual.optString("clave"));
                    if (renovada != null) fichaActual = renovada;
                }
                refrescarCompartir();
            });
        }

        // DIAGNÓSTICO: nace con "leyendo…" y lo rellena pintarDiagnostico().
        tarjetaDiag = new LinearLayout(this);
        tarjetaDiag.setOrientation(LinearLayout.VERTICAL);
        tarjetaDiag.setPadding(dp(16), dp(14), dp(16), dp(10));
        tarjetaDiag.setBackground(fondo(0xFFF4F5F6, 16, 0));
        tarjetaDiag.addView(texto(Idioma.t("DIAGNÓSTICO"), 13, TINTA, true));
        tarjetaDiag.addView(texto(Idioma.t("Leyendo piezas, MDM y placa…"), 15, GRIS, false));
        LinearLayout.LayoutParams lpDiag = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpDiag.topMargin = dp(14);
        resultado.addView(tarjetaDiag, lpDiag);

        // === Identificación ===
        String modeloCompleto = d.get("ModelNumber");
        // Appends the region to the part number, for example number X with region "LL/A" becomes
        // "XLL/A". It stays the bare number when the region is missing.
        if (modeloCompleto != null && region != null) modeloCompleto += region;
        // The section summary shows the IMEI when present, and the serial number otherwise.
        seccion(Idioma.t("Identificación"), d.containsKey("InternationalMobileEquipmentIdentity")
                ? Idioma.t("IMEI ") + d.get("InternationalMobileEquipmentIdentity") : d.get("SerialNumber"));
        // fila() skips null or empty values, so missing fields leave no row behind.
        fila("IMEI", d.get("InternationalMobileEquipmentIdentity"));
        fila("IMEI 2", d.get("InternationalMobileEquipmentIdentity2"));
        fila(Idioma.t("Número de serie"), d.get("SerialNumber"));
        fila(Idioma.t("Número de modelo"), modeloCompleto);
        Catalogo.cargar(this);
        Catalogo.Pieza pieza = Catalogo.pieza(d.get("ModelNumber"), tipo);
        if (d.containsKey("ModelNumber")) {
            fila(Idioma.t("Catálogo (nº de pieza)"), pieza != null ? pieza.descripcion()
                    : d.get("ModelNumber") + Idioma.t(" no está en el catálogo"));
        }
        if (d.containsKey("ProductVersion")) {
            fila("iOS", d.get("ProductVersion")
                    + (d.containsKey("BuildVersion") ? " (" + d.get("BuildVersion") + ")" : ""));
        }
        fila(Idioma.t("Nombre del iPhone"), d.get("DeviceName"));

        // === SIM y red ===
        seccion(Idioma.t("SIM y red"), simEstado(d.get("SIMStatus")));
        fila("SIM", simEstado(d.get("SIMStatus")));
        // Strips the common kCTSIMSupportSIMTray prefix, leaving only the state word.
        fila(Idioma.t("Bandeja"), sinPrefijo(d.get("SIMTrayStatus"), "kCTSIMSupportSIMTray"));
        if (d.containsKey("SIM1IsEmbedded")) {
            fila(Idioma.t("Tipo de SIM"), "true".equals(d.get("SIM1IsEmbedded")) ? "eSIM" : Idioma.t("Física"));
        }
        if (d.containsKey("MobileSubscriberCountryCode")) {
            fila(Idioma.t("Operador (MCC/MNC)"), d.get("MobileSubscriberCountryCode") + " / "
                    + d.getOrDefault("MobileSubscriberNetworkCode", "?"));
        }
        fila(Idioma.t("Número"), d.get("PhoneNumber"));
        fila("ICCID", d.get("IntegratedCircuitCardIdentity"));
        fila("IMSI", d.get("InternationalMobileSubscriberIdentity"));
        fila(Idioma.t("Módem"), d.get("BasebandVersion"));

        // Desde aquí las secciones van a la pantalla Avanzada.
        haciaAvanzada = true;
        seccion(Idioma.t("Conectividad"), Idioma.t("Wi-Fi y Bluetooth"));
        fila("Wi-Fi (MAC)", d.get("WiFiAddress"));
        fila("Bluetooth (MAC)", d.get("BluetoothAddress"));

        // === Placa y chip ===
        seccion(Idioma.t("Placa y chip"), d.get("HardwareModel"));
        fila(Idioma.t("Identificador"), tipo);
        fila(Idioma.t("Modelo de placa"), d.get("HardwareModel"));
        fila(Idioma.t("Procesador"), d.get("HardwarePlatform"));
        if (d.containsKey("ProductionSOC")) {
            fila(Idioma.t("Chip de producción"), "true".equals(d.get("ProductionSOC")) ? Idioma.t("Sí") : Idioma.t("No (desarrollo)"));
        }
        // ecid() shows a numeric chip id in upper-case hex.
        fila("ECID", ecid(d.get("UniqueChipID")));
        fila("UDID", d.get("UniqueDeviceID"));
        fila(Idioma.t("Serie de placa (MLB)"), d.get("MLBSerialNumber"));
        fila(Idioma.t("Serie del chip wifi"), d.get("WirelessBoardSerialNumber"));
        fila(Idioma.t("Color frontal (código)"), d.get("DeviceColor"));
        fila(Idioma.t("Color carcasa (código)"), d.get("DeviceEnclosureColor"));
        // Si el código de color no se pudo mapear, se dice.
        if (Fotos.colorDesdeUsb(tipo, d.get("DeviceEnclosureColor"),
                d.get("DeviceColor")) == null) {
            fila(Idioma.t("Color por USB"), d.containsKey("DeviceEnclosureColor")
                    ? Idioma.t("código ") + d.get("DeviceEnclosureColor") + Idioma.t(" sin mapear")
                    : Idioma.t("el iPhone no informa el color de la carcasa"));
        }

        // === Almacenamiento ===
        seccion(Idioma.t("Almacenamiento"), disco.containsKey("TotalDataAvailable")
                ? gigas(disco.get("TotalDataAvailable")) + Idioma.t(" libres") : null);
        if (disco.containsKey("TotalDiskCapacity")) fila(Idioma.t("Total"), gigas(disco.get("TotalDiskCapacity")));
        if (disco.containsKey("TotalDataCapacity")) fila(Idioma.t("Datos (usable)"), gigas(disco.get("TotalDataCapacity")));
        if (disco.containsKey("TotalDataAvailable")) fila(Idioma.t("Libre"), gigas(disco.get("TotalDataAvailable")));
        if (disco.containsKey("TotalSystemCapacity")) fila(Idioma.t("Sistema"), gigas(disco.get("TotalSystemCapacity")));

        // === Estado ===
        seccion(Idioma.t("Estado"), "true".equals(d.get("PasswordProtected")) ? Idioma.t("Con código de bloqueo")
                : d.containsKey("PasswordProtected") ? Idioma.t("Sin código de bloqueo") : null);
        if (d.containsKey("PasswordProtected")) {
            fila(Idioma.t("Código de bloqueo"), "true".equals(d.get("PasswordProtected")) ? Idioma.t("Sí") : Idioma.t("No"));
        }
        if (carga.containsKey("ExternalConnected")) {
            fila(Idioma.t("Cargador conectado"), "true".equals(carga.get("ExternalConnected")) ? Idioma.t("Sí") : Idioma.t("No"));
        }
        if (carga.containsKey("FullyCharged")) {
            fila(Idioma.t("Carga completa"), "true".equals(carga.get("FullyCharged")) ? Idioma.t("Sí") : Idioma.t("No"));
        }
        fila(Idioma.t("Zona horaria"), d.get("TimeZone"));
        if (d.containsKey("Uses24HourClock")) {
            fila(Idioma.t("Formato 24 h"), "true".equals(d.get("Uses24HourClock")) ? Idioma.t("Sí") : Idioma.t("No"));
        }
        // Must return to false before pintarDiagnostico() builds its own sections.
        haciaAvanzada = false;

        Avanzada.nota(d.size() + Idioma.t(" campos leídos de lockdownd, sin root."));
        resultado.setVisibility(View.VISIBLE);
        animarEntrada();
        // Con sesión y sin Recepción, se consulta el IMEI por su cuenta.
        if (cuenta.conSesion() && imeiLeido != null && !RecepcionServicio.activa(this)) {
            // Delayed 700 ms so the query starts after the entry animation has begun.
            ui.postDelayed(this::cotizarImei, 700);
        }
    }

    // Ficha de resumen: "128 GB", región, iOS.
    private void ficha(LinearLayout fila, String valor) {
        TextView tarjeta = texto(valor, 15, TINTA, true);
        tarjeta.setPadding(dp(12), dp(6), dp(12), dp(6));
        tarjeta.setBackground(fondo(0xFFF4F5F6, 20, LINEA));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (fila.getChildCount() > 0) lp.leftMargin = dp(8);
        fila.addView(tarjeta, lp);
    }

    // Tarjeta SIM / OPERADOR a partir del informe IMEI; sin dictamen no se muestra.
    private void pintarSim(JSONObject campos) {
        if (filaSim == null) return;
        String[] simlock = Ficha.simlock(campos);
        // Si ya había una tarjeta SIM, se reemplaza.
        View viejo = filaSim.findViewWithTag("sim");
        if (viejo != null) filaSim.removeView(viejo);
        if (simlock == null) return;
        // Only "Liberado" is shown green; every other verdict is red.
        boolean libre = simlock[0].equals("Liberado");
        int invertido = libre ? TINTA : PAPEL;
        LinearLayout tarjeta = mosaico(filaSim, Idioma.t("SIM / OPERADOR"), Idioma.t(simlock[0]),
                libre ? VERDE : ALTO, invertido, false);
        tarjeta.setTag("sim");
        if (!simlock[1].isEmpty()) {
            TextView detalle = texto(simlock[1], 11, invertido, false);
            detalle.setMaxLines(1);
            detalle.setEllipsize(TextUtils.TruncateAt.END);
            tarjeta.addView(detalle);
        }
        tarjeta.setAlpha(0f);
        tarjeta.animate().alpha(1f).setDuration(240).start();
    }

    /**
     * Each tile takes weight 1, so tiles share the row equally. `primero` only removes the left
     * margin of the first tile.
     */
    private LinearLayout mosaico(LinearLayout fila, String titulo, String valor,
                                 int colorFondo, int colorTexto, boolean primero) {
        LinearLayout tarjeta = new LinearLayout(this);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setPadding(dp(10), dp(8), dp(10), dp(10));
        tarjeta.setBackground(fondo(colorFondo, 14, 0));
        // Título y valor se achican antes de cortarse.
        TextView tituloVista = texto(titulo, 11, colorTexto, true);
        tituloVista.setMaxLines(1);
        // Autosize shrinks the title from 11 down to 7 sp and the value from 19 down to 11 sp. The
        // fixed heights below give it a box to fit into.
        tituloVista.setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1,
                TypedValue.COMPLEX_UNIT_SP);
        tarjeta.addView(tituloVista, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(15)));
        TextView valorVista = texto(valor, 19, colorTexto, true);
        valorVista.setMaxLines(1);
        valorVista.setAutoSizeTextTypeUniformWithConfiguration(11, 19, 1,
                TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams lpValor = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(26));
        lpValor.topMargin = dp(2);
        tarjeta.addView(valorVista, lpValor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (!primero) lp.leftMargin = dp(8);
        fila.addView(tarjeta, lp);
        return tarjeta;
    }

    /**
     * Equal-weight columns, so the three battery figures line up in thirds.
     */
    private void datoBateria(LinearLayout fila, String titulo, String valor) {
        LinearLayout columna = new LinearLayout(this);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.addView(texto(titulo, 11, 0xFFB0B5BA, true));
        TextView cifra = texto(valor, 18, PAPEL, true);
        cifra.setFontFeatureSettings("tnum");
        columna.addView(cifra);
        fila.addView(columna, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Draws a bar split by layout weights: max(p, 1) for the fill and max(100 − p, 0.01) for the
     * rest. For example, 92 fills 92/100 in green, 75 is orange and 60 is red. At 0 the fill keeps
     * weight 1, so a sliver still shows.
     */
    private View barra(int porcentaje) {
        // Carril oscuro con relleno redondeado; el primer hijo es el relleno.
        LinearLayout carril = new LinearLayout(this);
        carril.setOrientation(LinearLayout.HORIZONTAL);
        carril.setBackground(fondo(INERTE, 5, 0));
        View relleno = new View(this);
        // Color thresholds: 80 and above green, 70 to 79 orange, below 70 red.
        int colorTramo = porcentaje >= 80 ? VERDE
                : porcentaje >= 70 ? AVISO : ALTO;
        relleno.setBackground(fondo(colorTramo, 5, 0));
        carril.addView(relleno, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(porcentaje, 1)));
        View vacio = new View(this);
        carril.addView(vacio, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(100 - porcentaje, 0.01f)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        lp.topMargin = dp(10);
        carril.setLayoutParams(lp);
        return carril;
    }


    /**
     * Veredicto de la lectura por USB según los campos que entregó lockdownd:
     * OK, PARCIAL (solo ProductType) o FALLO.
     */
    static String[] dictamenUsb(Map<String, String> datos) {
        // The checks run in order. Serial plus IMEI gives OK "carga y datos"; a serial alone still
        // gives OK; ProductType alone gives PARCIAL; anything less gives FALLO. The first element
        // is also stored in the record as "USB".
        if (datos.containsKey("SerialNumber")
                && datos.containsKey("InternationalMobileEquipmentIdentity")) {
            return new String[]{"OK", "Carga y datos correctos"};
        }
        if (datos.containsKey("SerialNumber")) {
            return new String[]{"OK", "Canal de datos correcto"};
        }
        if (datos.containsKey("ProductType")) {
            return new String[]{"PARCIAL", "Enumera pero no entrega datos: falta «Confiar», "
                    + "está bloqueado o en modo restringido USB"};
        }
        return new String[]{"FALLO", "Sin respuesta"};
    }

    /**
     * Checks the stored record, not fichaActual, because the link may be added to storage after
     * the screen was built.
     */
    private void refrescarCompartir() {
        if (compartirBtn == null) return;
        JSONObject guardada = fichaActual == null ? null : historial.buscar(fichaActual.optString("clave"));
        compartirBtn.setVisibility(guardada != null && !Ficha.enlace(guardada).isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Color según la descripción del informe IMEI, salvo que lo haya elegido el operador. */
    private void colorDesdeInforme(JSONObject campos) {
        if (campos == null || pintarFoto == null) return;
        if (coloresModelo.isEmpty() || origenColor.equals("elegido")) return;
        // Con dos referencias del catálogo de acuerdo, manda el catálogo.
        if (origenColor.equals("catalogo") && fuentesCatalogo >= 2) return;
        // Uses "Model Description", falling back to "Model"; with neither field, the photo is left
        // as it is.
        String descripcion = campos.optString("Model Description", campos.optString("Model", ""));
        if (descripcion.isEmpty()) return;
        // Lower-cases the text and turns every run of non-alphanumerics into a dash between outer
        // dashes. For example, "iPhone 13 Pro Sierra Blue" becomes "-iphone-13-pro-sierra-blue-".
        // A color matches only if it is written in that same lower-case dashed form.
        String normalizada = "-" + descripcion.toLowerCase(Locale.ROOT).replace("(product)red", "product-red")
                .replaceAll("[^a-z0-9]+", "-") + "-";
        String gana = null;
        // Gana el nombre de color más largo que aparezca en la descripción.
        for (String color : coloresModelo) {
            // The longest match wins. For example, if both "blue" and "sierra-blue" appear in the
            // description, "sierra-blue" is chosen.
            if (normalizada.contains("-" + color + "-") && (gana == null || color.length() > gana.length())) {
                gana = color;
            }
        }
        if (gana != null) {
            colorFoto[0] = gana;
            origenColor = "informe";
            pintarFoto.run();
            anotarColor(gana, "informe");
        }
    }

    /** Anota el color y su origen en la ficha del historial. */
    private void anotarColor(String color, String origen) {
        // Two separate writes, color and then origin. Each returns the updated record, and the
        // second uses the key of the record the first returned.
        if (fichaActual == null || color == null) return;
        try {
            String clave = fichaActual.optString("clave");
            JSONObject nueva = historial.anotar(clave, "color", color);
            if (nueva != null) fichaActual = nueva;
            nueva = historial.anotar(fichaActual.optString("clave"), "color_origen", origen);
            if (nueva != null) fichaActual = nueva;
        } catch (Exception ignorado) {
            // un fallo al anotar el color no afecta la lectura.
        }
    }

    /**
     * Foto del modelo en su color. El color se decide en cascada: el guardado en la ficha,
     * el del catálogo por número de pieza, el leído por USB o el elegido antes para ese número.
     * Tocar la foto cambia al siguiente color.
     */
    private void fotoColor(String nombre, String tipo, Map<String, String> d) {
        Fotos fotos = new Fotos(this);
        List<String> colores = fotos.colores(nombre);
        colorPendiente = null; // el color pendiente del equipo anterior no pasa a este
        // A model without photos adds no photo, no caption and no pending color, and the previous
        // phone's colors and repaint stop applying.
        if (colores.isEmpty()) { coloresModelo = colores; pintarFoto = null; return; }
        String usbColor = Fotos.colorDesdeUsb(tipo, d.get("DeviceEnclosureColor"),
                d.get("DeviceColor"));
        if (usbColor == null) {
            log("Color por USB: " + Fotos.sinMapear(tipo, d.get("DeviceEnclosureColor"),
                    d.get("DeviceColor")) + ".");
        }
        // La ficha ya guardada de este equipo puede traer un color anterior.
        String claveFicha = Historial.clave(new JSONObject(new HashMap<String, Object>(Map.of(
                "Serie", d.getOrDefault("SerialNumber", ""),
                "IMEI", d.getOrDefault("InternationalMobileEquipmentIdentity", "")))));
        // Looks up the earlier record by the same serial/IMEI key Historial uses for saved
        // records; an empty key skips the lookup.
        JSONObject previa = claveFicha.isEmpty() ? null : historial.buscar(claveFicha);
        // The part number plus region is the key under which a color chosen by hand is remembered
        // for later phones of the same number.
        String numero = d.containsKey("ModelNumber")
                ? d.get("ModelNumber") + d.getOrDefault("RegionInfo", "") : null;
        SharedPreferences memoria = getSharedPreferences("colores_por_pieza", MODE_PRIVATE);
        String porPieza = numero == null ? null : memoria.getString(numero, null);
        // Un color recordado que ya no existe para este modelo se ignora.
        if (porPieza != null && !colores.contains(porPieza)) porPieza = null;
        Catalogo.cargar(this);
        Catalogo.Pieza piezaCatalogo = Catalogo.pieza(d.get("ModelNumber"), tipo);
        String porCatalogo = piezaCatalogo != null && !piezaCatalogo.color().isEmpty()
                ? piezaCatalogo.color() : null;
        // Taken from the catalog piece, or 0 when there is none; colorDesdeInforme() reads it
        // later.
        fuentesCatalogo = piezaCatalogo != null ? piezaCatalogo.fuentes : 0;
        String guardado = previa == null ? "" : previa.optString("color");
        // El color guardado se mantiene salvo que el catálogo lo contradiga con dos fuentes
        // y no lo haya elegido el operador.
        boolean guardadoElegido = !guardado.isEmpty()
                && (porCatalogo == null || fuentesCatalogo < 2
                || "elegido".equals(previa.optString("color_origen")));
        // When the saved color equals the catalog color, the origin is reported as the catalog
        // rather than as a kept color.
        if (guardadoElegido && guardado.equals(porCatalogo)) guardadoElegido = false;
        // For example, saved "green" against catalog "blue" with 3 sources, not chosen by the
        // operator, gives "blue". With only 1 catalog source, "green" stays. Without a catalog
        // color, the USB color and then the remembered per-part color are used.
        String gana = guardadoElegido ? guardado : porCatalogo != null ? porCatalogo
                : usbColor != null ? usbColor
                : porPieza;
        colorFoto[0] = gana;
        origenColor = guardadoElegido ? ("elegido".equals(previa.optString("color_origen")) ? "elegido" : "guardado")
                : porCatalogo != null ? "catalogo" : usbColor != null ? "usb"
                : porPieza != null ? "pieza" : "";
        log(piezaCatalogo != null
                ? "Color por catálogo: " + piezaCatalogo.pn + " → " + piezaCatalogo.descripcion()
                    + (guardadoElegido ? "; se mantiene el guardado (" + guardado + ")." : ".")
                : d.containsKey("ModelNumber")
                    ? "Color por catálogo: " + d.get("ModelNumber")
                        + " no está en el catálogo (o no es un " + tipo + ")."
                    : "Color por catálogo: el iPhone no informa el número de pieza.");
        // Color a anotar en la ficha cuando se guarde.
        String origenPend = porCatalogo != null ? "catalogo" : usbColor != null ? "usb" : "pieza";
        String pendiente = porCatalogo != null ? porCatalogo : usbColor != null ? usbColor : porPieza;
        coloresModelo = colores;
        ImageView foto = new ImageView(this);
        foto.setAdjustViewBounds(true);
        foto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TextView etiqueta = texto("", 15, GRIS, true);
        etiqueta.setGravity(Gravity.CENTER);
        // Alias of colorFoto, so a color set later by colorDesdeInforme() shows up when this
        // runnable repaints.
        final String[] sel = colorFoto;
        Runnable pintar = () -> {
            Bitmap bitmap = fotos.foto(nombre, sel[0]);
            if (bitmap != null) foto.setImageBitmap(bitmap);
            String nota = origenColor.equals("catalogo") ? Idioma.t(" · por número de pieza")
                    : origenColor.equals("usb") ? Idioma.t(" · leído por USB")
                    : origenColor.equals("informe") ? Idioma.t(" · según el informe IMEI")
                    : Idioma.t(origenColor.equals("guardado") ? " · guardado"
                    : origenColor.equals("pieza") ? " · elegido antes para este número" : " · elegido");
            etiqueta.setText(sel[0] == null
                    ? Idioma.t("Color sin elegir · toca la foto")
                    : Fotos.nombreColor(sel[0]) + nota + Idioma.t(" · toca para cambiar"));
        };
        pintarFoto = pintar;
        pintar.run();
        foto.setOnClickListener(v -> {
            String actual = sel[0];
            // Cycles through the model's colors: from none to the first, and from the last back to
            // the first through the modulo. A current color not in the list gives indexOf −1,
            // which also lands on the first.
            sel[0] = colores.get(actual == null ? 0 : (colores.indexOf(actual) + 1) % colores.size());
            origenColor = "elegido";
            v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80).withEndAction(() -> {
                pintar.run();
                v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
            }).start();
            // El color elegido se guarda en la ficha y se recuerda para este número de pieza.
            anotarColor(sel[0], "elegido");
            // Remembered under the part number, so the next phone with the same number starts with
            // this color as porPieza.
            if (numero != null) memoria.edit().putString(numero, sel[0]).apply();
        });
        LinearLayout.LayoutParams lpFoto = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190));
        lpFoto.topMargin = dp(8);
        resultado.addView(foto, lpFoto);
        resultado.addView(etiqueta);
        if (pendiente != null && !guardadoElegido && !pendiente.equals(guardado)) {
            colorPendiente = pendiente;
            origenPendiente = origenPend;
        }
    }

    /**
     * Pinta el resultado del diagnóstico: MDM, conteo de reparaciones e incidencias, piezas y,
     * en Avanzada, modelo y placa, batería y almacenamiento. Después lo anota en la ficha y
     * lo envía en segundo plano.
     */
    private void pintarDiagnostico(Diagnostico.Resultado diagnostico) {
        // Runs on the main thread. It repaints MDM first, then adds the ad line unless the account
        // has no ads, and returns early when the diagnostic card is gone.
        pintarMdm(diagnostico.mdmEstado(), diagnostico.organizacion, diagnostico.supervisado,
                diagnostico.perfiles);
        if (!cuenta.sinAnuncios()) {
            lineaSaas = PubliUi.linea(this);
            resultado.addView(lineaSaas);
        }
        PubliUi.alTerminarLectura(this, cuenta.sinAnuncios());
        if (tarjetaDiag == null) return;
        tarjetaDiag.removeAllViews();
        LinearLayout d = tarjetaDiag;
        d.addView(texto(Idioma.t("DIAGNÓSTICO"), 13, TINTA, true));
        int totalRep = diagnostico.reparaciones(), totalInc = diagnostico.incidencias();
        // When the repair report was not read, the header says so in red instead of showing
        // counts, so an empty result is never shown as clean.
        TextView cabeza = diagnostico.informeLeido
                ? texto(totalRep + Idioma.t(totalRep == 1 ? " reparación declarada · " : " reparaciones declaradas · ")
                        + totalInc + Idioma.t(totalInc == 1 ? " pieza con incidencias" : " piezas con incidencias"),
                        18, totalRep + totalInc > 0 ? ALTO : TINTA, true)
                : texto(Idioma.t("Informe de reparaciones no leído"), 18, ALTO, true);
        cabeza.setPadding(0, dp(4), 0, 0);
        d.addView(cabeza);
        TextView leyenda = texto(
                diagnostico.informeLeido
                        ? Idioma.t("Informe de reparaciones de Apple por USB. La falta de avisos no certifica originalidad.")
                        : Idioma.t("El iPhone no entregó el informe de reparaciones de Apple: no se sabe si hay piezas reparadas o con incidencias. Vuelve a leerlo."),
                13, GRIS, false);
        d.addView(leyenda);
        String textoMdm = diagnostico.textoMdm();
        TextView mdm = texto(Idioma.t("MDM: ") + Idioma.t(textoMdm), 13, GRIS, false);
        mdm.setPadding(0, dp(10), 0, 0);
        d.addView(mdm);
        d.addView(texto(Idioma.t("Supervisión: ")
                + (diagnostico.supervisado == null ? Idioma.t("no determinada")
                : diagnostico.supervisado ? Idioma.t("sí") : "no")
                + Idioma.t(" · Perfiles: ") + (diagnostico.perfiles != null ? diagnostico.perfiles : Idioma.t("no determinados")), 13, GRIS, false));
        // Las secciones de piezas van dentro de la tarjeta de diagnóstico.
        destino = d;
        seccion(Idioma.t("Piezas"), diagnostico.informeLeido
                ? diagnostico.piezas.size() + Idioma.t(" revisadas")
                + (totalInc > 0 ? " · " + totalInc + Idioma.t(" con incidencia") : "")
                : Idioma.t("Informe de reparaciones no leído"));
        // Each part gets a state row, and its evidence follows as indented rows built from the
        // second and third entries of each array.
        for (Diagnostico.Pieza pieza : diagnostico.piezas.values()) {
            String estadoPieza = Idioma.t(
                    !diagnostico.informeLeido ? "Informe no leído"
                            : pieza.reparacionDeclarada ? "Reparación declarada"
                                    : "Cambio no determinado")
                    + (pieza.incidencia() ? Idioma.t(" · Incidencia") : "")
                    + (pieza.identidadLeida ? Idioma.t(" · Identidad leída") : "");
            fila(Idioma.t(pieza.nombre), estadoPieza);
            for (String[] det : pieza.evidencias) {
                fila("   " + det[1], Idioma.t(det[2]));
            }
        }
        haciaAvanzada = true;
        seccion(Idioma.t("Modelo y placa"),
                diagnostico.modeloRegulatorio != null ? diagnostico.modeloRegulatorio : Idioma.t("No determinado"));
        fila(Idioma.t("Modelo regulatorio"),
                diagnostico.modeloRegulatorio != null ? diagnostico.modeloRegulatorio : Idioma.t("No determinado"));
        fila(Idioma.t("Fecha estimada de la placa"),
                diagnostico.fechaPlaca != null ? diagnostico.fechaPlaca : Idioma.t("No determinada"));
        seccion(Idioma.t("Batería · lecturas y estimaciones"),
                diagnostico.bateria.containsKey("temperatura_c") ? diagnostico.bateria.get("temperatura_c")[1] : null);
        for (String[] dato : diagnostico.bateria.values()) {
            fila(Idioma.t(dato[0]), dato[1]);
        }
        seccion(Idioma.t("Almacenamiento · datos USB"),
                diagnostico.almacenamiento.containsKey("fabricante_nand")
                        ? diagnostico.almacenamiento.get("fabricante_nand")[1] : null);
        for (String[] dato : diagnostico.almacenamiento.values()) {
            fila(Idioma.t(dato[0]), dato[1]);
        }
        haciaAvanzada = false;
        destino = null;
        if (!diagnostico.fallidas.isEmpty()) {
            TextView fallas = texto(Idioma.t("Sin datos: ") + String.join(" · ",
                    diagnostico.fallidas.stream().map(Idioma::t).collect(Collectors.toList())),
                    13, GRIS, false);
            fallas.setPadding(0, dp(8), 0, 0);
            d.addView(fallas);
        }
        d.setAlpha(0f);
        d.animate().alpha(1f).setDuration(300).start();
        // Written only when this reading produced a record. Each diagnostic gets a new review key
        // and timestamp.
        if (fichaActual != null) {
            try {
                JSONObject diag = new JSONObject()
                        .put("reparaciones", totalRep)
                        .put("incidencias", totalInc)
                        .put("mdm", textoMdm)
                        .put("fecha", Historial.ahora())
                        .put("informe_reparaciones", diagnostico.informeLeido);
                if (diagnostico.modeloRegulatorio != null) diag.put("modelo_regulatorio", diagnostico.modeloRegulatorio);
                if (diagnostico.supervisado != null) diag.put("supervisado", diagnostico.supervisado.booleanValue());
                diag.put("mdm_estado", diagnostico.mdmEstado());
                if (diagnostico.organizacion != null) diag.put("mdm_org", diagnostico.organizacion);
                if (diagnostico.perfiles != null) diag.put("perfiles", diagnostico.perfiles.intValue());
                if (diagnostico.fechaPlaca != null) diag.put("fecha_placa", diagnostico.fechaPlaca);
                JSONArray piezasJson = new JSONArray();
                for (Diagnostico.Pieza p : diagnostico.piezas.values()) {
                    piezasJson.put(new JSONObject()
                            .put("id", p.id).put("nombre", p.nombre)
                            .put("reparacion", p.reparacionDeclarada)
                            .put("incidencia", p.incidencia()));
                }
                diag.put("piezas", piezasJson);
                diag.put("review_key", Lectura.nuevaClave());
                diag.put("reviewed_at", Lectura.ahoraUtc());
                // The record is annotated before the thread starts, so the thread's lookup already
                // sees the diagnostic.
                historial.anotar(fichaActual.optString("clave"), "diagnostico", diag);
                // Envío de la lectura en segundo plano.
                String claveDiag = fichaActual.optString("clave");
                // Sends the latest stored copy, reloaded by key, rather than the object held on
                // screen.
                new Thread(() -> {
                    JSONObject actualizada = historial.buscar(claveDiag);
                    if (actualizada != null) Alta.enviarLectura(cuenta, historial, actualizada);
                }, "lectura-saas").start();
            } catch (Exception e) {
                log("Historial (diagnóstico): " + e);
            }
        }
    }

    /**
     * Tarjeta de gestión remota (MDM): "no", "si", "no_leido", "revisar" o leyendo.
     * No leído no se presenta como libre.
     */
    private void pintarMdm(String estado, String org, Boolean supervisado, Integer perfiles) {
        // The state string selects colors and texts, and anything unrecognized shows the grey
        // "leyendo…" card. For "revisar" the detail is joined from its parts; for example,
        // supervised with 2 profiles and no organization gives "Supervisado · 2 perfiles
        // instalados" followed by the advice.
        if (tarjetaMdm == null) return;
        tarjetaMdm.removeAllViews();
        int colorFondo, colorTexto;  String titulo, detalle;
        switch (estado) {
            case "no" -> { colorFondo = VERDE; colorTexto = TINTA;
                titulo = Idioma.t("MDM: NO");
                detalle = Idioma.t("Sin gestión remota, supervisión ni perfiles."); }
            case "si" -> { colorFondo = ALTO; colorTexto = PAPEL;
                titulo = Idioma.t("MDM: SÍ");
                detalle = (org != null ? Idioma.t("Gestionado por ") + org + ". " : "")
                        + Idioma.t("Está inscrito en la gestión remota de una empresa: puede bloquearse o borrarse a distancia."); }
            case "no_leido" -> { colorFondo = LINEA; colorTexto = TINTA;
                titulo = Idioma.t("MDM: NO SE PUDO LEER");
                detalle = Idioma.t("No significa que esté libre. Vuelve a leerlo antes de comprar."); }
            case "revisar" -> { colorFondo = AVISO; colorTexto = PAPEL;
                titulo = Idioma.t("MDM: REVISAR");
                String partes = (Boolean.TRUE.equals(supervisado) ? Idioma.t("Supervisado") : "")
                        + (Boolean.TRUE.equals(supervisado) && perfiles != null && perfiles > 0 ? " · " : "")
                        + (perfiles != null && perfiles > 0
                                ? perfiles + Idioma.t(perfiles == 1 ? " perfil instalado" : " perfiles instalados") : "")
                        + (org != null ? " · " + org : "");
                detalle = partes + Idioma.t(". No se confirma la inscripción: revísalo en Ajustes."); }
            default -> { colorFondo = LINEA; colorTexto = TINTA;
                titulo = Idioma.t("MDM: leyendo…");
                detalle = Idioma.t("Gestión remota de empresa."); }
        }
        tarjetaMdm.setBackground(fondo(colorFondo, 14, 0));
        tarjetaMdm.addView(texto(Idioma.t("GESTIÓN REMOTA (MDM)"), 11, colorTexto, true));
        TextView tituloVista = texto(titulo, 22, colorTexto, true); tituloVista.setPadding(0, dp(2), 0, 0);
        tarjetaMdm.addView(tituloVista);
        TextView detalleVista = texto(detalle, 13, colorTexto, false); detalleVista.setPadding(0, dp(4), 0, 0);
        tarjetaMdm.addView(detalleVista);
    }

    /** Abre una sección colapsable: barra de título y cuerpo oculto donde van las filas. */
    private void seccion(String titulo, String resumen) {
        // In Avanzada mode it only opens the Avanzada section and keeps its handle for fila().
        // Otherwise the new body becomes `grupo`, where the following rows land.
        if (haciaAvanzada) { avz = Avanzada.seccion(titulo, resumen); return; }
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setPadding(dp(16), dp(14), dp(16), dp(14));
        barra.setBackground(fondo(PAPEL, 12, LINEA));

        LinearLayout textos = new LinearLayout(this);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.addView(texto(titulo, 18, TINTA, true));
        if (resumen != null && !resumen.isEmpty()) {
            textos.addView(texto(resumen, 15, GRIS, false));
        }
        barra.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView flecha = texto("▼", 18, TINTA, true);
        barra.addView(flecha);
        LinearLayout.LayoutParams lpBarra = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBarra.topMargin = dp(12);
        (destino == null ? resultado : destino).addView(barra, lpBarra);

        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(dp(16), dp(2), dp(16), dp(6));
        cuerpo.setVisibility(View.GONE);
        (destino == null ? resultado : destino).addView(cuerpo);
        grupo = cuerpo;

        // A one-element array gives each section its own open flag that the click lambda can
        // change.
        boolean[] abierto = {false};
        barra.setOnClickListener(v -> {
            abierto[0] = !abierto[0];
            // Se anula cualquier animación de entrada a medias antes de mostrar u ocultar.
            cuerpo.animate().cancel();
            cuerpo.setAlpha(1f);
            cuerpo.setTranslationY(0f);
            cuerpo.setVisibility(abierto[0] ? View.VISIBLE : View.GONE);
            flecha.setText(abierto[0] ? "▲" : "▼");
        });
    }

    private void fila(String etiqueta, String valor) {
        // Rows follow the same routing as the last seccion() call, so a row must come after the
        // section it belongs to.
        if (haciaAvanzada) { Avanzada.fila(avz, etiqueta, valor); return; }
        filaEn(grupo, etiqueta, valor);
    }

    private void filaEn(LinearLayout aDonde, String etiqueta, String valor) {
        // Null or empty values and a missing container add nothing; the row look lives in
        // Estilo.fila so every screen draws the same rows.
        Estilo.fila(this, aDonde, etiqueta, valor);
    }

    private void refrescarCuenta() {
        // Everything is posted, so the logout thread in confirmarSalir() can call this directly.
        ui.post(() -> {
            // Sin anuncios: se retira la línea de publicidad del resultado abierto.
            if (cuenta.sinAnuncios()) {
                if (lineaSaas != null && lineaSaas.getParent() instanceof ViewGroup) {
                    ((ViewGroup) lineaSaas.getParent()).removeView(lineaSaas);
                }
                lineaSaas = null;
                PubliUi.cerrarVentana(false);
                refrescarPubli();
            }
            boolean ocupado = iniciandoSesion || Vinculacion.enCurso();
            pintarCuentaVista();
            // Salir solo con sesión y sin una vinculación en curso.
            int vis = cuenta.conSesion() && !ocupado ? View.VISIBLE : View.GONE;
            botonSalir.setVisibility(vis);
            separadorSalir.setVisibility(vis);
            String nombre = cuenta.conSesion() ? cuenta.nombre().trim() : "";
            // Shows the upper-cased first letter of the name, or an arrow when there is no session
            // or the name is empty.
            cuentaInicial.setText(nombre.isEmpty() ? "→" : nombre.substring(0, 1).toUpperCase(
                    Locale.ROOT));
            // La tarjeta IMEI sin estado propio se repinta según la sesión.
            if (tarjetaImei != null && !consultandoEste() && tarjetaImei.getTag() == null) {
                pintarImeiInicial();
            }
        });
    }

    /** Fila de cuenta: código de vinculación en curso, nombre y saldo, o invitación a iniciar sesión. */
    private void pintarCuentaVista() {
        // Touches views directly, so it must run on the main thread; background callers post it.
        boolean ocupado = iniciandoSesion || Vinculacion.enCurso();
        String codigo = Vinculacion.codigo();
        String linea = null;
        if (ocupado) {
            cuentaVista.setText(codigo != null
                    ? Idioma.f("Código %s · esperando autorización…", codigo)
                    : Idioma.t("Esperando autorización en el navegador…"));
        } else if (cuenta.conSesion()) {
            linea = SaldoUi.linea(cuenta);
            cuentaVista.setText(linea != null ? cuenta.nombre() + "\n" + linea : cuenta.nombre());
        } else {
            cuentaVista.setText(
                    Idioma.t("Iniciar sesión con tu cuenta del SaaS"));
        }
        // Two lines only when a balance line exists.
        cuentaVista.setMaxLines(linea != null ? 2 : 1);
    }

    /**
     * Returns the part of the account name before " · ", for example "Store · Branch" gives
     * "Store". A separator at position 0 leaves the whole name.
     */
    private String negocio() {
        String completo = cuenta.nombre();
        int corte = completo.indexOf(" · ");
        return corte > 0 ? completo.substring(0, corte) : completo;
    }

    private void mostrarCuenta() {
        String linea = SaldoUi.linea(cuenta);
        AlertDialog.Builder dialogo = Dialogos.nuevo(this)
                .setTitle(cuenta.nombre())
                .setMessage(Idioma.t("Sesión de la cuenta abierta en este teléfono. "
                        + "Se usa para el chequeo IMEI, el historial de la cuenta y el alta de equipos en el inventario.")
                        + (linea == null ? "" : "\n\n" + linea))
                .setPositiveButton(Idioma.t("Cerrar"), null);
        // El botón de recarga solo aparece si la cuenta lo ofrece.
        if (cuenta.saldoVista().hayBoton()) {
            // Shown only when the account's balance view offers a recharge button.
            dialogo.setNeutralButton(Idioma.t("Recargar créditos"),
                    (d, w) -> SaldoUi.abrir(this, cuenta));
        }
        dialogo.show();
    }

    private void confirmarSalir() {
        // «Cancelar» takes the positive slot and focus, so logging out needs the negative button.
        // The logout itself runs on a background thread.
        AlertDialog dialogo = Dialogos.nuevo(this)
                .setTitle(Idioma.t("¿Cerrar la sesión de ") + negocio() + "?")
                .setMessage(Idioma.t("Tendrás que volver a vincular la cuenta para sincronizar el "
                        + "historial y dar de alta equipos."))
                .setPositiveButton(Idioma.t("Cancelar"), null)
                .setNegativeButton(Idioma.t("Salir"), (d, w) -> new Thread(() -> {
                    cuenta.salir();
                    refrescarCuenta();
                }).start())
                .create();
        dialogo.setOnShowListener(d -> {
            // El foco arranca en «Cancelar»; «Salir» va en rojo.
            Button cancelar = dialogo.getButton(AlertDialog.BUTTON_POSITIVE);
            cancelar.setFocusable(true);
            cancelar.requestFocus();
            dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ALTO);
        });
        dialogo.show();
    }

    private void iniciarSesion() {
        // Una vinculación ya en curso se retoma en vez de empezar otra.
        if (Vinculacion.enCurso() && !iniciandoSesion) {
            Vinculacion.alVolver(this);
            refrescarCuenta();
            return;
        }
        if (iniciandoSesion) return;
        iniciandoSesion = true;
        refrescarCuenta();
        log("Vinculación de la cuenta iniciada.");
        Vinculacion.empezar(this, cuenta, new Vinculacion.Oyente() {
            @Override
            public void codigo(String codigoCorto) {
                refrescarCuenta();
            }

            @Override
            public void fin(Vinculacion.Fin fin) {
                iniciandoSesion = false;
                log(fin == Vinculacion.Fin.OK
                        ? "Sesión iniciada."
                        : "Vinculación terminada sin sesión: " + fin + ".");
                if (fin == Vinculacion.Fin.OK) {
                    refrescarCuenta();
                    // Con sesión, se reenvían las lecturas pendientes.
                    new Thread(() -> Alta.reintentarLecturas(cuenta, historial), "lecturas-pendientes").start();
                } else if (fin == Vinculacion.Fin.CANCELADO) {
                    refrescarCuenta();
                } else if (fin == Vinculacion.Fin.CADUCO) {
                    cuentaVista.setText(Idioma.t("La autorización caducó. Toca para volver a iniciar sesión."));
                } else if (fin == Vinculacion.Fin.RECHAZADO) {
                    cuentaVista.setText(Idioma.t("La vinculación no se completó. Toca para empezar de nuevo."));
                } else {
                    cuentaVista.setText(Idioma.t("No se pudo iniciar sesión. Toca para reintentar."));
                }
            }
        });
    }

    private void cabeceraImei() {
        // Every repaint of the IMEI card starts from its header, which clears the old state.
        tarjetaImei.removeAllViews();
        tarjetaImei.addView(texto(Idioma.t("CHEQUEO DE IMEI"), 13, TINTA, true));
        tarjetaImei.addView(texto(Idioma.t("Liberado, robo/perdido, financiamiento"), 15, GRIS, false));
    }

    private Button botonImei(String etiqueta, View.OnClickListener alClic) {
        Button boton = new Button(this);
        boton.setText(etiqueta);
        boton.setAllCaps(false);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        boton.setTypeface(Typeface.DEFAULT_BOLD);
        boton.setTextColor(TINTA);
        boton.setBackground(fondo(VERDE, 12, 0));
        boton.setStateListAnimator(null);
        boton.setOnClickListener(alClic);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        lp.topMargin = dp(12);
        boton.setLayoutParams(lp);
        return boton;
    }

    private void mensajeImei(String texto, int color) {
        TextView salida = texto(texto, 16, color, false);
        salida.setPadding(0, dp(10), 0, 0);
        tarjetaImei.addView(salida);
    }

    /** Estado inicial de la tarjeta IMEI tras leer: consultar si hay sesión, o iniciarla. */
    private void pintarImeiInicial() {
        if (tarjetaImei == null) return;
        // Clears the tag so refrescarCuenta() can repaint this card when the session changes.
        tarjetaImei.setTag(null);
        cabeceraImei();
        if (imeiLeido == null) {
            mensajeImei(Idioma.t("Este iPhone no dio IMEI."), GRIS);
            return;
        }
        if (!cuenta.conSesion()) {
            mensajeImei(Idioma.t("Necesitas una cuenta. Leer el iPhone es gratis y no la pide; "
                            + "el chequeo de IMEI se paga con los créditos de una cuenta."),
                    TINTA);
            tarjetaImei.addView(botonImei(Idioma.t("INICIAR SESIÓN"), v -> iniciarSesion()));
            return;
        }
        mensajeImei(Idioma.t("Primero se mira si tu cuenta ya tiene el informe. No se cobra nada sin confirmar."),
                TINTA);
        tarjetaImei.addView(botonImei(Idioma.t("CONSULTAR IMEI"), v -> cotizarImei()));
    }

    /** Agrega el equipo leído a la lista de Recepción; si ya estaba, recuerda su fila. */
    private void recibirEnLote(String nombre) {
        Recepcion.Alta alta;
        try {
            // A runtime error from the Recepción only logs; the reading continues.
            alta = RecepcionServicio.motor(this).agregar(fichaActual.optString("clave"), imeiLeido, nombre);
        } catch (RuntimeException e) {
            log("Recepción: " + e);
            return;
        }
        // A phone already on the list keeps its row id, which the worker's finally uses to open
        // that row.
        if (!alta.nueva) {
            duplicadoId = alta.fila.optString("id");
            log("Recepción: este equipo ya estaba en la lista; no se lanza otro chequeo.");
        }
        if (cuenta.conSesion() && tarjetaImei != null && imeiLeido != null) {
            // The tag "lote" protects this card from refrescarCuenta()'s repaint.
            tarjetaImei.setTag("lote");
            cabeceraImei();
            mensajeImei(Idioma.t("Este equipo está en la lista de Recepción. Allí decides si lo chequeas."), TINTA);
            tarjetaImei.addView(botonImei(Idioma.t("VER LA LISTA"),
                    v -> startActivity(new Intent(this, PantallaRecepcion.class) // solo se resalta si ya estaba
                            .putExtra("resaltar", alta.nueva ? null : Ficha.identificadorLimpio(imeiLeido)))));
        }
        refrescarRecepcion();
    }

    /** Muestra el estado de la Recepción en su acceso. */
    private void refrescarRecepcion() {
        if (atajoRecepcion == null) return;
        if (!RecepcionServicio.activa(this)) {
            atajoRecepcion.setText(Idioma.t("Recepción en lote"));
            return;
        }
        // The counts are shown as in progress, ready and to review; the last is omitted when it is
        // zero.
        int[] c = RecepcionServicio.motor(this).conteo();
        atajoRecepcion.setText(Idioma.t("Recepción encendida · ") + c[0] + Idioma.t(" en curso · ")
                + c[1] + Idioma.t(" listos")
                + (c[2] > 0 ? " · " + c[2] + Idioma.t(" por revisar") : ""));
    }

    private void imeiError(Exception e, String amable, Pedido pedido) {
        // Code and status come only from a Cuenta.Fallo; other exceptions use the friendly
        // message. Precedence is 401, then 403, then no_credits, then price_changed.
        String codigo = e instanceof Cuenta.Fallo ? ((Cuenta.Fallo) e).codigo() : "";
        int status = e instanceof Cuenta.Fallo ? ((Cuenta.Fallo) e).status : 0;
        log("Chequeo IMEI: " + e + " " + codigo);
        String mensaje = amable;
        if (status == 401) mensaje = Idioma.t("La sesión caducó. Vuelve a iniciar sesión.");
        else if (status == 403) mensaje = Idioma.t("Tu cuenta no tiene permiso para consultar IMEI.");
        else if (codigo.equals("no_credits"))
            mensaje = Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web).");
        else if (codigo.equals("price_changed")) mensaje = Idioma.t("El precio cambió. Vuelve a consultar.");
        final boolean sinSaldo = codigo.equals("no_credits");
        final String textoFinal = mensaje;
        ui.post(() -> {
            // The card is repainted only if the same phone is still on screen; the account row is
            // refreshed either way.
            if (esDe(pedido)) {
                tarjetaImei.setTag(null);
                cabeceraImei();
                mensajeImei(textoFinal, ALTO);
                if (sinSaldo) botonRecargar();
                // Sin sesión, el botón vuelve a pedirla.
                String etiqueta = cuenta.conSesion() ? Idioma.t("VOLVER A CONSULTAR") : Idioma.t("INICIAR SESIÓN");
                tarjetaImei.addView(botonImei(etiqueta,
                        v -> { if (cuenta.conSesion()) cotizarImei(); else iniciarSesion(); }));
            }
            refrescarCuenta();
        });
    }

    /** Botón de recarga de créditos, solo si la cuenta lo ofrece. */
    private void botonRecargar() {
        if (cuenta.saldoVista().hayBoton()) tarjetaImei.addView(
                botonImei(Idioma.t("Recargar créditos"), v -> SaldoUi.abrir(this, cuenta)));
    }

    private void imeiOcupado(String texto, Pedido pedido) {
        ui.post(() -> {
            if (esDe(pedido)) {
                // The tag "ocupado" keeps refrescarCuenta() from replacing the progress message.
                tarjetaImei.setTag("ocupado");
                cabeceraImei();
                mensajeImei(texto, TINTA);
            }
        });
    }

    /** Un pedido lleva el IMEI y la clave de su ficha en el historial (o null). */
    private static final class Pedido {
        final String imei;
        final String clave;
        Pedido(String imei, String clave) { this.imei = imei; this.clave = clave; }
    }

    /**
     * Ata el pedido a la ficha en pantalla solo si es de ese mismo IMEI; si no, el resultado
     * no se anota en el historial.
     */
    private Pedido nuevoPedido(String imei) {
        // The record is tied to the query only when it belongs to this IMEI. A null key later
        // skips the history writes.
        String clave = fichaActual != null && Ficha.esDelImei(fichaActual, imei)
                ? fichaActual.optString("clave") : null;
        if (clave == null || clave.isEmpty()) {
            clave = null;
            log("Chequeo IMEI: la ficha en pantalla no es de este IMEI; el resultado no se anota en el historial.");
        }
        return new Pedido(imei, clave);
    }

    /** ¿El pedido es del equipo que sigue en pantalla? */
    private boolean esDe(Pedido pedido) {
        // Compares normalized identifiers, so formatting differences between the two IMEIs do not
        // matter.
        return tarjetaImei != null && imeiLeido != null
                && Ficha.identificadorLimpio(imeiLeido).equals(Ficha.identificadorLimpio(pedido.imei));
    }

    /** ¿El IMEI en pantalla tiene una consulta en vuelo? */
    private boolean consultandoEste() {
        return imeiLeido != null
                && consultando.contains(Ficha.identificadorLimpio(imeiLeido));
    }

    /**
     * The in-flight set works as the lock: a second call for the same IMEI only shows "Consulta en
     * curso". The finally removes the IMEI even when the query fails.
     */
    private void cotizarImei() {
        if (imeiLeido == null) return;
        Pedido pedido = nuevoPedido(imeiLeido);
        final String id = Ficha.identificadorLimpio(pedido.imei);
        if (!consultando.add(id)) {
            imeiOcupado(Idioma.t("Consulta en curso") + "…", pedido);
            return;
        }
        imeiOcupado(Idioma.t("Consultando tu cuenta…"), pedido);
        new Thread(() -> {
            try {
                atenderRespuesta(cuenta.cotizar(pedido.imei), pedido);
            } catch (Exception e) {
                imeiError(e, Idioma.t("No se pudo conectar con tu cuenta. No se hizo ninguna compra."), pedido);
            } finally {
                consultando.remove(id);
            }
        }, "cotizar").start();
    }

    /** Compra del informe tras la confirmación del operador. */
    private void comprarImei(String imei, String price) {
        // The lock is taken before anything else, so a repeated confirm tap is silently ignored
        // while the purchase is running.
        final String id = Ficha.identificadorLimpio(imei);
        if (!consultando.add(id)) return;
        Pedido pedido = nuevoPedido(imei);
        imeiOcupado(Idioma.t("Comprando la consulta con los créditos de tu cuenta…"), pedido);
        new Thread(() -> {
            // chequeoIniciado and chequeoTerminado bracket the purchase for this record, whether
            // it succeeds or fails.
            Ficha.chequeoIniciado(pedido.clave);
            try {
                atenderRespuesta(cuenta.consultar(pedido.imei, price), pedido);
            } catch (Exception e) {
                // Un fallo después de comprar puede haberse cobrado: no se afirma lo contrario.
                imeiError(e, Idioma.t("No se pudo completar. Si se cobró, el resultado aparecerá en el historial de tu cuenta."), pedido);
            } finally {
                Ficha.chequeoTerminado(pedido.clave);
                consultando.remove(id);
            }
        }, "consultar").start();
    }

    /** Con la Recepción encendida, le avisa que este IMEI ya tiene informe. */
    private void sincronizarRecepcion(String imei) {
        if (!RecepcionServicio.activa(this)) return;
        try {
            RecepcionServicio.motor(this).sincronizar(imei);
        } catch (RuntimeException e) {
            log("Recepción: " + e);
        }
    }

    /** Atiende la respuesta del servidor: informe, pedido en curso o precio a confirmar. */
    private void atenderRespuesta(JSONObject r, Pedido pedido) throws Exception {
        // Handles three reply shapes: a ready report, a pending order to poll, or a price to
        // confirm.
        final String imei = pedido.imei;
        ui.post(this::pintarCuentaVista); // el saldo puede haber cambiado
        JSONObject informe = r.optJSONObject("informe");
        if (informe != null) {
            anotarInforme(pedido, informe);
            Ficha.chequeoResuelto(pedido.clave);
            sincronizarRecepcion(pedido.imei);
            ui.post(() -> { if (esDe(pedido)) mostrarInforme(informe, r.optBoolean("guardado")); });
            return;
        }
        if (r.optBoolean("pendiente")) {
            long oid = r.optLong("order_id", 0);
            Ficha.chequeoIniciado(pedido.clave);
            // Se consulta cada 5 s, hasta 36 veces.
            for (int i = 0; i < 36 && oid > 0; i++) {
                try {
                    try {
                        imeiOcupado(Idioma.t("Consulta en curso")
                                + (r.optBoolean("en_cola") ? Idioma.t(" (en cola)") : "")
                                + "… " + (i * 5) + " s", pedido);
                        Thread.sleep(5000);
                        JSONObject informeNuevo = cuenta.estado(oid).optJSONObject("informe");
                        if (informeNuevo == null) continue;
                        anotarInforme(pedido, informeNuevo);
                        Ficha.chequeoResuelto(pedido.clave);
                        sincronizarRecepcion(pedido.imei);
                        ui.post(() -> { if (esDe(pedido)) mostrarInforme(informeNuevo, false); });
                    } catch (Exception e) {
                        Ficha.chequeoPendienteEnServidor(pedido.clave);
                        throw e;
                    }
                } catch (Throwable e) {
                    Ficha.chequeoTerminado(pedido.clave);
                    throw e;
                }
                Ficha.chequeoTerminado(pedido.clave);
                return;
            }
            Ficha.chequeoTerminado(pedido.clave);
            Ficha.chequeoPendienteEnServidor(pedido.clave);
            ui.post(() -> {
                if (!esDe(pedido)) return;
                tarjetaImei.setTag(null);
                cabeceraImei();
                mensajeImei(Idioma.t("Sigue en curso. El resultado aparecerá en el historial de tu cuenta."), TINTA);
                tarjetaImei.addView(botonImei(Idioma.t("VOLVER A MIRAR"), v -> cotizarImei()));
            });
            return;
        }
        // Sin precio no hay compra que ofrecer.
        if (!r.has("precio")) {
            throw new Cuenta.Fallo(0, r);
        }
        final double monto = r.optDouble("precio");
        final double saldo = r.optDouble("saldo", 0.0);
        final boolean servicio = r.optBoolean("disponible", true);
        final String montoTxt = String.format(Locale.ROOT, "%.2f", monto);
        ui.post(() -> {
            if (!esDe(pedido)) return;
            tarjetaImei.setTag("precio");
            cabeceraImei();
            TextView precio = texto(Idioma.t("Consulta $") + montoTxt
                    + Idioma.t("  ·  Saldo $") + String.format(Locale.ROOT, "%.2f", saldo), 22, TINTA, true);
            precio.setPadding(0, dp(10), 0, 0);
            tarjetaImei.addView(precio);
            if (!servicio) {
                mensajeImei(Idioma.t("El servicio no está disponible ahora."), ALTO);
            } else if (saldo + 1e-9 < monto) {
                mensajeImei(Idioma.t("Saldo insuficiente. Compra créditos en tu cuenta del SaaS (en la web)."), ALTO);
                botonRecargar();
            } else {
                mensajeImei(Idioma.t("Tu cuenta no tiene este informe. Se cobrará al confirmar."), GRIS);
                // The confirmation sends the price as formatted text, the same value that was
                // shown to the operator.
                tarjetaImei.addView(botonImei(Idioma.t("CONFIRMAR · $") + montoTxt,
                        v -> comprarImei(imei, montoTxt)));
            }
        });
    }

    /** Anota el informe en la ficha de ese equipo; un fallo local no tira el informe. */
    private void anotarInforme(Pedido pedido, JSONObject informe) throws Exception {
        // El informe debe ser del IMEI pedido.
        String imeiInforme = Ficha.identificadorLimpio(informe.optString("imei", ""));
        if (!imeiInforme.isEmpty() && !imeiInforme.equals(Ficha.identificadorLimpio(pedido.imei))) {
            throw new Exception("el informe no es del IMEI pedido");
        }
        if (pedido.clave == null) return;
        try {
            JSONObject resumen = Historial.resumenInforme(informe);
            JSONObject viva = historial.anotar(pedido.clave, "informe_imei", resumen);
            // The new record replaces fichaActual on the main thread, and only if the same record
            // is still on screen.
            if (viva != null) ui.post(() -> {
                if (fichaActual != null && pedido.clave.equals(fichaActual.optString("clave"))) {
                    fichaActual = viva;
                }
            });
        } catch (Exception e) {
            log("Historial (informe IMEI): " + e);
        }
    }

    private void mostrarInforme(JSONObject r, boolean guardado) {
        JSONObject camposSim = r.optJSONObject("campos");
        // The report can set the photo color and the SIM tile before the card text is drawn.
        colorDesdeInforme(camposSim);
        pintarSim(camposSim);
        tarjetaImei.setTag("informe");
        cabeceraImei();
        String fecha = r.optString("fecha", "");
        mensajeImei(Idioma.t(guardado ? "Informe guardado en tu cuenta (sin cobro)" : "Informe de tu cuenta")
                + (fecha.isEmpty() ? "" : " · " + fecha), GRIS);
        JSONObject campos = r.optJSONObject("campos");
        List<String[]> importantes = new ArrayList<>();
        List<String[]> resto = new ArrayList<>();
        if (campos != null) {
            // Splits the fields into important and other by name; the order within each group
            // follows the JSON object's key order.
            for (Iterator<String> it = campos.keys(); it.hasNext(); ) {
                String clave = it.next();
                Object valor = campos.opt(clave);
                String texto = valor == null ? "" : String.valueOf(valor);
                (CLAVE_IMPORTANTE.matcher(clave).matches() ? importantes : resto).add(new String[]{clave, texto});
            }
        }
        if (importantes.isEmpty() && resto.isEmpty()) {
            mensajeImei(Idioma.t("El informe no trae campos."), GRIS);
            return;
        }
        // Resumen visible y el informe completo plegado; primero los campos importantes.
        String textoResumen = Ficha.resumenInforme(camposSim);
        TextView resumen = texto(textoResumen.isEmpty() ? Idioma.t("Ver informe") : textoResumen, 17, TINTA, true);
        resumen.setPadding(0, dp(8), 0, 0);
        tarjetaImei.addView(resumen);
        TextView verMas = texto(Idioma.t("Ver informe completo ▸"), 15, GRIS, true);
        verMas.setPadding(0, dp(8), 0, dp(2));
        tarjetaImei.addView(verMas);
        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setVisibility(View.GONE);
        for (String[] par : importantes) filaEn(cuerpo, par[0], par[1]);
        for (String[] par : resto) filaEn(cuerpo, par[0], par[1]);
        tarjetaImei.addView(cuerpo);
        View.OnClickListener alternar = v -> {
            boolean expandir = cuerpo.getVisibility() != View.VISIBLE;
            cuerpo.setVisibility(expandir ? View.VISIBLE : View.GONE);
            verMas.setText(Idioma.t(expandir ? "Ocultar informe ▾" : "Ver informe completo ▸"));
            if (expandir) {
                cuerpo.setAlpha(0f);
                cuerpo.animate().alpha(1f).setDuration(220).start();
            }
        };
        verMas.setOnClickListener(alternar);
        resumen.setOnClickListener(alternar);
    }

    private static String sinPrefijo(String valor, String prefijo) {
        // Returns null for null, and the value unchanged when the prefix is absent.
        if (valor == null) return null;
        return valor.startsWith(prefijo) ? valor.substring(prefijo.length()) : valor;
    }

    private static String simEstado(String crudo) {
        if (crudo == null) return null;
        return switch (crudo) {
            case "kCTSIMSupportSIMStatusReady" -> Idioma.t("Lista");
            case "kCTSIMSupportSIMStatusPINLocked" -> Idioma.t("Bloqueada con PIN");
            case "kCTSIMSupportSIMStatusPUKLocked" -> Idioma.t("Bloqueada con PUK");
            case "kCTSIMSupportSIMStatusOperatorLocked" -> Idioma.t("Bloqueada por operador");
            case "kCTSIMSupportSIMStatusNotInserted" -> Idioma.t("Sin SIM");
            default -> sinPrefijo(crudo, "kCTSIMSupportSIMStatus"); // un estado desconocido se muestra crudo
        };
    }

    /** ECID en hexadecimal; si no es un número, se muestra tal cual. */
    private static String ecid(String crudo) {
        // For example, "255" becomes "0xFF". Text that is not a number is returned unchanged.
        if (crudo == null) return null;
        try {
            return "0x" + Long.toHexString(Long.parseLong(crudo.trim()))
                    .toUpperCase(Locale.ROOT);
        } catch (NumberFormatException e) {
            return crudo;
        }
    }

    /**
     * Ciclos y capacidades de la batería desde IOKit (IOPMPowerSource o, si no, AppleSmartBattery).
     */
    private Map<String, Integer> bateriaIoreg(String ruta, String[] entorno) throws Exception {
        // Tries IOPMPowerSource first and moves to AppleSmartBattery only when the first source
        // yielded none of the four keys.
        Map<String, Integer> salida = new HashMap<>();
        for (String fuente : new String[]{"IOPMPowerSource", "AppleSmartBattery"}) {
            String xml = ejecutar(ruta, entorno, 6, "ioregentry", fuente);
            for (String clave : new String[]{"CycleCount", "DesignCapacity", "AppleRawMaxCapacity", "NominalChargeCapacity"}
            ) {
                Matcher coincidencia = Pattern.compile(
                        "<key>" + clave + "</key>\\s*<integer>(\\d+)</integer>").matcher(xml);
                if (coincidencia.find()) salida.put(clave, Integer.parseInt(coincidencia.group(1)));
            }
            if (!salida.isEmpty()) break;
        }
        return salida;
    }

    /** Valor de una sola clave de ideviceinfo; vacío si hubo error o varias líneas. */
    private static String unaClave(String salida) {
        // Trims the answer; an "ERROR" start or more than one line counts as no value.
        String limpio = salida.trim();
        return limpio.isEmpty() || limpio.startsWith("ERROR") || limpio.contains("\n") ? "" : limpio;
    }

    private static String gigas(String texto) {
        // Decimal gigabytes, rounded; for example, 63 900 000 000 bytes gives "64 GB". Text that
        // is not a number is returned unchanged.
        try {
            long bytes = Long.parseLong(texto.trim());
            return Math.round(bytes / 1_000_000_000.0) + " GB";
        } catch (NumberFormatException e) {
            return texto;
        }
    }

    /** Traduce el país tras el último " - "; lo de antes queda igual. */
    static String regionVista(String region) {
        // Translates only what follows the last " - " at display time. For example, "ZP/A -
        // HongKong/Macao" keeps "ZP/A - " and translates the rest. Text without the separator is
        // returned unchanged.
        if (region == null) return null;
        int corte = region.lastIndexOf(" - ");
        if (corte < 0) return region;
        int cola = corte + 3;
        return region.substring(0, cola) + Idioma.t(region.substring(cola));
    }

    /** "LL/A" → "LL/A - USA" si el código está en la tabla. */
    private static String regionDeVenta(String region) {
        // The code is the part before the first "/", trimmed and upper-cased. For example, "ll/a"
        // gives "LL" and then "ll/a - USA", keeping the original text.
        String codigo = region.split("/")[0].trim().toUpperCase(Locale.ROOT);
        String pais = REGIONES.get(codigo);
        return pais != null ? region + " - " + pais : region;
    }

    private static String ejecutar(String ruta, String[] entorno, int segundos, String... args) throws Exception {
        // Checks for a cut before starting and again after finishing. Each environment entry must
        // contain "=". stderr is merged into the output, and enCurso lets cortar() kill the
        // process from another thread.
        if (abortar) throw new Abortado();
        List<String> linea = new ArrayList<>();
        linea.add(ruta);
        for (String arg : args) linea.add(arg);
        ProcessBuilder constructor = new ProcessBuilder(linea).redirectErrorStream(true);
        constructor.environment().clear();
        for (String valor : entorno) {
            int corte = valor.indexOf('=');
            constructor.environment().put(valor.substring(0, corte), valor.substring(corte + 1));
        }
        Process proceso = constructor.start();
        enCurso = proceso;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // La salida se drena en otro hilo para poder cortar por tiempo.
        Thread drenado = new Thread(() -> {
            try (InputStream flujo = proceso.getInputStream()) {
                byte[] bloque = new byte[8192];
                int leido;
                while ((leido = flujo.read(bloque)) > 0) salida.write(bloque, 0, leido);
            } catch (Exception ignorado) {
            }
        }, "salida-herramienta");
        drenado.start();
        // On timeout the process is killed and SIN_RESPUESTA is returned, even if some output had
        // arrived. The drain thread gets at most 1 s to finish.
        boolean termino = proceso.waitFor(segundos, TimeUnit.SECONDS);
        if (!termino) proceso.destroyForcibly();
        drenado.join(1000);
        enCurso = null;
        if (abortar) throw new Abortado();
        return termino ? new String(salida.toByteArray(), StandardCharsets.UTF_8) : SIN_RESPUESTA;
    }

    private String pedir(String titulo, String detalle, int color, int segundos, String ruta,
                         String[] entorno, String... args) throws Exception {
        // Shows the step, runs the tool, logs a timeout or a run over 3 s, and checks for a cut on
        // both sides.
        progreso(titulo, detalle, color);
        if (ruta == null) return ""; // solo muestra el estado
        long comienzo = SystemClock.elapsedRealtime();
        String salida = ejecutar(ruta, entorno, segundos, args);
        long real = SystemClock.elapsedRealtime() - comienzo;
        if (salida.equals(SIN_RESPUESTA)) {
            log(detalle + ": el iPhone no respondió en " + segundos + " s; se cortó y sigo.");
        } else if (real > 3000) {
            log(detalle + ": " + real + " ms.");
        }
        seguir();
        return salida;
    }

    private void progreso(String titulo, String detalle, int color) {
        // Checks for a cut first, then records the step so the clock can show its elapsed seconds.
        seguir();
        pasoTitulo = titulo;
        pasoDetalle = detalle;
        pasoColor = color;
        pasoDesde = SystemClock.elapsedRealtime();
        estado(titulo, detalle, color);
    }

    private long inicio;
    private static volatile Process enCurso;

    private void seguir() {
        // Throws when a cut was already requested, or when more than 45 s have passed since step 3
        // began; in the second case it first shows the failure through cortar().
        if (abortar) throw new Abortado();
        if (limiteDesde > 0 && SystemClock.elapsedRealtime() - limiteDesde > LIMITE_LECTURA_MS) {
            log("La lectura pasó de " + LIMITE_LECTURA_MS / 1000 + " s sin terminar; se corta.");
            cortar(Idioma.t("La lectura no avanza"), Idioma.t("Desconecta el iPhone, vuelve a conectarlo y toca LEER IPHONE."));
            throw new Abortado();
        }
    }

    private void cortar(String titulo, String detalle) {
        // Can run on the worker or the main thread. It raises the static flag, stops the clock's
        // repaint and kills the running tool, so the worker's next check throws Abortado.
        abortar = true;
        pasoTitulo = null; // que el reloj deje de repintar el estado
        Process proceso = enCurso;
        if (proceso != null) proceso.destroyForcibly();
        fallo(titulo, detalle);
    }

    private void comprobarDesconexion() {
        // After the 1.5 s wait an Apple device still present means the USB was only enumerated
        // again, so the reading goes on; otherwise the reading is cut and everything is released.
        if (!trabajando) return; // la lectura ya terminó
        for (UsbDevice dispositivo : usb.getDeviceList().values()) {
            if (dispositivo.getVendorId() == APPLE) {
                log("El iPhone sigue conectado (Android volvió a enumerar el USB); la lectura sigue.");
                return;
            }
        }
        log("iPhone desconectado durante la lectura.");
        cortar(Idioma.t("iPhone desconectado"), Idioma.t("Vuelve a conectarlo y toca LEER IPHONE."));
        parar();
    }

    private static byte[] leerTodo(InputStream flujo) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] bloque = new byte[8192];
        int leido;
        while ((leido = flujo.read(bloque)) > 0) salida.write(bloque, 0, leido);
        return salida.toByteArray();
    }

    private static String leerArchivo(File archivo) {
        // Keeps only the last 4000 characters; any read error returns a fixed note instead.
        try (InputStream flujo = new FileInputStream(archivo)) {
            String texto = new String(leerTodo(flujo), StandardCharsets.UTF_8);
            // Solo los últimos 4000 caracteres.
            if (texto.length() > 4000) texto = texto.substring(texto.length() - 4000);
            return texto;
        } catch (Exception e) {
            return "(sin registro de usbmuxd)";
        }
    }

    /**
     * Synchronized because both the main thread and the worker's finally call it. The owner flag
     * is read first, so Emparejamientos.alTerminar runs once per usbmuxd started here.
     */
    private synchronized void parar() {
        boolean dueno = duenoMux;
        if (pidUsbmuxd > 0) {
            Lanzador.detener(pidUsbmuxd);
            pidUsbmuxd = -1;
        }
        if (conexion != null) {
            conexion.close();
            conexion = null;
        }
        if (dueno) {
            duenoMux = false;
            Emparejamientos.alTerminar(getFilesDir());
        }
    }
}
