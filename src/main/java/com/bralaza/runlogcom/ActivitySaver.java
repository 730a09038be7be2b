/*
 * Sends one finished workout to the paired device through the Wearable Data API. saveActivity
 * stores the values in fields and connects a new GoogleApiClient. onConnected then builds a data
 * item under /new_activity_<slot>, attaches the slot's track file as an asset when one exists,
 * advances the shared slot counter and puts the item. The client disconnects when the put reports
 * back. A second saveActivity call before connection would overwrite both the stored values and
 * the client.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileNotFoundException;

public class ActivitySaver implements GoogleApiClient.ConnectionCallbacks {

    Context context;
    TrackFiles trackFiles;
    GoogleApiClient client;

    String TAG = "ActivitySaver";

    ActivitySaver(Context context){
        this.context = context;
        trackFiles = new TrackFiles();
    }

    /**
     * Only records the values and starts connecting; the write happens later in onConnected.
     */
    void saveActivity(long startTime, int type, long duration, float distance){
        Log.e(TAG,"Save activity");
        this.startTime = startTime;
        this.type = type;
        this.duration = duration;
        this.distance = distance;

        client = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this).build();
        client.connect();

    }

    @Override
    public void onConnected(Bundle bundle) {
        saveActivityInDataAPI();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Workout values held between saveActivity and the asynchronous onConnected callback.
     */
    long startTime;
    int type;
    long duration;
    float distance;


    /**
     * The slot read here names both the URI and the asset file, and it is advanced only
     * afterwards. It wraps from 29 to 0, so at most 30 distinct items, /new_activity_0 through
     * /new_activity_29, exist. MobileListenerService parses the same suffix to delete the asset
     * when an item is removed.
     */
    private void saveActivityInDataAPI(){
        Log.e("ActivityAPI","Save in DataAPI");
        String uri = "/new_activity_"+DataS.syncSlot;
        Log.e(TAG,"URI: "+uri);
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(uri);
        DataMap dataMap = dataMapRequest.getDataMap();
        dataMap.putLong("datetime", this.startTime);
        dataMap.putInt("type", this.type);
        dataMap.putLong("duration", this.duration);
        dataMap.putFloat("distance", this.distance);



        File f = trackFiles.renameToAssetTrack(null,DataS.syncSlot);
        if(f != null){

            ParcelFileDescriptor pfd = null;
            try {
                // If the file cannot be opened, the item is still sent, just without a track
                // asset.
                pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                Asset a = Asset.createFromFd(pfd);
                dataMap.putAsset("track",a);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        DataS.syncSlot++;
        if(DataS.syncSlot == 30) DataS.syncSlot = 0;
        DataS.saveToStorage(context);

        PutDataRequest request = dataMapRequest.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(client, request);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                // The client stays open until the put reports a result, whatever its status.
                client.disconnect();
            }
        });
    }

    /**
     * Stores the workout in the local DataLayer and passes the new row id to TrackFiles.
     */
    private void saveActivityInLocalStrage(){
        Log.e(TAG,"Local db");
        DataLayer dataLayer = new DataLayer(context);
        long id = dataLayer.addActivity(startTime, this.duration, this.distance, this.type);
        trackFiles.acceptTrackFile(id);

        Log.e(TAG,"Saved in Local db");
    }

}
