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
        int etb = 0;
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
                    // ESC RS E n: the host resets the ETB counter
                    if (i + 2 < n && buf[i] == 0x1b && buf[i + 1] == 0x1e && buf[i + 2] == 'E') etb = 0;
                    // ETB that ends a write (only status requests, NUL, after it): the host's
                    // checked-block mark, not picture data
                    if (buf[i] == 0x17 && onlyNul(buf, i + 1, n)) etb = (etb + 1) & 0x1f;
                }
                // every write may end with a status request (NUL): answer each with the status
                out.write(status(etb));
                out.flush();
            }
        } catch (IOException e) {
            // the host went away
        }
    }

    private static boolean onlyNul(byte[] buf, int from, int to) {
        for (int i = from; i < to; i++) {
            if (buf[i] != 0) return false;
        }
        return true;
    }

    /** 9-byte automatic status (byte 1 bit 7: two length bytes of further data follow, here none). */
    private byte[] status(int etb) {
        byte flags = (byte) ((offline || coverOpen || paperOut ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
        return new byte[] {0x23, (byte) 0x86, flags, 0, 0, (byte) (paperOut ? 0x08 : 0), 0, (byte) (etb << 1), 0, 0, 0};
    }
}
