/*
 * Shows a sign-up form and, once the username is filled in, sends username, password and email to
 * the server on a background task. onCreate wires up the two buttons. The create button runs
 * validateForm and then either starts SigninTask or shows an alert. SigninTask reads the three
 * fields and shows a blocking progress dialog while the request runs. It then turns the result
 * status into an alert or, on success, stores the credentials through DataLayer and closes the
 * screen.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SigninActivity extends Activity {
    private ProgressDialog progDialog = null;
	private EditText username;
	private EditText email;
	private EditText password;
	private DataLayer dataLayer;
	/**
	 * Holds this activity so the anonymous listeners and the inner task can reach it.
	 */
	private SigninActivity activity;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	dataLayer = new DataLayer(getBaseContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        
		username = (EditText)findViewById(R.id.editTextUsername);
		email = (EditText)findViewById(R.id.editTextEmail);
		password = (EditText)findViewById(R.id.editTextPassword);
		activity = this;
		
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	activity.finish();
		    }
		});
		
		Button buttonCreate = (Button)findViewById(R.id.buttonCreate);
		buttonCreate.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	
		    	// validateForm returns only 1 or 2: 1 starts the request, 2 shows the
		    	// empty-username alert.
		    	Integer validationStatus = validateForm();
		    	if (validationStatus == 1) {
					SigninTask task = new SigninTask();
					task.execute();
				} else {
					String error_msg = "";
					if (validationStatus == 2) {
						error_msg = getString(R.string.signinUserEmpty);
					}
					Utils.showAlert(activity, error_msg);
				}
		    }
		});
    }
    
	/**
	 * Sends the form to the server off the UI thread; the status, msg and field of the result
	 * drive onPostExecute.
	 */
	private class SigninTask extends AsyncTask<Void, Void, SignupTaskResult> {
		
        protected SignupTaskResult doInBackground(Void... nil) {
        	String usernameText = username.getText().toString();
            String passwordText = password.getText().toString();
            String emailText = email.getText().toString();
            RunlogCommunicator communicator = new RunlogCommunicator(usernameText, passwordText, emailText);
            return communicator.signin();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = new ProgressDialog(activity);
            // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
            progDialog.setCancelable(false);
            progDialog.setMessage(getString(R.string.signinConnecting));
            progDialog.show();
        }

        @Override
        protected void onPostExecute(SignupTaskResult result) {
        	// Status 1 means created, 0 shows the user-exists message, 2 a communication error,
        	// and 3 a validation error that names a field; any other status shows nothing and only
        	// dismisses the dialog.
        	int status = result.status;
        	String msg = result.msg;
        	String field = result.field;
        	
    	    if (status == 1) {
    	    	// Saves the credentials as typed, read again from the fields, so that later
    	    	// requests such as SyncAPI's can authenticate with them.
    	    	dataLayer.setAuthenticationData(username.getText().toString(), password.getText().toString());   
                activity.finish();
    	    } else if (status == 0){
    	    	Utils.showAlert(activity, getString(R.string.signinUserExists));
    	    } else if (status == 2){
    	    	Utils.showAlert(activity, getString(R.string.authCommunicationError));
    	    } else if (status == 3){
    	    	// A field other than email or username falls back to the authPass label; the alert
    	    	// reads "<validation error> <field label>: <server msg>".
    	    	String fieldname = getString(R.string.authPass);
    	    	if (field.equals("email")) {
    	    		fieldname = getString(R.string.signinEmailError);
    	    	} else if (field.equals("username")) {
    	    		fieldname = getString(R.string.signinUsernameError);
    	    	}
    	    	Utils.showAlert(activity, getString(R.string.signinValidationError)+" "+fieldname+": "+msg);
    	    }
    	    
            // Runs after every branch, including the success branch that has already called
            // finish.
            progDialog.dismiss();
        }
	}
    
	public Integer validateForm() {
		if (username.getText().toString().equals("")) return 2;
		return 1;
	}
}
