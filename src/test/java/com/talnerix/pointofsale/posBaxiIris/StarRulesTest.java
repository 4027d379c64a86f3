package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.talnerix.pointofsale.posBaxiIris.printers.RasterDocument;
import com.talnerix.pointofsale.posBaxiIris.printers.StarBitmap;
import com.talnerix.pointofsale.posBaxiIris.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The printer data and text rules the print and terminal jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StarRulesTest {

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] b = ((String) part).getBytes(StandardCharsets.US_ASCII);
                out.write(b, 0, b.length);
            } else {
                out.write(part instanceof Character ? (Character) part : (Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** 10 x 4: line 0 dark at x 0 and 9, lines 1-2 white, line 3 mid grey (dark) at x 1, light grey at x 2. */
    private static Bitmap smallImage() {
        Bitmap image = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 0, Color.BLACK);
        image.setPixel(1, 3, Color.rgb(100, 100, 100));
        image.setPixel(2, 3, Color.rgb(200, 200, 200));
        return image;
    }

    @Test
    public void starBitmapGivesOneBitADotInStarRasterAndEscPos() throws Exception {
        StarBitmap bitmap = new StarBitmap(smallImage(), false, 576);
        // two bytes a line, leftmost dot in the high bit
        assertArrayEquals(bytes('b', 2, 0, 0x80, 0x40, 'b', 2, 0, 0, 0, 'b', 2, 0, 0, 0, 'b', 2, 0, 0x40, 0),
                bitmap.getImageRasterDataForPrinting(false));
        // compressed: trailing blank bytes left out, blank lines as one vertical move
        assertArrayEquals(bytes('b', 2, 0, 0x80, 0x40, 0x1b, "*rY002", 0, 'b', 1, 0, 0x40),
                bitmap.getImageRasterDataForPrinting(true));
        // GS v 0 m xL xH yL yH
        assertArrayEquals(bytes(0x1d, 'v', '0', 0, 2, 0, 4, 0, 0x80, 0x40, 0, 0, 0, 0, 0x40, 0),
                bitmap.getImageEscPosDataForPrinting(true, false));

        // wider than the printer: scaled down to maxWidth
        Bitmap wide = Bitmap.createBitmap(1200, 20, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        byte[] escPos = new StarBitmap(wide, false, 576).getImageEscPosDataForPrinting(false, false);
        assertArrayEquals(bytes(0x1d, 'v', '0', 0, 72, 0, 10, 0), java.util.Arrays.copyOf(escPos, 8));
        assertEquals(8 + 72 * 10, escPos.length);
    }

    @Test
    public void rasterDocumentFramesTheImageInStarRasterMode() {
        RasterDocument doc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
        // enter raster mode; quality medium, standard top margin, endless page, no margins,
        // FF and EOT mode feed and full cut
        assertArrayEquals(bytes(0x1b, "*rA", 0x1b, "*rQ1", 0, 0x1b, "*rT2", 0, 0x1b, "*rP0", 0, 0x1b, "*rml0", 0,
                0x1b, "*rmr0", 0, 0x1b, "*rF9", 0, 0x1b, "*rE9", 0), doc.BeginDocumentCommandData());
        // end the page by the EOT mode, quit raster mode
        assertArrayEquals(bytes(0x1b, 0x0c, 0x04, 0x1b, "*rB"), doc.EndDocumentCommandData());
    }

    @Test
    public void escapeStringEscapesAStringLiteralBody() {
        assertEquals("Kort \\\"Visa\\\" godkjent\\nRef: C:\\\\x\\t\\'1\\'\\r", StringUtils.escapeString("Kort \"Visa\" godkjent\nRef: C:\\x\t'1'\r"));
        assertEquals("æøå 100,00", StringUtils.escapeString("æøå 100,00"));
        assertNull(StringUtils.escapeString(null));
    }
}
