/*
 * Stand-in for Android's USB host with an iPhone on the cable, for runs and tests under
 * Robolectric. Usb.conectar() attaches the phone: UsbManager lists an Apple device (vendor id
 * 0x05ac, as res/xml/dispositivos filters it) and the USB_DEVICE_ATTACHED broadcast goes out with
 * it; the app's permission request is answered at once (yes, or no with conectar(false)) through
 * the PendingIntent the app gave, as Android's dialog would. openDevice gives a connection whose
 * getFileDescriptor() is a real open descriptor of this process (a temporary file standing for the
 * USB device node), which a child process started with it inherits; close() closes it.
 * Usb.desconectar() takes the phone away and sends USB_DEVICE_DETACHED. The phone's other side
 * (usbmuxd and the tools) is stubs/telefono/. Tests enable the two shadows with
 *   @Config(shadows = {Usb.Gestor.class, Usb.Conexion.class})
 * A reading loads the app's native launcher (poc_lanzador), which the JVM lets only one class
 * loader hold: all readings of one test run must happen in the same Robolectric sandbox (same SDK
 * and graphics, looper and SQLite modes; a class under @GraphicsMode(NATIVE) gets another one).
 */
package suplentes;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class Usb {
    /** Nodo USB del iPhone, como lo nombra Android. */
    public static final String NODO = "/dev/bus/usb/001/002";
    /** Product id de un iPhone (el que anuncia el registro de stubs/telefono). */
    public static final int PRODUCTO = 0x12a8;

    /** Lo que contesta el usuario al aviso de permiso de Android. */
    private static volatile boolean concede = true;

    private Usb() {}

    /** Conecta el iPhone; el aviso de permiso se acepta. Devuelve el dispositivo. */
    public static UsbDevice conectar() { return conectar(true); }

    /**
     * Conecta el iPhone: queda en la lista de UsbManager, sin permiso todavía, y sale el aviso
     * USB_DEVICE_ATTACHED. permiso es la respuesta que dará el usuario cuando la app lo pida.
     */
    public static UsbDevice conectar(boolean permiso) {
        concede = permiso;
        UsbDevice iphone = iphone();
        gestor().addOrUpdateUsbDevice(iphone, false);
        avisar(UsbManager.ACTION_USB_DEVICE_ATTACHED, iphone);
        return iphone;
    }

    /** Desconecta el iPhone: sale de la lista, pierde el permiso y sale USB_DEVICE_DETACHED. */
    public static void desconectar() {
        UsbDevice iphone = iphone();
        gestor().removeUsbDevice(iphone);
        avisar(UsbManager.ACTION_USB_DEVICE_DETACHED, iphone);
    }

    /** El iPhone tal como Android lo describe (mismo nombre de nodo en cada llamada). */
    public static UsbDevice iphone() {
        IUsbSerialReader serie = new IUsbSerialReader.Stub() {
            @Override public String getSerial(String paquete) { return "00008110000A3C1E2E38801E"; }
        };
        return new UsbDevice.Builder(NODO, 0x05ac, PRODUCTO, 0, 0, 0, "Apple Inc.", "iPhone", "15.02",
                new UsbConfiguration[0], null, false, false, false, false, false).build(serie);
    }

    private static ShadowUsbManager gestor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private static void avisar(String accion, UsbDevice iphone) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(accion).putExtra(UsbManager.EXTRA_DEVICE, iphone));
    }

    /** UsbManager que además contesta requestPermission como el aviso de Android. */
    @Implements(UsbManager.class)
    public static class Gestor extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice dispositivo, PendingIntent respuesta) {
            boolean si = concede;
            if (si) grantPermission(dispositivo);
            Intent extra = new Intent().putExtra(UsbManager.EXTRA_DEVICE, dispositivo)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, si);
            try {
                respuesta.send(RuntimeEnvironment.getApplication(), 0, extra);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }

        @Resetter
        public static void reiniciar() {
            ShadowUsbManager.reset();
            concede = true;
        }
    }

    /** Conexión USB con un descriptor de verdad, abierto hasta close(). */
    @Implements(UsbDeviceConnection.class)
    public static class Conexion extends ShadowUsbDeviceConnection {
        private File nodo;
        private RandomAccessFile abierto;
        private int fd = -1;

        @Implementation
        protected synchronized int getFileDescriptor() {
            if (abierto != null) return fd;
            try {
                nodo = File.createTempFile("usb-iphone-", ".nodo");
                abierto = new RandomAccessFile(nodo, "rw");
                fd = numero(nodo.toPath().toRealPath());
                return fd;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        protected synchronized void close() {
            if (abierto == null) return;
            try { abierto.close(); } catch (IOException ignorada) { }
            nodo.delete();
            abierto = null;
            fd = -1;
        }

        /** El número de descriptor de este proceso que apunta a ruta (por /proc/self/fd). */
        private static int numero(Path ruta) throws IOException {
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path p : fds) {
                    try {
                        if (Files.readSymbolicLink(p).equals(ruta)) return Integer.parseInt(p.getFileName().toString());
                    } catch (IOException | NumberFormatException ignorada) { }
                }
            }
            return -1;
        }
    }
}
