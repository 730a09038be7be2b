/*
 * Feeds each touch event to a GestureDetector whose onFling decides whether the gesture was a
 * horizontal swipe and, if so, calls one of two empty methods that subclasses override.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight on a horizontal fling. The touch is never consumed, so the
 * scroll views and buttons under it keep working.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Distance is in pixels and velocity in pixels per second, as GestureDetector reports them.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector never saw the start of the
                // gesture; that fling is ignored.
                if (e1 == null)
                    return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Example: diffX -150, diffY 40 and velocityX -800 are mostly horizontal and above
                // both thresholds, so onSwipeLeft runs; a diffX of 90 is below the distance
                // threshold and is no swipe.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
