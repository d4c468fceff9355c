package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * Redirige al lector de IMEI abierto en la pestaña Samsung.
 */
public class PantallaSamsung extends Activity {

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Only forwards: it opens the IMEI reader on the Samsung tab and closes itself, so it
        // never stays on the back stack.
        startActivity(new Intent(this, PantallaImei.class).putExtra("marca", "samsung"));
        finish();
    }

    /** Pinta el resultado con el panel compartido de Samsung. */
    static void mostrarEstado(Activity actividad, LinearLayout cont, Map<String, String> r) {
        PanelSamsung.mostrarEstado(actividad, cont, r);
    }
}
