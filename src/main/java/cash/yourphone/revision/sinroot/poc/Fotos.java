package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fotos de los móviles por modelo y color, leídas de la carpeta "fotos" de los assets, y nombres
 * de los colores.
 */
final class Fotos {
    private final Context contexto;
    private String[] ficheros;

    Fotos(Context contexto) {
        this.contexto = contexto;
    }

    // Palabras que, justo tras el prefijo del modelo, indican otra variante y no un color.
    private static final List<String> VARIANTES = Arrays.asList("plus", "pro", "max", "mini", "air", "e");

    // Orden preferente de los colores al listarlos; los demás van detrás, por orden alfabético.
    private static final List<String> COLORES = Arrays.asList(
            "black", "space-black", "black-titanium", "graphite", "midnight", "space-gray",
            "white", "silver", "natural-titanium", "starlight");

    // Nombre en español de cada color conocido.
    private static final Map<String, String> NOMBRES = new LinkedHashMap<>();
    static {
        String[] lista = {
                "alpine-green", "Verde alpino",
                "black", "Negro",
                "black-titanium", "Titanio negro",
                "blue", "Azul",
                "blue-titanium", "Titanio azul",
                "burgundy", "Burdeos",
                "cloud-white", "Blanco nube",
                "cosmic-orange", "Naranja cósmico",
                "deep-blue", "Azul intenso",
                "deep-purple", "Morado intenso",
                "desert-titanium", "Titanio desierto",
                "glacier", "Glaciar",
                "gold", "Oro",
                "graphite", "Grafito",
                "green", "Verde",
                "lavender", "Lavanda",
                "light-gold", "Oro claro",
                "midnight", "Medianoche",
                "midnight-green", "Verde medianoche",
                "mist-blue", "Azul niebla",
                "natural-titanium", "Titanio natural",
                "pacific-blue", "Azul pacifico",
                "pink", "Rosa",
                "product-red", "(PRODUCT)RED",
                "purple", "Morado",
                "sage", "Verde salvia",
                "sierra-blue", "Azul sierra",
                "silver", "Plata",
                "sky-blue", "Azul cielo",
                "space-black", "Negro espacial",
                "space-gray", "Gris espacial",
                "starlight", "Blanco estelar",
                "teal", "Verde azulado",
                "ultramarine", "Ultramar",
                "white", "Blanco",
                "white-titanium", "Titanio blanco",
                "yellow", "Amarillo",
        };
        // The list alternates color key and Spanish name, so it must have an even length; an odd
        // one throws ArrayIndexOutOfBoundsException on lista[i + 1] while the class loads.
        for (int i = 0; i < lista.length; i += 2) {
            NOMBRES.put(lista[i], lista[i + 1]);
        }
    }

    // Color según el modelo y el código de carcasa leído por USB ("modelo|carcasa"), o también
    // según el del frontal cuando hace falta ("modelo|carcasa|frontal").
    private static final Map<String, String> COLOR_USB = new LinkedHashMap<>();

    static {
        // colorDesdeUsb tries the three-part key "modelo|carcasa|frontal" first, so a three-part
        // entry overrides a two-part entry with the same model and case code.
        COLOR_USB.put("iPhone18,2|8", "cosmic-orange");
        COLOR_USB.put("iPhone18,4|3|1", "light-gold");
    }

    /**
     * The asset listing is read once per instance and cached. An exception or a null result is
     * cached as an empty array, so later calls never retry.
     */
    private String[] ficheros() {
        if (ficheros == null) {
            try {
                ficheros = contexto.getAssets().list("fotos");
            } catch (Exception e) {
                ficheros = new String[0];
            }
            if (ficheros == null) ficheros = new String[0];
        }
        return ficheros;
    }

