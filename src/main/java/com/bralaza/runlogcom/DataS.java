/*
 * Holds the app's workout, settings and watch-mirror state in static fields that every screen and
 * service reads and writes directly. The state moves between memory and two stores: the "DataS"
 * SharedPreferences file and the settings table reached through DataLayer. loadFromStorage reads
 * the preferences first and then takes the settings-table values for the fields it finds there.
 * saveToStorage writes the preference keys that loadFromStorage reads back, and
 * saveRunningActivityData writes the settings keys. getWDuration and getMDuration work out elapsed
 * time from stored timestamps on each call rather than from a ticking counter.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;

/**
 * The app's shared state, on the phone and on the watch. Values without a settings key are kept
 * in the "DataS" preferences (saveToStorage), since DbHelper.onUpgrade saves them while the
 * database is still opening.
 */
public class DataS {

    public static final String ACTION_LOCATION_CHANGED = "LOCATION_CHANGED";
    public static final String WEARABLE_SETTINGS_PATH = "/settings";
    public static final String MOBILE_RUNNING_ACTIVITY = "/running_activity";
    public static final String MOBILE_ACTIVITY_FINISHED = "/running_activity_finished";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000; the L suffix makes the product a long.
     */
    public static final long MESSAGES_SYNC_INTERVAL = 60 * 60 * 1000L;
    // The store's key is not part of this tree.
    public static final String BILLING_KEY1 = "";
    public static final String BILLING_KEY2 = "";
    public static final String BILLING_KEY3 = "";

    // The web service, no trailing slash; the "hostname" preference overrides it.
    public static String hostname = "http://127.0.0.1:18080";
    public static int versionCode = 1;
    /**
     * sportIds and sportNames are parallel arrays, so index i pairs an id with its title and both
     * must keep the same length and order. The ids are not contiguous (the last is 15), which is
     * why positions and ids are mapped by getSportIdByPosition and getSportTitleById instead of
     * being used interchangeably.
     */
    public static int[] sportIds = {0, 1, 2, 3, 4, 15};
    private static int[] sportNames = {R.string.sportRunning, R.string.sportWalking, R.string.sportNordicWalking,
            R.string.sportCycling, R.string.sportInlineSkating, R.string.sportGym};

    public static int dp2, dp5, dp10, dp32;
    public static Float dpHeight, dpWidth;

    // Resources.getSystem() needs no Context, so the sizes are known before any screen.
    static {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, because the cast truncates
        // positive values; at density 1.5, 5 dp gives 7.5 + 0.5 = 8.0, so 8 px, and 2 dp gives 3.0
        // + 0.5, so 3 px.
        dp2 = (int) (2 * density + 0.5f);
        dp5 = (int) (5 * density + 0.5f);
        dp10 = (int) (10 * density + 0.5f);
        dp32 = (int) (32 * density + 0.5f);
    }

    // The running workout
    public static int wStarted;
    /**
     * getWDuration treats 1 as running, with the clock measured to now, and any other value as
     * paused, with the clock frozen at wPauseTime; wStarted must be 1 for any duration at all.
     */
    public static int wState;
    public static long wStartTime;
    public static long wPauseTime;
    public static long wPauseMilis;
    public static int autoPause;
    public static long wAutoPauseTime;
    public static long wAutoPauseMilis;
    public static float wDistance;
    public static float wVelocity;
    public static double wAccuracy;
    public static double displayAccuracy = 666;
    public static boolean noLocationFilter;
    public static double wLatitude, wLongitude;
    public static double wFirstLatitude, wFirstLongitude;
    public static double lastKnownLocLat, lastKnownLocLng;
    public static long lastFixTime;
    public static long lastValidGPSfixTime;
    public static int satellites;
    public static double testedValue;
    public static int wType;
    public static int wDisplayDistanceType;
    public static int wDisplayDurationType;
    public static int lapSwitcherOn;
    public static boolean isService;
    public static boolean runByNotification;
    public static long lastRemoteUpdate;

    public static ArrayList<WorkoutLapData> laps = new ArrayList<WorkoutLapData>();
    public static long lastLapDuration;
    public static float lastLapDistance;
    public static float lastLapCalories;
    public static float wCalories;
    public static float lastCaloriesDistance;
    public static long lastCaloriesDuration;
    public static long activatedTraining;
    public static long intervalTraining;
    public static IntervalTrainingData intervalTrainingData;
    public static int currentInterval;
    public static float autoLaps;

