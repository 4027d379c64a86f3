// Stand-in for a Star receipt printer (a device, not the app's code): it keeps every byte it is
// sent and answers StarIO's status requests with a Star automatic status packet that carries its
// ETB counter and the states set here (cover open, paper out, offline). On the network it listens
// on a loopback TCP port; StarIO takes the data port from a portSettings token 9100..9109, so
// open() takes the first free one of those and portSettings() names it. Without a network port
// it serves the byte links (e.g. Bluetooth RFCOMM streams) that attach() is given.
package devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StarReceiptPrinter implements Closeable {
    private final ServerSocket server;
    private final String model;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    protected volatile boolean offline, coverOpen, paperOut;

    public StarReceiptPrinter(int port) throws IOException {
        model = "TSP100LAN";
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "star-printer-" + port);
        t.setDaemon(true);
        t.start();
    }

    /** A printer without a network port, of the given model, reached through attach(). */
    public StarReceiptPrinter(String model) {
        this.model = model;
        server = null;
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

    protected void keep(int b) {
        synchronized (received) {
            received.write(b);
        }
    }

    /** The printer's answer to its model and version request. */
    protected byte[] version(String prefix) {
        return (prefix + model + " Ver1.0\n\0").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
    }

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
        Link link = new Link();
        byte[] buf = new byte[8192];
        try (Socket socket = s) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    link.take(buf[i] & 0xff);
                }
                // every write may end with a status request (NUL): answer each with the status
                out.write(link.status());
                out.flush();
            }
        } catch (IOException e) {
            // the host went away
        }
    }

    /** Serves one link (fromHost: bytes the host writes; toHost: bytes it reads) on a new thread. */
    public void attach(final InputStream fromHost, final OutputStream toHost) {
        Thread t = new Thread(() -> {
            try {
                serve(fromHost, toHost);
            } catch (IOException e) {
                // the link is gone
            }
        }, model);
        t.setDaemon(true);
        t.start();
    }

    /**
     * A link as a Star printer answers it on a serial line such as Bluetooth: ESC ACK SOH with
     * the status, ESC # * LF NUL with the model and version, other commands as answer() says.
     */
    protected void serve(InputStream in, OutputStream out) throws IOException {
        Link link = new Link();
        for (int b; (b = in.read()) >= 0; ) {
            byte[] answer = link.take(b);
            if (answer == null) answer = answer(link.command());
            if (answer != null) {
                out.write(answer);
                out.flush();
            }
        }
    }

    /** The answer to another command (its last four bytes, the newest lowest), or null. */
    protected byte[] answer(int command) {
        return null;
    }

    /**
     * What one link has sent: the printer keeps every byte and follows the commands. The dots of a
     * Star raster line "b n1 n2 d1...dk" may hold any byte and are no command.
     */
    public class Link {
        // ETB counter, raster header bytes read, data bytes to skip, the last command bytes
        private int etb, head, lenLow, skip;
        private long last;

        /** Takes a byte; returns the answer to the request that it ends, else null. */
        public byte[] take(int c) {
            keep(c);
            if (skip > 0 || head > 0) {
                if (skip > 0) {
                    skip--;
                } else if (head++ == 1) {
                    lenLow = c;
                } else {
                    skip = lenLow + c * 256;
                    head = 0;
                }
                last = 0;
                return null;
            }
            last = last << 8 | c;
            if (c == 'b') {
                head = 1;
            } else if (c == 0x17) {
                etb = (etb + 1) & 0x1f;
            } else if ((last & 0xffffff) == 0x1b1e45) {
                // ESC RS E n: the host resets the ETB counter
                etb = 0;
            } else if ((last & 0xffffff) == 0x1b0601) {
                return status();
            } else if ((last & 0xffffffffffL) == 0x1b232a0a00L) {
                return version("\u001b#*,");
            }
            return null;
        }

        /** The last four command bytes, the newest lowest (0 right after raster dots). */
        public int command() {
            return (int) last;
        }

        /** 9-byte automatic status (byte 1 bit 7: two length bytes of further data follow, here none). */
        public byte[] status() {
            byte flags = (byte) ((offline || coverOpen || paperOut ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
            return new byte[] {0x23, (byte) 0x86, flags, 0, 0, (byte) (paperOut ? 0x08 : 0), 0, (byte) (etb << 1), 0, 0, 0};
        }
    }
}
