/*
 * Plain stand-in for the DETONGER printer vendor SDK, written for running the app under
 * Robolectric. It is not the vendor's code: it holds only the types that the app's Dothan class
 * uses, shaped by those calls. A PrintData is the record of one job (what was drawn, and how),
 * so that a test can read it through LPAPI.lastJob().
 */
package com.dothantech.printer;

import android.os.Bundle;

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

        @Override public String toString() {
            return macAddress;
        }
    }

    /** One print job: label size, gap settings, the items drawn in order and the commit params. */
    final class PrintData {
        public final double width;
        public final double height;
        public final int orientation;
        public final int gapType;
        public final int gapLength;
        private final List<Item> items = new ArrayList<>();
        private Bundle params = new Bundle();

        public PrintData(double width, double height, int orientation, int gapType, int gapLength) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.gapType = gapType;
            this.gapLength = gapLength;
        }

        public synchronized void add(Item item) {
            items.add(item);
        }

        public synchronized List<Item> items() {
            return Collections.unmodifiableList(new ArrayList<>(items));
        }

        public synchronized void setParams(Bundle params) {
            this.params = params == null ? new Bundle() : new Bundle(params);
        }

        public synchronized Bundle params() {
            return new Bundle(params);
        }

        /** One drawn item. kind is "rectangle", "text", "qrcode" or "barcode". */
        public static final class Item {
            public final String kind;
            public final String text;
            public final double x, y, width, height;
            /** Font height for text, text height under a barcode; 0 otherwise. */
            public final double size;
            /** Font style for text, encoding for a barcode; 0 otherwise. */
            public final int style;
            /** Horizontal alignment in force when it was drawn: 0 left, 1 centre, 2 right. */
            public final int alignment;

            public Item(String kind, String text, double x, double y, double width, double height,
                        double size, int style, int alignment) {
                this.kind = kind;
                this.text = text;
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
                this.size = size;
                this.style = style;
                this.alignment = alignment;
            }

            @Override public String toString() {
                return kind + "(" + (text == null ? "" : text) + " @" + x + "," + y + " "
                        + width + "x" + height + ")";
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
