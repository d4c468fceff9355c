package cash.yourphone.revision.sinroot.poc;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Núcleo puro (sin Android) de la lectura sin root: clave aleatoria de la revisión, sello
 * UTC y campos `review_v` listos para publicar.
 *
 * Nada aquí lee ni publica IMEI, serie u otros identificadores del dispositivo. Un campo
 * inválido se omite.
 */
final class Lectura {

    static final String LECTOR = "noroot"; // valor del campo "reader"

    private Lectura() {
    }

    /** 32 hex aleatorios con prefijo "rr". */
    static String nuevaClave() {
        final byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        final StringBuilder sb = new StringBuilder("rr");
        for (final byte b : bytes) {
            // Two hex chars per byte, so 16 bytes give 32 chars and a 34-char key, inside
            // claveValida's range and charset.
            sb.append(String.format(java.util.Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /** Sello UTC en formato `Z` canonico. */
    static String ahoraUtc() {
        final java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
        // Without this the formatter uses the device zone while the literal 'Z' still claims UTC.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    /** Charset [A-Za-z0-9_-], de 8 a 64 caracteres. */
    static boolean claveValida(final String clave) {
        return clave != null && clave.matches("[A-Za-z0-9_-]{8,64}");
    }

    /** `unknown` es estado valido. Supervisado o con perfiles sin enrollment visible NO se
     *  reporta como none, sino como unknown. */
    static String mdm(final Datos datos) {
        // A null snapshot is handled like any unrecognised value and ends as "unknown".
        final String snapshot = datos.mdmEstado == null ? "" : datos.mdmEstado;
        final String estado = snapshot.equals("si") ? "enrolled"
                : snapshot.equals("revisar") ? "review"
                : snapshot.equals("no") ? "none" : "unknown";
        // A "none" snapshot becomes "unknown" when the device is supervised or has at least one
        // profile, so "none" is never published while management signs exist.
        if (estado.equals("none")
                && (Boolean.TRUE.equals(datos.supervisado)
                || (datos.perfiles != null && datos.perfiles > 0))) {
            return "unknown";
        }
        return estado;
    }

    /** yes / no, o unknown si no se sabe. */
    static String supervisado(final Datos datos) {
        if (datos.supervisado == null) {
            return "unknown";
        }
        return datos.supervisado ? "yes" : "no";
    }

    /** Org del MDM en una sola linea, maximo 60 chars. */
    static String limpiarOrg(final String org) {
        if (org == null) {
            return "";
        }
        // Newlines and other control characters become spaces, which keeps the org on one line.
        final String limpia = org.replaceAll("\\p{Cntrl}", " ").trim();
        // Trimming after the cut can leave fewer than 60 chars, for example when char 60 follows a
        // space.
        return limpia.length() > 60 ? limpia.substring(0, 60).trim() : limpia;
    }

    /**
     * Campos `review_v` listos para publicar. Los campos opcionales se validan uno a uno y
     * se omiten si fallan.
     */
    static Map<String, String> campos(final Datos d, final int version) {
        final Map<String, String> out = new LinkedHashMap<>();
        out.put("review_v", String.valueOf(version));
        out.put("review_key", d.reviewKey);
        out.put("reviewed_at", d.reviewedAt);
        out.put("reader", LECTOR);
        if (d.appVersion != null && !d.appVersion.isEmpty()) {
            out.put("app_version", d.appVersion);
        }
        if (d.region != null && d.region.matches("[A-Z0-9]{1,3}(/[A-Z])?")) {
            out.put("region", d.region);
        }
        out.put("supervised", supervisado(d));
        final String mdm = mdm(d);
        // Only version 2 and later publish product_type, mdm_org and profiles_count; older
        // versions fall through to the v1 mapping.
        if (version >= 2) {
            if (d.productType != null && d.productType.matches("[A-Za-z0-9,._-]{3,20}")) {
                out.put("product_type", d.productType);
            }
            out.put("mdm", mdm);
            final String org = limpiarOrg(d.organizacion);
            if (mdm.equals("enrolled") && !org.isEmpty()) {
                out.put("mdm_org", org);
            }
            // Counts outside 0 to 999 are omitted rather than clamped.
            if (d.perfiles != null && d.perfiles >= 0 && d.perfiles <= 999) {
                out.put("profiles_count", String.valueOf(d.perfiles));
            }
            return out;
        }
        // Contrato v1: el enrollment se publica como "profiles".
        final boolean conPerfiles = d.perfiles != null && d.perfiles >= 1;
        // v1 has no "review" value. Review is published as "profiles" only when there is at least
        // one profile, and otherwise mdm is left out entirely.
        if (mdm.equals("enrolled") || (mdm.equals("review") && conPerfiles)) {
            out.put("mdm", "profiles");
        } else if (!mdm.equals("review")) {
            out.put("mdm", mdm);
        }
        return out;
    }

    /** Datos de entrada de la revisión. */
    static final class Datos {
        String reviewKey;
        String reviewedAt;
        String appVersion;
        String mdmEstado;   // "si" | "revisar" | "no"; cualquier otro valor = unknown
        Boolean supervisado;
        String organizacion;
        Integer perfiles;
        String region;
        String productType;
    }
}
