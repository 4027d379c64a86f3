package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

import com.talnerix.pointofsale.posBaxiIris.POSView;
import com.talnerix.pointofsale.posBaxiIris.printers.MyPrintManager;
import com.talnerix.pointofsale.posBaxiIris.tasks.components.PrintWebViewAbstract;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders the receipt HTML in a web view, then prints it. For "cloud-print" it goes through the
 * Android print framework; for other types it draws to a bitmap and sends that to MyPrintManager.
 * run() loads the page, onPrintReady moves the task to beforeComplete, and onBeforeComplete does
 * the printing.
 */
public class PrintJobTask extends Task {

	private PrintWebView printView;
	private String receiptURL, receiptHTML, receiptCloudPrintTitle, finalReceipt;
	private Bitmap receipt_bmp;
	private MyPrintManager.PrinterStatus printerStatus;
	private PrintJob printJob;
	private String portName, printerType, portSettings, resultHTML;
	private boolean printDuplicate;
	private int scale;

	public PrintJobTask(Activity activity, Handler handler) {
		super(activity, handler);
	}

	@Override
	public void postMessage(JSONObject message) throws JSONException {
		super.postMessage(message);
		
		// These three keys are required: getString throws JSONException when a key is missing, so
		// postMessage fails before reading the optional keys.
		portName = this.message.getString("portName");
		printerType = this.message.getString("printerType");
		portSettings = this.message.getString("portSettings");
		
		if (this.message.has("receiptURL"))
			receiptURL = this.message.getString("receiptURL");
		
		if (this.message.has("receiptHTML"))
			receiptHTML = this.message.getString("receiptHTML");
		
		if (this.message.has("receiptCloudPrintTitle")) {
			receiptCloudPrintTitle = this.message.getString("receiptCloudPrintTitle");
			// The extra print text is appended to this receipt, so it is dropped when the title
			// does not carry the last invoice number.
			if (!POSView.onPrintTextString.equals("") && !receiptCloudPrintTitle.contains(POSView.lastInvoiceNr)) {
				POSView.onPrintTextString = ""; // invoice not matched with cloud print, possibly old data etc.
			}
		}
			
		if (this.message.has("printDuplicate")) {
			try {
				// Accepts a boolean or 1/0. Any other integer means false, and a non-numeric value
				// makes getInt throw.
				printDuplicate = this.message.getBoolean("printDuplicate");
			} catch (JSONException e) {
				// in case it is in 1 or 0 format for some reason
				printDuplicate = this.message.getInt("printDuplicate") == 1;
			}
		}
	}

	@Override
	protected void beforeRun() {
		
	}
	
