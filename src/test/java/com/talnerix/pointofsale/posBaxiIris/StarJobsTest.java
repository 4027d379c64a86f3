package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.talnerix.pointofsale.posBaxiIris.printers.RasterDocument;

import devices.MPop;
import devices.StarPortablePrinter;
import devices.StarReceiptPrinter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Star printer, cash drawer and mPOP reader jobs, as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class StarJobsTest {
    /**
     * The tests expect the page they are shown to hold "<p>Total 10.00</p><pre></pre></body>",
     * which means an empty pre element is placed before the closing body tag.
     */
    private static final String RECEIPT = "<html><body><p>Total 10.00</p></body></html>";
    /**
     * Set only by startWithPrinter, so it stays null in the Bluetooth tests; tearDown checks for
     * that.
     */
    private StarReceiptPrinter printer;

    @After
    public void tearDown() throws Exception {
        if (printer != null) printer.close();
        // the Bluetooth printers' links: no stand-in takes new ones, and the mPOP reader lets go
        ShadowStarLink.disconnectAll();
        POSView.mStarIoExtManager.disconnect();
        // Drains any work left queued on the main looper by the closing and disconnecting above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PosHarness startWithPrinter() throws Exception {
        printer = StarReceiptPrinter.open();
        return PosHarness.start();
    }

    /**
     * The receipt argument is spliced in as a raw JSON member ("key":value), so callers quote it
     * themselves. printerType picks the path, for example "lan" for Star raster over TCP or
     * "cloud-print" for Android printing.
     */
    private String printMessage(String id, String printerType, String receipt) {
        return "{\"methodName\":\"printReceipt\",\"callbackId\":\"" + id + "\",\"portName\":\"TCP:127.0.0.1\","
                + "\"portSettings\":\"" + printer.portSettings() + "\",\"printerType\":\"" + printerType + "\"," + receipt + "}";
    }

    /**
     * Plays the WebView engine for the task's receipt view: the page its data URL shows (the data
     * ends at a '#'), page finished, body height 100, scale set.
     */
    private static void renderReceipt(PosHarness h, String expectedHtml) throws Exception {
        // Waits up to 20 s for the task to create its receipt view.
        h.waitFor(() -> PosHarness.receiptView() != null, 20000);
        WebView view = PosHarness.receiptView();
        ShadowWebView.LoadData page = shadowOf(view).getLastLoadData();
        String data = page.data.split("#")[0];
        // Shown text is base64-decoded when the load names that encoding, and URL-decoded
        // otherwise.
        String shown = "base64".equals(page.encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data);
        assertTrue(shown, shown.contains(expectedHtml));
        // The harness reports the page as finished with a body height of 100.
        h.renderReceipt(view, 100);
        // If the task asked for a script with a callback, that script must be the one measuring
        // document.body.scrollHeight.
        if (shadowOf(view).getLastEvaluatedJavascriptCallback() != null) {
            assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("document.body.scrollHeight"));
        }
    }

    /**
     * Naive search that returns the first index at or after from where part occurs, or -1. For
     * example, data {1,2,3} with part {2,3} gives 1; the loop bound stops before part would run
     * past the end.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    /** The printer got the raster document: begin, 190 dot lines (body height 100 at scale 190) of 576 dots, end. */
    private void assertRasterDocumentPrinted() {
        // 72 bytes a line is 576 dots at 8 dots a byte.
        assertRasterDocumentPrinted(printer.received(), 190, 72);
    }

    /** got holds the raster document: begin, lines of lineBytes bytes of ink, end. */
    private static void assertRasterDocumentPrinted(byte[] got, int lines, int lineBytes) {
        RasterDocument doc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
        byte[] begin = doc.BeginDocumentCommandData(), end = doc.EndDocumentCommandData();
        // The begin command may come after other data, so it is searched for and not expected at
        // offset 0.
        int at = indexOf(got, begin, 0);
        assertTrue("no raster document begin", at >= 0);
        at += begin.length;
        int found = 0;
        // Each raster line is 'b', the byte count as a low and a high byte, then that many bytes.
        // With lineBytes 72, each step moves 75 bytes, and counting stops at the first line that
        // does not match.
        for (; got[at] == 'b' && got[at + 1] == lineBytes && got[at + 2] == 0; at += 3 + lineBytes) found++;
        assertEquals(lines, found);
        // The end command must come right after the last counted line, with nothing in between.
        assertEquals(at, indexOf(got, end, at));
    }

    @Test
    public void printReceiptHtmlOnStarPrinter() throws Exception {
        PosHarness h = startWithPrinter();
        h.send(printMessage("p1", "lan", "\"receiptHTML\":" + JSONObject.quote(RECEIPT)));
        // The closing body tag must come after the inserted empty pre.
        renderReceipt(h, "<p>Total 10.00</p><pre></pre></body>");
        JSONObject answer = h.answer("p1", 60000);
        assertEquals("ok", answer.getString("result"));
        assertEquals("Document printed", answer.getString("textResponse"));
        assertEquals(0, answer.getInt("errorCode"));
        assertRasterDocumentPrinted();

        // the next message's own page: no closing body tag, a '#' that must not cut it short
        h.send(printMessage("p2", "lan", "\"receiptHTML\":\"<p style='color:#000'>Order #42</p>\""));
        // Both '#' characters inside the page survive, and the empty pre is added even though the
        // page has no closing body tag.
        renderReceipt(h, "<p style='color:#000'>Order #42</p><pre></pre>");
        assertEquals("Document printed", h.answer("p2", 60000).getString("textResponse"));
        // A message with no receipt at all is answered with error code 15.
        h.send(printMessage("p3", "lan", "\"printDuplicate\":false")); // no receipt at all
        assertEquals(15, h.answer("p3", 10000).getInt("errorCode"));
    }

    @Test
    public void pagePrintReceiptFetchesTheUrlAndPrints() throws Exception {
        PosHarness h = startWithPrinter();
        // "asked" opens when the server receives the request, and "release" holds the response
        // back for up to 30 s.
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/receipt", exchange -> {
            asked.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] body = RECEIPT.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // the UI thread runs on while the fetch waits for the server
            long start = System.currentTimeMillis();
            // Calls the bridge method directly, without a callbackId, which is why the answer is
            // read under the empty id below.
            h.onBridge(() -> h.bridge.printReceipt("TCP:127.0.0.1", printer.portSettings(), "lan", url + "/receipt"));
            h.waitFor(() -> asked.getCount() == 0, 30000);
            h.idle();
            // If the fetch held the main looper, idle would wait for the 30 s release timeout and
            // this 5 s check would fail.
            assertTrue(System.currentTimeMillis() - start < 5000);
            release.countDown();
            renderReceipt(h, "<p>Total 10.00</p><pre></pre></body>");
            JSONObject answer = h.answer("", 60000);
            assertEquals("Document printed", answer.getString("textResponse"));
            assertRasterDocumentPrinted();

            // a failed fetch ends the task as an error
            h.send(printMessage("u2", "lan", "\"receiptURL\":\"" + url + "/missing\""));
            answer = h.answer("u2", 30000);
            assertEquals("fail", answer.getString("result"));
            assertEquals(15, answer.getInt("errorCode"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cloudPrintGoesThroughAndroidPrinting() throws Exception {
        PosHarness h = startWithPrinter();
        // Collects the names of jobs handed to Android printing.
        List<String> jobs = h.queuePrintJobs();
        h.send(printMessage("c1", "cloud-print", "\"receiptHTML\":" + JSONObject.quote(RECEIPT)
                + ",\"receiptCloudPrintTitle\":\"Receipt 42\""));
        renderReceipt(h, "<p>Total 10.00</p>");
        JSONObject answer = h.answer("c1", 20000);
        assertEquals("ok", answer.getString("result"));
        assertEquals("Document printed", answer.getString("textResponse"));
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(Arrays.asList("Receipt 42"), jobs);
        assertEquals(0, printer.received().length);
    }

    @Test
    public void printerStatesAnswerTheirErrorCodes() throws Exception {
        PosHarness h = startWithPrinter();
        // Parallel arrays: offline gives 11, cover open gives 13, paper out gives 12.
        String[] states = {"offline", "cover", "paper"};
        int[] codes = {11, 13, 12};
        for (int i = 0; i < states.length; i++) {
            // Exactly one fault is set in each round, and the other two are cleared from the round
            // before.
            printer.setOffline(i == 0);
            printer.setCoverOpen(i == 1);
            printer.setPaperOut(i == 2);
            h.send(printMessage(states[i], "lan", "\"receiptHTML\":" + JSONObject.quote(RECEIPT)));
            renderReceipt(h, "Total");
            JSONObject answer = h.answer(states[i], 60000);
            assertEquals(states[i], "fail", answer.getString("result"));
            assertEquals(states[i], codes[i], answer.getInt("errorCode"));
        }
        // ESC * r A, the raster-mode start that begins every raster document, never reaches the
        // printer while a fault is reported.
        assertEquals(-1, indexOf(printer.received(), new byte[] {0x1b, '*', 'r', 'A'}, 0));
    }

    @Test
    public void openDrawerSendsBelAndAnswersPostErrorWithoutPort() throws Exception {
        PosHarness h = startWithPrinter();
        h.send("{\"methodName\":\"openDrawer\",\"callbackId\":\"d1\",\"portName\":\"TCP:127.0.0.1\",\"portSettings\":\""
                + printer.portSettings() + "\",\"printerType\":\"lan\"}");
        JSONObject answer = h.answer("d1", 60000);
        assertEquals("ok", answer.getString("result"));
        assertEquals("Drawer opened", answer.getString("textResponse"));
        // BEL (0x07) somewhere in the received bytes is the drawer kick.
        assertTrue(indexOf(printer.received(), new byte[] {0x07}, 0) >= 0);

        // Without a portName, the task fails with error code 1.
        h.send("{\"methodName\":\"openDrawer\",\"callbackId\":\"d2\",\"portSettings\":\"9100\",\"printerType\":\"lan\"}");
        answer = h.answer("d2", 5000);
        assertEquals("fail", answer.getString("result"));
        assertEquals(1, answer.getInt("errorCode"));
    }

    private static final String MPOP = "00:12:F3:00:00:01", PORTABLE = "00:15:0E:00:00:02";

    /** A paired Star Bluetooth device with its stand-in on the link. */
    private static <T extends StarReceiptPrinter> T pair(String address, T standIn) {
        ShadowStarLink.connect(address, standIn);
        PosHarness.pairDevice(address, standIn.getClass().getSimpleName());
        return standIn;
    }

    private static void scanReachesThePage(PosHarness h, MPop mpop, String code) {
        mpop.scan(code);
        // The exact script the page must be sent, with the code inside double quotes.
        String trigger = "AppBridge.trigger('barcode-scanned', \"" + code + "\")";
        h.waitFor(() -> h.scripts().contains(trigger), 30000);
    }

    @Test
    public void mpopScansAndPrintsAndItsReaderScansAgainAfterwards() throws Exception {
        // StarIO's "BT:" takes the first bonded device with a Star Micronics address
        MPop mpop = pair(MPOP, new MPop());
        PosHarness h = PosHarness.start();
        h.send("{\"methodName\":\"enableBarcodeScannerMPOP\",\"callbackId\":\"m1\"}");
        assertEquals("ok", h.answer("m1", 20000).getString("result"));
        scanReachesThePage(h, mpop, "4006381333931");

        h.send("{\"methodName\":\"printReceipt\",\"callbackId\":\"m2\",\"portName\":\"BT:" + MPOP + "\",\"portSettings\":\"\","
                + "\"printerType\":\"bluetooth-mpop\",\"receiptHTML\":" + JSONObject.quote(RECEIPT) + "}");
        renderReceipt(h, "<p>Total 10.00</p>");
        JSONObject answer = h.answer("m2", 60000);
        assertEquals("Document printed", answer.getString("textResponse"));
        // The mPOP prints 160 lines of 51 bytes, which is 408 dots.
        assertRasterDocumentPrinted(mpop.received(), 160, 51);
        // Scanning must still reach the page after a print on the same device.
        scanReachesThePage(h, mpop, "5000112637922");
    }

    @Test
    public void openDrawerOnTheMpopSendsBel() throws Exception {
        MPop mpop = pair(MPOP, new MPop());
        PosHarness h = PosHarness.start();
        h.send("{\"methodName\":\"openDrawer\",\"callbackId\":\"m3\",\"portName\":\"BT:" + MPOP + "\",\"portSettings\":\"\","
                + "\"printerType\":\"bluetooth-mpop\"}");
        assertEquals("Drawer opened", h.answer("m3", 60000).getString("textResponse"));
        assertTrue(indexOf(mpop.received(), new byte[] {0x07}, 0) >= 0);
    }

    @Test
    public void printReceiptOnThePortablePrinterSendsAnEscPosImage() throws Exception {
        StarPortablePrinter portable = pair(PORTABLE, new StarPortablePrinter());
        PosHarness h = PosHarness.start();
        h.send("{\"methodName\":\"printReceipt\",\"callbackId\":\"s1\",\"portName\":\"BT:" + PORTABLE + "\",\"portSettings\":\"mini\","
                + "\"printerType\":\"bluetooth-portable\",\"receiptHTML\":" + JSONObject.quote(RECEIPT) + "}");
        renderReceipt(h, "<p>Total 10.00</p>");
        assertEquals("Document printed", h.answer("s1", 60000).getString("textResponse"));
        // GS v 0: 51 bytes (408 dots) by 160 lines
        assertTrue(indexOf(portable.received(), new byte[] {0x1d, 'v', '0', 0, 51, 0, (byte) 160, 0}, 0) >= 0);
    }
}
