/*
 * Drives the app's online screens under Robolectric against the web service behind the
 * WebServiceRule field, checking that each change made in the UI reaches the service and that the
 * screens reload from it. Each test first sets up accounts, invitations, workouts and comments by
 * posting straight to service endpoints. It then clicks through activities, building each newly
 * started one with the next helper, and reads results back from views, from DataLayer and from
 * fresh service replies. Screens publish themselves and their counters through static fields, so
 * resetStatics clears them after every test to keep one test's screens out of the next. Rows built
 * at run time are located by their shown text through find and row rather than by id.
 */
package com.bralaza.runlogcom;

import static com.bralaza.runlogcom.WebServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaza.runlogcom.activities.AllCommentsActivity;
import com.bralaza.runlogcom.activities.OnlineWorkoutActivity;
import com.bralaza.runlogcom.libs.CommentsWidget;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineSocialTest {
    /**
     * A two-point track in the upload's text form: a ":points" header, then one
     * semicolon-separated row per point. The second field of a row is the latitude, so the map
     * test expects 50.07 for the second point.
     */
    private static final String TRACK = ":points\n19.94;50.06;200.0;1000;0.0;0.0\n19.95;50.07;201.0;2000;1000.0;3.0\n";

    /**
     * post takes a path, then alternating field names and values; its string result is parsed here
     * as JSON wherever a reply is checked.
     */
    @Rule
    public WebServiceRule web = new WebServiceRule();

    /**
     * Reads the app's local database directly, so a test can check what a screen stored without
     * going through that screen.
     */
    private final DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());

    @After
    public void resetStatics() {
        // The chained assignment sets both counters to 0.
        DataS.upgradedToEvents = DataS.friendsCount = 0;
        DashboardActivity.instance = null;
        MainActivity.instance = null;
        WorkoutDetailsActivity.instance = null;
        FriendsActivitiesActivity.instance = null;
        CommentsWidget.activeInstance = null;
    }

    /**
     * Adds a shoe, changes it, fails to delete it under a wrong stored password, then deletes it.
     * After each step it checks both the service's list, read through the banner endpoint, and the
     * rows of the list screen.
     */
    @Test
    public void shoesAreToldToTheServiceFirstAndTheListFollows() throws Exception {
        web.account("anna", "secret");
        DashboardActivity dashboard = dashboard();
        dashboard.findViewById(R.id.shoesLayout).performClick();
        // The list is kept as a controller so backTo can walk it through the lifecycle once each
        // form has closed.
        ActivityController<ShoesActivity> shown = Robolectric.buildActivity(ShoesActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        ShoesActivity list = shown.get();

        // created as a bike
        list.findViewById(R.id.buttonCreate).performClick();
        ShoesFormActivity form = next(list, ShoesFormActivity.class);
        ((EditText) form.findViewById(R.id.brand)).setText("Road");
        form.findViewById(R.id.buttonChange).performClick();
        // Picking item 1 in the type dialog is what yields type 1 in the service's record below;
        // item 2 gives type 2 in the next step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        form.findViewById(R.id.buttonSave).performClick();
        backTo(shown, form);
        // shoes() asks the service, so this proves the save was sent and not only stored on the
        // phone.
        JSONObject shoe = shoes().getJSONObject(0);
        assertEquals("Road", shoe.getString("name"));
        assertEquals(1, shoe.getInt("type"));
        assertEquals(1, ((LinearLayout) list.findViewById(R.id.shoes)).getChildCount());
        assertTrue(find(list.findViewById(R.id.shoes), "Road") != null);

        // renamed, made skates and hidden
        ((ViewGroup) list.findViewById(R.id.shoes)).getChildAt(0).performClick();
        form = next(list, ShoesFormActivity.class);
        ((EditText) form.findViewById(R.id.brand)).setText("Skates");
        form.findViewById(R.id.buttonChange).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((CheckBox) form.findViewById(R.id.chkHidden)).setChecked(true);
        form.findViewById(R.id.buttonSave).performClick();
        backTo(shown, form);
        shoe = shoes().getJSONObject(0);
        assertEquals("Skates", shoe.getString("name"));
        assertEquals(2, shoe.getInt("type"));
        assertEquals(1, shoe.getInt("hidden"));
        // The local row is looked up by the id the service reported, so the phone keeps its copy
        // under that id.
        EquipmentData local = dataLayer.getEquipmentById(shoe.getLong("id"));
        assertEquals("Skates", local.name);
        assertEquals(1, (int) local.hidden);
        assertTrue(find(list.findViewById(R.id.shoes), "Skates") != null);

        // a refused password changes nothing here
        dataLayer.setAuthenticationData("anna", "wrong");
        ((ViewGroup) list.findViewById(R.id.shoes)).getChildAt(0).performClick();
        form = next(list, ShoesFormActivity.class);
        form.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal arrives after a network round trip, so the test waits for the alert before
        // reading its text.
        waitFor(() -> alert() != null);
        assertEquals(form.getString(R.string.authPasswordError), alert());
        // Neither side lost the shoe: one on the service and one locally.
        assertEquals(1, shoes().length());
        assertEquals(1, dataLayer.getEquipment(false, null).size());

        // deleted
        dataLayer.setAuthenticationData("anna", "secret");
        ((ViewGroup) list.findViewById(R.id.shoes)).getChildAt(0).performClick();
        form = next(list, ShoesFormActivity.class);
        form.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backTo(shown, form);
        assertEquals(0, shoes().length());
        assertEquals(0, ((LinearLayout) list.findViewById(R.id.shoes)).getChildCount());
    }

    /**
     * Two accounts each invite the signed-in one; one invitation is accepted, the other declined,
     * and the accepted friend is then removed. Eleven workouts are uploaded for the first inviter
     * so the feed's paging can be checked: one page of ten, then one more.
     */
    @Test
    public void invitationsAreAcceptedOrDeclinedAndAFriendRemoved() throws Exception {
        web.account("anna", "secret");
        for (String user : new String[] {"bob", "carol"}) {
            signup(user);
            web.post("/mobile/send_invitation", "u", user, "p", "secret", "inv_to", "anna");
        }
        // Eleven is one more than a page, so showMore appears once and hides after the second
        // page.
        for (int day = 1; day <= 11; day++)
            upload("bob", day, "");
        // The invitation count is read through MainActivity.instance, so a MainActivity must exist
        // before the dashboard runs.
        Robolectric.buildActivity(MainActivity.class).setup();
        DashboardActivity dashboard = dashboard();
        // load() re-reads the counters that the start-up sync stored.
        dashboard.load(); // its counters as after the sync
        assertEquals(2, MainActivity.instance.invitationsCount);
        dashboard.findViewById(R.id.friendsLayout).performClick();
        FriendsActivitiesActivity friends = next(dashboard, FriendsActivitiesActivity.class);
        LinearLayout invitations = friends.findViewById(R.id.invitations);
        LinearLayout feed = friends.findViewById(R.id.activitiesContainer);
        LinearLayout list = friends.findViewById(R.id.friendsListItems);
        View showMore = friends.findViewById(R.id.showMore);
        // The tab menu turns visible once the first load is done, so the lists below are filled by
        // then.
        waitFor(() -> friends.findViewById(R.id.tabMenu).getVisibility() == View.VISIBLE);
        assertEquals(2, invitations.getChildCount());
        assertEquals(0, feed.getChildCount());

        // bob accepted: his workouts come in pages of ten
        row(invitations, "bob").getChildAt(0).performClick();
        waitFor(() -> feed.getChildCount() == 10);
        assertEquals(View.VISIBLE, showMore.getVisibility());
        showMore.performClick();
        waitFor(() -> feed.getChildCount() == 11);
        assertEquals(View.GONE, showMore.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals(1, MainActivity.instance.invitationsCount);

        // carol declined: the lists reload as after an accept
        row(invitations, "carol").getChildAt(1).performClick();
        waitFor(() -> feed.getChildCount() == 10);
        assertEquals(0, invitations.getChildCount());
        assertEquals(1, list.getChildCount());
        assertEquals(0, banner("anna").getJSONArray("invitations").length());
        assertEquals(0, MainActivity.instance.invitationsCount);
        assertEquals(0, dataLayer.getInvitationsCount());

        // bob removed
        row(list, "bob").getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> friends.findViewById(R.id.noFriendsFoundMsg).getVisibility() == View.VISIBLE);
        assertEquals(0, feed.getChildCount());
        assertEquals(0, list.getChildCount());
        // The removal holds on both sides: the removed account's own friend list on the service is
        // empty too.
        assertEquals(0, new JSONObject(web.post("/mobile/friends_activities", "u", "bob", "p", "secret", "pn", "0")).getJSONArray("friends").length());
    }

    /**
     * A name search needs at least three characters and ignores case. An account already invited
     * appears without a click action, and clicking another sends an invitation that the service
     * records. The contacts tab then finds an account through a contact's e-mail address.
     */
    @Test
    public void aUserFoundByNameIsInvited() throws Exception {
        web.account("anna", "secret");
        signup("erin");
        signup("sheri");
        web.post("/mobile/send_invitation", "u", "anna", "p", "secret", "inv_to", "sheri");
        FriendsActivitiesActivity friends = Robolectric.buildActivity(FriendsActivitiesActivity.class).setup().get();
        waitFor(() -> friends.findViewById(R.id.tabMenu).getVisibility() == View.VISIBLE);
        friends.findViewById(R.id.addFriend).performClick();
        AddFriendActivity add = next(friends, AddFriendActivity.class);
        add.findViewById(R.id.byUsername).performClick();

        ((EditText) add.findViewById(R.id.usernameE)).setText("er");
        add.findViewById(R.id.searchUserButton).performClick();
        // Two characters are refused with this alert before any search runs.
        assertEquals("Enter minimum 3 characters.", alert());
        ((EditText) add.findViewById(R.id.usernameE)).setText("ERI");
        // "ERI" matches both accounts created above, since each name contains those three letters
        // in some case, which is why two rows are expected.
        add.findViewById(R.id.searchUserButton).performClick();
        LinearLayout found = add.findViewById(R.id.items);
        waitFor(() -> found.getChildCount() == 2);
        // The account invited by the post above is shown but offers no click.
        assertFalse(row(found, "sheri").getChildAt(0).hasOnClickListeners());

        row(found, "erin").getChildAt(0).performClick();
        // The friends screen's sentInvitations set updates once the service has accepted the
        // invitation.
        waitFor(() -> friends.sentInvitations.contains("erin"));
        String sent = new JSONObject(web.post("/mobile/friends_activities", "u", "anna", "p", "secret", "pn", "0")).getString("sent_invitations");
        assertTrue(sent.contains("\"erin\"") && sent.contains("\"sheri\""));

        // and from the address book: the contact's e-mail finds erin
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        friends.findViewById(R.id.addFriend).performClick();
        AddFriendActivity byContacts = next(friends, AddFriendActivity.class);
        byContacts.findViewById(R.id.byContacts).performClick();
        // Runs main-thread work queued for up to one second before the contact rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        LinearLayout fromContacts = byContacts.findViewById(R.id.items);
        waitFor(() -> fromContacts.getChildCount() == 1);
        assertTrue(row(fromContacts, "erin") != null);
    }

    /** The phone's contacts: one person with an e-mail. */
    public static class AddressBook extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries whose path starts with /data/emails get one row with a display_name and a
            // data1 column holding the e-mail address; every other query gets one row with _id 1.
            boolean emails = uri.getPath().startsWith("/data/emails");
            MatrixCursor c = new MatrixCursor(emails ? new String[] {"display_name", "data1"} : new String[] {"_id"});
            c.addRow(emails ? new Object[] {"Erin", "erin@example.com"} : new Object[] {1});
            return c;
        }
        /**
         * Writes and type lookups do nothing; the provider only answers queries.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A friend's uploaded workout opens by its service id, its card's map icon opens a map with
     * both TRACK points, and an id the service has no workout for shows the not-found view.
     */
    @Test
    public void aFriendsWorkoutOpensWithItsMap() throws Exception {
        // Robolectric reports external storage as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web.account("anna", "secret");
        signup("bob");
        web.post("/mobile/send_invitation", "u", "bob", "p", "secret", "inv_to", "anna");
        // Inviting and accepting through the service makes the two accounts friends before any
        // screen opens.
        web.post("/mobile/accept_invitation", "u", "anna", "p", "secret", "inv_from", "bob");
        // The workout id returned by the upload is handed to the screen as its external_id extra.
        long workout = upload("bob", 1, TRACK);
        OnlineWorkoutActivity online = Robolectric.buildActivity(OnlineWorkoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineWorkoutActivity.class).putExtra("external_id", workout)).setup().get();
        LinearLayout shown = online.findViewById(R.id.activity);
        waitFor(() -> shown.getChildCount() == 1);
        assertTrue(find(shown, "bob") != null);

        // the map icon sits first in the card's header
        ((ViewGroup) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        WorkoutMapActivity map = next(online, WorkoutMapActivity.class);
        // Both TRACK rows became map points, the second at latitude 50.07.
        assertEquals(2, map.pLine.getPoints().size());
        assertEquals(50.07, map.pLine.getPoints().get(1).latitude, 1e-9);

        OnlineWorkoutActivity gone = Robolectric.buildActivity(OnlineWorkoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineWorkoutActivity.class).putExtra("external_id", 999L)).setup().get();
        waitFor(() -> gone.findViewById(R.id.activityNotFound).getVisibility() == View.VISIBLE);
    }

    /**
     * Three comments are posted by another account on the signed-in user's workout. The details
     * screen shows the latest three, adds a fourth, and the all-comments screen first fails on the
     * network, then reloads and adds a fifth that the details screen also shows.
     */
    @Test
    public void commentsAreAddedFromTheDetailsAndAllReloadAfterANetworkError() throws Exception {
        web.account("anna", "secret");
        signup("bob");
        long workout = upload("anna", 1, "");
        for (int i = 1; i <= 3; i++)
            web.post("/mobile/add_comment", "u", "bob", "p", "secret", "w", String.valueOf(workout), "type", "activity", "o", "anna", "c", "Nice " + i);
        // Waits for the start-up sync, which brings the uploaded workout into the local database
        // so getWorkouts can find it here.
        dashboard();
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WorkoutDetailsActivity.class).putExtra("workout_id", dataLayer.getWorkouts(0, 0, false).get(0).id)).setup().get();
        LinearLayout comments = details.findViewById(R.id.commentsLayout);
        waitFor(() -> find(comments, "Nice 3") != null);
        // The link reads as a count of hidden comments plus this suffix. With three comments all
        // are shown, so the "0" link is gone; after "Thanks" there are four, "Nice 1" drops out
        // and "1" appears; after "See you" there are five and "2" appears.
        String more = " " + details.getString(R.string._more) + "...";
        assertEquals(View.GONE, find(comments, "0" + more).getVisibility());

        find(comments, details.getString(R.string.add_comment)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.commentFormField)).setText("Thanks");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(comments, "Thanks") != null);
        assertFalse(dialog.isShowing());
        assertTrue(find(comments, "Nice 1") == null);
        assertEquals(4, new JSONObject(web.post("/mobile/read_comments", "u", "anna", "p", "secret", "w", String.valueOf(workout))).getInt("comments_count"));

        // all comments, first without the network
        String host = DataS.hostname;
        // Port 1 on the loopback address is used here to make the requests fail; the real host is
        // put back before the reload.
        DataS.hostname = "http://127.0.0.1:1";
        find(comments, "1" + more).performClick();
        AllCommentsActivity all = next(details, AllCommentsActivity.class);
        waitFor(() -> all.findViewById(R.id.reloadB).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, all.findViewById(R.id.alertNetworkError).getVisibility());
        DataS.hostname = host;
        all.findViewById(R.id.reloadB).performClick();
        LinearLayout items = all.findViewById(R.id.items);
        waitFor(() -> find(items, "Nice 1") != null);
        assertTrue(find(items, "Thanks") != null);
        assertEquals(View.GONE, all.findViewById(R.id.alertNetworkError).getVisibility());

        // one added here shows on the details too
        find(items, details.getString(R.string.add_comment)).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.commentFormField)).setText("See you");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One add updates both screens, which the test checks in a single wait.
        waitFor(() -> find(items, "See you") != null && find(comments, "See you") != null);
        assertTrue(find(items, "Nice 1") != null);
        assertTrue(find(comments, "2" + more) != null);
    }

    /**
     * Waits until from has started another activity, takes that intent off the queue, checks that
     * it targets screen and builds screen from it through setup. Taking the intent off means a
     * later call sees only newer starts.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The dashboard after its start-up sync. */
    private DashboardActivity dashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The sync counts as done once last_comment_check has been written and SyncAPI.status is
        // back at 0.
        waitFor(() -> !dataLayer.getSettingsValue("last_comment_check").equals("") && SyncAPI.status == 0);
        return dashboard;
    }

    /** The form closes itself, and the list below it shows again. */
    private static void backTo(ActivityController<ShoesActivity> list, Activity form) throws Exception {
        // The form finishes itself after a save or delete and starts no other screen. Cycling the
        // list through pause, stop, restart, start and resume then runs what the list does on
        // returning to the front, before any assertions read its rows.
        waitFor(form::isFinishing);
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        list.pause().stop().restart().start().resume();
    }

    private JSONArray shoes() throws Exception {
        // The banner reply carries the account's shoes as a JSON array.
        return banner("anna").getJSONArray("shoes");
    }

    private void signup(String user) throws Exception {
        // Creates an account with the same password the other helpers post, and an e-mail address
        // built from the name.
        web.post("/mobile_signup", "u", user, "p", "secret", "e", user + "@example.com");
    }

    /** A workout of the user sent as from another device; its id on the service. */
    private long upload(String user, int day, String track) throws Exception {
        // The workout JSON uses day as its id and to set its start day, so each day makes a
        // distinct workout. The reply's workout_id is the service's id for it.
        return new JSONObject(web.post("/track_upload", "u", user, "p", "secret", "t", "UTC", "track", track, "workout", "{\"id\":" + day
                + ",\"date\":\"2024-05-" + (10 + day) + " 08:00\",\"type\":0,\"device_name\":\"other\",\"distance\":5000,\"duration\":1800000,\"external_id\":0,\"laps\":[]}")).getLong("workout_id");
    }

    private JSONObject banner(String user) throws Exception {
        return new JSONObject(web.post("/mobile_read_banner", "u", user, "p", "secret"));
    }

    /** The row (the parent of the name) showing the name. */
    private static ViewGroup row(View root, String name) {
        // Throws a NullPointerException if no view shows the name, since find then returns null.
        return (ViewGroup) find(root, name).getParent();
    }

    /** The first view under root showing the text, or null. */
    private static View find(View root, String text) {
        // A depth-first search that checks a view before its children and needs the whole text to
        // match exactly, so it returns the first match in layout order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
