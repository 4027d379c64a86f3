// Stand-in for a Star mPOP (a device, not the app's code): a receipt printer with a cash drawer
// and a barcode reader on one Bluetooth link (plain streams, e.g. the two ends of an RFCOMM
// socket). Its printer part is a StarReceiptPrinter. Its reader hands over each code given to
// scan(): the host polls ESC GS B 1 and gets ESC GS B 1 n (n bit 1: reader connected, bit 0:
// data waiting); it fetches with ESC GS B 2 and gets ESC GS B 2 lenL lenH data.
package devices;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MPop extends StarReceiptPrinter {
    private final ConcurrentLinkedQueue<byte[]> pending = new ConcurrentLinkedQueue<>();

    public MPop() {
        super("POP10");
    }

    /** Queues a code (sent with a line end, as the reader does) for the host's next fetch. */
    public void scan(String code) {
        pending.add((code + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected byte[] answer(int command) {
        if (command == 0x1b1d4231) {
            return new byte[] {0x1b, 0x1d, 'B', '1', (byte) (pending.isEmpty() ? 0x02 : 0x03)};
        } else if (command == 0x1b1d4232) {
            byte[] data = pending.poll();
            if (data == null) data = new byte[0];
            byte[] answer = new byte[6 + data.length];
            System.arraycopy(new byte[] {0x1b, 0x1d, 'B', '2', (byte) data.length, (byte) (data.length >> 8)}, 0, answer, 0, 6);
            System.arraycopy(data, 0, answer, 6, data.length);
            return answer;
        }
        return null;
    }
}
