// Stand-in for Google Play services' wearable data layer: the phone side and the watch side of the
// app run in one process here, so data items are kept in memory and each change is handed, on the
// main thread, to the app's WearableListenerService subclasses (the services whose manifest entries
// handle com.google.android.gms.wearable.BIND_LISTENER).
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApi {

    public static class DataItemResult {
    }

    public static class DeleteDataItemsResult {
    }

    public static class GetFdForAssetResult {
        private final Asset asset;

        GetFdForAssetResult(Asset asset) {
            this.asset = asset;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(asset.data);
        }
    }

    // The items and listeners belong to one application; a new one (a new test) starts empty.
    private Context app;
    private final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();
    private List<WearableListenerService> listeners;

    DataApi() {
    }

    private synchronized void attach(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        if (context == app) return;
        app = context;
        items.clear();
        listeners = null;
    }

    // The services are made on the main thread, as the system makes them.
    private synchronized List<WearableListenerService> listeners() {
        if (listeners != null) return listeners;
        listeners = new ArrayList<WearableListenerService>();
        Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                WearableListenerService service = (WearableListenerService) Class.forName(info.serviceInfo.name).newInstance();
                service.attach(app);
                listeners.add(service);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return listeners;
    }

    // Events reach the services in order, on the main thread, after the caller's own work.
    private void deliver(final int type, final DataItem item) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (WearableListenerService service : listeners()) {
                    service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(type, item))));
                }
            }
        });
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        attach(client);
        DataItem item = new DataItem(request.uri, request.dataMap);
        synchronized (this) {
            items.put(item.getUri().getPath(), item);
        }
        deliver(DataEvent.TYPE_CHANGED, item);
        return new PendingResult<DataItemResult>(new DataItemResult());
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        attach(client);
        List<DataItem> found = new ArrayList<DataItem>();
        synchronized (this) {
            // Only the path is matched. The uri's host, which the real data layer uses to pick a
            // node, is ignored.
            DataItem item = items.get(uri.getPath());
            if (item != null) found.add(item);
        }
        return new PendingResult<DataItemBuffer>(new DataItemBuffer(found));
    }

    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        attach(client);
        DataItem item;
        synchronized (this) {
            item = items.remove(uri.getPath());
        }
        if (item != null) deliver(DataEvent.TYPE_DELETED, item);
        return new PendingResult<DeleteDataItemsResult>(new DeleteDataItemsResult());
    }

    /**
     * The client is ignored and the asset always resolves with a success status, where the real
     * call can fail.
     */
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset));
    }
}
