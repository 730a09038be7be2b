/*
 * Shows the live workout screen on the watch: distance, speed and a running duration, plus
 * Start/Pause/Resume and Stop buttons and a GPS icon that blinks when fixes stop arriving.
 * onCreate makes sure WorkoutService is running. onStart connects a Wearable client, starts a 200
 * ms refresh loop and registers a receiver for location, lap and satellite broadcasts, and onStop
 * undoes all three. All workout numbers come from static DataS fields, and the buttons delegate to
 * ActivityAPI before relabelling themselves from DataS.wState and wStarted.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

public class BlankFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private TextView distance, speed, duration;
    private GoogleApiClient client;

    ImageView gpsIcon;
    Button startButton,stopButton;

    GPSReceiver gpsReceiver;

    /**
     * Screen size in density-independent pixels, used to scale the button text.
     */
    Float dpHeight, dpWidth;

    private Handler mHandler = new Handler();
    // Periodically refreshes the duration and blinks the GPS icon when the last fix is stale
    private Runnable mUpdateTimeTask = new Runnable()
    {
        // The task reposts itself before the GPS check, so the loop runs until onStop removes it.
        // A fix counts as stale after 10000 ms: lastFixTime 50000 with a current time of 61000
        // starts the blink. The animation starts only when none is running, so it is not restarted
        // every 200 ms. With no fix yet (lastFixTime 0) the icon is left as it is.
        public void run()
        {
            refreshDuration();
            mHandler.postDelayed(this, 200);

            if(DataS.lastFixTime > 0) {
                if(DataS.lastFixTime < (new Date().getTime() - 10000) ){
                    if(gpsIcon.getAnimation() == null) blinkGpsIcon();
                }else{
                    gpsIcon.clearAnimation();
                }
            }
        }
    };

    public static BlankFragment newInstance(String param1, String param2) {
        BlankFragment fragment = new BlankFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BlankFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Skips the start when the service is already running, so returning to the screen
        // mid-workout does not reset the measurements that startWorkoutService clears.
        if(!isWorkoutServiceRunning())
        startWorkoutService();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the service only when no workout was started; a started workout keeps
        // WorkoutService running after the screen goes away.
        if(DataS.wStarted == 0){

            ActivityAPI.stopWorkoutService(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // Removing first guards against a second queued copy of the loop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
        gpsReceiver = new GPSReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DataS.ACTION_LOCATION_CHANGED);
        intentFilter.addAction("LAP_ADDED");
        intentFilter.addAction("SATELLITES");
        // Each of these broadcasts only triggers refreshDistanceAndSpeed.
        getActivity().registerReceiver(gpsReceiver, intentFilter);
    }

    @Override
    public void onStop(){
        if (null != client && client.isConnected()) {
            client.disconnect();
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
        getActivity().unregisterReceiver(gpsReceiver);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.running_activity_fragment, container,false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Pixel sizes are divided by density to get dp, e.g. 320 px at density 2.0 is 160 dp.
        dpHeight = outMetrics.heightPixels / density;
        dpWidth  = outMetrics.widthPixels / density;

        client = new GoogleApiClient.Builder(getActivity()).addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        final ActivityAPI api = new ActivityAPI(getActivity());

        distance = (TextView) myInflatedView.findViewById(R.id.distance);
        duration = (TextView) myInflatedView.findViewById(R.id.duration);
        speed =  (TextView) myInflatedView.findViewById(R.id.speed);

        gpsIcon = (ImageView ) myInflatedView.findViewById(R.id.gpsIcon);

        stopButton = (Button) myInflatedView.findViewById(R.id.stopButton);
        startButton = (Button) myInflatedView.findViewById(R.id.startButton);


        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityAPI.startPauseResumeActivity(getActivity());
                refreshButtonsState();
            }
        });

        // Text size scales linearly with screen height: 186 dp gives 12, and 160 dp gives about
        // 10.3.
        startButton.setTextSize(dpHeight * 12/186);
        stopButton.setTextSize(dpHeight * 12/186);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before Start, Stop only shuts the service and closes the screen without saving.
                // After Start, it goes through stopActivity, which saves the workout and shows a
                // confirmation.
                if(DataS.wStarted == 0) {
                    ActivityAPI.stopWorkoutService(getActivity());
                    getActivity().finish();
                }else{
                    api.stopActivity();
                }
            }
        });

        refreshButtonsState();
        blinkGpsIcon();
        refreshDistanceAndSpeed();
        return myInflatedView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Matches WorkoutService by class name among the running services. The list is requested with
     * Integer.MAX_VALUE as its limit, so no entry is cut off.
     */
    private boolean isWorkoutServiceRunning(){
        boolean isServiceRunning=false;
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WorkoutService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    /**
     * Clears the per-session measurements before starting the service, but leaves wStarted, wState
     * and wStartTime untouched.
     */
    private void startWorkoutService(){
        if(!isWorkoutServiceRunning()) {
            DataS.wDistance = 0;
            DataS.wAccuracy = 0;
            DataS.displayAccuracy = 666;
            DataS.noLocationFilter = false;
            DataS.wLatitude = 0;
            DataS.wVelocity = 0;
            DataS.wPauseTime = 0;
            DataS.wAutoPauseMilis = 0;

            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), WorkoutService.class);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void blinkGpsIcon(){
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        gpsIcon.startAnimation(anim);
    }

    /**
     * Labels follow the state: not started shows Start, paused shows Resume, and running shows
     * Pause. Stop keeps its label in every case, and any other wState leaves the text unchanged.
     */
    void refreshButtonsState(){
        if(DataS.wState == 0){
            if(DataS.wStarted == 0) {
                startButton.setText("Start");
            }else{
                startButton.setText("Resume");
            }
            stopButton.setText("Stop");
        }else if(DataS.wState == 1){
            startButton.setText("Pause");
            stopButton.setText("Stop");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Does nothing while the views are not yet bound.
     */
    public void refreshDistanceAndSpeed(){

        if(distance != null && speed != null) {
            distance.setText(Utils.formatDistance(DataS.wDistance));
            speed.setText(String.valueOf(DataS.wAccuracy) + " " + String.valueOf(DataS.testedValue));
            speed.setText(Utils.formatVelocity(DataS.wVelocity, getActivity()));
        }
    }

    /**
     * Duration comes from DataS.getWDuration and is redrawn on each 200 ms tick.
     */
    public void refreshDuration(){
        if(duration != null) duration.setText(Utils.formatDuration(DataS.getWDuration()));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class GPSReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            refreshDistanceAndSpeed();
        }
    }

}