    // Color que aparece en la descripción ("iPhone 17 Pro Silver" -> silver): el nombre conocido
    // más largo que esté como palabra entera. Null si no hay ninguno.
    static String colorDesdeDescripcion(String descripcion) {
        if (descripcion == null || descripcion.isEmpty()) return null;
        // Example: "iPhone 17 Pro (PRODUCT)RED" becomes "iphone-17-pro-product-red", then
        // "-iphone-17-pro-product-red-" after padding.
        String s = descripcion.toLowerCase(Locale.ROOT)
                .replace("(product)red", "product-red")
                .replaceAll("[^a-z0-9]+", "-");
        // The padding dashes let the first and last words match as "-color-", and they keep "red"
        // from matching inside a longer word.
        s = "-" + s + "-";
        String mejor = null;
        for (String color : NOMBRES.keySet()) {
            // The longest match wins. "Black Titanium" contains both black and black-titanium, so
            // black-titanium is chosen. Because the test is a strict >, a tie keeps the first key
            // in NOMBRES order.
            if (s.contains("-" + color + "-") && (mejor == null || color.length() > mejor.length()))
                mejor = color;
        }
        return mejor;
    }

    static String nombreColor(String color) {
        // La etiqueta del color: cada palabra con mayúscula inicial.
        if (color == null || color.isEmpty()) return "";
        // Without this branch the generic rule would give "Product Red".
        if (color.equals("product-red")) return "(PRODUCT)RED";
        StringBuilder nombre = new StringBuilder();
        for (String parte : color.split("-")) {
            if (parte.isEmpty()) continue;
            if (nombre.length() > 0) nombre.append(' ');
            // Example: "space-gray" gives "Space Gray". Empty parts from doubled dashes are
            // skipped, so no extra spaces appear.
            nombre.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
        }
        return nombre.toString();
    }

    static String nombreColorEs(String color) {
        // Nombre en español; si no se conoce, el propio color con espacios.
        if (color == null || color.isEmpty()) return "";
        String es = NOMBRES.get(color);
        return es != null ? es : color.replace("-", " ");
    }

    static String colorDesdeUsb(String modelo, String carcasaUsb, String frontalUsb) {
        // Primero la entrada con frontal; si no la hay, la de solo carcasa. Null si no está en el mapa.
        if (modelo == null || carcasaUsb == null) return null;
        // A null frontalUsb becomes the text "null" in the key, so in practice only the two-part
        // entry can match.
        String porFrontal = COLOR_USB.get(modelo + "|" + carcasaUsb + "|" + frontalUsb);
        if (porFrontal != null) return porFrontal;
        return COLOR_USB.get(modelo + "|" + carcasaUsb);
    }

    static String sinMapear(String modelo, String carcasaUsb, String frontalUsb) {
        // La nota para cuando el mapa no tiene el color: qué habría que añadir a COLOR_USB.
        String c = carcasaUsb == null ? "?" : carcasaUsb;
        String f = frontalUsb == null ? "?" : frontalUsb;
        // A null modelo is printed as "null".
        return modelo + ": carcasa " + c + ", frontal " + f + " sin mapear";
    }

    // Pares { color, fichero } para un modelo ("iPhone 17 Pro" -> iphone-17-pro), en dos niveles:
    // por prefijo exacto del nombre y, si no hay, admitiendo números intercalados en el nombre.
    List<String[]> candidatos(String modelo) {
        return candidatos(modelo, ficheros());
    }

