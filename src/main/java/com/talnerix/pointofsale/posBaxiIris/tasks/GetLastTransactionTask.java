/*
 * Asks the payment terminal for its last financial result and reports it as JSON. The constructor
 * registers a BaxiHandler with the shared event listener. run checks the connection; once
 * POSView.terminalReady is set, which is polled every 2 seconds, it sends an administration
 * request. The result comes back as an LFR event through BaxiHandler and passes through
 * handleLastResultMode and handleLastTransResult, which set transState to Complete, Rejected or
 * Error and notify the host handler. LM events retry the request, and getResponseMessage builds
 * the reply from transState, the last event kind and the stored result.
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
import eu.quamera.baxi.client.LastFinancialResultEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLastTransactionTask extends Task {

    private enum TransactionState {
        Connecting,
        Connected,
        ConnectionFailed,
        LastTransResultInProcess,
        Finished,
        Fail,
        Disconnected,
        Rejected,
        Complete,
        Failed,
        Cancelled,
        InvalidAmount,
        TerminalBusy,
        CancellingTerminal,
        Error
    }

    /**
     * Pending poll that re-checks POSView.terminalReady; each poll that finds the terminal not
     * ready replaces it with a new one.
     */
    private TimerTask delayedRun;

    /**
     * Retry scheduled after a local-mode event; when it fires it re-sends the last-result request
     * unless the task was cancelled in the meantime.
     */
    private TimerTask delayedRetry;

    /**
     * Rejection text from the terminal, set only when a non-zero result arrives and no error
     * message was recorded; shown in brackets in the reply.
     */
    private String rejectReason;

    /**
     * Created in beforeRun and cancelled in onFinish and terminate, so the polling and retry paths
     * depend on beforeRun having run first.
     */
    private Timer timer;

    /**
     * Counts local-mode retries; reset to 0 in beforeRun, and once it reaches 4 the next LM event
     * ends the task as "Terminal busy".
     */
    private int retryCounter;

    /**
     * Static, so each new task overwrites it with the instance POSView returns for its activity.
     */
    public static BaxiCtrl BAXI;

    private Handler BAXIHANDLER;

    /**
     * Kind of the last event BaxiHandler received; starting as Display keeps card fields out of
     * the reply until another event kind arrives.
     */
    private CurrentListener current = CurrentListener.Display;

    /**
     * Text of the last Error event; if it is set when a non-zero result arrives, the outcome
     * becomes Error instead of Rejected.
     */
    private String errorMessage = null;

    private TransactionState transState;

    /**
     * Overwritten on every pass through handleLastTransResult, including with null when the
     * request is first sent, so it holds a result only after an LFR event.
     */
    private LastFinancialResultEventArgs lastFinancialResultArgs;

    private String printMessage;

    /**
     * Message of the most recent event; getResponseMessage uses it in place of the state text
     * after Display or Disconnected events, then clears it.
     */
    private String displayText;


    /**
     * The handler is registered here, so listener events can reach this task before run is called.
     */
    public GetLastTransactionTask(Activity activity, Handler handler) {
        super(activity, handler);
        BAXI = POSView.getBaxiInstance(activity);
        BAXIHANDLER = new BaxiHandler(this);
        POSView.getBaxiEventListener().addHandler(BAXIHANDLER);
    }

    @Override
    public void run() {
        // With the connection closed nothing is sent and the task ends in Error as Disconnected,
        // replying "Connecting to terminal failed" with code 41.
        if (BAXI.isOpen()) {
            transState = TransactionState.Connected;
            Log.i("posBaxi","IS TERMINAL READY: " + POSView.terminalReady);
            if(POSView.terminalReady){
                handleLastResultMode(null);
            }else{
                runCommand();
            }
        } else {
            transState = TransactionState.Disconnected;
            notifyHandler(TaskState.Error);
        }
    }

    /**
     * Schedules a check 2 seconds out; each check that finds the terminal not ready schedules the
     * next, so polling continues until terminalReady turns true or the timer is cancelled.
     */
    private void runCommand(){
        delayedRun = new TimerTask() {
            @Override
            public void run() {
                if(POSView.terminalReady){
                    handleLastResultMode(null);
                }else{
                    runCommand();
                }
            }
        };
        timer.schedule(delayedRun, 2000);
    }

    @Override
    protected void onFinish(TaskState state) {
        // Detaches from the shared listener so later BAXI events no longer reach this finished
        // task, and ends its timer.
        POSView.getBaxiEventListener().removeHandler();
        BAXIHANDLER = null;
        timer.cancel();
    }

    @Override
    protected void beforeRun() {
        // A fresh Timer on each run, because a cancelled java.util.Timer refuses new tasks.
        timer = new Timer();
        retryCounter = 0;
    }

    @Override
    protected void onBeforeComplete() {

    }

    @Override
    protected boolean requiresBluetooth() {
        return true;
    }

    /**
     * Cancels pending polls and retries, sends administration code 12594 and marks the state
     * Cancelled; a retry already running checks that state before re-sending.
     */
    @Override
    public void terminate() {
        timer.cancel();
        AdministrationArgs args = new AdministrationArgs();
        args.AdmCode = 12594;
        args.OperID = "0000";
        BAXI.administration(args);
        transState = TransactionState.Cancelled;
        super.terminate();
    }

    /**
     * The event argument is not read. Retries run while retryCounter is 0 to 3, giving four
     * retries 2 seconds apart; the fifth LM event ends the task with "Terminal busy" and code 46.
     */
    private void handleLocalMode(LocalModeEventArgs e) {
        if (retryCounter < 4){
            delayedRetry = new TimerTask() {
                @Override
                public void run() {
                    if (transState != TransactionState.Cancelled) {
                        transState = TransactionState.TerminalBusy;
                        handleLastResultMode(null);
                    }
                }
            };
            retryCounter++;
            timer.schedule(delayedRetry, 2000);
        }else{
            transState = TransactionState.Error;
            errorMessage = "Terminal busy";
            notifyHandler(TaskState.Error);
        }
    }

    /**
     * Only the Connecting state reads e here: a result of 1 counts as connected and is processed
     * further, and any other value ends the task as Disconnected. Every other state passes e on
     * unchanged.
     */
    private void handleLastResultMode(LastFinancialResultEventArgs e) {
        if (transState == TransactionState.Connecting) {
            if (e.getResult() == 1) {
                Log.i("POS2020", "Terminal successfully connected");
                transState = TransactionState.Connected;
                notifyHandler(TaskState.InProgress);
                handleLastTransResult(e);
            } else {
                transState = TransactionState.Disconnected;
                notifyHandler(TaskState.Error);
            }
        } else {
            handleLastTransResult(e);
        }
    }

    /**
     * True for every state except LastTransResultInProcess, so any other state makes the next call
     * send a fresh request instead of reading e.
     */
    private boolean isNewLastResult(){
        return !(transState == TransactionState.LastTransResultInProcess);
    }

    /**
     * Works in two phases. The first call, where e may be null, sends the request and moves to
     * LastTransResultInProcess only if the terminal accepted it; otherwise the state is left as it
     * was. The next call reads e.getResult(): 0 means Complete, and any other value means Rejected
     * or Error.
     */
    private void handleLastTransResult(LastFinancialResultEventArgs e) {
        lastFinancialResultArgs = e;
        if(isNewLastResult()){
            if(getLastTransactionResult())
                transState = TransactionState.LastTransResultInProcess;
        }else if(transState == TransactionState.LastTransResultInProcess){
            if(e.getResult() == 0)
            {
                // terminalReady is cleared on both outcomes, so a later task polls until it is set
                // again.
                POSView.terminalReady = false;
                transState = TransactionState.Complete;
                notifyHandler(TaskState.Complete);
            }
            else
            {
                POSView.terminalReady = false;
                if(errorMessage == null){
                    transState = TransactionState.Rejected;
                    this.rejectReason = e.getRejectionReason();
                }else{
                    Log.i("posBaxi", "onError localMode handler");
                    transState = TransactionState.Error;
                }
                notifyHandler(TaskState.Error);
            }
        }
    }


    @Override
    public String getResponseMessage() {
        JSONObject jObject    = new JSONObject();
        String textResponse = null;
        int errorCode = 0;
        // Maps the state to a text and a code. For example, Rejected with reason "X" gives
        // "Transaction rejected (X)" and 43, and a state with no case gives "Unhandled transaction
        // state: " plus its name and 99.
        switch (transState) {
            case Connected:
                textResponse = "Connected";
                break;
            case Connecting:
                textResponse = "Connecting";
                break;
            case Disconnected:
                textResponse = "Connecting to terminal failed";
                errorCode = 41;
                break;
            case Failed:
                textResponse = "Transaction failed";
                errorCode = 42;
                break;
            case Rejected:
                if(rejectReason != null){
                    textResponse = "Transaction rejected (" + rejectReason + ")";
                }else{
                    textResponse = "Transaction rejected";
                }
                errorCode = 43;
                break;
            case Cancelled:
                textResponse = "Transaction canceled";
                errorCode = 45;
                break;
            case Complete:
                textResponse = "Success";
                break;
            case LastTransResultInProcess:
                textResponse = "Processing";
                break;
            case Error:
                textResponse = errorMessage;
                Log.i("posBaxi", "Error state: " + errorMessage);
                errorCode = 46;
                break;
            default:
                textResponse = "Unhandled transaction state: " + transState;
                errorCode = 99;
        }

        // After a Display or Disconnected event the latest display message replaces the state
        // text; clearing displayText on every call means it is used only once.
        switch (current) {
            case Display:
            case Disconnected:
                if(displayText != null){
                    textResponse = displayText;
                }
                break;
        }
        displayText = null;

        try {
            jObject.put("result", getResultText());
            jObject.put("textResponse", StringUtils.escapeString(textResponse));
            jObject.put("errorCode", errorCode);
            // Card and receipt fields are added only when a result has arrived (a dropped
            // connection leaves none) and the last listener event was neither Display nor LM.
            // Outcomes other than Complete get empty card fields.
            if (transState != null && lastFinancialResultArgs != null && current != CurrentListener.Display && current != CurrentListener.LM) {

                //assign empty values for specific outcomes
                if(transState != TransactionState.Complete)
                {
                    jObject.put("cardIssuerName", "");
                    jObject.put("cardNumber", "");
                    jObject.put("refNo", "");
                }else{
                    String cardData = lastFinancialResultArgs.getTruncatedPan();
                    jObject.put("cardIssuerName", lastFinancialResultArgs.getCardIssuerName());
                    // Sends only the last four characters of the truncated PAN; for a PAN ending
                    // in 1234 this gives "1234".
                    jObject.put("cardNumber", cardData.substring(cardData.length() - 4));
                    jObject.put("refNo", lastFinancialResultArgs.getStanAuth());
                }
                //assign values that have the same path to success and failure
                jObject.put("amount", lastFinancialResultArgs.getTotalAmount());

                // timestamp processing
                SimpleDateFormat df_in = new SimpleDateFormat("yyyyMMddhhmmss");
                SimpleDateFormat df_out = new SimpleDateFormat("dd/MM/yyyy");
                // The terminal timestamp is parsed with the yyyyMMddhhmmss pattern and written
                // back as day, month and year only.
                Date date = df_in.parse(lastFinancialResultArgs.getTimestamp());
                String timeStampDate = df_out.format(date);
                jObject.put("timeStamp", timeStampDate);

                jObject.put("terminalID", lastFinancialResultArgs.getTerminalID());
                jObject.put("terminalSerial", BAXI.getTerminalSerialNumber());

                // An empty print text is sent as an empty string; otherwise newlines are replaced
                // and the final character is removed.
                String receipts = POSView.currentPaymentPrintText;
                if (!receipts.isEmpty()) {
                    receipts = receipts.replaceAll("\n", "/\\n");
                    receipts = receipts.substring(0,receipts.length() - 1);
                }else{
                    receipts = "";
                }
                jObject.put("receipts", receipts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("posBaxi","Response: " + textResponse + " Error code: " + errorCode);
        return jObject.toString();
    }

    @Override
    public void postMessage(JSONObject message) throws JSONException {
        super.postMessage(message);

    }

    // ASK FOR LAST TRANSACTION
    private boolean getLastTransactionResult() {
        // Administration code 12605 is the only request this task sends for the result; it counts
        // as accepted only when the call returns 1.
        AdministrationArgs args = new AdministrationArgs();
        args.AdmCode = 12605;
        args.OperID = "0000";
        Log.i("posBaxi", "Sending getLastTransactionResult");
        return BAXI.administration(args) == 1;
    }

    /**
     * Holds the task through a WeakReference and ignores messages once the task is gone.
     */
    private class BaxiHandler extends Handler {
        private final WeakReference<GetLastTransactionTask> mTask;

        public BaxiHandler(GetLastTransactionTask task) {
            mTask = new WeakReference<GetLastTransactionTask>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            final GetLastTransactionTask task = mTask.get();
            if (task != null) {
                Bundle dataBundle = msg.getData();
                // Each message carries a CurrentListener under "listener" and a "message" text; LM
                // and LFR messages also carry their event arguments. Every message overwrites
                // displayText, Error messages included.
                CurrentListener listener = (CurrentListener) dataBundle
                        .getSerializable("listener");
                displayText = dataBundle.getString("message");
                switch (listener) {
                    case Display:
                        current = CurrentListener.Display;
                        Log.i("posBaxi", "Display in POS: " + displayText);
                        notifyHandler(TaskState.InProgress);
                        break;
                    case LM:
                        current = CurrentListener.LM;
                        Log.i("posBaxi", "lastFinancialResult Local mode result received from BAXI: ");
                        // LM events are ignored while terminalReady is false.
                        if (POSView.terminalReady) {
                            handleLocalMode((LocalModeEventArgs) dataBundle
                                    .getSerializable("localModeArgs"));
                        }
                        break;
                    case LFR:
                        current = CurrentListener.LFR;
                        Log.i("posBaxi", "onLocalMode fired: ");
                        Log.i("posBaxi", "Last financial result received from BAXI: ");
                        // Results that arrive while terminalReady is false are dropped.
                        if(POSView.terminalReady){
                            handleLastResultMode((LastFinancialResultEventArgs) dataBundle
                                    .getSerializable("lastFinancialResultArgs"));
                        }
                        break;
                    case Error:
                        // Only records the text and leaves current unchanged; the outcome is
                        // decided when the next non-zero result arrives.
                        errorMessage = displayText;
                        Log.i("posBaxi", "onError fired: " + displayText);
                        break;
                    case Disconnected:
                        Log.i("posBaxi", "BAXI connection dropped");
                        // A dropped connection ends the task; the reply then shows displayText and
                        // carries no card fields.
                        current = CurrentListener.Disconnected;
                        notifyHandler(TaskState.Error);
                        break;
                    default:
                        break;
                }

            }
        }

    }

}
