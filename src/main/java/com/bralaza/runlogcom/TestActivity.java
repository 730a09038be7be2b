package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The watch's workout screen: the sport button and the live workout (BlankFragment). Opened from
 * the launcher and again from the ongoing workout notification.
 */
public class TestActivity extends Activity {
    public static TestActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new screen replaces the static handle.
        instance = this;
        // the watch's sport, sync slot and running workout, as saved by saveToStorage
        DataS.loadFromStorage(this);
        // Loaded before the layout is inflated, so its views and fragment see the saved values.
        setContentView(R.layout.activity_test);
    }

    // 1: the confirmation shown after a stop (ActivityAPI.stopActivity)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) finish();
    }
}
