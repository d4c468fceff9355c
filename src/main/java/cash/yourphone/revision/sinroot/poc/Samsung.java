package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reglas de la pesta&ntilde;a <b>Samsung</b> que no dependen de Android: lectura de
 * respuestas (informes y cotizaci&oacute;n), decisiones sobre qu&eacute; hacer y c&oacute;mo
 * etiquetar.
 * <p>
 * Las respuestas del servidor llegan ya decodificadas a {@code Map}/{@code List}/texto.
 */
final class Samsung {

    static final String MARCA = "samsung";

    private Samsung() {
    }

    /* ==== IMEI ==== */

    /** El campo "Marca" del dispositivo dice Samsung, sin importar may&uacute;sculas. */
    static boolean esSamsung(Map<String, String> datos) {
        return datos != null && MARCA.equalsIgnoreCase(datos.getOrDefault("Marca", "").trim());
    }

    /** D&iacute;gito verificador de Luhn. */
    static int luhn(String imei) {
        return LecturaImei.digito(imei);
    }

    /**
     * 15 cifras, no todas iguales, con el d&iacute;gito verificador de Luhn correcto.
     * Un imei de un solo d&iacute;gito repetido 15 veces no es v&aacute;lido.
     */
    static boolean imeiValido(String imei) {
        if (imei == null || !imei.matches("[0-9]{15}")) {
            return false;
        }
        if (imei.chars().distinct().count() == 1) {
            return false;
        }
        // The check digit is computed over the first 14 digits and compared with the 15th. The
        // all-same-digit test above rejects a repeated single digit even when its Luhn digit
        // happens to match.
        return luhn(imei.substring(0, 14)) == imei.charAt(14) - '0';
    }

    /** Normaliza lo tecleado como imei (ver {@link LecturaImei#entrada}). */
    static String normalizarImei(String entrada) {
        return LecturaImei.entrada(entrada);
    }

    /* ==== Informes ==== */

    /** Un informe guardado: servicio, fecha y campos, en orden de aparici&oacute;n. */
    static final class Informe {
        final String servicio;
        final String fecha; // vacía si no vino fecha
        final LinkedHashMap<String, String> campos;

        Informe(String servicio, String fecha, Map<String, String> campos) {
            this.servicio = servicio == null ? "" : servicio;
            this.fecha = fecha == null ? "" : fecha;
            // The fields are copied, so later changes to the caller's map do not reach the report.
            this.campos = campos == null ? new LinkedHashMap<String, String>()
                    : new LinkedHashMap<String, String>(campos);
        }
    }

    /**
     * Por cada servicio gana el informe de fecha m&aacute;s reciente (comparaci&oacute;n
     * lexicogr&aacute;fica). En la mezcla gana el primer valor de cada clave; si otro
     * servicio trae un valor distinto para la misma clave, se agrega con " (N)".
     */
    static Informe mezclar(List<Informe> informes) {
        LinkedHashMap<String, Informe> ganador = new LinkedHashMap<String, Informe>();
        for (Informe inf : informes) {
            if (inf == null) {
                continue;
            }
            Informe previo = ganador.get(inf.servicio);
            // Because the comparison in masReciente is `>=`, a later report with the same date
            // replaces the earlier one. With equal dates, the last report in list order wins.
            if (previo == null || masReciente(inf.fecha, previo.fecha)) {
                ganador.put(inf.servicio, inf);
            }
        }
        LinkedHashMap<String, String> campos = new LinkedHashMap<String, String>();
        String fecha = "";
        for (Informe inf : ganador.values()) {
            for (Map.Entry<String, String> campo : inf.campos.entrySet()) {
                String clave = campo.getKey();
                if (!campos.containsKey(clave)) {
                    campos.put(clave, campo.getValue());
                    continue;
                }
                // Un valor ya presente bajo la clave o alguna de sus variantes no se repite.
                boolean repetido = Objects.equals(campos.get(clave), campo.getValue());
                // Suffixes start at 2 because the bare key acts as variant 1. The loop stops at
                // the first free number, unless a variant already holds the same value.
                int n = 2;
                while (!repetido && campos.containsKey(clave + " (" + n + ")")) {
                    if (Objects.equals(campos.get(clave + " (" + n + ")"), campo.getValue())) {
                        repetido = true;
                        break;
                    }
                    n++;
                }
                if (!repetido) {
                    campos.put(clave + " (" + n + ")", campo.getValue());
                }
            }
            // The merged date is the newest among the winners. It stays "" only when none of them
            // has a date.
            if (masReciente(inf.fecha, fecha)) {
                fecha = inf.fecha;
            }
        }
        return new Informe("mezcla", fecha, campos);
    }

