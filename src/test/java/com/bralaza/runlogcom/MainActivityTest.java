/*
 * Drives MainActivity under Robolectric with seeded workouts, a notice and a friend row. The first
 * test checks that the dashboard opens first and shows the summed stats and badge counts. It also
 * checks the response to the sync-started broadcast and the purchase callback, and that each tab
 * opens its screen. The second test checks that backing out of the run screen while a workout is
 * marked started sends the task to the back instead of opening another screen. reset clears the
 * static instance pointers and counters the screens share.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bralaza.runlogcom.activities.NotificationsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own DataLayer over the same
     * application.
     */
    DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());

    @After
    public void reset() {
        // The static instance fields outlive this test's activities; clearing them keeps a later
        // test from seeing these screens.
        MainActivity.instance = null;
        DashboardActivity.instance = null;
        WorkoutsActivity.instance = null;
        DataS.wStarted = DataS.noticesCount = DataS.allNoticesCount = SyncAPI.status = 0;
        DataS.noads = false;
    }

    @Test
    public void startsOnTheDashboardAndOpensEachScreen() {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Both workouts are dated now, in GMT like the other stored dates, so both count on the
        // dashboard.
        String now = gmt.format(new Date());
        dataLayer.addManualActivity(0, now, 1800000, 5000, 0, 300, "");
        dataLayer.addManualActivity(3, now, 3600000, 20000, 0, 500, "");
        dataLayer.addNotice("my_workout", 1, "ann", 1, now);
        dataLayer.addFriend(7L, "bob", 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashboardActivity dashboard = next(main, DashboardActivity.class);
        // Two workouts, with 5000 + 20000 distance and 300 + 500 calories.
        assertEquals("2", text(dashboard, R.id.textViewWorkoutsCountV));
        assertEquals(Utils.formatDistance(25000f), text(dashboard, R.id.textViewDistanceV));
        assertEquals("800 kcal", text(dashboard, R.id.textViewCaloriesV));
        assertEquals("1", text(main, R.id.invitationsBadge));
        assertEquals("1", text(main, R.id.noticesBadge));
        SyncAPI.status = 1;
        main.sendBroadcast(new Intent("RL_SYNC_STARTED"));
        // The broadcast is delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.progressBarSync).getVisibility());

        main.findViewById(R.id.tabDashboard).performClick();
        // Tapping the tab of the screen already shown still leads to the dashboard.
        next(main, DashboardActivity.class);
        main.findViewById(R.id.tabWorkouts).performClick();
        WorkoutsActivity workouts = next(main, WorkoutsActivity.class);
        assertEquals(2, ((ListView) workouts.findViewById(R.id.listViewWorkouts)).getAdapter().getCount());
        // a test's own call stands for the store's purchase report
        main.onProductPurchased("noads6zl", null);
        assertEquals(View.GONE, workouts.findViewById(R.id.bannerLaps).getVisibility());
        main.findViewById(R.id.tabNotifications).performClick();
        next(main, NotificationsActivity.class);
        // Opening the notifications screen hides the badge that read 1 above.
        assertEquals(View.GONE, main.findViewById(R.id.noticesBadge).getVisibility());
        main.findViewById(R.id.tabPreferences).performClick();
        next(main, PreferencesActivity.class);
    }

    @Test
    public void backDuringARunSendsTheAppToTheBackground() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        next(main.get(), DashboardActivity.class);
        // Marks a run as in progress before the run screen opens.
        dataLayer.setSettingsValue("wStarted", "1");

        CreateWorkoutActivity run = Robolectric.buildActivity(CreateWorkoutActivity.class).setup().get();
        run.onBackPressed();
        // The screen started on back is fed to MainActivity as a new intent, which moves the task
        // back and starts nothing itself.
        main.newIntent(shadowOf(run).getNextStartedActivity());
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
