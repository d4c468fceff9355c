/*
 * Sends a label plan given as JSON to a Bluetooth label printer through the LPAPI SDK, and returns
 * null on success or a translated message. One shared LPAPI instance is built lazily. imprimir
 * connects, reusing an open session to the same MAC, opens a job sized from the plan and draws
 * each element through dibujar and dibujarElemento. It then commits the job and blocks on a latch
 * that the SDK progress callback releases after writing the outcome into resultado. Connection and
 * printing methods are synchronized on the class, so only one job at a time uses the latch and the
 * result slot.
 */
package cash.yourphone.revision.sinroot.poc;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Impresión por Bluetooth en la DETONGER con el SDK LPAPI de Dothan.
 */
final class Dothan {

    /**
     * Built once in api() together with the progress callback; conectada and desconectar check it
     * for null so they never create it.
     */
    private static LPAPI api;
    /**
     * Set just before commit and cleared in finally, so progress events outside a job are ignored;
     * it is volatile because the callback reads it without the class lock.
     */
    private static volatile java.util.concurrent.CountDownLatch fin;
    /**
     * Single result slot: imprimir presets a no-response message, and the callback overwrites it
     * with null on Success or a failure text on Failed before counting down.
     */
    private static final String[] resultado = new String[1];

    private Dothan() {}

    /**
     * -1 leaves the printer's own density.
     */
    static String imprimir(BluetoothDevice device, String etiquetaJson) {
        return imprimir(device, etiquetaJson, -1);
    }

