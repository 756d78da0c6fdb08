/*
 * Hosts one full-screen WebView that loads a remote web app and sends each tapped link either back
 * into the WebView or out to another app. onCreate builds the view, exposes a JavaScript bridge
 * and installs clients whose callbacks use proceedUrl, invokeScript and showNotNetNativeMesssage.
 * The static helpers reach the view through the static instance field, so onCreate must run before
 * they are used. Connectivity is checked before the first load and before each navigation. When
 * offline, the code either calls a page function named showNoInternet or replaces the page with a
 * local retry screen that links back to homeURL.
 */
package com.ralbenor.mordoors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate and null until then, which invokeScript checks before touching it.
     */
    WebView myWebView = null;
    /**
     * The host of this URL decides which links stay inside the WebView, and the offline screen's
     * retry link points here.
     */
    String homeURL = "https://portal.example/app/w/e/indexV2.html";
    /**
     * Set to the most recently created activity in onCreate; the static helpers dereference it
     * with no null check.
     */
    public static MainActivity instance;

    /**
     * Tests the link prefixes in order: mailto opens a compose intent, tel opens the dialer
     * without placing a call, wa.me goes to one fixed package, same-host https loads in place, and
     * anything else goes to an external viewer. Failures to start an activity are swallowed, so a
     * link nobody can handle does nothing.
     */
    private void proceedUrl(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else if (url.startsWith("https://wa.me/")) {
                try {
                    Uri uri = Uri.parse(url);
                    PackageManager pm = this.getPackageManager();
                    Intent waIntent = new Intent(Intent.ACTION_VIEW);
                    waIntent.setPackage("com.whatsapp");
                    waIntent.setData(uri);
                    // Launches only when that package resolves; otherwise the tap is dropped with
                    // no browser fallback.
                    if (waIntent.resolveActivity(pm) != null) {
                        startActivity(waIntent);
                    }
                } catch (Exception e) {
                }
            } else if (isAppUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);
                } catch (Exception e) {
                }
            }
        }
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String appHost = Uri.parse(homeURL).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && appHost != null && appHost.equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the view is built so that the client callbacks and invokeScript can
        // reach this activity.
        instance = this;
        try {
            // getSupportActionBar can return null depending on the theme; catching the exception
            // leaves the layout unchanged.
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        myWebView = new WebView(this);
        myWebView.setBackgroundColor(Color.parseColor("#343E61"));
        setContentView(myWebView);
        WebAppInterface webAppInterface = new WebAppInterface(this);
        // Page JavaScript reaches the WebAppInterface methods through a global named NativeApp.
        myWebView.addJavascriptInterface(webAppInterface, "NativeApp");
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setOnTouchListener(new OnSwipeWebviewTouchListener(this));
        //This below code is for determine user location
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to any requesting origin without a prompt; the false argument
                // means the grant is not retained.
                callback.invoke(origin, true, false);
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isNetworkStatusAvialable(MainActivity.instance)) {
                    instance.proceedUrl(view, url);
                } else {
                    // When offline, the navigation is abandoned and the current page is asked to
                    // show its own offline message.
                    invokeScript("showNoInternet", "");
                }

                // Always claiming the load means the WebView never navigates by itself; even
                // same-host links go through proceedUrl, which calls loadUrl.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only these two offline error descriptions are handled; any other error leaves
                // the WebView's default behaviour in place.
                if (error.getDescription().equals("net::ERR_INTERNET_DISCONNECTED") || error.getDescription().equals("net::ERR_ADDRESS_UNREACHABLE")) {
                    // Failed requests whose URL contains /app/j/ or /app/f/ keep the current page
                    // and notify it by script; other matching failures replace the page with the
                    // native offline screen.
                    if (request.getUrl().toString().contains("/app/j/") || request.getUrl().toString().contains("/app/f/")) {
                        invokeScript("showNoInternet", "");
                    } else {
                        showNotNetNativeMesssage(view);

                    }
                }
            }
        });
        //Load the URL
        if (isNetworkStatusAvialable(this)) {
            // Starts at a loading page rather than homeURL.
            myWebView.loadUrl("https://portal.example/app/w/e/loading.html");
        } else {
            showNotNetNativeMesssage(myWebView);
        }
        setContentView(myWebView);
    }

    public void showNotNetNativeMesssage(WebView view) {
        // The anchor wraps both the image and the text, so a tap anywhere on it navigates to
        // homeURL, which passes through shouldOverrideUrlLoading and its connectivity check again.
        view.loadData("<html lang=\"en\"><head><style type=\"text/css\">body {margin:0px;height:100%;vertical-align: middle;}.center {position:absolute;top:20%;left:0px;display: block;margin-top: auto;margin-left: auto;margin-right: auto;width: 95%;text-decoration:none;opacity:0.5;text-align:Center;color:black;}</style></head><a class=\"center\" href=\""
                + homeURL + "\"><img style=\"width:50%\"   border=\"0\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAALEwAACxMBAJqcGAAAFRxJREFUeJztnXuUXlV1wH+TJ5hgAgmYh5pMAimvgARK5VGU8EYFITxbwQdWEYooikUruGwBBQEVpSgsCG2lRcqiUKogj7RLKRDeDwF5CYhgSAJIAiGZTGb6x57rfEy+mfn2Oeeec8/99m+tvbKWOPfsfe7d9zv3nP0AwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMwzAMo2l0pFbA5mwAzAZmAp3ADGAqMBmY1CfjgbHAmD4B6OqTNcAbwCvA8r5//wA81ye/BVaXb0p7Yg4SjgnALsBOwHZ9shkwsuRx1wFPAQ/3yb3AncCKEsdtC8xBxJkJ7APMB3YDtgF2JNWonx7g18D/AYuAW4DXk2pktAVbAl8DfgV0A30JiJrgV8CpwFzgs+K0dbMQpzioZIf9FDyAOIsnQHnyWgjxgBHI8uTHtI/0GVJD3ArcCT9GwSGMSjTgG8Byyj/8MaWpcDZwBTvWTRqx1zgCmRbNfWDmlrWAJcDW/tMqFEPtgauod7LKFfpAX6KbEwYbcYs4EqKbFcQ6uNq4Jc+E2rUg60rCbPuQ24hfcBDyAON3emqnjdJM4M31e4xdtt+gu+cG6X6MD5/a/DyAk/nnP6VfmdMFQJM0f6PsSsoEt3LKpHaAQpqoTYxwNqigbN/U/9G7IfKzD3cOAi5oCgVn1UixT9hoF5T0Yv+DwnrWuWNKtPXfCn3KilWoh1AhlRSJLoSY56qdgl8fcWV1N2A+i/i/9ydLWCBxvnUNjbXqvzHYMMW2AlRWEPcD81qvo2Wfx/jcAZQ3xA0W5iA1o7G8iTOgLwdFiuj3MfeETrgrdxYoiUpY+yUNcyXMqqwkkNr9KgrLLLGIOfKD/qlgUYnN5lbMXBfYGFgMwJBWYlQQEqaJJeNiFNnkKSWjhbR4SsTDpRQwiebdWLXw6lhZIbmQI5eiTnxk9oEGn3jpB+jOzEVD8A/iFrJDgfRLNDUt20vVOfrCpvlgTjGjMnn35chRt63HcmxmatwsTnCEfIDxJNeg1SdSGRrCz8RMXhb+iwAa/swyhOpOeZm+NCnZX1KTt4JrbDo+xGWjjKZxMQi3jxIE9xJ4kqaHu3yrcGmRKVcdPmWJ8lmfmBS4eNfKvH7jXUjKAzxoswcbdgNQEtUcW+yhU3sHjeVHtADeocYxIdXNbJeMd9nm/cqXPWBnOeKIvHaRfH4hlU+uKCuVD7d1Hm4Vf+JkTQCnS93qJzyc4lgO5u9+sZE9ShhkCsk9ZpUuPKJ5xTgi/n6wFhDYQfqY+3Fi3OVMJhbeAJj9wFMDQlfpBLhyhJc4lVGp+Dx6d7fFOGkoP4HHjZT7Xji9jIwB2zP1mdd9OAm/hZDaSJ8pPgUCTH9YzQQ+NmRRl0J8z9nFwvdZYnQsQKmmVfOldpsVKfAGJWCjd+ai9cqQ0gNgU8l8ywl/Nt+VwmXivr8pJjGg3nN/6uQ1LHnBjxgX8oJYJpeMg1ow4OPcwcX2pq+yi0ebbjGXB71OGz7D4HzHtfcqMj5pmnB8OSBGL93VAWjdt7XbwIxiFWWrxv/9IjbO8p5yunn+Ogy6zMO2zTtT4uZvbD7bWwmtUqmsj2pF0B2SYNhyEr+Gy5RvYqsdt4FMC2vy+S8gDU1w5Nl9P/TcK2g+yHGV+q6bKDc/XfwJRSdGMR+3TOttyhmiK2mtNWK5ZJbA5Kb3ZS3EkqIpxKZkq4qXz1Tpdn5P3q8UKIVHwwwbqjqcxsJ/OQw/15Q/X1a5rnp7yUOFaiGg5SEFTdVTFRnFOxOlHQ2tjBSV+TmOkOI5+eB+nXqNyg/Mj0NrYGZbEjK1zf1C7s5pYL/jnRSNjbPBIDv0QAm6zI3mQ9yE/gqrBvnZK7A1DRL9/YGjtuaJo5QNC3Ktiw/QBvfaMFSOklb+Zq1DYsPs16F6Zp7ZZb5MqS7lahB9ZdF1xx+gczgSfZGw/jiEjOYdRBVfjlshjOUAR7KkyZRHZ6JHcdDOZxDBlZ6W9Y5jGVmrPJRmjpzAmfxRYJ1Q1Pj8w8t/N/rqpcY2bMqb/dEwLyTlVyAUchp5Mkbi/oEYqTjLsDwRyDe0t6arP0qzlW3/XKmqFjuVK7iDVK7X2Pdb1N1iGtoT5MvtFiP0s+Ce0c8m6zZQRlxHNfiXjBu+NGfC3hhV1Hrtf4MaYS6qRl4JOhkbk2JVvQGqR1YWYgtO/JeTEBdH/qw+GJrPYgkU1EqWXAvcB/gQ9HoxOEsWdEfq8mdXYTRl9RiwHJTMqeb9KvRNl/kOqNbedBvk1oxkc0=\" /><br/>Lost internet connection?<br/>Tap to retry</a></body></html>\n\n",
                "text/html", "utf-8");
    }

    /**
     * Replaces the current page with HTML supplied by the caller; loadData gives it a data URL and
     * no base URL, so relative links in it do not resolve against the app host.
     */
    public void loadWebContent(String webContent) {
        myWebView.loadData(webContent,
                "text/html", "utf-8");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            // Back steps through WebView history first; only when no history remains does the
            // activity get the default back handling.
            myWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports only whether some network is connected, not whether the server is reachable; a
     * missing service or no active network yields false.
     */
    public static boolean isNetworkStatusAvialable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null)
                if (netInfo.isConnected())
                    return true;
        }
        return false;
    }

    /**
     * Calls a global JavaScript function with one quoted string argument by loading a javascript:
     * URL; for example, invokeScript("f", "it's") runs f('it\'s'). The function name is inserted
     * unescaped, so it must be a plain identifier.
     */
    public static void invokeScript(String functionName, String parameter) {
        if (instance.myWebView != null) {
            // escape the argument so it stays inside the single-quoted JavaScript string literal
            final String escapedParameter = parameter == null ? null : parameter
                    .replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // safe dispatching back to UI thread if needed
            try {
                // post queues the load on the view's UI thread, so callers on other threads, such
                // as the JavaScript bridge, can use this method.
                instance.myWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            instance.myWebView.loadUrl("javascript:" + functionName + "('" + escapedParameter + "')");
                        } catch (Exception ie) {
                            //ignore for now
                        }
                    }
                });
            } catch (Exception jre) {
                //ignore for now
            }
        }
    }
}
