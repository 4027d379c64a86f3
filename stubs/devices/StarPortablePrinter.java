// Stand-in for a Star portable receipt printer in ESC/POS mode (a device, not the app's code) on a
// Bluetooth link, as StarIO's portable ESC/POS settings ("mini") speak to it: DLE EOT n and ESC v
// are answered with one status byte (bit 0: paper empty, bit 1: cover open), ESC GS with its model
// and firmware version. It keeps what it is sent; the dots of a GS v 0 raster image may hold any
// byte and are no command. An offline printer answers nothing.
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StarPortablePrinter extends StarReceiptPrinter {
    public StarPortablePrinter() {
        super("SM-S210i");
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        long last = 0;
        int skip = 0;
        for (int b; (b = in.read()) >= 0; ) {
            keep(b);
            if (skip > 0) {
                skip--;
                continue;
            }
            last = last << 8 | b;
            byte[] answer = null;
            if (last >>> 40 == 0x1d7630) {
                // GS v 0 m xL xH yL yH: (xL + xH * 256) * (yL + yH * 256) bytes of dots follow
                skip = (int) ((last >>> 24 & 0xff) + (last >>> 16 & 0xff) * 256) * (int) ((last >>> 8 & 0xff) + (last & 0xff) * 256);
                last = 0;
            } else if ((last & 0xffff00) == 0x100400 || (last & 0xffff) == 0x1b76) {
                answer = new byte[] {(byte) ((paperOut ? 1 : 0) | (coverOpen ? 2 : 0))};
            } else if ((last & 0xffff) == 0x1b1d) {
                answer = version("");
            }
            if (answer != null && !offline) {
                out.write(answer);
                out.flush();
            }
        }
    }
}