    private static synchronized LPAPI api() {
        if (api == null) api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
            @Override public void onPrintProgress(IDzPrinter.PrinterAddress a, IDzPrinter.PrintData d,
                                                  IDzPrinter.PrintProgress p, Object extra) {
                // Copied to a local so that a reset to null in imprimir's finally cannot happen
                // between the null check and countDown.
                java.util.concurrent.CountDownLatch latch = fin;
                if (latch == null) return;
                // Only Success and Failed end the wait; any other progress state leaves the latch
                // untouched.
                if (p == IDzPrinter.PrintProgress.Success) {
                    resultado[0] = null;
                    latch.countDown();
                } else if (p == IDzPrinter.PrintProgress.Failed) {
                    resultado[0] = Idioma.t("La impresora rechazó la etiqueta (") + motivo(extra) + ").";
                    latch.countDown();
                }
            }
            @Override public void onProgressInfo(IDzPrinter.ProgressInfo i, Object extra) {}
            @Override public void onPrinterDiscovery(IDzPrinter.PrinterAddress a, Object extra) {}
            @Override public void onStateChange(IDzPrinter.PrinterAddress a, IDzPrinter.PrinterState s) {}
        });
        return api;
    }

    /** MAC de la DETONGER abierta, para no reconectar sin necesidad. */
    private static String macConectada = "";

    /** ¿Está la DETONGER abierta y es la impresora pedida? */
    static synchronized boolean conectada(BluetoothDevice device) {
        try {
            // An open session to a different MAC counts as not connected, so conectar closes it
            // and opens the requested printer.
            return api != null && api.isPrinterOpened()
                    && macConectada.equals(device.getAddress());
        } catch (Exception e) {
            // Any error while asking, such as an SDK failure or a SecurityException from
            // getAddress, is treated as not connected.
            return false;
        }
    }

    /** Espera máxima de la confirmación de impresión, en segundos. */
    private static final long ESPERA_S = 45;

    /** Devuelve null si ha conectado o si ya lo estaba, y un error si no. */
    static synchronized String conectar(BluetoothDevice device) {
        try {
            LPAPI impresora = api();
            // api() runs first so the instance exists; conectada is true only after a successful
            // open has recorded the MAC.
            if (conectada(device)) return null;
            try {
                impresora.closePrinter(); // por si quedó colgada de otra conexión
            } catch (Exception ignorado) {
            }
            // Cleared before reopening so a failed attempt leaves no stale MAC that conectada
            // would accept.
            macConectada = "";
            IDzPrinter.PrinterAddress direccion = LPAPI.Factory.getPrinterAddress(device);
            if (direccion == null)
                return Idioma.t("La DETONGER no está emparejada con este teléfono. Emparéjala en Ajustes > Bluetooth.");
            // Hasta tres intentos, con una pausa entre ellos.
            for (int intento = 0; intento < 3; intento++) {
                // The pause only comes between attempts, so three tries wait at most two 1.5 s
                // pauses plus the SDK's own open time.
                if (intento > 0) Thread.sleep(1500);
                if (impresora.openPrinterByAddressSync(direccion)) {
                    macConectada = device.getAddress();
                    return null;
                }
            }
            return Idioma.t("No se pudo conectar con la DETONGER. Comprueba que está encendida y cerca.");
        } catch (SecurityException permisoBluetooth) {
            return Idioma.t("Android negó el acceso al Bluetooth.");
        } catch (InterruptedException cortada) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            return Idioma.t("Conexión interrumpida.");
        } catch (Exception excepcional) {
            return Idioma.t("No se pudo conectar con la DETONGER (") + excepcional.getClass().getSimpleName() + ").";
        }
    }

    /** Cierra la conexión con la impresora. */
    static synchronized void desconectar() {
        try {
            if (api != null) api.closePrinter();
        } catch (Exception ignorado) {}
        macConectada = "";
    }

    /** Manda una etiqueta (plan en JSON) a la impresora. Bloquea: usar en un hilo.
     *  [densidad]: -1 para dejar la de la impresora. Devuelve null si imprimió bien, o un aviso. */
    static synchronized String imprimir(BluetoothDevice device, String etiquetaJson, int densidad) {
        JSONObject e;
        try {
            e = new JSONObject(etiquetaJson);
        } catch (Exception malformada) {
            return Idioma.t("La etiqueta salió corrupta.");
        }
        String errorConexion = conectar(device);
        if (errorConexion != null) return errorConexion;
        LPAPI impresora = api();
        try {
            // Separación entre etiquetas por hueco, de la longitud del plan
            impresora.setPrintPageGapType(2);
            // hueco_mm defaults to 2 and is rounded to whole units, so 2.6 becomes 3.
            impresora.setPrintPageGapLength((int) Math.round(e.optDouble("hueco_mm", 2)));
            // ancho_mm and alto_mm are required: getDouble throws when they are missing, and the
            // generic catch below closes the connection.
            if (!impresora.startJob(e.getDouble("ancho_mm"), e.getDouble("alto_mm"), e.optInt("giro", 0))) {
                // La sesión abierta ya no vale: se reabre una vez y se reintenta.
                desconectar();
                errorConexion = conectar(device);
                if (errorConexion != null) return errorConexion;
                // The gap settings are sent again before the retried startJob, matching the first
                // attempt.
                impresora.setPrintPageGapType(2);
                impresora.setPrintPageGapLength((int) Math.round(e.optDouble("hueco_mm", 2)));
                if (!impresora.startJob(e.getDouble("ancho_mm"), e.getDouble("alto_mm"), e.optInt("giro", 0)))
                    return Idioma.t("La DETONGER no aceptó el tamaño de etiqueta.");
            }

            // Every job starts left-aligned; dibujar only changes alignment for centered or
            // right-aligned items and then restores it.
            impresora.setItemHorizontalAlignment(0); // izquierda por defecto
            List<String> dudosos = new ArrayList<>();
            JSONArray elementos = e.getJSONArray("elementos");
            for (int i = 0; i < elementos.length(); i++) {
                JSONObject el = elementos.getJSONObject(i);
                if (!dibujar(impresora, el)) {
                    // Rejected elements are grouped by type and each type is listed once, so two
                    // rejected QR codes give a single "el QR".
                    String t = el.optString("t");
                    String aviso = t.equals("qr") ? Idioma.t("el QR")
                            : t.equals("barras") ? Idioma.t("el código de barras") : t;
                    if (!dudosos.contains(aviso)) dudosos.add(aviso);
                }
            }

            Bundle parametros = new Bundle();
            // copias of 0 or below becomes 1.
            parametros.putInt("PRINT_COPIES", Math.max(1, e.optInt("copias", 1)));
            if (densidad >= 0) parametros.putInt("PRINT_DENSITY", densidad);
            // Preset so that resultado holds a no-response message until the callback reports
            // Success or Failed.
            resultado[0] = Idioma.t("La DETONGER no respondió.");
            // Created before commit so a callback that fires during commitJobWithParam already
            // finds the latch.
            fin = new java.util.concurrent.CountDownLatch(1);
            if (!impresora.commitJobWithParam(parametros)) {
                // Cerrar para que la próxima vez se conecte de nuevo.
                desconectar();
                return Idioma.t("La DETONGER no aceptó el trabajo de impresión.");
            }
            // A timeout closes the connection so the next job reconnects from scratch.
            if (!fin.await(ESPERA_S, java.util.concurrent.TimeUnit.SECONDS)) {
                desconectar();
                return Idioma.t("La DETONGER no confirmó la impresión a tiempo.");
            }
            // A Failed report from the printer takes priority over the list of undrawn elements.
            if (resultado[0] != null) return resultado[0];
            return dudosos.isEmpty() ? null
                    : Idioma.t("✓ Etiqueta impresa · la DETONGER no dibujó ") + String.join(", ", dudosos) + ".";
        } catch (SecurityException permisoBluetooth) {
            desconectar();
            return Idioma.t("Android negó el acceso al Bluetooth.");
        } catch (InterruptedException cortada) {
            Thread.currentThread().interrupt();
            return Idioma.t("Envío interrumpido.");
        } catch (Exception excepcional) {
            desconectar();
            return Idioma.t("No se pudo imprimir en la DETONGER (") + excepcional.getClass().getSimpleName()
                    + (excepcional.getMessage() == null ? "" : ": " + excepcional.getMessage()) + ").";
        } finally {
            // Cleared so that late callbacks after a timeout or error find no latch and are
            // dropped.
            fin = null;
        }
    }

    /**
     * Dibuja un elemento con la alineación horizontal pedida y después vuelve a la
     * izquierda. Devuelve false si el SDK lo rechazó.
     */
    static boolean dibujar(LPAPI impresora, JSONObject el) throws Exception {
        // The four coordinates are required; a missing one throws and reaches imprimir's generic
        // catch.
        double x = el.getDouble("x"), y = el.getDouble("y"),
                ancho = el.getDouble("ancho"), alto = el.getDouble("alto");
        String alinear = el.optString("alinear");
        // 0 izquierda, 1 centro, 2 derecha
        int alineacion = "centro".equals(alinear) ? 1
                : "derecha".equals(alinear) ? 2 : 0;
        if (alineacion != 0)
            impresora.setItemHorizontalAlignment(alineacion);
        // The finally block restores left alignment even when drawing throws, so the next element
        // never inherits this one's alignment.
        try {
            return dibujarElemento(impresora, el, x, y, ancho, alto);
        } finally {
            if (alineacion != 0)
                impresora.setItemHorizontalAlignment(0);
        }
    }

    /** x del código de barras: se toma la mitad si los módulos resultan anchos. */
    static double xBarras(String texto, double x, double ancho) {
        // Estimates module width as ancho × 8 over the Code 128 module count plus 10. For example,
        // ancho 40 with 30 modules gives 320 / 40 = 8, which is at least 2.2, so an x of 10
        // becomes 5.
        return ancho * 8.0 / (EtiquetaTspl.modulosCode128(texto) + 10) >= 2.2 ? x / 2 : x;
    }

    /** true si dibujó, false si el SDK lo rechazó. */
    private static boolean dibujarElemento(LPAPI impresora, JSONObject el,
                                           double x, double y, double ancho, double alto) throws Exception {
        switch (el.getString("t")) {
            case "linea":
                return impresora.fillRectangle(x, y, ancho, alto);
            case "texto":
                // Bold text uses the overload with the extra style argument 1; plain text omits
                // it.
                return el.optBoolean("negrita", false)
                        ? impresora.drawText(el.getString("texto"), x, y, ancho, 0, alto, 1)
                        : impresora.drawText(el.getString("texto"), x, y, ancho, 0, alto);
            case "qr":
                return impresora.draw2DQRCode(el.getString("texto"), x, y, ancho);
            case "barras":
                // x is adjusted by xBarras, and texto_alto defaults to 0 when the plan does not
                // give it.
                return impresora.draw1DBarcode(el.getString("texto"),
                        28, xBarras(el.getString("texto"), x, ancho), y,
                        ancho, alto, el.optDouble("texto_alto", 0));
            default:
                throw new IllegalArgumentException(Idioma.t("elemento desconocido: ") + el.getString("t"));
        }
    }

    /** Texto legible del motivo de fallo que da el SDK. */
    private static String motivo(Object extra) {
        // Several SDK reasons collapse into one message each, and any reason not listed falls back
        // to its toString.
        if (extra instanceof IDzPrinter.PrintFailReason) switch ((IDzPrinter.PrintFailReason) extra) {
            case No_Label: case No_Paper: case Usedup_Label: return Idioma.t("sin etiquetas");
            case CoverOpened: case LabelCanOpend: case TphOpened: return Idioma.t("tapa abierta");
            case Unmatched_Label: return Idioma.t("etiqueta no coincide con el tamaño elegido");
            case VolTooLow: return Idioma.t("batería baja");
            case TphTooHot: return Idioma.t("cabezal demasiado caliente");
            case Disconnected: return Idioma.t("desconectada");
            case Timeout: return Idioma.t("sin respuesta");
            default: return extra.toString();
        }
        // A non-enum extra is shown through toString, and a null one becomes the "sin motivo"
        // text.
        return extra == null ? Idioma.t("sin motivo") : extra.toString();
    }
}
