/*
 * Runs the sign-up, sign-in, dashboard sync and privacy screens under Robolectric against the
 * service that WebServiceRule provides. Each test drives a screen, waits with waitFor for its
 * background work and then checks the app's local data and what the service itself answers to
 * direct posts. Static screen and DataS fields are cleared after each test so one test's state
 * does not reach the next.
 */
package com.bralaza.runlogcom;

import static com.bralaza.runlogcom.WebServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bralaza.runlogcom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAndSyncTest {
    @Rule
    public WebServiceRule web = new WebServiceRule();

    /**
     * Same application and database as the screens, so the tests read what they stored.
     */
    private final DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());

    @After
    public void resetStatics() {
        // Static fields outlive a test in the same JVM; these would point at finished screens.
        DashboardActivity.instance = null;
        PreferencesActivity.instance = null;
        DataS.upgradedToEvents = DataS.friendsCount = 0;
    }

    @Test
    public void signUpCreatesTheAccountAndATakenNameIsRefused() throws Exception {
        // The fields are filled after setup, so the screen's views already exist.
        SigninActivity signin = fill(SigninActivity.class, "anna", "secret");
        ((EditText) signin.findViewById(R.id.editTextEmail)).setText("anna@example.com");
        signin.findViewById(R.id.buttonCreate).performClick();
        // Sign-up runs in the background; the screen finishing marks success.
        waitFor(signin::isFinishing);
        assertEquals(Arrays.asList("anna", "secret"), dataLayer.getAuthenticationData());
        // Logging in directly proves the account exists on the service, not only locally.
        assertEquals(1, new JSONObject(web.post("/mobile_auth", "u", "anna", "p", "secret")).getInt("status"));

        // Same username, new email: the service refuses the name and the screen stays open.
        SigninActivity again = fill(SigninActivity.class, "anna", "other");
        ((EditText) again.findViewById(R.id.editTextEmail)).setText("other@example.com");
        again.findViewById(R.id.buttonCreate).performClick();
        waitFor(() -> alert() != null);
        assertEquals(again.getString(R.string.signinUserExists), alert());
        assertFalse(again.isFinishing());
    }

    @Test
    public void signInKeepsOnlyAPasswordTheServiceAccepts() throws Exception {
        // The account is made on the service directly, so only the sign-in screen is being tested.
        web.post("/mobile_signup", "u", "anna", "p", "secret", "e", "anna@example.com");
        AuthenticationActivity auth = fill(AuthenticationActivity.class, "anna", "wrong");
        auth.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> alert() != null);
        assertEquals(auth.getString(R.string.authPasswordError), alert());
        // A refused password leaves both stored values empty.
        assertEquals(Arrays.asList("", ""), dataLayer.getAuthenticationData());

        ((EditText) auth.findViewById(R.id.editTextPassword)).setText("secret");
        auth.findViewById(R.id.buttonSave).performClick();
        waitFor(auth::isFinishing);
        assertEquals(Arrays.asList("anna", "secret"), dataLayer.getAuthenticationData());
    }

    @Test
    public void dashboardSyncSendsTheRunWithItsTrackAndFetchesTheServersWorkout() throws Exception {
        // web.account prepares an account for this test on the service.
        web.account("anna", "secret");
        // recorded on another device
        long otherId = new JSONObject(web.post("/track_upload", "u", "anna", "p", "secret", "t", "UTC", "workout", "{\"id\":7,\"date\":\"2024-05-01 08:00\",\"type\":3,"
            + "\"device_name\":\"other\",\"distance\":20000,\"duration\":3600000,\"external_id\":0,\"laps\":[]}")).getLong("workout_id");
        // TrackFiles writes to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long start = System.currentTimeMillis() - 3600000;
        TrackFiles track = new TrackFiles();
        track.initWorkoutFile();
        track.writePosition(19.94, 50.06, 200, start, 0, 0);
        track.writePosition(19.95, 50.07, 210, start + 600000, 1500, 2.5f);
        // The workout is stored locally first; acceptTrackFile then names the track after its id.
        long id = dataLayer.addActivity(start, 1800000, 5000f, 0);
        track.acceptTrackFile(id);
        // The local file's text is kept to compare with what the service returns.
        String points = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "workout-tracker.example/track_" + id + ".rlg").toPath()));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Done when both workouts are local and SyncAPI reports status 0.
        waitFor(() -> dataLayer.getWorkouts(0, 0, false).size() == 2 && SyncAPI.status == 0);

        WorkoutData run = dataLayer.getWorkout(id);
        // The service must return exactly the uploaded track.
        assertEquals(points, web.post("/mobile_map", "u", "anna", "p", "secret", "w", String.valueOf(run.external_id)));
        // The fetched workout is expected second in the list.
        WorkoutData other = dataLayer.getWorkouts(0, 0, false).get(1);
        assertEquals(otherId, (long) other.external_id);
        assertEquals(3, other.type);
        assertEquals(20000, other.distance);
    }

    @Test
    public void privacyRowSetsItOnTheService() throws Exception {
        web.account("anna", "secret");
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListView list = prefs.findViewById(R.id.listViewPreferences);
        // Row 2 opens the privacy choice, and item 1 of its dialog is picked.
        list.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The local setting changes only after the service call.
        waitFor(() -> "1".equals(dataLayer.getSettingsValue("is_private")));
        assertTrue(new JSONObject(web.post("/mobile_read_banner", "u", "anna", "p", "secret")).getBoolean("is_private"));
    }

    private <T extends Activity> T fill(Class<T> screen, String username, String password) {
        // Built through setup, so the layout is inflated before the fields are filled.
        T activity = Robolectric.buildActivity(screen).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        return activity;
    }
}
