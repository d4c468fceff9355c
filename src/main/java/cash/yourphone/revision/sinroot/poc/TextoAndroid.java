/*
 * Draws one text value upright onto a white bitmap sized to the box, then copies each pixel whose
 * average of red, green and blue is below 128 into the bit map, turning coordinates for the
 * rotation. Text is squeezed sideways to fit, aligned left, centre or right, and centred
 * vertically from the font metrics.
 */
package cash.yourphone.revision.sinroot.poc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Dibuja texto con el {@link Canvas} de Android y pasa los puntos oscuros al mapa,
 * rotado 0, 90 o 270 grados.
 */
final class TextoAndroid implements DibujoPlan.Texto {

    /**
     * Only checked against 4 below, to decide whether normal-weight text is drawn twice.
     */
    private final int oscuridad;

    TextoAndroid(int oscuridad) {
        this.oscuridad = oscuridad;
    }

    @Override
    public void texto(MapaBits mapa, String valor, int[] caja, int rotacion, int alto,
                      int anchoPt, boolean negrita, String alinear) {
        int anchoCaja = caja[2];
        int altoCaja = caja[3];
        if (anchoCaja <= 0 || (altoCaja <= 0)) {
            return;
        }
        // For 90 or 270 the text is drawn upright with the box's height as its width; the mapping
        // at the end turns it back into the box.
        int anchoTela = rotacion == 0 ? anchoCaja : altoCaja;
        int altoTela = rotacion == 0 ? altoCaja : anchoCaja;
        anchoTela = Math.max(1, anchoTela);
        altoTela = Math.max(1, altoTela);
        Bitmap tela = Bitmap.createBitmap(anchoTela, altoTela, Bitmap.Config.ARGB_8888);
        Canvas dibujo = new Canvas(tela);
        dibujo.drawColor(Color.WHITE);
        Paint pintura = new Paint();
        // Without anti-aliasing each pixel is black or white, so the 128 cut gives crisp dots.
        pintura.setAntiAlias(false);
        pintura.setSubpixelText(false);
        pintura.setColor(Color.BLACK);
        pintura.setTypeface(
                Typeface.create(Typeface.SANS_SERIF, negrita ? Typeface.BOLD : Typeface.NORMAL));
        // 85% of the requested height, at least 6; a height of 20 gives size 17.
        pintura.setTextSize(Math.max(6f, alto * 0.85f));
        float anchoTexto = pintura.measureText(valor);
        if (anchoTexto > anchoTela) {
            // Never narrower than 0.4: text measuring 200 in a 60-wide canvas gets 0.4, not 0.3,
            // so its end can still be cut off.
            pintura.setTextScaleX(Math.max(0.4f, anchoTela / anchoTexto));
        }
        float anchoAjustado = pintura.measureText(valor);
        float izquierda = 0;
        if ("centro".equals(alinear)) {
            izquierda = (anchoTela - anchoAjustado) / 2f;
        } else if ("derecha".equals(alinear)) {
            izquierda = anchoTela - anchoAjustado;
        }
        Paint.FontMetrics medida = pintura.getFontMetrics();
        float base = (altoTela - (medida.descent - medida.ascent)) / 2f - medida.ascent;
        // When the text is wider than the canvas, centring or right alignment gives a negative
        // start; clamping to 0 keeps its beginning visible.
        dibujo.drawText(valor, Math.max(0, izquierda), base, pintura);
        // Con oscuridad alta, el texto normal se engruesa un punto.
        if (oscuridad >= 4 && !negrita) {
            dibujo.drawText(valor, Math.max(0, izquierda) + 1f, base, pintura);
        }
        int[] pixeles = new int[anchoTela * altoTela];
        tela.getPixels(pixeles, 0, anchoTela, 0, 0, anchoTela, altoTela);
        tela.recycle();
        for (int fila = 0; fila < altoTela; fila++) {
            for (int columna = 0; columna < anchoTela; columna++) {
                int color = pixeles[fila * anchoTela + columna];
                int gris = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
                if (gris >= 128) {
                    continue;
                }
                // At 90, canvas row 0 lands on the box's rightmost column: box x 10, width 30
                // gives x 39.
                if (rotacion == 90) {
                    mapa.poner(caja[0] + caja[2] - 1 - fila, caja[1] + columna);
                } else if (rotacion == 270) {
                    mapa.poner(caja[0] + fila, caja[1] + caja[3] - 1 - columna);
                } else {
                    mapa.poner(caja[0] + columna, caja[1] + fila);
                }
            }
        }
    }
}
