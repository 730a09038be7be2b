/*
 * Runs event, plan, notice and upload flows end to end against the local web service held by
 * WebServiceRule, with Geocoder replaced by Places. Each test seeds the server through web.post
 * and local data through DataLayer, then drives the screens with clicks. waitFor polls until
 * background requests settle, most often until SyncAPI.status is back to 0. giveResult passes
 * results between screens, and sync() reads the account's server state so a test can check what
 * the app sent. resetStatics clears the static screen instances and flags after each test.
 */
package com.bralaza.runlogcom;

import static com.bralaza.runlogcom.WebServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaza.runlogcom.activities.NotificationsActivity;
import com.bralaza.runlogcom.activities.PlanOnlineActivity;
import com.bralaza.runlogcom.activities.PlansActivity;
import com.bralaza.runlogcom.libs.MessagesListenerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every Geocoder lookup in these tests goes to Places instead of the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineEventsPlansTest.Places.class)
public class OnlineEventsPlansTest {
    /**
     * web.post calls the service directly as another client, alongside the app's own requests.
     */
    @Rule
    public WebServiceRule web = new WebServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final DataLayer dataLayer = new DataLayer(context);

    @After
    public void resetStatics() {
        DashboardActivity.instance = null;
        EventsActivity.instance = null;
        PlansActivity.instance = null;
        WorkoutsActivity.instance = null;
        WorkoutDetailsActivity.instance = null;
        DataS.upgradedToEvents = DataS.friendsCount = DataS.unit = 0;
    }

