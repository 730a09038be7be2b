/*
 * Settings screen with yes/no radio pairs for auto-pause, live tracking and the accuracy filter.
 * On creation each pair is checked from the current static flags in DataS. The live tracking rows
 * are shown only when stored authentication data exists. Each click writes the new flag to DataS
 * and persists it through DataLayer.setSettingsValue, so the in-memory value and the stored
 * setting stay in step.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class ActivitySettings extends Activity implements RadioButton.OnClickListener {

    private DataLayer  dataLayer;
    private boolean authenticated = false;
    RadioButton autopauseYes, autopauseNo;
    RadioButton liveYes, liveNo,workoutSimple, workoutInterval;
    RadioButton filterYes, filterNo;

    /**
     * Static handle to the most recent instance, assigned in onCreate so other code can reach the
     * open settings screen.
     */
    public static ActivitySettings instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        dataLayer = new DataLayer(getBaseContext());
        super.onCreate(savedInstanceState);
        this.instance = this;
        setContentView(R.layout.activity_settings);

        // A non-empty first entry in the authentication data marks the user as signed in, which
        // controls whether the live tracking choice is offered.
        ArrayList<String> authData = dataLayer.getAuthenticationData();
        if (!authData.get(0).equals("")) {
            authenticated = true;
        }

        RadioGroup liveButtons = (RadioGroup) findViewById(R.id.liveButtons);
        TextView liveLabel = (TextView) findViewById(R.id.liveLabel);
        TextView liveDesc = (TextView) findViewById(R.id.descRTT);

        if (!authenticated ) {
            liveButtons.setVisibility(View.GONE);
            liveLabel.setVisibility(View.GONE);
            liveDesc.setVisibility(View.GONE);
        } else {
            liveButtons.setVisibility(View.VISIBLE);
            liveLabel.setVisibility(View.VISIBLE);
            liveDesc.setVisibility(View.VISIBLE);
        }


        autopauseYes = (RadioButton) findViewById(R.id.autopauseYes);
        autopauseNo = (RadioButton) findViewById(R.id.autopauseNo);
        liveYes = (RadioButton) findViewById(R.id.liveYes);
        liveNo = (RadioButton) findViewById(R.id.liveNo);
        filterYes = (RadioButton) findViewById(R.id.filterYes);
        filterNo = (RadioButton) findViewById(R.id.filterNo);


        // The flags are stored as 0 or 1 ints, and exactly one radio button of each pair is
        // checked.
        if (DataS.autoPauseEnabled == 1) {
            autopauseYes.setChecked(true);
        } else {
            autopauseNo.setChecked(true);
        }

        // The live flag is inverted: isRTToff of 1 means live tracking is off, so "No" is checked.
        if (DataS.isRTToff == 1) {
            liveNo.setChecked(true);
        } else {
            liveYes.setChecked(true);
        }


        if (DataS.isAccuracyFilterOff == 1) {
            filterNo.setChecked(true);
        } else {
            filterYes.setChecked(true);
        }

    }





    @Override
    public void onClick(View v) {


        // Several groups are tested in turn rather than with else-if, but a view matches at most
        // one group, so only one block runs per click.
        if ((v == autopauseNo) || (v == autopauseYes)) {

            if (v == autopauseYes) {



                // Acts only on a 0 to 1 change, so tapping Yes again does not restart the pause
                // clock.
                if (DataS.autoPauseEnabled == 0) {
                    DataS.autoPauseEnabled  = 1;
                    dataLayer.setSettingsValue("autoPauseEnabled", String.valueOf(1));

                    // With a nonzero workout state, auto-pause starts immediately and its start
                    // time is stamped for the later elapsed-time sum; otherwise the pause flag is
                    // just cleared.
                    if (DataS.wState != 0) {
                        DataS.autoPause = 1;
                        DataS.wAutoPauseTime = new Date().getTime();
                        dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
                        dataLayer.setSettingsValue("wAutoPauseTime", String.valueOf(DataS.wAutoPauseTime));
                    } else {
                        DataS.autoPause = 0;
                        dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
                    }
                }

            } else {
                if (DataS.autoPauseEnabled == 1) {
                    DataS.autoPauseEnabled  = 0;
                    dataLayer.setSettingsValue("autoPauseEnabled", String.valueOf(0));

                    // If the workout is auto-paused when the feature is turned off, the pause is
                    // ended and its length is added to the running total. For example, paused at
                    // 1,000,000 ms and switched off at 1,030,000 ms, 30,000 ms is added to
                    // wAutoPauseMilis.
                    if (DataS.autoPause == 1) {
                        DataS.autoPause = 0;
                        long d_delta = new Date().getTime() - DataS.wAutoPauseTime;
                        DataS.wAutoPauseMilis += d_delta;

                        dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
                        dataLayer.setSettingsValue("wAutoPauseMilis", String.valueOf(DataS.wAutoPauseMilis));
                    }
                }
            }
        }

        // Unlike auto-pause, the live setting is written on every click, even when the value is
        // unchanged.
        if ((v ==liveNo) || (v == liveYes)) {

            if (v == liveYes) {
                DataS.isRTToff = 0;
            } else {
                DataS.isRTToff = 1;
            }

            dataLayer.setSettingsValue("isRTToff", String.valueOf(DataS.isRTToff));

        }



        // Choosing "No" for the filter sets isAccuracyFilterOff to 1.
        if ((v == filterNo) || (v == filterYes)) {

            if (v == filterNo) {
                DataS.isAccuracyFilterOff = 1;
            } else {
                DataS.isAccuracyFilterOff = 0;
            }

            dataLayer.setSettingsValue("isAccuracyFilterOff", String.valueOf(DataS.isAccuracyFilterOff));

        }


    }

}
