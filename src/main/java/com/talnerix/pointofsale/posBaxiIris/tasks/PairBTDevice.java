/*
 * Pairs a Bluetooth device chosen by index from DiscoverBluetoothDevices.discoveredDevices.
 * postMessage supplies the index, and run registers a bond-state receiver and then starts bonding.
 * The receiver ends the task Complete when that device becomes bonded, or Error when it returns to
 * unbonded. onFinish unregisters the receiver, and getResponseMessage reports the outcome.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PairBTDevice extends Task {

    /**
     * Name of the BluetoothDevice method that run looks up and invokes by reflection.
     */
    private static final String METHOD_CREATE_BOND = "createBond";

    private BluetoothDevice currentDevice;

    private BroadcastReceiver pairingReceiver;

    /**
     * Index into the discovered-device list; it stays -1 until postMessage sets it.
     */
    private int position = -1;

    public PairBTDevice(Activity activity, Handler handler) {
        super(activity, handler);
    }

    /**
     * The receiver is built only once and reused, while currentDevice is updated on every call, so
     * matching always uses the latest device. Each call registers the receiver with the activity.
     */
    private void monitorPairingChange(BluetoothDevice btDev) {
        currentDevice = btDev;
        if(pairingReceiver == null){
            pairingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Devices are matched by address, as a device may have no name or share one.
                        if(device.getAddress().equalsIgnoreCase(currentDevice.getAddress())){
                            // Intermediate states such as BOND_BONDING are ignored, so the task
                            // waits for a final state.
                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                notifyHandler(TaskState.Complete);
                            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                                notifyHandler(TaskState.Error);
                            }
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.getActivity().registerReceiver(pairingReceiver, filter);

    }

    /**
     * Unregisters only when a receiver exists and then clears the field, so a second call does
     * nothing.
     */
    private void cleanReceiver() {
        if (pairingReceiver != null) {
            this.getActivity().unregisterReceiver(pairingReceiver);
            pairingReceiver = null;
        }
    }

    @Override
    public void postMessage(JSONObject message) throws JSONException {
        super.postMessage(message);
        // Read from the argument; getInt throws JSONException if "position" is absent.
        position = message.getInt("position");
    }

    @Override
    public void run() {
        // An index outside the list throws here, before the try block, so no receiver gets
        // registered in that case.
        BluetoothDevice device = DiscoverBluetoothDevices.discoveredDevices.get(position);
        try {
            monitorPairingChange(device);
            // createBond is called through reflection. Any failure, or a bond that cannot start,
            // ends the task in Error, and the receiver stays registered until onFinish.
            Method m = device.getClass().getMethod(
                    METHOD_CREATE_BOND, (Class[]) null);
            Boolean b = (Boolean) m.invoke(device, (Object[]) null);
            if (!b)
                notifyHandler(TaskState.Error);
        } catch (Exception e) {
            notifyHandler(TaskState.Error);
        }
    }

    @Override
    protected void onFinish(TaskState state) {
          cleanReceiver();
    }

    @Override
    protected void onBeforeComplete() {

    }

    @Override
    protected boolean requiresBluetooth() {
        return true;
    }

    @Override
    protected void beforeRun() {

    }

    @Override
    public String getResponseMessage() {
        JSONObject jObject = new JSONObject();
        String textResponse = "Device paired";
        int errorCode = 0;

        // Code 51 is reported when the task ended in Error or was canceled.
        if (getTaskState() == TaskState.Error || getTaskState() == TaskState.Canceled) {
            errorCode = 51;
            textResponse = "Could not pair device";
        }
        try {
            jObject.put("result", getResultText());
            jObject.put("textResponse", textResponse);
            jObject.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

}
