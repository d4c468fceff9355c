/*
 * Turns a saved purchase record (a JSONObject from Historial) into the field map the inventory
 * service expects, sends it through Cuenta, and writes the outcome back into the record under
 * "inventario", "compra", "datos" and "lectura_envio". Registration runs enviar → campos (built on
 * lecturaBase and lecturaDe) → cuenta.alta, then the buy-back check, price alignment with
 * alinearCompra, model storage and lecturaTrasAlta. The device reading also travels on its own
 * through enviarLectura and enviarRevision, which log their state with anotarEnvio, and
 * reintentarLecturas retries them. Both paths share the EN_CURSO set, which allows one send per
 * review key at a time, and fijarVersion must run before a reading is built so that appVersion is
 * filled. The text helpers and the status checks at the end read back what enviar stored.
 */
package cash.yourphone.revision.sinroot.poc;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Registrar en el inventario": vuelca una ficha ya guardada al SaaS.
 *
 * <p>La clave de visita se deriva de forma determinista:
 * {@code SHA-256(clave_de_ficha | fecha_de_compra)}, salvo que la ficha
 * ya tenga una válida de un alta anterior.
 */
final class Alta {

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private Alta() {
    }

    // ===== Mapeo de valores ===========================================

    private static final int[] CAPACIDADES = {64, 128, 256, 512, 1024, 2048};

