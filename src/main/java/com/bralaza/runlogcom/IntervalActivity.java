package com.bralaza.runlogcom;

import android.app.Activity;

public class IntervalActivity extends Activity {
    public static IntervalActivity a;

    void addItem(IntervalItemData item) {
    }

    void updateItem(IntervalItemData item, int position) {
    }

    void deleteItem(int position) {
    }
}