    /**
     * An empty date never counts as newer, and any dated value beats an empty one. Otherwise the
     * plain string comparison only orders dates correctly if every value shares one fixed-width
     * format.
     */
    static boolean masReciente(String a, String b) {
        if (a == null || a.isEmpty()) {
            return false;
        }
        if (b == null || b.isEmpty()) {
            return true;
        }
        return a.compareTo(b) >= 0;
    }

    /* ==== Cotizaci&oacute;n ==== */

    static final class Servicio {
        String servicio = "";
        double precio;
        boolean disponible = true;
        boolean guardado;
        boolean pendiente;
        boolean enCola;
        long orderId; // 0 si no hay
        Informe informe; // null si no hay

        /** Todav&iacute;a hay que comprarlo: sin informe, sin orden pendiente y disponible. */
        boolean porCobrar() {
            // enCola is not consulted, so a queued service without a report still counts as to
            // buy.
            return informe == null && !pendiente && disponible;
        }
    }

    static final class Cotizacion {
        /** Modelo que mand&oacute; el servidor, o null si no mand&oacute; ninguno. */
        ModeloServidor modelo;

        /** Motivo ({@code modelo_motivo}) cuando no hay modelo; "" si hay modelo. */
        String motivoModelo = "";

        double saldo;

        /** {@code true} si el servidor no mand&oacute; {@code disponible}. */
        boolean disponible = true;

        /** Total declarado por el servidor ({@code por_cobrar}), si vino. */
        double porCobrar;
        boolean hayPorCobrarDeclarado;

        final List<Servicio> servicios = new ArrayList<Servicio>();

        boolean vacia() {
            return servicios.isEmpty();
        }

        /** Los servicios que falta comprar, en orden. */
        List<Servicio> porComprar() {
            List<Servicio> salida = new ArrayList<Servicio>();
            for (Servicio servicio : servicios) {
                if (servicio.porCobrar()) {
                    salida.add(servicio);
                }
            }
            return salida;
        }

        /** Chequeos en curso en el servidor (orden pendiente, sin informe todav&iacute;a). */
        List<Servicio> enCurso() {
            List<Servicio> salida = new ArrayList<Servicio>();
            for (Servicio servicio : servicios) {
                // Without an order id above 0, a pending service is not reported as in progress.
                if (servicio.informe == null && servicio.pendiente && servicio.orderId > 0) {
                    salida.add(servicio);
                }
            }
            return salida;
        }

        /** Lo declarado por el servidor si vino; si no, la suma de lo que falta comprar. */
        double total() {
            // A declared total wins even when it is 0 or disagrees with the sum of prices.
            if (hayPorCobrarDeclarado) {
                return porCobrar;
            }
            double total = 0;
            for (Servicio servicio : porComprar()) {
                total += servicio.precio;
            }
            return total;
        }

        /** Hay saldo para todo lo que falta comprar. */
        boolean saldoSuficiente() {
            // The 1e-9 margin absorbs floating-point sums. For example, 0.1 + 0.2 gives
            // 0.30000000000000004, which should still count as covered by a balance of 0.3.
            return saldo + 1e-9 >= total();
        }

        /** Los informes ya disponibles, en orden. */
        List<Informe> informes() {
            List<Informe> salida = new ArrayList<Informe>();
            for (Servicio servicio : servicios) {
                if (servicio.informe != null) {
                    salida.add(servicio.informe);
                }
            }
            return salida;
        }
    }

