package cash.yourphone.revision.sinroot.poc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Catálogo de números de pieza de iPhone (assets/catalogo.tsv): del ModelNumber que informa el
 * equipo salen el modelo, la capacidad y el color de fábrica.
 */
final class Catalogo {

    private Catalogo() {}

    /** Una pieza del catálogo. */
    static final class Pieza {
        final String pn;
        final String tipo;      // ProductType, p. ej. "iPhone14,5"
        final String modelo;    // "iPhone 13"
        final int gb;
        final String nombreColor;   // nombre de Apple, "(PRODUCT)RED"; vacío si no se sabe
        final int fuentes;      // referencias que respaldan el color

        Pieza(String pn, String tipo, String modelo, int gb, String nombreColor, int fuentes) {
            this.pn = pn;
            this.tipo = tipo;
            this.modelo = modelo;
            this.gb = gb;
            this.nombreColor = nombreColor;
            this.fuentes = fuentes;
        }

        /** El color con los nombres de las fotos ("sierra-blue"); vacío si no se sabe. */
        String color() {
            return clave(nombreColor);
        }

        /** "iPhone 13 128 GB Midnight". */
        String descripcion() {
            return modelo + (gb > 0 ? " " + gb + " GB" : "") + (nombreColor.isEmpty() ? "" : " " + nombreColor);
        }
    }

    // Se reemplaza entero al cargar; null hasta la primera carga correcta.
    private static volatile Map<String, Pieza> piezas;

    /** Lee el catálogo una sola vez; las llamadas siguientes no hacen nada. */
    static synchronized void cargar(Context contexto) {
        if (piezas != null) return;
        Map<String, Pieza> leidas = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                contexto.getAssets().open("catalogo.tsv"), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.isEmpty() || linea.startsWith("#")) continue;
                // -1 keeps the empty colour column.
                String[] c = linea.split("\t", -1);
                if (c.length < 6) continue;
                String pn = c[0].trim().toUpperCase(Locale.ROOT);
                leidas.put(pn, new Pieza(pn, c[1].trim(), c[2].trim(), entero(c[3]), c[4].trim(), entero(c[5])));
            }
        } catch (Exception e) {
            // Sin catálogo legible no hay piezas; se reintenta en la próxima carga.
            return;
        }
        piezas = leidas;
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * La pieza de un ModelNumber ("MLPF3"), o null si no está o si es de otro equipo que el
     * productType dado (un productType vacío o null no se comprueba).
     */
    static Pieza pieza(String modelNumber, String productType) {
        Map<String, Pieza> m = piezas;
        if (m == null || modelNumber == null) return null;
        Pieza p = m.get(modelNumber.trim().toUpperCase(Locale.ROOT));
        if (p == null) return null;
        if (productType != null && !productType.trim().isEmpty() && !p.tipo.isEmpty()
                && !p.tipo.equalsIgnoreCase(productType.trim())) return null;
        return p;
    }

    /**
     * El color como lo guarda la cuenta: el nombre de Apple ("Sierra Blue", "(PRODUCT)RED"),
     * tanto si llega con el nombre de las fotos ("sierra-blue") como ya escrito así. Vacío si no
     * hay color.
     */
    static String colorSaas(String color) {
        return Fotos.nombreColor(clave(color));
    }

    // "Sierra Blue", "(PRODUCT)RED" → "sierra-blue", "product-red".
    private static String clave(String nombre) {
        if (nombre == null) return "";
        return nombre.trim().toLowerCase(Locale.ROOT).replace("(product)red", "product-red")
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
