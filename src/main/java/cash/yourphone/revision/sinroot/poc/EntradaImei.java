package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * El campo donde se escribe, se pega o se escanea un IMEI o un serial, y su vigilancia: una
 * lectura de escáner que cae detrás del código anterior lo reemplaza en lugar de sumarse a él.
 */
final class EntradaImei {

    private EntradaImei() {}

    /** Campo de IMEI. */
    static final class Campo extends EditText {
        Campo(Context contexto) {
            super(contexto);
        }
    }

    static void vigilar(EditText campo, Runnable alCambiar) {
        vigilar(campo, alCambiar, false);
    }

    /**
     * Cada cambio del campo pasa por LecturaImei.Seguimiento: si un escáner escribió un código
     * nuevo detrás de uno válido, el campo queda solo con el nuevo. Después se avisa a alCambiar.
     * puedeSerial: el código nuevo también puede ser un serial.
     */
    static void vigilar(EditText campo, Runnable alCambiar, boolean puedeSerial) {
        LecturaImei.Seguimiento seguimiento = new LecturaImei.Seguimiento(puedeSerial);
        campo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int inicio, int cuenta, int despues) {}

            @Override
            public void onTextChanged(CharSequence s, int inicio, int antes, int cuenta) {}

            @Override
            public void afterTextChanged(Editable s) {
                String nuevo = seguimiento.alCambiar(s.toString());
                if (nuevo != null) {
                    // The replacement comes back through this watcher, which then notifies
                    // alCambiar once for the final text.
                    s.replace(0, s.length(), nuevo);
                    return;
                }
                alCambiar.run();
            }
        });
    }

    /**
     * Deja el código entero seleccionado y el campo con el foco, para que la próxima lectura del
     * escáner lo reemplace en lugar de sumarse a él.
     */
    static void seleccionarTodo(EditText campo) {
        campo.requestFocus();
        campo.selectAll();
    }
}
