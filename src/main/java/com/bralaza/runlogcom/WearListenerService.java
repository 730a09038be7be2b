/*
 * Receives changed wearable data items and turns each one whose path starts with "/new_activity_"
 * into a stored workout. For each such item it reads the values from the item's data map and saves
 * a manual activity through DataLayer. It then saves the optional track asset through TrackFiles
 * and deletes the item with markActivityProcessed so it is not delivered again. Last, it reloads
 * DataS and may start a SyncAPI sync. Each item opens its own GoogleApiClient, and
 * markActivityProcessed opens another, so every connect and await here blocks the thread running
 * the callback.
 */
package com.bralaza.runlogcom;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WearListenerService extends WearableListenerService {
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Frozen copies stay usable after the buffer is released at the end of the method, so the
        // loop may run long blocking calls without holding on to buffer-backed events.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);


        for (DataEvent event : events) {
            // Deletion events are skipped, including the ones caused by markActivityProcessed
            // removing items this loop has already handled.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                Uri  uri = event.getDataItem().getUri();

                DataItem item = event.getDataItem();

                if (uri.getPath().startsWith("/new_activity_")) {
                    // The whole path is kept as the identifier passed to markActivityProcessed,
                    // which rebuilds the item's URI from it.
                    String tmp_identifier = uri.getPath();

                    DataLayer dataLayer = new DataLayer(this);

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);

                    // These keys must match the ones the sender puts in the map; a key that is
                    // absent reads as 0, and a missing "track" asset reads as null.
                    long activtity_datetime = dataMapItem.getDataMap().getLong("datetime");
                    int sport_id = dataMapItem.getDataMap().getInt("type");
                    long duration = dataMapItem.getDataMap().getLong("duration");
                    Log.e("CHANGED /actiity", Utils.formatDuration(duration));
                    float distance = dataMapItem.getDataMap().getFloat("distance");

                    Asset trackAsset = dataMapItem.getDataMap().getAsset("track");

                    // The value is epoch milliseconds, formatted in GMT regardless of the device
                    // zone, so 0 becomes "1970-01-01 00:00:00".
                    Date date = new Date(activtity_datetime);
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String datetime = formatter.format(date);

                    long equipment_id = DataS.loadDefaultEquipment(this, sport_id);

                    // The returned local id is what the track file is saved under, and what gets
                    // deleted if the connection below fails.
                    long workout_id = dataLayer.addManualActivity(sport_id, datetime, duration, distance, equipment_id, 0, "");

                    GoogleApiClient googleClient = new GoogleApiClient.Builder(this)
                            .addApi(Wearable.API)
                            .build();

                    // This blocks for up to 30 seconds. If the connection fails, the row just
                    // stored is dropped, as the item stays for a later delivery, and the rest of
                    // the batch is handled.
                    ConnectionResult connectionResult =
                            googleClient.blockingConnect(30, TimeUnit.SECONDS);

                    if (!connectionResult.isSuccess()) {
                        Log.e("WearLis", "Failed to connect to GoogleApiClient.");
                        dataLayer.deleteWorkout(workout_id);
                        continue;
                    }

                    // read the track asset sent by the watch
                    if (trackAsset != null) {
                        // await blocks until the descriptor is ready. If the status fails, neither
                        // branch marks the item processed, so the workout row stays without a
                        // track and the item remains in the data layer.
                        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(googleClient, trackAsset).await();
                        if(result.getStatus().isSuccess()) {
                            InputStream inputStream = result.getInputStream();

                            TrackFiles trackFiles = new TrackFiles();
                            trackFiles.saveTrackFromWearInputStream(inputStream, workout_id);

                            // mark activity as processed
                            markActivityProcessed(tmp_identifier);
                        }
                    } else {
                        // mark activity as processed
                        markActivityProcessed(tmp_identifier);
                    }
                    // Only this client is closed here; markActivityProcessed has already opened
                    // and closed its own.
                    googleClient.disconnect();

                    /* refresh data and synhronize */
                    DataS.loadFromStorage(this);

                    // A sync starts only when both flags are 0, and this check runs once for each
                    // activity item handled in the batch.
                    if ((DataS.autoSyncOff == 0)  && (SyncAPI.status == 0)) {
                        SyncAPI syncApi = new SyncAPI(this);
                        syncApi.synchronize();
                    }

                }
            }
        }

        dataEvents.release();
    }

    /**
     * Deletes the data item at the given path so it is not handled again. It builds a "wear" URI
     * from the path alone, with no host set. If the connection fails it only logs, and the item
     * stays in place.
     */
    void markActivityProcessed(String tmp_identifier) {
        GoogleApiClient googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        ConnectionResult connectionResult = googleClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            Log.e("WearAPI", "Failed to connect to GoogleApiClient.");
        } else {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme("wear")
                    .path(tmp_identifier);

            Uri packageUri = uriBuilder.build();
            // await blocks until the delete completes, and its result is not checked.
            Wearable.DataApi.deleteDataItems(googleClient, packageUri).await();
            googleClient.disconnect();
        }
    }
}
