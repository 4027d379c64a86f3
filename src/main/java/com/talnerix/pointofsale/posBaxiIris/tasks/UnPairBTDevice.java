/*
 * A Bluetooth-requiring task that removes the bond of the device at a given index in
 * PairedBluetoothDevicesTask.pairedDevices. postMessage reads the index. run registers a
 * bond-state receiver and then invokes removeBond. The receiver turns BOND_NONE into Complete and
 * BOND_BONDED into Error, and onFinish unregisters it. getResponseMessage turns the final state
 * into the JSON reply.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the bond of a previously listed paired device. The outcome comes from the bond-state
 * broadcast, unless the removeBond call is refused.
 */
public class UnPairBTDevice extends Task {

    /**
     * Set by postMessage; it indexes the list filled by the listing task, so it follows that
     * list's order.
     */
    private int position = -1;
    /**
     * The device whose broadcasts count; set before the receiver is registered.
     */
    private BluetoothDevice currentDevice;
    private static final String METHOD_REMOVE_BOND = "removeBond";
    private BroadcastReceiver pairingReceiver;
    public UnPairBTDevice(Activity activity, Handler handler)
    {
        super(activity, handler);
    }
    /**
     * The receiver is built once and reused, but registered on every call; BOND_BONDING and other
     * states leave the task running.
     */
    private void monitorPairingChange(BluetoothDevice device)
    {
        currentDevice = device;
        if (pairingReceiver == null)
        {
            pairingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // The device is matched by address, as a device may have no name or share one.
                        if (btDevice.getAddress().equalsIgnoreCase(currentDevice.getAddress())) {
                            // A device still bonded after the request means the removal did not
                            // take.
                            if (btDevice.getBondState() == BluetoothDevice.BOND_NONE)
                                UnPairBTDevice.this.notifyHandler(TaskState.Complete);
                            else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                                UnPairBTDevice.this.notifyHandler(TaskState.Error);
                        }
                    }
                }
            };

        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        getActivity().registerReceiver(pairingReceiver, filter);
    }
    private void cleanReceiver()
    {
        if (pairingReceiver != null)
        {
            getActivity().unregisterReceiver(pairingReceiver);
            pairingReceiver = null;
        }
    }
    @Override
    public void postMessage(JSONObject request) throws JSONException
    {
        super.postMessage(request);
        position = message.getInt("position");
    }
    @Override
    public void run() {
        BluetoothDevice dev = PairedBluetoothDevicesTask.pairedDevices.get(position);
        String deviceName = dev.getName();
        Log.d("posBaxi", "Begin unpair " + deviceName);
        try {
            // Registered before removeBond is invoked, so a bond change that is broadcast quickly
            // is not missed.
            monitorPairingChange(dev);
            // removeBond is a hidden API, so it is called through reflection
            Method m = dev.getClass().getMethod(METHOD_REMOVE_BOND);
            // A refused call ends the task in Error; otherwise the receiver reports the outcome.
            Boolean returnValue = (Boolean) m.invoke(dev);
            // A null result fails on unboxing and is caught below as an Error.
            if (!returnValue)
                notifyHandler(TaskState.Error);
        }
        catch (Exception e)
        {
            // A missing method, a failed invocation or a failed cast all end the task in Error.
            notifyHandler(TaskState.Error);
        }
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
    protected void onFinish(TaskState state) {
        // Runs for every ending state, Canceled included, so the receiver never outlives the task.
        cleanReceiver();
    }

    /**
     * Complete gives result "ok" with code 0; Error or Canceled give "fail" with code 61; while
     * still running the reply reads "progress" with the success text.
     */
    @Override
    public String getResponseMessage() {

        JSONObject json = new JSONObject();
        String message = "Device unpaired";
        int errorCode = 0;
        // Error and Canceled get a nonzero code, as the bond was not seen removed.
        if (getTaskState() == TaskState.Error || getTaskState() == TaskState.Canceled)
        {
            errorCode = 61;
            message = "Could not unpair device";
        }
        try
        {

            json.put("result", getResultText());
            json.put("textResponse", message);
            json.put("errorCode", errorCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }
}
