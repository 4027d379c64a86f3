/*
 * Robolectric shadow for WebView that records every script any WebView evaluates, and every error
 * passed to pageError, in one static list shared by all instances, so a test can check everything
 * the page was sent. It also remembers the initial scale the activity sets, and it hands out a
 * print adapter that never calls back. Every access to the list locks the list itself, and
 * scripts() returns a copy. The @Resetter clears both the base shadow's state and the list between
 * tests.
 */
package com.talnerix.pointofsale.posBaxiIris;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Test shadow: keeps every script a WebView evaluates, where ShadowWebView keeps the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Shared by every shadowed WebView and by the static pageError, so scripts and errors end up
     * in one list in the order they were added.
     */
    private static final List<String> SCRIPTS = new ArrayList<>();
    /**
     * Holds the last value passed to setInitialScale, and 0 if it was never called; ScreenTest
     * reads it through getInitialScale.
     */
    private int initialScale;

    @Implementation
    protected void setInitialScale(int scale) {
        initialScale = scale;
    }

    public int getInitialScale() {
        return initialScale;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        // Passing the call on keeps ShadowWebView's own last-script and last-callback records,
        // which StarJobsTest reads through getLastEvaluatedJavascript and
        // getLastEvaluatedJavascriptCallback.
        super.evaluateJavascript(script, callback);
    }

    /** The engine's print adapter of a page (not called here: Robolectric has no print service). */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Both methods are empty, so neither the layout callback nor the write callback is ever
        // invoked.
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancel, WriteResultCallback callback) {
            }
        };
    }

    /** An error that the page gets, kept among the scripts. */
    public static void pageError(String error) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(error);
        }
    }

    public static List<String> scripts() {
        synchronized (SCRIPTS) {
            // A copy, so the caller can loop over it while other threads keep adding to the list.
            return new ArrayList<>(SCRIPTS);
        }
    }

    @Resetter
    public static void resetScripts() {
        // Clears the base shadow's static state as well as this class's list.
        ShadowWebView.reset();
        synchronized (SCRIPTS) {
            SCRIPTS.clear();
        }
    }
}
