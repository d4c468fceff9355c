package cash.yourphone.revision.sinroot.poc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.List;

/**
 * El campo donde se escribe, se pega o se escanea un IMEI o un serial, y su vigilancia: una
 * lectura de escáner que cae detrás del código anterior lo reemplaza en lugar de sumarse a él.
 */
final class EntradaImei {

    private EntradaImei() {}

    /**
     * Campo de IMEI. Al pegar un texto con rótulos o en varias líneas ("IMEI 35… / IMEI2 35…",
     * "Serial No: …"), deja solo el código que se lee en él; si no se lee uno solo, se pega tal
     * cual.
     */
    static final class Campo extends EditText {
        // Lo fija vigilar: si el campo admite también un serial.
        private boolean conSerial;

        Campo(Context contexto) {
            super(contexto);
        }

        @Override
        public boolean onTextContextMenuItem(int id) {
            if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                String leido = leer(portapapeles(), conSerial);
                if (!leido.isEmpty()) {
                    // Fires the watcher like any other edit.
                    setText(leido);
                    setSelection(leido.length());
                    return true;
                }
            }
            return super.onTextContextMenuItem(id);
        }

        private String portapapeles() {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return "";
            CharSequence texto = clip.getItemAt(0).coerceToText(getContext());
            return texto == null ? "" : texto.toString();
        }
    }

    /** El único código que se lee en un texto pegado, o "" si no hay uno solo. */
    private static String leer(String texto, boolean conSerial) {
        List<String> codigos = LecturaImei.deTexto(texto);
        if (codigos.isEmpty() && conSerial) codigos = LecturaImei.serialesDeTexto(texto);
        return codigos.size() == 1 ? codigos.get(0) : "";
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
        if (campo instanceof Campo) ((Campo) campo).conSerial = puedeSerial;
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
