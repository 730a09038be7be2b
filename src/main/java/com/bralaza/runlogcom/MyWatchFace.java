/*
 * Watch-face activity that shows the watch's own workout if one is started, otherwise a workout
 * mirrored from the phone, otherwise a plain HH:mm clock. It uses the same pattern as the
 * phone-mirror screen: views are bound inside the WatchViewStub inflate callback, which then
 * renders once and registers the receivers. After that, each time, time-zone or app timer
 * broadcast re-renders from static DataS fields. onDestroy unregisters both receivers together,
 * only when the inflate callback has run.
 */
package com.bralaza.runlogcom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyWatchFace extends WatchFaceActivity {
    private static final IntentFilter INTENT_FILTER;

    /**
     * Format of the clock shown when no activity is running.
     */
    private final String TIME_FORMAT_DISPLAYED = "HH:mm";

    private TextView mTime;
    private TextView mDuration;
    private TextView mDistance;
    private TextView mSpeed;
    private LinearLayout mActivity;

    /**
     * Chooses a branch by priority. For example, with wStarted = 1 and mState = 1, the watch's own
     * duration, distance and wVelocity are shown. With wStarted = 0 and mState = 1, the phone
     * values are shown. With neither set, the activity block is hidden and only the clock appears.
     */
    private BroadcastReceiver mTimeInfoReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DataS.wStarted == 1) {
                        mTime.setVisibility(View.GONE);
                        mActivity.setVisibility(View.VISIBLE);
                        mDuration.setText(Utils.formatDuration(DataS.getWDuration()));
                        // Set on each refresh so the distance text keeps a fixed 30 sp size
                        // whichever branch runs.
                        mDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        mDistance.setText(Utils.formatDistance(DataS.wDistance));
                        mSpeed.setText(Utils.formatSpeed(DataS.wVelocity));
                    } else if (DataS.mState == 1) {
                        mTime.setVisibility(View.GONE);
                        mActivity.setVisibility(View.VISIBLE);
                        mDuration.setText(Utils.formatDuration(DataS.getMDuration()));
                        mDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        mDistance.setText(Utils.formatDistance(DataS.mDistance));
                        mSpeed.setText(Utils.formatSpeed(DataS.mSpeed));
                    } else {
                        mTime.setVisibility(View.VISIBLE);
                        mActivity.setVisibility(View.GONE);
                        // Built on every refresh with the default locale; HH gives a 24-hour
                        // clock, so 2:05 pm shows as 14:05.
                        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT_DISPLAYED);
                        mTime.setText(format.format(Calendar.getInstance().getTime()));

                    }
                }
            };
    private BroadcastReceiver mBatInfoReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
    @Override
    public void onScreenDim() {

    }

    @Override
    public void onScreenAwake() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_watch_face);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mActivity = (LinearLayout) stub.findViewById(R.id.activity);
                mDuration = (TextView) stub.findViewById(R.id.duration);
                mDistance = (TextView) stub.findViewById(R.id.distance);
                mSpeed = (TextView) stub.findViewById(R.id.speed);
                mTime = (TextView) stub.findViewById(R.id.time);

                // Draws the correct state right away instead of waiting up to a minute for the
                // first TIME_TICK.
                mTimeInfoReceiver.onReceive(MyWatchFace.this, null);
                registerReceiver(mTimeInfoReceiver, INTENT_FILTER);
                // Registered in the same callback as the time receiver so that onDestroy can
                // unregister them as a pair.
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered only inside the inflate callback, which also set mTime, so
        // they are unregistered in pairs here once it ran.
        if (mTime != null) {
            unregisterReceiver(mTimeInfoReceiver);
            unregisterReceiver(mBatInfoReceiver);
        }
    }

    static {
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction("android.intent.action.TIME_TICK");
        INTENT_FILTER.addAction("android.intent.action.TIMEZONE_CHANGED");
        INTENT_FILTER.addAction("android.intent.action.TIME_SET");
        INTENT_FILTER.addAction("RL_TIMER_CHANGED");
        INTENT_FILTER.addAction("RL_ACTIVITY_FINISHED");
    }
}
