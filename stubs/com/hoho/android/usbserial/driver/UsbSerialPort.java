// Stands in for the USB serial driver library's UsbSerialPort (not served): open, read, write and
// close over the bulk IN and OUT endpoints of a USB device, with no line settings.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

	private final UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mIn;
	private UsbEndpoint mOut;

	public UsbSerialPort(UsbDevice device) {
		mDevice = device;
	}

	/** The first interface of the device with a bulk IN and a bulk OUT endpoint, or null. */
	public static UsbInterface findBulkInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (endpoint(intf, UsbConstants.USB_DIR_IN) != null && endpoint(intf, UsbConstants.USB_DIR_OUT) != null)
				return intf;
		}
		return null;
	}

	private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
				return ep;
		}
		return null;
	}

	public void open(UsbDeviceConnection connection) throws IOException {
		UsbInterface intf = findBulkInterface(mDevice);
		if (intf == null || !connection.claimInterface(intf, true))
			throw new IOException("no bulk interface to claim");
		mInterface = intf;
		mIn = endpoint(intf, UsbConstants.USB_DIR_IN);
		mOut = endpoint(intf, UsbConstants.USB_DIR_OUT);
		mConnection = connection;
	}

	/** Reads into dest; 0 when nothing came within the timeout. */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		UsbDeviceConnection connection = mConnection;
		if (connection == null)
			throw new IOException("port closed");
		int n = connection.bulkTransfer(mIn, dest, dest.length, timeoutMillis);
		return Math.max(n, 0);
	}

	public int write(byte[] src, int timeoutMillis) throws IOException {
		UsbDeviceConnection connection = mConnection;
		if (connection == null)
			throw new IOException("port closed");
		int n = connection.bulkTransfer(mOut, src, src.length, timeoutMillis);
		if (n < 0)
			throw new IOException("bulk write failed");
		return n;
	}

	public void close() throws IOException {
		UsbDeviceConnection connection = mConnection;
		mConnection = null;
		if (connection != null)
			connection.releaseInterface(mInterface);
	}
}
