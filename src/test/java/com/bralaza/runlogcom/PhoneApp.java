package com.bralaza.runlogcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.server.WebService;

/**
 * Starts the phone app under Robolectric, its host here, with the web service stand-in on the
 * port of DataS.hostname, and prints what its first screens show:
 * mvn -B -q test -Dtest=PhoneApp -Dsurefire.failIfNoSpecifiedTests=false
 * As Android would, the host creates each activity and service that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneApp {

    @Test
    public void run() throws Exception {
        WebService server = new WebService(URI.create(DataS.hostname).getPort());
        host(MainActivity.class);
        server.stop();
    }

    /** Creates the screens, then each activity and service that the app starts, and prints what the screens show. */
    @SafeVarargs
    static void host(Class<? extends Activity>... screens) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ArrayList<Activity> shown = new ArrayList<Activity>();
        for (Class<? extends Activity> screen : screens) shown.add(Robolectric.buildActivity(screen).setup().get());
        while (true) {
            runUntilIdle();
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
            print(activity.getWindow().getDecorView());
        }
    }

    // Until the app's AsyncTasks are done and the main thread has nothing left to run.
    static void runUntilIdle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
