package com.bralaza.runlogcom;

import android.app.Activity;

public class SportListActivity extends Activity {
}
