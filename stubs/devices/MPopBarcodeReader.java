// Stand-in for the barcode reader of a Star mPOP (a device, not the app's code): it answers the
// host's reader polls on a byte link (plain streams, e.g. the two ends of a Bluetooth RFCOMM
// socket) and hands over each code given to scan(). Protocol: the host polls ESC GS B 1 and gets
// ESC GS B 1 n (n bit 1: reader connected, bit 0: data waiting); it fetches with ESC GS B 2 and
// gets ESC GS B 2 lenL lenH data. A status request (ESC ACK SOH) is answered with an online
// automatic status; other bytes the host sends are taken and not answered.
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MPopBarcodeReader {
    private final ConcurrentLinkedQueue<byte[]> pending = new ConcurrentLinkedQueue<>();
    private volatile int polls;

    /** Queues a code (sent with a line end, as the reader does) for the host's next fetch. */
    public void scan(String code) {
        pending.add((code + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Reader polls answered so far. */
    public int polls() { return polls; }

    /** Serves one link (fromHost: bytes the host writes; toHost: bytes it reads) on a new thread. */
    public void attach(final InputStream fromHost, final OutputStream toHost) {
        Thread t = new Thread(() -> {
            try {
                serve(fromHost, toHost);
            } catch (IOException e) {
                // the link is gone
            }
        }, "mpop-reader");
        t.setDaemon(true);
        t.start();
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        int[] last = new int[3];
        int b;
        while ((b = in.read()) >= 0) {
            if (last[1] == 0x1b && last[2] == 0x06 && b == 0x01) {
                // ESC ACK SOH: status request of the mPOP's printer part, answered online
                out.write(new byte[] {0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                out.flush();
            } else if (last[0] == 0x1b && last[1] == 0x1d && last[2] == 'B') {
                if (b == '1') {
                    polls++;
                    out.write(new byte[] {0x1b, 0x1d, 'B', '1', (byte) (pending.isEmpty() ? 0x02 : 0x03)});
                    out.flush();
                } else if (b == '2') {
                    byte[] data = pending.poll();
                    if (data == null) data = new byte[0];
                    out.write(new byte[] {0x1b, 0x1d, 'B', '2', (byte) data.length, (byte) (data.length >> 8)});
                    out.write(data);
                    out.flush();
                }
            }
            last[0] = last[1];
            last[1] = last[2];
            last[2] = b;
        }
    }
}
