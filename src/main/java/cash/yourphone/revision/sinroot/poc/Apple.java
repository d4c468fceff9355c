package cash.yourphone.revision.sinroot.poc;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Lo propio de los equipos Apple: reconocerlos, su identificador, su categoría y la ficha.
 *  La marca se guarda en minúsculas. */
final class Apple {

    static final String MARCA = "apple";

    private Apple() {}

    /** ¿Es Apple? Por la Marca, o porque el Identificador es un tipo de iPad o Watch. */
    static boolean esApple(Map<String, String> p) {
        if (p == null) return false;
        // The brand compares trimmed and case-insensitive, so " Apple" matches.
        if (MARCA.equalsIgnoreCase(p.getOrDefault("Marca", "").trim())) return true;
        // An Identificador starting with "ipad" or "watch" makes it Apple even with no brand.
        return categoriaDeTipo(p.getOrDefault("Identificador", "")) != null;
    }

    /** La categoría que se sabe sin consultar: "ipad" o "watch", por la Categoria o por el
     *  Identificador; "" si no se sabe. */
    static String categoriaLocalFiable(Map<String, String> datos) {
        if (datos == null) return "";
        // Locale.ROOT keeps lowercasing independent of the device language. Only ipad and watch
        // are taken from here; "iphone" falls through to the Identificador.
        String c = datos.getOrDefault("Categoria", "").trim().toLowerCase(Locale.ROOT);
        if (c.equals("ipad") || c.equals("watch")) return c;
        String porTipo = categoriaDeTipo(datos.getOrDefault("Identificador", ""));
        return porTipo == null ? "" : porTipo;
    }

    /** ProductType (iPad3,4 / Watch5,1) → categoría; null si no es de iPad ni de Watch. */
    static String categoriaDeTipo(String identificador) {
        String v = identificador == null ? "" : identificador.trim().toLowerCase(Locale.ROOT);
        // Prefix match on the lowercased value: "iPad3,4" gives "ipad" and "iPhone14,2" gives
        // null.
        if (v.startsWith("ipad")) return "ipad";
        if (v.startsWith("watch")) return "watch";
        return null;
    }

    /** El identificador de un equipo Apple: el IMEI si tiene 15 dígitos, si no la serie en
     *  mayúsculas si es válida. "" si no hay uno válido. */
    static String identificador(Map<String, String> p) {
        if (p == null) return "";
        // Non-digits are stripped, e.g. "35-209900-176148-1" becomes 15 digits.
        String imei = p.getOrDefault("IMEI", "").replaceAll("[^0-9]", "");
        if (imei.length() == 15) return imei;
        String serie = p.getOrDefault("Serie", "").replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return LecturaImei.esSerial(serie) ? serie : "";
    }

    /** El id. de una lectura: el IMEI tal cual si está; si no, para iPad/Watch, la serie
     *  válida. null si no hay ninguno. */
    static String idDeLectura(Map<String, String> d) {
        String imei = d.get("InternationalMobileEquipmentIdentity");
        // Returned untouched, with no cleanup.
        if (imei != null) return imei;
        // iPad/Watch: sin IMEI, la clave es el serial.
        if (Apple.categoriaDeTipo(d.getOrDefault("ProductType", "")) == null) return null;
        String serie = d.getOrDefault("SerialNumber", "").replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(Locale.ROOT);
        return LecturaImei.esSerial(serie) ? serie : null;
    }

    /** El nombre genérico de una ficha Apple según su categoría; "" si no es Apple. */
    static String nombreGenerico(Map<String, String> d) {
        if (!esApple(d)) return "";
        String cat = d.getOrDefault("Categoria", "");
        // With an empty Categoria, the category comes from the Identificador, or "" gives the
        // plain "Apple".
        if (cat.isEmpty()) cat = categoriaDeTipo(d.getOrDefault("Identificador", "")) != null
                ? categoriaDeTipo(d.getOrDefault("Identificador", "")) : "";
        return nombreCategoria(cat);
    }

    /** Etiqueta genérica por categoría Apple, para el título de un equipo sin modelo. */
    static String nombreCategoria(String categoria) {
        if (categoria == null) return "Apple";
        // Keys are lowercase. leerEquipo lowercases the server category, so it matches here.
        switch (categoria) {
            case "iphone": return "iPhone";
            case "ipad":   return "iPad";
            case "mac":    return "Mac";
            case "watch":  return "Apple Watch";
            default:       return "Apple";
        }
    }

