/*
 * Drives the watch workout lifecycle through static DataS fields: a start/pause/resume toggle, an
 * ongoing notification while a workout runs, and a stop path. stopActivity copies the current
 * values and calls stopWorkoutService. That call stops WorkoutService, replaces the ongoing
 * notification with a summary, zeroes and persists the shared fields and broadcasts
 * RL_ACTIVITY_FINISHED. The copies are then handed to ActivitySaver.
 */
package com.bralaza.runlogcom;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.activity.ConfirmationActivity;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Date;

public class ActivityAPI  {

    /**
     * Id of the ongoing notification, which destroyNotification cancels. Summaries post under
     * notificationId+1, so that cancel leaves them in place.
     */
    static int notificationId = 781;
    Context context;
    GoogleApiClient client;
    Notification notif;

    public ActivityAPI(Context c){
        context = c;
    }


    /**
     * Builds an ongoing notification that cannot be swiped away and opens TestActivity when
     * tapped. Posting under the fixed id replaces any earlier copy instead of stacking a new one.
     */
    static void createNotification(Context context){
        Intent viewIntent = new Intent(context, TestActivity.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "Activity started";
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                .setBackground(bg)
                .setHintHideIcon(true);
        Intent pauseReceive = new Intent();
        pauseReceive.setAction("PAUSE_OR_RESUME_ACTIVITY");
        PendingIntent.getBroadcast(context ,12345, pauseReceive,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory("service")
                .setContentText("Use the Run-log.com watch face to see your activity details.")
                .setAutoCancel(false)
                .setStyle(bigStyle)
                .setOngoing(true)
                .setContentIntent(viewPendingIntent)
                .extend(extender);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());

        if(DataS.wState == 1 || DataS.wStarted!=1) {
        }

        Notification notif = notificationBuilder.build();
        notificationManager.notify(notificationId, notif);
    }

    /**
     * A non-null title overrides the sport name looked up from sport_id. stopWorkoutService passes
     * null, while the phone-finished path passes the phone's sport type.
     */
    static void createSummaryNotification(Context context,Float distance,Long duration,int sport_id,String title ){
        String contentText = Utils.formatDuration(duration) +" | "+ Utils.formatDistance(distance);
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                .setContentIcon(R.drawable.ic_action_pause)
                .setBackground(bg);
        String _title = DataS.getSportTitleById(context, sport_id);
        if(title != null) _title = title;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(_title)
                .setContentText(contentText)
                .extend(extender);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("Summary:");

        inboxStyle.addLine("Duration: " + Utils.formatDuration(duration));
        inboxStyle.addLine("Distance: " + Utils.formatDistance(distance));
        inboxStyle.addLine("Avg pace: " + Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(distance, duration), context));

        notificationBuilder.setStyle(inboxStyle);
        Notification notif = notificationBuilder.build();
        notificationManager.notify(notificationId+1, notif);

    }

    /**
     * Three-way toggle: not started goes to running (wState 1), running goes to paused (0), and
     * paused goes back to running. Resuming adds the paused span to wPauseMilis, e.g. paused at
     * 100000 ms and resumed at 130000 ms adds 30000 ms. Every branch ends in saveToStorage.
     */
    static void startPauseResumeActivity(Context context){
        if(DataS.wStarted == 0) {
            DataS.wStarted = 1;
            DataS.wState = 1;
            DataS.wStartTime = new Date().getTime();
            DataS.wAutoPauseTime = DataS.wStartTime;
        }else if(DataS.wState==1){
            DataS.wPauseTime = new Date().getTime();
            DataS.wState = 0;
        }else if(DataS.wState==0){
            DataS.wState = 1;
            long d_delta = new Date().getTime() - DataS.wPauseTime;
            DataS.wPauseMilis += d_delta;
        }
        DataS.saveToStorage(context);
    }

    /**
     * The values are copied first because stopWorkoutService zeroes wStartTime, wDistance and the
     * pause fields. Reading them afterwards would save a reset workout.
     */
    void stopActivity(){

        long startTime = DataS.wStartTime;
        int type = DataS.wType;
        Long duration = DataS.getWDuration();
        float distance = DataS.wDistance;

        stopWorkoutService(context);

        //save activity on storage

        ActivitySaver as = new ActivitySaver(context);
        // Returns at once, because ActivitySaver writes only after its client connects.
        as.saveActivity(startTime, type, duration, distance);


        Intent intent = new Intent(context, ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                ConfirmationActivity.SUCCESS_ANIMATION);
        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Succeeded!");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Launches the confirmation through TestActivity.instance. If that throws, for example a
        // NullPointerException when instance is null, the stored context starts it instead, which
        // FLAG_ACTIVITY_NEW_TASK permits.
        try {
            TestActivity.instance.startActivityForResult(intent, 1);
        }catch(Exception e){
            context.startActivity(intent);
        }

    }

    public static void destroyNotification(Context context){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationId);
    }

    /**
     * Order matters: the summary reads DataS before the reset, and only when wStarted is 1, so
     * stopping before Start shows no summary. The reset state is persisted before
     * RL_ACTIVITY_FINISHED goes out.
     */
    static void stopWorkoutService(Context context) {

        Intent serviceIntent = new Intent(context, WorkoutService.class);
        context.stopService(serviceIntent);

        destroyNotification(context);

        if(DataS.wStarted == 1) createSummaryNotification(context,DataS.wDistance, DataS.getWDuration(),DataS.wType,null);

        DataS.wDistance = 0;
        DataS.lastFixTime = 0;
        DataS.wAccuracy = 0;
        DataS.wPauseMilis = 0;
        DataS.wStartTime = 0;
        DataS.displayAccuracy = 666;
        DataS.noLocationFilter = false;
        DataS.wLatitude = 0;
        DataS.wState = 0;
        DataS.wVelocity = 0;
        DataS.wStarted = 0;
        DataS.wPauseTime = 0;
        DataS.wAutoPauseTime = 0;
        DataS.wAutoPauseMilis = 0;
        DataS.autoPause = 1;

        DataS.saveToStorage(context);

        Intent i = new Intent();
        i.setAction("RL_ACTIVITY_FINISHED");
        context.sendBroadcast(i);

    }


}
