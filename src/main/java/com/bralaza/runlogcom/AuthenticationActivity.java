/*
 * Shows a login form prefilled with the stored credentials and checks them on a background thread
 * through RunlogCommunicator. On success it stores them and closes. When a username is already
 * stored, a read-only label shows it in place of the edit field, so only the password can change.
 * After every attempt a sync is started if a dashboard exists, auto sync is on and no sync is
 * running.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class AuthenticationActivity extends Activity {
	private AuthenticationActivity activity;
	private ProgressDialog progDialog=null;
	private DataLayer dataLayer;
	private EditText username;
	private EditText password;
	String usernameValue;
	String passwordValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate; it needs only the base context, not the layout.
        dataLayer = new DataLayer(getBaseContext());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
        
        ArrayList<String> authData = dataLayer.getAuthenticationData();
        
        TextView usernameNotEditable = (TextView) findViewById(R.id.username);
        
		username = (EditText) findViewById(R.id.editTextUsername);
		password = (EditText) findViewById(R.id.editTextPassword); 
		username.setText(authData.get(0));
		
		if (!authData.get(0).equals("")) {
			// INVISIBLE keeps the field's layout space. The field still holds the stored name,
			// which Save reads.
			username.setVisibility(View.INVISIBLE);
			usernameNotEditable.setText(authData.get(0));
			usernameNotEditable.setVisibility(View.VISIBLE);
		} else {
			username.setVisibility(View.VISIBLE);
			usernameNotEditable.setVisibility(View.GONE);
		}
		password.setText(authData.get(1));
		
		activity = this;
		
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	      		// The values are copied on the UI thread into fields that doInBackground reads, so
	      		// the worker thread never touches the views.
	      		usernameValue = username.getText().toString();
				passwordValue = password.getText().toString();
				
				AuthorizationTask task = new AuthorizationTask();
				task.execute();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_authentication, menu);
		return true;
	}

    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    private class AuthorizationTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			RunlogCommunicator r = new RunlogCommunicator(usernameValue, passwordValue);
		    
		    // The status is interpreted in onPostExecute: 1 means accepted, 0 means a wrong
		    // password, and any other value is a communication error.
		    return r.authorize();
		}
		
		@Override
		protected void onPreExecute() { 
	        super.onPreExecute();
	        
	        progDialog = new ProgressDialog(activity);
	        progDialog.setCancelable(false);
	        progDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.authAuthentication)); 
	        progDialog.show();
		}
		
        @Override protected void onPostExecute(Integer status) {
        	
        	if(status == 1) {
				// The texts are read again from the fields at this point, not from the values sent
				// for checking.
				dataLayer.setAuthenticationData(username.getText().toString(), password.getText().toString());
				Toast.makeText(AuthenticationActivity.this, "Logged in", Toast.LENGTH_SHORT).show();
				activity.finish();
			} else if (status == 0) {
				Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authPasswordError));
			} else  {
				Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authCommunicationError));
			}
			
        	progDialog.dismiss();
        	
        	// The sync check runs whatever the login outcome, and also after a failed attempt.
        	if (DashboardActivity.instance != null && (DataS.autoSyncOff == 0 && SyncAPI.status == 0)) {
                SyncAPI sAPI = new SyncAPI(DashboardActivity.instance);
                sAPI.synchronize();
            }
 
        }
		
	}
}
