/*
 * Lists the app's settings as title/value rows and lets a tapped row change its setting, usually
 * through a choice dialog. load() reads the settings from DataLayer and the static DataS fields,
 * builds the rows and installs a click handler that maps row positions back to settings. Because
 * the privacy, password, tracking and autosync rows appear only for signed-in users, the same
 * setting sits at different positions depending on authenticated. Most choices are saved locally
 * and then rebuild the list through load(). The privacy choice is first sent to the server by
 * SetterTask and is saved locally only when the server accepts it.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class PreferencesActivity extends Activity {

	/**
	 * Static reference to the most recently created instance. SetterTask uses it as the context
	 * for its progress dialog and alerts.
	 */
	public static PreferencesActivity instance = null;
	/**
	 * Recreated on every load() call and used by the dialog handlers and SetterTask to persist
	 * values.
	 */
	private DataLayer dataLayer = null;
	private String username = null;
	private ProgressDialog progDialog = null;
	private String password = null;
	/**
	 * Set when stored credentials exist. It decides which rows are shown and how click positions
	 * map to settings.
	 */
	private boolean authenticated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		
		instance = this;
		
		TextView versionTV = (TextView) this.findViewById(R.id.appVersion);
		
		String version = null;
		
		// If the package cannot be found, the version label keeps its layout text.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionTV.setText("ver: " + version);
		} catch (PackageManager.NameNotFoundException nnfe) {
			
		}
	}
	
	@Override
	public void onResume() {
		// load() runs on every resume, so the rows show values that other screens may have
		// changed, such as the password set in AuthenticationActivity.
		load();
		super.onResume();
	}
	
	/**
	 * Builds the rows in a fixed order. Signed in: ads, password, privacy, unit, speed/pace,
	 * autopause, tracking, accuracy, autosync, then heart rate. Otherwise: ads, unit, speed/pace,
	 * autopause, accuracy, then heart rate. The click handler below depends on exactly this order.
	 */
	public void load() {
		dataLayer = new DataLayer(getBaseContext());
		
		ListView listViewPreferences = (ListView) findViewById(R.id.listViewPreferences);
		
		// check authentication
		ArrayList<String> authData = dataLayer.getAuthenticationData();
		// The first entry is the user name and the second the password; they are kept so
		// SetterTask can sign its request.
		if (authData.get(0)!="") {
			username = authData.get(0);
			password = authData.get(1);
			authenticated = true;
		}
		
		int is_private = 0;
		// A missing or non-numeric stored value leaves privacy at 0, which shows the "all" option.
		try {
			is_private = Integer.valueOf(dataLayer.getSettingsValue("is_private"));
		} catch(Exception e) {
			// cannot read is_private
		}
		
		ArrayList<PreferencesData> preferences = new ArrayList<PreferencesData>();
		// A premium status reported by the server overrides the local on/off label.
		String noadsValue = getString(R.string.preferencesOff); if (DataS.noads) noadsValue=getString(R.string.preferencesOn);
		if (DataS.noadsServer) {
			noadsValue = "You are the PREMIUM user :)";
		}
		preferences.add(new PreferencesData(getString(R.string.turnOffAds), noadsValue));

		// Password and privacy rows take positions 1 and 2 for signed-in users and push every
		// later row down by two.
		if (authenticated) {
			preferences.add(new PreferencesData(getString(R.string.preferencesTitle), getString(R.string.preferencesSetPassword)));
			String privacyOption = getString(R.string.preferencesPrivacyAll); if (is_private==1) privacyOption=getString(R.string.preferencesPrivacyFriends);
			preferences.add(new PreferencesData(getString(R.string.preferencesPrivacy), privacyOption));
		}
		String unit = getString(R.string.preferencesKm); if (DataS.unit==1) unit = getString(R.string.preferencesMiles);
		preferences.add(new PreferencesData(getString(R.string.preferencesUnit), unit));
		String velocityOption = getString(R.string.lapsSpeed); if (DataS.velocityType==1) velocityOption = getString(R.string.iiPace);
		preferences.add(new PreferencesData(getString(R.string.preferencesSpeedOrPace), velocityOption));
		String autopauseOption = getString(R.string.asetAutopauseOff); if (DataS.autoPauseEnabled==1) autopauseOption = getString(R.string.preferencesAutopauseOn);
		preferences.add(new PreferencesData(getString(R.string.preferencesAutopause), autopauseOption));
		if (authenticated) {
			String rttoption = getString(R.string.preferencesRTTyes); if (DataS.isRTToff==1) rttoption = getString(R.string.preferencesRTTno);
			preferences.add(new PreferencesData(getString(R.string.preferencesRTT), rttoption));
		}
		String accuracyoption = getString(R.string.preferencesAccuracyYes); if (DataS.isAccuracyFilterOff==1) accuracyoption = getString(R.string.preferencesAccuracyNo);
		preferences.add(new PreferencesData(getString(R.string.preferencesAccuracy), accuracyoption));
		
		int v = 4;

		if (authenticated) {
			// display autosync
			String autosyncoption = getString(R.string.preferencesOn); if (DataS.autoSyncOff==1) autosyncoption = getString(R.string.preferencesOff);
			preferences.add(new PreferencesData(getString(R.string.preferencesAutoSync), autosyncoption));
			v = 8;
		}

		// The heart rate row is added only on API 18 or later with Bluetooth LE support, so it can
		// be missing from the end of the list.
		if (android.os.Build.VERSION.SDK_INT >= 18 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			preferences.add(new PreferencesData(getString(R.string.heart_rate_monitor), DataS.heartRateDeviceName));
			v++;
		}

		
		PreferencesAdapter adapter = new PreferencesAdapter(PreferencesActivity.this, R.layout.preferencesrow, preferences);
        listViewPreferences.setAdapter(adapter);
        
        // Each branch pairs a signed-in position with a signed-out position for the same row. For
        // example, unit is position 3 when signed in and 1 otherwise. In every dialog, which is 0
        // for the first item and 1 for the second, and that index is stored directly as the
        // setting value.
        listViewPreferences.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// When the server already grants premium, tapping the ads row does nothing.
				if (position == 0 && !DataS.noadsServer) {
					// turn off or on ads
					if (MainActivity.instance.bp != null) {
						// A user who already has no ads is sent to the app's store page; otherwise
						// a subscription purchase starts through the billing helper held by
						// MainActivity.
						if (DataS.noads) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.bralaza.runlogcom"));
							startActivity(intent);
						} else {
							MainActivity.instance.bp.subscribe(MainActivity.instance,"noads6zl");
						}
					} else {
						Toast toast = Toast.makeText(PreferencesActivity.this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_LONG);
						toast.show();
					}
				} else if (authenticated && position == 1) {
					// set password
					Intent myIntent = new Intent(PreferencesActivity.this, AuthenticationActivity.class);
		        	// Signed-in users only; opens the screen for setting the account password.
		        	PreferencesActivity.this.startActivity(myIntent);
				} else if (authenticated && position == 2) {
					// set privacy
					final String [] items = {getString(R.string.preferencesPrivacyAll), getString(R.string.preferencesPrivacyFriends) };
					// Privacy is changed on the server, so this choice goes through SetterTask
					// instead of being written locally first.
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// A new task is needed for every choice, because an AsyncTask can be
							// executed only once.
							SetterTask st = new SetterTask();
							st.setKey("is_private");
							st.setValue(String.valueOf(which));
							st.execute();
						}
					});
					ab.show();
				} else if (authenticated && position == 3 || !authenticated && position == 1) {
					// set unit
					final String [] items = {getString(R.string.preferencesKm), getString(R.string.preferencesMiles) };
					// Unit choice: 0 for kilometres, 1 for miles.
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// The choice is written to storage and to DataS, and the list is
							// rebuilt so the row shows the new label.
							PreferencesActivity.this.dataLayer.setSettingsValue("unit", String.valueOf(which));
							DataS.unit = which;
							PreferencesActivity.this.load();
							// The dashboard icon and the wear device settings depend on the unit,
							// so both are refreshed.
							DashboardActivity.instance.refreshWorkoutIcon();
							WearSettingsUpdater wearUpdater = new WearSettingsUpdater();
							wearUpdater.updateSettings(PreferencesActivity.this);
						}
					});
					ab.show();
					
				} else if (authenticated && position == 4 || !authenticated && position == 2) {
					// set speed or pace
					final String [] items = {getString(R.string.lapsSpeed), getString(R.string.iiPace) };
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// 0 stores speed and 1 stores pace. The wear device is updated because
							// it shows the same value.
							PreferencesActivity.this.dataLayer.setSettingsValue("velocityType", String.valueOf(which));
							DataS.velocityType = which;
							PreferencesActivity.this.load();
							WearSettingsUpdater wearUpdater = new WearSettingsUpdater();
							wearUpdater.updateSettings(PreferencesActivity.this);
						}
					});
					ab.show();
				} else if (authenticated && position == 5 ||  !authenticated && position == 3 ) {
					// set autopause
					final String [] items = {getString(R.string.asetAutopauseOff), getString(R.string.preferencesAutopauseOn) };
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// 0 turns autopause off and 1 turns it on, matching the check in
							// load().
							PreferencesActivity.this.dataLayer.setSettingsValue("autoPauseEnabled", String.valueOf(which));
							DataS.autoPauseEnabled = which;
							PreferencesActivity.this.load();
						}
					});
					ab.show();
				} else if (authenticated && position == 6) {
					// set rtt
					final String [] items = {getString(R.string.preferencesRTTyes), getString(R.string.preferencesRTTno) };
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// The stored value is inverted: 0 keeps tracking on and 1 turns it
							// off.
							PreferencesActivity.this.dataLayer.setSettingsValue("isRTToff", String.valueOf(which));
							DataS.isRTToff = which;
							PreferencesActivity.this.load();
						}
					});
					ab.show();
				} else if (authenticated && position == 7 || !authenticated && position == 4) {
					// set accuracy filtering
					final String [] items = {getString(R.string.preferencesAccuracyYes), getString(R.string.preferencesAccuracyNo) };
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// Also inverted: 0 keeps accuracy filtering on and 1 turns it off.
							PreferencesActivity.this.dataLayer.setSettingsValue("isAccuracyFilterOff", String.valueOf(which));
							DataS.isAccuracyFilterOff = which;
							PreferencesActivity.this.load();
						}
					});
					ab.show();
				} else if (authenticated && position == 8) {
					// set autosync
					final String [] items = {getString(R.string.preferencesOn), getString(R.string.preferencesOff) };
					AlertDialog.Builder ab = new AlertDialog.Builder (PreferencesActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						// Click listener:
						public void onClick(DialogInterface dialog, int which) {
							// Autosync is persisted through DataS.saveToStorage, not through
							// DataLayer as the other choices are.
							DataS.autoSyncOff = which;
							// Saving before load() lets the rebuilt row read the new value from
							// DataS.
							DataS.saveToStorage(PreferencesActivity.this);
							PreferencesActivity.this.load();
							
							// sync if turned on and not synced yet
							if (DataS.autoSyncOff == 0 && SyncAPI.status == 0) {
								SyncAPI syncAPI = new SyncAPI(PreferencesActivity.this);
								syncAPI.synchronize();
							}
						}
					});
					ab.show();
				} else if (authenticated && position == 9 || !authenticated && position == 5) {
					// open heart rate settings activity
					Intent myIntent = new Intent(PreferencesActivity.this, HeartRateSettingsActivity.class);
					// Reached at position 9 when signed in and 5 otherwise, which matches the
					// row's place only when the earlier rows are all present.
					PreferencesActivity.this.startActivity(myIntent);
				}

				
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_preferences, menu);
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Get an Analytics tracker to report the activity start
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Sends one key/value pair to the server in the background while a blocking progress dialog is
	 * shown. The key and value must be set before execute(). After the result arrives, the list is
	 * always rebuilt.
	 */
	private class SetterTask extends AsyncTask<Void, Void, SimpleResult> {
		public String key = "";
		public String value = "";
		
		/**
		 * key and value default to empty strings if the setters are not called.
		 */
		public void setKey(String key) {
			this.key = key;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
	    protected SimpleResult doInBackground(Void... arg0) {
			// send the setting to the server
			RunlogCommunicator communicator = new RunlogCommunicator(username, password, null);
	        // Runs off the UI thread using the credentials captured by load(). The result's status
	        // is interpreted in onPostExecute.
	        return communicator.setValue(key, value);
		}
		
		@Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
			// Start and show the progress dialog
	        progDialog = new ProgressDialog(PreferencesActivity.instance);
	        // The dialog cannot be dismissed by the user, so it blocks the screen until
	        // onPostExecute closes it.
	        progDialog.setCancelable(false);
	        progDialog.setMessage(PreferencesActivity.this.getString(R.string.signinConnecting));
	        progDialog.show();
	    }
		
		
		@Override
		protected void onPostExecute(SimpleResult rs) {
			// Runs on the UI thread after the request finishes. Any status other than 0, 1 or 2
			// skips both saving and alerts but still dismisses the dialog and reloads.
			int status = rs.status;
			String msg = rs.msg;
			
			// status 0 unauthenticated user, wrong password
			// status 1 OK
			// status 2 connection error
			
			if (status == 1) {
				// Only a privacy change accepted by the server is written locally, so the row then
				// shows the server's value.
				if (key=="is_private") {
					PreferencesActivity.this.dataLayer.setSettingsValue(key, value);
				}
			} else if (status == 0) {
				Utils.showAlert(PreferencesActivity.instance, getString(R.string.authPasswordError));
			} else if (status == 2) {
				Utils.showAlert(PreferencesActivity.instance, getString(R.string.workoutsConnectionError));
			}
			
			// The dialog is closed on every outcome, so the screen never stays blocked after a
			// response.
			progDialog.dismiss();
			
			// Reloading rebuilds the rows from local storage; a rejected privacy change therefore
			// still shows the old option.
			PreferencesActivity.this.load();
			
		}
		
	}
	
}
