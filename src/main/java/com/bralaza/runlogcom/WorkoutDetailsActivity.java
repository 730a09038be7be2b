/*
 * Shows one saved workout: its summary fields, a per-lap table, online comments, and actions to
 * share, edit, view the map, publish or delete it. onCreate reads the workout id from the
 * launching intent, loads the stored login, and calls reloadView, which fills the fields the lap
 * table and action icons then rely on. Deleting and track downloads go through the two inner
 * AsyncTasks, which share the progDialog field and report their results back on the activity. The
 * static instance field is used by those tasks to reach this screen, and deleteActivityAndClose
 * reaches the workouts and events screens through their own static instance fields.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bralaza.runlogcom.libs.CommentsWidget;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps the loaded workout, its local id and the stored login in fields, so that
 * listeners, dialogs and background tasks created later all act on the same workout and account.
 */
public class WorkoutDetailsActivity extends Activity {
    /**
     * Set in onCreate and read by the inner tasks for their dialogs and alerts, so it points at
     * the most recently created details screen.
     */
    public static WorkoutDetailsActivity instance = null;

    public Long workout_id;

    /**
     * Shared by both background tasks: each creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progDialog = null;
    /**
     * Stays null when ads are turned off or the device is offline, which is why every lifecycle
     * method checks it before use.
     */
    private AdView adView;

    public Long external_id;
    public WorkoutData workout;
    public DataLayer dataLayer;

    int dp2;
    int dp5;
    int dp10;
    int dp42;
    int dp32;
    float scale;

    ProgressBar commentsPb = null;

    AlertDialog commentDialog;
    LinearLayout commentsLayout;

    /**
     * Filled from the first two entries of the stored authentication data and sent with every
     * server request made from this screen.
     */
    String username = "";
    String password = "";

