package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.talnerix.pointofsale.posBaxiIris.PosHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

	@Test
	public void bridgesTcpClientsToTheTerminalSocketAfterRetryingAFailedConnect() throws Exception {
		// The shadow's fields are static, so they are reset before the service starts.
		ShadowTerminalSocket.connected.clear();
		ShadowTerminalSocket.attempts = 0;
		ShadowTerminalSocket.refusals = 2; // the insecure and the secure try of the first round
		PosHarness.pairDevice("00:11:22:AA:BB:CC", "Terminal");
		ServiceController<BluetoothService> service = LinkTesting.start("00:11:22:AA:BB:CC");
		try {
			BluetoothSocket socket = ShadowTerminalSocket.connected.poll(30, TimeUnit.SECONDS);
			assertNotNull("no RFCOMM connect after the refused ones", socket);
			// Two refused tries plus the one that went through; any extra connect would raise the
			// count.
			assertEquals(3, ShadowTerminalSocket.attempts);
			LinkTesting.echo(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
			try (Socket first = LinkTesting.client()) {
				LinkTesting.exchange(first, "ping");
			}
			try (Socket second = LinkTesting.client()) {
				LinkTesting.exchange(second, "second client");
			}
		} finally {
			LinkTesting.stop(service);
		}
	}
}
