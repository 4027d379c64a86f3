package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.client.StandInTerminal;
import eu.quamera.baxi.log.FileAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The payment terminal's jobs through POSView's bridge, with a paired stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    PosHarness h;
    /**
     * JUnit creates a new test instance for every test, so each test gets this field set up fresh.
     */
    StandInTerminal terminal = StandInTerminal.at(ADDRESS);

    @Before
    public void standInTerminal() {
        // Read in the amount's smallest unit, as the decline test shows: a limit of 1000 declines
        // 10,01, which is 1001.
        terminal.cardLimit = 100000;
        terminal.cardDelay = 100;
        terminal.readyDelay = 300;
    }

    /**
     * Pairing must come before start, because the activity opens the terminal when it starts.
     */
    static PosHarness start() {
        PosHarness.pairDevice(ADDRESS, "Terminal A");
        return PosHarness.start();
    }

    /**
     * The callbackId is put first, and json is the rest of the members without braces.
     */
    static JSONObject call(PosHarness h, String id, String json) {
        h.send("{\"callbackId\":\"" + id + "\"," + json + "}");
        return h.answer(id, 20000);
    }

    /**
     * The amount is passed as text exactly as given, so both "12,50" and "-12.50" forms reach the
     * parser.
     */
    static JSONObject pay(PosHarness h, String id, String type, String amount) {
        return call(h, id, "\"methodName\":\"payment\",\"transactionType\":\"" + type + "\",\"amount\":\"" + amount
                + "\",\"invoiceNo\":\"1001/0\"");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The terminal client's trace file of today. */
    static String trace(PosHarness h) {
        try {
            return read(new File(h.activity.getExternalFilesDir(null), "logFiles/" + FileAccess.getBaxiLogFileName("trace")));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void paymentPurchaseAndReturn() throws Exception {
        h = start();
        JSONObject a = pay(h, "buy-p1", "purchase", "12,50");
        assertEquals("ok", a.getString("result"));
        assertEquals("Success", a.getString("textResponse"));
        assertEquals("0119", a.getString("cardNumber"));
        assertEquals(12, a.getString("refNo").length());
        assertEquals("SN22334455", a.getString("terminalSerial"));
        String receipts = a.getString("receipts");
        // In the answer, receipt lines are separated by the literal text "/n", while the
        // terminal's printed copy at 798 uses real newlines.
        assertTrue(receipts, receipts.startsWith("CUSTOMER'S COPY/nPURCHASE/n") && receipts.contains("/nREF 1001/0/nAMOUNT 12,50/n"));
        // The merchant's copy is the second-to-last text printed, which puts the customer's copy
        // last.
        assertTrue(terminal.printed().get(terminal.printed().size() - 2).startsWith("MERCHANT'S COPY\nPURCHASE\n"));

        // A return with a negative amount and a dot as the decimal mark still prints AMOUNT 12,50.
        a = pay(h, "buy-p2", "return", "-12.50");
        assertEquals("Success", a.getString("textResponse"));
        assertTrue(a.getString("receipts"), a.getString("receipts").contains("/nRETURN/n") && a.getString("receipts").contains("AMOUNT 12,50"));
    }

    @Test
    public void paymentInvalidOrMissingAmount() throws Exception {
        h = start();
        // A stray letter in the amount gives error code 44.
        JSONObject a = pay(h, "bad-p1", "purchase", "12,5x");
        assertEquals("fail", a.getString("result"));
        assertEquals(44, a.getInt("errorCode"));

        // With no amount member, the answer carries org.json's missing-key message and error code
        // 1.
        a = call(h, "bad-p2", "\"methodName\":\"payment\",\"transactionType\":\"purchase\",\"invoiceNo\":\"1001/0\"");
        assertEquals("fail", a.getString("result"));
        assertEquals(1, a.getInt("errorCode"));
        assertEquals("No value for amount", a.getString("textResponse"));
    }

    @Test
    public void paymentDeclinedOverTheCardLimitIsAnsweredOnce() throws Exception {
        terminal.cardLimit = 1000;
        terminal.cardDelay = 500;
        h = start();
        JSONObject a = pay(h, "dec-p1", "purchase", "10,01");
        assertEquals("fail", a.getString("result"));
        assertEquals(43, a.getInt("errorCode"));
        assertEquals("Transaction rejected (51 Insufficient funds)", a.getString("textResponse"));
        // Waits past the decline and idles the looper, so any late duplicate answer would be
        // counted as well.
        Thread.sleep(100);
        h.idle();
        assertEquals(1, h.answers("dec-p1").stream().filter(x -> !"progress".equals(x.optString("result"))).count());
    }

    @Test
    public void cancelWhileWaitingForTheCard() throws Exception {
        // The card delay is long enough that the task is still waiting for a card when the cancel
        // arrives.
        terminal.cardDelay = 60000;
        h = start();
        h.send("{\"callbackId\":\"can-p1\",\"methodName\":\"payment\",\"transactionType\":\"purchase\",\"amount\":\"5\",\"invoiceNo\":\"1001/0\"}");
        h.waitFor(() -> !h.answers("can-p1").isEmpty(), 10000);
        // The progress text holds a backslash followed by n, not a newline.
        assertEquals("PURCHASE 5,00\\nINSERT CARD", h.answers("can-p1").get(0).optString("textResponse"));
        // cancelTask names the task by the callbackId it was started with.
        h.send("{\"methodName\":\"cancelTask\",\"taskId\":\"can-p1\"}");
        JSONObject a = h.answer("can-p1", 10000);
        assertEquals("fail", a.getString("result"));
        assertEquals("Transaction rejected (Cancelled)", a.getString("textResponse"));
    }

    @Test
    public void endOfDayReportsThePaymentsSinceTheLastOne() throws Exception {
        h = start();
        // The first end of day empties the batch, so the second report counts only the two
        // payments made after it.
        assertEquals("Success", call(h, "eod-e1", "\"methodName\":\"endOfDay\"").getString("textResponse"));
        pay(h, "eod-p1", "purchase", "12,50");
        pay(h, "eod-p2", "purchase", "7,50");
        JSONObject a = call(h, "eod-e2", "\"methodName\":\"endOfDay\"");
        assertEquals("ok", a.getString("result"));
        assertEquals("Success", a.getString("textResponse"));
        String report = terminal.printed().get(terminal.printed().size() - 1);
        // 12,50 + 7,50 = 20,00 over 2 transactions.
        assertTrue(report, report.startsWith("RECONCILIATION\n") && report.endsWith("\nTRANSACTIONS 2\nTOTAL 20,00\n"));
    }

    @Test
    public void lastTransactionResultGivesTheLastPayment() throws Exception {
        h = start();
        JSONObject paid = pay(h, "last-p1", "purchase", "7,30");
        JSONObject a = call(h, "last-l1", "\"methodName\":\"lastTransactionResult\"");
        assertEquals("ok", a.getString("result"));
        // 7,30 comes back as 730, in the smallest unit.
        assertEquals(730, a.getInt("amount"));
        assertEquals("0119", a.getString("cardNumber"));
        assertEquals(paid.getString("refNo"), a.getString("refNo"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), a.getString("timeStamp"));
    }

    @Test
    public void printReceiptOnTerminalPrintsTheLines() throws Exception {
        h = start();
        int before = terminal.printed().size();
        // PrintMessage is a JSON string that holds an array. The item without "line" is left out,
        // which leaves "Hello\nWorld\n".
        JSONObject a = call(h, "prt-t1", "\"methodName\":\"printReceiptOnTerminal\",\"PrintMessage\":"
                + JSONObject.quote("[{\"line\":\"Hello\"},{\"x\":1},{\"line\":\"World\"}]"));
        assertEquals("ok", a.getString("result"));
        assertEquals("Success", a.getString("textResponse"));
        // The printout can arrive after the answer, so the test waits for it.
        h.waitFor(() -> terminal.printed().size() > before, 10000);
        assertEquals("Hello\nWorld\n", terminal.printed().get(before));
    }

    @Test
    public void getPairedBTDevicesNamesThePairedOnes() throws Exception {
        // The adapter is on but nothing is paired yet, which gives error code 61 and an empty
        // list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        h = PosHarness.start();
        JSONObject a = call(h, "bt-b1", "\"methodName\":\"getPairedBTDevices\"");
        assertEquals(61, a.getInt("errorCode"));
        assertEquals(0, a.getJSONArray("devices").length());

        // Devices paired after start are still listed, because the list is read on each call.
        PosHarness.pairDevice(ADDRESS, "Terminal A");
        PosHarness.pairDevice("00:11:22:33:44:66", "Terminal B");
        a = call(h, "bt-b2", "\"methodName\":\"getPairedBTDevices\"");
        assertEquals(0, a.getInt("errorCode"));
        JSONArray devices = a.getJSONArray("devices");
        assertEquals(2, devices.length());
        assertTrue(devices.toString(), devices.toString().contains("\"Terminal A\"") && devices.toString().contains("\"Terminal B\""));
    }

    @Test
    public void terminalOpenedOnResumeClosedOnDestroyAndTraced() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logFiles");
        dir.mkdirs();
        File old = new File(dir, "trace_2000_01_01.log");
        File other = new File(dir, "notes.txt");
        for (File f : new File[] {old, other}) {
            f.createNewFile();
            // The 30L keeps the product a long: 30 × 24 × 3600 × 1000 = 2,592,000,000, which is
            // more than an int can hold. The old trace file must go, and the unrelated notes file
            // must stay.
            f.setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        }
        h = start();
        BaxiCtrl baxi = POSView.getBaxiInstance(h.activity);
        assertTrue(baxi.isOpen());
        assertFalse(old.exists());
        assertTrue(other.exists());
        // Waits up to 10 s for POSView's terminalReady flag before the trace is read.
        h.waitFor(() -> POSView.terminalReady, 10000);
        String text = trace(h);
        for (String line : new String[] {"TerminalReady          = 1", "HostIpAddress          = 203.0.113.10",
                "java.class.path := " + System.getProperty("java.class.path"), "Build TYPE := ", "Open " + ADDRESS,
                "Event OnConnected", "Event OnTerminalReady"}) {
            assertTrue(line, text.contains(line));
        }
        // Going through pause, stop and destroy must close the terminal link and write a Close
        // line to the trace.
        h.controller.pause().stop().destroy();
        assertFalse(baxi.isOpen());
        assertTrue(trace(h).contains("  :  Close\n"));
    }
}
