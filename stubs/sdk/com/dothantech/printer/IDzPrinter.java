/*
 * Plain stand-in for the DETONGER printer vendor SDK, written for running the app under
 * Robolectric. It is not the vendor's code: it holds only the types that the app's Dothan class
 * uses, shaped by those calls. A PrintData is the record of one job (what was drawn), so that
 * a test can read it through LPAPI.lastJob().
 */
package com.dothantech.printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IDzPrinter {

    /** A printer reached over Bluetooth, by its MAC address. */
    final class PrinterAddress {
        public final String macAddress;

        public PrinterAddress(String macAddress) {
            this.macAddress = macAddress;
        }
    }

    /** One print job: the items drawn in order. */
    final class PrintData {
        private final List<Item> items = new ArrayList<>();

        public synchronized void add(Item item) {
            items.add(item);
        }

        public synchronized List<Item> items() {
            return Collections.unmodifiableList(new ArrayList<>(items));
        }

        /** One drawn item. kind is "rectangle", "text", "qrcode" or "barcode". */
        public static final class Item {
            public final String kind;
            public final String text;

            public Item(String kind, String text) {
                this.kind = kind;
                this.text = text;
            }
        }
    }

    /** Progress detail; this stand-in never sends any. */
    final class ProgressInfo {
        private ProgressInfo() {}
    }

    /** Printer state; this stand-in never reports a change. */
    final class PrinterState {
        private PrinterState() {}
    }

    /** How a committed job ended. */
    enum PrintProgress {
        Success,
        Failed
    }

    /** Why a job failed (the extra of a Failed progress). */
    enum PrintFailReason {
        No_Label,
        No_Paper,
        Usedup_Label,
        CoverOpened,
        LabelCanOpend,
        TphOpened,
        Unmatched_Label,
        VolTooLow,
        TphTooHot,
        Disconnected,
        Timeout
    }
}
