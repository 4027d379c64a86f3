package com.alnolix.pclservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

	@Test
	public void bridgesTcpClientsToTheActivatedUsbCompanion() throws Exception {
		ShadowTerminalUsb.toHost.clear();
		ShadowTerminalUsb.fromHost.clear();
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "terminal", 0, 0);
		config.setInterfaces(new Parcelable[] { data });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker",
				"terminal", "1.0", new UsbConfiguration[] { config }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		Thread terminal = new Thread(() -> {
			try {
				while (true)
					ShadowTerminalUsb.toHost.add(ShadowTerminalUsb.fromHost.take());
			} catch (InterruptedException stop) {
			}
		});
		terminal.start();
		ServiceController<BluetoothService> service = LinkTesting.start("USB:/dev/bus/usb/001/002");
		try (Socket client = LinkTesting.client()) {
			LinkTesting.exchange(client, "ping over usb");
		} finally {
			LinkTesting.stop(service);
			terminal.interrupt();
		}
	}
}
