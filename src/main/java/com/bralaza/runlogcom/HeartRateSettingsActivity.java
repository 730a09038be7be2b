package com.bralaza.runlogcom;

import android.app.Activity;

public class HeartRateSettingsActivity extends Activity {
}