    // La misma lógica sobre una lista de ficheros cualquiera.
    static List<String[]> candidatos(String modelo, String[] ficheros) {
        List<String[]> porNombre = new ArrayList<>();
        if (modelo == null || modelo.isEmpty()) return porNombre;
        // Example: "iPhone 17 Pro" gives " 17 pro", then "17-pro", then "iphone-17-pro". The "--"
        // replacement runs once, so it collapses only one doubled dash per pair.
        String familia = ("iphone-" + modelo.toLowerCase().replace("iphone", "").trim()
                .replace(" ", "-")).replace("--", "-");

        for (String fichero : ficheros) {
            // The trailing dash makes "iphone-17" match "iphone-17-silver.png" but not
            // "iphone-170-silver.png".
            if (!fichero.startsWith(familia + "-")) continue;
            // lo que sigue al prefijo, sin extensión, es el color
            String sufijo = fichero.substring(familia.length() + 1);
            int punto = sufijo.lastIndexOf('.');
            if (punto >= 0) sufijo = sufijo.substring(0, punto);
            // descartar variantes: si tras el modelo pone pro, max...
            if (VARIANTES.contains(sufijo.split("-")[0])) continue;
            porNombre.add(new String[] {sufijo, fichero});
        }
        if (!porNombre.isEmpty()) return porNombre;

        // Segundo nivel: las palabras del modelo en orden, con números intercalados permitidos.
        String[] partes = familia.split("-");
        List<String[]> conNumeros = new ArrayList<>(); // {color, fichero, números intercalados}
        for (String fichero : ficheros) {
            int punto = fichero.lastIndexOf('.');
            String[] palabras = (punto >= 0 ? fichero.substring(0, punto) : fichero).split("-");
            int i = 0, j = 0;
            // A numeric file word that does not equal the expected model word is skipped. Example:
            // "iphone-17-256-pro-silver.png" against iphone-17-pro matches iphone, 17 and pro and
            // skips 256, which leaves i = 4.
            while (i < palabras.length && j < partes.length) {
                if (palabras[i].equals(partes[j])) { i++; j++; }
                else if (palabras[i].matches("[0-9]+")) i++;       // número intercalado: se salta
                else break;
            }
            // Every model word must be matched, and at least one word must remain for the color.
            if (j < partes.length || i >= palabras.length) continue;
            String color = String.join("-", Arrays.copyOfRange(palabras, i, palabras.length));
            if (color.isEmpty()) continue;
            StringBuilder codigo = new StringBuilder();
            // Every numeric word before i is collected, including the model's own number. The
            // example above gives "17-256".
            for (int k = 0; k < i; k++) if (palabras[k].matches("[0-9]+")) {
                codigo.append(codigo.length() > 0 ? "-" : "").append(palabras[k]);
            }
            conNumeros.add(new String[] {color, fichero, codigo.toString()});
        }
        // Solo sirven si todos llevan los mismos números intercalados; si no, no se sabe cuál toca.
        LinkedHashSet<String> codigos = new LinkedHashSet<>();
        for (String[] c : conNumeros) codigos.add(c[2]);
        // Different codes, such as "17-256" and "17-512", mean nothing is returned. An empty
        // conNumeros adds nothing either.
        if (codigos.size() <= 1) for (String[] c : conNumeros) porNombre.add(new String[] {c[0], c[1]});
        return porNombre;
    }

    // Colores disponibles para un modelo: primero los de COLORES en su orden, luego el resto.
    List<String> colores(String modelo) {
        LinkedHashSet<String> ordenados = new LinkedHashSet<>();
        for (String[] par : candidatos(modelo)) ordenados.add(par[0]);
        List<String> lista = new ArrayList<>(ordenados);
        // A color missing from COLORES gets index COLORES.size(), so it sorts after every known
        // color. Ties are broken alphabetically, so "blue" sorts before "gold".
        lista.sort((a, b) -> {
            int ia = COLORES.indexOf(a), ib = COLORES.indexOf(b);
            if (ia < 0) ia = COLORES.size();
            if (ib < 0) ib = COLORES.size();
            if (ia != ib) return Integer.compare(ia, ib);
            return a.compareTo(b);
        });
        return lista;
    }

    // La foto del color pedido; si no la hay, la del primer color disponible. Null si el modelo
    // no tiene ninguna o no se puede leer.
    Bitmap foto(String modelo, String color) {
        List<String[]> tabla = candidatos(modelo);
        if (tabla.isEmpty()) return null;
        String fichero = null;
        if (color != null) {
            // There is no break, so if a color appears more than once the last file listed wins.
            for (String[] par : tabla) if (par[0].equals(color)) fichero = par[1];
        }
        if (fichero == null) {
            // tabla is not empty here, so colores() has at least one entry and get(0) cannot fail.
            String primero = colores(modelo).get(0);
            for (String[] par : tabla) if (par[0].equals(primero)) fichero = par[1];
        }
        try (InputStream entrada = contexto.getAssets().open("fotos/" + fichero)) {
            // BitmapFactory returns null for data it cannot decode, and that null is passed on.
            return BitmapFactory.decodeStream(entrada);
        } catch (Exception e) {
            return null;
        }
    }
}
