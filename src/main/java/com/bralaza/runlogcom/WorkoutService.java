/*
 * Collects a workout in the static DataS fields while it runs: GPS fixes add distance, track
 * points, calories and auto-pause time, heart-rate notifications from a belt feed averages and
 * maxima, and a one-second timer moves time-based laps and saves. Bluetooth callbacks are posted
 * to the main-thread handler, so every DataS change here runs on one thread along with the
 * screens. onStartCommand sets the mode once from DataS.isService: in watch mode state goes to
 * saveToStorage and the screen gets timer broadcasts, and in phone mode it goes to the settings
 * table, the foreground notification, the watch and real-time tracking. Laps are closed only
 * through the open CreateWorkoutActivity, and only in phone mode.
 */
package com.bralaza.runlogcom;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Records the running workout into DataS from GPS fixes, a one-second timer and a heart-rate
 * belt, from the opening of the workout screen until stopService. The screens start, pause,
 * resume, save and reset the workout themselves. The phone's dashboard sets DataS.isService when
 * it starts it; the watch's workout fragment does not.
 */
public class WorkoutService extends Service implements LocationListener {
    /**
     * True from onCreate to onDestroy, so other code can tell whether a service instance exists.
     */
    public static boolean isActive = false;

    // The app keeps no body weight.
    static final float WEIGHT = 70;
    // km/h; slower counts as standing still for the auto-pause.
    static final float AUTO_PAUSE_SPEED = 2;
    /**
     * One id for every startForeground call, so each update replaces the ongoing notification
     * instead of adding one.
     */
    static final int NOTIFICATION_ID = 780;
    /**
     * The heart-rate service, its measurement characteristic and the descriptor that turns on
     * notifications, all looked up in onServicesDiscovered.
     */
    static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    LocationManager locationManager;
    DataLayer dataLayer;
    TrackFiles trackFiles;
    /**
     * The previous fix counted into the distance; it is null whenever the workout is not running
     * or is auto-paused, so a pause is never bridged by a straight line.
     */
    Location lastPoint;
    /**
     * True when DataS.isService was false at start; it picks storage, notification and lap
     * handling for the rest of the service's life.
     */
    boolean watch;
    /**
     * DataS.wState at the last update, so the timer notices a pause or resume set by a screen
     * within a second and saves it.
     */
    int lastState;
    // SystemClock.elapsedRealtime() of the last save and alert
    long lastUpdate, lastAlert;
    /**
     * Set once connectGatt is called; while it is set, connectHeartRate does nothing, so only one
     * connection is opened.
     */
    BluetoothGatt gatt;
    /**
     * Created at the first alert and released in onDestroy.
     */
    ToneGenerator tone;
    /**
     * Created when the service is constructed, on the main thread, so posted runnables run there
     * too.
     */
    private Handler mHandler = new Handler();

    // What moves without fixes: time-based laps and interval steps, the periodic saves.
    private Runnable mTimerTask = new Runnable() {
        // Reposts itself, so it runs once a second from onCreate until onDestroy removes it.
        public void run() {
            // Clears the last point while stopped or paused, so the first fix after a resume
            // starts a new segment.
            if(DataS.wStarted != 1 || DataS.wState != 1) lastPoint = null;
            checkLaps();
            // Saves on a state change and, while started, at least every 5 s; with the last save 4
            // s ago nothing is saved, with 5 s it is.
            if(DataS.wState != lastState || (DataS.wStarted == 1 && SystemClock.elapsedRealtime() - lastUpdate >= 5000)) {
                update();
            }
            // The watch screen redraws its time from this tick.
            if(watch && DataS.wStarted == 1) sendBroadcast(new Intent("RL_TIMER_CHANGED"));
            mHandler.postDelayed(this, 1000);
        }
    };

