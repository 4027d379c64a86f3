/*
 * Runs a Bluetooth discovery scan and collects nearby devices that are not yet bonded and that
 * report a name. run registers two broadcast receivers and then starts discovery. Each new match
 * is added to the device and name lists and reported to the handler as InProgress, and the
 * discovery-finished broadcast reports Complete. onFinish stops any scan still running and
 * unregisters both receivers, and getResponseMessage returns the collected names as JSON.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for discovering BT devices.
 */
public class DiscoverBluetoothDevices extends Task {
	private BroadcastReceiver discoverUnpairedDevicesReceiver;
	private BroadcastReceiver discoveryFinishedReceiver;
	/**
	 * Static, so all instances share one list, and each new instance replaces it with an empty
	 * one; the name list below is per instance and kept in the same order.
	 */
	protected static ArrayList<BluetoothDevice> discoveredDevices;
	private ArrayList<String> discoveredDevicesNames = new ArrayList<String>();
	
	/**
	 * @param activity Activity calling the task.
	 * @param handler Handler for acquiring information from the running task.
	 */
	public DiscoverBluetoothDevices(Activity activity, Handler handler) {
		super(activity, handler);
		discoveredDevices = new ArrayList<BluetoothDevice>();
	}

	/**
	 * Entry point for the task.
	 * Finds discoverable (unpaired) BT devices.
	 */
	public void run() {
		// Receivers are built once per instance, so a repeated run reuses the same objects.
		if (discoverUnpairedDevicesReceiver == null) {
			discoverUnpairedDevicesReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Ignores repeat broadcasts for a device already in the list.
						if (!discoveredDevices.contains(device)) {
							// Bonded devices and devices without a name are left out, so the names
							// list never holds null.
							if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null) {
								discoveredDevices.add(device);
								discoveredDevicesNames.add(device.getName());
								notifyHandler(TaskState.InProgress);
							}
						}
					}
				}
			};
		}
		if (discoveryFinishedReceiver == null) {
			discoveryFinishedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Completion is reported however many devices were found, including none.
					notifyHandler(TaskState.Complete);
					Log.i("posBaxi", "Discovery completed. Select a Terminal.");
				}
			};
		}

		IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(discoverUnpairedDevicesReceiver, filter1);
		getActivity().registerReceiver(discoveryFinishedReceiver, filter2);

		Log.i("posBaxi", "Searching for Bluetooth Devices. Please wait...");

		// Discovery runs asynchronously, and results arrive only through the receivers, which is
		// why they are registered before the scan starts.
		mBluetoothAdapter.startDiscovery();
	}

	protected void onBeforeComplete() {
	}
	
	/**
	 * Task requires Bluetooth to be enabled.
	 */
	protected boolean requiresBluetooth() {
		return true;
	}

	protected void beforeRun() {
	}

	/**
	 * cleanup
	 * @param state the final state of the task
	 */
	protected void onFinish(TaskState state) {
		// Cancels a scan still in progress so it does not outlive the task.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		cleanReceiver(discoverUnpairedDevicesReceiver);
		cleanReceiver(discoveryFinishedReceiver);
	}

	public String getResponseMessage(){
		JSONObject json = new JSONObject();
		try {
			json.put("result", getResultText());
			json.put("textResponse", "Success");
			// Device names in the order they were found, or an empty array if none were found;
			// errorCode is always 0.
			json.put("devices", new JSONArray(discoveredDevicesNames));
			json.put("errorCode",0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
	 * swallowed so onFinish works even if run never registered them.
	 */
	private void cleanReceiver(BroadcastReceiver br) {
		if (br != null) {
			try {
				getActivity().unregisterReceiver(br);
			} catch (IllegalArgumentException e) {
				// ignore, nothing registered
			}
		}
	}
}
