package cash.yourphone.revision.sinroot.poc;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Lector de código de barras con la cámara.
 *
 * Usa android.hardware.Camera + ZXing. Pide el permiso de cámara en tiempo de
 * ejecución si falta. Solo lee códigos lineales (Code-128/Code-39). Si falla, el
 * usuario siempre puede escribir el IMEI a mano.
 */
public class PantallaCamara extends android.app.Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    static final String EXTRA_IMEI = "imei";
    static final String EXTRA_SERIAL = "serial";
    /**
     * The same code is sent by both launchers and checked in alVolver().
     */
    static final int PEDIDO = 4107;

    /** Lanza el escaneo esperando el resultado en onActivityResult. */
    static void abrir(android.app.Activity ctx) {
        ctx.startActivityForResult(new android.content.Intent(ctx, PantallaCamara.class), PEDIDO);
    }

    /** Igual que abrir(), pero aceptando también códigos con forma de serial. */
    static void abrirConSerial(android.app.Activity ctx) {
        ctx.startActivityForResult(
                new android.content.Intent(ctx, PantallaCamara.class).putExtra(EXTRA_SERIAL, true), PEDIDO);
    }

    /**
     * Recibe el resultado del escaneo: mete el código en {@code campo} y avisa con
     * un Toast. Vale para IMEI y, si se pidió, para serial.
     */
    static void alVolver(android.app.Activity ctx, int requestCode, int resultCode,
                         android.content.Intent data, android.widget.EditText campo) {
        if (requestCode != PEDIDO || resultCode != android.app.Activity.RESULT_OK || data == null) return;
        String leido = data.getStringExtra(EXTRA_IMEI);
        // A serial-shaped code counts only if the result says serial mode was on.
        boolean serial = leido != null && LecturaImei.esSerial(leido)
                && data.getBooleanExtra(EXTRA_SERIAL, false);
        if (leido == null || (!LecturaImei.valido(leido) && !serial)) return;
        campo.setText(leido);
        // Places the cursor after the inserted code.
        campo.setSelection(leido.length());
        android.widget.Toast.makeText(ctx, Idioma.t(serial
                        ? "Serial leído con la cámara. Revísalo antes de consultar."
                        : "IMEI leído con la cámara. Revísalo antes de consultar."),
                android.widget.Toast.LENGTH_LONG).show();
    }

    private static final int ANCHO_OBJETIVO = 1280, ALTO_OBJETIVO = 720;

    private final LecturaImei.Confirmador confirmador =
            new LecturaImei.Confirmador(2);
    private final MultiFormatReader lector = new MultiFormatReader();

    private TextureView vista;
    private SurfaceTexture superficie;
    private Camera camara;
    private int ancho, alto;
    private int giro;
    private HandlerThread hilo;
    private Handler decodificador;
    private volatile boolean decodificando, terminado;
    private boolean conSerial;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Idioma.init(this);
        conSerial = getIntent().getBooleanExtra(EXTRA_SERIAL, false);

        Map<DecodeHintType, Object> pistas = new EnumMap<>(DecodeHintType.class);
        pistas.put(DecodeHintType.POSSIBLE_FORMATS,
                Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39));
        pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        lector.setHints(pistas);

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);

        vista = new TextureView(this);
        vista.setSurfaceTextureListener(this);
        raiz.addView(vista, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        android.widget.LinearLayout barra = new android.widget.LinearLayout(this);
        barra.setOrientation(android.widget.LinearLayout.VERTICAL);
        barra.setBackgroundColor(0xCC000000);
        barra.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 12), Estilo.dp(this, 16), Estilo.dp(this, 16));
        String aviso = conSerial
                ? "Apunta al código de barras del IMEI o del serial (caja, etiqueta o *#06#). "
                        + "Se acepta cuando sale igual dos veces seguidas."
                : "Apunta al código de barras del IMEI (caja, etiqueta o *#06#). "
                        + "Se acepta cuando sale igual dos veces seguidas.";
        barra.addView(Estilo.texto(this, Idioma.t(aviso), 15, Color.WHITE, false));
        barra.addView(Estilo.boton(this, Idioma.t("Cancelar"), 0xFFF4F5F6, v -> finish()));
        raiz.addView(barra, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));

        setContentView(raiz);

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // While the request is pending, iniciar() returns early, and the grant path in
            // onRequestPermissionsResult opens the camera.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] estados) {
        // The results array is empty when the request is interrupted, which is treated like a
        // denial.
        if (estados.length > 0 && estados[0] == PackageManager.PERMISSION_GRANTED) {
            iniciar();
        } else {
            Toast.makeText(this, Idioma.t("Sin permiso de cámara no se puede leer el código. "
                    + "Puedes escribir el IMEI."), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        iniciar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        liberar();
    }

    // ---- SurfaceTexture ----

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
        superficie = s;
        iniciar();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
        superficie = null;
        liberar();
        // Returning true lets the TextureView release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture s) {}

    // ---- cámara ----

    /** Abre la cámara cuando superficie y permiso están listos; es idempotente. */
    private void iniciar() {
        // Called from onResume, surface availability and the permission result. The camera opens
        // only once both the surface and the permission exist.
        if (camara != null || superficie == null || terminado) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camara = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            giro = info.orientation;
            // This only rotates what is shown. Preview frames keep the sensor orientation, which
            // is why procesar() rotates them itself.
            camara.setDisplayOrientation(giro); // la vista sale enderezada

            Camera.Parameters parametros = camara.getParameters();
            // Preview con el número de píxeles más cercano a 1280x720.
            Camera.Size mejor = null;
            for (Camera.Size s : parametros.getSupportedPreviewSizes()) {
                // Compares pixel counts, not shapes. Against 921600, a 1920x1080 size is off by
                // 1152000 and 960x720 by 230400, so 960x720 wins.
                if (mejor == null || Math.abs(s.width * s.height - ANCHO_OBJETIVO * ALTO_OBJETIVO)
                        < Math.abs(mejor.width * mejor.height - ANCHO_OBJETIVO * ALTO_OBJETIVO)) {
                    mejor = s;
                }
            }
            if (mejor != null) parametros.setPreviewSize(mejor.width, mejor.height);
            if (parametros.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parametros.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camara.setParameters(parametros);
            // The size is read back from the parameters because the loop may have set nothing.
            ancho = parametros.getPreviewSize().width;
            alto = parametros.getPreviewSize().height;

            hilo = new HandlerThread("imei-camara");
            hilo.start();
            decodificador = new Handler(hilo.getLooper());

            camara.setPreviewTexture(superficie);
            camara.setPreviewCallback(this);
            camara.startPreview();
        } catch (Exception e) { // RuntimeException al abrir + IOException al preview
            liberar();
            Toast.makeText(this, Idioma.t("No se pudo abrir la cámara."), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void liberar() {
        if (camara != null) {
            try {
                // The callback is cleared first so no frame arrives during release. Errors here
                // are ignored so release() still runs.
                camara.setPreviewCallback(null);
                camara.stopPreview();
            } catch (Exception ignorado) {
            }
            camara.release();
            camara = null;
        }
        if (hilo != null) {
            // quitSafely lets an already posted decode finish.
            hilo.quitSafely();
            hilo = null;
        }
    }

    // ---- decodificación (fuera del hilo de la cámara) ----

    @Override
    public void onPreviewFrame(byte[] datos, Camera c) {
        if (decodificando || terminado || decodificador == null) return;
        // Frames arriving while a decode is pending are dropped, so at most one copy waits on the
        // thread. The flag is cleared in finally so that an exception can't stall scanning; a
        // decode still running after liberar() keeps it set until it ends.
        decodificando = true;
        // Copia solo la luminancia: el buffer de la cámara se reutiliza para
        // los siguientes frames.
        final byte[] copia = Arrays.copyOf(datos, ancho * alto);
        decodificador.post(() -> {
            try {
                procesar(copia);
            } finally {
                decodificando = false;
            }
        });
    }

    private void procesar(byte[] yuv) {
        String texto = null;
        // Primero el frame girado según la orientación de la cámara (si está a
        // 90 o 270); si no lee, el frame tal cual.
        for (int intento = 0; intento < 2 && texto == null; intento++) {
            // The rotated attempt swaps width and height. The second attempt always uses the
            // unrotated frame.
            boolean girar = intento == 0 && (giro == 90 || giro == 270);
            byte[] dato = girar ? girar(yuv, ancho, alto, giro) : yuv;
            int w = girar ? alto : ancho, h = girar ? ancho : alto;
            try {
                texto = lector.decodeWithState(
                        new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                                dato, w, h, 0, 0, w, h, false)))).getText();
            } catch (NotFoundException ignorado) {
            } finally {
                // decodeWithState keeps state between calls, so it is reset after every attempt,
                // including failed ones.
                lector.reset();
            }
        }
        if (texto == null) return;
        java.util.List<String> imeis = LecturaImei.deTexto(texto);
        if (imeis.isEmpty() && conSerial) {
            // En modo serial también vale un código con la forma de un serial.
            imeis = LecturaImei.serialesDeTexto(texto);
        }
        // Text that yields no candidate or several candidates is ignored.
        if (imeis.size() != 1) return;
        final String confirmado = confirmador.alimentar(imeis.get(0));
        if (confirmado.isEmpty()) return; // esperando la segunda lectura igual
        // Set before handing off to the UI thread so that later frames and iniciar() stop
        // immediately.
        terminado = true;
        runOnUiThread(() -> {
            setResult(android.app.Activity.RESULT_OK,
                    new android.content.Intent().putExtra(EXTRA_IMEI, confirmado)
                            .putExtra(EXTRA_SERIAL, conSerial));
            finish();
        });
    }

    /**
     * Gira 90° (90 o 270) un frame YUV420 monocromo (solo luminancia). ZXing usa
     * solo la luminancia, así que con ella basta.
     */
    static byte[] girar(byte[] yuv, int ancho, int alto, int grados) {
        byte[] salida = new byte[ancho * alto];
        // Frame original (ancho x alto) girado 90° queda de (alto x ancho).
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                int origen = y * ancho + x;
                // Maps pixel (x, y) into an output alto pixels wide. With ancho=4 and alto=2, a
                // 90° turn sends (0,0) to 1 and (3,1) to 6. A 270° turn sends (0,0) to 6.
                int destino = grados == 90
                        ? x * alto + (alto - 1 - y)
                        : (ancho - 1 - x) * alto + y; // 270
                salida[destino] = yuv[origen];
            }
        }
        return salida;
    }
}
