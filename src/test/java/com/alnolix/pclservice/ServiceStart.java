/*
 * main runs the Session test through JUnitCore with a system property set, and the test keeps the
 * service up until stdin ends, then stops it.
 */
package com.alnolix.pclservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.talnerix.pointofsale.posBaxiIris.PosHarness;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Starts the link service under Robolectric with a paired stand-in terminal that echoes what it
 * gets, so that a TCP client can be pointed at 127.0.0.1:5184 by hand; stops when stdin closes.
 */
public class ServiceStart {

	public static void main(String[] args) {
		// Session is skipped by its Assume unless this property is true, so an ordinary test run
		// passes over it.
		System.setProperty("pclservice.start", "true");
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 when the test passed and 1 otherwise, and each failure trace has been
		// printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void serveUntilStdinCloses() throws Exception {
			Assume.assumeTrue("run by ServiceStart.main only", Boolean.getBoolean("pclservice.start"));
			PosHarness.pairDevice("00:11:22:AA:BB:CC", "Stand-in terminal");
			ServiceController<BluetoothService> service = LinkTesting.start("00:11:22:AA:BB:CC");
			// Waits up to 30 seconds for the shadowed RFCOMM socket the service connects; the echo
			// is put on that socket's streams.
			BluetoothSocket socket = ShadowTerminalSocket.connected.poll(30, TimeUnit.SECONDS);
			LinkTesting.echo(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
			System.out.println("Terminal link service started: a TCP client on 127.0.0.1:5184 gets back what it sends."
					+ " Close stdin (Ctrl-D) to stop.");
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			// Lines typed are read and dropped; only end of input leaves the loop.
			while (stdin.readLine() != null)
				;
			LinkTesting.stop(service);
			System.out.println("Terminal link service stopped.");
		}
	}
}
