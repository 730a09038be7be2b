/*
 * Reads and writes workout records under the /activity path of the Wearable Data API. Each entry
 * point builds a new GoogleApiClient into the shared client field and connects it. The real work
 * happens in the connection callback: getLocalActivity queries the items and onResult logs each
 * duration, while sendActvity puts a data map. Each path disconnects once its result callback
 * runs. A second call made before the first finishes replaces the client that the pending
 * callbacks use.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;

public class WearAPI implements GoogleApiClient.ConnectionCallbacks, ResultCallback<DataItemBuffer> {

    GoogleApiClient client;

    public void connect() {

    }

    public void getLocalActivity(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        client.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The URI has a scheme and path but no host, which makes getDataItems return /activity
        // items from every connected node.
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path("/activity").build();
        Wearable.DataApi.getDataItems(client, uri).setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(DataItemBuffer dataItems) {
        if(dataItems.getCount() == 0) {
            Log.e("WearAPI", "Nima dataitemo");
        }
        // Each item is decoded as a DataMap, and only its duration field is read and logged.
        for (DataItem dataItem : dataItems) {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            Log.e("WearAPI", "Datetime: "+ Utils.formatDuration(dataMapItem.getDataMap().getLong("duration")));
        }

        // The buffer must be released after reading or its data stays held; the client is
        // disconnected afterwards because this query is one-shot.
        dataItems.release();
        client.disconnect();
    }

    void sendActvity(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        PutDataMapRequest dataMapRequest;
                        dataMapRequest = PutDataMapRequest.create("/activity");
                        DataMap dataMap = dataMapRequest.getDataMap();
                        // Timestamps the record with the current time in milliseconds since the
                        // epoch, so each put carries a new value.
                        dataMap.putLong("datetime", new Date().getTime());
                        dataMap.putLong("duration", 1233L);
                        Log.e("MobilLis", "Wysylam nastepny :)");
                        dataMap.putFloat("distance", 330F);
                        dataMap.putInt("type", 0);
                        PutDataRequest request = dataMapRequest.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(client, request);
                        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                                Log.e("MobilLis", "Wyslany nastepny :)");
                                // Disconnects only after the put result arrives, so the request is
                                // not cut off while in flight.
                                client.disconnect();
                            }
                        });
                        client.connect();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .build();
        client.connect();
    }

}
