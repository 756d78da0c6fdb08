/*
 * Robolectric tests that start MainActivity from its launcher intent and check, through the shadow
 * of its WebView, what it ends up loading. They cover the start page online and offline, where
 * tapped links go, how load errors are handled, the location prompt, the back key, script
 * escaping, the NativeApp bridge and swipes. Helpers switch the network off, fake load errors and
 * build key and touch gestures. Work that the activity posts to the main looper becomes visible
 * only after the looper is idled, which lastLoadedAfterIdle does.
 */
package com.ralbenor.mordoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start address that the offline page must link to, compared as an exact href.
     */
    static final String HOME = "https://portal.example/app/w/e/indexV2.html";

    Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher does, from the manifest's launcher intent. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ralbenor.mordoors");
        // setup drives the activity through its whole start-up sequence, so the WebView is
        // configured and has loaded before the test reads it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how these tests stand for being offline. It must be set before
        // the call it is meant to affect, such as before launch for the offline start page.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.myWebView);
    }

    String lastLoadedAfterIdle(MainActivity activity) {
        // Loads the activity posts instead of making at once show up only after queued main-looper
        // tasks have run.
        ShadowLooper.idleMainLooper();
        return web(activity).getLastLoadedUrl();
    }

    @Test
    public void launchOnline() {
        MainActivity activity = launch();
        // Online, the first load is loading.html, not HOME.
        assertEquals("https://portal.example/app/w/e/loading.html", web(activity).getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(web(activity).getJavascriptInterface("NativeApp") instanceof WebAppInterface);
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void launchOfflineShowsNativeOfflinePage() {
        goOffline();
        MainActivity activity = launch();
        // Offline nothing is loaded by URL. The page comes from loadData and must contain exactly
        // one href, pointing at HOME.
        assertNull(web(activity).getLastLoadedUrl());
        String page = web(activity).getLastLoadData().data;
        assertTrue(page.contains("href=\"" + HOME + "\""));
        assertEquals(page.indexOf("href="), page.lastIndexOf("href="));
    }

    @Test
    public void tapsOnlineGoWhereTheLinkBelongs() {
        MainActivity activity = launch();
        WebView view = activity.myWebView;
        WebViewClient client = web(activity).getWebViewClient();
        ShadowApplication shadowApp = shadowOf(app);

        // Each handled link returns true, so the WebView does not load it itself: mailto starts a
        // SENDTO intent and tel a DIAL intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@portal.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowApp.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowApp.getNextStartedActivity().getAction());

        String wa = "https://wa.me/123";
        assertTrue(client.shouldOverrideUrlLoading(view, wa));
        // While no app resolves the WhatsApp-targeted intent, the wa.me link is still consumed but
        // starts nothing.
        assertNull(shadowApp.getNextStartedActivity());
        Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wa)).setPackage("com.whatsapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.whatsapp";
        info.activityInfo.name = "com.whatsapp.Main";
        // Registering a resolver for the VIEW intent aimed at com.whatsapp makes the next tap
        // start that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(waIntent, info);
        assertTrue(client.shouldOverrideUrlLoading(view, wa));
        assertEquals("com.whatsapp", shadowApp.getNextStartedActivity().getPackage());

        // A link under the portal's web path stays inside the WebView and is loaded there.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://portal.example/app/w/e/x.html"));
        assertEquals("https://portal.example/app/w/e/x.html", web(activity).getLastLoadedUrl());

        // Any other address goes out as a VIEW intent carrying the same address.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"));
        Intent viewIntent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("https://other.example/", viewIntent.getDataString());

        // With checkActivities on, startActivity throws when no activity resolves the intent.
        // These links must still return true and leave the WebView's last URL at x.html.
        shadowApp.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "nothing:handles-this"));
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@portal.example"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals("https://portal.example/app/w/e/x.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void tapOfflineRunsShowNoInternet() {
        MainActivity activity = launch();
        // The network goes off after launch, so the online start page has already loaded. The tap
        // then runs showNoInternet instead of starting any activity.
        goOffline();
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.myWebView, "mailto:a@portal.example"));
        assertEquals("javascript:showNoInternet('')", lastLoadedAfterIdle(activity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void loadError(MainActivity activity, String url, String description) {
        // A dynamic proxy answers every WebResourceRequest method with the failing Uri, which
        // gives the client the request's URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Every fake error has code ERROR_HOST_LOOKUP; the tests vary only the URL and the
        // description.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
        web(activity).getWebViewClient().onReceivedError(activity.myWebView, request, error);
    }

    @Test
    public void offlineLoadErrors() {
        MainActivity activity = launch();
        // A timed-out page under the web path reloads loading.html and shows no offline HTML.
        loadError(activity, "https://portal.example/app/w/e/page.html", "net::ERR_TIMED_OUT");
        assertEquals("https://portal.example/app/w/e/loading.html", lastLoadedAfterIdle(activity));
        assertNull(web(activity).getLastLoadData());

        // A disconnected error on a data request runs showNoInternet. The same error on
        // loading.html replaces the page with the offline HTML that links to HOME.
        loadError(activity, "https://portal.example/app/j/data.json", "net::ERR_INTERNET_DISCONNECTED");
        assertEquals("javascript:showNoInternet('')", lastLoadedAfterIdle(activity));
        loadError(activity, "https://portal.example/app/w/e/loading.html", "net::ERR_INTERNET_DISCONNECTED");
        assertTrue(web(activity).getLastLoadData().data.contains(HOME));

        // In a fresh activity, an unreachable-address error on a file also ends in showNoInternet,
        // with no offline HTML.
        MainActivity second = launch();
        loadError(second, "https://portal.example/app/f/file.pdf", "net::ERR_ADDRESS_UNREACHABLE");
        assertEquals("javascript:showNoInternet('')", lastLoadedAfterIdle(second));
        assertNull(web(second).getLastLoadData());
    }

    @Test
    public void locationIsGrantedToTheOriginWithoutRetaining() {
        MainActivity activity = launch();
        // A one-element array lets the lambda record what the client answers.
        String[] answer = {null};
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example/",
                (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain);
        // The prompting origin is allowed, with retain false, so the grant is not remembered.
        assertEquals("https://portal.example/ true false", answer[0]);
    }

    void pressBack(MainActivity activity) {
        // Both the down and the up event are sent, so the test does not depend on which of them
        // the activity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInHistoryThenFinishes() {
        MainActivity activity = launch();
        // Two pushes make b current with a behind it. The first back goes to a, and the test
        // expects the second back to finish the activity.
        web(activity).pushEntryToHistory("https://portal.example/app/a");
        web(activity).pushEntryToHistory("https://portal.example/app/b");
        pressBack(activity);
        assertEquals("https://portal.example/app/a", activity.myWebView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeScriptEscapesTheParameter() {
        MainActivity activity = launch();
        // The input holds a backslash, a quote, a newline and a carriage return. Each must come
        // out escaped, as a\\b\'c\nd\re, so the string literal inside the javascript: URL stays
        // intact. invokeScript is static, yet its result appears on this activity's WebView.
        MainActivity.invokeScript("fn", "a\\b'c\nd\re");
        assertEquals("javascript:fn('a\\\\b\\'c\\nd\\re')", lastLoadedAfterIdle(activity));
    }

    @Test
    public void nativeAppLoadsWebContentFromAnotherThread() throws Exception {
        MainActivity activity = launch();
        WebAppInterface nativeApp = (WebAppInterface) web(activity).getJavascriptInterface("NativeApp");
        // Calling from another thread stands in for the JavaBridge thread, and join ensures the
        // call has returned before the checks.
        Thread bridge = new Thread(() -> nativeApp.loadWebContent("<h1>Hi</h1>"));
        bridge.start();
        bridge.join();
        // Nothing has loaded yet, which shows the load was handed to the UI thread rather than
        // made on the caller's thread.
        assertNull(web(activity).getLastLoadData());
        ShadowLooper.idleMainLooper();
        ShadowWebView.LoadData data = web(activity).getLastLoadData();
        assertEquals("<h1>Hi</h1>", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("utf-8", data.encoding);
    }

    void swipe(WebView view, float fromX, float fromY, float toX, float toY) {
        long start = SystemClock.uptimeMillis();
        // One down, four moves 10 ms apart and an up at 50 ms form a fast fling: a 500 px swipe
        // covers 125 px per 10 ms, far above the speed threshold.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void swipesMoveThroughHistory() {
        MainActivity activity = launch();
        WebView view = activity.myWebView;
        web(activity).pushEntryToHistory("https://portal.example/app/a");
        web(activity).pushEntryToHistory("https://portal.example/app/b");
        // A zero-length swipe and a mostly vertical one (dx 150, dy 500) must leave history at b.
        // A swipe to the right then goes back to a, and one to the left goes forward to b.
        swipe(view, 100, 300, 100, 300);
        swipe(view, 100, 100, 250, 600);
        assertEquals("https://portal.example/app/b", view.getUrl());
        swipe(view, 100, 300, 600, 300);
        assertEquals("https://portal.example/app/a", view.getUrl());
        swipe(view, 600, 300, 100, 300);
        assertEquals("https://portal.example/app/b", view.getUrl());
    }
}
