/*
 * Opens a cash drawer through the printer named in the posted message and reports the result as
 * JSON. postMessage must come before run, because run ends in Error when any of the three port or
 * printer values is missing. Otherwise run calls MyPrintManager.openCashDrawer and ends Complete
 * only when the printer reports ONLINE.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.os.Handler;

import com.talnerix.pointofsale.posBaxiIris.printers.MyPrintManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCashDrawerTask extends Task {

    private String portName;

    private String portSettings;

    private String printerType;

    /**
     * Stays null when run returns early, and getResponseMessage treats that like any non-ONLINE
     * status, giving code 31.
     */
    private MyPrintManager.PrinterStatus printerStatus;

    public OpenCashDrawerTask(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void run() {
        if (portName == null || portSettings == null || printerType == null) {
            notifyHandler(TaskState.Error);
            return;
        }
        printerStatus = MyPrintManager.openCashDrawer(getActivity(), portName, portSettings,
                printerType);
        if (printerStatus == MyPrintManager.PrinterStatus.ONLINE) {
            notifyHandler(TaskState.Complete);
        } else {
            notifyHandler(TaskState.Error);
        }
    }

    @Override
    protected void onFinish(TaskState state) {

    }

    @Override
    protected void onBeforeComplete() {

    }

    @Override
    protected boolean requiresBluetooth() {
        // Bluetooth is required only when the printer type contains "bluetooth", and the match is
        // case-sensitive.
        return printerType.contains("bluetooth");
    }

    @Override
    protected void beforeRun() {

    }

    @Override
    public void postMessage(JSONObject message) throws JSONException {
        super.postMessage(message);
        // Reads from the message stored by super.postMessage; getString throws JSONException when
        // a key is absent, so all three keys are required.
        portName = this.message.getString("portName");
        printerType = this.message.getString("printerType");
        portSettings = this.message.getString("portSettings");
    }

    @Override
    public String getResponseMessage() {
        JSONObject jObject = new JSONObject();
        String textResponse = "Drawer opened";
        int errorCode = 0;

        if (printerStatus != MyPrintManager.PrinterStatus.ONLINE) {
            textResponse = "Check printer, could not open drawer";
            errorCode = 31;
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
