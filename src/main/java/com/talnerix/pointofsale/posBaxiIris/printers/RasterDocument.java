package com.talnerix.pointofsale.posBaxiIris.printers;

import java.io.ByteArrayOutputStream;

/**
 * The frame of a Star raster mode document (Star Graphic mode command specification): entering
 * raster mode with its settings, and ending the page and leaving raster mode. Parameters of the
 * "ESC * r" commands are ASCII decimal numbers ended by NUL.
 */
public class RasterDocument {
    /** Print quality, ESC * r Q n NUL. */
    public enum RasSpeed {
        Medium(1);

        final int value;

        RasSpeed(int value) {
            this.value = value;
        }
    }

    /** What ends the page (FF mode, ESC * r F) and the transmission (EOT mode, ESC * r E). */
    public enum RasPageEndMode {
        FeedAndFullCut(9);

        final int value;

        RasPageEndMode(int value) {
            this.value = value;
        }
    }

    /** Top margin, ESC * r T n NUL. */
    public enum RasTopMargin {
        Standard(2);

        final int value;

        RasTopMargin(int value) {
            this.value = value;
        }
    }

    private final RasSpeed speed;
    private final RasPageEndMode pageEndModeFF;
    private final RasPageEndMode pageEndModeEOT;
    private final RasTopMargin topMargin;
    private final int pageLength;
    private final int leftMargin;
    private final int rightMargin;

    public RasterDocument(RasSpeed speed, RasPageEndMode pageEndModeFF, RasPageEndMode pageEndModeEOT,
                          RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
        this.speed = speed;
        this.pageEndModeFF = pageEndModeFF;
        this.pageEndModeEOT = pageEndModeEOT;
        this.topMargin = topMargin;
        this.pageLength = pageLength;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    private static void append(ByteArrayOutputStream out, String command, int value) {
        byte[] bytes = ("\u001b*r" + command + value + "\u0000").getBytes();
        out.write(bytes, 0, bytes.length);
    }

    /** ESC * r A (enter raster mode), then quality, top margin, page length, margins, FF and EOT mode. */
    public byte[] BeginDocumentCommandData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1b, '*', 'r', 'A'}, 0, 4);
        append(out, "Q", speed.value);
        append(out, "T", topMargin.value);
        append(out, "P", pageLength);
        append(out, "ml", leftMargin);
        append(out, "mr", rightMargin);
        append(out, "F", pageEndModeFF.value);
        append(out, "E", pageEndModeEOT.value);
        return out.toByteArray();
    }

    /** ESC FF EOT (end the page as the EOT mode says), then ESC * r B (quit raster mode). */
    public byte[] EndDocumentCommandData() {
        return new byte[] {0x1b, 0x0c, 0x04, 0x1b, '*', 'r', 'B'};
    }
}
