package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.pclutilities.PclUtilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Starts and stops the link service as Android would, and plays its TCP client and stand-in terminals. */
final class LinkTesting {
	static final int PORT = 5184;

	/** The companion activated, then BluetoothService created and started. */
	static ServiceController<BluetoothService> start(String companion) {
		new PclUtilities(RuntimeEnvironment.getApplication()).activateCompanion(companion);
		return Robolectric.buildService(BluetoothService.class).create().startCommand(0, 0);
	}

	/** Destroys the service, waits for its transport threads to end and for port 5184 to be free. */
	static void stop(ServiceController<BluetoothService> service) throws Exception {
		BluetoothService s = service.get();
		service.destroy();
		for (Thread t : new Thread[] { s.mBtThread, s.mUsbThread, s.mSerialPortThread })
			t.join(15000);
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (ServerSocket probe = new ServerSocket()) {
				probe.setReuseAddress(true);
				probe.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
				return;
			} catch (IOException busy) {
				assertTrue("port " + PORT + " still bound", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}

	/** A TCP client of 127.0.0.1:5184, once the service listens there. */
	static Socket client() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				Socket socket = new Socket("127.0.0.1", PORT);
				socket.setSoTimeout(15000);
				return socket;
			} catch (IOException refused) {
				assertTrue("nothing listens on " + PORT, System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}

	/** The client writes text and reads the terminal's echo of it. */
	static void exchange(Socket client, String text) throws IOException {
		byte[] sent = text.getBytes(StandardCharsets.US_ASCII);
		client.getOutputStream().write(sent);
		byte[] got = new byte[sent.length];
		for (int n = 0, r; n < got.length; n += r)
			if ((r = client.getInputStream().read(got, n, got.length - n)) < 0)
				throw new IOException("closed after " + n + " bytes");
		assertEquals(text, new String(got, StandardCharsets.US_ASCII));
	}

	/** A stand-in terminal that echoes what it reads, on a daemon thread. */
	static void echo(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[1024];
			try {
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
					out.flush();
				}
			} catch (IOException ended) {
			}
		}, "stand-in terminal");
		t.setDaemon(true);
		t.start();
	}
}
