/*
 * Shows one workout fetched from the server by the id passed in the launching intent. onCreate
 * wires up the views, reads the stored credentials through DataLayer and calls reloadView.
 * reloadView posts the credentials and id to the read_activity endpoint through WebRunner. Its
 * callback then renders the activity with UI.renderActivityPreview, shows the not-found message,
 * or shows the alert with the reload button, which calls reloadView again. EasyTracker is started
 * in onStart and stopped in onStop.
 */
package com.bralaza.runlogcom.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.bralaza.runlogcom.DataLayer;
import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.libs.UI;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineWorkoutActivity extends Activity {

	DataLayer dataLayer;
	ProgressBar pb;
	TextView alert, activityNotFoundMsg;
	Button reloadB;
	String username, password;
	LinearLayout activityContainer;

	/**
	 * Read from the "external_id" extra, where getLong gives 0 if the key is absent. It is sent as
	 * "w" on every request.
	 */
	Long external_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_workout);

		alert = (TextView) findViewById(R.id.alert);
		activityNotFoundMsg = (TextView) findViewById(R.id.activityNotFound);
		activityContainer = (LinearLayout) findViewById(R.id.activity);

		reloadB = (Button) findViewById(R.id.reloadB);
		reloadB.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadView();
			}
		});

		pb = (ProgressBar) findViewById(R.id.progressBar);

		// Load external id from intent
		Bundle extras = getIntent().getExtras();
		// getExtras() is assumed to be non-null, so the activity must be started with an intent
		// that carries extras.
		external_id = extras.getLong("external_id");

		dataLayer = new DataLayer( getBaseContext() );
		ArrayList<String> auth = dataLayer.getAuthenticationData();
		// An empty first entry means no login is stored, and username and password then stay null.
		if ( !auth.get(0).equals("") ){
			username = auth.get(0);
			password = auth.get(1);
		}

		reloadView();
	}

	/**
	 * Hides every result view before each request so that a retry starts from a blank state. The
	 * callback then decides which view to show.
	 */
	void reloadView(){
		alert.setVisibility(View.GONE);
		activityNotFoundMsg.setVisibility(View.GONE);
		reloadB.setVisibility(View.GONE);

		pb.setVisibility(View.VISIBLE);
		WebRunner runner = new WebRunner();
		String url = DataS.hostname + "/mobile/read_activity";

		JSONObject params = new JSONObject();
		try {
			params.put("u", username);
			params.put("p", password);
			params.put("w", external_id );
			params.put("h", Utils.getHashUserPasswd( username , password ) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		runner.setCallback(new WebRunnerCallback() {
			@Override
			public void onDownloadFinished(String result) {
				pb.setVisibility(View.GONE);

				try {
					JSONObject response = new JSONObject( result );
					int auth = response.getInt("auth");

					if ( auth == 1 ){
						try {
							JSONObject activityJson = response.getJSONObject("activity");
							Long wid = activityJson.getLong("workout_id");

							// A workout_id of 0 or less is treated as not found. The reload button
							// stays hidden because retrying would return the same answer.
							if (wid > 0){
								View activity = UI.renderActivityPreview(OnlineWorkoutActivity.this, activityJson, username, password );
								activityContainer.addView(activity);
							} else {
								activityNotFoundMsg.setVisibility(View.VISIBLE);
								reloadB.setVisibility(View.GONE);
							}
						} catch( Exception ex ){
							alert.setVisibility(View.VISIBLE);
							reloadB.setVisibility(View.VISIBLE);
						}
					} else Utils.showAlert( OnlineWorkoutActivity.this, getString(R.string.authPasswordError) );
				} catch (JSONException e) {
					// A body that is not JSON, or has no integer "auth", ends up here as a
					// retryable error.
					alert.setVisibility(View.VISIBLE);
					reloadB.setVisibility(View.VISIBLE);
				}
			}
		});
		
		runner.execute( url , params );
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance( this ).activityStart( this );
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}
}
