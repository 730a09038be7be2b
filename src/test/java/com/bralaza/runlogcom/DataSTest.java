/*
 * Exercises DataS, whose workout and settings state lives in static fields, under Robolectric. One
 * test traces getWDuration through running, auto-paused and paused states. Two tests save the
 * fields, clear them and reload them from the settings table and shared preferences. One test
 * cross-checks the sport and equipment lookup tables. Because all tests share the statics,
 * resetStatics puts each field a test touches back after it.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // DataS outlives a test in Robolectric's sandbox.
    @After
    public void resetStatics() {
        // Chained assignments zero every counter and timestamp the tests here change, so a later
        // test starts from a workout that was never started.
        DataS.wStarted = DataS.wState = DataS.autoPause = DataS.autoPauseEnabled = DataS.wType = 0;
        DataS.autoSyncOff = DataS.friendsCount = DataS.syncSlot = DataS.unit = DataS.maxHRAlertValue = 0;
        DataS.wStartTime = DataS.wPauseTime = DataS.wPauseMilis = DataS.wAutoPauseTime = DataS.wAutoPauseMilis = 0;
        DataS.intervalTraining = 0;
        DataS.wDistance = DataS.autoLaps = 0;
        DataS.maxHRAlertOn = false;
        DataS.heartRateDeviceAddress = "";
        // Undoes the hostname that storageSurvivesNewProcess loads from preferences.
        DataS.hostname = "http://127.0.0.1:18080";
    }

    @Test
    public void durationLeavesOutPausesAndAutoPauseOnlyWhenEnabled() {
        long now = System.currentTimeMillis();
        DataS.wStarted = 0;
        DataS.wStartTime = now - 100000;
        // A wStarted of 0 gives 0, however long ago wStartTime is.
        assertEquals(0, DataS.getWDuration());

        DataS.wStarted = 1;
        DataS.wState = 1;
        DataS.wPauseMilis = 10000;
        DataS.wAutoPauseMilis = 5000;
        DataS.autoPause = 0;
        DataS.autoPauseEnabled = 1;
        // 100000 ms since start, minus 10000 paused, minus 5000 auto-paused; the 1000 ms delta
        // absorbs the clock moving between now and the call.
        assertEquals(85000, DataS.getWDuration(), 1000);

        // auto-paused for the last 20 s; with the feature off the flag left by start is ignored
        DataS.autoPause = 1;
        DataS.wAutoPauseTime = now - 20000;
        // The running auto-pause, begun 20000 ms ago, is taken off too: 85000 - 20000.
        assertEquals(65000, DataS.getWDuration(), 1000);
        DataS.autoPauseEnabled = 0;
        // With the feature off, only the running span is dropped; the 5000 ms already counted
        // stays subtracted.
        assertEquals(85000, DataS.getWDuration(), 1000);

        // a manual pause freezes the time, also while auto-paused
        DataS.wState = 0;
        DataS.wPauseTime = now - 50000;
        // With wState 0 the end is wPauseTime, not the clock: 50000 - 10000 - 5000 = 35000, exact
        // with no delta.
        assertEquals(35000, DataS.getWDuration());
        DataS.autoPauseEnabled = 1;
        DataS.wAutoPauseTime = now - 60000;
        // The auto-pause from now - 60000 up to the pause at now - 50000 takes another 10000 off.
        assertEquals(25000, DataS.getWDuration());
    }

    @Test
    public void storageSurvivesNewProcess() {
        DataS.wStarted = 1;
        DataS.wState = 0;
        DataS.wStartTime = 1000;
        DataS.wPauseTime = 5000;
        DataS.wDistance = 1234f;
        DataS.wType = 3;
        DataS.autoSyncOff = 1;
        DataS.friendsCount = 7;
        DataS.syncSlot = 12;
        // Workout state goes through saveToStorage and the alert fields through saveAlertSettings.
        // Units, auto pause, laps and intervals are written into the settings table instead, yet
        // the two loads below bring them back.
        DataS.saveToStorage(context);
        DataS.maxHRAlertOn = true;
        DataS.maxHRAlertValue = 180;
        DataS.heartRateDeviceAddress = "00:11:22:33:44:55";
        DataS.saveAlertSettings(context);
        DataLayer dataLayer = new DataLayer(context);
        dataLayer.setSettingsValue("unit", "1");
        dataLayer.setSettingsValue("autoPauseEnabled", "1");
        dataLayer.setSettingsValue("autoLaps", "0.5");
        dataLayer.setSettingsValue("intervalTraining", "2");
        // The hostname is put straight into the DataS preferences, where it is read back from on
        // load.
        context.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit().putString("hostname", "http://127.0.0.1:1").apply();

        // Every field is cleared first, so each assert below can pass only by reading storage.
        DataS.wStarted = DataS.wState = DataS.wType = DataS.autoSyncOff = DataS.friendsCount = DataS.syncSlot = 0;
        DataS.wStartTime = DataS.wPauseTime = DataS.intervalTraining = 0;
        DataS.wDistance = DataS.autoLaps = 0;
        DataS.unit = DataS.autoPauseEnabled = DataS.maxHRAlertValue = 0;
        DataS.maxHRAlertOn = false;
        DataS.heartRateDeviceAddress = "";
        DataS.loadFromStorage(context);
        DataS.loadAlertSettings(context);

        assertEquals(1, DataS.wStarted);
        assertEquals(0, DataS.wState);
        assertEquals(1000, DataS.wStartTime);
        assertEquals(5000, DataS.wPauseTime);
        assertEquals(1234f, DataS.wDistance, 0);
        assertEquals(3, DataS.wType);
        assertEquals(1, DataS.autoSyncOff);
        assertEquals(7, DataS.friendsCount);
        assertEquals(12, DataS.syncSlot);
        assertEquals(1, DataS.unit);
        assertEquals(1, DataS.autoPauseEnabled);
        assertEquals(0.5f, DataS.autoLaps, 0);
        assertEquals(2, DataS.intervalTraining);
        assertEquals("http://127.0.0.1:1", DataS.hostname);
        assertTrue(DataS.maxHRAlertOn);
        assertEquals(180, DataS.maxHRAlertValue);
        assertEquals("00:11:22:33:44:55", DataS.heartRateDeviceAddress);
    }

    @Test
    public void loadFromStorageKeepsRunningWorkout() {
        DataS.wStarted = 0;
        DataS.wStartTime = 0;
        DataS.wDistance = 0;
        DataS.saveToStorage(context);

        // a workout running in memory
        DataS.wStarted = 1;
        DataS.wStartTime = 5000;
        DataS.wDistance = 300f;
        // The saved state says no workout, but a started one in memory is kept as it is.
        DataS.loadFromStorage(context);
        assertEquals(1, DataS.wStarted);
        assertEquals(5000, DataS.wStartTime);
        assertEquals(300f, DataS.wDistance, 0);

        // a phone workout held in the settings table is not replaced by the stored watch state
        DataS.saveToStorage(context);
        new DataLayer(context).setSettingsValue("wStarted", "0");
        DataS.wStarted = 0;
        DataS.wStartTime = 0;
        DataS.loadFromStorage(context);
        assertEquals(0, DataS.wStarted);
        assertEquals(0, DataS.wStartTime);
    }

    @Test
    public void sportAndEquipmentLookupsAgree() {
        String[] names = DataS.getSportNames(context);
        String[] types = DataS.getEquipmentTypeNames(context);
        // Names, ids and drawables are matched by position, so the arrays are checked for equal
        // length and matching order.
        assertEquals(DataS.sportIds.length, names.length);
        for (int p = 0; p < names.length; p++) {
            int id = DataS.getSportIdByPosition(p);
            assertEquals(names[p], DataS.getSportTitleById(context, id));
            assertNotEquals(0, context.getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + id, null, null));
            Integer type = DataS.getEquipmnetTypeBySportId(id);
            if (type != null) assertTrue(type < types.length);
        }
        assertEquals(context.getString(R.string.sportRunning), DataS.getSportTitleById(context, 0));
        assertEquals(Integer.valueOf(0), DataS.getEquipmnetTypeBySportId(0));
        // Sport 15 has no equipment type, while sport 0, running, maps to type 0.
        assertNull(DataS.getEquipmnetTypeBySportId(15));

        DataS.saveDefaultEquipment(context, 3, 42);
        assertEquals(42, DataS.loadDefaultEquipment(context, 3));
        // A sport with nothing saved reads 0.
        assertEquals(0, DataS.loadDefaultEquipment(context, 4));
    }
}
