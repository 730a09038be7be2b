// Stand-in for Google Play services' WearableListenerService: DataApi creates one instance of each
// subclass that the manifest declares, on the application's context, and hands it the data events.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    void attach(Context base) {
        attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, where the real service returns its binder.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
