/*
 * Lets the user find other users, either by the email addresses in the phone's contacts or by a
 * typed username, and lists each match as a row with an invite icon. Both search paths end in
 * loadUsers, which posts a find_users request with the stored credentials and builds one row per
 * returned user through renderFriend. Tapping a row's icon posts a send_invitation request. On
 * success that user is added both to sentInvitations and to FriendsActivitiesActivity.instance's
 * list. sentInvitations comes in through the "invitations" extra and decides which rows already
 * show the sent icon and get no tap handling.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends Activity {
	
	ProgressDialog progDialog;

	/**
	 * The initializer is replaced in onCreate by the launching intent's list. It holds usernames
	 * already invited, and renderFriend checks membership by exact string.
	 */
	ArrayList<String> sentInvitations = new ArrayList<String>();
	DataLayer dataLayer;
	
	/**
	 * Filled by loadUsers from DataLayer and reused later by each row's invitation request.
	 */
	String username;
	String password;
	
	LinearLayout itemsL;
	ProgressBar progressBar;
	TextView noResultsFound;
	TextView sendInvitationTo;
	TextView bePatient;
	EditText usernameE;
	
	/**
	 * Pixel sizes derived from screen density so the rows keep the same physical size on every
	 * screen.
	 */
	float scale;
    int dp5;
    int dp10;
    int dp32;
    int dp42;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_friend);
		
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras, because b is dereferenced without a null check.
		sentInvitations = b.getStringArrayList("invitations");
		
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        itemsL = (LinearLayout) findViewById(R.id.items);
        
        scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, at density 1.5: 5
        // gives 8.0 → 8, 10 gives 15.5 → 15, 42 gives 63.5 → 63, and 32 gives 48.5 → 48.
        dp5 = (int) (5*scale + 0.5f);
        dp10 = (int) (10*scale + 0.5f);
        dp42 = (int) (42*scale + 0.5f);
        dp32 = (int) (32*scale + 0.5f);
		
        dataLayer = new DataLayer(getBaseContext());
        
        
        final Handler handler = new Handler();
        final LinearLayout optionContacts = (LinearLayout) findViewById(R.id.byContacts);
        final LinearLayout optionUsername = (LinearLayout) findViewById(R.id.byUsername);
        final LinearLayout optionsButtons = (LinearLayout) findViewById(R.id.optionsButtons);
        
        final LinearLayout byUsernameForm = (LinearLayout) findViewById(R.id.byUsernameForm);
        usernameE = (EditText) findViewById(R.id.usernameE);
        
        // The username form stays hidden until the "by username" option is tapped; both option
        // buttons are hidden once either is chosen.
        byUsernameForm.setVisibility(View.GONE);
        
        final ScrollView resultsLayout = (ScrollView) findViewById(R.id.resultsLayout);
        
        optionContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				sendInvitationTo.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				
				bePatient.setVisibility(View.VISIBLE);
				optionsButtons.setVisibility(View.GONE);
				resultsLayout.setVisibility(View.VISIBLE);
				
                // The handler belongs to the main thread, so the contacts scan also runs there.
                // The one-second delay lets the progress bar and "be patient" text just made
                // visible draw before that scan blocks.
                handler.postDelayed(new Runnable(){
    		        public void run(){
    		        	loadUsersByContacts();
    			    }
    		    }, 1000L);	
			}
        	
        });
        
        optionUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionsButtons.setVisibility(View.GONE);
				byUsernameForm.setVisibility(View.VISIBLE);
			}
        });
        
        Button close = (Button) findViewById(R.id.buttonClose);
        close.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		closeActivity();
        	}
        });
        
        
        final Button searchByUsername = (Button) findViewById(R.id.searchUserButton);
        searchByUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Searches need at least 3 characters; for example "ab" (length 2) only shows an
				// alert.
				if (usernameE.getText().toString().length() <= 2) {
					Utils.showAlert(AddFriendActivity.this, "Enter minimum 3 characters.");
				} else {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchByUsername.getWindowToken(), 0);
					
					// Old result rows are cleared before each username search; the contacts path
					// adds rows without clearing.
					itemsL.removeAllViews();
					resultsLayout.setVisibility(View.VISIBLE);
					loadUsersByUsername();
				}
				
			}
        });
        
        // These views are looked up after the listeners are set. The listeners read them only when
        // clicked, which happens after onCreate has returned.
        noResultsFound = (TextView)findViewById(R.id.noResultsFound);
        bePatient = (TextView)findViewById(R.id.bePatient);
        sendInvitationTo = (TextView)findViewById(R.id.sendInvitationToMsg);
	}
	                   

    public void closeActivity() {
    	super.onBackPressed();
    }

    void loadUsersByContacts() {
    	// Runs the whole contacts scan synchronously before the request is sent.
    	ArrayList<String> emails = getNameEmailDetails();
    	loadUsers(emails, null);
    }
    
    void loadUsersByUsername() {
    	loadUsers(null, usernameE.getText().toString());
    }
    
    /**
     * Callers pass exactly one of the two arguments. The missing one is sent as an empty JSON
     * array ("[]") or an empty string.
     */
    void loadUsers(ArrayList<String> emails, String user) {
    	progressBar.setVisibility(View.VISIBLE);
    	noResultsFound.setVisibility(View.GONE);
    	
    	JSONArray emailsObject = new JSONArray();
    	if (emails != null) {
    		emailsObject = new JSONArray(emails);
    	}
    	
    	String u = "";
    	if (user != null) {
    		u = user;
    	}
    	
    	// Index 0 is the username and 1 the password. If the stored username is empty, the fields
    	// keep whatever they already held.
    	ArrayList<String> auth = dataLayer.getAuthenticationData();
        if(!auth.get(0).equals("")) {
    	   username = auth.get(0);
	       password = auth.get(1);
	    }
    	
    	WebRunner w = new WebRunner();
    	
        String url = DataS.hostname+"/mobile/find_users";
        
        JSONObject o = new JSONObject();
		try {        	
			// emails is sent as the JSON text of the array, not as a nested array. h is a hash of
			// the same username and password.
			o.put("u", username).put("p", password)
             .put("emails", emailsObject.toString())
             .put("username", u)
             .put("h", Utils.getHashUserPasswd(username, password));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				
		w.setCallback(new WebRunnerCallback() {
		    // This runs when the response arrives. With "auth" equal to 1, each string in "users"
		    // becomes a row. Any other auth value is reported as a password error. Unparsable text
		    // or a missing key falls into the catch and is reported as a connection error.
		    public void onDownloadFinished(String result) {
		    	sendInvitationTo.setVisibility(View.VISIBLE);
		    	progressBar.setVisibility(View.GONE);
		    	
			    try {
			    	JSONObject r = new JSONObject(result);
					if(r.getInt("auth") == 1) { // login ok
						bePatient.setVisibility(View.GONE);
						
						int items = r.getJSONArray("users").length();
						if (items == 0) {
							noResultsFound.setVisibility(View.VISIBLE);
						}
						
				        for(int i=0; i < items; i++) {
				        	String user = r.getJSONArray("users").getString(i);
				            itemsL.addView(renderFriend(i, user));
						}
					} else {
						bePatient.setVisibility(View.GONE);
						noResultsFound.setVisibility(View.VISIBLE);
				        Utils.showAlert(AddFriendActivity.this, getString(R.string.authPasswordError));
					}
							    	
				} catch (JSONException e) {
					bePatient.setVisibility(View.GONE);
					noResultsFound.setVisibility(View.VISIBLE);
			        Utils.showAlert(AddFriendActivity.this, getString(R.string.workoutsConnectionError));
				}
			}	
		});
		
		w.execute(url, o);
    }

    View renderFriend(int position, final String user) {    	   	
    	RelativeLayout container = new RelativeLayout(this);
    	container.setBackgroundColor(Color.parseColor("#091929"));
    	container.setPadding(dp10, dp10, dp10, dp10);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    	          LinearLayout.LayoutParams.MATCH_PARENT,
    	          LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(0, 0, 0, dp5);
    	container.setLayoutParams(params);
    	
	    final ImageView sendInvB = new ImageView(this);
	    
	    // Users already invited get the sent icon, and the block below attaches no listeners for
	    // them.
	    if (sentInvitations.contains(user)) {
	    	sendInvB.setImageResource(R.drawable.sent);
	    } else {
	    	sendInvB.setImageResource(R.drawable.add_friend);
	    }
	    
	    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(dp32, dp32);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.setMargins(0, 0, 0, 0);
	    container.addView(sendInvB, relativeLayoutParams);
	    
	    if (sentInvitations.contains(user) == false) {
		    sendInvB.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {  
				    	case MotionEvent.ACTION_DOWN: {  
				    		// Gives press feedback only. Returning false leaves the event
				    		// unconsumed, so the click listener still fires.
				    		v.setBackgroundColor(Color.parseColor("#3080ff"));
				            break;  
				        }  
				        case MotionEvent.ACTION_UP: {  
				        	v.setBackgroundColor(Color.TRANSPARENT);
				            break;  
				        }  
				    }  
					return false;
				}
		    });
	    
		    sendInvB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The non-cancelable dialog blocks further taps until the response arrives;
					// the callback dismisses it first.
					progDialog = new ProgressDialog(AddFriendActivity.this);
			        progDialog.setCancelable(false);
			        progDialog.setMessage(getString(R.string.signinConnecting));
			        progDialog.show();
			        
			    	WebRunner w = new WebRunner();
			    	
		        	String url = DataS.hostname+"/mobile/send_invitation";
		        	
		        	JSONObject o = new JSONObject();
					try {        	
						o.put("u", username).put("p", password)
			             .put("inv_to", user)
			             .put("h", Utils.getHashUserPasswd(username, password));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				
					w.setCallback(new WebRunnerCallback() {
	        			
					    public void onDownloadFinished(String result) {  
					    	progDialog.dismiss();
					    	 
							try {
								JSONObject r = new JSONObject(result);
								if(r.getInt("auth") == 1) {
									sendInvB.setImageResource(R.drawable.sent);
									// Removing the click listener stops repeat invitations from
									// this row; the highlight touch listener stays.
									sendInvB.setOnClickListener(null);
									sentInvitations.add(user);
									// Keeps the list of the activity that launched this screen in
									// step. It requires FriendsActivitiesActivity.instance to be
									// non-null at this point.
									FriendsActivitiesActivity.instance.sentInvitations.add(user);
									Toast.makeText(AddFriendActivity.this, getString(R.string.invitationSent), Toast.LENGTH_SHORT).show();
								} else {
						        	Utils.showAlert(AddFriendActivity.this, getString(R.string.authPasswordError));
						        }
									
							} catch (JSONException e) {
								Utils.showAlert(AddFriendActivity.this, getString(R.string.workoutsConnectionError));
							}
							
					    }
	        		
	        		});
					
					w.execute(url, o);
					   
				}
		    });
	    }
	    
	    TextView t = new TextView(this);
	    t.setText(user);
	    t.setSingleLine(true);
	    t.setEllipsize(TextUtils.TruncateAt.END);
	    t.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	    // The right padding of icon width plus 5dp keeps the ellipsized name from running under
	    // the icon.
	    t.setPadding(0,0,dp32+dp5,0);
    	
	    RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams1.addRule(RelativeLayout.LEFT_OF, sendInvB.getId());
        
        container.addView(t, relativeLayoutParams1);

	    return container;
    }
 
    public ArrayList<String> getNameEmailDetails() {
        ArrayList<String> names=new  ArrayList<String>();
        ContentResolver cr = getContentResolver();
        // For every contact, a second query fetches its email rows by CONTACT_ID. Null emails are
        // skipped and duplicates are kept, so a contact with two addresses adds two entries. With
        // no contacts the list comes back empty.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = "";
                Cursor cur1 = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[] { id }, null);
                while (cur1.moveToNext()) {
                    //to get the contact names
                    name = cur1.getString(cur1
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String email = cur1.getString(cur1
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                   if(email != null)
                   names.add(email);
                   
                }
                cur1.close();
            }
        }
        cur.close();
        return names;
    } 
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Reports this screen's start and stop to analytics, paired with onStop.
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
}
