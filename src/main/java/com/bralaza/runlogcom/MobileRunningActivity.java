/*
 * Shows a watch screen that mirrors a workout running on the phone, reading duration, distance and
 * speed from static DataS fields. onCreate sets up a WatchViewStub, and the views are bound only
 * once the stub has inflated its layout; the callback then forces one refresh and registers the
 * receiver. Every clock, time-zone and app timer or finish broadcast re-renders the screen from
 * DataS. When mState is no longer 1 the activity closes itself, and onDestroy unregisters the
 * receiver only if it was registered.
 */
package com.bralaza.runlogcom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MobileRunningActivity extends WearableActivity {
    private static final IntentFilter INTENT_FILTER;

    private final String TIME_FORMAT_DISPLAYED = "HH:mm";

    private TextView mTime;
    private TextView mDuration;
    private TextView mDistance;
    private TextView mSpeed;
    private LinearLayout mActivity;

    /**
     * The Intent is never read, so this can be called directly with a null intent; any action in
     * INTENT_FILTER only triggers a redraw from DataS. It dereferences the view fields, so it must
     * not run before onLayoutInflated has bound them.
     */
    private BroadcastReceiver mTimeInfoReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DataS.mState == 1) {
                        mTime.setVisibility(View.GONE);
                        mActivity.setVisibility(View.VISIBLE);
                        mDuration.setText(Utils.formatDuration(DataS.getMDuration()));
                        // Reapplied on every refresh at 30 sp, overriding whatever size the layout
                        // gave this view.
                        mDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                        mDistance.setText(Utils.formatDistance(DataS.mDistance));
                        mSpeed.setText(Utils.formatSpeed(DataS.mSpeed));
                    } else {
                        // No activity running on the phone any more
                        try {
                            // Any mState other than 1 ends this screen, and an exception from
                            // finish is swallowed so the receiver callback never throws.
                            finish();
                        } catch (Exception e) {

                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_running);
        setAmbientEnabled();

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mActivity = (LinearLayout) stub.findViewById(R.id.activity);
                mDuration = (TextView) stub.findViewById(R.id.duration);
                mDistance = (TextView) stub.findViewById(R.id.distance);
                mSpeed = (TextView) stub.findViewById(R.id.speed);
                mTime = (TextView) stub.findViewById(R.id.time);

                // Renders once immediately, because TIME_TICK arrives only once a minute and the
                // screen would otherwise stay blank until then.
                mTimeInfoReceiver.onReceive(MobileRunningActivity.this, null);
                registerReceiver(mTimeInfoReceiver, INTENT_FILTER);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only once the layout inflated, which also set mTime.
        if (mTime != null) unregisterReceiver(mTimeInfoReceiver);
    }

    static {
        // TIME_TICK is delivered only to receivers registered in code, which is why registration
        // happens at runtime rather than in the manifest.
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction("android.intent.action.TIME_TICK");
        INTENT_FILTER.addAction("android.intent.action.TIMEZONE_CHANGED");
        INTENT_FILTER.addAction("android.intent.action.TIME_SET");
        INTENT_FILTER.addAction("RL_TIMER_CHANGED");
        INTENT_FILTER.addAction("RL_ACTIVITY_FINISHED");
    }
}
