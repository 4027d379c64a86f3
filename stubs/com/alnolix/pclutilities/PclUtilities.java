// Stands in for the companion registry of the terminal link library (not served): a small working
// replacement with the members the app and the link service call.
package com.alnolix.pclutilities;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import android_serialport_api.lib.SerialPort;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The activated companion is a Bluetooth address, a serial device file or the name of a USB
 * companion ("USB:" and the device name). It is kept in shared preferences, so every instance sees it.
 */
public class PclUtilities {

	private static final String PREFERENCE_FILE = "com.alnolix.pclutilities.PREFERENCE_FILE";
	private static final String ACTIVATED_COMPANION = "ActivatedCompanion";

	private final Context mContext;

	public PclUtilities(Context context) {
		mContext = context;
	}

	public String getActivatedCompanion() {
		return mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(ACTIVATED_COMPANION, null);
	}

	public boolean activateCompanion(String address) {
		return mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
				.putString(ACTIVATED_COMPANION, address).commit();
	}

	/**
	 * The machine's serial device files, in descending order so that a name comes before the names
	 * that are its prefixes (/dev/pts/12 before /dev/pts/1).
	 */
	public Set<String> getSerialPortDevices() {
		Set<String> devices = new TreeSet<String>(Collections.reverseOrder());
		String[] names = new File("/dev").list();
		if (names != null)
			for (String name : names)
				if (name.startsWith("ttyS") || name.startsWith("ttyUSB") || name.startsWith("ttyACM"))
					devices.add("/dev/" + name);
		names = new File("/dev/pts").list();
		if (names != null)
			for (String name : names)
				if (name.matches("[0-9]+"))
					devices.add("/dev/pts/" + name);
		return devices;
	}

	/** The companion on a serial device file, with the file opened; null when it cannot be opened. */
	public SerialPortCompanion getSerialPortCompanion(String fileDevice) {
		try {
			return new SerialPortCompanion(fileDevice, new SerialPort(new File(fileDevice)));
		} catch (IOException e) {
			return null;
		}
	}

	public Set<UsbDevice> getUsbDevices() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		return new LinkedHashSet<UsbDevice>(usbManager.getDeviceList().values());
	}

	public Set<UsbCompanion> getUsbCompanions() {
		Set<UsbCompanion> companions = new LinkedHashSet<UsbCompanion>();
		for (UsbDevice device : getUsbDevices()) {
			UsbCompanion companion = getUsbCompanion(device);
			if (companion != null)
				companions.add(companion);
		}
		return companions;
	}

	/** A USB device with a bulk IN and a bulk OUT endpoint is a companion; other devices give null. */
	public UsbCompanion getUsbCompanion(UsbDevice device) {
		return UsbSerialPort.findBulkInterface(device) != null ? new UsbCompanion(device) : null;
	}

	public UsbSerialPort getUsbSerialPort(UsbDevice device) {
		return new UsbSerialPort(device);
	}

	public class SerialPortCompanion {
		private final String mFileDevice;
		private final SerialPort mSerialPort;

		SerialPortCompanion(String fileDevice, SerialPort serialPort) {
			mFileDevice = fileDevice;
			mSerialPort = serialPort;
		}

		public SerialPort getSerialPortDevice() {
			return mSerialPort;
		}

		@Override
		public String toString() {
			return mFileDevice;
		}
	}

	public class UsbCompanion {
		private final UsbDevice mDevice;

		UsbCompanion(UsbDevice device) {
			mDevice = device;
		}

		public UsbDevice getUsbDevice() {
			return mDevice;
		}

		public String getName() {
			return "USB:" + mDevice.getDeviceName();
		}

		public boolean isActivated() {
			return getName().equals(getActivatedCompanion());
		}
	}
}
