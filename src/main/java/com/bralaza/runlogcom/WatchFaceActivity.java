/*
 * Listens to the display manager from onCreate to onDestroy and turns each display change into one
 * of two abstract calls for the watch face subclass. A change is read as a doze (onScreenDim) only
 * for the two doze states; every other state is passed on as onScreenAwake, and added or removed
 * displays are ignored.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

/**
 * The watch face's base screen: tells its subclass when the display dozes (onScreenDim) and when
 * it wakes again (onScreenAwake).
 */
public abstract class WatchFaceActivity extends Activity implements DisplayManager.DisplayListener {

    public abstract void onScreenDim();

    public abstract void onScreenAwake();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is registered after the base setup, with a null handler, so changes arrive
        // on the calling thread's looper.
        super.onCreate(savedInstanceState);
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(this, null);
    }

    @Override
    protected void onDestroy() {
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(this);
        // Unregistered before the base teardown so no change reaches a destroyed screen.
        super.onDestroy();
    }

    public void onDisplayChanged(int displayId) {
        // A display that is already gone gives null, and then nothing is called.
        Display display = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
        if (display == null)
            return;
        int state = display.getState();
        // Doze and doze-suspend both count as dim; on, off and unknown all fall to onScreenAwake.
        if (state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND)
            onScreenDim();
        else
            onScreenAwake();
    }

    /**
     * Only state changes of known displays matter here.
     */
    public void onDisplayAdded(int displayId) {
    }

    public void onDisplayRemoved(int displayId) {
    }
}
