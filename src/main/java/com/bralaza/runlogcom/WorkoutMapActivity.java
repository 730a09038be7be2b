package com.bralaza.runlogcom;

import android.app.Activity;

public class WorkoutMapActivity extends Activity {
}
