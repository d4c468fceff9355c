/*
 * Builds the advanced-information screen as one selectable styled text. Each section from Avanzada
 * gives a bold header, an optional grey summary and label/value rows. Each note follows in grey,
 * then the log in small monospace if it is not empty. Every part is appended to one
 * SpannableStringBuilder through rango, and the result goes into a single TextView added to the
 * screen body.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

// Pantalla de informacion avanzada: secciones, notas y registro de Avanzada en un solo
// texto seleccionable.
public class PantallaAvanzada extends Activity {

    @Override
    protected void onCreate(Bundle guardada) {
        super.onCreate(guardada);
        Idioma.init(this);
        LinearLayout cuerpo = Estilo.pantalla(this, Idioma.t("Información avanzada"));
        SpannableStringBuilder texto = new SpannableStringBuilder();
        for (Avanzada.Seccion seccion : Avanzada.secciones()) {
            // The previous section already ends in a newline, so this adds a blank line between
            // sections but none before the first.
            if (texto.length() > 0) texto.append('\n');
            // Cabecera de seccion y su resumen.
            rango(texto, seccion.titulo, new StyleSpan(Typeface.BOLD),
                    new AbsoluteSizeSpan(17, true), new ForegroundColorSpan(0xFF111111));
            if (!seccion.resumen.isEmpty()) {
                rango(texto, "  " + seccion.resumen, new ForegroundColorSpan(0xFF6E7172));
            }
            texto.append('\n');
            for (String[] fila : seccion.filas) {
                // Each row needs at least two entries: fila[0] is the label and fila[1] the value.
                rango(texto, fila[0] + ": ", new ForegroundColorSpan(0xFF6E7172));
                rango(texto, fila[1], new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(0xFF111111));
                texto.append('\n');
            }
        }
        for (String nota : Avanzada.notas()) {
            if (texto.length() > 0) texto.append('\n');
            rango(texto, nota, new ForegroundColorSpan(0xFF6E7172));
            texto.append('\n');
        }
        // Al final, el registro en monoespaciado.
        String registro = Avanzada.registro();
        if (!registro.isEmpty()) {
            if (texto.length() > 0) texto.append('\n');
            // No newline is added after the log because it is always the last part.
            rango(texto, registro, new TypefaceSpan("monospace"),
                    new AbsoluteSizeSpan(13, true), new ForegroundColorSpan(0xFF3C4044));
        }
        // Parts without an AbsoluteSizeSpan keep the size given to this view.
        TextView vista = Estilo.texto(this, "", 15, 0xFF111111, false);
        vista.setText(texto);
        vista.setTextIsSelectable(true);
        vista.setLineSpacing(0.0F, 1.15F);
        cuerpo.addView(vista, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // Anade la parte al texto con todas las marcas dadas.
    private static void rango(SpannableStringBuilder texto, String parte, Object... marcas) {
        // rango only styles the range it just appended, for example 10 to 13 when "abc" is added
        // to a 10-character text. SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from growing
        // earlier spans, and each call gets new span objects, since setting the same object again
        // would move it.
        int desde = texto.length();
        texto.append(parte);
        for (Object marca : marcas) {
            texto.setSpan(marca, desde, texto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