    public static int wHeartRate;
    public static int wHRDeviceStatus;
    public static int wMaxHeartRate;
    public static int wMaxHeartRateTotal;
    public static float wAvgHeartRateNumerator, wAvgHeartRateDenominator;
    public static float wAvgHeartRateNumeratorTotal, wAvgHeartRateDenominatorTotal;
    public static long wAvgHeartRateLastDuration;

    // Settings
    public static int unit;
    public static int velocityType;
    public static int isAccuracyFilterOff;
    public static int autoPauseEnabled;
    public static int isRTToff;
    public static int autoSyncOff;
    public static boolean alertsOn, maxHRAlertOn, minHRAlertOn, maxSpeedAlertOn, minSpeedAlertOn;
    public static int maxHRAlertValue, minHRAlertValue;
    public static float maxSpeedAlertValue, minSpeedAlertValue;
    public static String heartRateDeviceAddress = "";
    public static String heartRateDeviceName = "";

    // The phone's workout as last received on the watch
    public static int mState;
    public static float mDistance;
    public static long mDuration;
    public static long mStartTime;
    public static float mSpeed;
    public static long mLastUpdate;
    public static int mLapNo;
    /**
     * Persisted by saveToStorage and restored by loadFromStorage under the key "syncSlot".
     */
    public static int syncSlot;

    public static boolean noads;
    public static boolean noadsServer;
    public static int friendsCount;
    public static int upgradedToEvents;
    public static int allNoticesCount;
    public static int noticesCount;

    /**
     * Moving time of the running workout in ms: frozen while paused, less the manual and
     * automatic pauses.
     */
    public static long getWDuration() {
        // No started workout, or no start time yet, reads as zero elapsed time.
        if (wStarted != 1 || wStartTime == 0) return 0;
        long end = wState == 1 ? new Date().getTime() : wPauseTime;
        // Example: wStartTime 1,000,000, end 1,600,000, wPauseMilis 100,000 and wAutoPauseMilis
        // 50,000 give d = 450,000 ms.
        long d = end - wStartTime - wPauseMilis - wAutoPauseMilis;
        // An auto-pause still in progress is not yet part of wAutoPauseMilis, so the time since
        // wAutoPauseTime is taken off here; with wAutoPauseTime 1,550,000 the example above drops
        // by 50,000 to 400,000 ms, and the clock stands still for as long as the pause lasts.
        if (autoPauseEnabled == 1 && autoPause == 1) d -= end - wAutoPauseTime;
        return d;
    }

    /**
     * Runs on the watch: while the phone reports state 1, the last received duration is extended
     * by the time since that message arrived. With mDuration 300,000 and mLastUpdate 10 s ago, it
     * returns 310,000. In any other state it returns the received value unchanged.
     */
    public static long getMDuration() {
        if (mState != 1) return mDuration;
        return mDuration + new Date().getTime() - mLastUpdate;
    }

    public static boolean noAds() {
        // True if either flag is set: noads is set by a store purchase in MainActivity, and
        // noadsServer is the second source.
        return noads || noadsServer;
    }

    public static void saveToStorage(Context context) {
        // Keys here must match those read in loadFromStorage. apply() updates the preferences in
        // memory at once and writes the file in the background, so a caller does not wait on disk.
        context.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit()
                .putInt("autoSyncOff", autoSyncOff)
                .putInt("upgradedToEvents", upgradedToEvents)
                .putInt("friendsCount", friendsCount)
                .putInt("syncSlot", syncSlot)
                .putInt("wType", wType)
                .putInt("wStarted", wStarted)
                .putInt("wState", wState)
                .putLong("wStartTime", wStartTime)
                .putLong("wPauseTime", wPauseTime)
                .putLong("wPauseMilis", wPauseMilis)
                .putLong("wAutoPauseTime", wAutoPauseTime)
                .putLong("wAutoPauseMilis", wAutoPauseMilis)
                .putInt("autoPause", autoPause)
                .putFloat("wDistance", wDistance)
                .apply();
    }

