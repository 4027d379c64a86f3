/*
 * Stand-in for the terminal client library's PCLReader (the library is not served): the paired
 * Bluetooth readers, and the choice of the one to use, which becomes the activated companion of
 * PclUtilities, so the link service and BaxiCtrl.open() both take that terminal.
 */
package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alnolix.pclutilities.PclUtilities;

import java.util.ArrayList;
import java.util.List;

public class PCLReader {
	private final Context context;

	public PCLReader(Context context) {
		this.context = context;
	}

	/** The paired devices of the enabled Bluetooth adapter; none when it is off. */
	public List<PCLDevice> getPairedReaders() {
		List<PCLDevice> readers = new ArrayList<>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				readers.add(new PCLDevice(device));
			}
		}
		return readers;
	}

	/** True when address is a paired reader, which is then the activated companion. */
	public boolean setCurrentReader(String address) {
		for (PCLDevice reader : getPairedReaders()) {
			if (reader.getDevice().getAddress().equalsIgnoreCase(address)) {
				return new PclUtilities(context).activateCompanion(reader.getDevice().getAddress());
			}
		}
		return false;
	}
}
