/*
 * Stands in for the terminal's side of BluetoothSocket.connect, so tests can count connects, make
 * some fail, and take the sockets the service connected.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** RFCOMM sockets of a stand-in terminal: refuses the next {@link #refusals} connects, hands out the connected ones. */
@Implements(BluetoothSocket.class)
public class ShadowTerminalSocket extends ShadowBluetoothSocket {
	static int refusals;
	static int attempts;
	static final BlockingQueue<BluetoothSocket> connected = new LinkedBlockingQueue<>();

	@RealObject BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		// Locked on the class, as connects can come from several threads and both counters are
		// static; a refused connect throws before super.connect, so it never reaches the queue.
		synchronized (ShadowTerminalSocket.class) {
			attempts++;
			if (refusals > 0) {
				refusals--;
				throw new IOException("connection refused by the stand-in terminal");
			}
		}
		super.connect();
		connected.add(socket);
	}
}