    /** The address lookups: only Krakow is known. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Any other name gets an empty list, which is how a search for Atlantis ends in the
            // not-found message.
            return name.equals("Krakow") ? krakow() : new ArrayList<Address>();
        }

        /** Back from a point, the town is known but not its country. */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> l = krakow();
            // krakow() builds a new Address on each call, so clearing the code here leaves forward
            // lookups with theirs.
            l.get(0).setCountryCode(null);
            return l;
        }

        /**
         * Its point, 50.06 and 19.94, is the one the past event below is created at.
         */
        static List<Address> krakow() {
            Address a = new Address(Locale.ENGLISH);
            a.setLatitude(50.06);
            a.setLongitude(19.94);
            a.setLocality("Krakow");
            a.setCountryCode("PL");
            List<Address> l = new ArrayList<Address>();
            l.add(a);
            return l;
        }
    }

    @Test
    public void pastEventIsCreatedForTheRunAndTheFastestResultIsMarked() throws Exception {
        web.account("anna", "secret");
        // Anna creates a 10 km event at the Krakow point; its id links the upload below to it.
        long spring = new JSONObject(web.post("/mobile/create_event", "u", "anna", "p", "secret", "name", "Spring 10k", "date", "2024-04-14",
            "distance", "10000", "sport_id", "0", "lat", "50.06", "lng", "19.94")).getLong("event_id");
        // A 10 km result of 3300000 ms, 55 minutes, uploaded from another device against the
        // event.
        web.post("/track_upload", "u", "anna", "p", "secret", "t", "UTC", "workout", "{\"id\":7,\"date\":\"2024-04-14 09:00\",\"type\":0,"
            + "\"device_name\":\"other\",\"distance\":10000,\"duration\":3300000,\"external_id\":0,\"event_id\":" + spring + ",\"laps\":[]}");
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Today's local run at noon covers 10 km in 3000000 ms, 50 minutes, which is faster than
        // the upload.
        long run = dataLayer.addActivity(noon.getTimeInMillis(), 3000000, 10000f, 0);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard starts a sync. Two local workouts mean the uploaded one has come down, and
        // a status of 0 means the sync is over.
        waitFor(() -> dataLayer.getWorkouts(0, 0, false).size() == 2 && SyncAPI.status == 0);

        dashboard.findViewById(R.id.eventsLayout).performClick();
        EventsActivity events = next(dashboard, EventsActivity.class);
        LinearLayout tenKm = events.findViewById(R.id.tenKMLayout);
        assertEquals(1, tenKm.getChildCount());
        // So far only the uploaded result sits under 10 km.
        assertEquals("1", text(events, R.id.allEvents));

        events.findViewById(R.id.searchNewB).performClick();
        EventSearchActivity search = next(events, EventSearchActivity.class);
        pickDate(search, noon);
        search.findViewById(R.id.distanceSelector).performClick();
        // Takes item 7 of the distance list, then types 10 into the distance field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        ((EditText) search.findViewById(R.id.editTextDistance)).setText("10");
        // a place that can't be found ends its lookup with a message
        ((EditText) search.findViewById(R.id.name)).setText("Atlantis");
        // The not-found message comes only after the typed name's lookup has run, so the test
        // polls for it.
        waitFor(() -> search.getString(R.string.notfound).equals(alert()));
        ((EditText) search.findViewById(R.id.name)).setText("Krakow");
        // The progress view being gone means the Krakow lookup has ended.
        waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        search.findViewById(R.id.buttonNext).performClick();

        EventSelectActivity select = next(search, EventSelectActivity.class);
        waitFor(() -> select.findViewById(R.id.eventsList).getVisibility() == View.VISIBLE);
        // No event is listed for the chosen day. The one run offered is today's local run; the
        // downloaded one lies on another day.
        assertEquals(0, ((ViewGroup) select.findViewById(R.id.eventsGroup)).getChildCount());
        ViewGroup runs = select.findViewById(R.id.activityRadios);
        assertEquals(1, runs.getChildCount());
        runs.getChildAt(0).performClick();
        select.findViewById(R.id.addNewEventButton).performClick();
        select.findViewById(R.id.buttonNext).performClick();
        // Going on without a name stops at this message.
        assertEquals(select.getString(R.string.enterEventName), alert());
        ((EditText) select.findViewById(R.id.editTextEventName)).setText("City Run");
        select.findViewById(R.id.buttonNext).performClick();
        // Confirms the dialog shown before the event is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(select::isFinishing);
        // Robolectric does not hand a finished activity's result to its caller, so each step is
        // passed on by hand. The search screen finishes once it gets the select screen's result.
        giveResult(search, select);
        assertTrue(search.isFinishing());
        giveResult(events, search);

        // the run is sent with its event, and is the faster of the two 10 km results
        long external = dataLayer.getWorkout(run).external_id;
        // Polls the server until City Run is linked to the local run's server id.
        waitFor(() -> linkedTo("City Run") == external && SyncAPI.status == 0);
        assertEquals(2, tenKm.getChildCount());
        assertEquals("2", text(events, R.id.allEvents));
        // The first row's background differs from the second's, and that difference is how the
        // fastest of the two results is marked.
        assertEquals(0xff091929, ((ColorDrawable) tenKm.getChildAt(0).getBackground()).getColor());
        assertEquals(0xff09293c, ((ColorDrawable) tenKm.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void upcomingEventIsFoundByAPresetDistanceJoinedAndDeclined() throws Exception {
        web.account("anna", "secret");
        // Bob is a second account whose event anna will join.
        web.post("/mobile_signup", "u", "bob", "p", "pw", "e", "bob@example.com");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 7);
        // %tF formats the calendar as year-month-day, the same form the first test's event date
        // uses.
        String date = String.format(Locale.ENGLISH, "%tF", later);
        // A 5 km event a week ahead, close to the Krakow point.
        web.post("/mobile/create_event", "u", "bob", "p", "pw", "name", "Summer 5k", "date", date, "distance", "5000", "sport_id", "0", "lat", "50.05", "lng", "19.95");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> DataS.upgradedToEvents == 1 && SyncAPI.status == 0);
        dashboard.findViewById(R.id.eventsLayout).performClick();
        EventsActivity events = next(dashboard, EventsActivity.class);
        LinearLayout upcoming = events.findViewById(R.id.futureEvents);
        // Nothing is joined yet, so the empty-state view shows.
        assertEquals(View.VISIBLE, events.findViewById(R.id.noUpcomming).getVisibility());

        events.findViewById(R.id.planEvent).performClick();
        EventSearchActivity search = next(events, EventSearchActivity.class);
        pickDate(search, later);
        search.findViewById(R.id.distanceSelector).performClick();
        // Item 6 is a preset distance; only bob's 5000 m event comes back for it below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        ((EditText) search.findViewById(R.id.name)).setText("Krakow");
        waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        search.findViewById(R.id.buttonNext).performClick();

        EventSelectActivity select = next(search, EventSelectActivity.class);
        waitFor(() -> select.findViewById(R.id.eventsList).getVisibility() == View.VISIBLE);
        ViewGroup found = select.findViewById(R.id.eventsGroup);
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();
        // With the event picked, next joins it, and the screen closes once the join is done.
        select.findViewById(R.id.buttonNext).performClick();
        waitFor(select::isFinishing);
        giveResult(search, select);
        giveResult(events, search);
        assertEquals(1, upcoming.getChildCount());
        // The join reaches the server as one future event on the account.
        waitFor(() -> futureEvents().length() == 1 && SyncAPI.status == 0);

        upcoming.getChildAt(0).performClick();
        // Item 0 of the event's dialog declines it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> upcoming.getChildCount() == 0);
        assertEquals(View.VISIBLE, events.findViewById(R.id.noUpcomming).getVisibility());
        // each reload of the list replaces the banner
        assertEquals(1, ((ViewGroup) events.findViewById(R.id.banner)).getChildCount());
        // Declining clears the event both on the server and in the local count.
        assertEquals(0, futureEvents().length());
        assertEquals(0, dataLayer.getFutureEventsCount());
    }

    @Test
    public void milesUsersSearchTenMilesUntilTheyPickAnotherDistance() throws Exception {
        // A unit of 1 makes the search default to miles.
        DataS.unit = 1;
        EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class,
            new Intent(context, EventSearchActivity.class).putExtra("FUTURE", true)).setup().get();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 7);
        pickDate(search, later);
        ((EditText) search.findViewById(R.id.name)).setText("Krakow");
        waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        search.findViewById(R.id.buttonNext).performClick();
        // The default of 10 mi goes on in metres: 10 × 1609.344 = 16093.44, kept as 16093.
        assertEquals("10 mi", text(search, R.id.distanceSelector));
        assertEquals(16093, shadowOf(search).getNextStartedActivity().getLongExtra("distance", 0));
    }

    @Test
    @Config(qualifiers = "pl")
    public void planIsActivatedShownOnTheDashboardAndRemoved() throws Exception {
        web.account("anna", "secret");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> DataS.upgradedToEvents == 1 && SyncAPI.status == 0);
        // The plans entry shows once upgradedToEvents is 1.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.plansLayout).getVisibility());
        dashboard.findViewById(R.id.plansLayout).performClick();
        PlansActivity plans = next(dashboard, PlansActivity.class);
        PlanOnlineActivity plan = openPlan(plans, R.id.wizardItems, 1);
        plan.findViewById(R.id.activateButton).performClick();
        waitFor(plan::isFinishing);
        // Activating the plan stores six upcoming entries locally.
        assertEquals(6, dataLayer.getNextPlanEntries(null, false).size());
        ViewGroup activated = plans.findViewById(R.id.selectedItemsCurrent);
        // The plans list refills on its own once the activation is done.
        waitFor(() -> activated.getChildCount() == 1);

        // A fresh dashboard builds its plan list from the stored entries.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ViewGroup today = (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.planItems)).getChildAt(1);
        assertEquals("Walk and run", ((TextView) today.getChildAt(0)).getText().toString());
        waitFor(() -> SyncAPI.status == 0);

        plan = openPlan(plans, R.id.selectedItemsCurrent, 0);
        plan.findViewById(R.id.removeB).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(plan::isFinishing);
        // Removing the plan clears all local entries, and the plan moves back among the wizard
        // rows.
        assertEquals(0, dataLayer.getNextPlanEntries(null, false).size());
        waitFor(() -> activated.getChildCount() == 0 && ((ViewGroup) plans.findViewById(R.id.wizardItems)).getChildCount() > 0);

        // the service no longer knows the account: the progress closes and the refusal is shown
        PlanOnlineActivity refused = openPlan(plans, R.id.wizardItems, 1);
        // A new service on the same port knows no accounts, so the app's stored login is now
        // refused.
        int port = web.server.port();
        web.server.stop();
        web.server = new stubs.server.WebService(port);
        refused.findViewById(R.id.activateButton).performClick();
        waitFor(() -> refused.getString(R.string.authPasswordError).equals(alert()));
        // No progress dialog may stay open after the refusal.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        // The plan screen is not closed on refusal.
        assertFalse(refused.isFinishing());
        // Clears the shown alerts so the next wait can match only a fresh one from the new plans
        // screen.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(PlansActivity.class).setup();
        waitFor(() -> refused.getString(R.string.authPasswordError).equals(alert()));
    }

    @Test
    public void checkPostsANoticeForANewCommentAndTheListMarksItSeen() throws Exception {
        web.account("anna", "secret");
        long run = dataLayer.addActivity(System.currentTimeMillis() - 3600000, 1800000, 5000f, 0);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // A server id above 0 means the dashboard's sync has uploaded the run.
        waitFor(() -> dataLayer.getWorkout(run).external_id > 0 && SyncAPI.status == 0);
        web.post("/mobile_signup", "u", "bob", "p", "pw", "e", "bob@example.com");
        // Bob comments on anna's run, addressed by its server id.
        web.post("/mobile/add_comment", "u", "bob", "p", "pw", "w", String.valueOf(dataLayer.getWorkout(run).external_id), "type", "activity", "o", "anna", "c", "Nice run");

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast, which starts MessagesListenerService, as the next lines
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessagesListenerService.class.getName(), started.getComponent().getClassName());
        // The test creates and runs the started service by hand, since Robolectric does not run
        // started services itself.
        Robolectric.buildService(MessagesListenerService.class, started).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notices).size() == 1);
        assertEquals(context.getString(R.string.new_comment), shadowOf(shadowOf(notices).getAllNotifications().get(0)).getContentTitle());
        // The new comment is also stored as one unseen notice.
        assertEquals(1, dataLayer.getNoticesCount(0));

        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ViewGroup items = list.findViewById(R.id.items);
        assertEquals(1, items.getChildCount());
        // Opening the list marks the notice seen.
        assertEquals(0, dataLayer.getNoticesCount(0));
        items.getChildAt(0).performClick();
        assertEquals(run, shadowOf(list).getNextStartedActivity().getLongExtra("workout_id", 0));

        // the workout deleted since: the notice stays, without the workout's line
        dataLayer.deleteWorkout(run);
        list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The first item's second child has two lines left once the workout is gone.
        ViewGroup notice = (ViewGroup) ((ViewGroup) ((ViewGroup) list.findViewById(R.id.items)).getChildAt(0)).getChildAt(1);
        assertEquals(2, notice.getChildCount());
    }

    @Test
    public void workoutIsPublishedUpdatedAndDeletedOnline() throws Exception {
        web.account("anna", "secret");
        long run = dataLayer.addActivity(System.currentTimeMillis() - 3600000, 1800000, 5000f, 0);
        Robolectric.buildActivity(WorkoutsActivity.class).setup();
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class,
            new Intent(context, WorkoutDetailsActivity.class).putExtra("workout_id", run)).setup().get();

        // A wrong password makes the upload end in the password error.
        dataLayer.setAuthenticationData("anna", "wrong");
        // Menu item 0 sends the workout online.
        menu(details, 0);
        waitFor(() -> details.getString(R.string.authPasswordError).equals(alert()));
        dataLayer.setAuthenticationData("anna", "secret");
        menu(details, 0);
        waitFor(() -> details.getString(R.string.workoutsUploaded).equals(alert()));
        // The upload gives the local workout its server id.
        long external = dataLayer.getWorkout(run).external_id;
        assertTrue(external > 0);
        assertEquals(details.getString(R.string.lapsOnline), text(details, R.id.textViewStatus));
        // Cleared so the wait below matches the second upload's own message.
        ShadowAlertDialog.reset();
        menu(details, 0);
        waitFor(() -> details.getString(R.string.workoutsUploaded).equals(alert()));
        JSONArray online = sync().getJSONArray("workouts");
        // A second upload of the same workout updates it, so there is still one workout online,
        // with the same id.
        assertEquals(1, online.length());
        assertEquals(external, online.getJSONObject(0).getLong("id"));

        menu(details, 1);
        // Menu item 1 asks for confirmation before deleting a workout that is online.
        assertEquals(details.getString(R.string.lapsCancelDeleteOnline), alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        assertEquals(0, dataLayer.getWorkouts(0, 0, false).size());
        // The server reports the removed id among its deleted workouts.
        assertEquals(external, sync().getJSONArray("deleted").getLong(0));
    }

    private void menu(WorkoutDetailsActivity details, int item) {
        details.findViewById(R.id.imageViewMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Runs the work the menu choice posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlanOnlineActivity openPlan(PlansActivity plans, int list, int row) throws Exception {
        ViewGroup rows = plans.findViewById(list);
        // Rows load in the background, so the test polls for the wanted one; its second child
        // opens the plan.
        waitFor(() -> rows.getChildCount() > row);
        ((ViewGroup) rows.getChildAt(row)).getChildAt(1).performClick();
        PlanOnlineActivity plan = next(plans, PlanOnlineActivity.class);
        // The buttons showing means the plan's details have loaded.
        waitFor(() -> plan.findViewById(R.id.buttonsLayout2).getVisibility() == View.VISIBLE);
        return plan;
    }

    private JSONObject sync() throws Exception {
        // The account's server state as anna sees it, holding workouts, deleted, event_workouts
        // and future_events.
        return new JSONObject(web.post("/mobile_workouts_sync", "u", "anna", "p", "secret"));
    }

    /** The server id of the workout linked to the event, or 0. */
    private long linkedTo(String event) throws Exception {
        JSONArray linked = sync().getJSONArray("event_workouts");
        for (int i = 0; i < linked.length(); i++)
            if (linked.getJSONObject(i).getString("title").equals(event))
                return linked.getJSONObject(i).getLong("workout_id");
        return 0;
    }

    private JSONArray futureEvents() throws Exception {
        return sync().getJSONArray("future_events");
    }

    private static void pickDate(Activity screen, Calendar day) {
        screen.findViewById(R.id.myDatePickerButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month is 0-based, which is what updateDate expects.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished screen's result to the one that started it. */
    private static void giveResult(Activity caller, Activity finished) {
        // Robolectric doesn't deliver results between activities built separately, so the finished
        // one's result code and data are handed over here.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
