/*
 * Drives one card payment on a Baxi terminal. postMessage stores the amount, type and invoice
 * number, and beforeRun creates the timer. run converts the amount to cents and sends the transfer
 * once POSView.terminalReady is true, polling every 2 s until it is. Terminal events reach
 * BaxiHandler, which the constructor registers with POSView's event listener, and they move
 * transState forward until a local-mode result ends the payment as complete, rejected or error,
 * or, when the terminal is busy, retries it after 2 s. getResponseMessage turns the shared fields
 * (transState, displayText, errorMessage, current) into a JSON reply, and onFinish unregisters the
 * handler and cancels the timer.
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
import eu.quamera.baxi.client.TransferAmountArgs;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTask extends Task {

    /**
     * Static, so every PaymentTask shares it, and each constructor reassigns it from POSView.
     */
    public static BaxiCtrl BAXI;
    /**
     * Registered with the event listener in the constructor; onFinish calls removeHandler() and
     * drops this reference.
     */
    private Handler BAXIHANDLER;
    //invoice details
    private String transactionType;
    private String amount;
    /**
     * Absolute value set by convertAmountToCents: the sign of the input is lost, so only
     * transactionType decides whether the amount is a return.
     */
    private int amountInCents;
    /**
     * Ends in a two-character suffix: postMessage strips it for POSView.lastInvoiceNr, and the
     * Print case compares it with "/0", e.g. "1234/0".
     */
    private String invoiceNo;

    //response details
    private LocalModeEventArgs localModeArgs;
    /**
     * Text of the latest terminal event of any kind; getResponseMessage shows it instead of the
     * state message while the current event is Display or Disconnected.
     */
    private String displayText;
    /**
     * Set only for rejections that arrive while errorMessage is still null; it is shown in
     * brackets in the reply.
     */
    private String rejectReason;

    //transaction details
    private TransactionState transState;
    /**
     * Created in beforeRun and used by both the readiness poll and the busy retry; after cancel()
     * in terminate or onFinish it accepts no more tasks.
     */
    private Timer timer;
    private TimerTask delayedRun;
    private TimerTask delayedRetry;
    /**
     * Kind of the last event handled; it decides whether displayText overrides the state message.
     */
    private CurrentListener current = CurrentListener.Display;
    /**
     * Flips on each Print event, so print events come in pairs and only the second of each pair
     * goes into POSView.onPrintTextString.
     */
    private boolean isCustomerReceipt = false;
    /**
     * Set by an Error event or by the terminate timeout; while it is non-null a failed local-mode
     * result is reported as Error with this text instead of Rejected.
     */
    private String errorMessage = null;

    public PaymentTask(Activity activity, Handler responseHandler) {
        super(activity, responseHandler);
        BAXI = POSView.getBaxiInstance(activity);
        // new Handler() binds to the Looper of the thread running this constructor, so terminal
        // events are handled on that thread.
        BAXIHANDLER = new BaxiHandler(this);
        POSView.getBaxiEventListener().addHandler(BAXIHANDLER);


    }

    @Override
    public void run() {
        // A non-numeric amount stops here with InvalidAmount, reported as error code 44.
        if (convertAmountToCents()) {
            if (BAXI.isOpen()) {
                Log.i("posBaxi", "Terminal connected ");
                transState = TransactionState.Connected;
                // With state Connected, handleLocalMode(null) falls through to handlePayment,
                // which sees a new payment and sends the transfer at once.
                if (POSView.terminalReady)
                    handleLocalMode(null);
                else
                    runCommand();
            } else {
                // Reported as "Connecting to terminal failed" with error code 41.
                transState = TransactionState.Disconnected;
                notifyHandler(TaskState.Error);
            }
        } else {
            notifyHandler(TaskState.Error);
        }

    }


    /**
     * This polls every 2 s, with no limit, until the terminal is ready. Only timer.cancel() in
     * terminate() or onFinish() stops it.
     */
    private void runCommand() {
        delayedRun = new TimerTask() {
            public void run() {
                if (POSView.terminalReady)
                    handleLocalMode(null);
                else
                    runCommand();
            }
        };
        timer.schedule(delayedRun, 2000);
    }


    @Override
    protected void onFinish(TaskState state) {
        // Unregistering first stops further terminal events from reaching a finished task.
        POSView.getBaxiEventListener().removeHandler();
        BAXIHANDLER = null;
        timer.cancel();
    }

    @Override
    protected void beforeRun() {
        timer = new Timer();
    }

    @Override
    protected void onBeforeComplete() {
    }

    @Override
    protected boolean requiresBluetooth() {
        return true;
    }

    @Override
    public void terminate() {
        // Cancelling first keeps a pending poll or busy retry from sending the payment again while
        // the cancel command is on its way.
        timer.cancel();
        AdministrationArgs aargs = new AdministrationArgs();
        aargs.AdmCode = 12594;
        aargs.OperID = "0000";
        Log.i("posBaxi", "Sending cancel command");
        BAXI.administration(aargs);
        // This needs a Looper on the calling thread. After 12 s the task reports "No response from
        // terminal" unless it has ended or a rejection has arrived by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inProgress() && transState != TransactionState.Rejected) {
                    errorMessage = "No response from terminal";
                    transState = TransactionState.Error;
                    taskState = TaskState.Error;
                    notifyHandler(taskState);
                }
            }
        }, 12000);
    }

    /**
     * Any other state counts as new, so TerminalBusy, set by the retry task, makes handlePayment
     * send the transfer again.
     */
    private boolean isNewPayment() {
        return transState != TransactionState.PaymentInProcess;
    }

    private void handleLocalMode(LocalModeEventArgs args) {
        Log.i("posBaxi", "IN LOCAL MODE");
        // In the Connecting state a result of 1 means the connection succeeded, and the same event
        // then goes on into handlePayment.
        if (transState == TransactionState.Connecting) {
            Log.i("posBaxi", "IN LOCAL MODE IF");
            if (args.getResult() == 1) {
                Log.i("POS2020", "Terminal successfully connected");
                transState = TransactionState.Connected;
                notifyHandler(TaskState.InProgress);
                handlePayment(args);
            } else {
                transState = TransactionState.Disconnected;
                notifyHandler(TaskState.Error);
            }
        } else {
            Log.i("posBaxi", "IN LOCAL MODE ELSE");
            handlePayment(args);
        }
    }

    private void handlePayment(LocalModeEventArgs args) {
        // getResponseMessage reads the card details from here after completion; the call that
        // sends the transfer stores null, and the LM event with the result replaces it.
        localModeArgs = args;
        Log.i("posBaxi", "IN HANDLE PAYMENT");
        if (isNewPayment()) {
            Log.i("posBaxi", "IN NEW PAYMENT");
            Log.i("posBaxi", "Payment " + amount);
            // processPayment is false when transferAmount does not return 1; the reply is then
            // "Transaction failed" with code 42.
            if (processPayment()) {
                Log.i("posBaxi", "New payment " + amount);
                transState = TransactionState.PaymentInProcess;
            } else {
                Log.i("posBaxi", "Canceled payment " + amount);
                transState = TransactionState.Failed;
                notifyHandler(TaskState.Error);
            }
        } else if (transState == TransactionState.PaymentInProcess) {
            Log.i("posBaxi", "IN PAYMENT RESPONSE HANDLING");
            Log.i("posBaxi", "Payment " + amount + " Resp 1: " + args.getResponseCode());
            Log.i("posBaxi", "Payment " + amount + " Resp 2: " + args.getRejectionSource());
            Log.i("posBaxi", "Payment " + amount + " Resp 3: " + args.getRejectionReason());
            // Result 0 completes the payment; clearing terminalReady makes the next task poll
            // until the terminal is ready again.
            if (args.getResult() == 0) {
                //transaction complete
                POSView.terminalReady = false;
                transState = TransactionState.Complete;
                notifyHandler(TaskState.Complete);
            } else {
                //transaction rejected or failed
                Log.i("posBaxi", "Method REJECT code: " + BAXI.getMethodRejectCode());
                // Only reason "1:2" or "1:3" together with source 3 counts as busy; "1:2" from
                // source 1, for example, ends the task.
                if (("1:2".equals(args.getRejectionReason()) || "1:3".equals(args.getRejectionReason())) && args.getRejectionSource() == 3) {
                    //terminal busy, retry the payment later
                    delayedRetry = new TimerTask() {
                        public void run() {
                            // The retry is dropped if the state became Cancelled during the 2 s
                            // wait.
                            if (transState != TransactionState.Cancelled) {
                                transState = TransactionState.TerminalBusy;
                                handleLocalMode(null);
                            }
                        }
                    };
                    try {
                        timer.schedule(delayedRetry, 2000);
                    } catch (IllegalStateException e) {
                        // terminate() cancelled the timer: the payment is not sent again
                    }
                } else {
                    POSView.terminalReady = false;
                    // An earlier Error event turns this failure into state Error, so the reply
                    // carries errorMessage with code 46 instead of the reject reason with code 43.
                    if (errorMessage == null) {
                        transState = TransactionState.Rejected;
                        rejectReason = args.getRejectionReason();
                    } else {
                        Log.i("posBaxi", "onError localMode handler");
                        transState = TransactionState.Error;
                    }
                    notifyHandler(TaskState.Error);
                }
            }
        }
    }

    @Override
    public String getResponseMessage() {
        JSONObject responseParams = new JSONObject();
        String message;
        int errorCode = 0;

        // States without a case, e.g. TerminalBusy, give "Unhandled transaction state:
        // TerminalBusy" with code 99.
        switch (transState) {
            case Connected:
                message = "Connected";
                break;
            case Connecting:
                message = "Connecting";
                break;
            case Disconnected:
                message = "Connecting to terminal failed";
                errorCode = 41;
                break;
            case Failed:
                message = "Transaction failed";
                errorCode = 42;
                break;
            case Rejected:
                if (rejectReason != null)
                    message = "Transaction rejected (" + rejectReason + ")";
                else
                    message = "Transaction rejected";
                errorCode = 43;
                break;
            case InvalidAmount:
                message = "Invalid sum (amount)";
                errorCode = 44;
                break;
            case Cancelled:
                message = "Transaction canceled";
                errorCode = 45;
                break;
            case Complete:
                message = "Success";
                break;
            case PaymentInProcess:
                message = "Processing";
                break;
            case Error:
                message = errorMessage;
                Log.i("posBaxi", "Error state: " + errorMessage);
                errorCode = 46;
                break;
            default:
                message = "Unhandled transaction state: " + transState;
                errorCode = 99;
                break;
        }
        // After a Display or Disconnected event the terminal's own text replaces the state
        // message; after LM, Error or Print the state message stays.
        switch (current) {
            case Display:
            case Disconnected:
                if (displayText != null)
                    message = displayText;
                break;
        }


        // Clearing it means each terminal text is returned in at most one reply.
        displayText = null;

        try {
            responseParams.put("result", getResultText());
            responseParams.put("textResponse", StringUtils.escapeString(message));
            responseParams.put("errorCode", errorCode);
            if (transState != null && transState == TransactionState.Complete) {
                //response details
                responseParams.put("cardIssuerName", localModeArgs.getCardIssuerName());
                responseParams.put("terminalID", localModeArgs.getTerminalID());
                responseParams.put("refNo", localModeArgs.getStanAuth());
                String pan = localModeArgs.getTruncatedPan();
                // Only the last four characters of the truncated card number are sent.
                responseParams.put("cardNumber", pan.substring(pan.length() - 4));
                responseParams.put("terminalSerial", BAXI.getTerminalSerialNumber());
                // In the replacement string the backslash escapes the n, so each newline becomes
                // "/n"; the next line then drops the last character.
                String printText = POSView.currentPaymentPrintText.replaceAll("\n", "/\\n");
                printText = printText.substring(0, printText.length() - 1);
                responseParams.put("terminalSerial", BAXI.getTerminalSerialNumber());
                responseParams.put("receipts", printText);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("posBaxi", "Response: " + message + " Error code: " + errorCode);
        return responseParams.toString();
    }


    @Override
    public void postMessage(JSONObject message) throws JSONException {

        super.postMessage(message);
        // getString throws JSONException for a missing key; fields read before that key keep their
        // new values.
        amount = message.getString("amount");
        transactionType = message.getString("transactionType");
        invoiceNo = message.getString("invoiceNo");
        // Drops the two-character suffix, e.g. "1234/0" gives "1234".
        POSView.lastInvoiceNr = invoiceNo.substring(0, invoiceNo.length() - 2);
    }

    public boolean convertAmountToCents() {
        try {
            // A comma is taken as the decimal point, e.g. "-12,50" gives 12.50, times 100 and made
            // positive, 1250.
            amountInCents = (int) Math.round(Math.abs(Double.parseDouble(amount.replaceAll(",", ".")) * 100.0));
            return true;
        } catch (NumberFormatException e) {
            transState = TransactionState.InvalidAmount;
            return false;
        }
    }

    private boolean processPayment() {
        boolean ok = true;
        TransferAmountArgs tArgs = new TransferAmountArgs();
        tArgs.setOperID("0000");
        // Only "return", in any letter case, is sent as type '1'; any other type is sent as '0'.
        tArgs.setType1(transactionType.equalsIgnoreCase("return") ? '1' : '0');
        tArgs.setAmount1(amountInCents);
        // Only the first amount slot carries money; the second and third are sent as zero.
        tArgs.setType2('0');
        tArgs.setAmount2(0);
        tArgs.setType3('0');
        tArgs.setAmount3(0);
        // The invoice number goes to the terminal with its suffix kept.
        tArgs.setArticleDetails(invoiceNo);
        Log.i("posBaxi", "Sending transaction request: amount - " + amountInCents + ", invoiceNr - " + invoiceNo);
        // A return value of 1 is the only one taken as accepted.
        if (BAXI.transferAmount(tArgs) != 1) ok = false;
        return ok;
    }

    private enum TransactionState {
        Connecting, Connected, ConnectionFailed, PaymentInProcess,
        Finished, Fail, Disconnected, Rejected, Complete, Failed, Cancelled, InvalidAmount, TerminalBusy, CancellingTerminal, Error
    }

    private class BaxiHandler extends Handler {
        /**
         * When the task behind this reference is gone, messages are logged and ignored.
         */
        private final WeakReference<PaymentTask> mTask;

        public BaxiHandler(PaymentTask task) {
            mTask = new WeakReference<PaymentTask>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            PaymentTask task = mTask.get();
            if (task != null) {
                Bundle data = msg.getData();
                CurrentListener event = (CurrentListener) data.getSerializable("listener");
                // Every event overwrites displayText before the switch, including LM and Print
                // events.
                displayText = data.getString("message");

                switch (event) {
                    case Display:
                        Log.i("posBaxi", "Display on POS: " + displayText);
                        current = CurrentListener.Display;
                        // Because current is now Display, the reply built for this notification
                        // shows the terminal text.
                        notifyHandler(TaskState.InProgress);
                        break;
                    case LM:
                        current = CurrentListener.LM;
                        Log.i("posBaxi", "onLocalMode fired: " + POSView.terminalReady);
                        LocalModeEventArgs lmargs = (LocalModeEventArgs) data.getSerializable("localModeArgs");
                        Log.i("posBaxi", "I HAVE ARGS: " + lmargs);
                        // LM events without local-mode args change current but start no payment
                        // step.
                        if (lmargs != null) {
                            Log.i("posBaxi", "I NEED TO FIRE");
                            handleLocalMode(lmargs);
                        }
                        break;
                    case Error:
                        // Only stored here; it takes effect when the next failed local-mode result
                        // arrives.
                        errorMessage = displayText;
                        Log.i("posBaxi", "onError fired: " + displayText);
                        break;
                    case Disconnected:
                        Log.i("posBaxi", "BAXI connection dropped");
                        current = CurrentListener.Disconnected;
                        notifyHandler(TaskState.Error);
                        break;
                    case Print:
                        // The first event of each pair only flips the flag; the second stores its
                        // text.
                        if (!isCustomerReceipt) {
                            isCustomerReceipt = !isCustomerReceipt;
                        } else {
                            // Suffix "/0" starts the receipt text afresh; any other suffix appends
                            // to it after "<br>".
                            if (invoiceNo.substring(invoiceNo.length() - 2).equals("/0"))
                                POSView.onPrintTextString = displayText;
                             else
                                POSView.onPrintTextString = POSView.onPrintTextString + "<br>" + displayText;

                            isCustomerReceipt = !isCustomerReceipt;
                        }

                        // Each print event, first or second of a pair, replaces the receipt text
                        // that getResponseMessage sends on completion.
                        POSView.currentPaymentPrintText = displayText;
                        break;
                }
            } else {
                Log.d("posBaxi", "Payment task has been killed, but handler called");
            }
        }
    }
}