    /** Arma el Equipo desde la respuesta del servidor; null si no trae categoría. */
    static Equipo leerEquipo(Map<String, Object> datos) {
        if (datos == null) return null;
        // Lowercased so nombreCategoria and darDeAlta compare against lowercase names.
        String categoria = Samsung.texto(datos.get("categoria")).trim().toLowerCase(Locale.ROOT);
        if (categoria.isEmpty()) return null;
        Map<String, Object> modelo = Samsung.mapa(datos.get("modelo"));
        String nombre = modelo == null ? "" : Samsung.texto(modelo.get("nombre")).trim();
        // Missing capacity gives 0. A decimal is truncated by the cast.
        int capacidadGb = modelo == null ? 0 : (int) Samsung.numero(modelo.get("capacidad_gb"), 0.0);
        String motivo = Samsung.texto(datos.get("modelo_motivo")).trim();
        return new Equipo(categoria, nombre, capacidadGb, motivo);
    }

    /** Lo que devuelve el servidor, ya traducido a algo que el flujo usa. */
    static final class Equipo {
        final String categoria;  // iphone | ipad | watch | mac
        final String nombre;     // "iPhone 16 Pro"
        final int capacidadGb;
        final String motivo;

        Equipo(String categoria, String nombre, int capacidadGb, String motivo) {
            this.categoria = categoria;
            this.nombre = nombre;
            this.capacidadGb = capacidadGb;
            this.motivo = motivo;
        }

        /** Solo iPad y Watch se dan de alta. */
        boolean darDeAlta() {
            return categoria.equals("ipad") || categoria.equals("watch");
        }

        /** El nombre del modelo, o el genérico de la categoría si no se sabe. */
        String titulo() { return nombre.isEmpty() ? nombreCategoria(categoria) : nombre; }
    }

    /** ¿Hay que consultar qué equipo es? Mirando los campos de modelo: sí si alguno nombra un
     *  iPad, Watch o Mac, o si ninguno nombra un iPhone. */
    static boolean hayQueConsultar(Map<String, String> datos) {
        boolean nombraIphone = false, nombraIpadWatchOMac = false;
        if (datos != null) for (Map.Entry<String, String> e : datos.entrySet()) {
            // Removes a trailing " (n)", so "Model Name (2)" is read as "Model Name".
            String clave = e.getKey() == null ? "" : e.getKey().replaceAll("\\s*\\(\\d+\\)\\s*$", "").trim();
            if (!clave.matches("(?i)Model Description|Model Name|Marketing Name|Model")) continue;
            String val = e.getValue() == null ? "" : e.getValue().toUpperCase(Locale.ROOT);
            // The iPad/Watch/Mac check wins, so a value naming both goes that way. Only iPhone
            // mentions and nothing else gives false.
            if (val.matches(".*(IPAD|WATCH|IMAC|MACBOOK|MAC\\s?MINI|MAC\\s?STUDIO|MAC\\s?PRO).*")) nombraIpadWatchOMac = true;
            else if (val.contains("IPHONE")) nombraIphone = true;
        }
        return nombraIpadWatchOMac || !nombraIphone;
    }

    /** Ficha nueva: IMEI (15 dígitos) o Serie, la marca y, si se sabe, categoría y modelo. */
    static LinkedHashMap<String, String> datosFicha(String identificador, Equipo e) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        // Exactly 15 digits goes under IMEI. Anything else goes under Serie.
        m.put(identificador.matches("[0-9]{15}") ? "IMEI" : "Serie", identificador);
        m.put("Marca", MARCA);
        if (e != null) {
            m.put("Categoria", e.categoria);
            if (!e.nombre.isEmpty()) m.put("Modelo", e.nombre);
        }
        return m;
    }

    /** Copia de los datos leídos con la marca y, si se sabe, categoría y modelo. */
    static LinkedHashMap<String, String> marcarApple(Map<String, String> datos, Equipo e) {
        // A copy, so the map passed in is not changed.
        LinkedHashMap<String, String> m = new LinkedHashMap<>(datos);
        m.put("Marca", MARCA);
        if (e != null) {
            m.put("Categoria", e.categoria);
            if (!e.nombre.isEmpty()) m.put("Modelo", e.nombre);
        }
        return m;
    }

    /** ¿El nombre comercial ya lleva la capacidad? Compara sin espacios ni mayúsculas. */
    static boolean nombreTraeCapacidad(String nombre, int gb) {
        if (gb <= 0 || nombre == null) return false;
        // Whitespace is removed on both sides, so spacing differences do not matter. A capacity of
        // 0 or below never matches.
        String n = nombre.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        return n.contains(Samsung.capacidadTexto(gb).toLowerCase(Locale.ROOT).replaceAll("\\s+", ""));
    }

    /** Los valores del alta: marca fija, sin capacidad, modelo ni color. */
    static void aplicarAlta(Map<String, String> m) {
        // Changes the given map in place.
        m.put("brand", "apple");
        m.remove("capacity_gb"); m.remove("model"); m.remove("color");
    }

}
