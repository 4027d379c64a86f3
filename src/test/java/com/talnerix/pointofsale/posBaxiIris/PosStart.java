package com.talnerix.pointofsale.posBaxiIris;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import devices.MPop;
import devices.StarPortablePrinter;
import devices.StarReceiptPrinter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The README's start of POSView under Robolectric, with a paired stand-in terminal, a Star
 * receipt printer on a loopback port, and a paired Star mPOP and Star portable printer. Each JSON
 * line of standard input goes to the page's Android._invokeHandler on the bridge thread, and every
 * script the app sends to the page (and every JavaScript error it gets) is printed; each line
 * waits for the answer to the last message (at most 15 s once that is canceled), but a cancelTask
 * goes at once. "scan CODE" scans a code on the mPOP's reader, "printer offline|cover|paper|ok"
 * sets the printers, "printer" shows what each received.
 * "found ADDRESS NAME", "discovered" and "bond ADDRESS bonded|none" play Android's Bluetooth stack
 * (a device found, discovery finished, a bond state changed) and go at once.
 */
public class PosStart {
    private static final String EOF = "\u0004";

    public static void main(String[] args) {
        // Robolectric writes the app's log where the logcat stand-in (stubs/bin) reads it
        String log = System.getenv("ROBOLECTRIC_LOGGING");
        if (log != null) {
            System.setProperty("robolectric.logging", log);
        }
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private int shown;

        @Test
        public void serveUntilStdinCloses() throws Exception {
            StarReceiptPrinter printer = StarReceiptPrinter.open();
            MPop mpop = new MPop();
            StarReceiptPrinter[] printers = {printer, mpop, new StarPortablePrinter()};
            ShadowStarLink.connect("00:12:F3:00:00:01", mpop);
            ShadowStarLink.connect("00:15:0E:00:00:02", printers[2]);
            PosHarness.pairDevice("00:11:22:33:44:55", "Stand-in terminal");
            PosHarness.pairDevice("00:12:F3:00:00:01", "Star mPOP");
            PosHarness.pairDevice("00:15:0E:00:00:02", "Star SM-S210i");
            PosHarness h = PosHarness.start();
            h.queuePrintJobs();
            String url = h.loadedUrl();
            shadowOf(h.webView).getWebViewClient().onPageFinished(h.webView, url);
            System.out.println("POSView started on " + url + ". Printers (portName, portSettings, printerType): "
                    + "TCP:127.0.0.1, " + printer.portSettings() + ", lan; BT:00:12:F3:00:00:01, \"\", bluetooth-mpop; "
                    + "BT:00:15:0E:00:00:02, mini, bluetooth-portable. Close stdin (Ctrl-D) to stop.");
            System.out.println("Its log files, kept while it runs: " + new File(Environment.getExternalStorageDirectory(),
                    "Android/data/com.talnerix.pointofsale.posBaxiIris/files/PosLogs"));
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread input = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(EOF);
            });
            input.setDaemon(true);
            input.start();
            String pending = null;
            long giveUpAt = Long.MAX_VALUE;
            WebView rendered = null;
            long quietSince = System.currentTimeMillis();
            while (true) {
                h.idle();
                WebView receipt = PosHarness.receiptView();
                if (receipt != null && receipt != rendered) {
                    rendered = receipt;
                    h.renderReceipt(receipt, 600);
                }
                if (show(h)) {
                    quietSince = System.currentTimeMillis();
                }
                if (pending != null && (answered(h, pending) || System.currentTimeMillis() > giveUpAt)) {
                    pending = null;
                    giveUpAt = Long.MAX_VALUE;
                }
                String line = lines.peek();
                if (line == null || EOF.equals(line)
                        && System.currentTimeMillis() - quietSince < (pending != null ? 60000 : 1000)) {
                    Thread.sleep(20);
                } else if (EOF.equals(line)) {
                    break;
                } else if (line.startsWith("{")) {
                    JSONObject message = new JSONObject(line);
                    if (pending == null || "cancelTask".equals(message.optString("methodName"))) {
                        lines.poll();
                        if ("cancelTask".equals(message.optString("methodName"))) {
                            // a task canceled while still queued is never answered
                            giveUpAt = message.optString("taskId").equals(pending) ? System.currentTimeMillis() + 15000 : giveUpAt;
                        } else if (message.has("callbackId")) {
                            pending = message.getString("callbackId");
                        }
                        h.send(line);
                    } else {
                        Thread.sleep(20);
                    }
                } else if (pending == null || line.matches("(found|discovered|bond)\\b.*")) {
                    lines.poll();
                    command(line, printers, mpop);
                } else {
                    Thread.sleep(20);
                }
            }
            printer.close();
        }

        private static void broadcast(Intent intent, BluetoothDevice device) {
            RuntimeEnvironment.getApplication().sendBroadcast(device == null ? intent : intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }

        private static boolean answered(PosHarness h, String callbackId) {
            for (JSONObject answer : h.answers(callbackId)) {
                if (!"progress".equals(answer.optString("result"))) {
                    return true;
                }
            }
            return false;
        }

        /** Prints the scripts the app evaluated since the last call; true when there were any. */
        private boolean show(PosHarness h) {
            List<String> scripts = h.scripts();
            boolean any = shown < scripts.size();
            for (; shown < scripts.size(); shown++) {
                String script = scripts.get(shown);
                System.out.println("page <- " + (script.startsWith("// Page side") ? "(WebViewBridge.js)" : script));
            }
            return any;
        }

        private static void command(String line, StarReceiptPrinter[] printers, MPop mpop) {
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("scan") && words.length == 2) {
                mpop.scan(words[1]);
            } else if (words[0].equals("printer") && words.length == 2) {
                for (StarReceiptPrinter printer : printers) {
                    printer.setOffline(words[1].equals("offline"));
                    printer.setCoverOpen(words[1].equals("cover"));
                    printer.setPaperOut(words[1].equals("paper"));
                }
            } else if (words[0].equals("printer")) {
                System.out.println("printers received " + printers[0].received().length + " (lan), " + printers[1].received().length
                        + " (mPOP), " + printers[2].received().length + " (portable) bytes");
            } else if (words[0].equals("found") && words.length == 2) {
                // the Bluetooth stack's part, which Robolectric does not play
                String[] device = words[1].split("\\s+", 2);
                BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device[0]);
                shadowOf(found).setName(device.length == 2 ? device[1] : null);
                shadowOf(found).setCreatedBond(true);
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND), found);
            } else if (words[0].equals("discovered")) {
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
            } else if (words[0].equals("bond") && words.length == 2) {
                String[] change = words[1].split("\\s+");
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(change[0]);
                PosHarness.setBonded(device, change.length > 1 && change[1].equals("bonded"));
                broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED), device);
            } else if (!line.isEmpty()) {
                System.out.println("not a JSON message or command: " + line);
            }
        }
    }
}