    /**
     * Builds the delete confirmation. Its wording and its action both depend on whether the
     * workout has an online id.
     */
    private AlertDialog.Builder createCancelDeleteAlertBuilder() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // An online copy exists, so the server must accept the delete first; the
                        // local delete then runs from DeleteActivityTask's success branch.
                        if (workout.external_id > 0) {
                            DeleteActivityTask task = new DeleteActivityTask();
                            task.execute();
                        } else {
                            // A workout that was never published has only local data, so it is
                            // removed at once without a network call.
                            deleteActivityAndClose();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // nothing
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int message = R.string.lapsCancelDelete;
        // A positive external_id marks a published workout, and the user is warned that the online
        // copy goes too.
        if (workout.external_id > 0) {
            message = R.string.lapsCancelDeleteOnline;
        }
        builder.setMessage(getString(message))
                .setPositiveButton(getString(R.string.manuYes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        return builder;

    }

    /**
     * Removes the track file and the database row for workout_id, asks any open list screens to
     * refresh, and then leaves this screen, whose data no longer exists.
     */
    private void deleteActivityAndClose() {
        TrackFiles t = new TrackFiles();
        t.deleteTrackFile(workout_id);
        DataLayer l = new DataLayer(getBaseContext());
        l.deleteWorkout(workout_id);
        try {
            // Reached through a static field that may be null when that screen is not open; the
            // catch absorbs the resulting exception so deletion still finishes.
            WorkoutsActivity.instance.load();
        } catch (Exception e) {
            // activity may not be open - ignore
        }
        try {
            EventsActivity.instance.loadEvents();
        } catch (Exception e) {
            // activity may not be open - ignore
        }

        // Closing through the back action returns the user to the previous screen.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the screen opens with no transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_details);

        // Pixel sizes round to the nearest whole pixel through +0.5f and the int cast. At density
        // 1.5, 10 dp gives 15.5 → 15 px and 42 dp gives 63.5 → 63 px.
        scale = getResources().getDisplayMetrics().density;
        dp2 = (int) (2 * scale + 0.5f);
        dp5 = (int) (5 * scale + 0.5f);
        dp10 = (int) (10 * scale + 0.5f);
        dp42 = (int) (42 * scale + 0.5f);
        dp32 = (int) (32 * scale + 0.5f);

        // Published before the tasks or dialogs that read it can be started from this screen.
        instance = this;
        commentsLayout = (LinearLayout) findViewById(R.id.commentsLayout);
        commentsLayout.setVisibility(View.GONE);

        // The launching intent must carry extras, or getExtras returns null here; a missing
        // "workout_id" key reads as 0.
        workout_id = this.getIntent().getExtras().getLong("workout_id");

        this.dataLayer = new DataLayer(this.getBaseContext());

        // Index 0 is taken as the username and index 1 as the password, so the list must hold at
        // least two entries.
        ArrayList<String> authData = dataLayer.getAuthenticationData();
        username = authData.get(0);
        password = authData.get(1);


        TableLayout table = (TableLayout) findViewById(R.id.lapsTable);

        commentsPb = (ProgressBar) findViewById(R.id.commentsProgressBar);

        // Any velocity type other than 1 shows speed rather than pace, so the lap column header is
        // relabelled to match what Utils.formatVelocity will print.
        if (DataS.velocityType != 1) {
            TextView lapsPaceLabel = (TextView) findViewById(R.id.textViewPace);
            lapsPaceLabel.setText(getString(R.string.lapsSpeed));
        }

        // Must run before the laps table is built, because it loads the workout, which everything
        // below reads.
        reloadView();

        // With no laps, the whole container holding the table is hidden instead of showing empty
        // headers.
        if (workout.laps_data.size() == 0) {
            ((LinearLayout) table.getParent()).setVisibility(View.GONE);
        } else {
            // Heart rate columns appear only if at least one lap has a non-zero average or
            // maximum. The same flag later decides whether each row gets HR cells, which keeps the
            // cells lined up with the headers.
            boolean hasHR = false;
            for (int i = 0; i < workout.laps_data.size(); i++) {
                WorkoutLapData l = workout.laps_data.get(i);
                if (l.hr_avg > 0 || l.hr_max > 0) {
                    hasHR = true;
                }
            }

            if (!hasHR) {
                TextView hrListLabel = (TextView) findViewById(R.id.textViewHRLAvg);
                hrListLabel.setVisibility(View.GONE);
                hrListLabel = (TextView) findViewById(R.id.textViewHRLMax);
                hrListLabel.setVisibility(View.GONE);
            }

            // Both indexes start at 0, so with a single lap best and worst coincide and the
            // colouring below is skipped.
            int bestLap = 0;
            int worstLap = 0;
            float bestSpeed = 0;
            float worstSpeed = 0;

            for (int i = 0; i < workout.laps_data.size(); i++) {
                WorkoutLapData l = workout.laps_data.get(i);
                Float lapSpeed = Utils.getAvarageSpeed(l.distance, l.duration);
                // A zero bestSpeed means "nothing seen yet", so a later lap always replaces a
                // zero-speed first lap. The strict < keeps the first of several equally fast laps.
                // For speeds 0, 3, 4, 3: best moves to lap 0, then lap 1, then lap 2 and stays
                // there, while worst skips lap 0, takes lap 1, and is then replaced by lap 3
                // through the >= tie rule.
                if (bestSpeed == 0 || (bestSpeed > 0 && bestSpeed < lapSpeed)) {
                    bestSpeed = lapSpeed;
                    bestLap = i;
                }

                // Keeps the slowest moving lap; a zero-speed lap is skipped, as 0 marks "nothing
                // seen yet". The >= makes the last of several equally slow laps win. If every lap
                // has the same speed, best is the first and worst is the last, so both get
                // coloured when there is more than one lap.
                if (lapSpeed > 0 && (worstSpeed == 0 || worstSpeed >= lapSpeed)) {
                    worstSpeed = lapSpeed;
                    worstLap = i;
                }

            }

            // Builds one row per lap with cells in header order: number, duration, distance,
            // velocity and, when hasHR, average and maximum heart rate.
            for (int i = 0; i < workout.laps_data.size(); i++) {
                WorkoutLapData l = workout.laps_data.get(i);
                TableRow row = new TableRow(getBaseContext());
                TextView position = new TextView(getBaseContext());
                // Lap numbers shown to the user start at 1, while list indexes start at 0.
                position.setText(String.valueOf(i + 1));
                position.setGravity(Gravity.RIGHT);
                row.addView(position);
                TextView durationTV = new TextView(getBaseContext());
                durationTV.setGravity(Gravity.RIGHT);
                durationTV.setText(Utils.formatDuration(l.duration));
                row.addView(durationTV);
                TextView distanceTV = new TextView(getBaseContext());
                String dist = Utils.formatDistance(l.distance);
                distanceTV.setText(dist);
                distanceTV.setGravity(Gravity.RIGHT);
                row.addView(distanceTV);

                // Uses the same speed calculation as the best/worst pass, so the highlighted rows
                // agree with the values shown in them.
                String speed = Utils.formatVelocity(Utils.getAvarageSpeed(l.distance, l.duration), getBaseContext());

                TextView speedTV = new TextView(getBaseContext());
                speedTV.setText(speed);
                speedTV.setGravity(Gravity.RIGHT);
                row.addView(speedTV);

                if (hasHR) {
                    TextView avgHRTV = new TextView(getBaseContext());
                    String hr_avg = String.valueOf(l.hr_avg);
                    avgHRTV.setText(hr_avg);
                    avgHRTV.setGravity(Gravity.RIGHT);
                    row.addView(avgHRTV);
                    TextView maxHRTV = new TextView(getBaseContext());
                    String hr_max = String.valueOf(l.hr_max);
                    maxHRTV.setText(hr_max);
                    maxHRTV.setGravity(Gravity.RIGHT);
                    row.addView(maxHRTV);
                }

                // Colouring happens only when best and worst are different laps, so a table where
                // one lap is both gets no highlight.
                if (bestLap != worstLap) {
                    if (bestLap == i) {
                        row.setBackgroundColor(Color.parseColor("#ff09293c"));
                    } else if (worstLap == i) {
                        row.setBackgroundColor(Color.parseColor("#440000"));
                    }
                }
                table.addView(row);
            }
        }

        ImageView shareView = (ImageView) findViewById(R.id.imageViewShare);

        // Sharing needs the online id for the link, so the icon is shown only for published
        // workouts.
        if (workout.external_id > 0) {
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // Highlights the icon while pressed and clears it on release. Returning false leaves the
        // event unconsumed, so the click listener still fires.
        shareView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.parseColor("#3080ff"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String lang_code = java.util.Locale.getDefault().getLanguage();
                String unit = String.valueOf(DataS.unit);
                // The shared text is the description followed by a workout page link built from
                // the device language code, the unit setting and the online id.
                String shareBody = workout.description +
                        "\nhttps://workouts.example/" + lang_code + "/" + unit + "/workout/workout_show/" + workout.external_id +
                        "?hl=" + lang_code;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        ImageView editView = (ImageView) findViewById(R.id.imageViewEdit);

        editView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.parseColor("#3080ff"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // Opens the manual workout editor on the same local id.
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(WorkoutDetailsActivity.this, ManualWorkoutActivity.class);
                myIntent.putExtra("workout_id", workout_id);
                startActivity(myIntent);
            }
        });

        ImageView mapView = (ImageView) findViewById(R.id.imageViewMap);

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.parseColor("#3080ff"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        TrackFiles t = new TrackFiles();

        // The map is offered when a local track has at least one point, or when the online copy
        // reports a track that can be downloaded.
        if (t.hasTrackAnyPoint(workout_id) || (workout.external_id > 0 && workout.external_has_track == 1)) {
            View.OnClickListener mapClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, because a track downloaded earlier makes the
                    // download unnecessary.
                    if (t.hasTrackAnyPoint(workout_id)) {
                        Intent myIntent = new Intent(WorkoutDetailsActivity.this, WorkoutMapActivity.class);
                        myIntent.putExtra("workout_id", workout_id);
                        startActivity(myIntent);
                    } else {
                        // No local points yet: DownloadTrackTask fetches the track and opens the
                        // map itself on success.
                        DownloadTrackTask task = new DownloadTrackTask();
                        task.execute();
                    }
                }
            };
            mapView.setOnClickListener(mapClick);
        } else {
            mapView.setVisibility(View.GONE);
        }

        ImageView menuView = (ImageView) findViewById(R.id.imageViewMenu);

        menuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.parseColor("#3080ff"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // Builds a three-item menu each time it is clicked. The first item's label switches to the
        // update text once the workout is online, and the cancel item has no handler, so choosing
        // it only closes the menu.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[3];
                items[0] = getString(R.string.publish_on_website);
                items[1] = getString(R.string.delete);
                items[2] = getString(R.string.cancel);

                if (workout.external_id > 0) {
                    items[0] = getString(R.string.addUpdate);
                }

                AlertDialog.Builder ab = new AlertDialog.Builder(WorkoutDetailsActivity.this);
                ab.setTitle(getString(R.string.select));
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int choice) {
                        if (choice == 0) {
                            // Reads the workout from the database again instead of using the
                            // field, so edits made since this screen loaded are what gets sent.
                            WorkoutData w = dataLayer.getWorkout(workout_id);
                            sendWorkout(w);
                        } else if (choice == 1) {
                            AlertDialog.Builder builder = createCancelDeleteAlertBuilder();
                            builder.show();
                        }
                    }
                });
                AlertDialog dab = ab.create();
                dab.show();
            }
        });


        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.bannerLaps);
        // With ads off or no connection, the banner area is hidden and adView stays null.
        if (DataS.noAds() || !Utils.isOnline(this)) {
            layout.setVisibility(View.GONE);
        } else {

            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            layout.addView(adView, adsParams);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
        }
    }

    /**
     * Reloads the workout from the database and refreshes every summary field, so it can be called
     * again after the workout changes.
     */
    public void reloadView() {
        // Replaces the workout field, which every listener and task reads when it runs, so later
        // actions see the reloaded data.
        workout = dataLayer.getWorkout(workout_id);

        TextView descView = (TextView) findViewById(R.id.textViewDescription);
        // An empty description hides its whole parent layout, including the label.
        if (workout.description.equals("")) {
            RelativeLayout r = (RelativeLayout) descView.getParent();
            r.setVisibility(View.GONE);
        } else {
            descView.setText(workout.description);
            RelativeLayout r = (RelativeLayout) descView.getParent();
            r.setVisibility(View.VISIBLE);
        }
        TextView dateView = (TextView) findViewById(R.id.textViewDate);


        // The stored datetime is a string of seconds since the epoch. Multiplying by 1000 gives
        // milliseconds for Date, so "90" becomes 90000. A non-numeric string makes parseLong
        // throw.
        Long dv = Long.parseLong(workout.datetime) * 1000; // in milliseconds
        Date df = new Date(dv);
        // Formatted with English locale rules in the device time zone, as year-month-day
        // hours:minutes.
        String vv = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(df);

        dateView.setText(vv);

        TextView event = (TextView) findViewById(R.id.textViewEvent);
        if (!workout.event_name.equals("")) {
            event.setVisibility(View.VISIBLE);
            event.setText(workout.event_name);
        } else {
            event.setVisibility(View.GONE);
        }

        TextView durationView = (TextView) findViewById(R.id.duration);
        durationView.setText(Utils.formatDuration(workout.duration));

        TextView pauseView = (TextView) findViewById(R.id.textViewPause);
        // A pause of 0 hides both the value and its label.
        if (workout.pause_duration == 0) {
            TextView pauseLabelView = (TextView) findViewById(R.id.textViewPauseLabel);
            pauseView.setVisibility(View.GONE);
            pauseLabelView.setVisibility(View.GONE);
        } else {
            pauseView.setText(Utils.formatDuration(workout.pause_duration));
        }

        TextView distanceView = (TextView) findViewById(R.id.distance);
        distanceView.setText(Utils.formatDistance(workout.distance));

        boolean hideShoes = true;
        TextView shoesView = (TextView) findViewById(R.id.textViewShoes);
        TextView shoesLabelView = (TextView) findViewById(R.id.textViewShoesLabel);

        // A shoes value of 0 means no equipment. Otherwise the whole equipment list is scanned for
        // the matching id, and the field stays hidden when none matches.
        if (workout.shoes != 0) {
            ArrayList<EquipmentData> equipment = dataLayer.getEquipment(false, null);
            for (EquipmentData e : equipment) {
                if (e.id == workout.shoes) {
                    String[] names = DataS.getEquipmentTypeNames(this);
                    // The label comes from the equipment type linked to the workout's sport; if
                    // the sport has no type, a generic equipment label is used.
                    Integer type_id = DataS.getEquipmnetTypeBySportId(workout.type);
                    if (type_id != null) {
                        shoesLabelView.setText(names[type_id] + ":");
                    } else {
                        shoesLabelView.setText(getString(R.string.manuEquipment));
                    }

                    shoesView.setText(e.name);
                    hideShoes = false;
                }
            }
        }

        if (hideShoes) {
            shoesView.setVisibility(View.GONE);
            shoesLabelView.setVisibility(View.GONE);
        }

        TextView caloriesLabelView = (TextView) findViewById(R.id.textViewCaloriesLabel);
        TextView caloriesView = (TextView) findViewById(R.id.textViewCalories);

        // Calories are shown only when positive, and this branch sets visibility both ways.
        if (workout.calories > 0) {
            caloriesView.setVisibility(View.VISIBLE);
            caloriesLabelView.setVisibility(View.VISIBLE);
            caloriesView.setText(String.valueOf(workout.calories));
        } else {
            caloriesView.setVisibility(View.GONE);
            caloriesLabelView.setVisibility(View.GONE);
        }

        TextView hrAvgView = (TextView) findViewById(R.id.textViewHRAvg);
        TextView hrAvgViewLabel = (TextView) findViewById(R.id.textViewHRAvgLabel);

        // The text is set even for 0, but the value and its label are hidden in that case.
        hrAvgView.setText(String.valueOf(workout.hr_avg) + " bpm");
        if (workout.hr_avg == 0) {
            hrAvgViewLabel.setVisibility(View.GONE);
            hrAvgView.setVisibility(View.GONE);

        }

        TextView hrMaxView = (TextView) findViewById(R.id.textViewHRMax);
        TextView hrMaxViewLabel = (TextView) findViewById(R.id.textViewHRMaxLabel);

        hrMaxView.setText(String.valueOf(workout.hr_max) + " bpm");
        if (workout.hr_max == 0) {
            hrMaxView.setVisibility(View.GONE);
            hrMaxViewLabel.setVisibility(View.GONE);
        }

        TextView tvPace = (TextView) findViewById(R.id.pace);
        TextView tvSpeed = (TextView) findViewById(R.id.speed);

        // Pace and speed both come from the workout's total distance and duration; the Utils
        // formatters decide how each is written.
        tvPace.setText(Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(workout.distance, workout.duration), getBaseContext()));
        tvSpeed.setText(Utils.formatSpeed(Utils.getAvarageSpeed(workout.distance, workout.duration), getBaseContext()));

        TextView textViewSport = (TextView) findViewById(R.id.textViewSport);
        textViewSport.setText(DataS.getSportTitleById(this, workout.type));

        ImageView onlineStatus = (ImageView) findViewById(R.id.onlineStatus);
        TextView status = (TextView) findViewById(R.id.textViewStatus);

        // An external_id of 0 means the workout was never published, so there can be no comments
        // and their section stays hidden.
        if (workout.external_id == 0) {
            onlineStatus.setImageResource(R.drawable.redup);
            status.setText(getString(R.string.lapsOffline));
            commentsLayout.setVisibility(View.GONE);

        } else {
            onlineStatus.setImageResource(R.drawable.greenup);
            status.setText(getString(R.string.lapsOnline));

            // Comments are fetched only when the workout is flagged as having them and a
            // connection is available; otherwise just the spinner is hidden.
            if (workout.has_comments == 1 && Utils.isOnline(this)) {
                loadComments();
            } else {
                commentsPb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the comments section with a spinner and posts the login, the online id and a
     * credentials hash to the server's online-data endpoint. On a reply with "auth" equal to 1,
     * the section's contents are replaced with the rendered comments widget.
     */
    public void loadComments() {
        commentsLayout.setVisibility(View.VISIBLE);
        commentsPb.setVisibility(View.VISIBLE);
        WebRunner wr = new WebRunner();
        String url = DataS.hostname + "/mobile/activity_online_data";
        JSONObject o = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever keys
        // were already added.
        try {
            o.put("u", username);
            o.put("p", password);
            o.put("w", workout.external_id);
            o.put("o", username);
            o.put("h", Utils.getHashUserPasswd(username, password));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        wr.setCallback(new WebRunnerCallback() {
            @Override
            public void onDownloadFinished(String result) {
                // The spinner is hidden before parsing, so it also disappears when the reply is
                // rejected or cannot be parsed.
                commentsPb.setVisibility(View.GONE);
                try {
                    // A malformed reply or a missing "auth" key throws JSONException, which is
                    // swallowed and leaves the section empty.
                    JSONObject r = new JSONObject(result);
                    if (r.getInt("auth") == 1) {
                        CommentsWidget cw = new CommentsWidget(WorkoutDetailsActivity.this, r,
                                WorkoutDetailsActivity.this.username, WorkoutDetailsActivity.this.password,
                                WorkoutDetailsActivity.this.username, 3, "workout_details");
                        View commentsView = cw.renderComments();
                        commentsLayout.removeAllViews();
                        commentsLayout.addView(commentsView);
                    }
                } catch (JSONException e) {

                }

            }
        });
        wr.execute(url, o);
    }

    /**
     * Switches only the status icon and text to the online state; the workout field and the
     * comments are not reloaded.
     */
    public void setSentOnline() {
        ImageView onlineStatus = (ImageView) findViewById(R.id.onlineStatus);
        TextView status = (TextView) findViewById(R.id.textViewStatus);

        onlineStatus.setImageResource(R.drawable.greenup);
        status.setText(getString(R.string.lapsOnline));
    }

    /**
     * Hands the workout to WorkoutSenderTask with this activity as its first argument and null for
     * the other two.
     */
    public void sendWorkout(WorkoutData w) {
        WorkoutSenderTask task = new WorkoutSenderTask(this, null, null);
        task.execute(w);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_laps, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Analytics tracking is started and stopped in matching lifecycle calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    public void onPause() {
        // The ad is paused before the activity pauses and resumed only after super.onResume, so it
        // runs only while the screen is active.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Deletes the online copy in the background. Result 1 means success, 0 a login failure, and
     * any other value a communication failure.
     */
    private class DeleteActivityTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            RunlogCommunicator r = new RunlogCommunicator(username, password);
            return r.deleteActivity(workout.external_id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot act on the workout while the server request runs.
            progDialog = new ProgressDialog(WorkoutDetailsActivity.instance);
            progDialog.setCancelable(false);
            progDialog.setMessage(WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.authAuthentication));
            progDialog.show();

        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 1) {
                // Only after the server confirms are the local track and row removed and the
                // screen closed.
                deleteActivityAndClose();

            } else if (status == 0) {
                Utils.showAlert(instance, WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.authPasswordError));
            } else {
                Utils.showAlert(instance, WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.authCommunicationError));
            }
            // Dismissed after the result is handled, whichever branch ran.
            progDialog.dismiss();
        }

    }

    /**
     * Downloads the workout's track for the current user and opens the map on success, using the
     * same result codes as the delete task.
     */
    private class DownloadTrackTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            RunlogCommunicator r = new RunlogCommunicator(username, password);
            // Runs off the main thread; the "me" argument is passed unchanged to
            // RunlogCommunicator.downloadTrack.
            return r.downloadTrack(workout, "me");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDialog = new ProgressDialog(WorkoutDetailsActivity.instance);
            progDialog.setCancelable(false);
            progDialog.setMessage(WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.lapsDownloading));
            progDialog.show();

        }

        @Override
        protected void onPostExecute(Integer status) {
            // Status 1 means the track is now stored locally, so the map screen can load it by
            // workout_id.
            if (status == 1) {
                Intent myIntent = new Intent(WorkoutDetailsActivity.this, WorkoutMapActivity.class);
                myIntent.putExtra("workout_id", workout_id);
                startActivity(myIntent);

            } else if (status == 0) {
                Utils.showAlert(instance, WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.authPasswordError));
            } else {
                Utils.showAlert(instance, WorkoutDetailsActivity.instance.getApplicationContext().getResources().getString(R.string.authCommunicationError));
            }
            progDialog.dismiss();
        }

    }
}
