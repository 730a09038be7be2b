/*
 * Lets the user start either a basic workout or an interval workout. The basic choice opens a
 * dialog of auto-lap options in the current unit. The chosen option is stored as the autoLaps
 * setting and mirrored into DataS, the training flag is cleared in both places, the dashboard's
 * workout icon is refreshed, and MainActivity is opened. The interval choice opens
 * IntervalsActivity with an opener extra of "selector".
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

public class WorkoutSelectorActivity extends Activity {
    DataLayer dataLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_selector);

        dataLayer = new DataLayer(this.getBaseContext());

        RelativeLayout basic = (RelativeLayout) findViewById(R.id.basicItem);
        RelativeLayout interval = (RelativeLayout) findViewById(R.id.intervalItem);

        basic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String every = getString(R.string.preferencesEvery) + " ";
                String unitLabel = "km";
                String unitLabelOne = "km";
                // DataS.unit 1 switches the labels to miles, with the singular "mile" for the "1"
                // entry; any other value keeps km.
                if (DataS.unit == 1) {unitLabelOne = "mile"; unitLabel = "miles";}

                // The index of each label is the value of which in the click handler, so this
                // order must stay aligned with the mapping there.
                String[] laps = new String[] {
                        getString(R.string.preferencesOff),
                        every + "0.5 " + unitLabel,
                        every + "1 " + unitLabelOne,
                        every + "5 " + unitLabel,
                        every + "10 " + unitLabel,
                        every + "1 " + getString(R.string.one_minute),
                        every + "5 " + getString(R.string.many_minute),
                        every + "10 " + getString(R.string.many_minute)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutSelectorActivity.this);
                builder.setTitle(getString(R.string.wselSaveSplits));
                builder.setItems(laps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 (off) stays "0". Distance choices map to their value in the
                        // current unit, for example index 1 to "0.5". The timed choices map to
                        // negatives: index 5 (1 minute) to "-1", 6 to "-2" and 7 to "-3".
                        String autoLapsValue = "0";
                        if (which == 1) {autoLapsValue = "0.5";}

                        if (which == 2) {autoLapsValue = "1";}
                        else if (which == 3) {autoLapsValue = "5";}
                        else if (which == 4) {autoLapsValue = "10";}
                        else if (which == 5) {autoLapsValue = "-1";}
                        else if (which == 6) {autoLapsValue = "-2";}
                        else if (which == 7) {autoLapsValue = "-3";}

                        // The stored strings persist the choice, and the DataS fields set just
                        // after apply it in memory without reloading settings.
                        dataLayer.setSettingsValue("autoLaps", autoLapsValue);
                        dataLayer.setSettingsValue("activatedTraining", "0");
                        DataS.activatedTraining = 0;
                        // "0.5" parses to 0.5f, and "-2" to -2.0f.
                        DataS.autoLaps = Float.parseFloat(autoLapsValue);

                        // DashboardActivity.instance must not be null here, or this throws.
                        DashboardActivity.instance.refreshWorkoutIcon();
                        // MainActivity is opened on top, and this activity is not finished.
                        Intent myIntent = new Intent(WorkoutSelectorActivity.this, MainActivity.class);
                        startActivity(myIntent);
                        overridePendingTransition(0, 0);
                    }
                });
                builder.show();


            }
        });

        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(WorkoutSelectorActivity.this, IntervalsActivity.class);
                myIntent.putExtra("opener", "selector");
                startActivity(myIntent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.workout_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
