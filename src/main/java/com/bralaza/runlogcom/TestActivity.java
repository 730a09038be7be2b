package com.bralaza.runlogcom;

import android.app.Activity;

public class TestActivity extends Activity {
    public static TestActivity a;
}