    private GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts only satellites used in the fix, not all visible ones.
            int used = 0;
            for(int i = 0; i < status.getSatelliteCount(); i++) {
                if(status.usedInFix(i)) used++;
            }
            DataS.satellites = used;
            sendBroadcast(new Intent("SATELLITES"));
        }
    };

    // The standard heart-rate service; its callbacks come on a binder thread.
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Services can be read only after connecting; onServicesDiscovered then asks for
            // notifications.
            if(newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
            // autoConnect reconnects by itself when the belt is back in range
            postHeartRate(newState == BluetoothProfile.STATE_CONNECTED ? 1 : 2, 0);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(HR_SERVICE);
            // A device without the heart-rate service never sends values; its status stays as the
            // connection set it.
            if(service == null) return;
            BluetoothGattCharacteristic c = service.getCharacteristic(HR_MEASUREMENT);
            // Both the local switch and the descriptor write are needed; without the write the
            // belt sends nothing.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // bit 0 of the flags: the value has 16 bits
            int format = (c.getValue()[0] & 1) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            // The value starts after the one-byte flags; bytes 0 and 72 give 72, flags 1 with
            // bytes 44 and 1 give 44 + 256 = 300.
            postHeartRate(1, c.getIntValue(format, 1));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Nothing is read from the intent here, so GPS and the timer start before onStartCommand
        // sets the mode.
        isActive = true;
        dataLayer = new DataLayer(this);
        trackFiles = new TrackFiles();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Every second, with no minimum distance, so fixes keep coming while standing still;
        // auto-pause needs those to see the low speed.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        locationManager.registerGnssStatusCallback(gnssCallback);
        // The first tick comes a second later.
        mHandler.postDelayed(mTimerTask, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            // Restarted in a new process: the phone keeps its workout in the settings table.
            DataS.loadFromStorage(this);
            // DataS was lost with the process; an empty stored "wStarted" leaves isService false,
            // so the service continues in watch mode with what loadFromStorage restored.
            DataS.isService = !dataLayer.getSettingsValue("wStarted").equals("");
            if(DataS.isService) {
                dataLayer.loadRunningActivity();
                // Only an activated training with an interval plan needs its steps; checkLaps
                // would load them on demand as well.
                if(DataS.activatedTraining == 1 && DataS.intervalTraining > 0) {
                    DataS.intervalTrainingData = dataLayer.getIntervalTraining(DataS.intervalTraining);
                }
            }
        }
        // Fixed here for the rest of the service's life, since later calls read watch and not
        // isService.
        watch = !DataS.isService;
        // Starts from the current state so the first tick does not save only because lastState was
        // stale.
        lastState = DataS.wState;
        // Alert limits are reread on each start command, so changes made before a restart take
        // effect.
        DataS.loadAlertSettings(this);
        if(watch) {
            // The phone's dashboard starts its track file; on the watch it is started here.
            if(DataS.wStarted == 0) trackFiles.initWorkoutFile();
            // The watch's notification comes from ActivityAPI; the phone's is the foreground one
            // built by notification().
            ActivityAPI.createNotification(this);
        } else {
            startForeground(NOTIFICATION_ID, notification());
        }
        // Called on every start command; it does nothing once a connection exists.
        connectHeartRate();
        // After the process is killed the system recreates the service with a null intent, which
        // is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        // The timer and listeners are stopped first so no callback runs on a torn-down service.
        mHandler.removeCallbacks(mTimerTask);
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        // Closing the GATT client also ends its autoConnect retries.
        if(gatt != null) gatt.close();
        if(tone != null) tone.release();
        // The watch never went to the foreground, so only the phone mode leaves it.
        if(!watch) stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Wall-clock time, because wAutoPauseTime and the fix times are compared with it, not with
        // elapsedRealtime.
        long now = new Date().getTime();
        DataS.lastFixTime = now;
        DataS.wAccuracy = location.getAccuracy();
        // A fix without accuracy shows 0 rather than the value getAccuracy returns.
        DataS.displayAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
        DataS.wLatitude = DataS.lastKnownLocLat = location.getLatitude();
        DataS.wLongitude = DataS.lastKnownLocLng = location.getLongitude();
        // m/s to km/h: 2.5 m/s gives 9 km/h.
        DataS.wVelocity = location.getSpeed() * 3.6f;

        // Position and speed are updated for display even when nothing is being recorded.
        if(DataS.wStarted != 1 || DataS.wState != 1) {
            lastPoint = null;
        } else if(DataS.isAccuracyFilterOff == 1 || DataS.noLocationFilter || location.getAccuracy() < 20) {
            DataS.lastValidGPSfixTime = now;
            // 0/0 marks an unset first position, so only the first counted fix fills it.
            if(DataS.wFirstLatitude == 0 && DataS.wFirstLongitude == 0) {
                DataS.wFirstLatitude = location.getLatitude();
                DataS.wFirstLongitude = location.getLongitude();
            }
            // Moving clears the auto-pause and banks its time, standing still sets it.
            if(DataS.autoPauseEnabled == 1 && (DataS.autoPause == 1) == (DataS.wVelocity >= AUTO_PAUSE_SPEED)) {
                if(DataS.autoPause == 1) {
                    // Paused at 10:00:00 and moving at 10:01:30 adds 90000 ms to the paused time.
                    DataS.wAutoPauseMilis += now - DataS.wAutoPauseTime;
                    DataS.autoPause = 0;
                } else {
                    DataS.wAutoPauseTime = now;
                    DataS.autoPause = 1;
                }
                // Saves the change at once instead of waiting for the timer.
                update();
            }
            if(DataS.autoPauseEnabled == 1 && DataS.autoPause == 1) {
                // The next moving fix starts a new segment, so the distance stood still is not
                // counted.
                lastPoint = null;
            } else {
                // Meters; the first fix after a null adds nothing.
                if(lastPoint != null) DataS.wDistance += lastPoint.distanceTo(location);
                lastPoint = location;
                // Longitude comes first, which is the order WorkoutMapActivity reads back.
                trackFiles.writePosition(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getTime(), DataS.wDistance, DataS.wVelocity);
                long duration = DataS.getWDuration();
                // Calories come from what was added since the last fix: 100 m more and 30000 ms
                // more are charged once.
                DataS.wCalories += Utils.calories(DataS.wDistance - DataS.lastCaloriesDistance, duration - DataS.lastCaloriesDuration, WEIGHT, DataS.wType);
                DataS.lastCaloriesDistance = DataS.wDistance;
                DataS.lastCaloriesDuration = duration;
                // Checked after the distance grows, so a distance lap closes on the fix that
                // crosses it.
                checkLaps();
            }
            // Alerts are checked on every counted fix, auto-paused or not.
            checkAlerts();
        }
        // Sent for every fix, counted or not, so screens always show the latest position.
        sendBroadcast(new Intent(DataS.ACTION_LOCATION_CHANGED));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Auto-laps and interval steps. The workout screen closes the lap (addLap, which also
     * persists it); after a restart in a new process a due lap waits until the screen is back.
     */
    void checkLaps() {
        CreateWorkoutActivity screen = CreateWorkoutActivity.instance;
        // Only a running phone workout with its screen open takes laps; on the watch, or without
        // the screen, nothing happens.
        if(watch || screen == null || DataS.wStarted != 1 || DataS.wState != 1) return;
        // Lap time and lap distance, each since the last lap closed.
        long duration = DataS.getWDuration() - DataS.lastLapDuration;
        float distance = DataS.wDistance - DataS.lastLapDistance;

        if(DataS.activatedTraining == 0) {
            // A negative autoLaps picks a time: -1 is 1 minute, -2 is 5 and -3 is 10.
            long[] every = {60000, 300000, 600000};
            // A positive autoLaps is a distance in the chosen unit: 2 with unit 1 gives 3218.688
            // m, otherwise 2000 m.
            if(DataS.autoLaps > 0 ? distance >= DataS.autoLaps * (DataS.unit == 1 ? 1609.344f : 1000)
                    : DataS.autoLaps < 0 && duration >= every[(int) -DataS.autoLaps - 1]) {
                screen.addLap();
                lapAdded();
            }
        } else if(DataS.intervalTraining != 0) {
            // Loaded once, on the first check that needs it.
            if(DataS.intervalTrainingData == null) {
                DataS.intervalTrainingData = dataLayer.getIntervalTraining(DataS.intervalTraining);
            }
            ArrayList<IntervalItemData> items = DataS.intervalTrainingData.interval_items;
            // After the last step nothing more happens.
            if(DataS.currentInterval < items.size()) {
                IntervalItemData item = items.get(DataS.currentInterval);
                // Type 0 compares the step's value with the lap time, any other type with the lap
                // distance.
                if(item.type == 0 ? duration >= item.value : distance >= item.value) {
                    // addLap reloads currentInterval from storage
                    int next = DataS.currentInterval + 1;
                    screen.addLap();
                    // Set and stored after addLap, since addLap would overwrite an earlier change.
                    DataS.currentInterval = next;
                    dataLayer.setSettingsValue("currentInterval", String.valueOf(next));
                    // No message after the last step.
                    if(next < items.size()) screen.playIntervalMessage();
                    lapAdded();
                }
            }
        }
    }

    void lapAdded() {
        // Screens reload their lap list on this broadcast; update then saves the new lap state.
        sendBroadcast(new Intent("LAP_ADDED"));
        update();
    }

    /**
     * Keeps the stored state current so a recreated screen or process resumes, and the phone's
     * notification, watch and real-time tracking up to date.
     */
    void update() {
        // Resets the timer's 5 s save interval.
        lastUpdate = SystemClock.elapsedRealtime();
        lastState = DataS.wState;
        // Each save retries a belt that has not connected yet, such as one whose Bluetooth was off
        // at start.
        connectHeartRate();
        if(watch) {
            // The watch keeps only local state, with no notification rebuild or remote send.
            DataS.saveToStorage(this);
            return;
        }
        DataS.saveRunningActivityData(this);
        new WearSettingsUpdater().updateRunningActivityData(this);
        // Calling startForeground again with the same id refreshes the notification's time and
        // distance.
        startForeground(NOTIFICATION_ID, notification());

        // Remote updates go at most every 30 s of elapsedRealtime, only while started, with
        // real-time tracking on and a network.
        if(DataS.wStarted == 1 && DataS.isRTToff == 0 && lastUpdate - DataS.lastRemoteUpdate >= 30000 && Utils.isOnline(this)) {
            ArrayList<String> auth = dataLayer.getAuthenticationData();
            // An empty username means no account, so nothing is sent.
            if(!auth.get(0).equals("")) {
                // Set before the send, so a failed send is not retried for another 30 s.
                DataS.lastRemoteUpdate = lastUpdate;
                final RunlogCommunicator communicator = new RunlogCommunicator(auth.get(0), auth.get(1));
                // Values are copied on this thread so the network thread never reads DataS.
                final ActiveWorkoutData data = new ActiveWorkoutData(DataS.getWDuration(), DataS.wDistance, DataS.wLongitude, DataS.wLatitude, DataS.wType);
                // Network calls may not run on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        communicator.sendActivityUpdate(data);
                    }
                }).start();
            }
        }
    }

    // Its tap opens the app, whose dashboard brings back the workout screen.
    Notification notification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild; FLAG_IMMUTABLE is
        // required on newer platforms.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Built from the current DataS each time, so every update shows fresh time and distance.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(DataS.getSportTitleById(this, DataS.wType))
                .setContentText(Utils.formatDuration(DataS.getWDuration()) + " | " + Utils.formatDistance(DataS.wDistance))
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }

    void connectHeartRate() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Does nothing with no paired belt, with a connection already started, or without a
        // Bluetooth adapter.
        if(DataS.heartRateDeviceAddress.equals("") || gatt != null || manager == null || manager.getAdapter() == null) return;
        BluetoothAdapter adapter = manager.getAdapter();
        if(adapter.isEnabled()) {
            // 2 while connecting and 3 when Bluetooth is off; the callbacks later set 1 or 2.
            DataS.wHRDeviceStatus = 2;
            // autoConnect waits for the belt and keeps reconnecting, so one call serves the whole
            // workout.
            gatt = adapter.getRemoteDevice(DataS.heartRateDeviceAddress).connectGatt(this, true, gattCallback);
        } else {
            DataS.wHRDeviceStatus = 3;
        }
        // Screens reread the status on this broadcast.
        sendBroadcast(new Intent("HEART_RATE_UPDATE"));
    }

    void postHeartRate(final int status, final int heartRate) {
        // Runs on the main thread so DataS is never changed by two threads at once.
        mHandler.post(new Runnable() {
            public void run() {
                DataS.wHRDeviceStatus = status;
                DataS.wHeartRate = heartRate;
                // time-weighted averages of the lap and of the workout
                if(heartRate > 0 && DataS.wStarted == 1 && DataS.wState == 1) {
                    long duration = DataS.getWDuration();
                    long d = duration - DataS.wAvgHeartRateLastDuration;
                    DataS.wAvgHeartRateNumerator += heartRate * d;
                    DataS.wAvgHeartRateDenominator += d;
                    DataS.wAvgHeartRateNumeratorTotal += heartRate * d;
                    DataS.wAvgHeartRateDenominatorTotal += d;
                    DataS.wAvgHeartRateLastDuration = duration;
                    // Lap and workout maxima are kept apart, like the two averages.
                    DataS.wMaxHeartRate = Math.max(DataS.wMaxHeartRate, heartRate);
                    DataS.wMaxHeartRateTotal = Math.max(DataS.wMaxHeartRateTotal, heartRate);
                    checkAlerts();
                }
                sendBroadcast(new Intent("HEART_RATE_UPDATE"));
            }
        });
    }

    // Running alerts (RunningAlertsActivity): a vibration and a beep, at most every 30 s.
    void checkAlerts() {
        long now = SystemClock.elapsedRealtime();
        // At most one alert every 30 s, measured with elapsedRealtime.
        if(!DataS.alertsOn || now - lastAlert < 30000) return;
        int hr = DataS.wHeartRate;
        float v = DataS.wVelocity;
        // A heart rate of 0 means no reading, so it never sets off the low-limit alert.
        if((DataS.maxHRAlertOn && hr > DataS.maxHRAlertValue) || (DataS.minHRAlertOn && hr > 0 && hr < DataS.minHRAlertValue)
                || (DataS.maxSpeedAlertOn && v > DataS.maxSpeedAlertValue) || (DataS.minSpeedAlertOn && v < DataS.minSpeedAlertValue)) {
            lastAlert = now;
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            // Reused for later alerts and released in onDestroy.
            if(tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
        }
    }
}
