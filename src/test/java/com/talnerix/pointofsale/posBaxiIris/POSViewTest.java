/*
 * Starts POSView and checks the URL it loads and the two scripts it injects once the page has
 * finished. It also checks the fail answer the bridge gives to a methodName it does not know.
 */
package com.talnerix.pointofsale.posBaxiIris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class POSViewTest {

    @Test
    public void startLoadsThePageInjectsTheBridgeAndAnswersUnknownCommands() throws Exception {
        PosHarness h = PosHarness.start();
        // pos.local.example does not answer here, so the remote URL is loaded
        assertEquals(h.activity.getString(R.string.appURL), h.loadedUrl());
        // the test plays the engine: the page has loaded
        shadowOf(h.webView).getWebViewClient().onPageFinished(h.webView, shadowOf(h.webView).getLastLoadedUrl());
        List<String> scripts = h.scripts();
        // The AppWrapper script is second to last and WebViewBridge.js is last, so both are read
        // from the end of the recorded scripts.
        String wrapper = scripts.get(scripts.size() - 2);
        assertTrue(wrapper, wrapper.startsWith("window.AppWrapper = "));
        // substring(20) drops the 20-character "window.AppWrapper = " prefix, and length minus 1
        // drops the last character, leaving the JSON object.
        JSONObject appWrapper = new JSONObject(wrapper.substring(20, wrapper.length() - 1));
        assertEquals("1.1.2", appWrapper.getString("version"));
        assertEquals("Android", appWrapper.getString("platform"));
        assertEquals("com.talnerix.pointofsale.posBaxiIris", appWrapper.getString("bundleID"));
        try (InputStream in = h.activity.getAssets().open("WebViewBridge.js")) {
            // The "\\A" delimiter makes next() return the whole asset, which must equal the
            // injected script exactly.
            assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), scripts.get(scripts.size() - 1));
        }

        // refund is not a command the bridge knows, so it answers fail with errorCode 1 and names
        // the method.
        h.send("{\"methodName\":\"refund\",\"callbackId\":\"c1\"}");
        JSONObject answer = h.answer("c1", 5000);
        assertEquals("fail", answer.getString("result"));
        assertEquals(1, answer.getInt("errorCode"));
        assertEquals("No such command: refund", answer.getString("textResponse"));
    }
}
