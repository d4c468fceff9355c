/*
 * Stand-in for a network label printer, for runs and tests on this machine: a raw TCP listener on
 * port 9100 (where such printers take their jobs) of one address of this machine, the one
 * given to arrancar. Each connection that sends bytes is one job: its bytes are kept in
 * memory (trabajos(), ultimo()) and saved to a file etiqueta-<address>-<n>.bin in the folder
 * "etiquetas" under the build folder (the folder of the key store named by suplentes.llaves; the
 * system temporary folder without it). A connection that sends nothing (a search probe, a
 * connection test) is no job. It neither answers nor prints. Started by the tests, never by the app.
 */
package suplentes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public final class Etiquetadora {
    public static final int PUERTO = 9100;

    /** Los trabajos recibidos, en orden; lista del JDK común a todos los cargadores. */
    private final List<byte[]> trabajos;

    private Etiquetadora(List<byte[]> trabajos) {
        this.trabajos = trabajos;
    }

    /**
     * Arranca la impresora en ip:9100 una sola vez por JVM y dirección. Como Servidor, la deja en
     * el MBeanServer de la plataforma: el ServerSocket y la lista de trabajos son del JDK, así que
     * cada sandbox de Robolectric ve los mismos trabajos.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Etiquetadora arrancar(String ip) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName nombre = new ObjectName("suplentes:type=Etiquetadora,ip=" + ip);
            List<byte[]> lista;
            if (mbs.isRegistered(nombre)) {
                lista = (List<byte[]>) mbs.getAttribute(nombre, "Trabajos");
            } else {
                List<byte[]> nueva = Collections.synchronizedList(new ArrayList<>());
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getByName(ip), PUERTO), 50);
                Thread t = new Thread(() -> aceptar(s, ip, nueva), "suplentes-etiquetadora-" + ip);
                t.setDaemon(true);
                t.start();
                mbs.registerMBean(new StandardMBean((Registro) () -> nueva, Registro.class), nombre);
                lista = nueva;
            }
            return new Etiquetadora(lista);
        } catch (Exception e) {
            throw new IllegalStateException("No arrancó la impresora de red en " + ip + ":" + PUERTO + ": " + e, e);
        }
    }

    /** Cómo se encuentra la lista de trabajos desde otro cargador de clases. */
    public interface Registro { List<byte[]> getTrabajos(); }

    /** Los trabajos recibidos hasta ahora, el más antiguo primero. */
    public List<byte[]> trabajos() {
        synchronized (trabajos) { return new ArrayList<>(trabajos); }
    }

    /** El último trabajo recibido, o null. */
    public byte[] ultimo() {
        synchronized (trabajos) { return trabajos.isEmpty() ? null : trabajos.get(trabajos.size() - 1); }
    }

    /** Olvida los trabajos en memoria (los archivos quedan). */
    public void vaciar() {
        trabajos.clear();
    }

    private static void aceptar(ServerSocket s, String ip, List<byte[]> trabajos) {
        int[] numero = {0};
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                Thread t = new Thread(() -> recibir(c, ip, trabajos, numero), "suplentes-etiquetadora-trabajo");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // Conexión fallida: se sigue escuchando.
            }
        }
    }

    /** Lee la conexión hasta que el otro lado cierra; lo leído, si hay algo, es un trabajo. */
    private static void recibir(Socket c, String ip, List<byte[]> trabajos, int[] numero) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (Socket x = c; InputStream in = x.getInputStream()) {
            x.setSoTimeout(30_000);
            in.transferTo(b);
        } catch (Exception cortada) {
            // Lo recibido hasta el corte cuenta igual.
        }
        if (b.size() == 0) return;
        byte[] datos = b.toByteArray();
        int n;
        synchronized (numero) { n = ++numero[0]; }
        try {
            File carpeta = new File(carpeta(), "etiquetas");
            Files.createDirectories(carpeta.toPath());
            Files.write(new File(carpeta, "etiqueta-" + ip + "-" + n + ".bin").toPath(), datos);
        } catch (Exception sinArchivo) {
            // Sin archivo el trabajo queda igual en memoria.
        }
        trabajos.add(datos);
    }

    private static File carpeta() {
        String llaves = System.getProperty("suplentes.llaves");
        File f = llaves == null || llaves.isEmpty() ? null : new File(llaves).getAbsoluteFile().getParentFile();
        return f != null ? f : new File(System.getProperty("java.io.tmpdir"));
    }
}
