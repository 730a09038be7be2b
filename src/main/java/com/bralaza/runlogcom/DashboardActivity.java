/*
 * Runs the main dashboard screen of the workout logger. onCreate binds the layout views, wires
 * click listeners that open other screens, and calls load(), which fills summary totals, trend
 * arrows, equipment, event counts and upcoming plan entries from the local DataLayer. onCreate
 * then starts a background POST that fetches banner and account data. On success that request
 * stores equipment and privacy settings and may load a banner into the WebView; it then either
 * starts a SyncAPI synchronization or saves notices and plans itself and runs load() again. State
 * is shared through statics: the instance field for the live activity, and DataS and SyncAPI
 * fields for sport, training, unit and sync status. The view fields that load(),
 * refreshSportIcon() and refreshWorkoutIcon() read are assigned in onCreate, so those methods
 * depend on onCreate having run first.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bralaza.runlogcom.activities.PlansActivity;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity{
    
    /**
    * Ad unit ID for banners.
    */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Set in onCreate to the activity being created. Several listeners and other classes reach the
     * dashboard through it, so it points at the most recently created instance.
     */
    public static DashboardActivity instance;
    
    /**
     * Local data store. load() replaces it if reading a setting throws, and onPostExecute creates
     * a fresh one before saving the server response.
     */
    DataLayer dataLayer;

    WebView browser;
    ScrollView scrollView;
    RelativeLayout bannerLayout;
    /**
     * Container for the synchronization progress bar; load() shows it whenever SyncAPI.status is
     * nonzero.
     */
    RelativeLayout synchronizingPB;
    TextView synchronizing;
    ViewGroup.LayoutParams bannerLayoutParams;
    RelativeLayout layoutShoesBox;
	RelativeLayout layoutFriendsBox;
    RelativeLayout layoutEventsBox;
    
    TextView sportName;
    TextView trainingType;
    ImageView wType;
    TextView workoutName;
    ImageView workoutIcon;
    
    String TAG = "DashboardActivity";
    
    private ProgressDialog progDialog = null;
    /**
     * Filled by load() only when a stored user name is non-empty; while null, the banner request
     * is sent without credentials.
     */
    private String username = null;
    private String password = null;
    /**
     * Read from settings by load() and sent to the server by the banner task only when non-empty.
     */
    private String last_external_sync = null;
    
    ImageView banner;
    /**
     * Banner page address taken from the server response; an empty string means no banner is
     * loaded.
     */
    String bannerURL = "";
    private AdView adView;
    private Bitmap bitmap;
    
	private GoogleApiClient client;
	
    /**
     * Rebuilds every dashboard figure from DataLayer. It runs from onCreate and again after the
     * server response when auto sync is off. The shoes and plan containers are emptied before
     * being refilled, so repeated calls do not stack duplicate rows.
     */
    public void load(){

    	// A SyncAPI status of 0 means no synchronization is running.
    	if(SyncAPI.status == 0){
    		 synchronizingPB.setVisibility(View.GONE);
    	}else{
    		 synchronizingPB.setVisibility(View.VISIBLE);
    	}
    	
    	// A failing read is retried once with a new DataLayer; if the second read also throws, the
    	// exception leaves load().
    	try{
    		last_external_sync = dataLayer.getSettingsValue("last_external_sync");
    	}catch(Exception e1){
    		dataLayer = new DataLayer(getBaseContext()); 
    		last_external_sync = dataLayer.getSettingsValue("last_external_sync");
    	}
    	
    	// username
        TextView t = (TextView) findViewById(R.id.textViewUsernameV);
        // Index 0 holds the user name and index 1 the password. An empty name counts as signed
        // out, and in that case the username and password fields keep their previous values.
        ArrayList<String> auth = dataLayer.getAuthenticationData();
        if(!auth.get(0).equals("")){
            t.setText(auth.get(0));
            username = auth.get(0);
            password = auth.get(1);
        }else{
            t.setText( getString(R.string.none) );
        }
        
        // workouts count
        TextView workoutsCount = (TextView) findViewById(R.id.textViewWorkoutsCountV);
        // The summary is read by index: 0 distance, 1 duration as Long, 2 calories as Integer, 3
        // workout count as Integer. Indices 4 to 7 hold the values that 0 to 3 are compared
        // against for the trend arrows below.
        ArrayList distanceAndDuration = dataLayer.getWorkoutsSummaryData(1, 9999, false);
        workoutsCount.setText( String.valueOf(distanceAndDuration.get(3)) );

        // total distance
        TextView distanceTextField = (TextView) findViewById(R.id.textViewDistanceV);
        // Index 0 goes through String.valueOf and parseFloat, so any numeric type stored there
        // becomes a float.
        distanceTextField.setText( Utils.formatDistance(Float.parseFloat(String.valueOf(distanceAndDuration.get(0)))) );

        // total duration
        TextView durationTextField = (TextView) findViewById(R.id.textViewDurationV);
        // The cast requires index 1 to be a Long; any other type throws ClassCastException.
        durationTextField.setText( Utils.formatHumanizedDuration(((Long)distanceAndDuration.get(1)).longValue()) );

        TextView totalCaloriesTextField = (TextView) findViewById(R.id.textViewCaloriesV);
        Integer calories = (Integer) distanceAndDuration.get(2);
        totalCaloriesTextField.setText(calories+" kcal");
        
        // workouts count delta
        Integer deltaActivities = (Integer) distanceAndDuration.get(3) - (Integer) distanceAndDuration.get(7);
        ImageView activitiesArrow = (ImageView) findViewById(R.id.activitiesArrow);
        activitiesArrow.setVisibility(View.VISIBLE);
        if(deltaActivities > 0){
        	activitiesArrow.setImageResource(R.drawable.arrow_graph_up_right);
        }else if(deltaActivities == 0){
        	activitiesArrow.setVisibility(View.GONE);
        }else{
        	activitiesArrow.setImageResource(R.drawable.arrow_graph_down_right);
        }
        
        // duration delta
        Long deltaDuration = (Long) distanceAndDuration.get(1) - (Long) distanceAndDuration.get(5);
        ImageView durationArrow = (ImageView) findViewById(R.id.durationArrow);
        durationArrow.setVisibility(View.VISIBLE);
        if(deltaDuration > 0){
        	durationArrow.setImageResource(R.drawable.arrow_graph_up_right);
        }else if(deltaDuration == 0){
        	durationArrow.setVisibility(View.GONE);
        }else{
        	durationArrow.setImageResource(R.drawable.arrow_graph_down_right);
        }
        
        // distance delta
        Float deltaDistance = Float.parseFloat(String.valueOf(distanceAndDuration.get(0))) - Float.parseFloat(String.valueOf( distanceAndDuration.get(4) ));
        ImageView distanceArrow = (ImageView) findViewById(R.id.distanceArrow);
        distanceArrow.setVisibility(View.VISIBLE);
        if(deltaDistance > 0){
        	distanceArrow.setImageResource(R.drawable.arrow_graph_up_right);
        }else if(deltaDistance == 0f){
        	distanceArrow.setVisibility(View.GONE);
        }else{
        	distanceArrow.setImageResource(R.drawable.arrow_graph_down_right);
        }
        
        // calories delta
        Integer deltaCalories = (Integer) distanceAndDuration.get(2) - (Integer) distanceAndDuration.get(6);
        ImageView caloriesArrow = (ImageView) findViewById(R.id.caloriesArrow);
        caloriesArrow.setVisibility(View.VISIBLE);
        if(deltaCalories > 0){
        	caloriesArrow.setImageResource(R.drawable.arrow_graph_up_right);
        }else if(deltaCalories == 0){
        	caloriesArrow.setVisibility(View.GONE);
        }else{
        	caloriesArrow.setImageResource(R.drawable.arrow_graph_down_right);
        }


        // The language code affects only the plans box: "pl" makes it visible for signed-in users
        // even when there are no plan entries.
        String lang_code = Locale.getDefault().getLanguage();

        LinearLayout authLayout = (LinearLayout) findViewById(R.id.authLayout);
        RelativeLayout plansLayout = (RelativeLayout) findViewById(R.id.plansLayout);
        
        // Signed in means both the name and the password are non-null and non-empty; only then are
        // the shoes, events, friends and plans boxes offered and the sign-in area hidden.
        if((username != null) && (!username.equals(""))  && (password != null) && (!password.equals(""))){
        	// For other languages the plans box is left as it is here; its final visibility is set
        	// near the end of load().
        	if(lang_code != null){
        		if(lang_code.equals("pl")){
        			plansLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	layoutShoesBox.setVisibility(View.VISIBLE);
            layoutEventsBox.setVisibility(View.VISIBLE);
            authLayout.setVisibility(View.GONE);
            layoutFriendsBox.setVisibility(View.VISIBLE);
        }else{
            authLayout.setVisibility(View.VISIBLE);
            layoutEventsBox.setVisibility(View.GONE);
            layoutShoesBox.setVisibility(View.GONE);
            plansLayout.setVisibility(View.GONE);
            layoutFriendsBox.setVisibility(View.GONE);
        }

        WorkoutData oldest = dataLayer.getOldestWorkout();

        TextView activeFromTextField = (TextView) findViewById(R.id.textViewActiveFromV);
        TextView activeFromTextLabel = (TextView) findViewById(R.id.textViewActiveFrom);
        if(oldest == null){
            activeFromTextField.setVisibility(View.GONE);
            activeFromTextLabel.setVisibility(View.GONE);
        }else{
            // The datetime is stored as seconds and multiplied by 1000 to get milliseconds; for
            // example, "1400000000" becomes 1400000000000 ms. It is formatted as year-month-day in
            // the device time zone.
            Long dv = Long.parseLong( oldest.datetime ) * 1000;
            Date df = new java.util.Date(dv);
            String vv = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(df);
            activeFromTextField.setText(vv);
        }

        // shoes
        LinearLayout layoutShoes = (LinearLayout) findViewById(R.id.layoutShoesLabels);
        // The container is cleared first so that a second call to load() does not append a second
        // copy of the list.
        layoutShoes.removeAllViews();
        ArrayList<EquipmentData> ed = dataLayer.getEquipment(true, null);
        int shoes_count = ed.size();
        if(shoes_count == 0){
            TextView tv = new TextView(this);
            tv.setText( getString(R.string.notfound) );
            layoutShoes.addView(tv);
        }else{
            // Up to four items are listed in full; with five or more, the first three are shown
            // followed by a "... ( +N )" line. For example, 4 items shows all 4, and 6 items shows
            // 3 plus "( +3 )".
            int display_limit = shoes_count;
            if(shoes_count > 4){
                display_limit = 3;
            }
            String[] types = DataS.getEquipmentTypeNames(this);
            for(int i = 0; i < display_limit; i++){
                EquipmentData eq = ed.get(i);
                TextView tv = new TextView(this);
                // eq.type is used as an index into the type names array, so a type outside that
                // array throws.
                tv.setText( types[eq.type] + " - " + eq.name );
                layoutShoes.addView(tv);
            }
            if(display_limit < shoes_count){
                TextView tv = new TextView(this);
                tv.setText("... ( +"+String.valueOf(shoes_count - display_limit)+" )");
                layoutShoes.addView(tv);
            }
        }

        // events
        TextView allEvents = (TextView) findViewById(R.id.textViewAllEvents);
        // Signed-out users see neither the events nor the friends box, and the event counts are
        // queried only when signed in.
        if((username == null || username.equals(""))  || (password == null || password.equals(""))){
        	layoutEventsBox.setVisibility(View.GONE);
        	layoutFriendsBox.setVisibility(View.GONE);
        }
        else {
        	TextView upcommingEvents = (TextView) findViewById(R.id.textViewUpcommingEvents);
        	upcommingEvents.setText(String.valueOf( dataLayer.getFutureEventsCount() ));
        	allEvents.setText(String.valueOf( dataLayer.getEventWorkoutsCount(false) ));
        }
        // invitations
        int invitationsCount = dataLayer.getInvitationsCount();
        if(MainActivity.instance != null){
        	MainActivity.instance.invitationsCount = invitationsCount;
        	MainActivity.instance.refreshInvitationCounter();
        }
        
        // notices
        DataS.allNoticesCount = dataLayer.getNoticesCount(null);
        DataS.noticesCount = dataLayer.getNoticesCount(0);
        if(MainActivity.instance != null){
        	MainActivity.instance.refreshNoticesCounter();
        }
        
        if((username != null) && (!username.equals(""))  && (password != null) && (!password.equals(""))){
	        LinearLayout planItemsLayout = (LinearLayout) findViewById(R.id.planItems);
	        // Asks for up to 10 upcoming entries. The loop below groups them by their start string
	        // into at most two date groups.
	        ArrayList<PlanEntryData> entries = dataLayer.getNextPlanEntries(10, false);
	        planItemsLayout.removeAllViews();
	        ArrayList<PlanEntryData> first_date_entries = new ArrayList<PlanEntryData>();
	        ArrayList<PlanEntryData> second_date_entries = new ArrayList<PlanEntryData>();
	        String first_date_str = null;
	        String second_date_str = null;
	        // The first start value seen opens the first group, and the next different start value
	        // opens the second; entries matching neither are dropped. For example, starts A, A, B,
	        // C, B put two entries in the first group and two in the second, and drop C.
	        for (PlanEntryData plan : entries) {
	        	
	        	if(first_date_str == null){
	        		first_date_str = plan.start;
	        	}else if(second_date_str == null){
	        		if(!plan.start.equals( first_date_str )){
	        			second_date_str = plan.start;
	        		}
	        	}
	        	
	        	if(plan.start.equals( first_date_str )){
	        		first_date_entries.add(plan);
	        	}else if(plan.start.equals( second_date_str )){
	        		second_date_entries.add(plan);
	        	}
	        }
	        // Each group gets a heading with a relative day span measured against now at day
	        // resolution. When any entry exists, the subtitle view is hidden; otherwise it is
	        // shown.
	        if(first_date_entries.size() > 0){
	        	TextView plansSubtitle = (TextView) findViewById(R.id.chooseYourPlan);
	        	plansSubtitle.setVisibility(View.GONE);
	        	TextView title = new TextView(this);    
	            title.setText(	DateUtils.getRelativeTimeSpanString( first_date_entries.get(0).getDate().getTime().getTime(), Calendar.getInstance().getTime().getTime(), DateUtils.DAY_IN_MILLIS )	);
	            title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	            planItemsLayout.addView(title);
	        }else{
	        	TextView plansSubtitle = (TextView) findViewById(R.id.chooseYourPlan);
	        	plansSubtitle.setVisibility(View.VISIBLE);
	        }
	        for (PlanEntryData plan : first_date_entries) {
	            View row = renderPlanItem(plan);
	            planItemsLayout.addView(row);
	        }
	
	        if(second_date_entries.size() > 0){
		        TextView title = new TextView(this);    
		        title.setText(	DateUtils.getRelativeTimeSpanString(second_date_entries.get(0).getDate().getTime().getTime(), Calendar.getInstance().getTime().getTime(), DateUtils.DAY_IN_MILLIS)	);
		        // The second heading gets 10dp of top padding to separate it from the first
		        // group's rows.
		        title.setPadding(0, dipToPixels(this, 10), 0, 0);
		        title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		        planItemsLayout.addView(title);
	        }
	        for (PlanEntryData plan : second_date_entries) {
	            View row = renderPlanItem(plan);
	            planItemsLayout.addView(row);
	        }
	        
	        // Setting the listener on each load() replaces the previous one instead of adding
	        // another.
	        plansLayout.setOnClickListener(new View.OnClickListener() {
	            
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(DashboardActivity.this, PlansActivity.class);
	                DashboardActivity.this.startActivity(myIntent);
				}
	        });
	        // Final plans visibility: shown when the first group has entries or the language is
	        // "pl", otherwise hidden. This overrides the earlier visibility choice for signed-in
	        // users.
	        if( (first_date_entries.size() > 0) || ((lang_code != null) && (lang_code.equals("pl"))) ){
	        	plansLayout.setVisibility(View.VISIBLE);
	        }else{
	        	plansLayout.setVisibility(View.GONE);
	        }
        }

    }
    
    /**
     * Builds one horizontal row: the title, then the duration if it is positive or else the
     * distance if that is positive, then speed and effort when each is positive. For example,
     * duration 0, distance 5 and effort 80 give the title, the formatted distance and "80%".
     */
    View renderPlanItem(PlanEntryData plan){
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        
        TextView titlestr = new TextView(this);    
        titlestr.setText(plan.title);
        titlestr.setPadding(0, 0, dipToPixels(this, 10), 0);
        row.addView(titlestr);
        
        if(plan.duration > 0){
	        TextView durationValue = new TextView(this);    
	        durationValue.setPadding(0, 0, dipToPixels(this, 10), 0);
	        durationValue.setText(Utils.formatDuration( plan.duration ));
	        row.addView(durationValue);
        }else if(plan.distance > 0){
        	TextView distanceValue = new TextView(this);    
	        distanceValue.setPadding(0, 0, dipToPixels(this, 10), 0);
	        distanceValue.setText(Utils.formatDistance( plan.distance ));
	        row.addView(distanceValue);
        }
        if(plan.speed > 0){
        	TextView speedValue = new TextView(this);  
	        speedValue.setText(Utils.formatVelocity(plan.speed, this));
        	row.addView(speedValue);
        }
        
        if(plan.effort > 0){
        	TextView effortValue = new TextView(this);  
	        effortValue.setText(String.valueOf(plan.effort) + "%");
        	row.addView(effortValue);
        }
        
        return row;
    }
    
    void showBanner(){
    }
    
    /**
     * Returns true only when there is an active network that is connected or connecting; with no
     * active network it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Converts density-independent pixels to rounded screen pixels using the display metrics; for
     * example, 10dp at density 2.0 gives 20 px.
     */
    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
    }

    /**
     * setContentView must come before every findViewById. synchronizingPB, dataLayer and the three
     * box fields must be assigned before load(), because load() uses them directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Passing 0 for both animations turns off the enter transition for this screen.
    	overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        bannerLayout= (RelativeLayout) findViewById(R.id.bannerLayout);
        bannerLayoutParams = bannerLayout.getLayoutParams();
        
        synchronizingPB = (RelativeLayout) findViewById(R.id.progressBarSync);
		synchronizingPB.setVisibility(View.GONE);
		
        dataLayer = new DataLayer(getBaseContext());
        
        // Assigned before the listeners below, several of which start activities through
        // DashboardActivity.instance.
        instance = this;
        layoutShoesBox = (RelativeLayout) findViewById(R.id.shoesLayout);
        layoutShoesBox.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent myIntent = new Intent(DashboardActivity.this, ShoesActivity.class);
                DashboardActivity.this.startActivity(myIntent);
            }
        });
        layoutFriendsBox = (RelativeLayout) findViewById(R.id.friendsLayout);
        layoutFriendsBox.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent myIntent = new Intent(DashboardActivity.this, FriendsActivitiesActivity.class);
                DashboardActivity.this.startActivity(myIntent);
            }
        });
        layoutEventsBox = (RelativeLayout) findViewById(R.id.eventsLayout);
        layoutEventsBox.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                Intent myIntent = new Intent(DashboardActivity.this, EventsActivity.class);
                DashboardActivity.this.startActivity(myIntent);
            }
        });

        load();

        RelativeLayout stats= (RelativeLayout) findViewById(R.id.relativeLayout1);
        stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(DashboardActivity.this, StatsActivity.class);
                DashboardActivity.this.startActivity(myIntent);
            }
        });

        Button start_a = (Button) findViewById(R.id.buttonStartWorkout);

        ImageButton start_b = (ImageButton) findViewById(R.id.buttonStartWorkout2);
        
        // If the workout service is already running, the screen jumps straight to the workout
        // screen.
        if(isMyServiceRunning()){
        	startCreateActivity();
        } 
        
       	// Fetches banner and account data off the UI thread; onPostExecute handles the result.
       	new RetreiveBannerURLTask().execute("has banner");

        // Opens the workout screen. If the service is not yet running, it starts the service and
        // initializes a new workout file unless the stored wStarted setting is "1".
        // DataS.isService is set to true in every case.
        start_a.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            startCreateActivity();
            if(!isMyServiceRunning()){
                Intent serviceIntent = new Intent(getApplicationContext(), com.bralaza.runlogcom.WorkoutService.class);
                startService(serviceIntent);
                TrackFiles trackFiles = new TrackFiles();
                if ( ! dataLayer.getSettingsValue("wStarted").equals("1") ){
                    trackFiles.initWorkoutFile();
                }
            }
             
            DataS.isService = true; 

        }
        });

        start_b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Two-item chooser: position 0 opens manual workout entry, and position 1 starts a
                // synchronization only if none is running (status 0).
                String[] items = { getString(R.string.dashboardCreateActivity), getString(R.string.headerSynchronize) };
                android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(DashboardActivity.this);
                ab.setTitle( getString(R.string.select) );
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(arg1 == 0){
                            // start activity
                            Intent myIntent = new Intent(DashboardActivity.this, ManualWorkoutActivity.class);
                    		DashboardActivity.this.startActivity(myIntent);
                        }
                        if(arg1 == 1){
                            if(SyncAPI.status == 0) {
                                SyncAPI syncAPI = new SyncAPI(DashboardActivity.this);
                                syncAPI.synchronize();
                            }
                        };
                    }
                });

                ab.show();

            }
        });
        
	    Button signIn = (Button) findViewById(R.id.signinButton);
	    signIn.setOnClickListener(new View.OnClickListener() {
	        
	        public void onClick(View v) {
	            Intent myIntent = new Intent(DashboardActivity.instance, SigninActivity.class);
	            DashboardActivity.instance.startActivity(myIntent);
	        }
	    });
		
	    Button logIn = (Button) findViewById(R.id.loginButton);
		logIn.setOnClickListener(new View.OnClickListener() {
	        
	        public void onClick(View v) {
	            Intent myIntent = new Intent(DashboardActivity.instance, AuthenticationActivity.class);
	            DashboardActivity.instance.startActivity(myIntent);
	        }
	    });
	    
        // Only a signed-in user, meaning one with a non-empty stored name, gets a click handler on
        // the profile area.
        ArrayList<String> auth = dataLayer.getAuthenticationData();
        
        if(!auth.get(0).equals("")){
            
            // One specific stored name containing a non-ASCII letter is rewritten to an ASCII
            // spelling, and the stored password is kept.
            if(auth.get(0).equals("Micha\u0142")){
                dataLayer.setAuthenticationData("Michal", auth.get(1));
            }
            
            RelativeLayout meLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMe);
            
            meLayout.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View view) {
                    Intent myIntent = new Intent(DashboardActivity.instance, AuthenticationActivity.class);
                    DashboardActivity.instance.startActivity(myIntent);
                }
            });
        }

        wType = (ImageView) findViewById(R.id.sportIcon);
        sportName = (TextView) findViewById(R.id.sportName);
        trainingType = (TextView) findViewById(R.id.trainingType);
        workoutName = (TextView) findViewById(R.id.workoutName);
        workoutIcon = (ImageView) findViewById(R.id.workoutIcon);
        
        // These calls need the icon and label views bound just above.
        refreshSportIcon();
        refreshWorkoutIcon();
        
        RelativeLayout sportButton = (RelativeLayout) findViewById(R.id.activityPart);
        sportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chosen list position is mapped to a sport id, saved in the workout_type
                // setting and mirrored in DataS.wType, and then the icon is redrawn.
                String[] items = DataS.getSportNames(DashboardActivity.this);
                android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(DashboardActivity.instance);
                ab.setTitle( instance.getString(R.string.select) );
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        int sport_id = DataS.getSportIdByPosition(arg1);
                        dataLayer.setSettingsValue("workout_type", String.valueOf(sport_id));
                        DataS.wType = sport_id;
                        refreshSportIcon();
                    }
                });

                ab.show();
            }
        });
        
        RelativeLayout workoutButton = (RelativeLayout) findViewById(R.id.workoutPart);
        workoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(DashboardActivity.this, WorkoutSelectorActivity.class);
                DashboardActivity.this.startActivity(myIntent);
            }
        });
        
        // Send wearable settings
        WearSettingsUpdater wsu = new WearSettingsUpdater();
        wsu.updateSettings(this);
        
    	browser = (WebView) findViewById(R.id.webviewt);
    	// JavaScript is enabled for the banner page. The background is almost fully transparent
    	// (alpha 1 out of 255).
    	browser.getSettings().setJavaScriptEnabled(true);
    	browser.setBackgroundColor(Color.argb(1, 0, 0, 0));
    	
    	// Every navigation from the banner is handed to an external viewer through ACTION_VIEW,
    	// and returning true keeps the WebView from loading it. The banner container is only made
    	// visible once a page has finished loading.
    	browser.setWebViewClient(new WebViewClient() {

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url)
    		{
    			view.getContext().startActivity(
    					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			return true;
    		}
    		
    		@Override
    	      public void onPageFinished(WebView view, String url) {
    	          bannerLayout.setVisibility(View.VISIBLE);
    	      }
    		
    	});

    }
 
	/**
	 * Finds the drawable named "sport_" plus the sport id at runtime; for example, wType 3 looks
	 * up sport_3. getIdentifier returns 0 when no such drawable exists.
	 */
	public void refreshSportIcon(){
		int sport_resource_id = instance.getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + String.valueOf(DataS.wType), null, null);
        wType.setImageResource(sport_resource_id);
        
        // sport name
        sportName.setText(DataS.getSportTitleById(this, DataS.wType));
	}
	
	/**
	 * When activatedTraining is 0, the label describes the auto-lap setting. Positive values are
	 * distances in km, or in miles when DataS.unit is 1. The codes -1, -2 and -3 mean 1, 5 and 10
	 * minutes, and any other value shows the "off" string. For example, unit 1 with autoLaps 5
	 * gives the "every" text followed by "5 miles". Otherwise the selected interval training is
	 * shown.
	 */
	public void refreshWorkoutIcon(){
		if( DataS.activatedTraining == 0){
			trainingType.setText( getString( R.string.basicTraining ) );
			workoutIcon.setImageResource(R.drawable.clock);
			String every = getString( R.string.preferencesEvery )+" ";
			String unit_label = "km";
			String unit_label_one = "km";
			if(DataS.unit == 1){
				unit_label_one = "mile";
				unit_label = "miles";
			}
			String workoutN = getString(R.string.preferencesOff);
			if(DataS.autoLaps == 0.5){					
				workoutN = every+"0.5 "+unit_label;
				
			}else if(DataS.autoLaps == 1){					
				workoutN = every+"1 "+unit_label_one;
				
			}else if(DataS.autoLaps == 5){					
				workoutN = every+"5 "+unit_label;
				
			}else if(DataS.autoLaps == 10){					
				workoutN = every+"10 "+unit_label; 
				
			}else if(DataS.autoLaps == -1){					
				workoutN = every+"1 "+getString(R.string.one_minute); 
				
			}else if(DataS.autoLaps == -2){					
				workoutN = every+"5 "+getString(R.string.many_minute); 
				
			}else if(DataS.autoLaps == -3){					
				workoutN = every+"10 "+getString(R.string.many_minute); 
				
			}
			
			workoutName.setText( workoutN );
		}else{
			trainingType.setText( getString( R.string.intervals) );
			IntervalTrainingData training = dataLayer.getIntervalTraining(DataS.intervalTraining);
			workoutIcon.setImageResource(R.drawable.intervals);
			
			// An interval training with id 0 means none is selected.
			if(training.id == 0){
				workoutName.setText( getString( R.string.asetNotSelected ) );
			}else{
				workoutName.setText( training.name );
			}
			
		}
	}
	
	@Override
	public void onPause() {
	  // The ad view's pause is forwarded only when one exists, before the superclass call.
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
     * When the screen was launched from a notification, the flag is cleared first so a later
     * onStart does not reopen the workout screen. The workout screen is then opened only if the
     * service is running. Both icons are refreshed because the settings may have changed on other
     * screens.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if(DataS.runByNotification){
        	DataS.runByNotification = false;
            if(isMyServiceRunning()){
            	startCreateActivity();
            }            
        }
		
        refreshWorkoutIcon();
        refreshSportIcon();
        
        // Starts the analytics session for this activity; onStop ends it.
        EasyTracker.getInstance(this).activityStart(this);
        
    }
	/**
	 * Scans all running services, with no practical limit, for one whose class name matches
	 * WorkoutService.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (WorkoutService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void startCreateActivity(){
		Intent myIntent = new Intent(this, CreateWorkoutActivity.class);
        startActivity(myIntent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        return true;
    }
    

    /**
     * Background POST to the banner endpoint. doInBackground returns 1 with the body saved in
     * result on HTTP 200, 123 for any other status, and 0 on an exception, which it keeps in the
     * exception field. onPostExecute acts only on 1.
     */
    class RetreiveBannerURLTask extends AsyncTask< String, Void, Integer > {

    	 private Exception exception;
    	 private String result = "";


    	     protected Integer doInBackground(String... urls) {
               try {
                   HttpClient httpClient = new DefaultHttpClient();
                   // Connect and read timeouts are both 10 seconds.
                   int connectionTimeout = 10000;
                   int socketTimeout = 10000;
                   HttpParams httpParams = httpClient.getParams();
                   HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
                   HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
                   HttpContext localContext = new BasicHttpContext();
                   HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile_read_banner");

                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    Charset chars = Charset.forName("UTF-8");
                    // Credentials are added only when both are non-null, which happens once load()
                    // has found a stored user.
                    if(username != null && password != null){
                      // The request sends an MD5 of the name, "_" and the password as lowercase
                      // hex, left-padded to 32 characters because BigInteger.toString drops
                      // leading zeros. For example, a digest beginning with byte 0x0a produces 31
                      // hex digits and gets one "0" added.
                      String plaintext = username+ "_" + password;
                      MessageDigest m = MessageDigest.getInstance("MD5");
                      m.reset();
                      // getBytes() with no argument encodes with the platform default charset.
                      m.update(plaintext.getBytes());
                      byte[] digest = m.digest();
                      BigInteger bigInt = new BigInteger(1,digest);
                      String hashtext = bigInt.toString(16);
                      while(hashtext.length() < 32 ){
                        hashtext = "0"+hashtext;
                      }

                      entity.addPart("u", new StringBody(username, chars));
                      entity.addPart("p", new StringBody(password, chars));
                      entity.addPart("h", new StringBody(hashtext, chars));
                      
                      // With auto sync off, the request also asks for comments and plans since the
                      // stored checkpoints, so that onPostExecute can save them itself.
                      if(DataS.autoSyncOff == 1){
                    	  String last_comment_check = dataLayer.getSettingsValue("last_comment_check");
                          if(!last_comment_check.equals("")){
                              entity.addPart("cm", new StringBody( last_comment_check , chars) );
                          }
                    	  String last_plans_sync = dataLayer.getSettingsValue("last_plans_sync");
                          if(!last_plans_sync.equals("")){
                              entity.addPart("last_plans_sync", new StringBody( last_plans_sync , chars) );
                          }
                          entity.addPart("syncoff", new StringBody("1", chars));
                          entity.addPart("plans", new StringBody("1", chars));
                      }
                      
                      if(!last_external_sync.equals("")){
                    	  entity.addPart("a", new StringBody(last_external_sync, chars));
                      }
    				}
            		// The language code is sent in every request, including ones without
            		// credentials.
            		String lang_code = Locale.getDefault().getLanguage();
                    entity.addPart("lang", new StringBody(lang_code, chars));
    				
                    httpPost.setEntity(entity);

                   HttpResponse response = httpClient.execute(httpPost, localContext);
                   if(response.getStatusLine().getStatusCode() == 200){
	                            InputStream inputStream = null;

	                            inputStream = response.getEntity().getContent();
                                ByteArrayOutputStream content = new ByteArrayOutputStream();
                                int readBytes = 0;
                                byte[] sBuffer = new byte[512];

                                // Copies the body in 512-byte chunks until the end of the stream,
                                // then decodes it with the default charset.
                                while ((readBytes = inputStream.read(sBuffer)) != -1) {

                                    content.write(sBuffer, 0, readBytes);
                                }
	                            result=new String(content.toByteArray());

	                            return 1;
	                            } else {
	                                return 123;
	                            }
                  } catch (Exception e) {
                      this.exception = e;
                      return 0;
                  }
    	     }

    	     /**
    	      * Runs on the UI thread. Keys read with getJSONObject-style calls outside their own
    	      * try (shoes, w_to_update) are required: if one is missing, the handler stops there
    	      * and the outer catch logs the error.
    	      */
    	     protected void onPostExecute(Integer status) {
              if(status == 1){

                JSONObject jObject;
                try {
                    dataLayer = new DataLayer(getBaseContext()); 
                    jObject = new JSONObject(result);
                    
                    // A missing banner key leaves bannerURL empty, so no banner is loaded.
                    try{
                    	bannerURL = jObject.getString("banner");
                    }catch(JSONException jexception){
                    	bannerURL = "";
                    }
                    
                    try{
                    	String adserver = jObject.getString("adserver");
                    }catch(JSONException jexception){}
                    
                    // The flag is reset to false before reading, so a response without noads
                    // clears a previous true value.
                    DataS.noadsServer = false;
                    try{
                    	DataS.noadsServer = jObject.getBoolean("noads");
                    }catch(JSONException jexception){}
                    
                    // The banner loads only when DataS.noAds() is false and the URL is non-empty.
                    if(!DataS.noAds()){
                    	if(!bannerURL.equals("")){
                    		showBanner();
                    		
                    		runOnUiThread(new Runnable(){
                  			   public void run(){
                  				   browser.loadUrl(bannerURL);
                  			   }

                  			});

                    	}
                    }

                    // Each shoe is inserted or updated by id. Afterwards, local equipment with ids
                    // not in the list is deleted, but only when the list is non-empty; an empty
                    // array leaves local equipment untouched.
                    JSONArray shoes = jObject.getJSONArray("shoes");
                    ArrayList<Long> sIds = new ArrayList<Long>();
                    for(int i = 0; i<shoes.length(); i++){
                        JSONObject shoe = shoes.getJSONObject(i);
                        String sName = shoe.getString("name");
                        Integer hidden = shoe.getInt("hidden");
                        int eType = shoe.getInt("type");
                        String last_used = shoe.getString("last_used");
                        Long sId = shoe.getLong("id");
                        sIds.add(sId);
                        dataLayer.addOrUpdateEquipment(sId, eType, sName, last_used, hidden);
                    }
                    if(sIds.size() > 0){
                    	dataLayer.deleteEquipmentOtherThan(sIds);
                    }
                    
                    // is_private is optional; when it is present it is stored as "1" or "0".
                    Boolean is_private = false;
                    try{
                    	is_private = jObject.getBoolean("is_private");
                        dataLayer.setSettingsValue("is_private", is_private?"1":"0");
                    }catch(Exception exc){}
                    
                    
                    // Required key: if it is absent, this throws and the sync and save steps below
                    // are skipped.
                    Integer w_to_update = jObject.getInt("w_to_update");
                     
                    
                    // With auto sync on, a status of 1 whose start time is 0 or more than an hour
                    // old is treated as stale and reset to 0, so a new sync can begin. For
                    // example, a sync started at 10:00 is reset at 11:05.
                    if((username != null) && (password != null)  && (DataS.autoSyncOff == 0)){
                        if(SyncAPI.status == 1 && (SyncAPI.started_at == 0 || SyncAPI.started_at + DateUtils.HOUR_IN_MILLIS < (new Date()).getTime() ) )
                        {
                        	SyncAPI.status = 0;
                        }

                    	if(SyncAPI.status == 0)
                    	{
                            SyncAPI syncAPI = new SyncAPI(DashboardActivity.this);
                            syncAPI.synchronize();
                    	}
                    }
                    
                    // With auto sync off, notices, invitations and plans from this response are
                    // saved here, and load() redraws the counters and the plan list from them.
                    if(DataS.autoSyncOff == 1){
                        RunlogCommunicator.saveNoticesAndInvitationsResponse(jObject, dataLayer, false, null);
                        RunlogCommunicator.savePlansResponse(jObject, dataLayer);
                        Log.e("PIZDA", "FIN");
                        load();
                    }
                    
                } catch (Exception e) {
                  // Any failure is only logged; updates already applied before it are kept.
                  Log.e("Error", e.toString());
                }
                return;
                }
    	     }
    	 }
    
    /**
     * Ends the analytics session that onStart began.
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
     }
}
