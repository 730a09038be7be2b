package com.bralaza.runlogcom;

import android.app.Activity;

public class StatsActivity extends Activity {
}
