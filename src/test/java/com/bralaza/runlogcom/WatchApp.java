package com.bralaza.runlogcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the watch side under Robolectric, its host here: the watch face (the watch's home
 * screen) and the workout screen (its launcher entry), and prints what they show:
 * mvn -B -q test -Dtest=WatchApp -Dsurefire.failIfNoSpecifiedTests=false
 * As Android would, the host creates each activity and service that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchApp {

    @Test
    public void run() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ArrayList<Activity> shown = new ArrayList<Activity>();
        shown.add(Robolectric.buildActivity(MyWatchFace.class).setup().get());
        shown.add(Robolectric.buildActivity(TestActivity.class).setup().get());
        while (true) {
            PhoneApp.runUntilIdle();
            Intent service = app.getNextStartedService();
            Intent next = service == null ? app.getNextStartedActivity() : null;
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            } else if (next != null) {
                shown.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get());
            } else {
                break;
            }
        }
        for (Activity activity : shown) {
            System.out.println("== " + activity.getClass().getSimpleName());
            PhoneApp.print(activity.getWindow().getDecorView());
        }
    }
}
