/*
 * Hosts a full-screen WebView that runs the point-of-sale web app and links it to native hardware.
 * The page calls the "Android" JavaScript interface, whose _invokeHandler maps a method name to a
 * Task class registered in onCreate and runs it on the shared WorkerQueue. Tasks report back
 * through the static MyHandler, which passes each callback id and response to
 * AppBridge._dispatchMessage in the page, while scanned barcodes arrive from the StarIoExtManager
 * listener as AppBridge.trigger calls. onResume creates the static BaxiCtrl controller once and
 * opens it on the first paired Ingenico reader; onDestroy closes and clears it.
 */
package com.talnerix.pointofsale.posBaxiIris;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnerix.pointofsale.posBaxiIris.R;
import com.talnerix.pointofsale.posBaxiIris.integrations.baxi.listeners.BaxiEventListener;
import com.talnerix.pointofsale.posBaxiIris.tasks.DiscoverBluetoothDevices;
import com.talnerix.pointofsale.posBaxiIris.tasks.EndOfDayTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.GetLastTransactionTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.OpenCashDrawerTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.PairBTDevice;
import com.talnerix.pointofsale.posBaxiIris.tasks.PairedBluetoothDevicesTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.PaymentTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.PrintJobTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.PrintJobTerminalTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.Task;
import com.talnerix.pointofsale.posBaxiIris.tasks.TaskResolver;
import com.talnerix.pointofsale.posBaxiIris.tasks.UnPairBTDevice;
import com.talnerix.pointofsale.posBaxiIris.tasks.enableBarcodeScannerMPOP;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManager;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManagerListener;

import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.pcl.PCLDevice;
import eu.quamera.baxi.pcl.PCLReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@SuppressLint("SetJavaScriptEnabled")
public class POSView extends Activity {
	/**
	 * Request code sent with the storage permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Static so tasks can reach the controller through getBaxiInstance; onResume creates it when
	 * null and onDestroy sets it back to null.
	 */
	private static BaxiCtrl baxiInstance;
	private static BaxiEventListener baxiEventListener;
	/**
	 * Static so MyHandler and the barcode listener can evaluate JavaScript without holding the
	 * activity; each onCreate assigns it the newly inflated view.
	 */
	private static WebView webview = null;
	private static WorkerQueue worker;
	public static Handler handler;
	/**
	 * Minimum logical height, in density-independent pixels, that setupWebViewScale fits the page
	 * into on tablets.
	 */
	private static int MIN_SCREEN_HEIGHT = 768;
	public static StarIoExtManager mStarIoExtManager;
	public static String onPrintTextString = "";
    public static String currentPaymentPrintText = "";
    public static String lastInvoiceNr = "";
	public static boolean terminalReady = false;
	/**
	 * Set to true by enableBarcodeScanner once its connect attempt finishes; onResume reconnects
	 * the scanner only when it is true, because onPause always disconnects it.
	 */
	private boolean barcodeScannerWasConnected = false;
	private static Handler BAXIHANDLER;
	private boolean endOfDayDone = false;
	/**
	 * The activity argument is not used; returns whatever onResume last built, or null after
	 * onDestroy.
	 */
	public static BaxiCtrl getBaxiInstance(Activity activity) {
		return baxiInstance;
	}

