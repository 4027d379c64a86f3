/*
 * Replaces bulk transfers with two queues so a test thread can act as the USB terminal; setting
 * outLimit makes OUT transfers partial.
 */
package com.alnolix.pclservice;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Bulk transfers of a stand-in USB terminal: IN reads take what is put on toHost, OUT writes go to fromHost, outLimit bytes at most. */
@Implements(UsbDeviceConnection.class)
public class ShadowTerminalUsb extends ShadowUsbDeviceConnection {
	static final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
	static final BlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<>();
	static int outLimit = Integer.MAX_VALUE;

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			// Only the first n bytes are taken and n is returned; with outLimit 4, a 10-byte write
			// takes 4 and the caller must send the other 6.
			int n = Math.min(length, outLimit);
			fromHost.add(Arrays.copyOf(buffer, n));
			return n;
		}
		try {
			byte[] data = toHost.poll(timeout, TimeUnit.MILLISECONDS);
			// An empty wait of timeout milliseconds is reported as -1, like a failed transfer.
			if (data == null)
				return -1;
			System.arraycopy(data, 0, buffer, 0, data.length);
			return data.length;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}
