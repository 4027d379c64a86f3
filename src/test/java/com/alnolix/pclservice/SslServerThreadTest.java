/*
 * Checks SslServerThread as a TLS bridge: a TLS client connects to it, the thread connects on to a
 * plain local ServerSocket, and bytes then cross both ways.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;

import com.alnolix.pclutilities.SslObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class SslServerThreadTest {

	@Test
	public void tlsClientExchangesBytesWithTheLocalTcpServer() throws Exception {
		ServiceController<BluetoothService> service = LinkTesting.start(null);
		SslServerThread server = null;
		// Port 0 gives a free port, and the backlog of 1 is enough for the one connection from the
		// bridge.
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLocalHost())) {
			server = new SslServerThread(service.get(), new SslObject("pclservice.p12", "pclservice"), 0, tcp.getLocalPort());
			server.start();
			// The client accepts any certificate the server shows, so the server's certificate
			// need not chain to anything the JVM trusts.
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			};
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] { trustAll }, null);
			try (SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", sslPort(server))) {
				client.setSoTimeout(15000);
				tcp.setSoTimeout(15000);
				try (Socket local = tcp.accept()) {
					local.setSoTimeout(15000);
					// The local side speaks first: TLS bytes that come before the bridge's connection are not kept.
					local.getOutputStream().write("hello".getBytes());
					assertEquals("hello", read(client, 5));
					client.getOutputStream().write("request".getBytes());
					assertEquals("request", read(local, 7));
				}
			}
		} finally {
			if (server != null)
				server.setSocketRunning(false);
			LinkTesting.stop(service);
		}
	}

	/**
	 * Polls every 50 ms, for up to 15 seconds, until the thread has made and bound its TLS server
	 * socket, and returns the port it got.
	 */
	private static int sslPort(SslServerThread server) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while ((server.m_sslServerSocket == null || !server.m_sslServerSocket.isBound()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return server.m_sslServerSocket.getLocalPort();
	}

	/**
	 * A single read may return fewer bytes, so it loops until length bytes are in; an early end of
	 * stream fails the test.
	 */
	private static String read(Socket socket, int length) throws IOException {
		byte[] b = new byte[length];
		for (int n = 0, r; n < length; n += r)
			if ((r = socket.getInputStream().read(b, n, length - n)) < 0)
				throw new IOException("closed");
		return new String(b);
	}
}
