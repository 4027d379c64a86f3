/*
 * A WebView that loads receipt HTML and tells its subclass when the page is ready to print or has
 * failed to load. When a receipt width and a viewport are both positive, it sets the page body to
 * the receipt width once the page has loaded. It then measures the page height, scales it and lays
 * the view out at the viewport width by that height; readiness is reported from the scale change
 * that follows. Otherwise it reports readiness as soon as the page has loaded.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

@SuppressLint("SetJavaScriptEnabled")
public abstract class PrintWebViewAbstract extends WebView {

    /**
     * A percentage: setInitialScale takes one, and the height below divides it by 100.
     */
    int finalScale;

    int finalReceiptWidth;

    int finalViewport;

    /**
     * Set only once the forced layout is under way, so scale changes before that do not report
     * readiness.
     */
    boolean isFinished = false;

    public PrintWebViewAbstract(Context context, int scale, int receipt_width, int viewport) {
        super(context);
        finalScale = scale;
        finalReceiptWidth = receipt_width;
        finalViewport = viewport;

        getSettings().setJavaScriptEnabled(true);

        // Every layout change puts the initial scale back to the configured percentage.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int oldLeft, int oldTop, int oldRight, int oldBottom, int newLeft, int newTop, int newRight, int newBottom) {
                WebView webView = (WebView)v;
                webView.setInitialScale(finalScale);
            }
        });
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onPrintError();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                if (finalReceiptWidth > 0 && finalViewport > 0)
                {
                    if (isFinished)
                        onPrintReady();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


                if (finalReceiptWidth > 0 && finalViewport > 0)
                {
                    // The script returns the body's scroll height at the receipt width, which
                    // arrives as the string value.
                    String js = "(function() { document.body.style.width = '"+ finalReceiptWidth +"px'; return document.body.scrollHeight; })();";
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            // The height is scaled by the percentage and rounded up: a scroll
                            // height of 1201 at scale 50 gives 600.5, which rounds up to 601.
                            int height = (int)Math.ceil(Integer.parseInt(value) * (finalScale / 100.0f));
                            // EXACTLY fixes the size regardless of any parent, so the view can be
                            // measured even when it is not attached.
                            int vpw = View.MeasureSpec.makeMeasureSpec(finalViewport, View.MeasureSpec.EXACTLY);
                            int vph = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                            view.measure(vpw, vph);
                            // Set before layout, so a scale change that follows the layout can
                            // report readiness.
                            isFinished = true;
                            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        }
                    });

                }
                else {
                    onPrintReady();
                }
            }
        });
    }
    public abstract void onPrintError();
    public abstract void onPrintReady();

    public void loadHtml(String html) {
        // Base64, as loadData takes the data as a URL: a '#' in plain text would end the page there.
        loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }
}
