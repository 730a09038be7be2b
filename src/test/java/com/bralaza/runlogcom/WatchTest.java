/*
 * Runs the watch screens, WorkoutService and the phone screens together under Robolectric,
 * checking what crosses between them through the shared DataS statics. Tests start screens as a
 * person would. startedService builds the service that a screen asked Android to start, and fix
 * feeds GPS fixes through the shadow LocationManager, one second apart. Results are read from the
 * phone's history in DataLayer, from track files on shadowed external storage, from the watch
 * face's views and from DataS. resetStatics stops a still-running service and clears every DataS
 * field and static instance that the tests touch.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The watch side and its link with the phone; both run in this one process, on one DataS. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DataLayer dataLayer = new DataLayer(app);
    /**
     * Kept so that resetStatics can destroy a service a test left running.
     */
    private ServiceController<WorkoutService> service;

    @After
    public void resetStatics() {
        // Destroys the service only while it reports itself active, so the next test starts
        // without a running workout.
        if (WorkoutService.isActive) service.destroy();
        DataS.wStarted = DataS.wState = DataS.autoPause = DataS.wType = DataS.syncSlot = DataS.autoSyncOff = DataS.unit = 0;
        DataS.wStartTime = DataS.wPauseTime = DataS.wPauseMilis = DataS.wAutoPauseTime = DataS.wAutoPauseMilis = DataS.lastFixTime = 0;
        DataS.wDistance = DataS.wVelocity = DataS.wCalories = DataS.lastCaloriesDistance = DataS.lastCaloriesDuration = 0;
        DataS.wFirstLatitude = DataS.wFirstLongitude = 0;
        DataS.mState = DataS.mLapNo = 0;
        DataS.mDistance = DataS.mSpeed = DataS.mDuration = DataS.mStartTime = DataS.mLastUpdate = 0;
        DataS.displayAccuracy = 666;
        DataS.noLocationFilter = DataS.isService = DataS.runByNotification = false;
        DataS.laps.clear();
        TestActivity.instance = null;
        MainActivity.sportButtonView = null;
        CreateWorkoutActivity.instance = null;
        DashboardActivity.instance = null;
        PreferencesActivity.instance = null;
    }

    // A fix a second after the last one; 0.001 degree of latitude is about 111 m.
    private void fix(double lat) {
        // Moves the main looper's clock on by one second before each fix, so consecutive fixes are
        // a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(19.0);
        location.setAccuracy(5);
        location.setSpeed(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix goes to the registered location listeners, and idle runs whatever they
        // posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkoutService startedService() {
        // Builds the service from the intent the app last started and runs create and then
        // startCommand, with flags 0 and start id 1, as Android would.
        service = Robolectric.buildService(WorkoutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void watchRunEndsInThePhonesHistoryWithItsTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the import's sync with the web service is not this test's
        app.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit().putInt("autoSyncOff", 1).apply();
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The sport button opens the sport list; choosing row 3 sets the workout type to 3 and the
        // button's image to sport_3.
        MainActivity.sportButtonView.performClick();
        SportListActivity list = Robolectric.buildActivity(SportListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((ListView) list.findViewById(R.id.sportList)).performItemClick(null, 3, 3);
        assertTrue(list.isFinishing());
        assertEquals(R.drawable.sport_3, shadowOf(MainActivity.sportButtonView.getDrawable()).getCreatedFromResId());

        // the screen's fragment started the service, whose notification opens the screen again
        startedService();
        // The ongoing notification's content intent is checked to open TestActivity.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ActivityAPI.notificationId);
        assertEquals(TestActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        screen.findViewById(R.id.startButton).performClick();
        // Three fixes 0.001 degree of latitude apart make two legs of about 111 m, the 222 m
        // asserted below.
        fix(50.0);
        fix(50.001);
        fix(50.002);
        screen.findViewById(R.id.stopButton).performClick();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping asks for confirmation through an activity started for result with request code
        // 1; RESULT_OK confirms it and the screen finishes.
        ShadowActivity.IntentForResult confirmation = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, confirmation.requestCode);
        shadowOf(screen).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        WorkoutData workout = dataLayer.getWorkouts(0, 0, false).get(0);
        assertEquals(3, workout.type);
        assertEquals(222, workout.distance, 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
        // lines[1] to lines[3] are the three fixes; the last, at 50.002, starts with longitude
        // 19.0.
        String[] lines = new String(Files.readAllBytes(new File(dir, "track_" + workout.id + ".rlg").toPath())).split("\n");
        assertEquals(":points", lines[0]);
        assertTrue(lines[3].startsWith("19.0;50.002;"));
        // the phone took the item, so the watch dropped its slot's file
        assertFalse(new File(dir, "asset_0.rlg").exists());
    }

    @Test
    public void phoneRunShowsOnTheWatchUntilItEnds() {
        // The watch face is built first, so that it is showing when the phone run starts.
        MyWatchFace face = Robolectric.buildActivity(MyWatchFace.class).setup().get();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.buttonStartWorkout).performClick();
        startedService();
        CreateWorkoutActivity screen = Robolectric.buildActivity(CreateWorkoutActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.buttonStart).performClick();
        // no fix yet: start anyway
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fix(50.0);
        fix(50.001);
        // the phone's next update after the fixes
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        MobileRunningActivity mirror = Robolectric.buildActivity(MobileRunningActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // One 0.001-degree leg, about 111 m, reaches the phone's figures and the mirror screen
        // started on the watch side.
        assertEquals(111, DataS.mDistance, 1);
        assertEquals(Utils.formatDistance(DataS.mDistance), ((TextView) mirror.findViewById(R.id.distance)).getText().toString());
        // While a run is shown, the watch face shows the activity view in place of the time.
        assertEquals(View.VISIBLE, face.findViewById(R.id.activity).getVisibility());
        assertEquals(View.GONE, face.findViewById(R.id.time).getVisibility());

        screen.findViewById(R.id.buttonStop).performClick();
        // Item 0 of the stop dialog ends the run, which finishes the mirror and brings the time
        // back on the face.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mirror.isFinishing());
        assertEquals(View.VISIBLE, face.findViewById(R.id.time).getVisibility());
    }

    @Test
    public void unitChangeOnThePhoneReachesTheWatch() {
        // the unit row refreshes the dashboard
        Robolectric.buildActivity(DashboardActivity.class).setup();
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((ListView) prefs.findViewById(R.id.listViewPreferences)).performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the watch's copy, which here is the phone's too
        DataS.unit = 0;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DataS.unit);
    }
}
