package com.bralaza.runlogcom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the web service stand-in on a free port for each test and points the app at it through
 * its "hostname" setting; post() sends a form to it as the app's WebRunner does, waitFor() waits
 * for the app's background tasks.
 */
public class WebServiceRule extends ExternalResource {
    public stubs.server.WebService server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the server take any free port, so tests never clash over a fixed one; port()
        // gives the one chosen.
        server = new stubs.server.WebService(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the hostname is stored before DataS reads it back on the
        // next line.
        context.getSharedPreferences("DataS", Context.MODE_PRIVATE).edit().putString("hostname", "http://127.0.0.1:" + server.port()).commit();
        DataS.loadFromStorage(context);
    }

    @Override
    protected void after() {
        server.stop();
        // DataS is static and outlives the test, so the hostname is set back here; otherwise the
        // next test would still point at this stopped server.
        DataS.hostname = "http://127.0.0.1:18080";
    }

    /** Posts the fields (name, value, ...), with h made from u and p when u is given; the answer's body. */
    public String post(String path, String... fields) throws Exception {
        JSONObject o = new JSONObject();
        // Fields come in name/value pairs; an odd count throws on the last name.
        for (int i = 0; i < fields.length; i += 2)
            o.put(fields[i], fields[i + 1]);
        if (o.has("u"))
            o.put("h", Utils.getHashUserPasswd(o.getString("u"), o.optString("p")));
        // A one-element array lets the callback hand back the body; if it stays null, waitFor runs
        // until its timeout.
        final String[] body = {null};
        WebRunner runner = new WebRunner();
        runner.setCallback(new WebRunnerCallback() {
            public void onDownloadFinished(String result) { body[0] = result; }
        });
        runner.execute(DataS.hostname + path, o);
        waitFor(() -> body[0] != null);
        return body[0];
    }

    /** Signs the user up on the service and stores the credentials in the app, as after signing in. */
    public void account(String username, String password) throws Exception {
        post("/mobile_signup", "u", username, "p", password, "e", username + "@example.com");
        new DataLayer(RuntimeEnvironment.getApplication()).setAuthenticationData(username, password);
    }

    /** Runs the main looper until the condition holds; AsyncTasks work on real threads meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait is capped at 30 s; running past that fails the test through assertTrue.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The main looper is idled before each check, so queued tasks run even when the
            // condition already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
