package cash.yourphone.revision.sinroot.poc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Pinta un PlanEtiqueta sobre un MapaBits, sin tocar Android: las letras entran
 * por la interfaz Texto.
 */
final class DibujoPlan {

    private DibujoPlan() {}

    /** Pinta un texto dentro de una caja ya girada. */
    interface Texto {
        void texto(MapaBits mapa, String texto, int[] zona, int giro, int altoPt, int anchoPt, boolean negrita, String alinear);
    }

    static MapaBits dibujar(String json, Texto texto) {
        return dibujar(PlanEtiqueta.de(json), texto);
    }

    static MapaBits dibujar(PlanEtiqueta plan, Texto texto) {
        return dibujar(plan, texto, 0);
    }

    /**
     * Con ancho de cabezal (maxPx > 0) el plan se achica antes de dibujar para que
     * quepa en él.
     */
    static MapaBits dibujar(PlanEtiqueta plan, Texto texto, int maxPx) {
        // From here on every position comes from the reduced plan, not the one passed in.
        plan = alCabezal(plan, maxPx);
        MapaBits mapa = new MapaBits(plan.papelAncho(), plan.papelLargo());
        for (PlanEtiqueta.Elem elemento : plan.elementos) {
            int x = PlanEtiqueta.puntos(elemento.x);
            int y = PlanEtiqueta.puntos(elemento.y);
            int ancho = PlanEtiqueta.puntos(elemento.ancho);
            int alto = PlanEtiqueta.puntos(elemento.alto);
            switch (elemento.t) {
                case "linea":
                    relleno(mapa, plan, x, y, ancho, alto);
                    break;
                case "barras":
                    barras(mapa, plan, elemento, texto, x, y, ancho, alto);
                    break;
                case "qr":
                    qr(mapa, plan, elemento, x, y, ancho);
                    break;
                case "texto":
                    // A null Texto or a blank text skips only this element; lines, barcodes and
                    // QRs still draw.
                    if (texto != null && !elemento.texto.trim().isEmpty())
                        texto.texto(mapa, elemento.texto, plan.caja(x, y, ancho, alto), plan.giro,
                                alto, ancho, elemento.negrita, elemento.alinear);
                    break;
                default:
                    // One unknown element type aborts the whole drawing.
                    throw new IllegalArgumentException("elemento desconocido: " + elemento.t);
            }
        }
        return mapa;
    }

    /**
     * The plan is returned unchanged when there is no limit or it already fits.
     */
    static PlanEtiqueta alCabezal(PlanEtiqueta plan, int maxPx) {
        if (maxPx <= 0 || plan.papelAncho() <= maxPx) return plan;
        double escala = (double) maxPx / plan.papelAncho();
        // Each retry rescales the original plan, so rounding does not pile up. Example: 640 wide
        // with maxPx 576 tries 0.9, then 0.898, and so on while the width stays above 576.
        PlanEtiqueta reducido = plan.escalar(escala);
        // Se reduce la escala poco a poco hasta que el papel quepa en el cabezal.
        while (reducido.papelAncho() > maxPx)
            reducido = plan.escalar(escala -= 0.002);
        return reducido;
    }

    private static void relleno(MapaBits mapa, PlanEtiqueta plan, int x, int y, int ancho, int alto) {
        int[] caja = plan.caja(x, y, ancho, alto);
        mapa.rellenar(caja[0], caja[1], caja[2], caja[3]);
    }

    /**
     * Las barras se dibujan en módulos enteros para que todas las barras y espacios
     * del mismo tipo mantengan el mismo ancho.
     */
    private static void barras(MapaBits mapa, PlanEtiqueta plan, PlanEtiqueta.Elem e, Texto texto,
                               int x, int y, int ancho, int alto) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        // With width 0 and margin 0, ZXing returns one column per module, so bits.getWidth() is
        // the symbol's module count.
        BitMatrix bits = new Code128Writer().encode(e.texto, BarcodeFormat.CODE_128, 0, 0, hints);

        // The module is rounded to whole points, minimum 1. Example: ancho 200 over 90 modules
        // gives 2.22, so 2. The loop below never goes under 1, so a very long code can still pass
        // the paper edge.
        int modulo = Math.max(1, (int) Math.round((double) ancho / bits.getWidth()));
        int anchoPapel = PlanEtiqueta.puntos(plan.anchoMm);
        while (modulo > 1 && x + bits.getWidth() * modulo > anchoPapel) modulo--;

        // A 1D matrix has identical rows, so only row 0 is read. Each run of dark modules is
        // filled as one rectangle.
        for (int px = 0; px < bits.getWidth(); ) {
            if (!bits.get(px, 0)) {
                px++;
                continue;
            }
            int inicio = px;
            while (px < bits.getWidth() && bits.get(px, 0)) px++;
            relleno(mapa, plan, x + inicio * modulo, y, (px - inicio) * modulo, alto);
        }

        // Texto legible bajo las barras, si el plan le da altura.
        int altoTexto = PlanEtiqueta.puntos(e.textoAlto);
        if (altoTexto > 0 && texto != null)
            texto.texto(mapa, e.texto, plan.caja(x, y + alto + 2, ancho, altoTexto),
                    plan.giro, altoTexto, ancho, false, "centro");
    }

    /** QR con corrección de errores M y texto en UTF-8; si no se puede codificar, no se dibuja. */
    private static void qr(MapaBits mapa, PlanEtiqueta plan, PlanEtiqueta.Elem e, int x, int y, int lado) {
        BitMatrix bits;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
            bits = new QRCodeWriter().encode(e.texto, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception qrDemasiado) {
            return;
        }

        int version = EtiquetaTspl.versionQr(e.texto.getBytes(StandardCharsets.UTF_8).length);
        // The module is lado divided by 21 + 4·version, rounded. Example: version 2 with lado 100
        // gives 100/29 ≈ 3.45, so 3. When versionQr gives 0 a module of 4 is tried. Either way it
        // shrinks until the symbol fits in lado, but not below 1.
        int modulo = version != 0
                ? Math.max(1, (int) Math.round((double) lado / (version * 4 + 21))) : 4;
        while (modulo > 1 && bits.getWidth() * modulo > lado) modulo--;

        for (int fila = 0; fila < bits.getHeight(); fila++)
            for (int columna = 0; columna < bits.getWidth(); columna++)
                if (bits.get(columna, fila))
                    relleno(mapa, plan, x + columna * modulo, y + fila * modulo, modulo, modulo);
    }
}
