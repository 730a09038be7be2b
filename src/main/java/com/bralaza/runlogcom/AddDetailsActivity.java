/*
 * Screen shown when a workout ends. It loads the workout named by the "workout_id" intent extra
 * and shows its duration, distance, pace and speed. For signed-in users it also offers equipment
 * and, through a background POST, a list of matching events. Saving notifies wear, may remember
 * the equipment as the sport's default, and stores equipment, description and event. It then
 * starts a sync when auto-sync is on, or an upload when the user ticked the upload box. Delete
 * asks for confirmation, the back key is ignored, and both paths end by launching MainActivity.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddDetailsActivity extends Activity {

    /**
     * Read from the intent extras in onCreate, so the activity must be started with a "workout_id"
     * long extra.
     */
    long workout_id;
    DataLayer dataLayer;
    /**
     * Starts as an empty EventData, meaning "no event". Radio clicks replace it, and the save
     * button writes whatever it holds at that moment.
     */
    EventData eventData = new EventData();
    private RadioButton noneEventButton;
    private RadioGroup  eventButtons;
    private RelativeLayout eventLayout;

    private boolean authenticated = false;
    /**
     * Id of the chosen equipment, where 0 means none is selected.
     */
    private long shoes=0;
    WorkoutData workoutData=null;


    /**
     * Set only when stored authentication data has a non-empty username. They gate the post-save
     * sync and are sent with the event request.
     */
    private String username = null;
    private String password = null;
    EditText description;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Disables the entry animation for this screen.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        workout_id = extras.getLong("workout_id");
        dataLayer = new DataLayer(getBaseContext());
        setContentView(R.layout.activity_add_details);


        ArrayList<String> authData = dataLayer.getAuthenticationData();
        if (!authData.get(0).equals("")) {
            authenticated = true;
            username = authData.get(0);
            password = authData.get(1);
        }


        eventButtons = (RadioGroup) findViewById(R.id.events);
        eventLayout = (RelativeLayout) findViewById(R.id.layoutEvent);
        // The event section stays hidden until WorkoutOptionsTask returns at least one event.
        eventLayout.setVisibility(View.GONE);

        LinearLayout shoesBlock = (LinearLayout) findViewById(R.id.shoesBlock);
        final CheckBox chkShoesRemember = (CheckBox) findViewById(R.id.chkRememeber);
        // The "remember" box appears only after the user picks from the equipment dialog.
        chkShoesRemember.setVisibility(View.GONE);

        final CheckBox chkUpload = (CheckBox) findViewById(R.id.chkUpload);

        if (!authenticated) {
            shoesBlock.setVisibility(View.GONE);
            chkUpload.setVisibility(View.GONE);
        } else {
            shoesBlock.setVisibility(View.VISIBLE);
            // autoSyncOff of 0 means saving already triggers a sync, so the manual upload box is
            // hidden.
            if (DataS.autoSyncOff == 0) {
                chkUpload.setVisibility(View.GONE);
            } else {
                chkUpload.setVisibility(View.VISIBLE);
            }

        }


        // Every summary field and the later requests read from this record, so it must exist for
        // workout_id.
        workoutData = dataLayer.getWorkout(workout_id);

        TextView tvDistance = (TextView) findViewById(R.id.distance);
        TextView tvDuration = (TextView) findViewById(R.id.duration);
        TextView tvPace = (TextView) findViewById(R.id.pace);
        TextView tvSpeed = (TextView) findViewById(R.id.speed);


        //addins the data to the views
        tvDuration.setText(Utils.formatDuration(workoutData.duration));
        tvDistance.setText(Utils.formatDistance(workoutData.distance));
        // Pace and speed both come from the same average speed, derived from the stored distance
        // and duration.
        tvPace.setText(Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(workoutData.distance, workoutData.duration), getBaseContext()));
        tvSpeed.setText(Utils.formatSpeed(Utils.getAvarageSpeed(workoutData.distance, workoutData.duration), getBaseContext()));

        Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        Button button = (Button) findViewById(R.id.button1);


        // On API levels below 17 the checkboxes get extra left padding of 40 scaled units plus 5
        // pixels; at density 2.0 that is (int)(80 + 5) = 85 px.
        if (Build.VERSION.SDK_INT < 17) {
            float wscale = getResources().getDisplayMetrics().density;
            chkUpload.setPadding((int) (40 * wscale + 5), 0, 0, 0);
            chkShoesRemember.setPadding((int) (40 * wscale + 5), 0, 0, 0);
        }

        description = (EditText) findViewById(R.id.editTextDescription);
        final AddDetailsActivity activity = this;

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                WearSettingsUpdater wsu = new WearSettingsUpdater();
                // Wear is told about the finished run before the details are written.
                wsu.runningActivityFinished(AddDetailsActivity.this, workoutData.distance, workoutData.duration, workoutData.type);


                // Stores the current selection, possibly 0, as the default equipment for this
                // sport type.
                if (chkShoesRemember.isChecked() == true) {
                    DataS.saveDefaultEquipment(AddDetailsActivity.this,workoutData.type, shoes );
                }


                // Details are persisted before syncing or uploading, so both work from the updated
                // record.
                dataLayer.updateDetailsActivity(workout_id, shoes, description.getText().toString(), eventData);


                if (DataS.autoSyncOff == 0) {
                    closeActivity();

                    // A sync starts only when the dashboard instance exists, both credentials are
                    // non-empty and SyncAPI.status is 0.
                    if ( (DashboardActivity.instance != null) && (username != null) && (password != null) && (!username.equals("")) && (!password.equals("")) )  {
                        if (SyncAPI.status == 0) {
                            SyncAPI sAPI = new SyncAPI(DashboardActivity.instance);
                            sAPI.synchronize();
                        }
                    }

                } else  {

                    if (chkUpload.isChecked()) {
                        // Re-reads the workout so the uploaded copy includes the details just
                        // saved.
                        WorkoutData w = dataLayer.getWorkout(workout_id);
                        WorkoutSenderTask task = new WorkoutSenderTask(activity, activity, null);
                        task.execute(w);
                    } else {
                        // Without an upload the screen returns to the main activity at once.
                        closeActivity();
                    }
                }
            }
        });


        // The confirmation builder is made once and shown again on each delete tap.
        final AlertDialog.Builder builder = createCancelAlertBuilder();
        buttonDelete.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                builder.show();
            }
        });


        final TextView textViewShoes = (TextView) findViewById(R.id.textViewShoes);

        final ArrayList<EquipmentData> ed =  dataLayer.getEquipment(true, workoutData.type);

        // With no equipment for this sport, the equipment block is hidden even for signed-in
        // users.
        if (ed.size() == 0) {
            shoesBlock.setVisibility(View.GONE);
        } else {

            TextView shoesLabel = (TextView) findViewById(R.id.textViewShoesLabel);
            String[] names = DataS.getEquipmentTypeNames(this);

            // Uses the sport's equipment-type name as the label when a mapping exists, and a
            // generic label otherwise.
            Integer type_id = DataS.getEquipmnetTypeBySportId(workoutData.type);
            if (type_id != null) {

                shoesLabel.setText(names[type_id]+":");
            } else {
                shoesLabel.setText(getString(R.string.manuEquipment));
            }

            Button buttonShoes = (Button) findViewById(R.id.buttonShoes);
            buttonShoes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final ArrayList<String> dyn_items = new ArrayList<String>();
                    // The first dialog entry is "not selected", so dialog indexes sit one above
                    // list indexes: which 0 clears the choice and which 2 picks ed.get(1).
                    dyn_items.add(getString(R.string.manuShoesNotSelected));

                    for (EquipmentData e: ed ) {
                        dyn_items.add(e.name);
                    }

                    if (dyn_items.size() > 0) {

                        final String[] items = new String[dyn_items.size()];
                        final String[] choices = dyn_items.toArray(items);


                        AlertDialog.Builder ab = new AlertDialog.Builder(AddDetailsActivity.this);
                        ab.setTitle(getString(R.string.select));
                        ab.setItems(choices, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                if (which > 0) {
                                    EquipmentData e =ed.get(which-1);
                                    shoes = e.id;
                                    textViewShoes.setText(e.name);
                                } else {

                                    shoes = 0;
                                    textViewShoes.setText(getString(R.string.manuShoesNotSelected));
                                }
                                // The remember box is revealed after any choice, including "not
                                // selected".
                                chkShoesRemember.setVisibility(View.VISIBLE);
                            }
                        });
                        ab.show();
                    } else {
                        Utils.showAlert(activity, getString(R.string.manuShoesNotFound));
                    }
                }
            });

            // Preselects the saved default for this sport. If that id is not in the current list,
            // the selection stays at 0.
            long equipmentAutoSelected = DataS.loadDefaultEquipment(this, workoutData.type);
            if  (equipmentAutoSelected != 0) {
                for (EquipmentData e: ed ) {

                    if (e.id == equipmentAutoSelected) {
                        textViewShoes.setText(e.name);
                        shoes = equipmentAutoSelected;
                    }
                }
            }

        }

        // Events are requested only for signed-in users.
        if (authenticated) {
            WorkoutOptionsTask task = new WorkoutOptionsTask();
            task.execute();
        }
    }


    /**
     * Yes deletes the workout and leaves the screen, and No only dismisses the dialog.
     */
    private AlertDialog.Builder createCancelAlertBuilder() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes Button Clicked
                        dataLayer.deleteWorkout(workout_id);
                        closeActivity();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.addMayIDelete)).setPositiveButton(getString(R.string.manuYes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);

        return builder;
    }


    /**
     * Launches MainActivity without a transition animation.
     */
    public void closeActivity()
    {
        Intent myIntent = new Intent(AddDetailsActivity.this, MainActivity.class);
        AddDetailsActivity.this.startActivity(myIntent);
        overridePendingTransition(0,0);

    }

    @Override
    public void onBackPressed(){
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics tracking for this activity.
        EasyTracker.getInstance(this).activityStart(this);
    }



    // Fetches the events matching this workout from the server
    class WorkoutOptionsTask extends AsyncTask<String, Void, JSONArray> {
        /**
         * Set when the request or parsing throws, and the result is then null.
         */
        private Exception exception;

        @Override
        protected JSONArray doInBackground(String... urls) {
            // Stays null unless the server answers 200 with a body that parses and holds an
            // "events" array.
            JSONArray rs = null;

            try {

                HttpClient httpClient = new DefaultHttpClient();

                // Connection and socket read waits are each capped at 10 seconds.
                int connectionTimeoutMillis = 10000; // 10 seconds
                int socketTimeoutMillis = 10000;     // 10 seconds

                // Set timeout parameters.
                HttpParams params = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
                HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);

                HttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(DataS.hostname + "/mobile/workout_options");
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                Charset chars = Charset.forName("UTF-8");


                // Credential fields are added only when both values are set.
                if ((username != null) && (password != null)) {
                    // Get the password hash
                    String hashtext = null;

                    // The digest input is the username, an underscore and the password, hashed
                    // with MD5.
                    String plaintext = username + "_" + password;

                    MessageDigest md = MessageDigest.getInstance("MD5");

                    md.reset();
                    md.update(plaintext.getBytes());
                    byte[] digest = md.digest();
                    // Signum 1 keeps the value positive. toString(16) drops leading zeros, so the
                    // loop pads back to 32 hex digits; a digest starting with byte 0x0a gives 31
                    // digits and gets one "0" prepended.
                    BigInteger bigInt = new BigInteger(1, digest);

                    hashtext = bigInt.toString(16);

                    while (hashtext.length() < 32) {
                        hashtext = "0" + hashtext;
                    }


                    entity.addPart("u", new StringBody(username, chars));
                    entity.addPart("p", new StringBody(password, chars));
                    entity.addPart("h", new StringBody(hashtext, chars));
                }


                // Sends the device's default language code.
                String lang_code = java.util.Locale.getDefault().getLanguage();
                entity.addPart("lang", new StringBody(lang_code, chars));


                // The stored datetime is a count of seconds held as a string, scaled to
                // milliseconds; "60" becomes 60,000 ms.
                Long dateMillis = Long.parseLong(workoutData.datetime) * 1000L;
                Date date = new Date(dateMillis);
                // Formatted with an English locale for fixed digits, in the device's default time
                // zone.
                String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ENGLISH).format(date);

                entity.addPart("date", new StringBody(dateText, chars));
                entity.addPart("distance", new StringBody(String.valueOf(workoutData.distance), chars));
                entity.addPart("sport_id", new StringBody(String.valueOf(workoutData.type), chars));

                if (workoutData != null) {
                  entity.addPart("lat", new StringBody(String.valueOf(workoutData.lat), chars));
                  entity.addPart("lng", new StringBody(String.valueOf(workoutData.lng), chars));
                }
                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost, localContext);


                // Any other status leaves the result null, so the event section stays hidden.
                if (response.getStatusLine().getStatusCode() == 200) {

                    // Get the response
                    InputStream inputStream = response.getEntity().getContent();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // Read response into a buffered stream
                    int readBytes = 0;
                    byte[] sBuffer = new byte[512];
                    // Copies the body in 512-byte chunks until read returns -1.
                    while ((readBytes = inputStream.read(sBuffer)) != -1) {
                        content.write(sBuffer, 0, readBytes);
                    }
                    // Decodes the body with the platform default charset.
                    String dataAsString = new String(content.toByteArray());

                    JSONObject jObject  = new JSONObject(dataAsString);
                    // A missing "events" key throws, which the catch turns into a null result.
                    JSONArray events = jObject.getJSONArray("events");


                    rs = events;
                }
            } catch (Exception e)
            {
                this.exception = e;
            }
            return rs;
        }


        @Override
        protected void onPostExecute(JSONArray events) {

            // TODO: check this.exception

            if (events != null) {


                try {
                    if (events.length() > 0 ) {
                        // Clears earlier buttons, then adds the "no event" choice first.
                        eventButtons.removeAllViews();

                        noneEventButton = new RadioButton(AddDetailsActivity.this);
                        noneEventButton.setText(getString(R.string.no));
                        noneEventButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Choosing "no" swaps in a fresh empty EventData.
                                eventData = new EventData();
                            }
                        });
                        eventButtons.addView(noneEventButton);

                        for (int i = 0; i < events.length(); i++) {

                            dataLayer = new DataLayer(getBaseContext());

                            JSONObject event = events.getJSONObject(i);
                            // A new final object per pass, so each button's listener captures its
                            // own event.
                            final EventData e = new EventData();
                            e.name = event.getString("name");
                            e.eventId = event.getLong("id");
                            // Distance is read as a long.
                            e.distance = event.getLong("distance");
                            e.city = event.getString("location");
                            e.sportId = event.getInt("sport_id");
                            e.start = event.getString("start");
                            e.lng = event.getDouble("lng");
                            e.lat = event.getDouble("lat");



                            RadioButton rb = new RadioButton(AddDetailsActivity.this);
                            rb.setText(e.name);
                            eventButtons.addView(rb);



                            rb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    eventData = e;
                                }
                            });


                        }
                        // Checks "no event" by default, matching the initial eventData.
                        noneEventButton.setChecked(true);
                        eventLayout.setVisibility(View.VISIBLE);
                    }
                }  catch (Exception ex) {

                }


            }


        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu is empty.
        return true;
    }

}
