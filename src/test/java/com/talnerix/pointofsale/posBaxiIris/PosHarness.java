package com.talnerix.pointofsale.posBaxiIris;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.talnerix.pointofsale.posBaxiIris.tasks.PrintJobTask;
import com.talnerix.pointofsale.posBaxiIris.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Starts POSView under Robolectric as a fresh process would and plays the page: it calls the
 * Android bridge on the WebView's bridge thread, as a page does, and reads the
 * AppBridge._dispatchMessage answers the app evaluates.
 */
public class PosHarness {
    private static final String DISPATCH = "AppBridge._dispatchMessage(";
    private static PosHarness current;
    public final ActivityController<POSView> controller;
    public final POSView activity;
    public final WebView webView;
    public final POSView.WebAppInterface bridge;
    /** The WebView's bridge thread: a background thread with its own looper. */
    private final HandlerThread bridgeThread = new HandlerThread("JavaBridge");

    private PosHarness(ActivityController<POSView> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        bridge = (POSView.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridgeThread.start();
    }

    private static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** A bonded device on the enabled default adapter, added to the paired ones; its bond can be removed. */
    public static BluetoothDevice pairDevice(String address, String name) {
        grant();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        setBonded(device, true);
        return device;
    }

    /** The device's bond state, and its place among the adapter's paired devices. */
    public static void setBonded(BluetoothDevice device, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> paired = new LinkedHashSet<>(adapter.getBondedDevices());
        if (bonded) {
            paired.add(device);
        } else {
            paired.remove(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** Storage permission held and storage mounted; POSView created, started and resumed. */
    public static PosHarness start() {
        grant();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return launch();
    }

    /** POSView created, started and resumed as things stand (a previous POSView is destroyed). */
    public static PosHarness launch() {
        if (current == null || current.activity.getApplication() != RuntimeEnvironment.getApplication()) {
            RecordingWebView.resetScripts(); // custom shadows' @Resetter is not called between tests
        }
        if (current != null) {
            current.bridgeThread.quit();
        }
        if (current != null && !current.activity.isDestroyed()) {
            try {
                current.controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // the activity belonged to an earlier test's environment
            }
        }
        // Static state of the app is set back to that of a new process.
        POSView.terminalReady = false;
        POSView.onPrintTextString = "";
        POSView.currentPaymentPrintText = "";
        POSView.lastInvoiceNr = "";
        try {
            for (Field field : new Field[] {Task.class.getDeclaredField("mBluetoothAdapter"),
                    POSView.class.getDeclaredField("baxiInstance"), POSView.class.getDeclaredField("baxiEventListener")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        current = new PosHarness(Robolectric.buildActivity(POSView.class).setup());
        current.idle();
        return current;
    }

    /** The receipt view of the running print task once it has its page, else null. */
    public static WebView receiptView() {
        Object worker = ReflectionHelpers.getStaticField(POSView.class, "worker");
        Object task = ReflectionHelpers.getField(worker, "currentTask");
        WebView view = task instanceof PrintJobTask ? ReflectionHelpers.<WebView>getField(task, "printView") : null;
        return view == null || shadowOf(view).getLastLoadData() == null ? null : view;
    }

    /** Plays the WebView engine for a receipt view: page drawn with ink all over, page finished, body height, scale set. */
    public void renderReceipt(WebView view, int bodyHeight) {
        View ink = new View(view.getContext());
        ink.setBackgroundColor(Color.BLACK);
        view.addView(ink, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
                AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        idle();
        if (shadowOf(view).getLastEvaluatedJavascriptCallback() != null) {
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(bodyHeight));
            shadowOf(view).getWebViewClient().onScaleChanged(view, 1f, 1.9f);
        }
        idle();
    }

    /** Robolectric has no print service: this one queues every job it is given; the job names. */
    public List<String> queuePrintJobs() {
        List<String> jobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        ReflectionHelpers.setField(printManager, "mContext", activity); // as on a device
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.print.IPrintManager");
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[] {service}, (proxy, method, args) -> {
                    if (!method.getName().equals("print")) return null;
                    jobs.add((String) args[0]);
                    PrintJobInfo job = new PrintJobInfo();
                    job.setId(new PrintJobId());
                    job.setLabel((String) args[0]);
                    job.setState(PrintJobInfo.STATE_QUEUED);
                    Bundle result = new Bundle();
                    result.putParcelable(PrintManager.EXTRA_PRINT_JOB, job);
                    result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT, PendingIntent.getActivity(activity, 0,
                            new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                    return result;
                }));
        return jobs;
    }

    public void send(String json) {
        onBridge(() -> bridge._invokeHandler(json));
    }

    /**
     * Runs a call of the page's Android object on the bridge thread and waits for it, while the
     * main looper runs on. A Java exception that the call throws reaches the page as a JavaScript
     * error, as in a WebView.
     */
    public void onBridge(java.lang.Runnable call) {
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Handler(bridgeThread.getLooper()).post(task);
        waitFor(task::isDone, 60000);
        try {
            task.get();
        } catch (ExecutionException e) {
            RecordingWebView.pageError("Error: Java exception was raised during method invocation: " + e.getCause());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public List<String> scripts() {
        return RecordingWebView.scripts();
    }

    /** Every answer dispatched to the page for callbackId so far, in order. */
    public List<JSONObject> answers(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith(DISPATCH)) {
                try {
                    JSONArray args = new JSONArray("[" + script.substring(DISPATCH.length(), script.length() - 1) + "]");
                    if (args.getString(0).equals(callbackId)) {
                        found.add(new JSONObject(args.getString(1)));
                    }
                } catch (Exception e) {
                    throw new AssertionError(script, e);
                }
            }
        }
        return found;
    }

    /** Idles the main looper until condition holds; fails after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the page got " + scripts());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The URL POSView loads into the page, once it has chosen it. */
    public String loadedUrl() {
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Idles the main looper until a final (not "progress") answer for callbackId arrives. */
    public JSONObject answer(String callbackId, long timeoutMs) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject answer : answers(callbackId)) {
                if (!"progress".equals(answer.optString("result"))) {
                    found[0] = answer;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }
}
