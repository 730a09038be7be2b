package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the screen tests do as a person would: open the screen another one started, read a text,
 * read the last alert.
 */
class Screens {

    /** The screen that from started last, created as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // This takes the intent out of the queue, so a second call returns the screen started
        // after it; it fails with an exception if nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class before building makes a wrong screen fail here instead of later.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the last alert shown, unless it is a progress dialog. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert is shown or the latest one is a progress dialog; a null
        // message becomes "null".
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void idle() {
        // Runs only the main-thread tasks that are due now and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
