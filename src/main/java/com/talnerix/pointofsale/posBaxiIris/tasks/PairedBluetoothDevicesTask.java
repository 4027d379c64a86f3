/*
 * Lists the card readers already paired over Bluetooth and returns their names as JSON. run copies
 * each reader's BluetoothDevice and name from PCLReader into two lists and then ends Complete; the
 * reply carries code 61 when no reader was found.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import eu.quamera.baxi.pcl.PCLDevice;
import eu.quamera.baxi.pcl.PCLReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairedBluetoothDevicesTask extends Task {

    private PCLReader reader;

    private ArrayList<String> pairedDevicesNames;

    /**
     * Static and visible to the package; each new task replaces it with an empty list in its
     * constructor.
     */
    protected static ArrayList<BluetoothDevice> pairedDevices;

    public PairedBluetoothDevicesTask(Activity activity, Handler handler) {
        super(activity, handler);
        reader = new PCLReader(getActivity());
        pairedDevicesNames = new ArrayList<String>();
        pairedDevices = new ArrayList<BluetoothDevice>();
    }

    @Override
    public void run() {
        List<PCLDevice> devices = reader.getPairedReaders();
        for (PCLDevice dev : devices) {
            pairedDevices.add(dev.getDevice());
            // Names are appended in the same loop as the devices, so position i in the reply's
            // "devices" array matches pairedDevices.get(i).
            pairedDevicesNames.add(dev.getDevice().getName());
        }
        notifyHandler(TaskState.Complete);
    }

    @Override
    protected void onFinish(TaskState state) {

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
        int errorCode = 0;
        // An empty list still gives textResponse "Success", with code 61 marking that no device
        // was found.
        if (pairedDevicesNames.size() == 0) {
            errorCode = 61;
        }
        try {
            jObject.put("result", getResultText());
            jObject.put("textResponse", "Success");
            jObject.put("devices", new JSONArray(pairedDevicesNames));
            jObject.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }
}
