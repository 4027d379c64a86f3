/* Stand-in for the terminal client library's PCLDevice (the library is not served): a paired reader. */
package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothDevice;

public class PCLDevice {
	private final BluetoothDevice device;

	PCLDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
