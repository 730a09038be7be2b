// Stand-in for Google Play services' PutDataMapRequest: a path and the DataMap to write there.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path(path).build());
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(uri, dataMap);
    }
}
