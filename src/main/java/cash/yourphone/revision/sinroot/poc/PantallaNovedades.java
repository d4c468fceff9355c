/*
 * Shows the full version history: after Idioma.init it builds a titled screen and fills it through
 * NovedadesUi with every entry, using dark and grey text.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

/** El registro entero de versiones. */
public class PantallaNovedades extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Idioma.init(this);
        LinearLayout cuerpo = Estilo.pantalla(this, Idioma.t("Novedades"));
        NovedadesUi.llenar(this, cuerpo, NovedadesUi.todas(this), 0xFF111111, 0xFF6E7172);
    }
}
