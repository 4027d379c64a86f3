/*
 * Drives a POS harness started by TerminalJobsTest against a StandInTerminal to check the rules
 * the terminal jobs rest on: the retry of a payment sent while the terminal is busy, the
 * progress-then-final task answers, a cancel that comes too late, a connection dropped during
 * lastTransactionResult, and the level filter of the trace file. The @Before method sets the
 * terminal's delays and limit for every test, and a test that needs other values overrides them
 * before it calls start(). Each test then sends jobs and checks the answers or the trace text.
 */
package com.talnerix.pointofsale.posBaxiIris;

import static com.talnerix.pointofsale.posBaxiIris.TerminalJobsTest.call;
import static com.talnerix.pointofsale.posBaxiIris.TerminalJobsTest.pay;
import static com.talnerix.pointofsale.posBaxiIris.TerminalJobsTest.read;
import static com.talnerix.pointofsale.posBaxiIris.TerminalJobsTest.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.client.StandInTerminal;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** The rules the terminal jobs rest on: the busy retry, the task state answers, the trace file. */
@RunWith(RobolectricTestRunner.class)
public class TerminalRulesTest {
    StandInTerminal terminal = StandInTerminal.at(TerminalJobsTest.ADDRESS);

    /**
     * Runs before each test, so the settings a test overrides do not carry over into the next one.
     */
    @Before
    public void standInTerminal() {
        terminal.cardLimit = 100000;
        terminal.cardDelay = 100;
        terminal.readyDelay = 300;
    }

    @Test
    public void paymentOnABusyTerminalIsRetriedUntilItIsFree() throws Exception {
        // The first payment leaves the terminal busy for 3 s, so the second one arrives while it
        // is still busy.
        terminal.readyDelay = 3000;
        PosHarness h = TerminalJobsTest.start();
        assertEquals("Success", pay(h, "busy-p1", "purchase", "1").getString("textResponse"));
        // a stale ready flag: the next payment reaches the terminal while it still finishes the first
        POSView.terminalReady = true;
        assertEquals("Success", pay(h, "busy-p2", "purchase", "2").getString("textResponse"));
        // The second payment still ends in Success, and this rejection in the trace shows it was
        // first refused as busy and then sent again.
        assertTrue(trace(h).contains("RejectionSource=3 RejectionReason=1:2"));
    }

    @Test
    public void aTaskAnswersInProgressThenOkOrFail() throws Exception {
        terminal.cardDelay = 1000;
        PosHarness h = TerminalJobsTest.start();
        JSONObject a = pay(h, "st-p1", "purchase", "3");
        JSONObject first = h.answers("st-p1").get(0);
        assertEquals("progress", first.getString("result"));
        // The expected text holds a backslash and an n, not a line break, and the amount "3" is
        // shown as 3,00.
        assertEquals("PURCHASE 3,00\\nINSERT CARD", first.getString("textResponse"));
        assertEquals("ok", a.getString("result"));
        assertEquals(0, a.getInt("errorCode"));

        POSView.getBaxiInstance(h.activity).close();
        // Waiting for the disconnect event makes sure endOfDay runs on a link that is really
        // closed.
        h.waitFor(() -> trace(h).contains("Event OnDisconnected"), 10000);
        a = call(h, "st-e1", "\"methodName\":\"endOfDay\"");
        assertEquals("fail", a.getString("result"));
        assertEquals(41, a.getInt("errorCode"));
        assertEquals("Connecting to terminal failed", a.getString("textResponse"));
    }

    @Test
    public void aCancelAfterTheCardIsTooLateAndThePaymentIsAnsweredOnce() throws Exception {
        PosHarness h = TerminalJobsTest.start();
        // Sent as raw JSON instead of through pay() so that the test can act while the payment is
        // still running.
        h.send("{\"callbackId\":\"late-p1\",\"methodName\":\"payment\",\"transactionType\":\"purchase\",\"amount\":\"6\",\"invoiceNo\":\"1001/0\"}");
        h.waitFor(() -> h.answers("late-p1").stream().anyMatch(x -> "APPROVED".equals(x.optString("textResponse"))), 10000);
        h.send("{\"methodName\":\"cancelTask\",\"taskId\":\"late-p1\"}");
        assertEquals("ok", h.answer("late-p1", 10000).getString("result"));
        // past the 12 s the cancel waits for the terminal's answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        Thread.sleep(200);
        h.idle();
        // Progress answers are left out of the count, so only the one final answer may remain.
        assertEquals(1, h.answers("late-p1").stream().filter(x -> !"progress".equals(x.optString("result"))).count());
    }

    @Test
    public void lastTransactionResultAnswersAConnectionDroppedWhileItWaits() throws Exception {
        terminal.readyDelay = 60000;
        PosHarness h = TerminalJobsTest.start();
        // the terminal is not ready again for a minute after the payment
        pay(h, "drop-p1", "purchase", "4");
        h.send("{\"callbackId\":\"drop-l1\",\"methodName\":\"lastTransactionResult\"}");
        // Lets lastTransactionResult start waiting for the busy terminal before the link is closed
        // beneath it.
        Thread.sleep(300);
        POSView.getBaxiInstance(h.activity).close();
        JSONObject a = h.answer("drop-l1", 10000);
        assertEquals("fail", a.getString("result"));
        assertEquals("Baxi Disconnected", a.getString("textResponse"));
    }

    @Test
    public void traceWritesLinesUpToItsLevelIntoTheDaysFile() throws Exception {
        // The trace file is written under external files, so storage must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        FileAccess trace = new FileAccess(app, 7, new BaxiCtrl(app));
        assertTrue(trace.initialize(3, "t"));
        Calendar now = Calendar.getInstance();
        // Calendar months count from zero, so month index 2 is written as 03 in the file name.
        String name = String.format("t_%d_%02d_%02d.log", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        assertEquals(name, trace.getBaxiLogFileName());
        trace.writeToLog(enTraceLevel.LOG_DEBUG, "debug line");
        trace.writeToLog(enTraceLevel.LOG_INFO, "info line");
        // With the level set to 0 the error line is not written, so the file still ends with the
        // info line.
        trace.initialize(0, "t");
        trace.writeToLog(enTraceLevel.LOG_ERROR, "error line");
        String text = read(new File(app.getExternalFilesDir(null), "logFiles/" + name));
        assertTrue(text, text.endsWith("  :  info line\n"));
        assertFalse(text, text.contains("debug line"));
    }
}
