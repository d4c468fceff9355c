package cash.yourphone.revision.sinroot.poc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * La etiqueta del equipo: los retoques del mapa de campos con lo que manda la cuenta (cada
 * uno devuelve un mapa NUEVO), el plan ({@link PlanEtiqueta} en JSON) que se arma con esos
 * campos según la {@link EstructuraEtiqueta}, y ese plan escrito en TSPL. El negocio de la
 * etiqueta y la cuenta a la que pertenece también se deciden aquí.
 */
final class EtiquetaTspl {

    /** «Check available»: la etiqueta no tiene operadora comprobada. */
    static final String SIN_CHEQUEO = "Check available";

    private EtiquetaTspl() {}

    /* ==== Retoques del mapa de campos ==== */

    /** El IMEI del informe completa el de la etiqueta cuando la ficha no trae ninguno. */
    static Map<String, String> conImeiInforme(Map<String, String> m, String imeiInforme) {
        Map<String, String> out = new LinkedHashMap<>(m);
        String imei = digitos(imeiInforme);
        // Only a full 15-digit IMEI fills in, and never one that is already the second IMEI.
        if (imei.length() == 15 && digitos(out.get("IMEI")).isEmpty()
                && !imei.equals(digitos(out.get("IMEI2")))) out.put("IMEI", imei);
        return out;
    }