    /**
     * Lee {@code {saldo, disponible, modelo, modelo_motivo, por_cobrar,
     * servicios:[{servicio,precio,disponible,guardado,pendiente,en_cola,order_id,
     * informe:{fecha,campos}|null}]}}. Los servicios sin nombre se ignoran.
     */
    static Cotizacion leerCotizacion(Map<String, Object> datos) {
        Cotizacion cotizacion = new Cotizacion();
        if (datos == null) {
            return cotizacion;
        }
        cotizacion.saldo = numero(datos.get("saldo"), 0);
        // A key that is absent means available. A key that is present but null or unrecognised
        // reads as false through si().
        cotizacion.disponible = !datos.containsKey("disponible")
                || si(datos.get("disponible"));
        cotizacion.modelo = leerModelo(datos);
        cotizacion.motivoModelo = cotizacion.modelo == null ? motivoModelo(datos) : "";
        // A null value counts as not declared. An unparseable value still counts as declared, with
        // a total of 0.
        if (datos.containsKey("por_cobrar") && datos.get("por_cobrar") != null) {
            cotizacion.porCobrar = numero(datos.get("por_cobrar"), 0);
            cotizacion.hayPorCobrarDeclarado = true;
        }
        List<Object> servicios = lista(datos.get("servicios"));
        if (servicios == null) {
            return cotizacion;
        }
        for (Object bruto : servicios) {
            Map<String, Object> item = mapa(bruto);
            // Entries that are not maps, or that have an empty name, are skipped, so the services
            // list can be shorter than the server's list.
            if (item == null || texto(item.get("servicio")).isEmpty()) {
                continue;
            }
            Servicio servicio = new Servicio();
            servicio.servicio = texto(item.get("servicio"));
            servicio.precio = numero(item.get("precio"), 0);
            servicio.disponible = !item.containsKey("disponible") || si(item.get("disponible"));
            servicio.guardado = si(item.get("guardado"));
            servicio.pendiente = si(item.get("pendiente"));
            servicio.enCola = si(item.get("en_cola"));
            servicio.orderId = (long) numero(item.get("order_id"), 0);
            servicio.informe = informeDe(servicio.servicio, item.get("informe"));
            cotizacion.servicios.add(servicio);
        }
        return cotizacion;
    }

