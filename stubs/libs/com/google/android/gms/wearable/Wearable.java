// Stand-in for Google Play services' Wearable entry point.
package com.google.android.gms.wearable;

public class Wearable {
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi();
}