	public void run() {
		// The receipt URL is fetched here, on the worker's thread, so the UI thread is not held
		// while it waits. A fetch that failed or timed out ends the task as an error.
		if (receiptURL != null) {
			receiptHTML = getHTMLFromURL(receiptURL);
			if (receiptHTML == null) {
				notifyHandler(TaskState.Error);
				return;
			}
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int receipt_width=294, viewport_width=576;
				// Defaults are scale 190, receipt width 294 and viewport 576. Portable and mPOP
				// Bluetooth printers use 160, 230 and 408. Cloud print passes 0 for both widths.
				scale = 190;
				
				if (printerType.contains("bluetooth-portable") || printerType.contains("bluetooth-mpop")) {
					scale = 160;
					receipt_width = 230;
					viewport_width = 408;			
				}
				
				if (printerType.equalsIgnoreCase("cloud-print")) 
					printView = new PrintWebView(getActivity(), scale, 0, 0);
				else
					printView = new PrintWebView(getActivity(), scale, receipt_width, viewport_width);
					
				
				
				if ((receiptURL != null) || (receiptHTML != null)) {
					// add print text to receipt
					String convertedPrintText = "<pre>" + POSView.onPrintTextString.replaceAll("\n", "<br>") + "</pre>";
					
					// TEXT printing
					int lastIndex = receiptHTML.lastIndexOf("</body>"); // find position of last end-body tag
					// Each message builds its own page; without a closing body tag the print text
					// goes at the end.
					finalReceipt = receiptHTML + convertedPrintText;
					if (lastIndex > -1) {
						finalReceipt = receiptHTML.substring(0,lastIndex); // get from start till the last </body> position
						finalReceipt += convertedPrintText; // add the converted print text
						finalReceipt += receiptHTML.substring(lastIndex, receiptHTML.length()); // add last part of the receipt (end-body etc.)
					}

					// Cleared so this message's receipt is not reused when a later message omits
					// both keys.
					receiptHTML = null;
					receiptURL = null;

					if (finalReceipt != null)
						printView.loadHtml(finalReceipt);
				} else { // no receipt to print: nothing would load and the task would never end
					notifyHandler(TaskState.Error);
				}
			}
		});
	}
	
	/**
	 * Blocks the calling thread, here the worker's thread, for up to 15 s. It returns null on
	 * fetch failure or timeout, and the exception text if interrupted. Lines are joined without
	 * separators because readLine strips them.
	 */
	private String getHTMLFromURL(final String _url) {
		resultHTML = null;
		
		Thread t = new Thread() {
			public void run() {
				URL url;
				StringBuffer sb = new StringBuffer();
				HttpURLConnection urlConnection = null;
				
				try {
					url = new URL(_url);
					urlConnection = (HttpURLConnection) url.openConnection();

					InputStream is = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader br = new BufferedReader(new InputStreamReader(is));

					String inputLine;
					while ((inputLine = br.readLine()) != null) {
						sb.append(inputLine);
					}
					resultHTML = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		};
		
		t.start(); // start the thread

		try {
			t.join (15000); // wait till the thread ends (max wait time 15s)
		} catch (InterruptedException e) {
			resultHTML = e.getMessage(); 
		}

		return resultHTML; // return the data from the thread
	}

	private void createWebPrintJob() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PrintManager printManager = (PrintManager) PrintJobTask.this
						.getActivity()
						.getSystemService(Context.PRINT_SERVICE);

				String jobName = "TALNERIX Receipt - " + new Date();
				if (receiptCloudPrintTitle !=null)
					jobName = receiptCloudPrintTitle;
				
				PrintDocumentAdapter printAdapter;
				
				// The named createPrintDocumentAdapter overload exists only from API 21.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					printAdapter = printView.createPrintDocumentAdapter();
				} else {
					printAdapter = printView.createPrintDocumentAdapter(jobName);
				}
				
				PrintJobTask.this.printJob = printManager.print (jobName, printAdapter, new PrintAttributes.Builder().build());

				new Thread() {
					@Override
					public void run() {
						super.run();

						// Polls every 100 ms. Complete is reported for a cancelled job as well as
						// a queued, blocked or completed one; a failed job reports Error.
						boolean jobDone = false;
						while (jobDone == false) {
							// wait till the document is queued, cancelled, completed, blocked or failed
							if (PrintJobTask.this.printJob.isQueued()
									|| PrintJobTask.this.printJob.isCancelled()
									|| PrintJobTask.this.printJob.isCompleted()
									|| PrintJobTask.this.printJob.isBlocked()
									|| PrintJobTask.this.printJob.isFailed())
								jobDone = true;
							else
								try {
									Log.i("posBaxi", "Waiting for document to be queued, cancelled or completed");
									sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}

						PrintJobTask.this.notifyHandler(PrintJobTask.this.printJob.isFailed() ? TaskState.Error : TaskState.Complete);
					}
				}.start();
			}
		});
	}

	@Override
	protected void onBeforeComplete() {
		// Nothing is printed, and no state is reported, while the activity is finishing.
		if (!getActivity().isFinishing()) {
			Log.i("posBaxi", "Begin printing");
			if (printerType.equalsIgnoreCase("cloud-print")) {
				createWebPrintJob();
			} else {
				// draw the view on the canvas
				Log.i("posBaxi", "printview dimen: " + printView.getWidth() + " x " + printView.getHeight());
				Log.i("posBaxi", "printview measure dimen: " + printView.getMeasuredWidth() + " x " + printView.getMeasuredHeight());
				
				// The bitmap takes the view's measured size. RGB_565 uses 2 bytes per pixel, so a
				// 576 x 2000 view needs 2,304,000 bytes.
				receipt_bmp = Bitmap.createBitmap(printView.getMeasuredWidth(), 
						printView.getMeasuredHeight(), Bitmap.Config.RGB_565);
				printView.draw(new Canvas(receipt_bmp));
				
				Log.i("posBaxi", "Original receipt size in bytes: " + receipt_bmp.getByteCount());	
				Log.i("posBaxi", "receipt dimen: " + receipt_bmp.getWidth() + " x " + receipt_bmp.getHeight());

				printerStatus = MyPrintManager.printReceipt(getActivity(),
						portName, portSettings, printerType, receipt_bmp);
				// The duplicate is attempted only after the first print succeeded. Its status
				// replaces printerStatus, but Complete is still sent.
				if (printerStatus == MyPrintManager.PrinterStatus.ONLINE) {
					if (printDuplicate) {
						printerStatus =  MyPrintManager.printReceipt(getActivity(), portName, portSettings, printerType, receipt_bmp);
					}

					notifyHandler(TaskState.Complete);
				} else { // print failed
					notifyHandler(TaskState.Error);
				}

			}
		}
	}

	@Override
	protected void onFinish(TaskState result) {
		// just in case bitmap didn't get picked up by gc
		if (receipt_bmp != null)
			receipt_bmp = null;

		// WebView calls must run on the UI thread. Loading is stopped before the view is
		// destroyed.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (printView != null) {
					printView.stopLoading();
					printView.removeAllViews();
					printView.destroy();
				}
				printView = null;
			}
		});
	}
	
	private class PrintWebView extends PrintWebViewAbstract {

		public PrintWebView(Context context, int scale, int receipt_width, int viewport) {
			super(context, scale, receipt_width, viewport);
		}

		@Override
		public void onPrintReady() {
			notifyHandler(TaskState.beforeComplete);
		}

		@Override
		public void onPrintError() {
			notifyHandler(TaskState.Error);
		}
	}

	@Override
	public String getResponseMessage() {
		JSONObject json = new JSONObject();
		String textResponse = "Document printed";
		int errorCode = 0;

		// A null status, left when MyPrintManager was never called (cloud print or a page that did
		// not load), is no printer fault: the task state decides, and Error gives code 15.
		if (printerStatus != null && printerStatus != MyPrintManager.PrinterStatus.ONLINE) {
			if (printerStatus == MyPrintManager.PrinterStatus.OFFLINE) {
				textResponse = "Printer is offline";
				errorCode = 11;
			}
			else if (printerStatus == MyPrintManager.PrinterStatus.OUT_OF_PAPER) {
				textResponse = "Printer is out of paper";
				errorCode = 12;
			}
			else if (printerStatus == MyPrintManager.PrinterStatus.COVER_OPEN) {
				textResponse = "Printer cover is open";
				errorCode = 13;
			}
			else { // other, unknown generic error
				textResponse = "Printer generic error";
				errorCode = 14;
			}
		} else {
			// printerStatus == online or none
			if (taskState == TaskState.Error) {
				textResponse = "Failed to load document URL";
				errorCode = 15;
			}
		}

		try {
			json.put("result", getResultText());
			json.put("textResponse", textResponse);
			json.put("errorCode", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	protected boolean requiresBluetooth() {
		if (printerType.contains("bluetooth"))
			return true;
		return false;
	}

}
