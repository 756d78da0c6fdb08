/*
 * Turns a fling across a WebView into one step through that view's history. onTouch records the
 * touched view and passes every event to a GestureDetector, whose onFling callback judges the
 * fling's direction, distance and speed and then calls goBack or goForward on the recorded view.
 * onTouch must run before any fling callback, because webView is set only there.
 */
package com.ralbenor.mordoors;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A horizontal swipe across the WebView moves through its history: to the right goes back, to
 * the left goes forward. Every touch still reaches the page.
 */
public class OnSwipeWebviewTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private WebView webView;

    public OnSwipeWebviewTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A fling counts only when it is more horizontal than vertical and both its x
                // distance and its x speed exceed 100. For example, (100,300) to (600,300) gives
                // diffX 500 and diffY 0, so it passes, while (100,100) to (250,600) fails because
                // 150 ≤ 500.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_THRESHOLD
                        || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                if (diffX > 0 && webView.canGoBack()) {
                    webView.goBack();
                } else if (diffX < 0 && webView.canGoForward()) {
                    webView.goForward();
                }
                // Returns true for every qualifying fling, even when there is no history in that
                // direction.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        webView = (WebView) v;
        gestureDetector.onTouchEvent(event);
        // false, so that the page still gets every touch
        return false;
    }
}
