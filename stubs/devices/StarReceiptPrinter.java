// Stand-in for a Star receipt printer on the network (a device, not the app's code): it listens on
// a loopback TCP port, keeps every byte it is sent, and answers StarIO's status requests with a
// Star automatic status packet that carries its ETB counter and the states set here (cover open,
// paper out, offline). StarIO takes the data port from a portSettings token 9100..9109, so
// open() takes the first free one of those and portSettings() names it.
package devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StarReceiptPrinter implements Closeable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean offline, coverOpen, paperOut;

    public StarReceiptPrinter(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "star-printer-" + port);
        t.setDaemon(true);
        t.start();
    }

    /** A printer on the first free port of 9100..9109. */
    public static StarReceiptPrinter open() throws IOException {
        for (int port = 9100; ; port++) {
            try {
                return new StarReceiptPrinter(port);
            } catch (IOException e) {
                if (port == 9109) throw e;
            }
        }
    }

    public int getPort() { return server.getLocalPort(); }

    /** The printer's portSettings for StarIO (the port name is "TCP:127.0.0.1"). */
    public String portSettings() { return String.valueOf(getPort()); }

    public void setOffline(boolean offline) { this.offline = offline; }

    public void setCoverOpen(boolean coverOpen) { this.coverOpen = coverOpen; }

    public void setPaperOut(boolean paperOut) { this.paperOut = paperOut; }

    /** Every byte received so far, over all connections. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws IOException { server.close(); }

    private void serve() {
        while (true) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> session(s), "star-printer-session");
            t.setDaemon(true);
            t.start();
        }
    }

    private void session(Socket s) {
        // ETB counter, the two bytes before, raster header bytes read and data bytes to skip
        int etb = 0, last1 = 0, last2 = 0, head = 0, lenLow = 0, skip = 0;
        byte[] buf = new byte[8192];
        try (Socket socket = s) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.write(buf, 0, n);
                }
                for (int i = 0; i < n; i++) {
                    int c = buf[i] & 0xff;
                    if (skip > 0) {
                        skip--;
                    } else if (head == 1) {
                        lenLow = c;
                        head = 2;
                    } else if (head == 2) {
                        // Star raster line "b n1 n2 d1...dk": the dots may hold any byte
                        skip = lenLow + c * 256;
                        head = 0;
                    } else if (c == 'b') {
                        head = 1;
                    } else if (c == 0x17) {
                        etb = (etb + 1) & 0x1f;
                    } else if (last2 == 0x1b && last1 == 0x1e && c == 'E') {
                        // ESC RS E n: the host resets the ETB counter
                        etb = 0;
                    }
                    last2 = last1;
                    last1 = c;
                }
                // every write may end with a status request (NUL): answer each with the status
                out.write(status(etb));
                out.flush();
            }
        } catch (IOException e) {
            // the host went away
        }
    }

    /** 9-byte automatic status (byte 1 bit 7: two length bytes of further data follow, here none). */
    private byte[] status(int etb) {
        byte flags = (byte) ((offline || coverOpen || paperOut ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
        return new byte[] {0x23, (byte) 0x86, flags, 0, 0, (byte) (paperOut ? 0x08 : 0), 0, (byte) (etb << 1), 0, 0, 0};
    }
}
