// Stand-in for Google Play services' PutDataRequest: a data item to be written.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    final Uri uri;
    final DataMap dataMap;

    PutDataRequest(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }
}
