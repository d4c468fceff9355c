/*
 * Stand-in for the shop's web hosts, for runs and tests on this machine: one small HTTPS server on
 * port 443 of the address that the hosts file gives revisor.example (127.0.0.1) that answers by the Host header for revisor.example (the account server, see
 * Revisor) and for actualizaciones.example / descargas.example (the update server, see
 * Actualizaciones). The key store is the PKCS12 file named by the system property suplentes.llaves
 * (password in suplentes.clave, default "suplentes"), made by the build; the JVM trusts it through
 * javax.net.ssl.trustStore and maps the names to 127.0.0.1 through jdk.net.hosts.file. Started by
 * the tests and the start command, never by the app.
 */
package suplentes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Servidor {
    private static final SecureRandom AZAR = new SecureRandom();

    private Servidor() {}

    /**
     * Arranca el servidor una sola vez por JVM. Robolectric carga estas
     * clases una vez por sandbox: el HttpsServer (clase del JDK, común a todos) se guarda en el
     * MBeanServer de la plataforma, y cada llamada hace que atienda con las clases (y el estado) del
     * cargador que llama.
     */
    public static synchronized void arrancar() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName nombre = new ObjectName("suplentes:type=Servidor");
            HttpsServer s = mbs.isRegistered(nombre) ? (HttpsServer) mbs.getAttribute(nombre, "Http") : null;
            if (s == null) {
                HttpsServer nuevo = crear();
                mbs.registerMBean(new StandardMBean((Registro) () -> nuevo, Registro.class), nombre);
                s = nuevo;
            } else {
                s.removeContext("/");
            }
            s.createContext("/", Servidor::atender);
        } catch (Exception e) {
            throw new IllegalStateException("No arrancó el servidor de suplentes: " + e, e);
        }
    }

    /** Cómo se encuentra el servidor ya arrancado desde otro cargador de clases. */
    public interface Registro { HttpsServer getHttp(); }

    private static HttpsServer crear() throws Exception {
        String ruta = System.getProperty("suplentes.llaves");
        if (ruta == null || ruta.isEmpty())
            throw new IllegalStateException("Falta -Dsuplentes.llaves (almacén PKCS12 del servidor)");
        char[] clave = System.getProperty("suplentes.clave", "suplentes").toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ruta)) { llaves.load(in, clave); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("revisor.example"), 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "suplentes-https");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        return s;
    }

    /** Reparte por el Host pedido; un host ajeno recibe 404. */
    private static void atender(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            switch (host) {
                case "revisor.example": Revisor.atender(ex); break;
                case "actualizaciones.example":
                case "descargas.example": Actualizaciones.atender(ex); break;
                default: responder(ex, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (Exception e) {
            try { responder(ex, 500, new JSONObject().put("error", "server_error")); } catch (Exception ignorada) { }
        } finally {
            ex.close();
        }
    }

    // ===== Ayudas comunes de los hosts ================================

    static void responder(HttpExchange ex, int status, JSONObject cuerpo) throws java.io.IOException {
        responder(ex, status, "application/json; charset=utf-8", cuerpo.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void responder(HttpExchange ex, int status, String tipo, byte[] cuerpo) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, cuerpo.length == 0 ? -1 : cuerpo.length);
        if (cuerpo.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(cuerpo); }
    }

    /** Parámetros de la consulta (GET) o del cuerpo form-urlencoded (POST), decodificados en UTF-8. */
    static Map<String, String> parametros(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodificar(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) { in.transferTo(b); }
            decodificar(b.toString(StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decodificar(String texto, Map<String, String> p) {
        if (texto == null || texto.isEmpty()) return;
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String k = igual < 0 ? par : par.substring(0, igual);
            String v = igual < 0 ? "" : par.substring(igual + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Texto aleatorio base64url sin relleno: 32 bytes dan 43 símbolos. */
    static String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        AZAR.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Hora real del reloj de pared (java.time no pasa por el reloj simulado de Robolectric). */
    static long ahora() { return java.time.Instant.now().toEpochMilli(); }
}
