/*
 * Robolectric tests that run a workout from the dashboard and check what it records.
 * startFromDashboard builds the dashboard, the service it asks for and the workout screen. start()
 * feeds six satellites and a good fix, then presses Start. fix() moves the clock a second and
 * delivers a GPS location on the main looper. Results are read from DataS's static fields, from
 * DataLayer settings and, in the first test, from the saved workout and its track file.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorkoutServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final DataLayer dataLayer = new DataLayer(app);
    /**
     * Set by startFromDashboard, which every test calls; resetStatics destroys the service through
     * it while the service is still active.
     */
    private ServiceController<WorkoutService> service;
    private CreateWorkoutActivity screen;

    @After
    public void resetStatics() {
        if (WorkoutService.isActive) service.destroy();
        // The DataS fields and the activities' instance fields are static and outlive each test,
        // so they are set back by hand; otherwise a later test would start with the last one's
        // distance, laps or flags.
        DataS.wStarted = DataS.wState = DataS.autoPause = DataS.autoPauseEnabled = DataS.currentInterval = DataS.satellites = 0;
        DataS.wStartTime = DataS.wPauseTime = DataS.wPauseMilis = DataS.wAutoPauseTime = DataS.wAutoPauseMilis = 0;
        DataS.lastLapDuration = DataS.activatedTraining = DataS.intervalTraining = 0;
        DataS.wDistance = DataS.lastLapDistance = DataS.autoLaps = DataS.wCalories = DataS.lastLapCalories = 0;
        DataS.wFirstLatitude = DataS.wFirstLongitude = 0;
        DataS.wVelocity = DataS.lastCaloriesDistance = DataS.lastFixTime = DataS.lastCaloriesDuration = DataS.mState = 0;
        DataS.displayAccuracy = 666;
        DataS.noLocationFilter = DataS.isService = DataS.runByNotification = false;
        DataS.intervalTrainingData = null;
        DataS.laps.clear();
        CreateWorkoutActivity.instance = null;
        DashboardActivity.instance = null;
    }

    // The dashboard's Start opens the workout screen and starts the service; Robolectric only
    // records both, so they are created here, and the service is listed as running.
    private void startFromDashboard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.buttonStartWorkout).performClick();
        // The intent sent by the dashboard's Start is replayed into a real service, which is
        // created and given its start command (flags 0, start id 1).
        service = Robolectric.buildService(WorkoutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, WorkoutService.class);
        // With the service listed as running, a dashboard built later sends the user on to the
        // workout screen, as the first test checks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        screen = Robolectric.buildActivity(CreateWorkoutActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    // A fix a second after the last one (the service asks for one a second); 0.001 degree of
    // latitude is about 111 m.
    private void fix(double lat, float accuracy, float speed) {
        // The clock moves first, so each fix is a second newer than the last; both time stamps
        // come from the moved clock.
        tick(1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(19.0);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void satellites(int used) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= used; i++) status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(locationManager).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Six satellites and a 5 m fix come before Start, so Start begins at once; the last test shows
     * the dialog that a 50 m fix brings up instead.
     */
    private void start() {
        satellites(6);
        fix(50.0, 5, 3);
        screen.findViewById(R.id.buttonStart).performClick();
    }

    private void tick(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void phoneRunRecordsDistanceAutoLapAndSavesWorkoutWithTrack() throws Exception {
        // Laps are cut near 500 m for 0.5: there is none at 278 m and one at 556 m.
        // loadFromStorage copies the setting into DataS before the dashboard starts.
        dataLayer.setSettingsValue("autoLaps", "0.5");
        DataS.loadFromStorage(app);
        startFromDashboard();
        // the notification's tap, through a new dashboard, opens the workout screen once
        DashboardActivity reopened = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(CreateWorkoutActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(reopened).getNextStartedActivity());
        start();
        assertEquals(1, DataS.wStarted);
        assertEquals(6, DataS.satellites);
        // Each 0.0025 degree step is about 278 m, so these fixes lie 0, 278, 556 and 834 m from
        // the start.
        fix(50.0, 5, 3);
        fix(50.0025, 5, 3);
        assertEquals(0, DataS.laps.size());
        fix(50.005, 5, 3);
        assertEquals(1, DataS.laps.size());
        // The lap is cut at the first fix past 500 m and takes all 556 m up to it; the lap count
        // is saved as wLapsSize too.
        assertEquals(556, DataS.laps.get(0).distance, 2);
        assertEquals("1", dataLayer.getSettingsValue("wLapsSize"));
        fix(50.0075, 5, 3);
        assertEquals(834, DataS.wDistance, 3);
        // The fix's speed of 3 m/s shows as 3 × 3.6 = 10.8 km/h.
        assertEquals(10.8, DataS.wVelocity, 0.01);
        tick(5);
        assertEquals(DataS.wDistance, Float.parseFloat(dataLayer.getSettingsValue("wDistance")), 0.01);

        screen.findViewById(R.id.buttonStop).performClick();
        // Item 0 of the stop dialog saves the workout: the screen it opens carries the new
        // workout's id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        long id = shadowOf(screen).getNextStartedActivity().getLongExtra("workout_id", 0);
        assertEquals(WorkoutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the service's onDestroy is run here by
        // hand.
        service.destroy();

        WorkoutData workout = dataLayer.getWorkout(id);
        assertEquals(834, workout.distance, 3);
        assertEquals(50.0, workout.lat, 0.0001);
        assertEquals(2, workout.laps_data.size());
        // The second lap holds what is left after the first: 834 − 556 = 278 m.
        assertEquals(278, workout.laps_data.get(1).distance, 2);
        File track = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example/track_" + id + ".rlg");
        String[] lines = new String(Files.readAllBytes(track.toPath())).split("\n");
        assertEquals(":points", lines[0]);
        assertEquals(5, lines.length);
        // A header line and four points; each point line gives longitude before latitude.
        assertTrue(lines[4].startsWith("19.0;50.0075;"));
    }

    @Test
    public void autoPauseStopsTheDistanceOnlyWithTheFeatureOn() {
        dataLayer.setSettingsValue("autoPauseEnabled", "1");
        startFromDashboard();
        start();
        assertEquals(1, DataS.autoPause);
        fix(50.0, 5, 3);
        assertEquals("0", dataLayer.getSettingsValue("autoPause"));
        fix(50.001, 5, 3);
        // standing still from here: neither this step nor the drift counts
        fix(50.002, 5, 0);
        assertEquals(1, DataS.autoPause);
        assertEquals(String.valueOf(DataS.wAutoPauseTime), dataLayer.getSettingsValue("wAutoPauseTime"));
        fix(50.003, 5, 0);
        // Only the step from 50.000 to 50.001 counted; the steps to 50.002 and 50.003, made at
        // speed 0, added nothing.
        assertEquals(111, DataS.wDistance, 1);
        // moving again starts from the new point
        fix(50.004, 5, 3);
        fix(50.005, 5, 3);
        assertEquals(0, DataS.autoPause);
        // The fix at 50.004 only sets a new starting point; the step from 50.004 to 50.005 adds
        // 111 m.
        assertEquals(222, DataS.wDistance, 1);

        // turned off in the workout settings: standing still counts, the flag stays off
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // A freshly built settings screen changes the running workout, with no restart.
        settings.findViewById(R.id.autopauseNo).performClick();
        fix(50.006, 5, 0);
        assertEquals(0, DataS.autoPause);
        assertEquals(333, DataS.wDistance, 1);
    }

    @Test
    public void intervalTrainingAdvancesToTheNextStepWithItsCue() {
        // the seeded training 1: 50 s fast, then 180 s slow, ...
        dataLayer.setSettingsValue("activatedTraining", "1");
        dataLayer.setSettingsValue("intervalTraining", "1");
        // Every sound reports a 1000 ms length, so the shadow player can prepare and play the
        // cues.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startFromDashboard();
        start();
        assertEquals(R.raw.intervalfast, cue());
        tick(1);
        assertEquals(0, DataS.currentInterval);

        // Moving the start time 50 s back brings the workout to the end of the 50 s fast step
        // without waiting; the next tick lets the service notice.
        DataS.wStartTime -= 50000;
        tick(1);
        assertEquals(1, DataS.currentInterval);
        assertEquals("1", dataLayer.getSettingsValue("currentInterval"));
        assertEquals(1, DataS.laps.size());
        // The step change closes a lap of about 50 s; the 1.5 s tolerance allows for the ticks of
        // looper time.
        assertEquals(50000, DataS.laps.get(0).duration, 1500);
        assertEquals(R.raw.intervalslow, cue());
    }

    private int cue() {
        // pace_sound is private, so it is read by reflection; its shadow gives the raw resource
        // the player was made from.
        MediaPlayer player = ReflectionHelpers.getField(screen, "pace_sound");
        return shadowOf(player).getSourceResId();
    }

    @Test
    public void poorFixIsFilteredUnlessStartedAnyway() {
        startFromDashboard();
        start();
        fix(50.0, 5, 3);
        fix(50.001, 50, 3);
        // The 50 m fix still sets the shown accuracy but adds no distance.
        assertEquals(50, DataS.displayAccuracy, 0.01);
        assertEquals(0, DataS.wDistance, 0.01);
        fix(50.002, 5, 3);
        // Distance runs from the last accepted fix: 50.000 to 50.002 is 222 m, with the 50 m fix
        // skipped.
        assertEquals(222, DataS.wDistance, 1);

        // Start is pressed again after a 50 m fix, and this time a dialog asks first.
        screen.resetVariables();
        fix(50.0, 50, 3);
        screen.findViewById(R.id.buttonStart).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DataS.wStarted);
        fix(50.0, 50, 3);
        fix(50.001, 50, 3);
        // Once started anyway, 50 m fixes count: 50.000 to 50.001 is 111 m.
        assertEquals(111, DataS.wDistance, 1);
    }
}
