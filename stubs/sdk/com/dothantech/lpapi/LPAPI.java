/*
 * Plain stand-in for the DETONGER printer vendor SDK, written for running the app under
 * Robolectric. It is not the vendor's code: it holds only the members that the app's Dothan class
 * calls, shaped by those calls. "Connecting" succeeds when the printer's MAC is among the bonded
 * devices of the BluetoothAdapter; each committed job is kept (lastJob()) with everything drawn,
 * and its end is reported through Callback.onPrintProgress on another thread.
 */
package com.dothantech.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.dothantech.printer.IDzPrinter.PrintData;
import com.dothantech.printer.IDzPrinter.PrintFailReason;
import com.dothantech.printer.IDzPrinter.PrintProgress;
import com.dothantech.printer.IDzPrinter.PrinterAddress;
import com.dothantech.printer.IDzPrinter.PrinterState;
import com.dothantech.printer.IDzPrinter.ProgressInfo;

import java.util.Set;

public class LPAPI {

    public interface Callback {
        void onPrintProgress(PrinterAddress address, PrintData data, PrintProgress progress,
                             Object extra);
        void onProgressInfo(ProgressInfo info, Object extra);
        void onPrinterDiscovery(PrinterAddress address, Object extra);
        void onStateChange(PrinterAddress address, PrinterState state);
    }

    public static final class Factory {
        private Factory() {}

        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }

        /** The address of a bonded device; null when the device is missing or not bonded. */
        public static PrinterAddress getPrinterAddress(BluetoothDevice device) {
            if (device == null || !bonded(device.getAddress())) return null;
            return new PrinterAddress(device.getAddress());
        }
    }

    /** The last committed job, for tests; null before the first one. */
    private static volatile PrintData lastJob;

    public static PrintData lastJob() {
        return lastJob;
    }

    private final Callback callback;
    private PrinterAddress opened;
    private PrintData job;

    private LPAPI(Callback callback) {
        this.callback = callback;
    }

    private static boolean bonded(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null) return false;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) return false;
        for (BluetoothDevice d : devices) {
            if (mac.equalsIgnoreCase(d.getAddress())) return true;
        }
        return false;
    }

    public synchronized boolean isPrinterOpened() {
        return opened != null;
    }

    public synchronized boolean openPrinterByAddressSync(PrinterAddress address) {
        opened = null;
        job = null;
        if (address == null || !bonded(address.macAddress)) return false;
        opened = address;
        return true;
    }

    public synchronized void closePrinter() {
        opened = null;
        job = null;
    }

    // Gap and alignment are taken and not kept: nothing reads them.
    public synchronized void setPrintPageGapType(int type) {}

    public synchronized void setPrintPageGapLength(int length) {}

    public synchronized boolean startJob(double width, double height, int orientation) {
        if (opened == null || width <= 0 || height <= 0) return false;
        job = new PrintData();
        return true;
    }

    public synchronized void setItemHorizontalAlignment(int alignment) {}

    private boolean add(String kind, String text) {
        if (job == null) return false;
        job.add(new PrintData.Item(kind, text));
        return true;
    }

    public synchronized boolean fillRectangle(double x, double y, double width, double height) {
        return add("rectangle", null);
    }

    public synchronized boolean drawText(String text, double x, double y, double width,
                                         double height, double fontHeight) {
        return drawText(text, x, y, width, height, fontHeight, 0);
    }

    public synchronized boolean drawText(String text, double x, double y, double width,
                                         double height, double fontHeight, int fontStyle) {
        if (text == null || text.isEmpty()) return false;
        return add("text", text);
    }

    public synchronized boolean draw2DQRCode(String text, double x, double y, double size) {
        if (text == null || text.isEmpty()) return false;
        return add("qrcode", text);
    }

    public synchronized boolean draw1DBarcode(String text, int encoding, double x, double y,
                                              double width, double height, double textHeight) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7E) return false;
        }
        return add("barcode", text);
    }

    /** Prints the started job; false when no printer is open or no job was started. */
    public boolean commitJobWithParam(Bundle params) {
        final PrintData data;
        final PrinterAddress address;
        synchronized (this) {
            if (opened == null || job == null) return false;
            data = job;
            job = null;
            address = opened;
            lastJob = data;
        }
        // The printer must still be bonded to take the job.
        final boolean reached = bonded(address.macAddress);
        if (!reached) closePrinter();
        new Thread(() -> callback.onPrintProgress(address, data,
                reached ? PrintProgress.Success : PrintProgress.Failed,
                reached ? null : PrintFailReason.Disconnected), "lpapi-print").start();
        return true;
    }
}
