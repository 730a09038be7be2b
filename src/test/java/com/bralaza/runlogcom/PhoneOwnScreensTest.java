/*
 * Drives the app's own screens under Robolectric without any web service: a manual workout is
 * added, shown, edited and deleted, the manual form's minute range is checked, an interrupted
 * recording is saved with its laps, settings change the units shown, and the workout picker sets
 * auto laps. Each test starts MainActivity and follows each started intent with next, reading
 * views through text and the local database through DataLayer. Screens keep static instances and
 * DataS keeps run and unit settings in statics, so reset puts them back after every test.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneOwnScreensTest {

    /**
     * Reads and writes the app's local database directly, to seed data and to check what the
     * screens saved.
     */
    private final DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());

    @After
    public void reset() {
        // These statics would otherwise carry units, training, laps and screen instances from one
        // test into the next.
        MainActivity.instance = null;
        DashboardActivity.instance = null;
        WorkoutsActivity.instance = null;
        WorkoutDetailsActivity.instance = null;
        DataS.unit = DataS.velocityType = 0;
        DataS.activatedTraining = 0;
        DataS.autoLaps = 0;
        DataS.isService = false;
        CreateWorkoutActivity.instance = null;
        ActivitySettings.instance = null;
        PreferencesActivity.instance = null;
        DataS.autoPauseEnabled = DataS.isAccuracyFilterOff = DataS.autoPause = 0;
        DataS.laps.clear();
        // Leaves no heart-rate device name set.
        DataS.heartRateDeviceName = "";
    }

    /**
     * A manual workout with shoes is saved, counted on the dashboard and listed in the history,
     * then opened in detail. A change to it is discarded, another is saved, and the workout is
     * finally deleted.
     */
    @Test
    public void manualWorkoutIsAddedShownEditedAndDeleted() {
        // Equipment id 5 of type 0 named Trail is what item 1 of the shoe picker selects below, as
        // the details later show.
        dataLayer.addOrUpdateEquipment(5L, 0, "Trail", "2024-01-01 00:00:00", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = next(main.get(), DashboardActivity.class);
        dashboard.findViewById(R.id.buttonStartWorkout2).performClick();
        // Item 0 of the start dialog opens the manual form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ManualWorkoutActivity form = next(dashboard, ManualWorkoutActivity.class);
        type(form, R.id.editTextMinutes, "45");
        type(form, R.id.editTextDistance, "8");
        // 8 km plus 500 in the decimal field is stored as 8500 m, shown as "8km 500m" and checked
        // as 8500 after the discarded edit.
        type(form, R.id.editTextDecimalDistance, "500");
        type(form, R.id.editTextCalories, "600");
        type(form, R.id.editTextHRAvg, "150");
        type(form, R.id.editTextHRMax, "175");
        type(form, R.id.editTextDescription, "Park");
        form.findViewById(R.id.buttonShoes).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The remember box makes the chosen shoes the default for type 0, which
        // loadDefaultEquipment returns as 5.
        form.findViewById(R.id.chkRememeber).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(5L, DataS.loadDefaultEquipment(form, 0));

        // back on a fresh dashboard
        main.newIntent(shadowOf(form).getNextStartedActivity());
        dashboard = next(main.get(), DashboardActivity.class);
        assertEquals("1", text(dashboard, R.id.textViewWorkoutsCountV));
        assertEquals("8km 500m", text(dashboard, R.id.textViewDistanceV));
        assertEquals("600 kcal", text(dashboard, R.id.textViewCaloriesV));

        main.get().findViewById(R.id.tabWorkouts).performClick();
        WorkoutsActivity history = next(main.get(), WorkoutsActivity.class);
        ListView list = history.findViewById(R.id.listViewWorkouts);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("8km 500m", text(history, R.id.totalDistance));
        list.performItemClick(null, 0, 0);
        WorkoutDetailsActivity details = next(history, WorkoutDetailsActivity.class);
        assertEquals("8km 500m", text(details, R.id.distance));
        assertEquals("150 bpm", text(details, R.id.textViewHRAvg));
        assertEquals("Trail", text(details, R.id.textViewShoes));
        assertEquals("Park", text(details, R.id.textViewDescription));

        // a change discarded, then one saved
        details.findViewById(R.id.imageViewEdit).performClick();
        form = next(details, ManualWorkoutActivity.class);
        assertEquals("45", text(form, R.id.editTextMinutes));
        type(form, R.id.editTextDistance, "10");
        // Cancel asks for confirmation; accepting discards the edit, so the stored distance stays
        // 8500.
        form.findViewById(R.id.buttonCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's queued work run before the next started activity is read.
        idle();
        next(form, WorkoutDetailsActivity.class);
        assertEquals(8500, dataLayer.getWorkout(details.workout_id).distance, 0);
        details.findViewById(R.id.imageViewEdit).performClick();
        form = next(details, ManualWorkoutActivity.class);
        type(form, R.id.editTextDistance, "10");
        form.findViewById(R.id.buttonSave).performClick();
        details = next(form, WorkoutDetailsActivity.class);
        assertEquals("10km 500m", text(details, R.id.distance));
        // The same history screen shows the new total without being rebuilt.
        assertEquals("10km 500m", text(history, R.id.totalDistance));

        details.findViewById(R.id.imageViewMenu).performClick();
        // Item 1 of the menu deletes after a confirm; the details screen then finishes and the
        // history list empties.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(details.isFinishing());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A minute value above 59 is cleared from the field, so 1 hour, an empty minute field and 30
     * seconds are saved as 3600000 + 30000 = 3630000 ms.
     */
    @Test
    public void manualFormRefusesAMinuteOutOfRange() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = next(main.get(), DashboardActivity.class);
        dashboard.findViewById(R.id.buttonStartWorkout2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ManualWorkoutActivity form = next(dashboard, ManualWorkoutActivity.class);
        type(form, R.id.editTextHours, "1");
        type(form, R.id.editTextMinutes, "75");
        assertEquals("", text(form, R.id.editTextMinutes));
        type(form, R.id.editTextSeconds, "30");
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(3630000, dataLayer.getOldestWorkout().duration);
    }

    /**
     * A recording in progress is seeded through settings, then stopped and saved from the workout
     * screen, and its details show the duration and a laps table.
     */
    @Test
    public void recordedRunWithLapsIsSavedAndDetailed() {
        long now = System.currentTimeMillis();
        // Start is 1800000 ms before the pause, so the saved duration is 30 minutes. Two laps of
        // 2000 m each are stored, 600000 and 500000 ms, and the last-lap fields hold their sums,
        // 1100000 ms and 4000 m.
        String[] run = {"wStarted", "1", "wState", "0", "wStartTime", String.valueOf(now - 1800000), "wPauseTime", String.valueOf(now),
                "wDistance", "6000", "wLapsSize", "2", "wLapDuration_0", "600000", "wLapDistance_0", "2000", "wLapCalories_0", "", "wLapHRAvg_0", "150",
                "wLapHRMax_0", "162", "wLapDuration_1", "500000", "wLapDistance_1", "2000", "lastLapDuration", "1100000", "lastLapDistance", "4000"};
        // The array alternates keys and values, so it is read in steps of two.
        for (int i = 0; i < run.length; i += 2) dataLayer.setSettingsValue(run[i], run[i + 1]);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = next(main.get(), DashboardActivity.class);
        dashboard.findViewById(R.id.buttonStartWorkout).performClick();
        CreateWorkoutActivity workout = next(dashboard, CreateWorkoutActivity.class);
        workout.findViewById(R.id.buttonStop).performClick();
        // Item 0 of the stop dialog leads to the screen that adds details before saving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddDetailsActivity add = next(workout, AddDetailsActivity.class);
        assertEquals("6km 000m", text(add, R.id.distance));
        type(add, R.id.editTextDescription, "Hills");
        add.findViewById(R.id.button1).performClick();

        // Hands the started intent to MainActivity, which brings up the dashboard again before the
        // history is opened.
        main.newIntent(shadowOf(add).getNextStartedActivity());
        next(main.get(), DashboardActivity.class);
        main.get().findViewById(R.id.tabWorkouts).performClick();
        WorkoutsActivity history = next(main.get(), WorkoutsActivity.class);
        ((ListView) history.findViewById(R.id.listViewWorkouts)).performItemClick(null, 0, 0);
        WorkoutDetailsActivity details = next(history, WorkoutDetailsActivity.class);
        assertEquals("Hills", text(details, R.id.textViewDescription));
        assertEquals(Utils.formatDuration(1800000), text(details, R.id.duration));
        TableLayout laps = details.findViewById(R.id.lapsTable);
        // A header row and three lap rows, the two stored laps plus the final one.
        assertEquals(4, laps.getChildCount());
        TableRow second = (TableRow) laps.getChildAt(2);
        // Column 1 of a lap row holds its duration, column 4 its average heart rate.
        assertEquals(Utils.formatDuration(500000), ((TextView) second.getChildAt(1)).getText().toString());
        assertEquals("150", ((TextView) ((TableRow) laps.getChildAt(1)).getChildAt(4)).getText().toString());
        // the fastest and the slowest lap are marked
        assertEquals(Color.parseColor("#ff09293c"), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(Color.parseColor("#440000"), ((ColorDrawable) laps.getChildAt(3).getBackground()).getColor());
    }

    /**
     * Settings switch distance to miles and speed to pace, which the dashboard and the workout
     * screen then show. A paid row fails without billing, and the run's own settings screen stores
     * auto-pause and the accuracy filter.
     */
    @Test
    public void settingsRowsChangeTheDashboardAndTheWorkoutScreen() {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A manual workout of 8500 m, dated now and written in GMT.
        dataLayer.addManualActivity(0, gmt.format(new Date()), 1800000, 8500, 0, 0, "");
        RuntimeEnvironment.getApplication().getSharedPreferences("DataS", 0).edit().putString("heartRateDeviceName", "HR strap").commit();
        // Robolectric reports the device as having Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        next(main.get(), DashboardActivity.class);
        main.get().findViewById(R.id.tabPreferences).performClick();
        PreferencesActivity settings = next(main.get(), PreferencesActivity.class);
        ListView rows = settings.findViewById(R.id.listViewPreferences);
        // the heart-rate monitor's row, last, shows the name kept from an earlier run
        assertEquals("HR strap", ((PreferencesData) rows.getAdapter().getItem(5)).value);
        rows.performItemClick(null, 1, 1);
        // Item 1 in the units row chooses miles, so the dashboard's 8500 m reads 5.28 mi, as 8500
        // / 1609.344 is about 5.28.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        rows.performItemClick(null, 2, 2);
        // Item 1 in the velocity row chooses pace, so the workout screen's speed label then reads
        // the pace string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(settings.getString(R.string.preferencesMiles), ((PreferencesData) rows.getAdapter().getItem(1)).value);
        // unpaid: no billing service here
        rows.performItemClick(null, 0, 0);
        // The toast text is checked only for the word "unavailable".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("unavailable"));

        main.get().findViewById(R.id.tabDashboard).performClick();
        DashboardActivity dashboard = next(main.get(), DashboardActivity.class);
        assertEquals("5.28 mi", text(dashboard, R.id.textViewDistanceV));
        dashboard.findViewById(R.id.buttonStartWorkout).performClick();
        CreateWorkoutActivity workout = next(dashboard, CreateWorkoutActivity.class);
        assertEquals(workout.getString(R.string.createwPace), text(workout, R.id.textViewVelocityLabel));
        assertEquals("0 mi", text(workout, R.id.textViewDistance));
        // during a run, its own settings screen; an empty stored login has no live options
        dataLayer.setAuthenticationData("", "");
        workout.findViewById(R.id.imagePreferences).performClick();
        ActivitySettings runSettings = next(workout, ActivitySettings.class);
        assertEquals(View.GONE, runSettings.findViewById(R.id.liveButtons).getVisibility());
        runSettings.findViewById(R.id.autopauseYes).performClick();
        runSettings.findViewById(R.id.filterNo).performClick();
        assertEquals("1", dataLayer.getSettingsValue("autoPauseEnabled"));
        // Each choice is written to settings as soon as it is clicked, as "1".
        assertEquals("1", dataLayer.getSettingsValue("isAccuracyFilterOff"));
    }

    /**
     * With a training activated, the picker switches to basic training with a lap every kilometre,
     * which the dashboard and the workout screen show. The live map stops following after a drag,
     * and its line takes in a new fix.
     */
    @Test
    public void workoutPickerChoosesAutoLaps() {
        dataLayer.setSettingsValue("activatedTraining", "1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = next(main.get(), DashboardActivity.class);
        dashboard.findViewById(R.id.workoutPart).performClick();
        WorkoutSelectorActivity picker = next(dashboard, WorkoutSelectorActivity.class);
        picker.findViewById(R.id.basicItem).performClick();
        // Item 2 of the basic training dialog gives laps every 1 km.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(dashboard.getString(R.string.basicTraining), text(dashboard, R.id.trainingType));
        assertEquals("Every 1 km", text(dashboard, R.id.workoutName));

        main.newIntent(shadowOf(picker).getNextStartedActivity());
        dashboard = next(main.get(), DashboardActivity.class);
        dashboard.findViewById(R.id.buttonStartWorkout).performClick();
        CreateWorkoutActivity workout = next(dashboard, CreateWorkoutActivity.class);
        assertEquals("Laps: Every 1.0 km", text(workout, R.id.closedTrainingName));
        // its live map stops following the runner once the map is dragged
        workout.findViewById(R.id.imageViewLiveMap).performClick();
        LiveMapsActivity map = next(workout, LiveMapsActivity.class);
        // The map area is the parent of the map type icon, and touches are sent to it directly.
        View mapArea = (View) map.findViewById(R.id.mapTypeIV).getParent();
        long down = SystemClock.uptimeMillis();
        // The finger goes down and is held for 500 ms without moving, which leaves following on;
        // lifting it 200 px lower turns following off.
        mapArea.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(map.trackLocation);
        mapArea.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 500, 0));
        assertFalse(map.trackLocation);
        // and its line grows with the device's fixes
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        map.lastFix -= 9000; // the draw throttle's 8 s, on the wall clock
        // The simulated fix reaches the map through the shadowed LocationManager, and idle lets
        // its callback run.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // pLine is read by reflection; its last point has the fix's latitude.
        List<LatLng> line = ReflectionHelpers.<Polyline>getField(map, "pLine").getPoints();
        assertEquals(40.4, line.get(line.size() - 1).latitude, 1e-9);
        // Values set here are replaced by what the app stored: autoLaps 1 and activatedTraining 0,
        // so the picker's choice was saved.
        DataS.autoLaps = DataS.activatedTraining = 1;
        DataS.loadFromStorage(workout);
        assertEquals(1f, DataS.autoLaps, 0);
        assertEquals(0, DataS.activatedTraining);
    }

    /**
     * Sets the field's text as typing would, so the form's own text checks run, as the minute
     * field shows.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