    public static void loadFromStorage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DataS", Context.MODE_PRIVATE);
        DataLayer dataLayer = new DataLayer(context);
        // Every read uses the field's current value as the default, so a key that was never stored
        // leaves the field unchanged.
        hostname = sp.getString("hostname", hostname);
        autoSyncOff = sp.getInt("autoSyncOff", autoSyncOff);
        upgradedToEvents = sp.getInt("upgradedToEvents", upgradedToEvents);
        friendsCount = sp.getInt("friendsCount", friendsCount);
        syncSlot = sp.getInt("syncSlot", syncSlot);
        // The watch's workout lives only here. The phone keeps its own in the settings table
        // (DataLayer.loadRunningActivity), and a workout running in memory is never replaced.
        if (wStarted == 0 && dataLayer.getSettingsValue("wStarted").equals("")) {
            wType = sp.getInt("wType", wType);
            wStarted = sp.getInt("wStarted", wStarted);
            wState = sp.getInt("wState", wState);
            wStartTime = sp.getLong("wStartTime", wStartTime);
            wPauseTime = sp.getLong("wPauseTime", wPauseTime);
            wPauseMilis = sp.getLong("wPauseMilis", wPauseMilis);
            wAutoPauseTime = sp.getLong("wAutoPauseTime", wAutoPauseTime);
            wAutoPauseMilis = sp.getLong("wAutoPauseMilis", wAutoPauseMilis);
            autoPause = sp.getInt("autoPause", autoPause);
            wDistance = sp.getFloat("wDistance", wDistance);
        }
        // These settings-table reads come after the preferences block, so where both stores have a
        // value, the settings table's value is the one kept.
        unit = intSetting(dataLayer, "unit", unit);
        velocityType = intSetting(dataLayer, "velocityType", velocityType);
        autoPauseEnabled = intSetting(dataLayer, "autoPauseEnabled", autoPauseEnabled);
        isRTToff = intSetting(dataLayer, "isRTToff", isRTToff);
        isAccuracyFilterOff = intSetting(dataLayer, "isAccuracyFilterOff", isAccuracyFilterOff);
        // Comes after the block above, so a stored "workout_type" setting replaces any wType just
        // read from the preferences.
        wType = intSetting(dataLayer, "workout_type", wType);
        String s = dataLayer.getSettingsValue("autoLaps");
        // Only a non-empty value is parsed; an empty one keeps autoLaps as it is.
        if (!s.equals("")) autoLaps = Float.parseFloat(s);
        activatedTraining = dataLayer.getSettingsLongValue("activatedTraining");
        intervalTraining = dataLayer.getSettingsLongValue("intervalTraining");
    }

    // A key that is missing (e.g. on the watch) keeps the value in memory.
    private static int intSetting(DataLayer dataLayer, String key, int value) {
        String s = dataLayer.getSettingsValue(key);
        // Example: a stored "2" gives 2, and "" returns the passed value unchanged; text that is
        // not an integer makes Integer.parseInt throw NumberFormatException.
        return s.equals("") ? value : Integer.parseInt(s);
    }

    public static void saveAlertSettings(Context context) {
        // Shares the "DataS" file with saveToStorage but uses separate keys. Every call writes all
        // the alert and device fields together, so each field must hold its current value before a
        // call, or the stored value is overwritten.
        context.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit()
                .putBoolean("alertsOn", alertsOn)
                .putBoolean("maxHRAlertOn", maxHRAlertOn)
                .putBoolean("minHRAlertOn", minHRAlertOn)
                .putBoolean("maxSpeedAlertOn", maxSpeedAlertOn)
                .putBoolean("minSpeedAlertOn", minSpeedAlertOn)
                .putInt("maxHRAlertValue", maxHRAlertValue)
                .putInt("minHRAlertValue", minHRAlertValue)
                .putFloat("maxSpeedAlertValue", maxSpeedAlertValue)
                .putFloat("minSpeedAlertValue", minSpeedAlertValue)
                .putString("heartRateDeviceAddress", heartRateDeviceAddress)
                .putString("heartRateDeviceName", heartRateDeviceName)
                .apply();
    }

    /**
     * Also loads velocityType and autoPauseEnabled, which the workout screen reads next.
     */
    public static void loadAlertSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DataS", Context.MODE_PRIVATE);
        alertsOn = sp.getBoolean("alertsOn", alertsOn);
        maxHRAlertOn = sp.getBoolean("maxHRAlertOn", maxHRAlertOn);
        minHRAlertOn = sp.getBoolean("minHRAlertOn", minHRAlertOn);
        maxSpeedAlertOn = sp.getBoolean("maxSpeedAlertOn", maxSpeedAlertOn);
        minSpeedAlertOn = sp.getBoolean("minSpeedAlertOn", minSpeedAlertOn);
        maxHRAlertValue = sp.getInt("maxHRAlertValue", maxHRAlertValue);
        minHRAlertValue = sp.getInt("minHRAlertValue", minHRAlertValue);
        maxSpeedAlertValue = sp.getFloat("maxSpeedAlertValue", maxSpeedAlertValue);
        minSpeedAlertValue = sp.getFloat("minSpeedAlertValue", minSpeedAlertValue);
        heartRateDeviceAddress = sp.getString("heartRateDeviceAddress", heartRateDeviceAddress);
        heartRateDeviceName = sp.getString("heartRateDeviceName", heartRateDeviceName);
        // The preference values are read first; these two come from the settings table in the same
        // way loadFromStorage reads them.
        DataLayer dataLayer = new DataLayer(context);
        velocityType = intSetting(dataLayer, "velocityType", velocityType);
        autoPauseEnabled = intSetting(dataLayer, "autoPauseEnabled", autoPauseEnabled);
    }

    /**
     * Writes the workout state that DataLayer.loadRunningActivity reads back.
     */
    public static void saveRunningActivityData(Context context) {
        // Each value is stored as text through String.valueOf, under a key named after its field;
        // the reading side must parse each one back to the field's numeric type.
        DataLayer dataLayer = new DataLayer(context);
        dataLayer.setSettingsValue("wDistance", String.valueOf(wDistance));
        dataLayer.setSettingsValue("wCalories", String.valueOf(wCalories));
        dataLayer.setSettingsValue("lastCaloriesDistance", String.valueOf(lastCaloriesDistance));
        dataLayer.setSettingsValue("lastCaloriesDuration", String.valueOf(lastCaloriesDuration));
        dataLayer.setSettingsValue("wStartTime", String.valueOf(wStartTime));
        dataLayer.setSettingsValue("wPauseTime", String.valueOf(wPauseTime));
        dataLayer.setSettingsValue("wPauseMilis", String.valueOf(wPauseMilis));
        dataLayer.setSettingsValue("wAutoPauseTime", String.valueOf(wAutoPauseTime));
        dataLayer.setSettingsValue("wAutoPauseMilis", String.valueOf(wAutoPauseMilis));
        dataLayer.setSettingsValue("autoPause", String.valueOf(autoPause));
        dataLayer.setSettingsValue("wState", String.valueOf(wState));
        dataLayer.setSettingsValue("wStarted", String.valueOf(wStarted));
        dataLayer.setSettingsValue("currentInterval", String.valueOf(currentInterval));
        dataLayer.setSettingsValue("lastLapDuration", String.valueOf(lastLapDuration));
        dataLayer.setSettingsValue("lastLapDistance", String.valueOf(lastLapDistance));
        dataLayer.setSettingsValue("lastLapCalories", String.valueOf(lastLapCalories));
    }

    public static String[] getSportNames(Context context) {
        // Titles come in sportIds order, so position i in a list built from this array matches
        // getSportIdByPosition(i).
        String[] names = new String[sportIds.length];
        for (int i = 0; i < sportIds.length; i++) names[i] = context.getString(sportNames[i]);
        return names;
    }

    public static int getSportIdByPosition(int position) {
        // A position outside 0 to sportIds.length - 1 throws ArrayIndexOutOfBoundsException.
        return sportIds[position];
    }

    public static String getSportTitleById(Context context, int sportId) {
        // Linear search over the parallel arrays: id 15 is found at index 5 and returns the
        // sportGym string; an id not in sportIds returns "".
        for (int i = 0; i < sportIds.length; i++) {
            if (sportIds[i] == sportId) return context.getString(sportNames[i]);
        }
        return "";
    }

    // Indexed by equipment type id.
    public static String[] getEquipmentTypeNames(Context context) {
        // Position 0 is shoes, 1 is bike and 2 is skates, which are the type ids that
        // getEquipmnetTypeBySportId returns.
        return new String[]{context.getString(R.string.equipmentShoes), context.getString(R.string.equipmentBike),
                context.getString(R.string.equipmentSkates)};
    }

    // null: the sport uses no equipment.
    public static Integer getEquipmnetTypeBySportId(int sportId) {
        // Sport ids 0, 1 and 2 map to type 0 (shoes), 3 maps to 1 (bike) and 4 maps to 2 (skates);
        // 15, and any id not listed here, falls through to null.
        switch (sportId) {
            case 0: case 1: case 2: return 0;
            case 3: return 1;
            case 4: return 2;
        }
        return null;
    }

    // 0: none.
    public static long loadDefaultEquipment(Context context, int sportId) {
        // One key per sport, so sport 3 reads "defaultEquipment_3"; a sport never saved gets 0.
        return context.getSharedPreferences("DataS", Context.MODE_PRIVATE).getLong("defaultEquipment_" + sportId, 0);
    }

    public static void saveDefaultEquipment(Context context, int sportId, long equipmentId) {
        // Writes the key read by loadDefaultEquipment; apply() makes the new value readable at
        // once, while the file is written in the background.
        context.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit().putLong("defaultEquipment_" + sportId, equipmentId).apply();
    }
}