    /** La cuenta decide si va la línea de operadora: false la quita; true o null la dejan. */
    static Map<String, String> conLineaOperadora(Map<String, String> m, Boolean linea) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (Boolean.FALSE.equals(linea)) out.remove("Operadora");
        return out;
    }

    /** La operadora de la SIM que guarda la cuenta, solo si la etiqueta no tiene una
     *  comprobada. Samsung trae la suya de la venta y no se toca. */
    static Map<String, String> conSimCarrier(Map<String, String> m, String simCarrier,
                                             String categoriaSaaS) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (out.containsKey("_samsung") || "samsung".equalsIgnoreCase(limpio(categoriaSaaS))) return out;
        // Without the key the account removed the carrier line, and it stays removed.
        if (!out.containsKey("Operadora") || !sinOperadora(out.get("Operadora"))) return out;
        String sim = limpiarCompania(simCarrier);
        if (!sim.isEmpty()) out.put("Operadora", operadoraDe(sim, ""));
        return out;
    }

    /** Un iPad o un Watch según la categoría de la cuenta no tiene candado de operadora. */
    static Map<String, String> conCategoriaSaaS(Map<String, String> m, String categoria) {
        Map<String, String> out = new LinkedHashMap<>(m);
        String c = limpio(categoria).toLowerCase(Locale.ROOT);
        if (c.equals("ipad") || c.equals("watch")) out.put("_unlocked", "1");
        return out;
    }

    /**
     * La operadora que resolvió el servidor para el item. Gana salvo que el chequeo local sea
     * un resultado y más reciente, o que lo resuelto sea de formato antiguo ("legacy"). Lo
     * pendiente no es un resultado y no se imprime; lo de otro IMEI no se usa.
     */
    static Map<String, String> conOperadoraResuelta(Map<String, String> m, Map<String, String> resuelta) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (resuelta == null || !mismoEquipo(out, resuelta.get("imei"))) return out;
        String valor = limpio(resuelta.get("label"));
        if (valor.isEmpty()) valor = limpio(resuelta.get("value"));
        if (sinOperadora(valor)) return out;
        // A null "at" arrives as "": the carrier came from the same check as the blacklist, so
        // that time is used. An unparsable one arrives as "0" and counts as unknown.
        long at = limpio(resuelta.get("at")).isEmpty()
                ? numero(resuelta.get("blacklistAt")) : numero(resuelta.get("at"));
        boolean localReal = !sinOperadora(out.get("Operadora"));
        if (localReal && ("1".equals(resuelta.get("legacy")) || numero(resuelta.get("checkMs")) > at))
            return out;
        out.put("Operadora", operadoraDe(valor, resuelta.get("company")));
        return out;
    }

    /** La compañía que guarda la cuenta ("_carrierCompany") nombra a la de un "Locked". La
     *  marca interna se consume. */
    static Map<String, String> conCompaniaDelServidor(Map<String, String> m) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (!out.containsKey("_carrierCompany")) return out;
        String compania = limpiarCompania(out.remove("_carrierCompany"));
        String op = limpio(out.get("Operadora"));
        if (!compania.isEmpty() && !compania.toLowerCase(Locale.ROOT).contains("lock")
                && op.startsWith("Locked"))
            out.put("Operadora", "Locked (" + corta(compania, 24) + ")");
        return out;
    }

    /**
     * Campos resueltos del item en la cuenta. Lo leído por cable (batería, ciclos, iOS, serie)
     * cede ante lo resuelto después de la lectura, salvo que la lectura siga sin enviarse;
     * iCloud y lista negra ceden ante lo resuelto después del chequeo local. Un campo vacío
     * siempre se completa. Nada se usa si el item es de otro IMEI.
     */
    static Map<String, String> conCamposResueltos(Map<String, String> m, Map<String, String> c) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (c == null || !mismoEquipo(out, c.get("imei"))) return out;
        boolean pendiente = "1".equals(c.get("pendiente"));
        long cable = numero(c.get("cableMs"));
        long chequeo = numero(c.get("checkMs"));
        String bateria = limpio(c.get("battery"));
        if (!bateria.isEmpty()) bateria = saludTope(bateria.endsWith("%") ? bateria : bateria + "%");
        resuelto(out, "Salud", bateria, numero(c.get("batteryAt")), cable, pendiente);
        resuelto(out, "Ciclos", limpio(c.get("cycles")), numero(c.get("cyclesAt")), cable, pendiente);
        resuelto(out, "iOS", limpio(c.get("ios")), numero(c.get("iosAt")), cable, pendiente);
        resuelto(out, "Serie", limpio(c.get("serial")).toUpperCase(Locale.ROOT),
                numero(c.get("serialAt")), cable, pendiente);
        String icloud = limpio(c.get("icloud"));
        if (icloud.equalsIgnoreCase("true")) icloud = "ON";
        else if (icloud.equalsIgnoreCase("false")) icloud = "OFF";
        resuelto(out, "iCloudLock", corta(icloud, 20), numero(c.get("icloudAt")), chequeo, false);
        resuelto(out, "Blacklist", corta(limpio(c.get("blacklist")), 20),
                numero(c.get("blacklistAt")), chequeo, false);
        // Model, color, grade and damages only fill blanks.
        resuelto(out, "Modelo", limpio(c.get("model")), 0, 0, true);
        if (limpio(out.get("ColorElegido")).isEmpty())
            resuelto(out, "ColorNombre", corta(limpio(c.get("color")), 24), 0, 0, true);
        resuelto(out, "Grado", corta(limpio(c.get("grade")), 20), 0, 0, true);
        resuelto(out, "Danos", corta(limpio(c.get("damages")), 40), 0, 0, true);
        return out;
    }

    private static void resuelto(Map<String, String> out, String clave, String valor, long at,
                                 long local, boolean pendiente) {
        if (valor.isEmpty()) return;
        if (limpio(out.get(clave)).isEmpty() || (!pendiente && at > 0 && at >= local))
            out.put(clave, valor);
    }

    /** El MDM corto de la cuenta. Ausente: queda lo local; presente, reemplaza al MDM local y
     *  al del informe, y nulo o vacío quita la línea. */
    static Map<String, String> conMdmCorto(Map<String, String> m, String corto, boolean presente) {
        Map<String, String> out = new LinkedHashMap<>(m);
        if (!presente) return out;
        out.remove("MDMCheck");
        String v = limpio(corto);
        if (v.isEmpty()) out.remove("MDM");
        else out.put("MDM", corta(v, 20));
        return out;
    }

    /** La garantía que manda la cuenta reemplaza a la anterior; print = false la quita. */
    static Map<String, String> conGarantia(Map<String, String> m, String estado, String hasta,
                                           boolean vencida, boolean imprimir) {
        Map<String, String> out = new LinkedHashMap<>(m);
        out.remove("GarantiaVer");
        out.remove("GarantiaVerFecha");
        out.remove("GarantiaVerVencida");
        if (!imprimir) return out;
        if (!limpio(estado).isEmpty()) out.put("GarantiaVer", corta(limpio(estado), 20));
        if (!limpio(hasta).isEmpty()) out.put("GarantiaVerFecha", corta(limpio(hasta), 20));
        if (vencida) out.put("GarantiaVerVencida", "1");
        return out;
    }

    /* ==== Textos de operadora y batería ==== */

    /** Si un texto con "unlock" afirma que está liberado; "not unlocked", "unlocked: no" y
     *  parecidos, no. */
    static boolean liberadoAfirmado(String texto) {
        String s = limpio(texto).toLowerCase(Locale.ROOT);
        if (!s.contains("unlock")) return false;
        if (s.matches(".*\\b(not|no|non|never|isn'?t)[\\s-]*unlock.*")) return false;
        return !s.matches(".*unlock(ed)?(\\s+status)?\\s*[:=-]?\\s*(no|false|0|n/?a|unknown|\\?)(\\W.*)?");
    }

    /** Nombre de compañía limpio: sin código delante ("4 - ATT"), sin comillas en los bordes
     *  ni paréntesis que lo envuelvan, espacios simples; "" si no dice nada ("unknown", "N/A"). */
    static String limpiarCompania(String texto) {
        if (texto == null) return "";
        String t = texto.replaceAll("\\p{Cntrl}", " ").trim();
        t = t.replaceFirst("^[0-9]+\\s*-\\s*", "");
        t = t.replaceAll("^[\"']+|[\"'.,;:]+$", "").trim();
        // Only a name wrapped whole in brackets loses them: "AT&T (US)" stays as it is.
        if (t.matches("\\(.*\\)|\\[.*\\]")) t = t.substring(1, t.length() - 1).trim();
        t = t.replaceAll("\\s+", " ");
        return t.matches("(?i)unknown|n/?a|none|null|-+|\\?+") ? "" : t;
    }

    /** La salud de batería nunca pasa de 100 %: "103%" da "100%"; lo que no es un porcentaje
     *  queda como vino (recortado). */
    static String saludTope(String salud) {
        String s = limpio(salud);
        if (!s.matches("[0-9]+(\\.[0-9]+)?\\s*%?")) return s;
        double v = Double.parseDouble(s.replace("%", "").trim());
        if (v >= 100) return "100%";
        return (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + "%";
    }

    /* ==== Medidas de códigos ==== */

    /** La versión QR (1–40) que necesita ese número de bytes en modo byte con corrección M;
     *  0 si no cabe en ninguna. */
    static int versionQr(int bytes) {
        for (int v = 1; v <= 40; v++) {
            Version version = Version.getVersionForNumber(v);
            int datos = version.getTotalCodewords()
                    - version.getECBlocksForLevel(ErrorCorrectionLevel.M).getTotalECCodewords();
            // Mode indicator (4 bits), character count, then 8 bits per byte.
            int bits = 4 + Mode.BYTE.getCharacterCountBits(version) + 8 * Math.max(0, bytes);
            if (bits <= datos * 8) return v;
        }
        return 0;
    }

    /** Módulos de ancho del Code 128 del texto, medido como lo dibuja {@link DibujoPlan}
     *  (ZXing sin margen). Un texto que ZXing no acepta se estima a 11 módulos por carácter. */
    static int modulosCode128(String texto) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            return new Code128Writer().encode(texto, BarcodeFormat.CODE_128, 0, 0, hints).getWidth();
        } catch (RuntimeException noCodificable) {
            // Start, check and stop symbols add 35 modules.
            return 11 * (texto == null ? 0 : texto.length()) + 35;
        }
    }

    /* ==== Negocio y cuenta ==== */

    /** El negocio de la etiqueta: el guardado de la última etiqueta, si no el vinculado al
     *  iniciar sesión, si no el de la cuenta; "" si ninguno. */
    static String elegirNegocio(String guardado, String vinculado, String cuenta) {
        if (!limpio(guardado).isEmpty()) return limpio(guardado);
        if (!limpio(vinculado).isEmpty()) return limpio(vinculado);
        return negocioDeCuenta(cuenta);
    }

    /** El negocio dentro del texto de la cuenta (un objeto JSON); "" si no lo trae. */
    static String negocioDeCuenta(String cuenta) {
        Object raiz = cuenta == null ? null : EstructuraEtiqueta.Json.leer(cuenta.trim());
        if (!(raiz instanceof Map)) return "";
        Map<?, ?> c = (Map<?, ?>) raiz;
        for (String k : new String[]{"negocio", "business"}) {
            Object v = c.get(k);
            if (v instanceof String && !((String) v).trim().isEmpty()) return ((String) v).trim();
        }
        return "";
    }

    /** Si dos textos de cuenta son la misma cuenta; sin una de las dos, no. */
    static boolean mismaCuenta(String esperada, String actual) {
        return esperada != null && actual != null && !esperada.trim().isEmpty()
                && esperada.trim().equals(actual.trim());
    }

    /**
     * Claves del negocio a borrar al guardar una sesión: las dos ("negocio_etiqueta" y
     * "negocio_vinc") si la sesión es de otra cuenta o cambió el negocio vinculado; ninguna si
     * no. Un negocio nuevo vacío solo cuenta como cambio en una sesión nueva (una renovación
     * puede no traerlo).
     */
    static List<String> negocioAQuitar(boolean sesionNueva, String vincGuardado, String negocioNuevo,
                                       String cuentaAnterior, String cuentaNueva) {
        List<String> out = new ArrayList<>();
        String antes = limpio(vincGuardado);
        String ahora = limpio(negocioNuevo);
        boolean otraCuenta = !limpio(cuentaNueva).isEmpty() && !mismaCuenta(cuentaAnterior, cuentaNueva);
        boolean otroNegocio = ahora.isEmpty() ? sesionNueva && !antes.isEmpty() : !ahora.equals(antes);
        if (otraCuenta || otroNegocio) {
            out.add("negocio_etiqueta");
            out.add("negocio_vinc");
        }
        return out;
    }

    /* ==== Etiqueta de prueba ==== */

    /** Campos inventados para la etiqueta de prueba (IMEI y serie que no existen). */
    static Map<String, String> demo() {
        Map<String, String> m = new LinkedHashMap<>();
        String[] campos = {
                "Modelo", "iPhone 13 Pro", "Capacidad", "128 GB", "ColorNombre", "Sierra Blue",
                "Region", "LL/A - USA", "iOS", "17.5.1", "Serie", "DEMO00SERIE0",
                "IMEI", "001234567890123", "IMEI2", "001234567890131",
                "Operadora", "Unlocked", "iCloudLock", "OFF", "Blacklist", "Clean",
                "Resumen", "Demo", "Grado", "A", "Danos", "None",
                "MDM", "not supervised", "PiezasLeidas", "12", "PiezasAvisos", "0",
                "Reparaciones", "none", "GarantiaVer", "Expired", "GarantiaVerFecha", "2024-01-01",
                "GarantiaVerVencida", "1", "Salud", "91%", "Ciclos", "312", "USB", "OK",
                "Costo", "$440", "Interno", "1234",
                "QR", "https://tienda.example/equipo.php?t=etiqueta-demo"};
        for (int i = 0; i < campos.length; i += 2) m.put(campos[i], campos[i + 1]);
        return m;
    }

    /* ==== Plan de la etiqueta ==== */

    /** Lo que el plan necesita además de los campos: los ajustes de la impresora y lo que la
     *  cuenta tiene guardado. */
    static final class Opciones {
        /** "anchoxalto" en pulgadas, como lo guarda la impresora. */
        String tamano = "2.3125x4";
        double margenIzq, corrimientoImei;
        int pasoFuente;
        /** Estructura y negocio guardados; los de "_estructura" y "_negocio" mandan. */
        String estructura = "", negocio = "";
    }

    private static final int GRANDE = 0, MEDIANA = 1, PEQUENA = 2, BARRAS = 3, BARRAS_TEXTO = 4, QR = 5;
    /** Grosor de las líneas, en mm. */
    private static final double RAYA = 0.3;

    /** Título impreso de cada token que lo lleva (la etiqueta va en inglés, como sus valores). */
    private static final Map<String, String> TITULOS = new HashMap<>();
    static {
        String[] t = {"color", "Color", "ios", "iOS", "serial", "SN", "grade", "Grade",
                "damages", "Damages", "icloud", "iCloud", "knox", "Knox", "blacklist", "Blacklist",
                "summary", "Summary", "mdm", "MDM", "repairs", "Repairs", "warranty", "Warranty",
                "warranty_until", "Until", "battery", "Battery", "cycles", "Cycles", "usb", "USB",
                "seller", "Seller", "source", "Source", "purchase_date", "Purchased", "buyer", "Buyer"};
        for (int i = 0; i < t.length; i += 2) TITULOS.put(t[i], t[i + 1]);
    }

    /** Un renglón de la etiqueta antes de medirlo. */
    private static final class Renglon {
        final String t, texto, alinear;
        final int letra;
        final boolean negrita, prescindible;

        Renglon(String t, String texto, int letra, boolean negrita, String alinear, boolean prescindible) {
            this.t = t;
            this.texto = texto;
            this.letra = letra;
            this.negrita = negrita;
            this.alinear = alinear;
            this.prescindible = prescindible;
        }
    }

    /**
     * El plan JSON de la etiqueta: negocio, modelo, cabeza, operadora, código de barras del
     * IMEI, filas de la estructura y al pie el QR, el número interno y el costo. Si con el paso
     * de letra no cabe, crece solo la letra pequeña y bajan los códigos de barras; si aun así
     * no cabe, se quitan filas del final y por último se achica todo. Los avisos se añaden a
     * {@code avisos}.
     */
    static String plan(Map<String, String> campos, Opciones o, List<String> avisos) {
        Map<String, String> m = campos == null ? new LinkedHashMap<>() : campos;
        double[] medida = medidas(o.tamano);
        double ancho = medida[0], alto = medida[1];
        boolean chica = alto < 50;
        double k = chica ? 1 : Math.max(1, Math.min(1.6, ancho / 58.7));
        double borde = chica ? 1.2 : 2;
        double izq = 1.5 + Math.max(0, o.margenIzq);
        double util = ancho - izq - 1.5;
        double libre = alto - 2 * borde;
        EstructuraEtiqueta est = EstructuraEtiqueta.leer(
                m.containsKey("_estructura") ? m.get("_estructura") : o.estructura);
        if (est == null) est = EstructuraEtiqueta.defecto();

        double[] base = chica ? new double[]{3.4, 2.9, 2.4, 6, 2.2, 11}
                : new double[]{4.4 * k, 3.4 * k, 2.8 * k, 10 * k, 2.6 * k, 16 * k};
        double crece = 1 + 0.15 * Math.max(0, Math.min(3, o.pasoFuente));
        double[] tam = {base[GRANDE] * crece, base[MEDIANA] * crece, base[PEQUENA] * crece,
                base[BARRAS], base[BARRAS_TEXTO] * crece, base[QR]};

        List<Renglon> rs = renglones(m, o, est, util, tam[PEQUENA]);
        String interno = est.numero ? limpio(m.get("Interno")) : "";
        String costo = limpio(m.get("Costo"));
        String qr = est.qr ? limpio(m.get("QR")) : "";

        if (alturaTotal(rs, tam, qr, interno, costo) > libre && crece > 1) {
            tam = new double[]{base[GRANDE], base[MEDIANA], base[PEQUENA] * crece,
                    base[BARRAS] * 0.75, base[BARRAS_TEXTO] * crece, base[QR]};
            avisos.add(Idioma.t("con la letra más grande no cabe: creció solo la pequeña"));
        }
        int quitadas = 0;
        while (alturaTotal(rs, tam, qr, interno, costo) > libre) {
            int ultimo = -1;
            for (int i = 0; i < rs.size(); i++) if (rs.get(i).prescindible) ultimo = i;
            if (ultimo < 0) break;
            if (!rs.remove(ultimo).t.equals("linea")) quitadas++;
        }
        if (quitadas > 0) avisos.add(Idioma.p("no cupieron {n} filas", "n", String.valueOf(quitadas)));
        double total = alturaTotal(rs, tam, qr, interno, costo);
        if (total > libre) for (int i = 0; i < tam.length; i++) tam[i] *= libre / total;

        StringBuilder el = new StringBuilder();
        double hueco = hueco(tam);
        double y = borde;
        for (Renglon r : rs) {
            switch (r.t) {
                case "linea":
                    elemento(el, "linea", izq, y, util, RAYA, "", 0, false, "");
                    break;
                case "barras": {
                    // Whole modules of at most 4 points, as DibujoPlan draws them, so the box is
                    // the real bar width and the IMEI centres on it.
                    int modulos = modulosCode128(r.texto);
                    int modulo = Math.max(1, Math.min(4, PlanEtiqueta.puntos(util) / modulos));
                    double anchoBarras = modulo * modulos * 25.4 / PlanEtiqueta.PPP;
                    elemento(el, "barras", izq + (util - anchoBarras) / 2 + o.corrimientoImei, y,
                            anchoBarras, tam[BARRAS], r.texto, tam[BARRAS_TEXTO], false, "");
                    break;
                }
                default:
                    elemento(el, "texto", izq, y, util, tam[r.letra], r.texto, 0, r.negrita, r.alinear);
            }
            y += altura(r, tam) + hueco;
        }
        double pie = alturaPie(tam, qr, interno, costo);
        if (pie > 0) {
            // El pie va abajo del todo, sin pisar lo de arriba.
            double yPie = Math.max(y, alto - borde - pie);
            double x = izq;
            if (!qr.isEmpty()) {
                boolean solo = interno.isEmpty() && costo.isEmpty();
                double qx = solo ? izq + (util - tam[QR]) / 2 : izq;
                elemento(el, "qr", qx, yPie, tam[QR], tam[QR], qr, 0, false, "");
                x = izq + tam[QR] + 2;
            }
            double columna = izq + util - x;
            double yc = yPie;
            if (!interno.isEmpty()) {
                elemento(el, "texto", x, yc, columna, tam[GRANDE], "#" + interno, 0, true, "centro");
                yc += tam[GRANDE] + hueco;
            }
            if (!costo.isEmpty())
                elemento(el, "texto", x, yc, columna, tam[MEDIANA], costo, 0, false, "centro");
        }
        return "{\"ancho_mm\":" + n(ancho) + ",\"alto_mm\":" + n(alto)
                + ",\"giro\":0,\"hueco_mm\":3,\"copias\":1,\"elementos\":[" + el + "]}";
    }

    /** Los renglones, de arriba abajo; los de las filas se pueden quitar si no cabe todo. */
    private static List<Renglon> renglones(Map<String, String> m, Opciones o, EstructuraEtiqueta est,
                                           double util, double letraPequena) {
        List<Renglon> rs = new ArrayList<>();
        String negocio = limpio(m.containsKey("_negocio") ? m.get("_negocio") : o.negocio);
        if (!negocio.isEmpty()) rs.add(new Renglon("texto", corta(negocio, 40), MEDIANA, true, "centro", false));
        String titulo = (limpio(m.get("Modelo")) + " " + limpio(m.get("Capacidad"))).trim();
        if (!titulo.isEmpty()) rs.add(new Renglon("texto", titulo, GRANDE, true, "centro", false));
        List<String> cabeza = new ArrayList<>();
        for (String id : est.cabeza) {
            String v = token(id, m, est);
            if (!v.isEmpty()) cabeza.add(v);
        }
        if (!cabeza.isEmpty())
            rs.add(new Renglon("texto", String.join(" | ", cabeza), MEDIANA, false, "centro", false));
        String op = operadora(m);
        if (!op.isEmpty()) rs.add(new Renglon("texto", op, MEDIANA, true, "centro", false));

        String codigo = digitos(m.get("IMEI"));
        if (codigo.isEmpty()) codigo = limpio(m.get("Serie")).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (!codigo.isEmpty()) {
            rs.add(new Renglon("linea", "", 0, false, "", false));
            rs.add(new Renglon("barras", codigo, 0, false, "", false));
        }
        String imei2 = digitos(m.get("IMEI2"));
        if (!imei2.isEmpty() && !imei2.equals(codigo))
            rs.add(new Renglon("texto", "IMEI2 " + imei2, PEQUENA, false, "centro", true));

        filas(rs, est.arriba, m, est, util, letraPequena);
        filas(rs, est.abajo, m, est, util, letraPequena);
        return rs;
    }

    /** Una región de la estructura: una raya y una línea por fila; la fila que no entra a lo
     *  ancho va un token por línea. */
    private static void filas(List<Renglon> rs, List<List<String>> region, Map<String, String> m,
                              EstructuraEtiqueta est, double util, double letra) {
        boolean raya = false;
        for (List<String> fila : region) {
            List<String> partes = new ArrayList<>();
            for (String id : fila) {
                String v = token(id, m, est);
                if (!v.isEmpty()) partes.add(v);
            }
            if (partes.isEmpty()) continue;
            if (!raya) rs.add(new Renglon("linea", "", 0, false, "", true));
            raya = true;
            String junta = String.join(" | ", partes);
            // A character is a little under half as wide as the letter is tall.
            if (junta.length() * 0.45 * letra <= util) {
                rs.add(new Renglon("texto", junta, PEQUENA, false, "", true));
            } else {
                for (String p : partes) rs.add(new Renglon("texto", p, PEQUENA, false, "", true));
            }
        }
    }

    /** El texto impreso de un token, con su título si lo lleva; "" si no hay dato. */
    private static String token(String id, Map<String, String> m, EstructuraEtiqueta est) {
        String valor;
        switch (id) {
            case "color": valor = primero(m, "ColorNombre", "ColorElegido"); break;
            case "region": valor = limpio(m.get("Region")); break;
            case "ios": valor = limpio(m.get("iOS")); break;
            case "serial": valor = limpio(m.get("Serie")); break;
            case "grade": valor = limpio(m.get("Grado")); break;
            case "damages": valor = limpio(m.get("Danos")); break;
            case "icloud": valor = primero(m, "iCloudLock", "FindMy"); break;
            case "knox": valor = limpio(m.get("Knox")); break;
            case "blacklist": valor = limpio(m.get("Blacklist")); break;
            case "summary": valor = limpio(m.get("Resumen")); break;
            case "mdm": valor = primero(m, "MDM", "MDMCheck"); break;
            case "parts": {
                String leidas = limpio(m.get("PiezasLeidas"));
                String avisos = limpio(m.get("PiezasAvisos"));
                valor = leidas.isEmpty() ? ""
                        : avisos.isEmpty() || avisos.equals("0") ? "Parts OK (" + leidas + ")"
                        : "Parts " + avisos + "/" + leidas + " flagged";
                break;
            }
            case "repairs": valor = limpio(m.get("Reparaciones")); break;
            case "warranty": valor = limpio(m.get("GarantiaVer")); break;
            case "warranty_until": valor = limpio(m.get("GarantiaVerFecha")); break;
            case "battery": valor = saludTope(m.get("Salud")); break;
            case "cycles": valor = limpio(m.get("Ciclos")); break;
            case "usb": valor = limpio(m.get("USB")); break;
            case "date": valor = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); break;
            default: valor = limpio(m.get(id));
        }
        if (valor.isEmpty()) return "";
        String titulo = id.equals("warranty_until") && !limpio(m.get("GarantiaVerVencida")).isEmpty()
                ? "Expired" : TITULOS.get(id);
        return titulo != null && est.titulo(id) ? titulo + " " + valor : valor;
    }

    /** La línea de operadora: iPad y Watch sin chequeo salen liberados; la alerta de Samsung
     *  va delante. */
    private static String operadora(Map<String, String> m) {
        String op = limpio(m.get("Operadora"));
        if (m.containsKey("_unlocked") && m.containsKey("Operadora") && sinOperadora(op)) op = "Unlocked";
        if ("1".equals(m.get("Alerta"))) op = op.isEmpty() ? "ALERT" : "ALERT | " + op;
        return op;
    }

    private static double hueco(double[] tam) {
        return 0.18 * tam[MEDIANA];
    }

    private static double altura(Renglon r, double[] tam) {
        switch (r.t) {
            case "linea": return RAYA;
            case "barras": return tam[BARRAS] + tam[BARRAS_TEXTO] + 0.3;
            default: return tam[r.letra];
        }
    }

    private static double alturaPie(double[] tam, String qr, String interno, String costo) {
        double columna = (interno.isEmpty() ? 0 : tam[GRANDE])
                + (costo.isEmpty() ? 0 : tam[MEDIANA] + (interno.isEmpty() ? 0 : hueco(tam)));
        return Math.max(qr.isEmpty() ? 0 : tam[QR], columna);
    }

    private static double alturaTotal(List<Renglon> rs, double[] tam, String qr, String interno,
                                      String costo) {
        double total = 0;
        for (Renglon r : rs) total += altura(r, tam) + hueco(tam);
        double pie = alturaPie(tam, qr, interno, costo);
        return pie > 0 ? total + pie : total - (rs.isEmpty() ? 0 : hueco(tam));
    }

    /** Ancho y alto en mm de un tamaño "anchoxalto" en pulgadas; el de 2-5/16 × 4 si no se lee. */
    private static double[] medidas(String tamano) {
        try {
            String[] p = tamano.trim().toLowerCase(Locale.ROOT).split("x");
            if (p.length == 2) {
                double ancho = Double.parseDouble(p[0]) * 25.4, alto = Double.parseDouble(p[1]) * 25.4;
                if (ancho > 10 && alto > 10) return new double[]{ancho, alto};
            }
        } catch (RuntimeException ignorada) {
            // Tamaño ilegible: el de por defecto.
        }
        return new double[]{2.3125 * 25.4, 4 * 25.4};
    }

    private static void elemento(StringBuilder el, String t, double x, double y, double ancho,
                                 double alto, String texto, double textoAlto, boolean negrita,
                                 String alinear) {
        if (el.length() > 0) el.append(',');
        el.append("{\"t\":\"").append(t).append("\",\"x\":").append(n(x))
                .append(",\"y\":").append(n(y)).append(",\"ancho\":").append(n(ancho))
                .append(",\"alto\":").append(n(alto)).append(",\"texto\":").append(cadena(texto))
                .append(",\"texto_alto\":").append(n(textoAlto))
                .append(",\"negrita\":").append(negrita)
                .append(",\"alinear\":").append(cadena(alinear)).append('}');
    }

    private static String n(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String cadena(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /* ==== TSPL ==== */

    /** Oscuridad 1–5 → DENSITY de TSPL (0 deja la de la impresora). */
    private static final int[] DENSIDAD = {8, 9, 10, 11, 13, 15};
    /** Fuentes de mapa de bits de TSPL: nombre, ancho y alto en puntos. */
    private static final int[][] FUENTES = {{1, 8, 12}, {2, 12, 20}, {3, 16, 24}, {4, 24, 32}, {5, 32, 48}};

    /** El plan como programa TSPL (texto con las fuentes de la impresora, BAR, BARCODE 128 y
     *  QRCODE), listo para enviar. El plan va sin girar: {@link #plan} escribe "giro":0. */
    static byte[] tspl(PlanEtiqueta plan, int oscuridad) {
        StringBuilder s = new StringBuilder();
        s.append(String.format(Locale.ROOT, "SIZE %.1f mm,%.1f mm\r\n",
                plan.papelAncho() * 25.4 / PlanEtiqueta.PPP, plan.papelLargo() * 25.4 / PlanEtiqueta.PPP));
        s.append(String.format(Locale.ROOT, "GAP %.1f mm,0 mm\r\n", plan.huecoMm));
        s.append("DIRECTION 1\r\nREFERENCE 0,0\r\n");
        if (oscuridad > 0) s.append("DENSITY ").append(DENSIDAD[Math.min(5, oscuridad)]).append("\r\n");
        s.append("CLS\r\n");
        for (PlanEtiqueta.Elem e : plan.elementos) {
            int w = PlanEtiqueta.puntos(e.ancho), h = PlanEtiqueta.puntos(e.alto);
            int[] caja = plan.caja(PlanEtiqueta.puntos(e.x), PlanEtiqueta.puntos(e.y), w, h);
            switch (e.t) {
                case "linea":
                    s.append("BAR ").append(caja[0]).append(',').append(caja[1]).append(',')
                            .append(Math.max(1, caja[2])).append(',').append(Math.max(1, caja[3])).append("\r\n");
                    break;
                case "texto":
                    textoTspl(s, e, caja, w, h);
                    break;
                case "barras": {
                    int modulo = Math.max(1, Math.min(10, (int) Math.round(w / (double) modulosCode128(e.texto))));
                    s.append("BARCODE ").append(caja[0]).append(',').append(caja[1]).append(",\"128\",")
                            .append(h).append(',').append(e.textoAlto > 0 ? 2 : 0).append(",0")
                            .append(',').append(modulo).append(',').append(modulo).append(',')
                            .append(comillas(ascii(e.texto))).append("\r\n");
                    break;
                }
                case "qr": {
                    int version = versionQr(e.texto.getBytes(StandardCharsets.UTF_8).length);
                    int celda = version == 0 ? 4
                            : Math.max(1, Math.min(10, (int) Math.round(w / (double) (21 + 4 * version))));
                    s.append("QRCODE ").append(caja[0]).append(',').append(caja[1]).append(",M,").append(celda)
                            .append(",A,0,").append(comillas(e.texto)).append("\r\n");
                    break;
                }
                default:
                    throw new IllegalArgumentException("elemento desconocido: " + e.t);
            }
        }
        s.append("PRINT 1,").append(plan.copias).append("\r\n");
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** TEXT con la fuente y el aumento más grandes que caben en la caja; negrita = dos veces,
     *  un punto corrida. */
    private static void textoTspl(StringBuilder s, PlanEtiqueta.Elem e, int[] caja, int w, int h) {
        String texto = ascii(e.texto);
        if (texto.trim().isEmpty()) return;
        int[] mejor = null;
        int mult = 1;
        for (int aumento = 1; aumento <= 6; aumento++) {
            for (int[] f : FUENTES) {
                if (f[2] * aumento <= h && f[1] * aumento * texto.length() <= w && (mejor == null || f[2] * aumento > mejor[2] * mult)) {
                    mejor = f;
                    mult = aumento;
                }
            }
        }
        if (mejor == null) {
            // Nothing fits: the smallest font, cut to the box width.
            mejor = FUENTES[0];
            mult = 1;
            texto = texto.substring(0, Math.max(1, Math.min(texto.length(), w / mejor[1])));
        }
        int anchoTexto = mejor[1] * mult * texto.length();
        int dx = "centro".equals(e.alinear) ? (w - anchoTexto) / 2
                : "derecha".equals(e.alinear) ? w - anchoTexto : 0;
        int dy = (h - mejor[2] * mult) / 2;
        for (int pasada = 0; pasada < (e.negrita ? 2 : 1); pasada++) {
            s.append("TEXT ").append(caja[0] + Math.max(0, dx) + pasada).append(',').append(caja[1] + Math.max(0, dy))
                    .append(",\"").append(mejor[0]).append("\",0,").append(mult).append(',').append(mult)
                    .append(',').append(comillas(texto)).append("\r\n");
        }
    }

    /** Texto para las fuentes de la impresora: sin tildes, '·' como '-', el resto de lo que no
     *  es ASCII como '?', y controles como espacio. */
    private static String ascii(String s) {
        String t = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('·', '-');
        StringBuilder b = new StringBuilder();
        for (char c : t.toCharArray()) b.append(c < 0x20 ? ' ' : c > 0x7E ? '?' : c);
        return b.toString();
    }

    /** Entre comillas TSPL: la comilla interior se escribe \["]. */
    private static String comillas(String s) {
        return "\"" + s.replace("\"", "\\[\"]") + "\"";
    }

    /* ==== Auxiliares ==== */

    private static boolean sinOperadora(String op) {
        String v = limpio(op);
        return v.isEmpty() || v.equalsIgnoreCase(SIN_CHEQUEO);
    }

    /** Texto de operadora para la etiqueta: "Unlocked", "Locked (compañía)" o el texto. */
    private static String operadoraDe(String texto, String compania) {
        String v = limpio(texto);
        String l = v.toLowerCase(Locale.ROOT);
        if (l.contains("unlock") && liberadoAfirmado(l)) return "Unlocked";
        if (l.contains("lock")) {
            String c = limpiarCompania(compania);
            return c.isEmpty() || c.toLowerCase(Locale.ROOT).contains("lock")
                    ? "Locked" : "Locked (" + corta(c, 24) + ")";
        }
        return corta(v, 28);
    }

    /** Si el IMEI (solo cifras) es el de la etiqueta; sin IMEI de un lado u otro, sí. */
    private static boolean mismoEquipo(Map<String, String> m, String imei) {
        String i = digitos(imei);
        String a = digitos(m.get("IMEI")), b = digitos(m.get("IMEI2"));
        return i.isEmpty() || (a.isEmpty() && b.isEmpty()) || i.equals(a) || i.equals(b);
    }

    private static String primero(Map<String, String> m, String a, String b) {
        String v = limpio(m.get(a));
        return v.isEmpty() ? limpio(m.get(b)) : v;
    }

    private static long numero(String s) {
        try {
            return Long.parseLong(limpio(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digitos(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String limpio(String s) {
        return s == null ? "" : s.trim();
    }

    private static String corta(String s, int max) {
        return s.length() > max ? s.substring(0, max).trim() : s;
    }
}
