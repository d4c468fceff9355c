package cash.yourphone.revision.sinroot.poc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Busca impresoras en la red local: prueba el puerto en cada dirección de la /24 del propio
 * teléfono, y nunca en otro rango.
 */
final class BusquedaRed {
    private BusquedaRed() {}

    /** Ata un socket a la red elegida antes de conectar (p. ej. Network::bindSocket). */
    interface Atar {
        void atar(Socket s) throws IOException;
    }

    /** Hilos a la vez durante la búsqueda. */
    private static final int HILOS = 32;

    /** Hay una búsqueda en curso (una sola a la vez en toda la app). */
    private static final AtomicBoolean enCurso = new AtomicBoolean(false);

    static boolean ocupada() {
        return enCurso.get();
    }

    /**
     * Índice de la primera candidata {transporte, ip} que es Wi-Fi o Ethernet con una dirección
     * privada (o de bucle local); -1 si no hay ninguna.
     */
    static int indiceLocal(List<String[]> candidatas) {
        for (int i = 0; i < candidatas.size(); i++) {
            String[] c = candidatas.get(i);
            if (deLan(c) && privada(c[1])) return i;
        }
        return -1;
    }

    /**
     * Por qué no hay red donde buscar: "red_no_privada" si hay Wi-Fi o Ethernet pero con una
     * dirección pública, y "sin_wifi" si no hay ninguna de las dos.
     */
    static String motivoSinRed(List<String[]> candidatas) {
        for (String[] c : candidatas) {
            if (deLan(c)) return "red_no_privada";
        }
        return "sin_wifi";
    }

    private static boolean deLan(String[] c) {
        return c != null && c.length > 1 && ("wifi".equals(c[0]) || "ethernet".equals(c[0]));
    }

    private static boolean privada(String ip) {
        byte[] b = octetos(ip);
        if (b == null) return false;
        try {
            InetAddress a = InetAddress.getByAddress(b);
            return a.isSiteLocalAddress() || a.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** Los cuatro octetos de una IPv4 escrita "a.b.c.d", o null si no lo es. */
    private static byte[] octetos(String ip) {
        if (ip == null) return null;
        String[] p = ip.trim().split("\\.", -1);
        if (p.length != 4) return null;
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                if (p[i].isEmpty() || p[i].length() > 3) return null;
                int v = Integer.parseInt(p[i]);
                if (v < 0 || v > 255) return null;
                b[i] = (byte) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return b;
    }

    /**
     * Prueba el puerto en las direcciones .1 a .254 de la /24 de [base] (la IP del teléfono), con
     * [esperaMs] de tope por conexión, y devuelve las que aceptaron, en orden. Bloquea: usar en un
     * hilo. null si ya había otra búsqueda en curso o si [base] no es una IPv4.
     */
    static List<String> buscar(String base, int puerto, int esperaMs, Atar atar) {
        byte[] b = octetos(base);
        if (b == null) return null;
        if (!enCurso.compareAndSet(false, true)) return null;
        String prefijo = (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + ".";
        // Último octeto de las que aceptaron; ordenado y seguro entre hilos.
        Set<Integer> abiertas = new ConcurrentSkipListSet<>();
        ExecutorService hilos = Executors.newFixedThreadPool(HILOS);
        try {
            for (int i = 1; i <= 254; i++) {
                final int n = i;
                hilos.execute(() -> {
                    if (responde(prefijo + n, puerto, esperaMs, atar)) abiertas.add(n);
                });
            }
            hilos.shutdown();
            // Cada hilo prueba ~8 direcciones; el margen cubre hilos lentos en arrancar.
            if (!hilos.awaitTermination((long) esperaMs * (254 / HILOS + 2) + 5000,
                    TimeUnit.MILLISECONDS)) {
                hilos.shutdownNow();
            }
        } catch (InterruptedException cortada) {
            hilos.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            enCurso.set(false);
        }
        List<String> halladas = new ArrayList<>();
        for (int n : abiertas) halladas.add(prefijo + n);
        return Collections.unmodifiableList(halladas);
    }

    /** ¿Acepta la conexión [ip]:[puerto] antes de [esperaMs]? */
    private static boolean responde(String ip, int puerto, int esperaMs, Atar atar) {
        try (Socket s = new Socket()) {
            if (atar != null) atar.atar(s);
            s.connect(new InetSocketAddress(ip, puerto), esperaMs);
            return true;
        } catch (Exception nada) {
            return false;
        }
    }
}
