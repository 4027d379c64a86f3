/*
 * Drives an end-of-day reconciliation on the BAXI payment terminal and reports progress to the
 * task handler. The constructor hooks a BaxiHandler into POSView's shared event listener. run
 * fails at once if BAXI is not open; otherwise it waits, polling if needed, until
 * POSView.terminalReady is set, then sends the reconciliation administration command. The
 * terminal's next local-mode event, delivered through BaxiHandler, completes the task. transState
 * and the latest terminal message feed getResponseMessage's JSON reply, and onFinish detaches the
 * handler and stops the timer.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnerix.pointofsale.posBaxiIris.POSView;
import com.talnerix.pointofsale.posBaxiIris.integrations.baxi.listeners.CurrentListener;
import com.talnerix.pointofsale.posBaxiIris.utils.StringUtils;

import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.client.LocalModeEventArgs;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EndOfDayTask extends Task {

    /**
     * Static and public, so each constructed task replaces it with the instance POSView provides.
     */
    public static BaxiCtrl BAXI;
    private TransactionState transState;
    /**
     * Records which kind of terminal event arrived last. It starts as Display, so terminal display
     * text can replace the state text from the first getResponseMessage call.
     */
    private CurrentListener current = CurrentListener.Display;
    private Handler BAXIHANDLER;
    private Timer timer;
    private TimerTask delayedRun, delayedRetry;
    /**
     * Latest message text from any terminal event; each event overwrites it, and every
     * getResponseMessage call clears it.
     */
    private String displayText;
    private LocalModeEventArgs localModeArgs;
    /**
     * Text from the last Error event, read only when transState is Error.
     */
    private String errorMessage = null;
    private String rejectReason;



    public EndOfDayTask(Activity activity, Handler handler) {
        super(activity, handler);
        BAXI = POSView.getBaxiInstance(activity);
        BAXIHANDLER = new EndOfDayTask.BaxiHandler(this);
        // Registered before run, so terminal events reaching the shared listener are routed to
        // this task.
        POSView.getBaxiEventListener().addHandler(BAXIHANDLER);

    }

    @Override
    public void run() {
        // BAXI must already be open; this task does not open the connection itself.
        if (BAXI.isOpen()) {
            transState = TransactionState.Connected;
            if (POSView.terminalReady) {
                // Passing null works here because transState is Connected, so handleLocalMode
                // skips the result check and goes straight to handleEndOfDay.
                handleLocalMode(null);
            }
            else
            {
                runCommand();
            }

        } else {
            transState = TransactionState.Disconnected;
            notifyHandler(TaskState.Error);
        }
    }

    /**
     * Polls every 2 s until POSView.terminalReady is set. Each tick schedules the next, so only
     * cancelling timer in terminate or onFinish stops it. timer is created in beforeRun, which
     * must run first.
     */
    private void runCommand()
    {
        delayedRun = new TimerTask() {
            @Override
            public void run() {
                if (POSView.terminalReady) {
                    handleLocalMode(null);
                }
                else
                {
                    runCommand();
                }
            }
        };
        timer.schedule(delayedRun,2000);
    }


    @Override
    protected void onBeforeComplete() {

    }

    @Override
    protected void onFinish(TaskState state) {
        // Detaches from the shared Baxi event listener so later events stop reaching this task,
        // and ends its timer.
        POSView.getBaxiEventListener().removeHandler();
        BAXIHANDLER = null;
        timer.cancel();
    }

    @Override
    protected void beforeRun() {
        timer = new Timer();
    }

    @Override
    protected boolean requiresBluetooth() {
        return true;
    }

    public void terminate()
    {
        // Stops polling first, so no further scheduled tick starts reconciliation after the
        // cancel.
        timer.cancel();
        // Sends administration code 12594 with operator "0000"; the return value is not checked,
        // and the state becomes Cancelled regardless.
        AdministrationArgs admArgs = new AdministrationArgs();
        admArgs.AdmCode = 12594;
        admArgs.OperID = "0000";
        BAXI.administration(admArgs);
        transState = TransactionState.Cancelled;
        super.terminate();
    }

    /**
     * In the Connecting state, args must be non-null and its result must be 1 to proceed; in any
     * other state the event goes straight to handleEndOfDay.
     */
    private void handleLocalMode(LocalModeEventArgs args) {
        if (transState == TransactionState.Connecting) {
            if (args.getResult() == 1) {
                Log.i("POS2020", "Terminal successfully connected");
                transState = TransactionState.Connected;
                notifyHandler(TaskState.InProgress);
                handleEndOfDay(args);
            }
            else
            {
                transState = TransactionState.Disconnected;
                notifyHandler(TaskState.Error);
            }
        }

        else
        {
            handleEndOfDay(args);
        }
    }

    /**
     * Works in two steps: the first call starts reconciliation and waits in
     * ReconciliationInProgress, and the next call, made for the terminal's following local-mode
     * event, marks the task Complete. Example: with terminalReady set, run gives Connected and
     * reconciliation returns 1, so the state becomes ReconciliationInProgress; an LM event then
     * arrives through BaxiHandler and ends in Complete. Both failure and completion clear
     * POSView.terminalReady, so the next task polls until it is set again.
     */
    private void handleEndOfDay(LocalModeEventArgs args){
        localModeArgs = args;
        if (transState != TransactionState.ReconciliationInProgress) {
            if (reconciliation()) {
                transState = TransactionState.ReconciliationInProgress;
            }
            else
            {
                POSView.terminalReady = false;
                transState = TransactionState.Failed;
                notifyHandler(TaskState.Error);
            }
        }
        else if (transState == TransactionState.ReconciliationInProgress) {
            POSView.terminalReady = false;
            transState = TransactionState.Complete;
            notifyHandler(TaskState.Complete);
        }
    }

    /**
     * Maps transState to text and an error code: 41 for Disconnected, 42 Failed, 43 Rejected, 45
     * Cancelled, 46 Error, 99 for any state without a case, such as ConnectionFailed or
     * TerminalBusy, and 0 otherwise. Rejected adds the reason in parentheses when one is set, e.g.
     * "Transaction rejected (x)".
     */
    public String getResponseMessage(){
        JSONObject json = new JSONObject();
        String sResponse = "";
        int errorCode = 0;

        switch (transState) {
            case Connected:
                sResponse = "Connected";
                break;
            case Disconnected:
                sResponse = "Connecting to terminal failed";
                errorCode = 41;
                break;
            case Connecting:
                sResponse = "Connecting";
                break;
            case ReconciliationInProgress:
                sResponse = "Processing";
                break;
            case Failed:
                sResponse = "Transaction failed";
                errorCode = 42;
                break;
            case Rejected:
                sResponse = "Transaction rejected";
                if (rejectReason != null) {
                    sResponse = sResponse
                            + " (" + rejectReason + ")";
                }
                errorCode = 43;
                break;
            case Complete:
                sResponse = "Success";
                break;
            case Error:
                sResponse = errorMessage;
                errorCode = 46;
                Log.i("posBaxi", "Error state: " + errorMessage);
                break;
            case Cancelled:
                sResponse = "Transaction canceled";
                errorCode = 45;
                break;
            default:
                sResponse = "Unhandled transaction state: " + transState;
                errorCode = 99;
        }
        // When the last event was Display or Disconnected, pending terminal text replaces the
        // state text but the error code stays; for example, the Disconnected state with display
        // text still reports errorCode 41.
        switch (current) {
            case Display:
            case Disconnected:
                if (displayText != null) { sResponse = displayText;}
                break;
        }
        // Cleared so each terminal message is reported at most once.
        displayText = null;


        try {
            json.put("result", getResultText());
            json.put("textResponse", StringUtils.escapeString(sResponse));
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void postMessage(JSONObject object) throws JSONException {
        super.postMessage(object);
    }

    /**
     * Sends administration code 12592 with operator "0000". Only a return value of 1 counts as
     * started; any other value makes handleEndOfDay fail the task.
     */
    private boolean reconciliation()
    {
        AdministrationArgs args = new AdministrationArgs();
        args.AdmCode = 12592;
        args.OperID = "0000";
        if (BAXI.administration(args) == 1){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes each terminal event from POSView's listener by the "listener" entry in the message
     * bundle, after storing the bundle's "message" text as displayText.
     */
    private class BaxiHandler extends Handler {
        private final WeakReference<EndOfDayTask> mTask;

        public BaxiHandler(EndOfDayTask task) {
            mTask = new WeakReference<EndOfDayTask>(task);
        }

        public void handleMessage(Message msg) {
            EndOfDayTask task = mTask.get();

            if (task != null) {
                Bundle dataBundle = msg.getData();
                CurrentListener listener = (CurrentListener) dataBundle.getSerializable("listener");
                displayText = dataBundle.getString("message");

                switch (listener) {
                    case Display:
                        current = CurrentListener.Display;
                        notifyHandler(TaskState.InProgress);
                        break;
                    case LM:
                        current = CurrentListener.LM;
                        Log.i("posBaxi", "LM: " + displayText);
                        // LM events carry LocalModeEventArgs under "localModeArgs", and this is
                        // the path that moves reconciliation on to Complete.
                        handleLocalMode((LocalModeEventArgs) dataBundle.getSerializable("localModeArgs"));
                        break;
                    // Error events only record the text; they neither change transState nor notify
                    // the handler.
                    case Error:
                        errorMessage = displayText;
                        Log.i("posBaxi", "onError fired: " + displayText);
                        break;
                    // A dropped connection reports Error without changing transState, so
                    // getResponseMessage shows the event's message, if any, under the code of the
                    // current state.
                    case Disconnected:
                        Log.i("posBaxi",
                                "BAXI connection dropped");
                        current = CurrentListener.Disconnected;
                        notifyHandler(TaskState.Error);
                        break;


                }
            } else {
                Log.d("posBaxi", "Payment task has been killed, but handler called");
            }
        }
    }


    private enum TransactionState {
        Connecting, Connected, ConnectionFailed, ReconciliationInProgress, Finished, Fail, Disconnected, Rejected, Complete, Failed, Cancelled, InvalidAmount, TerminalBusy, CancellingTerminal, Error
    }
}
