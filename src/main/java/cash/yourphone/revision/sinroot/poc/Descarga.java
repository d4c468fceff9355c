package cash.yourphone.revision.sinroot.poc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reglas puras de la descarga de la actualización: metadatos publicados, tope de bytes,
 * avance, comparación del sha256 y origen permitido del APK.
 */
final class Descarga {
    /** Hosts que publican el APK. */
    private static final String[] HOSTS = {"descargas.example", "actualizaciones.example"};
    private static final Pattern SHA = Pattern.compile("[0-9a-fA-F]{64}");

    private Descarga() {}

    /**
     * "ok" si lo publicado es válido (tamaño positivo, sha256 de 64 hex) y lo recibido coincide en
     * tamaño y hash; si no, el motivo.
     */
    static String verificar(long bytesPublicados, String shaPublicado, long bytes, String sha) {
        if (bytesPublicados <= 0) return "tamaño publicado inválido";
        if (shaPublicado == null || !SHA.matcher(shaPublicado).matches())
            return "sha256 publicado inválido";
        if (bytes != bytesPublicados) return "tamaño distinto";
        if (sha == null || !shaPublicado.equalsIgnoreCase(sha)) return "sha256 distinto";
        return "ok";
    }

    /** Bytes en hexadecimal, minúsculas. */
    static String hex(byte[] b) {
        final StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
        return s.toString();
    }

    /** ¿Ya se recibieron más bytes de los publicados? */
    static boolean excede(long total, long publicados) {
        return total > publicados;
    }

    /** Avance 0..100; sin tamaño publicado, 0. */
    static int porcentaje(long total, long publicados) {
        if (publicados <= 0 || total <= 0) return 0;
        return (int) Math.min(100, total * 100 / publicados);
    }

    /** Solo https a un host de publicación, puerto por omisión, sin usuario, consulta ni ancla,
     *  y una ruta a un .apk bajo /descargas/. */
    static boolean urlPermitida(String texto) {
        if (texto == null) return false;
        final URI u;
        try { u = new URI(texto); }
        catch (URISyntaxException e) { return false; }
        final String ruta = u.getRawPath();
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null
                || u.getPort() != -1 || u.getHost() == null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || ruta == null || !ruta.startsWith("/descargas/") || !ruta.endsWith(".apk")
                || ruta.contains("..")) return false;
        for (String h : HOSTS) if (h.equalsIgnoreCase(u.getHost())) return true;
        return false;
    }
}
