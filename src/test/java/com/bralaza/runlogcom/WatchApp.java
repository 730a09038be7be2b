package com.bralaza.runlogcom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // This has no assertions, so it passes whenever host returns without throwing.
        PhoneApp.host(MyWatchFace.class, TestActivity.class);
    }
}
