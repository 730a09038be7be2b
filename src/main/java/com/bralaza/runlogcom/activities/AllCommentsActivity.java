/*
 * Loads and shows every comment on one online workout. onCreate reads the workout's external id
 * and owner from the intent extras and the stored login from DataLayer. loadAllComments then posts
 * these as a JSON object to the read_comments endpoint through WebRunner. The callback hides the
 * progress bar and does one of three things. It renders the response with CommentsWidget into the
 * items layout, shows an authentication alert, or shows the network-error text with a reload
 * button that repeats the request.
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
import com.bralaza.runlogcom.libs.CommentsWidget;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AllCommentsActivity extends Activity {

	DataLayer dataLayer;
	String owner;
	String username;
	String password;
	Long external_id;
	ProgressBar pb;
	TextView alert;
	TextView alert2;
	TextView alertNoComments;
	Button reloadB;
	LinearLayout itemsLL;
	Integer parent_limit;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_comments);
		
		external_id = getIntent().getExtras().getLong("external_id");
		owner = getIntent().getExtras().getString("owner");
		parent_limit = getIntent().getExtras().getInt("limit");		
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		alert = (TextView)findViewById(R.id.alertNetworkError);
		alert.setVisibility(View.GONE);
		alertNoComments = (TextView)findViewById(R.id.alertNoComments);
		alertNoComments.setVisibility(View.GONE);
		itemsLL = (LinearLayout)findViewById(R.id.items);
		reloadB = (Button)findViewById(R.id.reloadB);
		reloadB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAllComments();
			}
		});
		
		dataLayer = new DataLayer( this.getBaseContext() );		
		// authentication data
		ArrayList<String> auth = dataLayer.getAuthenticationData();
		// An empty stored username means no login, which leaves username and password null for the
		// request.
		if ( !auth.get(0).equals("") ) {
			username = auth.get(0);
			password = auth.get(1);
		}
		
		loadAllComments();
		
		
	}
	
	/**
	 * Puts the screen back into its loading state before each request, so a reload after an error
	 * hides the old alert and button.
	 */
	void loadAllComments() {
		pb.setVisibility(View.VISIBLE);	
		alert.setVisibility(View.GONE);
		reloadB.setVisibility(View.GONE);
		alertNoComments.setVisibility(View.GONE);
		
		WebRunner w = new WebRunner();
		String url = DataS.hostname+"/mobile/read_comments";	
		JSONObject o = new JSONObject();

		try {
			o.put("u", this.username);
			o.put("o", this.owner);
			o.put("w", this.external_id);
			o.put("p", this.password);
			// Along with the raw credentials, a hash of username and password computed by Utils is
			// sent under "h". A JSONException here is only logged, and the request is still sent.
			o.put("h", Utils.getHashUserPasswd(this.username, this.password));
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
		w.setCallback( new WebRunnerCallback() {
			@Override
			public void onDownloadFinished(String result) {
				pb.setVisibility(View.GONE);	
				try {
					JSONObject r = new JSONObject(result);
					int auth = r.getInt("auth");
					// The response's "auth" field picks the branch. The value 1 means the login
					// was accepted; any other value shows the password error and leaves the error
					// text and reload button hidden.
					if ( auth == 1 ) {
						try {
							int comments_count = r.getInt("comments_count");
							int items = r.getJSONArray("comments").length();
							
							// if no comments show the warning
							if ( items == 0 ) {
								alertNoComments.setVisibility(View.VISIBLE);
							}
							else {
								alertNoComments.setVisibility(View.GONE);
							}
							
							CommentsWidget cw = new CommentsWidget( AllCommentsActivity.this, r, username, password, owner, 1000, "all_comments" );
							View commentsView = cw.renderComments();
							itemsLL.addView(commentsView);
						} catch ( Exception e ) {
							alert.setVisibility(View.VISIBLE);
							reloadB.setVisibility(View.VISIBLE);
						} ;
					}
					else {
						// auth error
						Utils.showAlert( AllCommentsActivity.this, getString(R.string.authPasswordError) );
					}					
				} catch (JSONException e) {
					alert.setVisibility(View.VISIBLE);
					reloadB.setVisibility(View.VISIBLE);

				}
			}
		});
		
		w.execute(url, o);				
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Get an Analytics tracker to report app starts & uncaught exceptions etc.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }	
}
