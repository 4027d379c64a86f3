/*
 * Sends receipt text to a BAXI payment terminal for printing and reports the outcome as JSON. The
 * constructor registers a handler with the shared BAXI event listener; run then checks the
 * connection and either prints at once, when POSView.terminalReady is already set, or polls that
 * flag every 2 s on a Timer. handleLocalMode turns the posted PrintMessage into the terminal's
 * print JSON, sends it and clears terminalReady. beforeRun must come before run and terminate,
 * because both use the Timer it creates; onFinish unregisters the handler and cancels that Timer.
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
import eu.quamera.baxi.client.SendJsonArgs;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobTerminalTask extends Task {
	
	public static BaxiCtrl BAXI;
	private Handler BAXIHANDLER;
	private LocalModeEventArgs localModeArgs;
	private Timer timer;

	private String errorMessage = null;
	private String printMessage;

	private TransactionState transState;
	private enum TransactionState {
		Connecting, 
		Connected, 
		ConnectionFailed, 
		TerminalPrintInProcess,
		Finished,
		Fail,	
		Disconnected, // from POS itself
		Rejected, // field not relevant with print job
		Complete, // for our own purposes
		Failed, // for our own purposes
		Cancelled, // for our own purposes
		InvalidAmount, 
		TerminalBusy, 
		CancellingTerminal, 
		Error // for our own purposes
	}
	
	/**
	 * Starts as Display, so getResponseMessage lets a received displayText replace the state text
	 * until an LM message changes this.
	 */
	private CurrentListener current = CurrentListener.Display;
	private String rejectReason;
	private String displayText;
	private TimerTask delayedRun;
	private TimerTask delayedRetry;
	
	public PrintJobTerminalTask(Activity activity, Handler handler) {
		super(activity, handler);
		
		BAXI = POSView.getBaxiInstance(activity); // grab the static instance
		BAXIHANDLER = new BaxiHandler(this);
		POSView.getBaxiEventListener().addHandler(BAXIHANDLER);
	}
	
	@Override
	protected void beforeRun() {
		timer = new Timer();
	}
	
	@Override
	public void run() {
		// Setting Connected selects the branch of handleLocalMode that ignores its argument, which
		// is why null can be passed below.
		if (BAXI.isOpen()) { 
			transState = TransactionState.Connected;
			if (POSView.terminalReady == true)
				handleLocalMode(null);
			else
				runCommand();
		}
		else {
			transState = TransactionState.Disconnected;
			notifyHandler(TaskState.Error);
		}
	}
	
	private void runCommand() {
		// Each retry schedules a fresh one-shot task 2 s out on the same Timer, so the chain ends
		// once terminate or onFinish cancels the Timer; when the flag is set, the print runs on
		// the Timer's thread.
		delayedRun = new TimerTask() {

			@Override
			public void run() {
				if (POSView.terminalReady) {
					// simulate an incoming LM msg from BAXI
					handleLocalMode(null);
				}
				else
					runCommand(); // not ready yet, run this function again
			}
		};
		timer.schedule(delayedRun, 2000);
	}
	
	@Override
	protected void onBeforeComplete() {
		
	}

	@Override
	protected void onFinish(TaskState result) {
		POSView.getBaxiEventListener().removeHandler();
		BAXIHANDLER = null; // destroy BAXI handler
		timer.cancel();
	}
	
	@Override
	protected boolean requiresBluetooth() {
		return true;
	}
	
	@Override
	public void terminate() {
		// Cancelling first stops any further poll from starting a print after the cancel is sent.
		timer.cancel();
		
		// send cancel msg to the terminal
		AdministrationArgs args = new AdministrationArgs();
		args.AdmCode = 12594; // send cancel to BAXI
		args.OperID = "0000";
		BAXI.administration(args);

		// getResponseMessage then reports "Transaction canceled" with error code 45.
		transState= TransactionState.Cancelled;
		
		super.terminate();
	}

	/**
	 * internal event handlers
	 * 
	 */
	private class BaxiHandler extends Handler {
		/**
		 * Messages are handled only while the task referenced here is still reachable; the
		 * displayText, current and errorMessage fields written below belong to the enclosing task.
		 */
		private final WeakReference<PrintJobTerminalTask> mTask;
		
		public BaxiHandler(PrintJobTerminalTask task) {
			mTask = new WeakReference<PrintJobTerminalTask>(task);
		}
		
		@Override
	    public void handleMessage(Message msg) {

			PrintJobTerminalTask task = mTask.get();
			if (task != null) {
				Bundle dataBundle = msg.getData();
				CurrentListener listener = (CurrentListener) dataBundle.getSerializable("listener");
				displayText = dataBundle.getString("message"); // text on display etc. just grab it, if it is in Bundle
				
				switch (listener) {
				case Display:
					Log.i("posBaxi", "Display on POS: " + displayText);
					current = CurrentListener.Display;
					
					notifyHandler(TaskState.InProgress);
					break;
				case LM:
					current = CurrentListener.LM;
					Log.i("posBaxi", "LM printing task fired: ");
					// While transState is Connected the arguments are ignored, so this event
					// simply triggers the print.
					handleLocalMode((LocalModeEventArgs) dataBundle.getSerializable("localModeArgs"));
					break;
				case Error:
					// errors are only recorded here, the task is not failed
					errorMessage = displayText;
					Log.i("posBaxi", "onError fired: " + displayText);
					break;
				case Disconnected:
					Log.i("posBaxi", "BAXI connection dropped");
					current = CurrentListener.Disconnected;
					
					notifyHandler(TaskState.Error);
					break;
				default:
					break;
				}
			}
	    }
	}
	
	private void handleLocalMode(LocalModeEventArgs args) {
		// Only the Connecting branch reads args: a result of 1 counts as connected, any other
		// result fails with Disconnected (code 41). States other than Connecting and Connected do
		// nothing here.
		if (transState == TransactionState.Connecting) {
			
			if (args.getResult() == 1) {
				Log.i("POS2020", "Terminal successfully connected");
				
				// connection established, send the rest of the data
				transState = TransactionState.Connected;
				
				notifyHandler(TaskState.InProgress);
				POSView.terminalReady = false; // reset ready status
				
				printOnTerminal(getJsonPrintMsg(printMessage));
				
				transState = TransactionState.Complete;
				notifyHandler(TaskState.Complete);
			}
			else {// error or not authorized
				POSView.terminalReady = false; // reset ready status
				transState = TransactionState.Disconnected;
				notifyHandler(TaskState.Error);
			}
		}
		else if (transState == TransactionState.Connected) {
			printOnTerminal(getJsonPrintMsg(printMessage));
			POSView.terminalReady = false; // reset ready status
			transState = TransactionState.Complete;
			notifyHandler(TaskState.Complete);
		}
	}
	
	private String getJsonPrintMsg(String inputString){

		JSONObject jsonPrintMsg = new JSONObject();
		JSONArray rows            = new JSONArray();
		JSONObject printMsg = new JSONObject();
		
		JSONObject jo, row;
		try {
			printMsg.put("ver", "1.0");
			// rows is attached before it is filled; org.json keeps the array object itself, so
			// rows added in the loop still appear in the output.
			printMsg.put("rows", rows);
			
			// Example: [{"line":"Total 10"},{"img":"x"}] gives
			// {"printmsg":{"ver":"1.0","rows":[{"type":"txt","data":"Total 10"}]}}. If parsing
			// fails at any point, printmsg is never added and "{}" is returned.
			JSONArray sourceJson = new JSONArray(inputString);
			for (int i = 0; i < sourceJson.length(); i++) {
				jo = sourceJson.getJSONObject(i);
				
				// only text lines are forwarded to the terminal
				row = new JSONObject();
				if (jo.has("line")) {
					row.put("type", "txt");
					row.put("data", jo.get("line"));
					rows.put(row);
				}
			}
			jsonPrintMsg.put("printmsg", printMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonPrintMsg.toString();
	}
	
	@Override
	public String getResponseMessage() {
		
		JSONObject json = new JSONObject();
		int errorCode = 0;
		
		String textResponse;
		// Finished, Fail, InvalidAmount, TerminalBusy and CancellingTerminal fall to the default
		// and give code 99; Error reports errorMessage, which stays null if no error event
		// arrived.
		switch (transState) {		
		case Connecting:
			textResponse = "Connecting";
		break;
		case Connected:
			textResponse = "Connected";
		break;
		case TerminalPrintInProcess:
			textResponse = "Processing";
		break;
		case Complete:
			textResponse = "Success";
		break;
		case Failed:
			textResponse = "Transaction failed";
			errorCode = 42;
		break;
		case Disconnected:
			textResponse = "Connecting to terminal failed";
			errorCode = 41;
		break;
		case Rejected:
			if (rejectReason != null)
				textResponse = "Transaction rejected (" + rejectReason + ")";
			else
				textResponse = "Transaction rejected";
			errorCode = 43;
		break;
		case Cancelled:
			textResponse = "Transaction canceled";
			errorCode = 45;
		break;
		case Error:
			textResponse = errorMessage;
			Log.i("posBaxi", "Error state: " + errorMessage);
			errorCode = 46;
		break;
		default:
			textResponse = "Unhandled transaction state: " + transState;
			errorCode = 99; // default error code
		break;
		}
		
		// Only the text is replaced, not the code: a Disconnected state with displayed text keeps
		// error code 41 but reports that text.
		switch (current) {
		case Display:
			if (displayText != null)
				textResponse = displayText;
		break;
		case Disconnected:
			if (displayText != null)
				textResponse = displayText;
		break;
		}

		// reset display text so it is not reported again
		displayText = null;
		
		try {
			json.put("result", getResultText());
			json.put("textResponse", StringUtils.escapeString(textResponse));
			json.put("errorCode", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	@Override
	public void postMessage(JSONObject message) throws JSONException {
		super.postMessage(message);
		
		// Without this key printMessage stays null, and that null is what getJsonPrintMsg
		// receives.
		if (message.has("PrintMessage"))
			this.printMessage = message.getString("PrintMessage");
	}
	
	private void printOnTerminal(String jsonPrintMsg) {
		SendJsonArgs args = new SendJsonArgs(jsonPrintMsg); 
		BAXI.sendJson(args);
	}
	
}