    /** Precio con dos decimales; las comas se descartan. Null si no hay un precio razonable. */
    static String precio(String bruto) {
        // A null input returns null before any parsing.
        if (bruto == null) return null;
        try {
            // Commas are removed rather than read as decimal marks, then everything except digits
            // and dots is dropped: "1,299.50 €" becomes "1299.50", while "12,50" becomes "1250"
            // and is formatted as "1250.00". If the leftover is empty or has several dots,
            // parseDouble throws and the catch returns null.
            String soloNumero = bruto.replace(",", "").replaceAll("[^0-9.]", "");
            double importe = Double.parseDouble(soloNumero);
            // Amounts below one cent or above 999,999.99 count as no price, so zero and negative
            // values return null.
            if (importe < 0.01 || importe > 999_999.99) return null;
            // Locale.US makes the decimal separator a dot whatever the device locale is.
            return String.format(Locale.US, "%.2f", importe);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Capacidad TEÓRICA en GB: 58.59 -> 64; 120.73 -> 128.
     *
     * <p>Se toma el peldaño válido más cercano por escala logarítmica, y
     * solo se acepta si la distancia es menor que 0,35. Si no encaja con
     * ninguno, 0.
     */
    static int capacidad(String gbReales) {
        try {
            // A null argument throws inside the try and returns 0, the same as unparsable text.
            double medido = Double.parseDouble(gbReales.replaceAll("[^0-9.]", ""));
            if (medido <= 0) return 0;
            int mejor = 0;
            double mejorDist = Double.MAX_VALUE;
            for (int peldano : CAPACIDADES) {
                // The distance is the absolute natural log of the ratio, so being twice a step and
                // being half a step count the same. Example: 58.59/64 ≈ 0.915 gives |ln| ≈ 0.088,
                // the smallest over all steps, so 64 wins. 45/64 ≈ 0.703 gives about 0.352.
                double dist = Math.abs(Math.log(medido / peldano));
                if (dist < mejorDist) {
                    mejorDist = dist;
                    mejor = peldano;
                }
            }
            // The 0.35 cutoff accepts readings from about 0.70 to 1.42 times a step. 45 GB just
            // misses 64 and returns 0, which campos treats as an unknown capacity.
            return mejorDist < 0.35 ? mejor : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Solo los dígitos, sin ceros a la izquierda; null si no hay ninguno
     * o pasan de 7.
     */
    private static String entero(String bruto) {
        if (bruto == null) return null;
        // Every non-digit is stripped, so "87 %" and "087" both give "87".
        String limpio = bruto.replaceAll("[^0-9]", "");
        // The 7-digit cap keeps Long.parseLong far from overflow and lets lecturaBase read the
        // health value with Integer.parseInt.
        if (limpio.isEmpty() || limpio.length() > 7) return null;
        return String.valueOf(Long.parseLong(limpio));
    }

    /** Color en el formato del SaaS. */
    static String color(JSONObject ficha) {
        // 1) Si la ficha YA trae color, gana.
        String color = ficha.optString("color", "");

        // 2) Si no, el del catálogo por número de modelo o identificador.
        JSONObject datos = ficha.optJSONObject("datos");
        // The catalog is consulted only when the record brought no color. ModelNumber and
        // Identificador are passed as null when they are missing.
        if (color.isEmpty() && datos != null) {
            Catalogo.Pieza pieza = Catalogo.pieza(
                    datos.optString("ModelNumber", null),
                    datos.optString("Identificador", null));
            if (pieza != null) {
                color = pieza.color();
            }
        }

        // 3) Si tampoco, el de la descripción del informe IMEI.
        if (color.isEmpty()) {
            // The IMEI report's "Model Description" is preferred over "Model". A null from
            // colorDesdeDescripcion leaves the color empty.
            JSONObject campos = null;
            JSONObject informe = ficha.optJSONObject("informe_imei");
            if (informe != null) campos = informe.optJSONObject("campos");
            if (campos != null) {
                String deCampos = Fotos.colorDesdeDescripcion(
                        campos.optString("Model Description", campos.optString("Model", "")));
                if (deCampos != null) {
                    color = deCampos;
                }
            }
        }
        // Whichever source won, even an empty string, goes through Catalogo.colorSaas. campos adds
        // the field only when the result is non-empty.
        return Catalogo.colorSaas(color);
    }

    /**
     * El modelo sale del catálogo si lo reconoce; si no, del campo
     * "Modelo" de la ficha.
     */
    static String modelo(JSONObject ficha) {
        // campos calls this with the "datos" object, so these keys are read from the device data,
        // not from the whole record.
        Catalogo.Pieza pieza = Catalogo.pieza(
                ficha.optString("ModelNumber", null),
                ficha.optString("Identificador", null));
        // A catalog match whose model name is empty still falls back to the trimmed "Modelo".
        if (pieza != null && !pieza.modelo.isEmpty()) {
            return pieza.modelo;
        }
        return ficha.optString("Modelo", "").trim();
    }

    /**
     * Estado de las piezas para el SaaS ("battery:genuine|display:repaired"),
     * o null si no hay informe de reparaciones.
     */
    static String piezas(JSONObject ficha) {
        JSONObject diag = ficha.optJSONObject("diagnostico");
        // Parts are reported only when the diagnostic marks the repair report as present.
        // Otherwise the result is null and lecturaBase leaves out "parts".
        if (diag == null || !diag.optBoolean("informe_reparaciones", false)) {
            return null;
        }
        JSONArray piezas = diag.optJSONArray("piezas");
        if (piezas == null) return null;
        StringBuilder nombres = new StringBuilder();
        for (int i = 0; i < piezas.length(); i++) {
            JSONObject pieza = piezas.optJSONObject(i);
            // Entries that are not objects, or whose id has no entry in PIEZAS, are skipped
            // without notice.
            String nombre = pieza == null ? null : PIEZAS.get(pieza.optString("id"));
            if (nombre == null) continue;
            // An incident outranks a repair, so a part flagged with both is reported as unknown.
            // Example: a plain bateria entry and a pantalla entry with reparacion give
            // "battery:genuine|display:repaired".
            String estado = pieza.optBoolean("incidencia") ? "unknown"
                    : (pieza.optBoolean("reparacion") ? "repaired" : "genuine");
            // A pipe is written only between entries, so the string never starts or ends with one.
            if (nombres.length() > 0) nombres.append('|');
            nombres.append(nombre).append(':').append(estado);
        }
        // When every entry was skipped the result is null rather than an empty string.
        return nombres.length() == 0 ? null : nombres.toString();
    }

    /** Claves de pieza del diagnóstico a las del SaaS. */
    private static final Map<String, String> PIEZAS = new LinkedHashMap<>();
    static {
        // The left side is the diagnostic id and the right side the name the service uses. The map
        // is filled once, when the class loads, and only piezas reads it.
        String[][] mapa = {
                {"bateria", "battery"},
                {"pantalla", "display"},
                {"camaras", "camera"},
                {"camara_principal", "back_camera"},
                {"camara_tele", "tele_camera"},
                {"camara_ultra", "ultrawide_camera"},
                {"camara_frontal", "front_camera"},
                {"face_id", "face_id"},
                {"face_id_ir", "face_id_ir"},
                {"face_id_proyector", "face_id_projector"},
                {"lidar", "lidar"},
                {"placa", "logic_board"},
                {"cristal_trasero", "back_glass"},
                {"touch_id", "touch_id"},
        };
        for (String[] par : mapa) PIEZAS.put(par[0], par[1]);
    }

    // ===== La clave de visita =========================================

    /**
     * Deriva la clave de visita de forma determinista: "rv" más los
     * primeros 16 bytes, en hexadecimal, de SHA-256(clave | semilla).
     */
    private static String visitKey(JSONObject ficha, String semilla) throws Exception {
        // The seed is joined to the record's "clave" with a pipe. The same record and the same
        // seed therefore always give the same key, so registering one purchase again sends the
        // same visit_key.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((ficha.optString("clave") + "|" + semilla).getBytes(StandardCharsets.UTF_8));
        StringBuilder clave = new StringBuilder("rv");
        // Only the first 16 of the 32 digest bytes are kept. %02x prints each byte, negative ones
        // included, as two lowercase hex digits, so the key is "rv" followed by 32 characters.
        for (int i = 0; i < 16; i++) {
            clave.append(String.format("%02x", hash[i]));
        }
        return clave.toString();
    }

    /**
     * Una clave de visita NUEVA, distinta de la derivada de la compra
     * ({@link #visitKey}): usa la hora actual como semilla.
     */
    static String visitKeyNueva(JSONObject ficha) throws Exception {
        // The seed mixes the current time text with milliseconds, so it differs from any
        // purchase-date seed and from earlier calls. enviar uses it only when a new purchase of a
        // device that has left the inventory goes ahead.
        return visitKey(ficha, Historial.ahora() + "#" + System.currentTimeMillis());
    }

    /** Estado de la etiqueta en el SaaS, o "" si no se pudo leer. */
    static String estadoDeEtiqueta(Cuenta cuenta, long inventarioId) {
        // A failure while reading the label, or a label without "item", gives "". enviar then
        // trims it and passes it to AltaRepetida.esSalida.
        try {
            JSONObject etiqueta = cuenta.etiqueta(inventarioId);
            JSONObject item = etiqueta.optJSONObject("item");
            return item == null ? "" : item.optString("status", "");
        } catch (Exception e) {
            return ""; // no se pudo leer
        }
    }

    // ===== Los campos que se van a registrar ==========================

    static Map<String, String> campos(JSONObject ficha, String visitKey) {
        // Without device data nothing can be built, and enviar reports the exception as rejected
        // data.
        JSONObject datos = ficha.optJSONObject("datos");
        if (datos == null) {
            throw new IllegalArgumentException("La ficha no tiene datos del iPhone.");
        }
        // Samsung arma sus propios campos de alta.
        if (Samsung.esSamsung(Json.textos(datos))) {
            // Samsung records take their own path and return early, so none of the IMEI, model or
            // capacity checks below apply to them.
            JSONObject compra = ficha.optJSONObject("compra");
            return Samsung.camposAlta(Json.textos(datos),
                    precio(compra != null ? compra.optString("precio", null) : null),
                    compra != null ? compra.optString("fecha", "") : "", visitKey,
                    gradoDe(ficha));
        }
        // Apple no exige IMEI: se identifica en lecturaBase.
        boolean apple = Apple.esApple(Json.textos(datos));
        // Other non-Apple devices need exactly 15 digits after stripping. Apple devices are
        // checked later in lecturaBase, which accepts a serial instead.
        String imei = datos.optString("IMEI", "").replaceAll("[^0-9]", "");
        if (!apple && imei.length() != 15) {
            throw new IllegalArgumentException("Sin IMEI: no se puede dar de alta.");
        }
        // modelo gets the "datos" object. For Apple it is skipped and the model fields come from
        // Apple.aplicarAlta.
        String nombreModelo = apple ? "" : modelo(datos);
        if (!apple && !nombreModelo.toLowerCase(Locale.ROOT).startsWith("iphone")) {
            throw new IllegalArgumentException("Modelo no reconocido.");
        }
        // Apple gets a placeholder 1 only so it passes the zero check. Its capacity, if there is
        // one, comes from lecturaBase.
        int capacidadGb = apple ? 1 : capacidad(datos.optString("Capacidad", ""));
        if (capacidadGb == 0) {
            throw new IllegalArgumentException("No se sabe la capacidad.");
        }
        JSONObject compra = ficha.optJSONObject("compra");
        String precioAlta = precio(compra != null ? compra.optString("precio", null) : null);

        // Order matters, because a later put overwrites an earlier one: base reading, brand
        // fields, version 2 reading fields, price, grade, date, and visit_key last, so the key
        // passed in always wins.
        Map<String, String> campos = new LinkedHashMap<>();
        campos.putAll(lecturaBase(ficha));
        if (apple) {
            Apple.aplicarAlta(campos);
        } else {
            campos.put("model", nombreModelo);
            String colorSaas = color(ficha);
            if (!colorSaas.isEmpty()) campos.put("color", colorSaas);
        }
        Lectura.Datos lectura = lecturaDe(ficha);
        // Reading fields are added only when the record has a valid review key, because lecturaDe
        // returns null otherwise.
        if (lectura != null) campos.putAll(Lectura.campos(lectura, 2));
        if (precioAlta != null) campos.put("purchase_price", precioAlta);
        Grado.poner(campos, gradoDe(ficha));
        // Fecha de compra: solo la parte AAAA-MM-DD.
        String fechaCompra = compra != null ? compra.optString("fecha", "") : "";
        // The date must start with four, two and two digits joined by hyphens. Whatever follows
        // the tenth character, such as a time, is cut off, and a date in any other format is left
        // out.
        if (fechaCompra.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) {
            campos.put("purchase_date", fechaCompra.substring(0, 10));
        }
        campos.put("visit_key", visitKey);
        return campos;
    }

    /**
     * Guarda en la ficha el modelo que devolvió el SaaS tras el alta.
     * Apple: reescribe "Modelo" si cambió. Samsung: aplica el modelo del
     * servidor a los datos. Best-effort: un fallo aquí no deshace el alta.
     */
    static void guardarModelo(Historial historial, String clave, Samsung.ModeloServidor servidor) {
        // A null servidor makes guardado null, so the datos check below returns early and servidor
        // is never null after it.
        try {
            JSONObject guardado = servidor == null ? null : historial.buscar(clave);
            JSONObject datos = guardado == null ? null : guardado.optJSONObject("datos");
            if (datos == null) {
                return;
            }
            // An Apple record whose server name is empty falls through to the Samsung check. A
            // name that is unchanged writes nothing.
            if (Apple.esApple(Json.textos(datos)) && !servidor.nombre.isEmpty()) {
                if (servidor.nombre.equals(datos.optString("Modelo", ""))) {
                    return;
                }
                // A copy is edited and written back with anotar, instead of changing the looked-up
                // object in place.
                JSONObject nueva = new JSONObject(datos.toString());
                nueva.put("Modelo", servidor.nombre);
                historial.anotar(clave, "datos", nueva);
                return;
            }
            if (Samsung.esSamsung(Json.textos(datos))) {
                Map<String, String> datosNuevos = Samsung.conModelo(Json.textos(datos), servidor);
                // Samsung data is written back only when conModelo actually changed a text field.
                if (!datosNuevos.equals(Json.textos(datos))) {
                    historial.anotar(clave, "datos", Json.aJson(datosNuevos));
                }
            }
        } catch (Exception ignorar) {
            // best-effort: un fallo aquí no deshace el alta
        }
    }

    /** Grado elegido en "Compra y costo", o "". */
    static String gradoDe(JSONObject ficha) {
        // A null record is accepted. A missing purchase or grade gives "".
        JSONObject compra = ficha == null ? null : ficha.optJSONObject("compra");
        return compra == null ? "" : compra.optString("grado", "");
    }

    /** ¿Se compró y el grado elegido no es válido? */
    static boolean faltaGrado(JSONObject ficha) {
        JSONObject compra = ficha == null ? null : ficha.optJSONObject("compra");
        // True only for a purchase marked as bought whose grade Grado.claveValida rejects. A
        // record that was not bought never counts as missing a grade.
        return compra != null && compra.optBoolean("compro")
                && !Grado.claveValida(compra.optString("grado", ""));
    }

    // =====================================================================
    // =======  LECTURA DEL DISPOSITIVO  ====================================
    // =====================================================================

    /**
     * Campos de identidad y lectura comunes al alta y a la revisión.
     * Lanza IllegalArgumentException si no hay identificador válido.
     */
    static Map<String, String> lecturaBase(JSONObject ficha) {
        // Throws with the same message as campos, so identidad and identidades can catch it as an
        // invalid record.
        JSONObject datos = ficha.optJSONObject("datos");
        if (datos == null) {
            throw new IllegalArgumentException("La ficha no tiene datos del iPhone.");
        }
        boolean apple = Apple.esApple(Json.textos(datos));
        // Apple is identified through Apple.identificador, which may give a serial. Other brands
        // must give 15 IMEI digits. Whichever applies is sent under "imei".
        String identificador = apple
                ? Apple.identificador(Json.textos(datos))
                : datos.optString("IMEI", "").replaceAll("[^0-9]", "");
        if (apple ? identificador.isEmpty() : identificador.length() != 15) {
            throw new IllegalArgumentException(apple
                    ? "Sin IMEI ni serial: no se puede dar de alta."
                    : "Sin IMEI: no se puede dar de alta.");
        }
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("imei", identificador);
        // The second IMEI is optional and is sent only when it also has exactly 15 digits.
        String imei2 = datos.optString("IMEI2", "").replaceAll("[^0-9]", "");
        if (imei2.length() == 15) {
            campos.put("imei2", imei2);
        }
        // The serial keeps only letters and digits, and it is sent only when it is 8 to 14
        // characters long.
        String serie = datos.optString("Serie", "").replaceAll("[^A-Za-z0-9]", "");
        if (serie.length() >= 8 && serie.length() <= 14) {
            campos.put("serial", serie);
        }
        // Unlike in campos, an unknown capacity here only leaves the field out.
        int capacidadGb = capacidad(datos.optString("Capacidad", ""));
        if (capacidadGb > 0) {
            campos.put("capacity_gb", String.valueOf(capacidadGb));
        }
        // One to four dot-separated numbers are accepted, as in "1.2.3". Anything else, including
        // a trailing dot, is left out.
        if (datos.optString("iOS", "").matches("[0-9]+(\\.[0-9]+){0,3}")) {
            campos.put("ios_version", datos.optString("iOS"));
        }
        String salud = entero(datos.optString("Salud", null));
        // entero caps the value at seven digits, so parseInt cannot overflow. Readings above 100
        // are dropped.
        if (salud != null && Integer.parseInt(salud) <= 100) {
            campos.put("battery_health_pct", salud);
        }
        String ciclos = entero(datos.optString("Ciclos", null));
        if (ciclos != null) {
            campos.put("battery_cycles", ciclos);
        }
        // "actual/diseño"
        String[] mah = datos.optString("mAh", "").split("/");
        // Only an "actual/design" pair splits into exactly two parts. Both parts must be numbers,
        // so "2650/3000" sends 2650 and 3000; otherwise neither field is sent.
        if (mah.length == 2) {
            String actual = entero(mah[0]);
            String diseno = entero(mah[1]);
            if (actual != null && diseno != null) {
                campos.put("battery_mah_current", actual);
                campos.put("battery_mah_design", diseno);
            }
        }
        String estadoPiezas = piezas(ficha);
        if (estadoPiezas != null) {
            campos.put("parts", estadoPiezas);
        }
        String icloud = datos.optString("iCloud", "");
        // find_my is always sent. Exactly "Activo" becomes on, exactly "Desactivado" becomes off,
        // and anything else, including a missing value, becomes unknown.
        campos.put("find_my", icloud.equals("Activo") ? "on"
                : icloud.equals("Desactivado") ? "off" : "unknown");
        String activacion = datos.optString("Activacion", "").trim();
        // A value that starts with a slash is skipped, and a longer value is cut to its first 40
        // characters.
        if (!activacion.isEmpty() && !activacion.startsWith("/")) {
            campos.put("activation_state", activacion.length() > 40 ? activacion.substring(0, 40) : activacion);
        }
        return campos;
    }

    /** Datos de la lectura guardada en la ficha, o null si no hay review_key válida. */
    static Lectura.Datos lecturaDe(JSONObject ficha) {
        JSONObject diag = ficha.optJSONObject("diagnostico");
        // The review key gates the whole reading. Without a valid one no reading fields are built,
        // and enviarLectura answers sin_lectura.
        if (diag == null || !Lectura.claveValida(diag.optString("review_key", ""))) {
            return null;
        }
        JSONObject datos = ficha.optJSONObject("datos");
        Lectura.Datos lectura = new Lectura.Datos();
        lectura.mdmEstado = diag.optString("mdm_estado", "no_leido");
        // has() tells absent from blank: a missing organization is null, and a present but empty
        // one is "".
        lectura.organizacion = diag.has("mdm_org") ? diag.optString("mdm_org", "") : null;
        // supervisado and perfiles stay null when absent or JSON null, so "not read" stays apart
        // from false or zero.
        lectura.supervisado = diag.has("supervisado") && !diag.isNull("supervisado")
                ? Boolean.valueOf(diag.optBoolean("supervisado")) : null;
        lectura.perfiles = diag.has("perfiles") && !diag.isNull("perfiles")
                ? Integer.valueOf(diag.optInt("perfiles")) : null;
        // productType is null only when the record has no device data at all.
        lectura.productType = datos != null ? datos.optString("Identificador", "") : null;
        String region = datos == null ? "" : datos.optString("Region", "");
        // "XX - descripción" -> "XX"
        int separador = region.indexOf(" - ");
        // The region keeps the text before " - " only when that separator is past the first
        // character, so "ab - something" gives "AB". A value without the separator is just trimmed
        // and upper-cased.
        lectura.region = (separador > 0 ? region.substring(0, separador) : region)
                .trim().toUpperCase(Locale.ROOT);
        lectura.reviewKey = diag.optString("review_key");
        lectura.reviewedAt = diag.optString("reviewed_at", "");
        // This stays "" unless fijarVersion has already run.
        lectura.appVersion = appVersion();
        return lectura;
    }

    /** Versión de la app sin el sufijo "-poc", o "" si no se fijó. */
    static String appVersion() {
        // Returns what fijarVersion stored; because the field is volatile, every thread sees the
        // latest write.
        return versionApp;
    }

    /** Se fija una vez al arrancar. */
    private static volatile String versionApp = "";

    /**
     * Reads the installed versionName and removes every "-poc" in it. A null name or a failed
     * lookup keeps the previous value, which starts as "".
     */
    static void fijarVersion(Context contexto) {
        try {
            String v = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionName;
            if (v != null) {
                versionApp = v.replace("-poc", "");
            }
        } catch (Exception ignorar) {
        }
    }

    /** Campos de la revisión: destino en el inventario, identidad y lectura en la versión pedida. */
    static Map<String, String> camposRevision(JSONObject ficha, long idInventario,
                                              Lectura.Datos lectura, int version) {
        // Later maps overwrite earlier ones: the reading in the requested version beats the
        // identity fields, which beat the inventory target fields.
        Map<String, String> campos = new LinkedHashMap<>();
        campos.putAll(FichaUnica.objetivo(idInventario));
        campos.putAll(lecturaBase(ficha));
        campos.putAll(Lectura.campos(lectura, version));
        return campos;
    }

    /**
     * Shorthand that passes null for espera, so the wait state already stored for the same review
     * key is kept.
     */
    private static void anotarEnvio(Historial historial, JSONObject ficha,
            String reviewKey, String estado, String detalle, boolean intento, boolean ahora) {
        anotarEnvio(historial, ficha, reviewKey, estado, detalle, intento, ahora, null);
    }

    /**
     * Anota el estado del envío de lectura. Los intentos y la hora del
     * último se conservan mientras sea la misma review key.
     * {@code espera} null conserva la espera anterior de esa misma key.
     */
    private static void anotarEnvio(Historial historial, JSONObject ficha,
            String reviewKey, String estado, String detalle, boolean intento, boolean ahora, Boolean espera) {
        try {
            JSONObject guardado = historial.buscar(ficha.optString("clave"));
            JSONObject anterior = guardado == null ? null : guardado.optJSONObject("lectura_envio");
            // Counters carry over only when the stored entry has the same review key. A new key
            // starts from zero.
            boolean mismoIntento = anterior != null
                    && reviewKey.equals(anterior.optString("key"));
            // Example: the stored key K has 2 attempts. A call for K with intento true stores 3,
            // while a call for another key stores 1.
            int intentos = (mismoIntento ? anterior.optInt("intentos", 0) : 0) + (intento ? 1 : 0);
            // When ahora is false, the previous attempt time is kept for the same key, or 0 is
            // stored for a new key.
            long ultimo = ahora ? System.currentTimeMillis()
                    : (mismoIntento ? anterior.optLong("ultimo", 0L) : 0L);
            // A null espera inherits the stored wait only for the same key. The wait start is kept
            // while that key stays in wait, and restarts at the current time otherwise.
            boolean enEspera = espera != null ? espera
                    : (mismoIntento && anterior.optBoolean("espera"));
            // Cuándo empezó la espera: se conserva mientras siga la misma
            // key en espera; sin espera, 0.
            long desde = !enEspera ? 0L
                    : (mismoIntento && anterior.optBoolean("espera")
                            && anterior.optLong("desde", 0L) > 0L)
                    ? anterior.optLong("desde")
                    : System.currentTimeMillis();
            // Each call replaces the whole entry. fecha holds Historial.ahora(), while ultimo and
            // desde are milliseconds from System.currentTimeMillis.
            historial.anotar(ficha.optString("clave"), "lectura_envio", new JSONObject()
                    .put("key", reviewKey)
                    .put("estado", estado)        // pendiente|enviada|v1|rechazada
                    .put("detalle", detalle)
                    .put("fecha", Historial.ahora())
                    .put("intentos", intentos)
                    .put("ultimo", ultimo)
                    .put("espera", enEspera)
                    .put("desde", desde));
        } catch (Exception ignorar) {
            // La bitácora no debe tumbar el envío.
        }
    }

    /** Review keys con un envío en marcha: evita dos envíos de la misma lectura a la vez. */
    private static final Set<String> EN_CURSO = ConcurrentHashMap.newKeySet();

    // =====================================================================
    // =======  LECTURA: ENVÍO + REINTENTO  =================================
    // =====================================================================

    static long idInventario(JSONObject ficha) {
        // Throughout this class, an id of zero or less means the record is not linked to an
        // inventory entry yet.
        return FichaUnica.idInventario(ficha);
    }

    /**
     * Vincula la ficha al id del inventario. Si había una lectura
     * pendiente, reinicia su reloj de reintentos. Devuelve la ficha
     * actualizada, o la misma si no cambió nada.
     */
    static JSONObject vincularInventario(Historial historial, JSONObject ficha, long id) {
        try {
            // An id of zero or less never links anything, and a record already on this id is not
            // written again.
            if (id <= 0 || ficha == null || idInventario(ficha) == id) {
                return ficha;
            }
            // anotar returns the stored record. If it returns null, the original ficha is
            // returned.
            JSONObject guardado = historial.anotar(ficha.optString("clave"),
                    "inventario", FichaUnica.inventarioUnido(ficha.optJSONObject("inventario"), id));
            if (guardado != null) {
                JSONObject envio = guardado.optJSONObject("lectura_envio");
                // Only a pending reading has its attempts, last time and wait reset, so Reintento
                // starts over now that there is an entry to send to. Final states are left alone.
                if (envio != null && "pendiente".equals(envio.optString("estado"))) {
                    historial.anotar(guardado.optString("clave"), "lectura_envio",
                            new JSONObject(envio.toString()).put("intentos", 0).put("ultimo", 0)
                                    .put("espera", false).put("desde", 0));
                }
                // The record is reloaded so the caller gets both updates.
                return historial.buscar(ficha.optString("clave"));
            }
        } catch (Exception ignorar) {
            // best-effort
        }
        return ficha;
    }

    /** Identificador principal de la ficha, o "" si no tiene uno válido. */
    static String identidad(JSONObject ficha) {
        try {
            // Only IllegalArgumentException is caught, so missing data or a missing identifier
            // gives "".
            return lecturaBase(ficha).getOrDefault("imei", "");
        } catch (IllegalArgumentException invalida) {
            return "";
        }
    }

    /**
     * Works like identidad, but returns the list FichaUnica derives from the base fields. An empty
     * list means there is no valid identity.
     */
    static List<String> identidades(JSONObject ficha) {
        try {
            return FichaUnica.identidades(lecturaBase(ficha));
        } catch (IllegalArgumentException invalida) {
            return new ArrayList<>();
        }
    }

    /**
     * Envía la lectura guardada si toca según {@link Reintento}.
     * Devuelve sin_ficha, sin_lectura, en_curso, pendiente, error o el
     * estado que dejó el envío.
     */
    static String enviarLectura(Cuenta cuenta, Historial historial, JSONObject ficha) {
        String reviewKey = null;
        try {
            // The stored copy is reloaded by clave, so the reading, the inventory id and the send
            // log come from the history, not from the caller's object, which may be stale.
            JSONObject guardado = historial.buscar(ficha.optString("clave"));
            if (guardado == null) return "sin_ficha";
            Lectura.Datos lectura = lecturaDe(guardado);
            if (lectura == null) return "sin_lectura";
            long inventarioId = idInventario(guardado);
            String clave = lectura.reviewKey;
            // add returns false while another thread holds this key. reviewKey is set only after a
            // successful add, so the finally block never removes another caller's entry.
            if (!EN_CURSO.add(clave)) return "en_curso";
            reviewKey = clave;
            JSONObject envio = guardado.optJSONObject("lectura_envio");
            // The retry schedule applies only to a log entry for the same review key. A new
            // reading, or one with no log yet, is sent at once.
            if (envio != null && reviewKey.equals(envio.optString("key"))) {
                if (Reintento.esFinal(envio.optString("estado"))) return envio.optString("estado");
                // There are two schedules. While in wait, tocaEspera looks at the last attempt and
                // the wait start; otherwise toca backs off by attempt count and last attempt.
                boolean pide = envio.optBoolean("espera")
                        ? Reintento.tocaEspera(envio.optLong("ultimo", 0),
                                envio.optLong("desde", 0), System.currentTimeMillis())
                        : Reintento.toca(envio.optInt("intentos", 0),
                                envio.optLong("ultimo", 0), System.currentTimeMillis());
                if (!pide) return "pendiente";
            }
            if (!cuenta.conSesion()) { // sin sesión no se toca la red
                // Without a session the reading is logged as pending, with no attempt counted and
                // no time stamped, so logging in does not delay the next try.
                anotarEnvio(historial, guardado, reviewKey, "pendiente", "sin sesión", false, false, null);
                return "pendiente";
            }
            // A reading always starts at version 2, and enviarRevision may step down to 1.
            return enviarRevision(cuenta, historial, guardado, lectura, inventarioId, 2);
        } catch (Exception e) {
            // enviarRevision handles most failures itself. This catch covers only failures around
            // it, and EN_CURSO is still released.
            return "error";
        } finally {
            if (reviewKey != null) {
                EN_CURSO.remove(reviewKey);
            }
        }
    }

    /** El envío de la revisión, compartido por el envío normal y el reenvío en v1. */
    private static String enviarRevision(Cuenta cuenta, Historial historial, JSONObject ficha,
            Lectura.Datos lectura, long inventarioId, int version) {
        String estado;
        String detalle = "";
        try {
            // camposRevision throws IllegalArgumentException for a record without an identity, and
            // the catch below treats it as rejected data.
            JSONObject respuesta = cuenta.revision(camposRevision(ficha, inventarioId, lectura, version));
            JSONObject review = respuesta.optJSONObject("review");
            // Sin id previo: si el SaaS devolvió uno y guardó (o ya tenía)
            // la revisión, se vincula la ficha ahora.
            if (inventarioId <= 0 && respuesta.optLong("id", 0) > 0
                    && (review == null || review.optBoolean("saved") || review.optBoolean("duplicate"))) {
                // The record is linked before logging, and the reassigned ficha is what
                // anotarEnvio receives.
                ficha = vincularInventario(historial, ficha, respuesta.optLong("id"));
            }
            // A reply without a review block counts as enviada for version 2 and as v1 for version
            // 1. Otherwise Reintento.deRespuesta maps saved, duplicate and error to a state.
            estado = review == null
                    ? (version >= 2 ? "enviada" : "v1")
                    : Reintento.deRespuesta(review.optBoolean("saved"),
                            review.optBoolean("duplicate"), review.optString("error", ""), version);
            // The reason, or the error when there is no reason, is kept only when the review was
            // neither saved nor a duplicate.
            if (review != null && !review.optBoolean("saved") && !review.optBoolean("duplicate")) {
                detalle = review.optString("reason", review.optString("error", ""));
            }
        } catch (IllegalArgumentException e) {
            estado = "rechazada"; // datos inválidos
            detalle = "datos";
        } catch (Cuenta.Fallo fallo) {
            // The last argument tells Reintento whether the record had no inventory id yet.
            estado = Reintento.clasificar(fallo.status, fallo.codigo(), version, inventarioId <= 0);
            // The detail is the status plus the code when there is one, for example "422
            // invalid_field".
            detalle = fallo.status + (fallo.codigo().isEmpty() ? "" : " " + fallo.codigo());
        } catch (Exception e) {
            // Any other exception is filed as a network problem.
            estado = "red";
            detalle = "sin conexión";
        }
        if (estado.equals("reenviar_v1")) {
            // The version 1 resend is a separate call that logs and returns its own state; this
            // call logs nothing.
            return enviarRevision(cuenta, historial, ficha, lectura, inventarioId, 1);
        }
        // Only enviada, v1 and rechazada are stored as they are; any other state, such as red,
        // espera or sesion, is stored as pendiente. Reintento decides whether it counts as an
        // attempt and stamps the time, and the wait flag is set only for espera.
        String estadoFinal = (estado.equals("enviada") || estado.equals("v1") || estado.equals("rechazada"))
                ? estado : "pendiente";
        anotarEnvio(historial, ficha, lectura.reviewKey, estadoFinal, detalle, Reintento.cuenta(estado), Reintento.marcaHora(estado), estado.equals("espera"));
        // An expired session is first logged as pending and then reported to the account, so the
        // reading stays pending for later tries.
        if (estado.equals("sesion")) {
            cuenta.avisarSesionVencida();
        }
        return estadoFinal;
    }

    /** Reintento silencioso de las lecturas pendientes del historial. */
    static void reintentarLecturas(Cuenta cuenta, Historial historial) {
        // Without a session, no record is read or sent.
        if (!cuenta.conSesion()) {
            return; // sin sesión ni se intenta
        }
        JSONArray todo = historial.todo();
        for (int i = 0; i < todo.length(); i++) {
            JSONObject ficha = todo.optJSONObject(i);
            if (ficha == null) continue;
            JSONObject envio = ficha.optJSONObject("lectura_envio");
            // Only entries logged as pendiente are tried. Each goes through enviarLectura, so the
            // retry schedule and the EN_CURSO guard still apply, and results are ignored.
            if (envio != null && "pendiente".equals(envio.optString("estado"))) {
                enviarLectura(cuenta, historial, ficha);
            }
        }
    }

    // ===== Resultado ==================================================

    /** Texto del resultado, para la pantalla y para el recibo. */
    static String texto(JSONObject inventario) {
        if (inventario == null) return "";
        // Keys on the "estado" that enviar stored. A missing state falls into the error branch.
        switch (inventario.optString("estado")) {
            case "enviando":
                return Idioma.t("Enviando al inventario…");
            case "registrado":
                // The id appears only when enviar stored one, and textoGrado adds the model and
                // grade.
                return Idioma.t("Registrado en el inventario")
                        + (inventario.has("id") ? " (#" + inventario.optLong("id") + ")" : "")
                        + textoGrado(inventario);
            case "ya_estaba":
                // Only the already-registered case gets the price notice or the other-person
                // notice.
                return textoPrecio(inventario, Idioma.t("Ya estaba en el inventario")
                        + (inventario.has("id") ? " (#" + inventario.optLong("id") + ")" : "")
                        + textoGrado(inventario));
            default:
                // Stored messages are kept untranslated, so traducirMensaje translates them when
                // they are shown.
                String texto = Idioma.t("No se registró en el inventario: ")
                        + traducirMensaje(inventario.optString("mensaje", "error"));
                // Un modelo desconocido no se corrige desde COMPRA Y COSTO.
                if (inventario.optBoolean("rechazado")
                        && !"model_unknown".equals(inventario.optString("codigo"))) {
                    // The correction hint is added only for data that campos or the service
                    // rejected, and never for an unknown model.
                    if (texto.endsWith(".")) texto = texto.substring(0, texto.length() - 1);
                    texto += Idioma.t(". Corrige el dato desde COMPRA Y COSTO.");
                }
                return texto;
        }
    }

    /** Añade el aviso de otra persona o de precio no cambiado, si lo hay. */
    static String textoPrecio(JSONObject inventario, String base) {
        // The other-person notice wins and hides the price notice. A base that already ends in a
        // period gets only a space before the new sentence.
        if (inventario.optBoolean("otra_persona")) {
            return base + (base.endsWith(".") ? " " : ". ")
                    + Idioma.t("Está a cargo de otra persona del negocio. No se cambió nada; si el precio es otro, díselo a quien lo registró.");
        }
        return inventario.optBoolean("precio_no_cambiado")
                ? base + (base.endsWith(".") ? " " : ". ")
                        + Idioma.t("El precio y la fecha no se cambiaron; para corregirlos, edítalo en el SaaS.")
                : base;
    }

    /** Modelo y grado que guardó el SaaS, para añadir al texto del resultado. */
    static String textoGrado(JSONObject inventario) {
        StringBuilder texto = new StringBuilder();
        JSONObject modelo = inventario.optJSONObject("modelo");
        // The model and the grade each appear only when their name is non-empty, each after a " ·
        // " separator.
        if (modelo != null && !modelo.optString("nombre", "").isEmpty()) {
            texto.append(" · ").append(modelo.optString("nombre"));
            // The capacity is added only when it is positive and Apple.nombreTraeCapacidad says
            // the name does not already contain it.
            if (modelo.optInt("capacidad_gb", 0) > 0
                    && !Apple.nombreTraeCapacidad(modelo.optString("nombre"), modelo.optInt("capacidad_gb"))) {
                texto.append(' ').append(Samsung.capacidadTexto(modelo.optInt("capacidad_gb")));
            }
        }
        JSONObject grado = inventario.optJSONObject("grado");
        if (grado != null && !grado.optString("nombre", "").isEmpty()) {
            texto.append(" · ").append(Idioma.t("Grado: ")).append(grado.optString("nombre"));
            // The different-grade warning is shown only together with the grade name.
            if (inventario.optBoolean("grado_distinto")) {
                texto.append(". ")
                        .append(Idioma.t("Ya estaba en tu inventario con este grado: no se cambia desde la app."));
            }
        }
        return texto.toString();
    }

    // ===== Alineación de la ficha con una recompra ====================

    /**
     * Alinea la compra guardada con lo que confirmó el inventario. Borra
     * siempre 'anterior'; si el efecto no es NINGUNO, aplica el precio
     * (cuando {@link AltaRepetida#restaura} lo permite), la fecha y el costo.
     */
    static void alinearCompra(Historial historial, JSONObject ficha,
                               AltaRepetida.Efecto efecto, String precioSaas, String fechaSaas) {
        try {
            JSONObject compra = ficha.optJSONObject("compra");
            if (compra == null) return;
            boolean seCorrige = efecto != AltaRepetida.Efecto.NINGUNO;
            // With nothing to remove and nothing to correct, the record is left untouched.
            if (!compra.has("anterior") && !seCorrige) {
                return;
            }
            String clave = ficha.optString("clave");
            // The edits go to a copy, which is always written back, so "anterior" disappears even
            // when nothing else changes.
            JSONObject nueva = new JSONObject(compra.toString());
            JSONObject anterior = nueva.optJSONObject("anterior");
            nueva.remove("anterior");
            // Precio del SaaS, o el que ya estaba guardado antes.
            String costo = null;
            if (seCorrige) {
                // The service price wins when there is one; otherwise a non-empty previous price
                // is restored. The date follows the same rule.
                String precio = precioSaas != null
                        ? AltaRepetida.formatoLocal(precioSaas)
                        : (anterior != null && !anterior.optString("precio", "").isEmpty()
                                ? anterior.optString("precio") : null);
                String fecha = fechaSaas != null ? fechaSaas
                        : (anterior != null && !anterior.optString("fecha", "").isEmpty()
                                ? anterior.optString("fecha") : null);
                // The price, and with it the cost, changes only when AltaRepetida.restaura allows
                // it for this effect; the date does not depend on that. When the price came from
                // anterior, anterior is non-null, and the cost becomes the old cost if one was
                // stored.
                if (precio != null && AltaRepetida.restaura(efecto)) {
                    nueva.put("precio", precio);
                    // El costo: el precio del SaaS, o el costo anterior si lo había.
                    costo = precioSaas != null ? precio
                            : (anterior.has("costo") ? anterior.optString("costo", "") : null);
                }
                if (fecha != null) {
                    nueva.put("fecha", fecha);
                }
            }
            historial.anotar(clave, "compra", nueva);
            // The cost is written as its own field only when one was chosen.
            if (costo != null) {
                historial.anotar(clave, "costo", costo);
            }
        } catch (Exception ignorar) {
        }
    }

    // ===== El envío ===================================================

    static JSONObject enviar(Cuenta cuenta, Historial historial, JSONObject ficha) {
        // With no Confirmador the user is never asked, so AltaRepetida.reintentar decides a
        // possible buy-back with a false answer.
        return enviar(cuenta, historial, ficha, null);
    }

    /**
     * Asked only when the service reports the device in an exit state. If the callback throws, the
     * answer counts as false.
     */
    interface Confirmador {
        /**
         * ¿Registrar como compra NUEVA un equipo que el SaaS tiene en este
         * estado? Falso = quedarse con el registro existente.
         */
        boolean compraOtraVez(String status);
    }

    /** Registra la ficha en el inventario y guarda el resultado en el historial. */
    static JSONObject enviar(Cuenta cuenta, Historial historial, JSONObject ficha,
                             Confirmador confirmador) {
        JSONObject inventario = new JSONObject();
        try {
            JSONObject compra = ficha.optJSONObject("compra");
            JSONObject previo = ficha.optJSONObject("inventario");
            // A valid visit_key from an earlier attempt is reused. Otherwise the key is derived
            // from the purchase date, or from the current time when there is no purchase or no
            // date, so retries of one purchase keep one key.
            String key = previo != null && AltaRepetida.claveValida(previo.optString("visit_key"))
                    ? previo.optString("visit_key")
                    : visitKey(ficha, compra == null ? Historial.ahora() : compra.optString("fecha", Historial.ahora()));
            // The key and time go into the result before any network call, so even an error result
            // keeps the key for the next try.
            inventario.put("visit_key", key)
                    .put("fecha", Historial.ahora());
            boolean sinSesion = false;
            JSONObject respuesta;
            try {
                if (!cuenta.conSesion()) {
                    sinSesion = true;
                    // A missing session is raised as IllegalArgumentException to share the error
                    // branch, and sinSesion stops it from being marked as rejected data.
                    throw new IllegalArgumentException("Inicia sesión con tu cuenta para registrar en el inventario.");
                }
                // Validation failures in campos also arrive as IllegalArgumentException and are
                // treated as rejected data.
                respuesta = cuenta.alta(campos(ficha, key));

                // Posible recompra de un equipo que ya salió del inventario:
                // se pide confirmación antes de registrarlo con clave nueva.
                if (AltaRepetida.sospechaRecompra(
                        respuesta.optBoolean("existed"),
                        AltaRepetida.precioAceptado(Json.mapa(respuesta)),
                        respuesta.optLong("id", 0),
                        previo != null && AltaRepetida.claveValida(previo.optString("visit_key")))) {
                    // The status comes from the reply first, and from the label only when the
                    // reply lacks it. It is trimmed before esSalida.
                    String estadoSaas = AltaRepetida.statusDe(Json.mapa(respuesta));
                    // Si la respuesta no trae el estado, se lee de la etiqueta.
                    if (estadoSaas.isEmpty()) {
                        estadoSaas = estadoDeEtiqueta(cuenta, respuesta.optLong("id"));
                    }
                    estadoSaas = estadoSaas.trim();
                    // Only an exit status leads to asking. With no confirmador, or one that
                    // throws, otraVez stays false.
                    if (AltaRepetida.esSalida(estadoSaas)) {
                        boolean otraVez = false;
                        if (confirmador != null) {
                            try {
                                otraVez = confirmador.compraOtraVez(estadoSaas);
                            } catch (Exception nadie) {
                                // sin confirmación: se queda el registro existente
                            }
                        }
                        // On a second registration the fresh key replaces the stored one, and
                        // respuesta becomes the second reply. Everything below, including existed
                        // and id, then describes the new entry.
                        if (AltaRepetida.reintentar(estadoSaas, otraVez)) {
                            String claveFresca = visitKeyNueva(ficha);
                            inventario.put("visit_key", claveFresca);
                            respuesta = cuenta.alta(campos(ficha, claveFresca));
                        }
                    }
                }

                inventario.put("estado", respuesta.optBoolean("existed") ? "ya_estaba" : "registrado");
                if (respuesta.has("id")) inventario.put("id", respuesta.optLong("id"));
                // isNull is checked first because optString turns a JSON null into the text
                // "null". The link is stored only when Ficha.enlaceValido accepts it.
                String shareUrl = respuesta.isNull("share_url") ? "" : respuesta.optString("share_url", "");
                if (Ficha.enlaceValido(shareUrl)) {
                    inventario.put("share_url", shareUrl);
                }
                // filled is stored as "completados" only when it is non-empty.
                JSONArray llenados = respuesta.optJSONArray("filled");
                if (llenados != null && llenados.length() > 0) {
                    inventario.put("completados", llenados);
                }
                // Grado que guardó el SaaS; se marca si difiere del de la app
                // en un equipo que ya existía.
                Grado.Opcion grado = Grado.leerGuardado(Json.mapa(respuesta));
                if (grado != null) {
                    inventario.put("grado", new JSONObject().put("clave", grado.clave).put("nombre", grado.nombre));
                    // A grade mismatch is flagged only for a device that already existed, where
                    // the app does not change the grade.
                    if (respuesta.optBoolean("existed") && Grado.difiere(gradoDe(ficha), grado)) {
                        inventario.put("grado_distinto", true);
                    }
                }
                JSONObject anterior = compra == null ? null : compra.optJSONObject("anterior");
                // decidir weighs the app's price, the service's accepted and stored prices, and
                // the previous price kept in "anterior". The same effect drives both the notice
                // and alinearCompra.
                AltaRepetida.Efecto efecto = AltaRepetida.decidir(respuesta.optBoolean("existed"),
                        AltaRepetida.precioAceptado(Json.mapa(respuesta)),
                        compra == null ? null : compra.optString("precio", null),
                        AltaRepetida.precioSaas(Json.mapa(respuesta)),
                        anterior != null ? anterior.optString("precio", null) : null);
                AltaRepetida.Aviso aviso = AltaRepetida.aviso(
                        respuesta.optBoolean("existed"), respuesta.optLong("id", 0), efecto);
                // The price notice and the other-person notice exclude each other here;
                // textoPrecio reads them.
                if (aviso == AltaRepetida.Aviso.PRECIO) {
                    inventario.put("precio_no_cambiado", true);
                } else if (aviso == AltaRepetida.Aviso.OTRA_PERSONA) {
                    inventario.put("otra_persona", true);
                }
                // Uses the ficha as passed in, and runs before the inventory result is written.
                alinearCompra(historial, ficha, efecto,
                        AltaRepetida.precioSaas(Json.mapa(respuesta)),
                        AltaRepetida.fechaSaas(Json.mapa(respuesta)));
                // Modelo que devolvió el SaaS, si lo devolvió.
                Samsung.ModeloServidor modelo = Samsung.leerModelo(Json.mapa(respuesta));
                if (modelo != null) {
                    inventario.put("modelo", new JSONObject()
                            .put("nombre", modelo.nombre)
                            .put("capacidad_gb", modelo.capacidadGb)
                            .put("fuente", modelo.fuente)
                            .put("aviso", modelo.aviso));
                    // The model summary goes into the result and, through guardarModelo, into the
                    // stored device data.
                    guardarModelo(historial, ficha.optString("clave"), modelo);
                }
                // La lectura del dispositivo viaja en la misma alta.
                lecturaTrasAlta(cuenta, historial, ficha, respuesta);
            } catch (IllegalArgumentException e) {
                // The exception message becomes the user text. rechazado marks data the user must
                // correct before retrying.
                inventario.put("estado", "error").put("mensaje", e.getMessage());
                // Sin sesión no es un dato rechazado.
                if (!sinSesion) {
                    inventario.put("rechazado", true);
                }
            } catch (Cuenta.Fallo fallo) {
                // mensaje is told whether the record is Apple, which lets the service's own text
                // through.
                inventario.put("estado", "error")
                        .put("http", fallo.status)
                        .put("codigo", fallo.codigo())
                        .put("mensaje", mensaje(fallo, esAppleFicha(ficha)));
                // A 422 counts as rejected data.
                if (fallo.status == 422) {
                    inventario.put("rechazado", true);
                }
                // When Samsung.errorModelo returns 2, the rejected flag is removed again, even
                // after a 422, so texto leaves out the correction hint.
                if (Samsung.errorModelo(fallo.status, fallo.codigo()) == 2) {
                    inventario.remove("rechazado");
                }
            } catch (Exception e) {
                // Any other exception stores only its class name, in the form traducirMensaje
                // recognizes.
                inventario.put("estado", "error").put("mensaje", "Error inesperado (" + e.getClass().getSimpleName() + ").");
            }
        } catch (Exception e) {
            // This catch covers failures before the request, such as computing the key, so the
            // result may lack visit_key.
            try {
                inventario.put("estado", "error").put("mensaje", "Error inesperado (" + e.getClass().getSimpleName() + ").");
            } catch (Exception ignorar) {
                // se guarda lo que haya
            }
        }
        try {
            // The result is always written, errors included; cerrada, rechazada and reintentable
            // read it afterwards.
            historial.anotar(ficha.optString("clave"), "inventario", inventario);
        } catch (Exception e) {
            // Un fallo de guardado no debe tumbar el alta que ya se hizo
            // en el servidor: la pantalla sí muestra el resultado.
        }
        return inventario;
    }

    /** Anota el resultado de la lectura que viajó con el alta. */
    private static void lecturaTrasAlta(Cuenta cuenta, Historial historial,
                                         JSONObject ficha, JSONObject alta) {
        String reviewKey = null;
        try {
            Lectura.Datos lectura = lecturaDe(ficha);
            // Without a valid review key there is nothing to log.
            if (lectura == null) return;
            String clave = lectura.reviewKey;
            // If a reading send for this key is already running, this call logs nothing.
            if (!EN_CURSO.add(clave)) return;
            reviewKey = clave;
            JSONObject review = alta.optJSONObject("review");
            // A reply without a review block leaves the reading pending, for enviarLectura to send
            // later.
            String estado = review == null
                    ? "pendiente"
                    : Reintento.deRespuesta(review.optBoolean("saved"),
                            review.optBoolean("duplicate"), review.optString("error", ""), 2);
            if (estado.equals("reenviar_v1")) {
                // The version 1 resend needs the id from the reply, and enviarRevision logs its
                // own result. Without an id nothing is logged.
                if (alta.optLong("id", 0) > 0) { // sin id no hay a quién mandarlo
                    enviarRevision(cuenta, historial, ficha, lectura, alta.optLong("id"), 1);
                }
                return;
            }
            String detalle = review == null ? "sin respuesta de lectura"
                    : review.optString("reason", review.optString("error", ""));
            // Only enviada and rechazada are kept as they are; any other state becomes pendiente.
            // No wait flag is passed, so an earlier wait for this key is kept.
            String estadoFinal = (estado.equals("enviada") || estado.equals("rechazada"))
                    ? estado : "pendiente";
            anotarEnvio(historial, ficha, lectura.reviewKey, estadoFinal, detalle, Reintento.cuenta(estado), Reintento.marcaHora(estado));
        } catch (Exception ignorar) {
            // El alta ya se hizo; la lectura queda para el reintento.
        } finally {
            if (reviewKey != null) {
                EN_CURSO.remove(reviewKey);
            }
        }
    }

    /** Traduce el mensaje guardado, conservando las partes variables. */
    static String traducirMensaje(String mensaje) {
        // A null message gives "".
        if (mensaje == null) return "";
        // The server-error and unexpected-error forms built by mensaje and enviar are matched so
        // that only the fixed text is translated. "Error del servidor (HTTP 503)." keeps 503 and
        // the closing ").".
        Matcher http = Pattern
                .compile("^Error del servidor \\(HTTP (\\d+)\\)\\.$").matcher(mensaje);
        if (http.find()) return Idioma.t("Error del servidor (HTTP ") + http.group(1) + ").";
        Matcher fallo = Pattern
                .compile("^Error inesperado \\((.*)\\)\\.$").matcher(mensaje);
        if (fallo.find()) return Idioma.t("Error inesperado (") + fallo.group(1) + ").";
        // Messages from invalid_field keep the server text or field after the translated "Dato
        // rechazado" prefix. Any other message is translated whole.
        return mensaje.startsWith("Dato rechazado")
                ? Idioma.t("Dato rechazado") + mensaje.substring("Dato rechazado".length())
                : Idioma.t(mensaje);
    }

    /** ¿La ficha es de un equipo Apple (y no Samsung)? */
    static boolean esAppleFicha(JSONObject ficha) {
        JSONObject datos = ficha == null ? null : ficha.optJSONObject("datos");
        // Samsung is tested first, so data that both brand checks accept counts as not Apple.
        return datos != null && !Samsung.esSamsung(Json.textos(datos))
                && Apple.esApple(Json.textos(datos));
    }

    /**
     * Para Apple, en 403, 422 o invalid_imei se muestra el mensaje del
     * SaaS si lo trae; si no, el mensaje general.
     */
    private static String mensaje(Cuenta.Fallo fallo, boolean esApple) {
        // The server's "mensaje" is used only when the flag is set, the body has a non-empty
        // message, and the failure is a 403, a 422 or invalid_imei. Otherwise the code-based text
        // is used.
        String servidor = fallo.cuerpo == null ? "" : fallo.cuerpo.optString("mensaje", "");
        if (esApple && fallo.cuerpo != null && !servidor.isEmpty()
                && (fallo.status == 403 || fallo.status == 422
                || fallo.codigo().equals("invalid_imei"))) {
            return servidor;
        }
        return mensaje(fallo);
    }

    /** Mensaje para el usuario según el código de error del SaaS. */
    private static String mensaje(Cuenta.Fallo fallo) {
        String servidor = fallo.cuerpo == null ? "" : fallo.cuerpo.optString("mensaje", "");
        String campo = fallo.cuerpo == null ? "" : fallo.cuerpo.optString("campo", "");
        // Known codes give fixed texts, and some of them prefer the server's message when it has
        // one.
        switch (fallo.codigo()) {
            case "category_not_enabled":
                return servidor.isEmpty()
                        ? "Tu cuenta no tiene activada la categoría de este equipo."
                        : servidor;
            case "tenant_inactive":
                return "La cuenta del negocio no está activa.";
            case "module_required":
                return "Tu cuenta no tiene el módulo de inventario (Flipping).";
            case "role_not_allowed":
                return "Tu usuario no tiene permiso para registrar compras.";
            case "token_expired":
            case "token_invalid":
                return "La sesión caducó. Vuelve a iniciar sesión con tu cuenta.";
            case "invalid_field":
                // Example: no server text and campo "imei" give "Dato rechazado (imei)", which
                // traducirMensaje later splits.
                return (servidor.isEmpty() ? "Dato rechazado" : servidor) + (campo.isEmpty() ? "" : " (" + campo + ")");
            case "brand_mismatch":
                return servidor.isEmpty() ? "La marca no coincide con el modelo elegido." : servidor;
            case "invalid_imei":
                return "El SaaS rechazó el IMEI.";
            case "rate_limited":
                return "Demasiados intentos. Prueba en unos minutos.";
        }
        // For an unknown code, the server message is shown when there is one.
        if (!servidor.isEmpty()) {
            return servidor;
        }
        // Status 0 is read as no connection. Any other status gives the HTTP form that
        // traducirMensaje recognizes.
        if (fallo.status == 0) {
            return "Sin conexión con el servidor.";
        }
        return "Error del servidor (HTTP " + fallo.status + ").";
    }

    // ===== Estado del registro ========================================

    /** ¿La ficha quedó registrada en el inventario? */
    static boolean cerrada(JSONObject ficha) {
        JSONObject inv = ficha == null ? null : ficha.optJSONObject("inventario");
        if (inv == null) return false;
        // Only registered or already-present count as closed; an error or "enviando" does not.
        String estado = inv.optString("estado");
        return estado.equals("registrado") || estado.equals("ya_estaba");
    }

    /** ¿El inventario rechazó un dato de la ficha? */
    static boolean rechazada(JSONObject ficha) {
        JSONObject inv = ficha == null ? null : ficha.optJSONObject("inventario");
        // An error without the rechazado flag, such as a network failure or a missing session, is
        // not rejected and stays pending.
        return inv != null && "error".equals(inv.optString("estado")) && inv.optBoolean("rechazado");
    }

    /** Se compró y ni se registró ni fue rechazada. */
    static boolean pendiente(JSONObject ficha) {
        JSONObject compra = ficha == null ? null : ficha.optJSONObject("compra");
        // A bought record stays pending until it is closed or rejected.
        return compra != null && compra.optBoolean("compro") && !cerrada(ficha) && !rechazada(ficha);
    }

    /**
     * The label switches to the retry text once an error result is stored for a bought record.
     */
    static String textoBoton(JSONObject ficha) {
        return Idioma.t(reintentable(ficha) ? "REINTENTAR ALTA EN INVENTARIO" : "REGISTRAR EN INVENTARIO");
    }

    /** Se compró y todavía no hay resultado de alta. */
    static boolean compradoSinAlta(JSONObject ficha) {
        JSONObject compra = ficha.optJSONObject("compra");
        // Unlike pendiente, any stored result, even an error, ends this state. ficha must not be
        // null here.
        return compra != null && compra.optBoolean("compro") && !ficha.has("inventario");
    }

    /**
     * Any error result counts, rejected or not. ficha must not be null here.
     */
    static boolean reintentable(JSONObject ficha) {
        JSONObject compra = ficha.optJSONObject("compra");
        JSONObject inv = ficha.optJSONObject("inventario");
        return compra != null && compra.optBoolean("compro")
                && inv != null && "error".equals(inv.optString("estado"));
    }
}
