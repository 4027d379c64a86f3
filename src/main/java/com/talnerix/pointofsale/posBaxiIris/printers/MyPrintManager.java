/*
 * Turns a receipt bitmap into Star printer command bytes and sends it over a StarIO port, and
 * sends a single byte for the cash drawer. printReceipt derives the portable, extension-API and
 * mPOP flags from the printer type string and hands off to PrintBitmap. PrintBitmap picks one of
 * three encodings into a boxed byte list. sendCommand unboxes that list, checks printer status,
 * writes inside a checked block and maps the outcome to PrinterStatus. The extension-API and mPOP
 * flags are static and shared by all callers, so printReceipt or openCashDrawer must set them
 * before the send they affect; calling PrintBitmap directly uses whatever printReceipt last set.
 */
package com.talnerix.pointofsale.posBaxiIris.printers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.talnerix.pointofsale.posBaxiIris.POSView;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyPrintManager {
    /**
     * Set by printReceipt when the printer type ends in "-ext"; it selects the command-builder
     * branch in PrintBitmap.
     */
    private static boolean isStarExtAPI = false;
    /**
     * True when the last printer type passed to printReceipt or openCashDrawer contains
     * "bluetooth-mpop"; it makes sendCommand release and reconnect POSView's shared
     * mStarIoExtManager around each send.
     */
    private static boolean isMPOP = false;

    /**
     * NO_DATA comes only from PrintBitmap when it built no command bytes; COVER_OPEN and
     * OUT_OF_PAPER come only from handlePrinterStatus.
     */
    public enum PrinterStatus {
        ONLINE, OFFLINE, OUT_OF_PAPER, COVER_OPEN, NO_DATA
    }

    private static void setIsMPOP(String printerType) {
        isMPOP = printerType.contains("bluetooth-mpop");
    }

    public static PrinterStatus printReceipt(Context context, String portName, String portSettings,
                                             String printerType, Bitmap bitmap) {
        // Matched by substring, so "bluetooth-portable-ext" counts as portable and also as using
        // the extension API.
        boolean portable = printerType.contains("bluetooth-portable");
        isStarExtAPI = printerType.endsWith("-ext");
        setIsMPOP(printerType);
        Log.i("posBaxi", "PrintReceipt");

        // maxWidth 576 is used only by the non-extension branches, and compression only by the
        // raster branch.
        return PrintBitmap(context, portName, portSettings, bitmap, 576, true, portable);
    }

    /**
     * Boxes the bytes one by one and copies cpyArray.length elements, so cpyArray must not be
     * longer than srcArray or an ArrayIndexOutOfBoundsException is thrown; callers size it to
     * exactly srcArray.length.
     */
    private static void CopyArray(byte[] srcArray, Byte[] cpyArray) {
        int index;

        for (index = 0; index < cpyArray.length; index++) {
            cpyArray[index] = srcArray[index];
        }
    }

    /**
     * Unboxes into a buffer sized to the list's exact length, so array() returns exactly the
     * list's bytes with no spare capacity; a null element would throw on unboxing.
     */
    private static byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray) {
        ByteBuffer output = ByteBuffer.allocate(ByteArray.size());

        for (int i = 0; i < ByteArray.size(); i++) {
            output.put(ByteArray.get(i));
        }

        return output.array();
    }

    /**
     * Refuses to write unless the status read first maps to ONLINE, then returns the status
     * reported at the end of the checked block. Any StarIOPortException from opening, reading
     * status or writing yields OFFLINE. The mPOP scanner is disconnected before and reconnected
     * after, whatever the print result.
     */
    private static PrinterStatus sendCommand(Context context, String portName,
                                             String portSettings, ArrayList<Byte> byteList) {
        StarIOPort port = null;
        PrinterStatus status_result = PrinterStatus.ONLINE;
        Log.i("posBaxi", "sendCommand");

        // Release the mPOP barcode scanner while printing
        if (isMPOP) {
            Log.i("pos2002", "Disonnect mPOP barcode scanner");
            POSView.mStarIoExtManager.disconnect();
        }
        try {
            // Waits up to 20000 ms to open the port.
            port = StarIOPort.getPort(portName, portSettings, 20000, context);
            try {
                // A half-second pause comes before the first status read; an interruption is
                // ignored and the method carries on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            if (port != null) {
                Log.i("posBaxi", "Got port");
                StarPrinterStatus printerStatus = port.retreiveStatus();
                status_result = handlePrinterStatus(printerStatus);
                // Example: an offline printer with its cover open maps to COVER_OPEN, so nothing
                // is written and that status is returned.
                if (status_result == PrinterStatus.ONLINE) {
                    port.beginCheckedBlock();
                    Log.i("posBaxi", "Writing to port");
                    byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
                    port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
                    // The end of the checked block may wait up to 30 s for the printer, and the
                    // status it reports replaces the earlier ONLINE result.
                    port.setEndCheckedBlockTimeoutMillis(30000);  // 30000mS!!!
                    status_result = handlePrinterStatus(port.endCheckedBlock());
                    Log.i("posBaxi", "Writing to port done");
                }
            } else {
                status_result = PrinterStatus.OFFLINE;
            }

        } catch (StarIOPortException e) {
            status_result = PrinterStatus.OFFLINE;
        } finally {
            // Releases the port on every path once it was obtained, including after an exception;
            // a failure to release is ignored.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                }
            }
        }
        if (isMPOP) {
            Log.i("pos2002", "Connect mPOP barcode scanner");
            POSView.mStarIoExtManager.connect();
        }
        Log.i("posBaxi", "returning port result");

        return status_result;
    }

    /**
     * Cover and paper flags are examined only when the printer reports offline, and an open cover
     * wins over empty paper. An online printer with empty paper still maps to ONLINE.
     */
    private static PrinterStatus handlePrinterStatus(StarPrinterStatus status) {
        PrinterStatus result = PrinterStatus.ONLINE;

        if (status.offline) {
            result = PrinterStatus.OFFLINE;

            if (true == status.coverOpen) {
                result = PrinterStatus.COVER_OPEN;
            } else if (true == status.receiptPaperEmpty) {
                result = PrinterStatus.OUT_OF_PAPER;
            }
        }

        return result;
    }

    /**
     * Builds the whole job as one boxed byte list and sends it in a single write. Without the
     * extension API, a portable printer gets ESC/POS image data, and any other printer gets raster
     * data wrapped in the RasterDocument begin and end commands. With the extension API, the Star
     * command builder encodes the image at its own width, and maxWidth and compressionEnable are
     * unused.
     */
    public static PrinterStatus PrintBitmap(Context context, String portName, String portSettings,
                                            Bitmap source, int maxWidth,
                                            boolean compressionEnable, boolean portablePrinter) {
        PrinterStatus result;
        ArrayList<Byte> commands = new ArrayList<Byte>();

        if (!isStarExtAPI) {
            StarBitmap starbitmap = new StarBitmap(source, false, maxWidth);

            if (portablePrinter == true) {
                try {
                    byte[] command = starbitmap.getImageEscPosDataForPrinting(true, false);

                    Byte[] tempList = new Byte[command.length];
                    CopyArray(command, tempList);

                    commands.addAll(Arrays.asList(tempList));
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            } else {
                // The begin and end commands come from the same document settings, with feed and
                // full cut for both page end modes.
                RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
                byte[] command;

                command = rasterDoc.BeginDocumentCommandData();

                Byte[] tempList = new Byte[command.length];
                CopyArray(command, tempList);

                commands.addAll(Arrays.asList(tempList));

                command = starbitmap.getImageRasterDataForPrinting(compressionEnable);

                tempList = new Byte[command.length];
                CopyArray(command, tempList);

                commands.addAll(Arrays.asList(tempList));

                command = rasterDoc.EndDocumentCommandData();

                tempList = new Byte[command.length];
                CopyArray(command, tempList);

                commands.addAll(Arrays.asList(tempList));
            }
        } else {
            ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);

            // Uses the bitmap's own width, not maxWidth.
            builder.appendBitmap(source, false, source.getWidth());

            List<byte[]> list = builder.getBuffer();

            // The builder may return several buffers; they are flattened in order.
            for (byte[] buf : list) {
                for (byte b : buf) {
                    commands.add(b);
                }
            }

            // Non-portable printers get three extra bytes appended after the image.
            if (portablePrinter == false) {
                commands.add((byte) 0x1b);
                commands.add((byte) 0x64);
                commands.add((byte) 0x03);
            }
        }

        if (!commands.isEmpty()) {
            result = sendCommand(context, portName, portSettings, commands);
        } else {
            Log.e("posBaxi", "No image data");
            result = PrinterStatus.NO_DATA;
        }

        return result;
    }

    public static PrinterStatus openCashDrawer(Context context, String portName,
                                               String portSettings, String printerType) {
        ArrayList<Byte> commands = new ArrayList<Byte>();
        PrinterStatus result;
        // This is an exact, case-insensitive match, unlike the substring test in printReceipt, so
        // "bluetooth-portable-ext" is not treated as portable here.
        boolean portable = printerType.equalsIgnoreCase("bluetooth-portable");

        // Portable printers report ONLINE without anything being sent.
        if (portable == true) {
            result = PrinterStatus.ONLINE;
        } else {
            // Refreshes the mPOP flag because sendCommand reads it; isStarExtAPI is left
            // untouched.
            setIsMPOP(printerType);
            commands.addAll(Arrays.asList((byte) 0x07));
            result = sendCommand(context, portName, portSettings, commands);
        }

        return result;
    }
}