    static Informe informeDe(String servicio, Object bruto) {
        Map<String, Object> item = mapa(bruto);
        if (item == null) {
            return null;
        }
        Map<String, Object> campos = mapa(item.get("campos"));
        if (campos == null) {
            return null;
        }
        LinkedHashMap<String, String> crudo = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> campo : campos.entrySet()) {
            crudo.put(campo.getKey(), texto(campo.getValue()));
        }
        return new Informe(servicio, texto(item.get("fecha")), crudo);
    }

    /* ==== Modelo del dispositivo ==== */

    /** Fallo en firme del chequeo: {@code check_failed} o {@code check_rejected}. */
    static boolean fallaConfirmada(String estado) {
        return "check_failed".equals(estado) || "check_rejected".equals(estado);
    }

    /**
     * La orden fall&oacute; sin cobrar: HTTP 401, 402 o 403, o uno de los motivos de
     * rechazo conocidos.
     */
    static boolean sinCobro(int http, String error) {
        // Any of these HTTP codes counts as no charge whatever the error text is. A null error
        // only matches through the HTTP code.
        if (http == 401 || http == 402 || http == 403) {
            return true;
        }
        switch (error == null ? "" : error) {
            case "price_changed":
            case "imei_invalid":
            case "service_unavailable":
            case "brand_invalid":
            case "no_credits":
            case "input_invalid":
            case "service_invalid":
                return true;
            default:
                return false;
        }
    }

    /**
     * {@code null} si el servicio no mand&oacute; {@code modelo}. Un {@code modelo} sin
     * nombre se trata igual que la ausencia.
     */
    static ModeloServidor leerModelo(Map<String, Object> datos) {
        Map<String, Object> modelo = datos == null ? null : mapa(datos.get("modelo"));
        if (modelo == null) {
            return null;
        }
        String nombre = texto(modelo.get("nombre")).trim();
        if (nombre.isEmpty()) {
            return null;
        }
        long catalogId = (long) numero(modelo.get("catalog_product_id"), 0);
        // A negative, missing or unreadable capacity collapses to 0, which means "no capacity"
        // everywhere else.
        int capacidad = (int) numero(modelo.get("capacidad_gb"), 0);
        return new ModeloServidor(catalogId, nombre,
                capacidad <= 0 ? 0 : capacidad,
                texto(modelo.get("fuente")).trim(),
                texto(modelo.get("aviso")).trim());
    }

    /** C&oacute;digo de {@code modelo_motivo}; {@code ""} si no vino. */
    static String motivoModelo(Map<String, Object> datos) {
        return datos != null && datos.get("modelo_motivo") != null
                ? texto(datos.get("modelo_motivo")).trim() : "";
    }

    /** Qu&eacute; hacer con el motivo: uno de los c&oacute;digos {@code MOTIVO_*}. */
    static int queHacerConMotivo(String motivo) {
        switch (motivo == null ? "" : motivo) {
            case "sin_chequeo":
                return MOTIVO_ESPERAR_CHEQUEO;
            case "no_disponible":
                return MOTIVO_REINTENTAR;
            case "":
                return MOTIVO_SIN_DATO;
            default:
                return MOTIVO_NO_IDENTIFICADO;
        }
    }

    /** Clasifica el error del alta: uno de los c&oacute;digos {@code ALTA_*}. */
    static int errorModelo(int http, String error) {
        // Both the status and the code must match; a 422 with another code falls to ALTA_OTRO.
        if (http == 422 && "model_unknown".equals(error)) {
            return ALTA_MODELO_DESCONOCIDO;
        }
        if (http == 503 && "model_unavailable".equals(error)) {
            return ALTA_MODELO_REINTENTAR;
        }
        return ALTA_OTRO;
    }

    /** C&oacute;digos de {@link #queHacerConMotivo}. */
    static final int MOTIVO_SIN_DATO = 0;
    static final int MOTIVO_ESPERAR_CHEQUEO = 1;
    static final int MOTIVO_NO_IDENTIFICADO = 2;
    static final int MOTIVO_REINTENTAR = 3;

    /** C&oacute;digos de {@link #errorModelo}. */
    static final int ALTA_OTRO = 0;
    static final int ALTA_MODELO_DESCONOCIDO = 1;
    static final int ALTA_MODELO_REINTENTAR = 2;

    /** Modelo del dispositivo seg&uacute;n el servidor. */
    static final class ModeloServidor {
        final long id;
        final String nombre;
        final int capacidadGb; // 0 = no vino o no interpretable
        final String fuente;
        final String aviso;

        ModeloServidor(long id, String nombre, int capacidadGb, String fuente, String aviso) {
            this.id = id;
            this.nombre = nombre;
            this.capacidadGb = capacidadGb;
            this.fuente = fuente;
            this.aviso = aviso;
        }

        /** "128 GB" / "1 TB"; vac&iacute;o si el servidor no mand&oacute; capacidad. */
        String capacidad() {
            return capacidadGb > 0 ? capacidadTexto(capacidadGb) : "";
        }

        /** El nombre sin el "Samsung " del frente. */
        String corto() {
            // Only a prefix followed by whitespace is removed, so a bare "Samsung" stays as it is.
            // If removing the prefix would leave nothing, the full name is kept.
            String limpio = nombre.replaceFirst("(?i)^Samsung\\s+", "").trim();
            return limpio.isEmpty() ? nombre : limpio;
        }
    }

    /* ==== Faltantes ==== */

    /** C&oacute;digos de {@link #queDecirDeLosFaltantes}. */
    static final int FALTA_NADA = 0;
    static final int FALTA_REEMBOLSO = 1;
    static final int FALTA_EN_PROCESO = 2;

    /**
     * Nada falta si ya llegaron todos los esperados. Si falta algo y no hay nada en
     * curso ni en cola, corresponde reembolso cuando hubo cobrados; si hay algo en
     * curso o en cola, sigue en proceso.
     */
    static int queDecirDeLosFaltantes(int recibidos, int esperados, int cobrados,
                                      int enCurso, boolean enCola) {
        // Example: 1 received of 3, none in progress or queued, 2 charged: refund. The same case
        // with nothing charged reports nothing missing.
        if (recibidos >= esperados) {
            return FALTA_NADA;
        }
        if (enCurso <= 0 && !enCola) {
            // With nothing pending and nothing charged there is nothing to refund, so the
            // shortfall is not reported.
            return cobrados > 0 ? FALTA_REEMBOLSO : FALTA_NADA;
        }
        return FALTA_EN_PROCESO;
    }

    /** Copia de los campos con el modelo y la capacidad del servidor, si los hay. */
    static LinkedHashMap<String, String> conModelo(Map<String, String> campos,
                                                   ModeloServidor modelo) {
        LinkedHashMap<String, String> salida = new LinkedHashMap<String, String>(campos);
        if (modelo != null) {
            salida.put("Modelo", modelo.nombre);
            if (modelo.capacidadGb > 0) {
                salida.put("Capacidad", modelo.capacidad());
            }
        }
        return salida;
    }

    /* ==== Capacidad ==== */

    /** GB de un texto ({@code "128 GB"}, {@code "1 TB"}); 0 si no se interpreta. */
    static int gbDe(String texto) {
        if (texto == null) {
            return 0;
        }
        Matcher m = Pattern
                .compile("([0-9]+(?:[.,][0-9]+)?)\\s*([A-Za-z]*)")
                .matcher(texto.trim());
        if (!m.find()) {
            return 0;
        }
        try {
            double cantidad = Double.parseDouble(m.group(1).replace(',', '.'));
            // Any unit starting with T counts as terabytes. Only the first number in the text is
            // read.
            if (m.group(2).toUpperCase(Locale.ROOT).startsWith("T")) {
                cantidad *= 1024;
            }
            // Examples: "128 GB" gives 128 and "1,5 TB" gives 1536. A bare "256" is taken as GB.
            // "0.5 GB" gives 0 because it is below 1, and "16 TB" (16384) gives 0 because it is
            // above 8192.
            return cantidad < 1 || cantidad > 8192 ? 0 : (int) Math.round(cantidad);
        } catch (Exception ignorada) {
            return 0;
        }
    }

    static String capacidadTexto(int gb) {
        // Only exact multiples of 1024 become TB: 2048 gives "2 TB", while 1536 stays "1536 GB".
        return gb >= 1024 && gb % 1024 == 0 ? (gb / 1024) + " TB" : gb + " GB";
    }

    /* ==== Alta al m&oacute;vil ==== */

    /** Datos de la ficha: IMEI, marca y color (si lo hay). */
    static LinkedHashMap<String, String> datosFicha(String imei, String color) {
        LinkedHashMap<String, String> ficha = new LinkedHashMap<String, String>();
        ficha.put("IMEI", imei);
        ficha.put("Marca", MARCA);
        if (color != null && !color.trim().isEmpty()) {
            ficha.put("Color", color.trim());
        }
        return ficha;
    }

    /**
     * Campos del alta desde los datos de la ficha. Sin un IMEI de 15 cifras no hay alta.
     */
    static LinkedHashMap<String, String> camposAlta(Map<String, String> datos,
                                                    String purchasePrice, String purchaseDate, String visitKey, String gradoAlta) {
        // Separators are stripped before the length check, so "35-123…" style input is accepted if
        // it leaves 15 digits. The map must not be null.
        String imei = datos.getOrDefault("IMEI", "").replaceAll("[^0-9]", "");
        if (imei.length() != 15) {
            throw new IllegalArgumentException("Sin IMEI: no se puede dar de alta.");
        }
        LinkedHashMap<String, String> campos = new LinkedHashMap<String, String>();
        campos.put("brand", "samsung");
        Grado.poner(campos, gradoAlta);
        String color = datos.getOrDefault("Color", "").trim();
        // A color starting with "/" is left out, and the rest is cut to 40 characters.
        if (!color.isEmpty() && !color.startsWith("/")) {
            campos.put("color", color.length() > 40 ? color.substring(0, 40) : color);
        }
        campos.put("imei", imei);
        String imei2 = datos.getOrDefault("IMEI2", "").replaceAll("[^0-9]", "");
        // A second IMEI is dropped silently unless exactly 15 digits remain.
        if (imei2.length() == 15) {
            campos.put("imei2", imei2);
        }
        if (purchasePrice != null) {
            campos.put("purchase_price", purchasePrice);
        }
        if (purchaseDate != null
                && purchaseDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) {
            campos.put("purchase_date", purchaseDate.substring(0, 10));
        }
        campos.put("visit_key", visitKey);
        return campos;
    }

    /* ==== Knox Guard, lista negra, operadora ==== */

    /** Todas las variantes "&lt;campo&gt;" y "&lt;campo&gt; (N)" de una clave con valor, en orden. */
    static List<String> variantes(Map<String, String> datos, String clave) {
        List<String> salida = new ArrayList<String>();
        if (datos == null) {
            return salida;
        }
        for (Map.Entry<String, String> campo : datos.entrySet()) {
            String valor = campo.getValue() == null ? "" : campo.getValue().trim();
            if (esVariante(campo.getKey(), clave) && !valor.isEmpty()) {
                salida.add(valor);
            }
        }
        return salida;
    }

    /** "Blacklist Status (2)" es variante de "Blacklist Status"; sin importar may&uacute;sculas. */
    static boolean esVariante(String clave, String base) {
        if (clave == null) {
            return false;
        }
        // Runs of whitespace collapse to a single space before matching. The base is quoted, so
        // any regex characters in it match literally.
        String limpia = clave.trim().replaceAll("\\s+", " ");
        return limpia.matches("(?i)" + Pattern.quote(base) + "( \\([0-9]+\\))?");
    }

    /** El primer valor que levanta alerta; si ninguno, el primero; "" si no hay. */
    private static String peor(Map<String, String> datos, String clave, boolean esKnox) {
        // Values come back trimmed and never empty. An alerting value is preferred over the first
        // one, so the label and summary show the worst case.
        List<String> todos = variantes(datos, clave);
        for (String valor : todos) {
            if (esKnox ? alertaKnox(valor) : alertaListaNegra(valor)) {
                return valor;
            }
        }
        return todos.isEmpty() ? "" : todos.get(0);
    }

    static String knoxGuard(Map<String, String> datos) {
        return peor(datos, "Knox Guard", true);
    }

    static String listaNegra(Map<String, String> datos) {
        return peor(datos, "Blacklist Status", false);
    }

    /** El valor del campo "Carrier", o "" si no hay. */
    static String operadoraVenta(Map<String, String> datos) {
        if (datos == null) {
            return "";
        }
        for (Map.Entry<String, String> campo : datos.entrySet()) {
            if (campo.getKey() != null && campo.getKey().trim().equalsIgnoreCase("Carrier")) {
                return campo.getValue() == null ? "" : campo.getValue().trim();
            }
        }
        return "";
    }

    /** Copia de los campos sin "Carrier". */
    static LinkedHashMap<String, String> sinCarrier(Map<String, String> datos) {
        LinkedHashMap<String, String> salida = new LinkedHashMap<String, String>();
        // datos must not be null. Every non-"Carrier" entry keeps its original order and its
        // untrimmed key.
        for (Map.Entry<String, String> campo : datos.entrySet()) {
            if (!(campo.getKey() != null && campo.getKey().trim().equalsIgnoreCase("Carrier"))) {
                salida.put(campo.getKey(), campo.getValue());
            }
        }
        return salida;
    }

    /** Cualquier valor que no sea "off" levanta la alerta. */
    static boolean alertaKnox(String valor) {
        // A whitespace-only value passed in directly trims to "", is not "off", and so raises the
        // alert. Values from variantes are never blank.
        return !valor.isEmpty() && !valor.trim().equalsIgnoreCase("off");
    }

    /** Cualquier valor que no sea "clean" levanta la alerta. */
    static boolean alertaListaNegra(String valor) {
        return !valor.isEmpty() && !valor.trim().equalsIgnoreCase("clean");
    }

    /** Alguna variante de Knox Guard o de la lista negra levanta la alerta. */
    static boolean alerta(Map<String, String> datos) {
        for (String valor : variantes(datos, "Knox Guard")) {
            if (alertaKnox(valor)) {
                return true;
            }
        }
        for (String valor : variantes(datos, "Blacklist Status")) {
            if (alertaListaNegra(valor)) {
                return true;
            }
        }
        return false;
    }

    /** Una l&iacute;nea con Knox Guard y lista negra, lo que haya. */
    static String resumen(Map<String, String> datos) {
        List<String> partes = new ArrayList<String>();
        String knox = knoxGuard(datos);
        String lista = listaNegra(datos);
        if (!knox.isEmpty()) {
            partes.add("Knox Guard " + knox);
        }
        if (!lista.isEmpty()) {
            partes.add("Blacklist " + lista);
        }
        return String.join(" \u00b7 ", partes);
    }

    /* ==== Etiqueta ==== */

    /** Campos de la etiqueta impresa, con los textos largos recortados. */
    static LinkedHashMap<String, String> etiqueta(Map<String, String> datos,
                                                  Map<String, String> venta, String costo, long orderId) {
        LinkedHashMap<String, String> salida = new LinkedHashMap<String, String>();
        salida.put("_samsung", "1");
        // venta may be null because every reader of it tolerates null. datos must not be null.
        if (alerta(venta)) {
            salida.put("Alerta", "1");
        }
        for (String clave : new String[]{"Modelo", "Capacidad", "IMEI", "IMEI2"}) {
            String valor = datos.getOrDefault(clave, "");
            if (clave.equals("Modelo") && !valor.isEmpty()) {
                // Reuses the prefix stripping from ModeloServidor; the id and capacity passed here
                // are ignored.
                valor = new ModeloServidor(0, valor, 0, "", "").corto();
            }
            if (!valor.isEmpty()) {
                salida.put(clave, valor);
            }
        }
        String color = datos.getOrDefault("Color", "").trim();
        if (!color.isEmpty()) {
            // Label widths: color and carrier are cut to 24 characters, and Knox and blacklist
            // values to 20.
            salida.put("ColorNombre", color.length() > 24 ? color.substring(0, 24) : color);
        }
        String operadora = operadoraVenta(venta);
        if (!operadora.isEmpty()) {
            salida.put("Operadora", operadora.length() > 24 ? operadora.substring(0, 24) : operadora);
        }
        String knox = knoxGuard(venta);
        String lista = listaNegra(venta);
        if (!knox.isEmpty()) {
            salida.put("Knox", knox.length() > 20 ? knox.substring(0, 20) : knox);
        }
        if (!lista.isEmpty()) {
            salida.put("Blacklist", lista.length() > 20 ? lista.substring(0, 20) : lista);
        }
        if (costo != null && !costo.isEmpty()) {
            salida.put("Costo", costo);
        }
        // An id of 0, meaning no order, leaves the internal number off the label.
        if (orderId > 0) {
            salida.put("Interno", String.valueOf(orderId));
        }
        return salida;
    }

    /* ==== Auxiliares ==== */

    private static String norm(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapa(Object bruto) {
        // Only the outer type is tested; the key and value types are not checked until they are
        // read.
        return bruto instanceof Map ? (Map<String, Object>) bruto : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> lista(Object bruto) {
        return bruto instanceof List ? (List<Object>) bruto : null;
    }

    static String texto(Object bruto) {
        return bruto == null ? "" : String.valueOf(bruto);
    }

    /** El n&uacute;mero, o {@code porDefecto} si no se interpreta. */
    static double numero(Object bruto, double porDefecto) {
        if (bruto instanceof Number) {
            return ((Number) bruto).doubleValue();
        }
        try {
            // A null or unparseable value falls back to the default. Text such as "NaN" does
            // parse, though.
            return Double.parseDouble(texto(bruto).trim());
        } catch (Exception ignorada) {
            return porDefecto;
        }
    }

    /** Booleano, "true" (sin importar may&uacute;sculas) o "1". */
    static boolean si(Object bruto) {
        if (bruto instanceof Boolean) {
            return (Boolean) bruto;
        }
        // A Number other than Boolean is read through its text. For example, Integer 1 counts as
        // true, but Double 1.0 reads as "1.0" and counts as false.
        return "true".equalsIgnoreCase(texto(bruto)) || "1".equals(texto(bruto));
    }
}
