/*
 * A task that asks the POSView to switch its barcode scanner on and ends in Complete or Error
 * depending on the result the callback gives. It never waits for Bluetooth and has no receivers or
 * other cleanup. The activity must be a POSView, or run fails on the cast.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.os.Handler;

import com.talnerix.pointofsale.posBaxiIris.POSView;

import org.json.JSONException;
import org.json.JSONObject;

public class enableBarcodeScannerMPOP extends Task {
    public enableBarcodeScannerMPOP(Activity activity, Handler handler)
    {
        super(activity, handler);
    }

    @Override
    public void run() {
        final POSView app = (POSView)(getActivity());
        // The task stays in progress until POSView calls this callback.
        app.enableBarcodeScanner(new com.talnerix.pointofsale.posBaxiIris.Runnable<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result)
                    notifyHandler(TaskState.Complete);
                else
                {
                    notifyHandler(TaskState.Error);
                }

            }
        });
    }

    @Override
    protected void onFinish(TaskState state) {

    }

    @Override
    protected void onBeforeComplete() {

    }

    @Override
    protected boolean requiresBluetooth() {
        return false;
    }

    @Override
    protected void beforeRun() {

    }

    /**
     * The result word is sent as both result and textResponse, and errorCode stays 0 even when
     * enabling failed.
     */
    @Override
    public String getResponseMessage() {
        JSONObject json = new JSONObject();

        try
        {
            json.put("result", getResultText());
            json.put("textResponse", getResultText());
            json.put("errorCode", 0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }
}
