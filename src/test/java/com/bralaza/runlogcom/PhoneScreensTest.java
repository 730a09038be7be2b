/*
 * Drives the phone screens under Robolectric as a person would: it clicks buttons, list rows and
 * dialog items, then follows each started activity with Screens.next. It checks both what the
 * screens show and what the DataLayer store or the DataS statics hold afterwards. Each test seeds
 * its own data first: workouts through DataLayer, a track file on shadowed external storage, or
 * Bluetooth scan results on the shadow adapter. DataS fields and the activities' static instance
 * fields are shared by every screen in the process, so resetStatics clears them after each test.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same store the screens read and write, so a test can seed workouts before a screen opens
     * and check what a screen saved.
     */
    private final DataLayer dataLayer = new DataLayer(context);

    /**
     * Static fields outlive a single test, so a chosen training, a paired monitor or a stale
     * activity instance would otherwise leak into the next test's screens.
     */
    @After
    public void resetStatics() {
        DataS.intervalTraining = DataS.activatedTraining = 0;
        DataS.intervalTrainingData = null;
        DataS.heartRateDeviceAddress = DataS.heartRateDeviceName = "";
        DashboardActivity.instance = null;
        IntervalsActivity.instance = null;
        IntervalActivity.instance = null;
        MainActivity.instance = null;
        WorkoutsActivity.instance = null;
        WorkoutDetailsActivity.instance = null;
    }

    @Test
    public void intervalTrainingIsBuiltEditedAndChosenForTheNextRun() {
        dataLayer.setAuthenticationData("", "");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Opened with the opener extra set to selector; its rows are later chosen by their radio
        // button.
        IntervalsActivity intervals = Robolectric.buildActivity(IntervalsActivity.class,
                new Intent(context, IntervalsActivity.class).putExtra("opener", "selector")).setup().get();
        intervals.findViewById(R.id.buttonCreate).performClick();
        // next asserts that the create button started IntervalActivity and builds that activity
        // from the started intent.
        IntervalActivity training = next(intervals, IntervalActivity.class);
        ((EditText) training.findViewById(R.id.editTextName)).setText("Hills");

        // a slow 2:30 and a fast 1.5 km
        training.findViewById(R.id.buttonAdd).performClick();
        // Each added step gets its own IntervalItemActivity, built again from the intent that the
        // training screen started.
        IntervalItemActivity item = next(training, IntervalItemActivity.class);
        ((EditText) item.findViewById(R.id.editTextMinutes)).setText("2");
        ((EditText) item.findViewById(R.id.editTextSeconds)).setText("30");
        item.findViewById(R.id.buttonInsert).performClick();
        training.findViewById(R.id.buttonAdd).performClick();
        item = next(training, IntervalItemActivity.class);
        // distanceType switches the step from a time to a distance, so the distance fields below
        // are used.
        item.findViewById(R.id.distanceType).performClick();
        item.findViewById(R.id.paceFast).performClick();
        ((EditText) item.findViewById(R.id.editTextDistance)).setText("1");
        ((EditText) item.findViewById(R.id.editTextDecimalDistance)).setText("500");
        item.findViewById(R.id.buttonInsert).performClick();

        // the first becomes 3:00 steady, the second is deleted
        ListView steps = training.findViewById(R.id.itemsList);
        // Both steps are listed, in the order they were added.
        assertEquals(2, steps.getAdapter().getCount());
        // A null view is enough for performItemClick; position 0 opens the first step for editing,
        // and its seconds field coming back as 30 shows the saved step was loaded.
        steps.performItemClick(null, 0, 0);
        item = next(training, IntervalItemActivity.class);
        assertEquals("30", ((EditText) item.findViewById(R.id.editTextSeconds)).getText().toString());
        ((EditText) item.findViewById(R.id.editTextMinutes)).setText("3");
        ((EditText) item.findViewById(R.id.editTextSeconds)).setText("0");
        // Choosing steady here is what makes the stored pace 1 below.
        item.findViewById(R.id.paceSteady).performClick();
        item.findViewById(R.id.buttonInsert).performClick();
        steps.performItemClick(null, 1, 1);
        item = next(training, IntervalItemActivity.class);
        assertEquals("500", ((EditText) item.findViewById(R.id.editTextDecimalDistance)).getText().toString());
        // Delete asks for confirmation first; the positive button confirms it.
        item.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work on the main looper, so the deletion has taken effect before the
        // training is saved.
        idle();
        training.findViewById(R.id.buttonSave).performClick();
        assertTrue(training.isFinishing());

        // beside the three examples, in the list's order by name
        ArrayList<IntervalTrainingData> stored = dataLayer.getIntervalTrainings();
        // Four: the three examples plus Hills. The stored list follows the same name order as the
        // screen's list, which puts Hills at index 1.
        assertEquals(4, stored.size());
        IntervalTrainingData hills = stored.get(1);
        assertEquals("Hills", hills.name);
        assertEquals(1, hills.interval_items.size());
        // 3 minutes and 0 seconds are stored as 3 × 60 × 1000 = 180000 ms.
        assertEquals(180000, hills.interval_items.get(0).value);
        assertEquals(1, hills.interval_items.get(0).pace);

        // chosen in the reloaded list, it is the dashboard's workout
        ListView list = intervals.findViewById(R.id.trainingList);
        // The shadow ListView creates its row views only on request; without this, getChildAt(1)
        // would find no row to click.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.radioButton).performClick();
        // The radio button sets DataS.intervalTraining to the training's id, and the open
        // dashboard shows the new name at once.
        assertEquals(hills.id, DataS.intervalTraining);
        assertEquals("Hills", ((TextView) dashboard.findViewById(R.id.workoutName)).getText().toString());

        // renaming the chosen training reaches the dashboard and the next run
        list.getChildAt(1).findViewById(R.id.item).performClick();
        training = next(intervals, IntervalActivity.class);
        // Only one step remains after the delete.
        assertEquals(1, ((ListView) training.findViewById(R.id.itemsList)).getAdapter().getCount());
        ((EditText) training.findViewById(R.id.editTextName)).setText("Short hills");
        training.findViewById(R.id.buttonSave).performClick();
        // Saving the chosen training also refreshes DataS.intervalTrainingData, the copy the next
        // run uses.
        assertEquals("Short hills", DataS.intervalTrainingData.name);
        assertEquals("Short hills", ((TextView) dashboard.findViewById(R.id.workoutName)).getText().toString());
    }

    @Test
    public void statsCompareEachPeriodWithThePeriodBefore() {
        // Arguments are day offset, duration in ms, distance in m and calories. 5000 m in 30 min
        // is 6:00/km; 8000 m in 40 min is 5:00/km, hence +01:00/km.
        addWorkout(-2, 1800000, 5000, 300);
        addWorkout(-10, 2400000, 8000, 400);
        addWorkout(-45, 1200000, 4000, 200);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();

        // the last 7 days against the 7 before: 6:00/km against 5:00/km
        assertEquals("1", text(stats, R.id.statsCount));
        assertEquals(Utils.formatDistance(5000), text(stats, R.id.statsDistance));
        assertEquals(Utils.formatDistance(8000), text(stats, R.id.statsDistancePrev));
        assertEquals("+01:00/km", text(stats, R.id.textViewPaceComparison));

        // The period name opens a list dialog; item 1 is the second entry of statsPeriods.
        stats.findViewById(R.id.textViewPeriodName).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(context.getResources().getStringArray(R.array.statsPeriods)[1], text(stats, R.id.textViewPeriodName));
        // The longer period holds the −2 and −10 day workouts, and the one before it holds the −45
        // day one. 300 + 400 = 700 kcal. The pace is 13000 m in 70 min, about 5:23/km, against
        // 4000 m in 20 min, 5:00/km, giving +00:23/km.
        assertEquals("2", text(stats, R.id.statsCount));
        assertEquals("1", text(stats, R.id.statsCountPrev));
        assertEquals("700 kcal", text(stats, R.id.statsCalories));
        assertEquals(Utils.formatHumanizedDuration(1200000), text(stats, R.id.statsDurationPrev));
        assertEquals("+00:23/km", text(stats, R.id.textViewPaceComparison));
    }

    @Test
    public void historyMonthPickerMovesToAnotherMonth() {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // The middle of the previous month, so that writing the time in GMT cannot move it into
        // another month.
        last.set(Calendar.DAY_OF_MONTH, 15);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // addManualActivity takes its start time as a GMT string, hence the GMT formatter.
        dataLayer.addManualActivity(0, gmt.format(last.getTime()), 1800000, 5000, 0, 300, "");
        WorkoutsActivity history = Robolectric.buildActivity(WorkoutsActivity.class).setup().get();

        history.findViewById(R.id.textViewDate).performClick();
        // Lets the month picker dialog fragment be shown before it is looked up by its tag.
        idle();
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) history.getFragmentManager()
                .findFragmentByTag("MonthYearPickerDialog")).getDialog();
        List<NumberPicker> pickers = new ArrayList<NumberPicker>();
        findPickers(dialog.getWindow().getDecorView(), pickers);
        // The first picker holds the month, numbered from 1, while Calendar counts months from 0,
        // hence the + 1. The second picker holds the year.
        pickers.get(0).setValue(last.get(Calendar.MONTH) + 1);
        pickers.get(1).setValue(last.get(Calendar.YEAR));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The header shows the short month name and the year, and the list shows the one workout
        // seeded in that month.
        assertEquals(new DateFormatSymbols().getShortMonths()[last.get(Calendar.MONTH)] + " " + last.get(Calendar.YEAR),
                text(history, R.id.textViewDate));
        assertEquals(1, ((ListView) history.findViewById(R.id.listViewWorkouts)).getAdapter().getCount());
    }

    @Test
    public void savedWorkoutTrackOpensOnTheMapFromItsDetails() throws IOException {
        // With the storage state mounted, the details screen can read the track from the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataLayer.setAuthenticationData("", "");
        long id = dataLayer.addManualActivity(0, "2024-05-01 10:00:00", 600000, 2000, 0, 100, "");
        // The details screen finds a workout's track by its id, as track_<id>.rlg in this
        // directory.
        File track = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example/track_" + id + ".rlg");
        track.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(track);
        // After the :points header, each line is one point whose first two fields are longitude
        // and latitude, as the assertions on points 0 and 2 show.
        writer.write(":points\n19.94;50.06;200.0;1000;0.0;0.0\n19.95;50.07;201.0;2000;1000.0;3.0\n19.96;50.08;202.0;3000;2000.0;3.0\n");
        writer.close();
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class,
                new Intent(context, WorkoutDetailsActivity.class).putExtra("workout_id", id)).setup().get();

        details.findViewById(R.id.imageViewMap).performClick();
        // The map image starts WorkoutMapActivity, whose polyline gets one point per line of the
        // track.
        WorkoutMapActivity map = next(details, WorkoutMapActivity.class);
        List<LatLng> points = map.pLine.getPoints();
        assertEquals(3, points.size());
        assertEquals(50.06, points.get(0).latitude, 1e-9);
        assertEquals(19.96, points.get(2).longitude, 1e-9);
    }

    @Test
    public void heartRateMonitorIsChosenAndForgotten() {
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter must report Bluetooth enabled for the screen to scan.
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice strap = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(strap).setName("HR strap");
        BluetoothDevice speaker = bluetooth.getRemoteDevice("00:11:22:33:44:66");
        // advertised 16-bit services: heart rate (0x180D), and a speaker with audio (0x110B)
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(
                new ScanResult(strap, ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0d, 0x18}), -60, 0));
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(
                new ScanResult(speaker, ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0b, 0x11}), -60, 0));

        HeartRateSettingsActivity screen = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get();
        ListView found = screen.findViewById(R.id.listViewDevices);
        // Only the strap advertises the heart rate service, so the speaker is left out of the
        // list.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
        // Clearing the in-memory fields before loadAlertSettings proves that the choice was
        // stored, not only set in memory.
        DataS.heartRateDeviceAddress = DataS.heartRateDeviceName = "";
        DataS.loadAlertSettings(context);
        assertEquals("00:11:22:33:44:55", DataS.heartRateDeviceAddress);
        assertEquals("HR strap", DataS.heartRateDeviceName);

        screen = Robolectric.buildActivity(HeartRateSettingsActivity.class).setup().get();
        assertEquals("HR strap", text(screen, R.id.textViewDevice));
        // Forget clears both the shown name and the stored address. Setting the field again before
        // reloading shows the stored value is now empty.
        screen.findViewById(R.id.buttonForget).performClick();
        assertEquals(context.getString(R.string.not_set), text(screen, R.id.textViewDevice));
        DataS.heartRateDeviceAddress = "00:11:22:33:44:55";
        DataS.loadAlertSettings(context);
        assertEquals("", DataS.heartRateDeviceAddress);
    }

    /**
     * The day offset becomes milliseconds as a long through the 1000L factor. For example, −2
     * gives −172800000 ms from now, written as a GMT time string.
     */
    private void addWorkout(int days, long duration, float distance, int calories) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        dataLayer.addManualActivity(0, gmt.format(System.currentTimeMillis() + days * 24 * 3600 * 1000L), duration, distance, 0, calories, "");
    }

    /**
     * A depth-first walk in child order, so the pickers are listed in layout order.
     */
    private static void findPickers(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findPickers(((ViewGroup) view).getChildAt(i), pickers);
        }
    }
}
