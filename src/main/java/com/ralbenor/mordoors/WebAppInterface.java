/*
 * Lets the WebView's pages hand HTML to MainActivity, which loads it on the UI thread.
 */
package com.ralbenor.mordoors;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Registered as "NativeApp" in the WebView, so that the portal's pages can call the app.
 */
public class WebAppInterface {
    MainActivity activity;

    public WebAppInterface(Context context) {
        // The context must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    @JavascriptInterface
    public void loadWebContent(String webContent) {
        // Pages call this on the WebView's JavaBridge thread, and the WebView is touched only on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadWebContent(webContent);
            }
        });
    }
}
