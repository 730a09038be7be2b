package com.bralaza.runlogcom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WorkoutService extends Service {
    public static boolean isActive = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
