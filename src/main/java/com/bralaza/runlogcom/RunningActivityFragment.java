/*
 * Workout control screen for a workout whose data is held in static DataS fields, with
 * WorkoutService running in the background. onCreate starts that service if it is not already
 * running. onCreateView binds the views, scales button text to the display height and wires the
 * start/pause and stop buttons. onStart connects the GoogleApiClient, starts a 200 ms refresh loop
 * and registers GPSReceiver for location, lap and satellite broadcasts; onStop undoes all three.
 * onDestroy stops the service if it is still active.
 */
package com.bralaza.runlogcom;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;

public class RunningActivityFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Display height and width in dp, derived in onCreateView and used to scale the button text.
     */
    Float dpHeight;
    Float dpWidth;
    Button stopButton;
    Button startButton;
    GPSReceiver gpsReceiver;
    private GoogleApiClient client;
    private TextView duration;
    private TextView distance;
    private TextView speed;
    ImageView gpsIcon;

    private Handler mHandler = new Handler();
    /**
     * Reposts itself every 200 ms until onStop removes it. A lastFixTime of 0 means no fix yet, so
     * the icon state is left unchanged; the icon starts out blinking from onCreateView. Example:
     * with now = 100000 ms and lastFixTime = 85000, the fix is older than 90000, so blinking
     * starts if it is not already running; a fix at 95000 clears the animation.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            refreshDuration();
            mHandler.postDelayed(this, 200L);
            // Blink the GPS icon while the last fix is older than 10 seconds
            if (DataS.lastFixTime > 0L) {
                if(DataS.lastFixTime < new Date().getTime() - 10000L) {
                    // Checking getAnimation avoids restarting the blink every 200 ms, which would
                    // reset its fade cycle.
                    if(gpsIcon.getAnimation() == null) {
                        blinkGpsIcon();
                    }
                } else {
                    gpsIcon.clearAnimation();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View myInflatedView = inflater.inflate(R.layout.running_activity_fragment, container, false);
        //Calculate Display Width and Height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Pixels divided by density gives dp; for example, 480 px at density 1.5 is 320 dp.
        dpHeight = outMetrics.heightPixels / density;
        dpWidth = outMetrics.widthPixels / density;

        client = new GoogleApiClient.Builder(getActivity()).addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        final ActivityAPI api = new ActivityAPI(getActivity());
        distance = (TextView) myInflatedView.findViewById(R.id.distance);
        duration = (TextView) myInflatedView.findViewById(R.id.duration);
        speed = (TextView) myInflatedView.findViewById(R.id.speed);
        gpsIcon = (ImageView) myInflatedView.findViewById(R.id.gpsIcon);
        stopButton = (Button) myInflatedView.findViewById(R.id.stopButton);
        startButton = (Button) myInflatedView.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityAPI.startPauseResumeActivity(getActivity());
                refreshButtonsState();
            }
        });
        // Scales the text linearly so that a 186 dp tall screen gets 12 sp; a 320 dp screen gets
        // about 20.6 sp.
        startButton.setTextSize(dpHeight * 12 / 186);
        stopButton.setTextSize(dpHeight * 12 / 186);

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If the workout was never started, stop means leave: the service is stopped and
                // the host activity closes. Otherwise the running workout is stopped through
                // ActivityAPI.
                if (DataS.wStarted == 0) {
                    Log.e("RAFra", "StopButton");
                    ActivityAPI.stopWorkoutService(getActivity());
                    getActivity().finish();
                } else {
                    api.stopActivity();
                }
            }
        });
        refreshButtonsState();
        blinkGpsIcon();
        refreshDistanceAndSpeed();
        return myInflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isWorkoutServiceRunning()) {
            startWorkoutService();
        }
    }

    private void blinkGpsIcon() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        gpsIcon.startAnimation(anim);
    }

    /**
     * wState 0 shows Start before the first start and Resume afterwards, and wState 1 shows Pause.
     * Any other wState leaves both labels unchanged.
     */
    void refreshButtonsState() {
        if (DataS.wState == 0) {
            if (DataS.wStarted == 0) {
                startButton.setText("Start");
            } else {
                startButton.setText("Resume");
            }
            stopButton.setText("Stop");
        } else if (DataS.wState == 1) {
            startButton.setText("Pause");
            stopButton.setText("Stop");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // Removing any pending run first keeps a single loop alive, even if onStart runs again
        // without a matching onStop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100L);
        gpsReceiver = new GPSReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DataS.ACTION_LOCATION_CHANGED);
        intentFilter.addAction("LAP_ADDED");
        intentFilter.addAction("SATELLITES");
        getActivity().registerReceiver(gpsReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        if(client != null && client.isConnected()){
            client.disconnect();
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Pairs with the registration in onStart; the receiver is recreated on each onStart.
        getActivity().unregisterReceiver(gpsReceiver);
        super.onStop();

    }

    /**
     * Scans every running service reported by ActivityManager and matches on the WorkoutService
     * class name.
     */
    private boolean isWorkoutServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WorkoutService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startWorkoutService() {
        if (!isWorkoutServiceRunning()) {
            // Resets the shared workout fields before the service starts, so a new workout does
            // not inherit distance, position, pause or auto-pause time from a previous one.
            DataS.wDistance = 0.0F;
            DataS.wAccuracy = 0.0D;
            DataS.displayAccuracy = 666.0D;
            DataS.noLocationFilter = false;
            DataS.wLatitude = 0.0D;
            DataS.wVelocity = 0.0f;
            DataS.wPauseTime = 0L;
            DataS.wAutoPauseMilis = 0L;
            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), WorkoutService.class);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void refreshDistanceAndSpeed() {
        if (distance != null && speed != null) {
            distance.setText(Utils.formatDistance(DataS.wDistance));
            // Writes a diagnostic accuracy and tested-value string before the formatted velocity
            // replaces it.
            speed.setText(String.valueOf(DataS.wAccuracy) + " " + String.valueOf(DataS.testedValue));
            speed.setText(Utils.formatVelocity(DataS.wVelocity, getActivity()));
        }
    }

    public void refreshDuration() {
        if (duration != null) {
            duration.setText(Utils.formatDuration(DataS.getWDuration()));
        }
    }

    @Override
    public void onDestroy() {
        {
            super.onDestroy();
            // Stops the service when this screen is destroyed while a workout is still active, so
            // the service does not outlive its controls.
            if(WorkoutService.isActive) {
                Log.e("RAFra", "StopDestroy");
                ActivityAPI.stopWorkoutService(getActivity());
            }
        }

    }

    /**
     * Any of the three registered broadcasts only triggers a redraw of distance and speed from
     * DataS; the Intent payload is not read.
     */
    private class GPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDistanceAndSpeed();
        }
    }

}
