/*
 * Pushes phone-side state to the watch as data items under three paths: the settings, a snapshot
 * of the running activity, and a finished-activity summary. Each method builds a new
 * GoogleApiClient into the shared field client and calls connect, which returns at once. The data
 * map is written in onConnected, and the client is disconnected in the put result callback. The
 * callbacks read the field rather than a local copy, so they act on whichever client was assigned
 * last.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearSettingsUpdater {

    /**
     * Overwritten by every method call and read later from the connection and result callbacks.
     */
    GoogleApiClient client;

    /**
     * Sends the four setting ints cached in DataS: wType, unit, velocityType and
     * isAccuracyFilterOff.
     */
    void updateSettings(final Context context) {
        client = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        // Every call writes the same path, so the data layer keeps a single
                        // settings item that is replaced each time.
                        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(DataS.WEARABLE_SETTINGS_PATH);
                        DataMap dataMap = dataMapRequest.getDataMap();

                        dataMap.putInt("wType", DataS.wType);
                        dataMap.putInt("unit", DataS.unit);
                        dataMap.putInt("velocityType", DataS.velocityType);
                        dataMap.putInt("isAccuracyFilterOff", DataS.isAccuracyFilterOff);

                        PutDataRequest request = dataMapRequest.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                                .putDataItem(client, request);

                        // The disconnect happens once the put reports back, whether or not it
                        // succeeded.
                        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                        client.disconnect();
                            }
                        });

                        client.connect();
                    }

                    // A suspension is ignored, so nothing retries the write.
                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                }).build();

        // No failure listener is registered, so a failed connection writes nothing and reports
        // nothing.
        client.connect();
    }

    /**
     * Sends a snapshot of the current run read from DataS, including a duration computed by
     * getWDuration and a lap count.
     */
    void updateRunningActivityData(final Context context) {
        client = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(DataS.MOBILE_RUNNING_ACTIVITY);
                        DataMap dataMap = dataMapRequest.getDataMap();

                        dataMap.putInt("mState", DataS.wState);
                        dataMap.putFloat("mDistance", DataS.wDistance);
                        dataMap.putLong("mStartTime", DataS.wStartTime);
                        dataMap.putLong("mDuration", DataS.getWDuration());
                        dataMap.putFloat("mSpeed", DataS.wVelocity);
                        // The lap count is the size of DataS.laps, so three recorded laps send 3.
                        dataMap.putInt("mLapNo", DataS.laps.size());
                        // Always 0 here; the end of a run is sent separately by
                        // runningActivityFinished under another path.
                        dataMap.putInt("finished", 0);

                        PutDataRequest request = dataMapRequest.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                                .putDataItem(client, request);

                        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                                client.disconnect();
                            }
                        });

                        client.connect();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                }).build();

        client.connect();
    }

    /**
     * The values arrive as final parameters so the anonymous callback can capture them, instead of
     * being read from DataS when the connection is made.
     */
    void runningActivityFinished(final Context context, final float distance, final long duration, final int sport_id) {
        client = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(DataS.MOBILE_ACTIVITY_FINISHED);
                        DataMap dataMap = dataMapRequest.getDataMap();

                        dataMap.putFloat("mDistance", distance);
                        dataMap.putLong("mDuration", duration);
                        // The sport is sent as its title, looked up with getSportTitleById, not as
                        // its numeric id.
                        dataMap.putString("sportType", DataS.getSportTitleById(context, sport_id));

                        PutDataRequest request = dataMapRequest.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                                .putDataItem(client, request);

                        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                        client.disconnect();
                            }
                        });

                        client.connect();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                }).build();

        client.connect();
    }
}
