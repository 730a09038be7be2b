package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EventsActivity extends Activity {
    DataLayer dataLayer;
    int dp5;
    int dp10;
    int dp42;
    float scale;
    static EventsActivity instance;
    private String username = null;
    private String password = null;
    ProgressDialog progDialog;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        dataLayer = new DataLayer(getBaseContext());

        ArrayList<String> aData = dataLayer.getAuthenticationData();

        // The authentication list is read by position: 0 is the user name and 1 the password. An
        // empty user name leaves both fields null.
        if (!aData.get(0).equals("")) {
            this.username = aData.get(0);
            this.password = aData.get(1);
        }


        scale = getResources().getDisplayMetrics().density;

        // Converts dp to pixels with rounding. For example, at density 1.5, 5 dp gives 5*1.5+0.5 =
        // 8.0, so 8 px, and 42 dp gives 63.5, so 63 px.
        dp5 = (int) (5 * scale + 0.5f);
        dp10 = (int) (10 * scale + 0.5f);
        dp42 = (int) (42 * scale + 0.5f);

        // Static handle to the live activity, set before the first load and cleared in onDestroy.
        instance = this;

        loadEvents();
    }

    /**
     * Rebuilds every section from the database, so it can be called again after a sync or a
     * decline. Each container is emptied and its parent made VISIBLE first, and only then are
     * empty or unit-inapplicable sections hidden. Skipping that reset would leave a section hidden
     * forever once it had been empty.
     */
    void loadEvents() {
        Log.e("Events", "LOAD");
        LinearLayout fiveMiLayout = (LinearLayout) findViewById(R.id.fiveMiLayout);
        ((LinearLayout) fiveMiLayout.getParent()).setVisibility(View.VISIBLE);
        fiveMiLayout.removeAllViews();

        LinearLayout fiveKMLayout = (LinearLayout) findViewById(R.id.fiveKMLayout);
        ((LinearLayout) fiveKMLayout.getParent()).setVisibility(View.VISIBLE);
        fiveKMLayout.removeAllViews();

        LinearLayout fifteenKMLayout = (LinearLayout) findViewById(R.id.fifteenKMLayout);
        ((LinearLayout) fifteenKMLayout.getParent()).setVisibility(View.VISIBLE);
        fifteenKMLayout.removeAllViews();

        LinearLayout HMLayout = (LinearLayout) findViewById(R.id.HMLayout);
        ((LinearLayout) HMLayout.getParent()).setVisibility(View.VISIBLE);
        HMLayout.removeAllViews();

        LinearLayout marathonLayout = (LinearLayout) findViewById(R.id.marathonLayout);
        ((LinearLayout) marathonLayout.getParent()).setVisibility(View.VISIBLE);
        marathonLayout.removeAllViews();

        LinearLayout ultraLayout = (LinearLayout) findViewById(R.id.ultraLayout);
        ((LinearLayout) ultraLayout.getParent()).setVisibility(View.VISIBLE);
        ultraLayout.removeAllViews();

        LinearLayout tenKMLayout = (LinearLayout) findViewById(R.id.tenKMLayout);
        ((LinearLayout) tenKMLayout.getParent()).setVisibility(View.VISIBLE);
        tenKMLayout.removeAllViews();

        LinearLayout tenMiLayout = (LinearLayout) findViewById(R.id.tenMiLayout);
        ((LinearLayout) tenMiLayout.getParent()).setVisibility(View.VISIBLE);
        tenMiLayout.removeAllViews();

        LinearLayout otherLayout = (LinearLayout) findViewById(R.id.otherLayout);
        ((LinearLayout) otherLayout.getParent()).setVisibility(View.VISIBLE);
        otherLayout.removeAllViews();

        TextView view1 = (TextView) findViewById(R.id.allEventsLabel);

        // The id passed for the "other" list depends on the unit, so mile users query with a
        // different id than the default 0.
        int allEventsId = 0;
        if (DataS.unit == 1) {
            allEventsId = 666;
        }

        boolean runningNoEvents = true;
        boolean noEventsFound = true;

        ArrayList<WorkoutData> events = dataLayer.getEventWorkouts(allEventsId);
        int i = 0;
        float bestVelocity = 0;
        int bestIndex = 0;
        // An empty "other" list hides its whole section, including the title.
        if (events.size() == 0) {
            LinearLayout parent = (LinearLayout) otherLayout.getParent();
            parent.setVisibility(View.GONE);
        } else {
            noEventsFound = false;
        }
        for (i = 0; i < events.size(); i++) {
            WorkoutData wd = events.get(i);
            LinearLayout eventView = renderEvent(i + 1, wd);
            otherLayout.addView(eventView);
        }

        TextView view2 = (TextView) findViewById(R.id.allEvents);
        view2.setText(String.valueOf(dataLayer.getEventWorkoutsCount(false)));

        // Unit 1 shows the 10 mi and 5 mi sections and hides 10 km and 5 km. Any other unit value
        // does the reverse, so exactly one pair of short-distance sections stays visible.
        if (DataS.unit == 1) {
            events = dataLayer.getEventWorkouts(16); //10 mi
            if (events.size() == 0) {
                LinearLayout parent = (LinearLayout) tenMiLayout.getParent();
                parent.setVisibility(View.GONE);
            } else {
                noEventsFound = false;
                runningNoEvents = false;
            }
            bestVelocity = 0;
            bestIndex = 0;

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                // Finds the fastest entry of the category. The strict ">" keeps the earliest index
                // on ties, and a speed of zero or less is never chosen, so bestVelocity stays 0
                // when no entry has a positive speed.
                Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);

                if (speed > bestVelocity) {
                    bestVelocity = speed;
                    bestIndex = i;
                }
            }

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                LinearLayout eventView = renderEvent(i + 1, wd);

                // The best entry is only singled out when the category has more than one entry and
                // a positive best speed.
                if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                    eventView.setBackgroundColor(Color.parseColor("#09293c"));
                }

                tenMiLayout.addView(eventView);
            }

            events = dataLayer.getEventWorkouts(8); //5mi
            if (events.size() == 0) {
                LinearLayout parent = (LinearLayout) fiveMiLayout.getParent();
                parent.setVisibility(View.GONE);
            } else {
                noEventsFound = false;
                runningNoEvents = false;
            }

            bestVelocity = 0;
            bestIndex = 0;

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
                if (speed > bestVelocity) {
                    bestVelocity = speed;
                    bestIndex = i;
                }
            }

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                LinearLayout eventView = renderEvent(i + 1, wd);

                // The same best-entry rule applies to the 5 mi list.
                if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                    eventView.setBackgroundColor(Color.parseColor("#09293c"));
                }

                fiveMiLayout.addView(eventView);
            }


            LinearLayout parent = (LinearLayout) tenKMLayout.getParent();
            parent.setVisibility(View.GONE);

            parent = (LinearLayout) fiveKMLayout.getParent();
            parent.setVisibility(View.GONE);
        } else {
            events = dataLayer.getEventWorkouts(10); //10km

            if (events.size() == 0) {
                LinearLayout parent = (LinearLayout) tenKMLayout.getParent();
                parent.setVisibility(View.GONE);
            } else {
                noEventsFound = false;
                runningNoEvents = false;
            }
            bestVelocity = 0;
            bestIndex = 0;

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
                if (speed > bestVelocity) {
                    bestVelocity = speed;
                    bestIndex = i;
                }
            }


            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                LinearLayout eventView = renderEvent(i + 1, wd);

                if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                    eventView.setBackgroundColor(Color.parseColor("#09293c"));
                }

                tenKMLayout.addView(eventView);
            }


            events = dataLayer.getEventWorkouts(5); //5km

            if (events.size() == 0) {
                LinearLayout parent = (LinearLayout) fiveKMLayout.getParent();
                parent.setVisibility(View.GONE);
            } else {
                noEventsFound = false;
                runningNoEvents = false;
            }

            bestVelocity = 0;
            bestIndex = 0;

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
                if (speed > bestVelocity) {
                    bestVelocity = speed;
                    bestIndex = i;
                }
            }

            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                LinearLayout eventView = renderEvent(i + 1, wd);

                if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                    eventView.setBackgroundColor(Color.parseColor("#09293c"));
                }

                fiveKMLayout.addView(eventView);
            }


            LinearLayout parent = (LinearLayout) tenMiLayout.getParent();
            parent.setVisibility(View.GONE);

            parent = (LinearLayout) fiveMiLayout.getParent();
            parent.setVisibility(View.GONE);

        }
        // The 15 km section exists only for unit 0. With unit 1 it is always hidden, even if such
        // events are stored.
        if (DataS.unit == 0) {
            events = dataLayer.getEventWorkouts(15); //15km

            if (events.size() == 0) {
                LinearLayout parent = (LinearLayout) fifteenKMLayout.getParent();
                parent.setVisibility(View.GONE);
            } else {
                noEventsFound = false;
                runningNoEvents = false;
            }
            bestVelocity = 0;
            bestIndex = 0;

            for (i = 0; i < events.size(); i++) {

                WorkoutData wd = events.get(i);
                Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
                if (speed > bestVelocity) {
                    bestVelocity = speed;
                    bestIndex = i;
                }

            }


            for (i = 0; i < events.size(); i++) {
                WorkoutData wd = events.get(i);
                LinearLayout eventView = renderEvent(i + 1, wd);

                if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                    eventView.setBackgroundColor(Color.parseColor("#09293c"));
                }

                fifteenKMLayout.addView(eventView);
            }
        } else {
            LinearLayout parent = (LinearLayout) fifteenKMLayout.getParent();
            parent.setVisibility(View.GONE);

        }


        events = dataLayer.getEventWorkouts(21); //half
        if (events.size() == 0) {
            LinearLayout parent = (LinearLayout) HMLayout.getParent();
            parent.setVisibility(View.GONE);
        } else {
            noEventsFound = false;
            runningNoEvents = false;
        }
        bestVelocity = 0;
        bestIndex = 0;

        for (i = 0; i < events.size(); i++) {

            WorkoutData wd = events.get(i);
            Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
            if (speed > bestVelocity) {
                bestVelocity = speed;
                bestIndex = i;
            }
        }


        for (i = 0; i < events.size(); i++) {
            WorkoutData wd = events.get(i);
            LinearLayout eventView = renderEvent(i + 1, wd);
            if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                eventView.setBackgroundColor(Color.parseColor("#09293c"));
            }

            HMLayout.addView(eventView);
        }


        events = dataLayer.getEventWorkouts(42); //maraton
        if (events.size() == 0) {
            LinearLayout parent = (LinearLayout) marathonLayout.getParent();
            parent.setVisibility(View.GONE);
        } else {
            noEventsFound = false;
            runningNoEvents = false;
        }
        bestVelocity = 0;
        bestIndex = 0;
        for (i = 0; i < events.size(); i++) {

            WorkoutData wd = events.get(i);
            Float speed = Utils.getAvarageSpeed(wd.distance, wd.duration);
            if (speed > bestVelocity) {
                bestVelocity = speed;
                bestIndex = i;
            }

        }

        for (i = 0; i < events.size(); i++) {
            WorkoutData wd = events.get(i);
            LinearLayout eventView = renderEvent(i + 1, wd);
            if (events.size() > 1 && bestVelocity > 0 && i == bestIndex) {
                eventView.setBackgroundColor(Color.parseColor("#09293c"));
            }
            marathonLayout.addView(eventView);
        }

        events = dataLayer.getEventWorkouts(100); //ultra
        if (events.size() == 0) {
            LinearLayout parent = (LinearLayout) ultraLayout.getParent();
            parent.setVisibility(View.GONE);
        } else {
            noEventsFound = false;
            runningNoEvents = false;
        }

        // Ultra entries are listed as returned, with no best-speed pass.
        for (i = 0; i < events.size(); i++) {
            WorkoutData wd = events.get(i);
            LinearLayout eventView = renderEvent(i + 1, wd);
            ultraLayout.addView(eventView);
        }

        TextView otherTitle = (TextView) findViewById(R.id.otherTitle);
        // runningNoEvents stays true only when no distance category, from 5 km up to ultra,
        // produced an entry. The "other" list is then titled as running rather than "other".
        if (runningNoEvents) {
            otherTitle.setText(getString(R.string.sportRunning));
        } else {
            otherTitle.setText(getString(R.string.other));
        }

        Button btn_add_new_event_future = (Button) findViewById(R.id.planEvent);
        btn_add_new_event_future.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(EventsActivity.this, EventSearchActivity.class);
                // The search screen is told whether the event is planned or past. Both buttons use
                // request code 1, which onActivityResult relies on.
                myIntent.putExtra("FUTURE", true);
                startActivityForResult(myIntent, 1);
            }
        });

        Button btn_add_new_event = (Button) findViewById(R.id.searchNewB);
        btn_add_new_event.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(EventsActivity.this, EventSearchActivity.class);
                myIntent.putExtra("FUTURE", false);
                startActivityForResult(myIntent, 1);
            }
        });

        LinearLayout resultsContainer = (LinearLayout) findViewById(R.id.resultsContainer);
        resultsContainer.removeAllViews();

        ArrayList<WorkoutData> allSportsEvents = dataLayer.getEventWorkoutsForOtherSports();
        // Groups are built in the order of DataS.sportIds, not the order the query returned. An
        // event whose type is not in that array is never shown in this container.
        for (int j = 0; j < DataS.sportIds.length; j++) {
            int sport_id = DataS.sportIds[j];
            ArrayList<WorkoutData> events2 = new ArrayList<WorkoutData>();
            for (i = 0; i < allSportsEvents.size(); i++) {
                WorkoutData wd = allSportsEvents.get(i);
                if (wd.type == sport_id) {
                    events2.add(wd);
                }
            }

            // Any group with entries counts as a past event for the "no past events" label.
            if (events2.size() > 0) {
                noEventsFound = false;
                LinearLayout dLayout = new LinearLayout(this);
                // Each sport group gets its own darker block, spaced dp10 from the one above.
                dLayout.setBackgroundColor(Color.parseColor("#071422"));
                dLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, dp10, 0, 0);
                dLayout.setLayoutParams(params);
                dLayout.setPadding(dp5, dp5, dp5, dp5);

                LinearLayout sportLayout = new LinearLayout(this);
                sportLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout titleRow = new LinearLayout(this);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);

                ImageView icon = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp42, dp42);
                icon.setLayoutParams(layoutParams);
                // The icon is looked up by name as sport_<id>. The id is whatever getIdentifier
                // returns for that name.
                int sport_resource_id = getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + String.valueOf(sport_id), null, null);
                icon.setImageResource(sport_resource_id);

                titleRow.setOrientation(LinearLayout.HORIZONTAL);
                TextView title = new TextView(this);
                title.setPadding(dp10, 0, 0, 0);
                title.setText(DataS.getSportTitleById(this, sport_id));
                title.setTextAppearance(this, android.R.style.TextAppearance_Medium);

                titleRow.addView(icon);
                titleRow.addView(title);
                dLayout.addView(titleRow);

                for (i = 0; i < events2.size(); i++) {
                    WorkoutData wd = events2.get(i);
                    LinearLayout eventView = renderEvent(i + 1, wd);
                    sportLayout.addView(eventView);
                }


                dLayout.addView(sportLayout);

                resultsContainer.addView(dLayout);
            }


        }


        TextView noPast = (TextView) findViewById(R.id.noPast);

        // noPast is shown only when neither the running categories nor the other-sport groups
        // produced an entry.
        if (!noEventsFound) {
            noPast.setVisibility(View.GONE);
        } else {
            noPast.setVisibility(View.VISIBLE);
        }

        LinearLayout futureEventsLayout = (LinearLayout) findViewById(R.id.futureEvents);
        futureEventsLayout.removeAllViews();

        ArrayList<WorkoutData> futureEvents = dataLayer.getFutureEvents();
        TextView noUpcomming = (TextView) findViewById(R.id.noUpcomming);

        // Future events are handled separately, so an empty upcoming list does not affect the
        // past-events label.
        if (futureEvents.size() > 0) {
            noUpcomming.setVisibility(View.GONE);
        } else {
            noUpcomming.setVisibility(View.VISIBLE);
        }

        for (i = 0; i < futureEvents.size(); i++) {
            WorkoutData wd = futureEvents.get(i);
            LinearLayout eventView = renderEvent(i + 1, wd);
            futureEventsLayout.addView(eventView);
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.banner);

        // The banner is built only when ads are enabled and a network is at least connecting.
        // Otherwise adView stays null, and the lifecycle methods below skip it.
        if (DataS.noAds() || !isOnline()) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);

            // A new AdView is created on each load in this branch and replaces the previous one in
            // the banner layout.
            if (adView != null) {
                layout.removeView(adView);
                adView.destroy();
            }
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP);


            layout.addView(adView, adsParams);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    /**
     * Builds one clickable card. The number is the 1-based position shown before the date. A
     * future event opens a menu to forget it, and a past event opens its workout details by local
     * id.
     */
    private LinearLayout renderEvent(int number, final WorkoutData e) {
        LinearLayout rl = new LinearLayout(this);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (e.futureEvent) {
                    final String[] items = new String[]{getString(R.string.forgetEvent)};
                    AlertDialog.Builder ab = new AlertDialog.Builder(EventsActivity.this);
                    ab.setTitle(getString(R.string.select));
                    ab.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The menu has a single item, so index 0 is the only choice acted on.
                            if (arg1 == 0) {
                                progDialog = new ProgressDialog(EventsActivity.this);
                                // The progress dialog cannot be cancelled by the user. It is
                                // dismissed in onPostExecute whatever the server answered, so the
                                // screen is not left blocked.
                                progDialog.setCancelable(false);
                                progDialog.setMessage(getApplicationContext().getResources().getString(R.string.authAuthentication));
                                progDialog.show();
                                (new DeclineEventTask()).execute(e.event_id);
                            }
                        }
                    });
                    ab.show();
                } else {
                    Intent myIntent = new Intent(EventsActivity.this, WorkoutDetailsActivity.class);
                    myIntent.putExtra("workout_id", e.id);
                    startActivity(myIntent);
                }
            }
        });

        rl.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp5, 0, 0);
        rl.setLayoutParams(params);
        rl.setBackgroundColor(Color.parseColor("#091929"));
        rl.setPadding(dp10, dp10, dp10, dp10);


        LinearLayout firstRow = new LinearLayout(this);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        firstRow.setLayoutParams(params1);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);


        TextView textViewNumber = new TextView(this);
        textViewNumber.setText(String.valueOf(number) + ".");

        TextView textViewDate = new TextView(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(dp10, 0, 0, 0);
        textViewDate.setLayoutParams(params2);

        // The stored datetime is a decimal string of Unix seconds, so it is scaled to milliseconds
        // for Date. For example, "1400000000" becomes 1400000000000 ms. A non-numeric or null
        // value throws here and stops the whole list render. The day is formatted in the device's
        // default time zone, and Locale.ENGLISH keeps the digits ASCII whatever the user's locale.
        Long dv = Long.parseLong(e.datetime) * 1000;
        Date df = new Date(dv);
        String vv = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(df);
        textViewDate.setText(vv);

        TextView textViewTitle = new TextView(this);
        textViewTitle.setText(e.event_name);
        textViewTitle.setSingleLine(true);
        textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.setMargins(dp10, 0, 0, 0);
        textViewTitle.setLayoutParams(params3);

        firstRow.addView(textViewNumber);
        firstRow.addView(textViewDate);
        firstRow.addView(textViewTitle);

        rl.addView(firstRow);


        LinearLayout secondRow = new LinearLayout(this);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView textViewDistance = new TextView(this);

        textViewDistance.setTextColor(Color.parseColor("#ffffff"));
        textViewDistance.setText(Utils.formatDistance(e.distance));
        secondRow.addView(textViewDistance);

        // Planned events have no result yet, so only the distance is shown, without duration or
        // speed.
        if (!e.futureEvent) {

            TextView textViewDuration = new TextView(this);
            textViewDuration.setText(Utils.formatDuration(e.duration));
            textViewDuration.setTextColor(Color.parseColor("#ffffff"));

            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params4.setMargins(dp10, 0, 0, 0);
            textViewDuration.setLayoutParams(params4);


            TextView textViewSpeed = new TextView(this);
            // Speed is derived from the same distance and duration pair used for picking the best
            // entry.
            String speedOrPace = Utils.formatVelocity(Utils.getAvarageSpeed(e.distance, e.duration), this);

            textViewSpeed.setText(speedOrPace);

            textViewSpeed.setTextColor(Color.parseColor("#ffffff"));
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params5.setMargins(dp10, 0, 0, 0);
            textViewSpeed.setLayoutParams(params5);


            secondRow.addView(textViewDuration);
            secondRow.addView(textViewSpeed);
        }

        rl.addView(secondRow);


        return rl;
    }

    /**
     * "Connecting" counts as online, so ads may be requested before the link is fully up. A null
     * active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from the search screen is handled. Any other result, or a cancelled
        // one, leaves the screen unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // An OK result is expected to carry a "result" extra. Only the value "sync"
                // triggers a reload.
                if (data.getStringExtra("result").equals("sync")) {
                    Log.e("Events", "Sync as result");
                    loadEvents();

                    // A full sync starts only if the dashboard instance is alive, auto sync is not
                    // turned off (value 0), and SyncAPI.status is 0. SyncAPI is given the
                    // dashboard, not this activity, as its context.
                    if (DashboardActivity.instance != null && DataS.autoSyncOff == 0 && SyncAPI.status == 0) {
                        SyncAPI sAPI = new SyncAPI(DashboardActivity.instance);
                        sAPI.synchronize();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so other code does not reach a destroyed activity.
        instance = null;
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it, matching the
        // activity's lifecycle order.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }


    }


    // Declines a planned event on the server and removes it locally
    class DeclineEventTask extends AsyncTask<Long, Void, JSONObject> {
        Long event_id;

        @Override
        protected JSONObject doInBackground(Long... params) {
            JSONObject rs = null;
            // Only the first id is used, and it is kept on the task so onPostExecute can delete
            // the matching local row.
            this.event_id = params[0];
            try {
                // Uses the credentials read in onCreate. They are null when no authentication data
                // was stored.
                RunlogCommunicator r = new RunlogCommunicator(username, password, null);
                rs = r.declineEvent(this.event_id);
            } catch (Exception e) {
                Log.e("Errior", String.valueOf(e.getMessage()));
                // couldn't connect etc
            }
            // Returns null when the request threw, which onPostExecute reports as a communication
            // error.
            return rs;
        }

        @Override
        protected void onPostExecute(JSONObject rs) {

            // status stays null if rs is null or lacks an integer "status". That falls through to
            // the generic error branch.
            Integer status = null;

            try {
                status = rs.getInt("status");
            } catch (Exception e) {

            }

            // Status 1 deletes the event locally and redraws the lists. Status 0 is reported as a
            // password error. Anything else is reported as a communication failure.
            if (status != null && status == 1) {
                dataLayer.deleteEventByEventId(this.event_id);
                loadEvents();

            } else if (status != null && status == 0) {
                Utils.showAlert(EventsActivity.this, getApplicationContext().getResources().getString(R.string.authPasswordError));
            } else {
                // something is wrong
                Utils.showAlert(EventsActivity.this, getApplicationContext().getResources().getString(R.string.authCommunicationError));
            }

            if (progDialog != null) {
                progDialog.dismiss();
            }
        }
    }


}
