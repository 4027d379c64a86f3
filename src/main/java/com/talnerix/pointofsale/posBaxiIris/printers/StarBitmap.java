package com.talnerix.pointofsale.posBaxiIris.printers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayOutputStream;

/**
 * A picture as printer dots: scaled down to at most maxWidth dots wide and turned to one bit a
 * dot (dark pixels print). Each dot line is packed eight dots a byte, leftmost dot in the high bit.
 */
public class StarBitmap {
    private final int width;
    private final int height;
    private final byte[][] lines;

    /** dithering is not done: every pixel is set by its own brightness. */
    public StarBitmap(Bitmap source, boolean dithering, int maxWidth) {
        Bitmap picture = source;
        if (source.getWidth() > maxWidth) {
            int scaledHeight = Math.max(1, Math.round(source.getHeight() * (float) maxWidth / source.getWidth()));
            picture = Bitmap.createScaledBitmap(source, maxWidth, scaledHeight, true);
        }
        width = picture.getWidth();
        height = picture.getHeight();
        lines = new byte[height][(width + 7) / 8];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            picture.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // a transparent pixel is paper
                if (Color.alpha(c) >= 128 && brightness < 128) {
                    lines[y][x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }

    /**
     * Star raster data, a "b n1 n2 d1...dk" command a dot line (k = n1 + n2 * 256). Compressed,
     * a line leaves out its trailing blank bytes, which the printer prints as blank, and a run of
     * blank lines becomes one vertical move, ESC * r Y n NUL (n: three ASCII digits, up to 255).
     */
    public byte[] getImageRasterDataForPrinting(boolean compression) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int blankLines = 0;
        for (byte[] line : lines) {
            int k = line.length;
            if (compression) {
                while (k > 0 && line[k - 1] == 0) {
                    k--;
                }
                if (k == 0) {
                    if (++blankLines == 255) {
                        blankLines = moveDown(out, blankLines);
                    }
                    continue;
                }
                blankLines = moveDown(out, blankLines);
            }
            out.write('b');
            out.write(k & 0xff);
            out.write(k >> 8);
            out.write(line, 0, k);
        }
        moveDown(out, blankLines);
        return out.toByteArray();
    }

    private static int moveDown(ByteArrayOutputStream out, int lines) {
        if (lines > 0) {
            byte[] move = String.format("\u001b*rY%03d\u0000", lines).getBytes();
            out.write(move, 0, move.length);
        }
        return 0;
    }

    /**
     * ESC/POS raster bit image, GS v 0 m xL xH yL yH d1...dk in normal mode (m = 0): x bytes a
     * line, y lines. It has no compression and does not use page mode.
     */
    public byte[] getImageEscPosDataForPrinting(boolean compression, boolean pageMode) throws StarIOPortException {
        int bytesPerLine = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1d, 0x76, 0x30, 0x00, (byte) bytesPerLine, (byte) (bytesPerLine >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (byte[] line : lines) {
            out.write(line, 0, line.length);
        }
        return out.toByteArray();
    }
}
