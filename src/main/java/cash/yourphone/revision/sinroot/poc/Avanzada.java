package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lo que va a la pantalla Avanzada: las secciones y notas de la última lectura y el registro de
 * la sesión. Principal escribe desde el hilo principal, el de lectura y los del IMEI;
 * PantallaAvanzada lee en el principal. Por eso las listas admiten recorrerse mientras otro hilo
 * añade, y lo que se entrega son copias.
 */
final class Avanzada {

    /** One section: title, a summary ("" when none) and its label/value rows. */
    static final class Seccion {
        final String titulo;
        final String resumen;
        /** Each row is {label, value}; safe to iterate while another thread adds. */
        final List<String[]> filas = new CopyOnWriteArrayList<>();

        Seccion(String titulo, String resumen) {
            this.titulo = titulo == null ? "" : titulo;
            this.resumen = resumen == null ? "" : resumen;
        }
    }

    private static final List<Seccion> SECCIONES = new CopyOnWriteArrayList<>();
    private static final List<String> NOTAS = new CopyOnWriteArrayList<>();
    private static final StringBuilder REGISTRO = new StringBuilder();

    private Avanzada() {}

    /** Opens a new section at the end and returns it, for the rows that follow. */
    static Seccion seccion(String titulo, String resumen) {
        Seccion s = new Seccion(titulo, resumen);
        SECCIONES.add(s);
        return s;
    }

    /** Adds a row to the section. A null or empty value, or no section, adds nothing. */
    static void fila(Seccion s, String etiqueta, String valor) {
        if (s == null || valor == null || valor.isEmpty()) return;
        s.filas.add(new String[]{etiqueta == null ? "" : etiqueta, valor});
    }

    static void nota(String texto) {
        if (texto != null && !texto.isEmpty()) NOTAS.add(texto);
    }

    /** Copy of the notes of the current reading, oldest first. */
    static List<String> notas() {
        return new ArrayList<>(NOTAS);
    }

    /** Copy of the sections of the current reading, in the order they were opened. */
    static List<Seccion> secciones() {
        return new ArrayList<>(SECCIONES);
    }

    /** Appends one line to the session log. */
    static void log(String linea) {
        synchronized (REGISTRO) {
            if (REGISTRO.length() > 0) REGISTRO.append('\n');
            REGISTRO.append(linea);
        }
    }

    /** The whole log, one line per entry, without a trailing newline; "" when empty. */
    static String registro() {
        synchronized (REGISTRO) {
            return REGISTRO.toString();
        }
    }

    /** Forgets the sections and notes of the last reading; the log stays. */
    static void limpiarLectura() {
        SECCIONES.clear();
        NOTAS.clear();
    }

    /** Empties the log. */
    static void reiniciarRegistro() {
        synchronized (REGISTRO) {
            REGISTRO.setLength(0);
        }
    }
}
