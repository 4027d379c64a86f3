/*
 * Runs the USB path on a shadowed device: before each test a CDC data interface with bulk IN and
 * OUT endpoints is plugged in, and a thread echoes each chunk the service writes back as the next
 * one it reads.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

	private UsbDevice device;
	private Thread terminal;

	@Before
	public void plugEchoingTerminal() {
		// The shadow's queues are static and would keep chunks from an earlier test.
		ShadowTerminalUsb.toHost.clear();
		ShadowTerminalUsb.fromHost.clear();
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// Address 0x81 has the direction bit set, so it is the IN endpoint, and 0x02 is OUT; both
		// take bulk packets of 64 bytes.
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "terminal", 0, 0);
		config.setInterfaces(new Parcelable[] { data });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker",
				"terminal", "1.0", new UsbConfiguration[] { config }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true argument grants permission for the device, so the service can open it without a
		// request.
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		terminal = new Thread(() -> {
			try {
				while (true)
					ShadowTerminalUsb.toHost.add(ShadowTerminalUsb.fromHost.take());
			} catch (InterruptedException stop) {
			}
		});
		terminal.start();
	}

	@After
	public void unplugTerminal() {
		terminal.interrupt();
		// outLimit is static, so the partial-transfer test's limit is undone here.
		ShadowTerminalUsb.outLimit = Integer.MAX_VALUE;
	}

	@Test
	public void bridgesTcpClientsToTheActivatedUsbCompanion() throws Exception {
		// The USB: prefix is no Bluetooth address and does not start with /dev/, so the service's
		// handler writes TCP bytes through its USB thread.
		ServiceController<BluetoothService> service = LinkTesting.start("USB:/dev/bus/usb/001/002");
		try (Socket client = LinkTesting.client()) {
			LinkTesting.exchange(client, "ping over usb");
		} finally {
			LinkTesting.stop(service);
		}
	}

	@Test
	public void sendsEachByteOnceToATerminalThatTakesFewBytesATransfer() throws Exception {
		// The 22-byte text then goes out in transfers of 4, 4, 4, 4, 4 and 2; the echo must match
		// exactly, so a byte lost or resent fails.
		ShadowTerminalUsb.outLimit = 4;
		ServiceController<BluetoothService> service = LinkTesting.start("USB:/dev/bus/usb/001/002");
		try (Socket client = LinkTesting.client()) {
			LinkTesting.exchange(client, "ping in parts over usb");
		} finally {
			LinkTesting.stop(service);
		}
	}

	@Test
	public void servesAgainAfterAReplugOnceThePortHeldAtTheStartIsFree() throws Exception {
		// An earlier instance still holds the port when the link comes up; the terminal is then unplugged and found again.
		ServerSocket held = new ServerSocket(LinkTesting.PORT, 1, InetAddress.getByName("127.0.0.1"));
		ServiceController<BluetoothService> service = LinkTesting.start("USB:/dev/bus/usb/001/002");
		try {
			// Waits up to 15 seconds for an IpThread that has run and ended while the port was
			// still held.
			for (long end = System.currentTimeMillis() + 15000; service.get().mIpThread == null
					|| service.get().mIpThread.getState() != Thread.State.TERMINATED; Thread.sleep(50))
				assertTrue("IpThread bound the held port", System.currentTimeMillis() < end);
			held.close();
			service.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
			// Running the main looper delivers the detach broadcast before the client tries to
			// connect.
			shadowOf(Looper.getMainLooper()).idle();
			try (Socket client = LinkTesting.client()) {
				LinkTesting.exchange(client, "ping after a replug");
			}
		} finally {
			held.close();
			LinkTesting.stop(service);
		}
	}
}
