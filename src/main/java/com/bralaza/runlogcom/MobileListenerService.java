/*
 * Receives Wearable Data API changes from the phone and applies them to shared DataS state on the
 * watch. A deleted /new_activity_<slot> item removes the matching track asset file. Changed items
 * carry settings, the phone's live workout state, or a finished-workout summary. While the phone
 * reports a running workout, a handler reposts an RL_TIMER_CHANGED broadcast every 900 ms so watch
 * screens can redraw the duration between updates.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Date;
import java.util.List;

public class MobileListenerService extends WearableListenerService {

    // Static, so an instance created for a later update can stop the timer that an earlier
    // instance started.
    private static Handler mHandler = new Handler();

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Events are frozen so they stay usable until dataEvents.release() runs after the loop.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        Log.e("MobilLis", "Event?");
        for (DataEvent event : events) {
            if (event.getType() == DataEvent.TYPE_DELETED) {
                DataItem di = event.getDataItem();
                Uri u = di.getUri();

                String path = u.getPath();
                if(path.startsWith("/new_activity")){
                    // The slot is the text after the 14-character "/new_activity_" prefix that
                    // ActivitySaver writes, e.g. /new_activity_7 gives slot 7. A path with no
                    // number there makes Integer.valueOf throw NumberFormatException.
                    int slot = Integer.valueOf( path.substring(14) );

                    TrackFiles t = new TrackFiles();
                    t.deleteAssetFile(slot);

                    Log.e("DELETED", u.toString());
                    Log.e("MobilLis", "processed");
                }
            }
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem di = event.getDataItem();
                Uri u = di.getUri();


                if(u.getPath().equals(DataS.WEARABLE_SETTINGS_PATH)){

                    DataMapItem dmi = DataMapItem.fromDataItem(di);
                    DataMap dm = dmi.getDataMap();

                    DataS.unit = dm.getInt("unit");
                    DataS.velocityType = dm.getInt("velocityType");
                    DataS.isAccuracyFilterOff = dm.getInt("isAccuracyFilterOff");

                }else if(u.getPath().equals(DataS.MOBILE_RUNNING_ACTIVITY)){
                    //Receive current state of running activity on mobile

                    DataMapItem dmi = DataMapItem.fromDataItem(di);
                    DataMap dm = dmi.getDataMap();


                    int state = dm.getInt("mState");
                    // The new state is compared with the previous DataS.mState before that field
                    // is overwritten below. The screen is launched and the timer started only on
                    // the change into running (1), not on every update, and leaving state 1 stops
                    // the timer.
                    if(state == 1 && DataS.mState != 1){
                        //On started start MobileRunningActivity on Wear
                        Intent i = new Intent();
                        i.setClass(this, MobileRunningActivity.class);

                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        // Clearing first keeps at most one timer chain; its first tick comes after
                        // 200 ms.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(mUpdateMobileActivityDurationTask, 200);

                    }else if(state != 1 && DataS.mState == 1){
                        //when activity finished stop duration updater
                        mHandler.removeCallbacksAndMessages(null);
                    }

                    DataS.mState = dm.getInt("mState");
                    DataS.mDistance = dm.getFloat("mDistance");
                    DataS.mDuration  = dm.getLong("mDuration");
                    DataS.mStartTime = dm.getLong("mStartTime");
                    DataS.mSpeed = dm.getFloat("mSpeed");
                    // Records when this update arrived, in watch time.
                    DataS.mLastUpdate = new Date().getTime();

                    Intent i = new Intent();
                    i.setAction("RL_TIMER_CHANGED");
                    this.sendBroadcast(i);

                    // Vibrates once per new lap. Lap 0 never triggers, and the same lap number in
                    // later updates does not vibrate again.
                    int lapNo = dm.getInt("mLapNo");
                    if(lapNo != 0 && DataS.mLapNo != lapNo) {
                        DataS.mLapNo = lapNo;

                        // Get instance of Vibrator from current Context
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 300 milliseconds
                        v.vibrate(300);
                    }

                }else if(u.getPath().equals(DataS.MOBILE_ACTIVITY_FINISHED)) {
                    DataMapItem dmi = DataMapItem.fromDataItem(di);
                    DataMap dm = dmi.getDataMap();

                    float mDistance = dm.getFloat("mDistance");
                    long mDuration = dm.getLong("mDuration");
                    String sportType = dm.getString("sportType");

                    // The phone's sport type string becomes the notification title. If it is null,
                    // the title falls back to the sport name for DataS.wType.
                    ActivityAPI.createSummaryNotification(this,mDistance,mDuration, DataS.wType,sportType);
                }
            }
        }
        dataEvents.release();
    }



    /**
     * Reposts itself every 900 ms until removeCallbacksAndMessages(null) clears the static
     * handler.
     */
    private Runnable mUpdateMobileActivityDurationTask = new Runnable()
    {
        public void run()
        {
            Intent i = new Intent();
            i.setAction("RL_TIMER_CHANGED");
            sendBroadcast(i);
            mHandler.postDelayed(this, 900);
        }
    };

}
