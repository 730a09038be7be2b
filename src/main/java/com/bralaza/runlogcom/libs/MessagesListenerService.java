/*
 * A short-lived service that runs a periodic check, then stops itself. In the 6 o'clock hour by
 * local time it posts a "plan for today" notification listing the upcoming plan entries from
 * DataLayer. At most once a day, tracked by the stored "lastNotificationCheck", it posts the saved
 * credentials to the banner endpoint, saves the returned notices, and posts a notice when any
 * notifications came back. onDestroy sets an alarm that starts the service again after
 * DataS.MESSAGES_SYNC_INTERVAL, so each run schedules the next one.
 */
package com.bralaza.runlogcom.libs;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.bralaza.runlogcom.DataLayer;
import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.MainActivity;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.RunlogCommunicator;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListenerService extends Service {

    String TAG = "MessageListenerService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds title plus duration, or distance when there is no duration, then optional speed and
     * effort. For example, effort 80 appends " (80%)", and values of zero or less are omitted.
     */
    String formatEntryLine(PlanEntryData entryData) {
        String firstLine = "";
        firstLine += entryData.title;
        if (entryData.duration > 0) {
            firstLine += " " + Utils.formatDuration(entryData.duration);
        } else if (entryData.distance > 0) {
            firstLine += " " + Utils.formatDistance(entryData.distance);
        }
        if (entryData.speed > 0) {
            firstLine += " (" + Utils.formatVelocity(entryData.speed, this) + ")";
        }
        if (entryData.effort > 0) {
            firstLine += " (" + String.valueOf(entryData.effort) + "%)";
        }
        return firstLine;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final DataLayer dataLayer = new DataLayer(getBaseContext());
        Log.e(TAG, "Period");
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour == 6) {
            ArrayList<PlanEntryData> entries = dataLayer.getNextPlanEntries(5, true);
            if (entries.size() > 0) {
                PlanEntryData firstEntry = entries.get(0);
                String firstLine = formatEntryLine(firstEntry);
                // With three entries the collapsed text becomes "1. <first line> (and 2 more)". A
                // single entry is shown without a number.
                if (entries.size() > 1) {
                    firstLine = "1. " + firstLine;
                    firstLine += " (" + getString(R.string.and) + " " + String.valueOf(entries.size() - 1) + " " + getString(R.string._more) + ")";
                }
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(getString(R.string.plan_for_today));
                // The expanded inbox lists each entry, with its description when it is not empty.
                // A blank line separates entries but does not follow the last one.
                for (int i = 0; i < entries.size(); i++) {
                    PlanEntryData entryData = entries.get(i);
                    String line = "";
                    if (entries.size() > 1) {
                        line = String.valueOf(i + 1) + ". ";
                    }
                    line += formatEntryLine(entryData);
                    inboxStyle.addLine(line);
                    if (entryData.description != null && !entryData.description.equals("")) {
                        inboxStyle.addLine(entryData.description);
                    }
                    if (i < entries.size() - 1) {
                        inboxStyle.addLine("");
                    }
                }
                sendNotice(getString(R.string.plan_for_today), firstLine, inboxStyle);
            }
        }
        // A missing or non-numeric stored value leaves this null, which forces the daily check to
        // run.
        Long lastNotificationCheck = null;
        try {
            lastNotificationCheck = Long.valueOf(dataLayer.getSettingsValue("lastNotificationCheck"));
        } catch (Exception e) {

        }
        if (lastNotificationCheck == null || System.currentTimeMillis() - lastNotificationCheck > (DateUtils.DAY_IN_MILLIS)) {
            Log.e(TAG, "CHeck");
            // The timestamp is saved before the request is sent, so the next check waits a full
            // day even if this request's callback never reports success.
            dataLayer.setSettingsValue("lastNotificationCheck", String.valueOf(System.currentTimeMillis()));
            ArrayList<String> authData = dataLayer.getAuthenticationData();
            // An empty stored username means there are no saved credentials, so no request is
            // made. The list is expected to hold the username and password at indexes 0 and 1.
            if (!authData.get(0).equals("")) {
                String username = authData.get(0);
                String password = authData.get(1);
                WebRunner runner = new WebRunner();
                String url = DataS.hostname + "/mobile_read_banner";
                JSONObject requestData = new JSONObject();
                try {
                    requestData.put("u", username);
                    requestData.put("p", password);
                    requestData.put("syncoff", "1");
                    requestData.put("periodical", "1");
                    String last_comment_check = dataLayer.getSettingsValue("last_comment_check");
                    // "cm" is sent only after a comment check time has been stored, so the first
                    // request carries no such key.
                    if (!last_comment_check.equals("")) {
                        requestData.put("cm", last_comment_check);
                    }

                    requestData.put("h", Utils.getHashUserPasswd(username, password));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runner.setCallback(new WebRunnerCallback() {
                    @Override
                    public void onDownloadFinished(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            // The response is saved before the notifications are inspected. A
                            // missing "notifications" array throws and is caught, so no notice is
                            // posted then.
                            RunlogCommunicator.saveNoticesAndInvitationsResponse(response, dataLayer, true, MessagesListenerService.this);
                            JSONArray notifications = response.getJSONArray("notifications");
                            if (notifications.length() > 0) {
                                sendNotice(getString(R.string.new_comment), getString(R.string.start_application_notice), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                runner.execute(url, requestData);
            }
        }

        // stopSelf runs right after the request is handed to WebRunner. START_NOT_STICKY keeps the
        // system from recreating the service if it is killed, so the onDestroy alarm drives the
        // next run.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * Uses the fixed id 1, so a new notice replaces the one already shown. Tapping it opens
     * MainActivity and dismisses the notice; the inbox style is applied only when one is given.
     */
    void sendNotice(String title, String text, NotificationCompat.InboxStyle inboxStyle) {
        int mNotificationId = 1;
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notice)
                        .setContentTitle(title)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND)
                        .setContentText(text);
        if (inboxStyle != null) {
            mBuilder.setStyle(inboxStyle);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        // An RTC_WAKEUP alarm wakes the device to start the service again. Because the
        // PendingIntent, request code 0 and intent are the same each time, a new alarm replaces
        // any one still pending rather than adding another.
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DataS.MESSAGES_SYNC_INTERVAL,
                PendingIntent.getService(this, 0, new Intent(this, MessagesListenerService.class), 0));
    }
}