	public static BaxiEventListener getBaxiEventListener() {
		return baxiEventListener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logging starts at once only if write access is already held; otherwise it starts from
		// onRequestPermissionsResult when the user grants it.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

		}
		else{
			startLogging();
		}
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// A new handler and worker queue are made on each onCreate; tasks receive this handler
		// when _invokeHandler creates them.
		handler = new MyHandler(this);
		worker = new WorkerQueue();
		Log.i("posBaxi", "OS version: " + Build.VERSION.RELEASE);
		Log.i("posBaxi", "SDK version: " + Build.VERSION.SDK_INT);
		// Maps each methodName string the page sends to a Task class; _invokeHandler resolves
		// names only through this table, so a new bridge command needs an entry here.
		TaskResolver.addTaskMap("printReceipt", PrintJobTask.class);
		TaskResolver.addTaskMap("printReceiptOnTerminal", PrintJobTerminalTask.class);
		TaskResolver.addTaskMap("openDrawer", OpenCashDrawerTask.class);
		TaskResolver.addTaskMap("getPairedBTDevices", PairedBluetoothDevicesTask.class);
		TaskResolver.addTaskMap("getUnpairedBTDevices", DiscoverBluetoothDevices.class);
		TaskResolver.addTaskMap("pairBTDevice", PairBTDevice.class);
		TaskResolver.addTaskMap("unpairBTDevice", UnPairBTDevice.class);
		TaskResolver.addTaskMap("payment", PaymentTask.class);
		TaskResolver.addTaskMap("enableBarcodeScannerMPOP", enableBarcodeScannerMPOP.class);
		TaskResolver.addTaskMap("endOfDay", EndOfDayTask.class);
		TaskResolver.addTaskMap("lastTransactionResult", GetLastTransactionTask.class);
		// Barcode-reader-only manager on a Bluetooth port with a 10000 timeout; it is only
		// connected later, by enableBarcodeScanner.
		mStarIoExtManager = new StarIoExtManager(StarIoExtManager.Type.OnlyBarcodeReader, "BT:",
				"", 10000, this);
		mStarIoExtManager.setListener(mStarIoExtManagerListener);
		setContentView(R.layout.main);
		// WebView should only be switched debugging on if explicitly enabled
		// We have no possibility to know WebView debugging status in prod so explicitly disable it
		WebView.setWebContentsDebuggingEnabled(false);
		webview = (WebView) findViewById(R.id.webview);
		WebSettings settings = webview.getSettings();
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(false);
		settings.setDatabaseEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		webview.setWebChromeClient(new AppWebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
										   SslError error) {
				// The dialog's only button finishes the activity, so a certificate error ends the
				// session once the user dismisses it.
				displaySSLErrorDialog(error);
				super.onReceivedSslError(view, handler, error);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After every page load, window.AppWrapper is defined with the app version,
				// platform, OS release and package name, and only then is the bridge script from
				// assets evaluated.
				JSONObject appWrapper = new JSONObject();
				PackageManager manager = getPackageManager();
				PackageInfo info = null;
				try {
					info = manager.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				// Stays empty if the package info cannot be read, so the page still gets a version
				// field.
				String version = "";
				if (info != null) {
					version = info.versionName;
				}
				try {
					appWrapper.put("version", version);
					appWrapper.put("platform", "Android");
					appWrapper.put("platformVersion", Build.VERSION.RELEASE);
					appWrapper.put("bundleID", getPackageName());
				} catch (JSONException e) {
				}
				POSView.webview.evaluateJavascript("window.AppWrapper = " + appWrapper.toString() + ";", null);
				POSView.webview.evaluateJavascript(getWebViewBridgeJS(), null);
			}
		});
		// Exposes WebAppInterface to the page as window.Android.
		webview.addJavascriptInterface(new WebAppInterface(this), "Android");
		setupWebViewScale(webview);
		// On a fresh start the local server is probed and the local URL loaded if it answers,
		// otherwise the remote URL; on recreation the history saved in onSaveInstanceState is
		// restored instead.
		if (savedInstanceState == null) {
			detectNetworkEnvironment(new Runnable<Boolean>() {
				@Override
				public void run(Boolean isTalnerixLocalAvailable) {
					Log.i("posBaxi", "POS.LOCAL: "
							+ (isTalnerixLocalAvailable ? "YES" : "NO"));
					POSView.webview.loadUrl(getString(isTalnerixLocalAvailable ? R.string.talnerix_local_appURL : R.string.appURL));
				}
			});
		} else {
			Log.i("posBaxi", "Restoring webview");
			webview.restoreState(savedInstanceState);
		}
	}

	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	/**
	 * Creates the log folder if needed, deletes old files anywhere below it, then clears the
	 * logcat buffers and starts a logcat process that keeps writing to a new file after exec
	 * returns.
	 */
	public void startLogging(){
		if (isExternalStorageWritable()){
			File sd = Environment.getExternalStorageDirectory();
			File outputDir = new File(sd.getPath() + "/Android/data/com.talnerix.pointofsale.posBaxiIris/files/PosLogs");
			if (!outputDir.exists()){
				outputDir.mkdirs();
			}
			ArrayList<File> logArrayFiles = getAllFilesInDir(outputDir);
			if (logArrayFiles != null) {
				Calendar now = Calendar.getInstance();
				// Cutoff is four days before now: run at noon on day 10, any file last modified
				// before noon on day 6 is deleted.
				now.add(Calendar.DAY_OF_YEAR, -4);
				Date dateNow = now.getTime();
				for (int i = 0; i < logArrayFiles.size(); i++) {
					File file = logArrayFiles.get(i);
					Date lastModified = new Date(file.lastModified());
					if (lastModified.before(dateNow)) {
						file.delete();
					}
				}
			}
			Date currentDate = new Date();
			DateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH_mm");
			String formattedCurrentDate = df.format(currentDate);
			// The name carries the date, hour and minute, so two starts within the same minute
			// produce the same file name.
			File logFile = new File(outputDir, "logcat" + formattedCurrentDate + ".txt");
			try {
				Runtime.getRuntime().exec("logcat -b all -c");
				Runtime.getRuntime().exec("logcat -f " + logFile + " *:S posBaxi:I *:E");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (isExternalStorageReadable()) {
			Log.i("posBaxi", "External storage read only");
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			Log.i("posBaxi", "No access");
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the first result is checked because exactly one permission is requested with
			// this code.
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i("posBaxi", "permission granted");
					startLogging();

				} else {
					Log.i("posBaxi", "permission denied");
				}

			}
		}
	}
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the tree depth-first with an explicit stack and returns every non-directory file at
	 * any depth; a null dir gives null, and folders that cannot be listed are skipped.
	 */
	public static ArrayList<File> getAllFilesInDir(File dir) {
		if (dir == null)
			return null;
		ArrayList<File> files = new ArrayList<File>();
		Stack<File> dirlist = new Stack<>();
		dirlist.clear();
		dirlist.push(dir);
		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();
			File[] fileList = dirCurrent.listFiles();
			// null when the folder cannot be listed (not a folder, or no access)
			if (fileList == null)
				continue;
			for (File f: fileList) {
				if (f.isDirectory())
					dirlist.push(f);
				else
					files.add(f);
			}
		}
		return files;
	}

	private void displaySSLErrorDialog(SslError error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title appends the common name of the certificate issuer to the localized text.
		builder.setTitle(getString(R.string.ssl_not_trusted_title) + " - " + error.getCertificate().getIssuedBy().getCName())
				.setMessage(R.string.ssl_not_trusted_message)
				.setPositiveButton(R.string.ssl_not_trusted_btn_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// close app
						POSView.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * If running on tablet, scale webview so full height is always visible
	 * @param view WebView to set scaling
	 */
	private void setupWebViewScale(WebView view) {
		// Example: 1200 px high at density 2 is 600 dp; 768 / 600 = 1.28, floor(128) − 1 = 127, so
		// the initial scale is 127 percent. Screens at least 768 dp high, and phones, keep the
		// default scale.
		if (getResources().getBoolean(R.bool.isTablet)) {
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float actualAvailableHeight = metrics.heightPixels / metrics.density;
			if (actualAvailableHeight < MIN_SCREEN_HEIGHT) {
				float inverseScale = ((float) MIN_SCREEN_HEIGHT) / actualAvailableHeight;
				int scale = ((int) Math.floor(inverseScale * 100)) - 1;
				view.setInitialScale(scale);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (barcodeScannerWasConnected) {
			// Runs the reconnect with an empty callback, so the result is ignored.
			enableBarcodeScanner(new Runnable<Boolean>() {
				@Override
				public void run(Boolean result) {
				}
			});
		}

		// Because the controller is static, it is configured once and survives activity recreation
		// until onDestroy clears it.
		if (baxiInstance == null) {
			this.baxiInstance = new BaxiCtrl(this);
			this.baxiInstance.setHostIpAddress("203.0.113.10");
			this.baxiInstance.setTraceLevel(4);
			this.baxiInstance.setPrinterWidth(0);
			this.baxiInstance.setAlwaysUseTotalAmountInExtendedLM(1);
			this.baxiInstance.setPowerCycleCheck(0);
			this.baxiInstance.setTerminalReady(1);
			this.baxiInstance.setVendorInfoExtended("ERP;IRIS;1.1.1;VENDOR_ID;");
			this.baxiInstance.setSerialDriver("ingenico");
			this.baxiEventListener = new BaxiEventListener();
			this.baxiInstance.addBaxiCtrlEventListener(this.baxiEventListener);
		}
		// Uses the first paired Ingenico reader as the current reader and opens the controller;
		// open() returning 1 means success. With no paired reader nothing is opened, and the next
		// onResume tries again.
		if (!this.baxiInstance.isOpen()) {
			PCLReader pclReader = new PCLReader(this);
			BluetoothDevice bd = null;
			if (this.baxiInstance.getSerialDriver().equalsIgnoreCase("ingenico")) {
				List<PCLDevice> devices = pclReader.getPairedReaders();
				if (devices != null && !devices.isEmpty()) {
					bd = devices.get(0).getDevice();
				}
				if (bd != null) {
					Log.i("posBaxi", "Opening Terminal " + bd.getName());
					if (pclReader.setCurrentReader(bd.getAddress())) {
						if (this.baxiInstance.open() == 1) {
							Log.i("posBaxi", "Baxi connected successfully");
						} else {
							Log.i("posBaxi", "Could not open BAXI connection");
							if (baxiInstance.getMethodRejectCode() == 7102) {
							}
						}
					}
				}
			}
		} else {
			Log.i("posBaxi", "Baxi is already open");
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Each pause drops the scanner connection; onResume restores it if a connection was made
		// earlier.
		mStarIoExtManager.disconnect();
		Log.i("posBaxi", "ON PAUSE TRIGGERED");
	}

	/**
	 * Reads the whole asset in one call sized by available(); returns an empty string if the asset
	 * cannot be opened.
	 */
	private String getWebViewBridgeJS() {
		AssetManager as = getAssets();
		String js = "";
		try {
			InputStream is = as.open("WebViewBridge.js");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			js = new String(buffer);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return js;
	}

	@Override
	public void onBackPressed() {
		Log.i("posBaxi", "ON BACK TRIGGERED");
		// Stops every queued or running task before the activity finishes.
		worker.terminateAll();
		finish();
	}

	@Override
	public void onDestroy() {
		Log.i("posBaxi", "ON DESTROY TIGGERED");
		super.onDestroy();
		// The listener is detached before closing, and both statics are nulled so the next
		// onResume builds a fresh controller.
		if (baxiInstance != null) {
			baxiInstance.removeBaxiCtrlEventListener(baxiEventListener);
			baxiInstance.close();
			baxiEventListener = null;
			baxiInstance = null;
		}
		// Drops pending task messages so none reach the page after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate can call restoreState instead of reloading the page.
		webview.saveState(outState);
	}

	/**
	 * Holds the activity weakly so queued task messages do not keep a destroyed activity alive;
	 * once it is collected, messages are ignored. JSONObject.quote turns the callback id and
	 * payload into JavaScript string literals, and String.valueOf turns a null value into the text
	 * "null".
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<POSView> mActivity;
		public MyHandler(POSView activity) {
			mActivity = new WeakReference<POSView>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			POSView activity = mActivity.get();
			if (activity != null) {
				if (msg.what == Task.TaskMessage) {
					Task task = (Task) msg.obj;
					if (task != null) {
						POSView.webview.evaluateJavascript("AppBridge._dispatchMessage(" + JSONObject.quote(String.valueOf(task.getCallbackId())) + ", " + JSONObject.quote(String.valueOf(task.getResponseMessage())) + ")", null);
					} else {
						Log.d("posBaxi", "No task found");
					}
				} else if (msg.what == Task.TaskPostError) {
					Log.i("posBaxi", "Task post error");
					Bundle b = msg.getData();
					POSView.webview.evaluateJavascript("AppBridge._dispatchMessage(" + JSONObject.quote(String.valueOf(b.getString("callbackId"))) + ", " + JSONObject.quote(String.valueOf(b.getString("errorJSON"))) + ")", null);
				}
				Log.d("posBaxi", "Thread message received, activity still alive");
			}
		}
	}

	public class WebAppInterface {
		Context mContext;
		WebAppInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void printReceipt(String portName, String portSettings, String printerType, String url) {
			Log.d("posBaxi", "Print data URL " + url);
			JSONObject msg = new JSONObject();
			try {
				msg.put("callbackId", "");
				msg.put("methodName", "printReceipt");
				msg.put("printerType", printerType);
				msg.put("portSettings", portSettings);
				msg.put("portName", portName);
				msg.put("receiptURL", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_invokeHandler(msg.toString());
		}
		@JavascriptInterface
		public void _invokeHandler(String messageJSON) {
			Log.d("posBaxi", "Invoke msg: " + messageJSON);
			JSONObject json = null;
			String methodName = null;
			String callbackId = null;
			String taskId = null;
			try {
				json = new JSONObject(messageJSON);
				methodName = json.getString("methodName");
				if (json.has("callbackId")) {
					callbackId = json.getString("callbackId");
				}
				if (json.has("taskId")) {
					taskId = json.getString("taskId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if ((json != null) && (methodName != null)) {
				if (methodName.equalsIgnoreCase("cancelTask")) {
					worker.cancelTask(taskId);
				} else {
					Constructor constructor = TaskResolver.findTaskConstructor(methodName);
					Task taskInstance = TaskResolver.newInstance(constructor, POSView.this, handler);
					if (taskInstance != null) {
						try {
							taskInstance.postMessage(json);
							worker.execute(taskInstance);
						} catch (JSONException e) {
							Log.i("POS2020", "postError: " + taskInstance.getCallbackId() + " / " + e.getMessage());
							taskInstance.handlePostError(e.getMessage());
						}
					} else {
						Log.d("posBaxi", "No handler for method: " + methodName);
						handler.sendMessage(Task.prepareErrorMessage(callbackId, "No such command: " + methodName));
					}
				}
			}
		}
	}

	StarIoExtManagerListener mStarIoExtManagerListener = new StarIoExtManagerListener() {
		@Override
		public void didBarcodeDataReceive(byte[] data) {
			// Splits on newlines so one data burst holding several scans fires one trimmed
			// barcode-scanned event per line.
			String barcodeDataArray[] = new String(data).split("\n");
			System.out.println("Barcode Reader data received.");
			for (String barcodeData : barcodeDataArray) {
				System.out.println(barcodeData);
				// Quote the scanned text as a JS string literal so it cannot break out of the call
				POSView.webview.evaluateJavascript("AppBridge.trigger('barcode-scanned', " + JSONObject.quote(barcodeData.trim()) + ")", null);
			}
		}

		@Override
		public void didBarcodeReaderImpossible() {
			System.out.println("Barcode Reader Impossible.");
		}

		@Override
		public void didBarcodeReaderConnect() {
			System.out.println("Barcode Reader Connect.");
		}

		@Override
		public void didBarcodeReaderDisconnect() {
			System.out.println("Barcode Reader Disconnect.");
		}

		@Override
		public void didAccessoryConnectSuccess() {
			System.out.println("Accessory Connect.");
		}

		@Override
		public void didAccessoryConnectFailure() {
			System.out.println("Check the device.(Power and Bluetooth pairing)\nThen touch up the Refresh button.");
		}

		@Override
		public void didAccessoryDisconnect() {
			System.out.println("Accessory Disconnect.");
		}
	};

	/**
	 * Detects if the local POS server is reachable
	 * @param callback runs once async task is complete
	 */
	public void detectNetworkEnvironment(final Runnable callback) {
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress("pos.local.example", 443), 2000);
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				callback.run(result);
			}
		};
		asyncTask.execute();
	}

	/**
	 * Enables bluetooth barcode scanning, runs callback once enabled
	 * @param callback runs once async task is complete
	 */
	public void enableBarcodeScanner(final Runnable callback) {
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				barcodeScannerWasConnected = false;
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				mStarIoExtManager.disconnect();
				return mStarIoExtManager.connect();
			}
			@Override
			protected void onPostExecute(Boolean result) {
				barcodeScannerWasConnected = true;
				callback.run(result);
			}
		};
		asyncTask.execute();
	}
}
