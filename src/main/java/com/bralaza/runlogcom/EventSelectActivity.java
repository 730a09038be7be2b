/*
 * Lets the user link a race event to a workout on a chosen date, or sign up for an event on a
 * future date. Intent extras give the sport, distance, date and position. onCreate lists the local
 * workouts for that day and distance as radio buttons and starts LoadEventsTask, which fills a
 * second radio group with matching events from the server. Radio clicks and the add-new buttons
 * only set the shared fields eventData, workoutId, newEvent and newActivity. The Next button
 * checks those fields, then confirms and runs CreateEventTask, runs JoinEventTask, or saves
 * directly; each successful path ends in saveResultAndCloseActivity.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSelectActivity extends Activity {
	Button prev;
	Button next;
	String city;
	int unit = 0;
	long distance;
	int mYear;
	int mMonth;
	int mDay;
	DataLayer dataLayer;
	/**
	 * Zero means no existing workout has been picked. It is replaced by the new row id when a
	 * manual activity is added.
	 */
	long workoutId = 0;
	/**
	 * Holds the chosen event. Its eventId stays 0 until a listed event is clicked or the server
	 * returns an id for a new one, and the Next check relies on that.
	 */
	EventData eventData = new EventData();
	boolean eventNameSelected = false;
	ArrayList<RadioButton> activityButtons = new ArrayList<RadioButton>();
	EditText editTextEventName;
	EditText editTextHours;
	EditText editTextMinutes;
	EditText editTextSeconds;
	LinearLayout eventsList;
	LinearLayout buttonsLayout;
	ProgressBar progressBar;
	double lat = 0;
	double lng = 0;
	int sportId = 0;
	boolean newActivity = false;
	boolean newEvent = false;
	/**
	 * Set once in onCreate when the chosen date lies after now. It skips the workout steps and
	 * makes the flow join the event instead.
	 */
	boolean future = false;
	/**
	 * Shared by the create and join tasks, so the dialog shown before creating can be dismissed by
	 * the join that follows it.
	 */
	ProgressDialog progDialog;
	/**
	 * These stay null when the first stored authentication value is empty, and the communicator is
	 * then built with null credentials.
	 */
	private String username = null;
	private String password = null;
	LinearLayout matchedEventsContainer;
	LinearLayout matchedActivitiesContainer;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_select);
		// The month uses Calendar's zero-based numbering, as both the Calendar.set below and the
		// Date constructor in saveResultAndCloseActivity treat it.
		sportId = this.getIntent().getExtras().getInt("sport");
		Log.e("SEL", String.valueOf(sportId));
		unit = this.getIntent().getExtras().getInt("unit");
		distance = this.getIntent().getExtras().getLong("distance");
		lat = this.getIntent().getExtras().getDouble("lat");
		lng = this.getIntent().getExtras().getDouble("lng");
		mYear = this.getIntent().getExtras().getInt("year");
		mMonth = this.getIntent().getExtras().getInt("month");
		mDay = this.getIntent().getExtras().getInt("day");
		city = this.getIntent().getExtras().getString("city");
		// Both calendars keep the current time of day. Because selected is built first, its millis
		// are not later than today's for the same date, so today counts as not future; only a date
		// from tomorrow on gives compareTo > 0.
		Calendar selected = Calendar.getInstance();
		selected.set(mYear,mMonth,mDay);
		Calendar today = Calendar.getInstance();
		matchedEventsContainer = (LinearLayout)findViewById(R.id.matchedEventsContainer);
		matchedActivitiesContainer = (LinearLayout)findViewById(R.id.matchedActivitiesContainer);
		// A future event has no recorded activity to attach, so the activity section is hidden
		if(selected.compareTo(today)<=0){
			future = false;
		}else{
			matchedActivitiesContainer.setVisibility(LinearLayout.GONE);
			future = true;
		}
		dataLayer = new DataLayer(getBaseContext());
		next = (Button)findViewById(R.id.buttonNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in this order and only the first failure is shown. An event must
				// be picked or a new one opened, a new event needs a name, a past date needs a
				// workout, and a new workout needs a duration.
				if(eventData.eventId == 0 && !newEvent){
					Utils.showAlert(EventSelectActivity.this, getString(R.string.selectEvent));
				}else if(newEvent && editTextEventName.getText().toString().equals("")){
					Utils.showAlert(EventSelectActivity.this, getString(R.string.enterEventName));
				}else if(!future && workoutId == 0 && !newActivity){
					Utils.showAlert(EventSelectActivity.this, getString(R.string.selectActivity));
				}else if(newActivity && editTextHours.getText().toString().equals("") && editTextMinutes.getText().toString().equals("") && editTextSeconds.getText().toString().equals("")){
					Utils.showAlert(EventSelectActivity.this, getString(R.string.enterDuration));
				}else if(newEvent){
					AlertDialog.Builder builder = createEventNameConfirmationMessage();
					builder.show();
				}else if(future){
					progDialog = new ProgressDialog(EventSelectActivity.this);
					progDialog.setCancelable(false);
					progDialog.setMessage(getApplicationContext().getResources().getString(R.string.authAuthentication));
					progDialog.show();
					JoinEventTask task = new JoinEventTask();
					task.execute(eventData.eventId);
				}else{
					saveResultAndCloseActivity();
				}
			}
		});
		prev = (Button)findViewById(R.id.buttonPrev);
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		// Index 0 is the username and index 1 the password.
		ArrayList<String> authData = dataLayer.getAuthenticationData();
		if (!authData.get(0).equals("")) {
			username = authData.get(0);
			password = authData.get(1);
		}
		Log.e("SPORT ID",String.valueOf(sportId));
		// Only local workouts that match the distance, date and sport are offered for linking.
		ArrayList<WorkoutData> workouts = dataLayer.getWorkoutsByDistanceAndDate(distance, mYear, mMonth, mDay,sportId);
		RadioGroup activitesGroup = (RadioGroup) findViewById(R.id.activityRadios);
		TextView noActivitiesMsg = (TextView)findViewById(R.id.noActivitiesMsg);
		TextView addNewActivitiesOr = (TextView)findViewById(R.id.addNewActivitiesOr);
		if(workouts.size() > 0){
			noActivitiesMsg.setVisibility(RadioButton.GONE);
			addNewActivitiesOr.setVisibility(RadioButton.VISIBLE);
		}else{
			noActivitiesMsg.setVisibility(RadioButton.VISIBLE);
			addNewActivitiesOr.setVisibility(RadioButton.GONE);
		}
		for(int i = 0;i < workouts.size();i++){
			final WorkoutData w = workouts.get(i);
			RadioButton rb = new RadioButton(this); 
			rb.setText(Utils.formatHumanizedDuration(w.duration));
			activitesGroup.addView(rb);
			// Each button captures its own workout, so a click overwrites workoutId with that
			// row's id.
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					workoutId = w.id;
				}
			});
			activityButtons.add(rb);
			Log.e("Distance",String.valueOf(w.distance));
		}
		Button addNewActivity = (Button)findViewById(R.id.addNewActivityButton);
		addNewActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing here shows the list again. Once set, newActivity makes Next ask for a
				// duration, and saving inserts a new workout instead of using workoutId.
				LinearLayout activitiesList = (LinearLayout)findViewById(R.id.activitiesList);
				activitiesList.setVisibility(RadioButton.GONE);
				LinearLayout newActivityFields = (LinearLayout)findViewById(R.id.newActivityFields);
				newActivityFields.setVisibility(LinearLayout.VISIBLE);
				TextView activitiesTitle = (TextView)findViewById(R.id.activitiesTitle);
				activitiesTitle.setText(getString(R.string.createNewActivity));
				newActivity = true;
			}
		});
		eventsList = (LinearLayout)findViewById(R.id.eventsList);
		Button addNewEvent = (Button)findViewById(R.id.addNewEventButton);
		addNewEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Once newEvent is set, Next asks for a name and goes through event creation
				// instead of using a listed eventData.
				eventsList.setVisibility(LinearLayout.GONE);
				LinearLayout newEventForm = (LinearLayout)findViewById(R.id.newEventForm);
				newEventForm.setVisibility(LinearLayout.VISIBLE);
				TextView eventsTitle = (TextView)findViewById(R.id.eventsTitle);
				eventsTitle.setText(getString(R.string.createNewEvent));
				newEvent = true;
			}
		});
		editTextEventName = (EditText)findViewById(R.id.editTextEventName);
		editTextEventName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				eventNameSelected = true;
				return false;
			}
		});
		editTextMinutes = (EditText)findViewById(R.id.editTextMinutes);
		// Minutes and seconds are limited to 0 to 59. Hours have no filter.
		editTextMinutes.setFilters(new InputFilter[]{ new InputFilterMinMax("0","59")});
		editTextHours = (EditText)findViewById(R.id.editTextHours);
		editTextSeconds = (EditText)findViewById(R.id.editTextSeconds);
		editTextSeconds.setFilters(new InputFilter[]{ new InputFilterMinMax("0","59")});
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// This must follow the lookups of progressBar and eventsList above, because loadEvents
		// uses both at once.
		loadEvents();
		buttonsLayout = (LinearLayout)findViewById(R.id.buttons);
	}
	/**
	 * Builds the yes/no dialog that echoes the typed name, without showing it. Yes copies the
	 * screen state into a fresh EventData, makes it the current eventData with eventId 0, and
	 * starts CreateEventTask. No only closes the dialog.
	 */
	private AlertDialog.Builder createEventNameConfirmationMessage(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				switch (which){ 
					case DialogInterface.BUTTON_POSITIVE: { 
						EventData data = new EventData();
						data.mDay = mDay;
						data.sportId = sportId;
						data.mMonth = mMonth;
						data.mYear = mYear;
						data.distance = distance;
						data.city = city;
						data.lat = lat;
						data.future = future;
						data.lng = lng;
						data.name = editTextEventName.getText().toString();
						eventData = data;
						CreateEventTask task = new CreateEventTask();
						task.execute(data);
						break; 
					} 
					case DialogInterface.BUTTON_NEGATIVE:
						break; 
				} 
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.notyposAsk) + editTextEventName.getText().toString())
				.setPositiveButton(getString(R.string.manuYes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener);
		return builder;
	}
	/**
	 * For past dates, links workoutId to eventData in the local store, first inserting a manual
	 * workout if one was entered. For future dates nothing is stored here, because JoinEventTask
	 * has already saved the event. In both cases the caller gets a sync result.
	 */
	void saveResultAndCloseActivity(){
		if(!future){
			if(newActivity){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The deprecated Date constructor takes years since 1900 and uses local time. The
				// stored string is therefore local noon of the chosen day in GMT, which reads
				// 10:00:00 at UTC+2.
				Date date = new Date(mYear-1900,mMonth,mDay,12,0,0);
				String dateFormatted = dateFormat.format(date);
				int duration_hours = 0;
				// An empty or non-numeric field leaves that part at 0.
				try{
					duration_hours = Integer.valueOf(editTextHours.getText().toString());
				}catch(NumberFormatException e){}
				int duration_minutes = 0;
				try{
					duration_minutes = Integer.valueOf(editTextMinutes.getText().toString());
				}catch(NumberFormatException e){}
				int duration_seconds = 0;
				try{
					duration_seconds = Integer.valueOf(editTextSeconds.getText().toString());
				}catch(NumberFormatException e){}

				// The result is in milliseconds: 1 h 5 min 30 s gives (3600 + 300 + 30) * 1000 =
				// 3930000.
				long duration = (duration_hours * 3600 + duration_minutes * 60 + duration_seconds) * 1000;
				long shoes = DataS.loadDefaultEquipment(this, this.sportId);
				// The returned row id becomes workoutId, so the event assignment below applies to
				// the new workout.
				workoutId = dataLayer.addManualActivity(this.sportId, dateFormatted, duration, distance, shoes, 0, "");
			}

			// The changed workout is marked as not synced, to match the sync result returned
			// below.
			dataLayer.assignEvent(workoutId, eventData);
			dataLayer.setActivityNotSynced(workoutId);
		}
		Toast.makeText(EventSelectActivity.this,getString(R.string.eventAdded),Toast.LENGTH_SHORT).show();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result","sync");
		setResult(RESULT_OK,returnIntent);
		finish();
		overridePendingTransition(0, 0);
	}
	/**
	 * Sends the date, sport, distance and position as search criteria; name and city are left
	 * unset. The spinner replaces the list until onPostExecute brings it back.
	 */
	void loadEvents(){
		progressBar.setVisibility(ProgressBar.VISIBLE);
		eventsList.setVisibility(LinearLayout.GONE);
		EventData data = new EventData();
		data.mDay = mDay;
		data.sportId = sportId;
		data.mMonth = mMonth;
		data.mYear = mYear;
		data.distance = distance;
		data.lat = lat;
		data.lng = lng;
		LoadEventsTask task = new LoadEventsTask();
		task.execute(data);
	}
	class LoadEventsTask extends AsyncTask<EventData, Void, JSONObject> {
		/**
		 * Runs off the UI thread. The raw result goes unchanged to onPostExecute, which does all
		 * the parsing.
		 */
		protected JSONObject doInBackground(EventData... params) {
			RunlogCommunicator communicator = new RunlogCommunicator(username, password,null);
			return communicator.getEventByCriteria(params[0]);
		}
		protected void onPostExecute(JSONObject response) {
			try{
				// Any failure while parsing, including a null response, is reported. The list is
				// still shown without the radio buttons that were not yet added.
				JSONArray events = response.getJSONArray("events");
				TextView orNewEvent = (TextView)findViewById(R.id.orNewEvent);
				// With no events, the none-matched message keeps its layout visibility and only
				// the alternative prompt is hidden.
				if(events.length() > 0){
					TextView noEventsMatched = (TextView)findViewById(R.id.noEventsMatched);
					noEventsMatched.setVisibility(TextView.GONE);
					orNewEvent.setVisibility(TextView.VISIBLE);
					RadioGroup eventsGroup = (RadioGroup) findViewById(R.id.eventsGroup);
					for(int i=0;i < events.length();i++){
						JSONObject event = events.getJSONObject(i);
						RadioButton rb = new RadioButton(EventSelectActivity.this);
						final String name = event.getString("name");
						final EventData e = new EventData();
						e.name = event.getString("name");
						e.eventId = event.getLong("event_id");
						e.distance = event.getLong("distance");
						e.city = event.getString("location");
						e.sportId = event.getInt("sport_id");
						e.start = event.getString("start");
						e.lng = event.getDouble("lng");
						e.lat = event.getDouble("lat");
						// Each button keeps its own parsed EventData. The last clicked event
						// becomes eventData and carries the server's event_id.
						rb.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								eventData = e;
							}
						});
						rb.setText(name);
						eventsGroup.addView(rb);
					}
				}else{
					orNewEvent.setVisibility(TextView.GONE);
				}
			}catch(Exception e){
				Utils.showAlert(EventSelectActivity.this, getString(R.string.workoutsConnectionError));
			}
			// Reached after both success and failure, so the spinner is cleared and the list shown
			// in either case.
			progressBar.setVisibility(ProgressBar.GONE);
			eventsList.setVisibility(LinearLayout.VISIBLE);
		}
	}
	/**
	 * Looks up the locality and country code for the position, then asks the server to create the
	 * event.
	 */
	class CreateEventTask extends AsyncTask<EventData, Void, JSONObject> {
		protected JSONObject doInBackground(EventData... params) {
			JSONObject response = null;
			EventData data = params[0];
			Geocoder geocoder;
			geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
			try {
				RunlogCommunicator communicator = new RunlogCommunicator(username, password,null);
				// The geocoder uses the activity's own lat/lng, which are the same values copied
				// into data. The locality and country code override the passed city only when they
				// are present; without an address the event is sent as entered.
				List<Address> addresses = geocoder.getFromLocation(lat,lng, 1);
				if(addresses != null && !addresses.isEmpty()){
					String city = addresses.get(0).getLocality();
					if(city != null && !city.equals("")){
						data.city = city;
					}
					String country_code = addresses.get(0).getCountryCode();
					if(country_code != null && !country_code.equals("")){
						data.country_code = country_code;
					}
				}
				response = communicator.createEvent(data);
			} catch (Exception e) {
				// A failure in the geocoder or the request leaves response null. onPostExecute
				// then reports a communication error.
				Log.e("Errior", String.valueOf(e.getMessage()));
			}
			return response;
		}
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(EventSelectActivity.this);
			progDialog.setCancelable(false);
			progDialog.setMessage(getApplicationContext().getResources().getString(R.string.authAuthentication));
			progDialog.show();
		}
		protected void onPostExecute(JSONObject response) {
			// The progress dialog stays open when joining the event follows
			boolean dismissProgress = true;
			// A null or malformed response leaves status null, which falls to the
			// communication-error branch.
			Integer status = null;
			try{
				status = response.getInt("status");
			}catch(Exception e){
			}
			// Status 1 means success and 0 an authentication failure. Any other value is treated
			// as a connection problem.
			if(status != null && status.intValue() == 1){
				Long event_id = null;
				try{
					event_id = response.getLong("event_id");
				}catch (Exception e){
					Log.e("Even","Bladek");
				}
				if(event_id != null){
					// The new id is written into eventData, which the dialog set to the created
					// event. The join or the local assignment then uses this id.
					eventData.eventId = event_id;
					if(future){
						JoinEventTask task = new JoinEventTask();
						task.execute(eventData.eventId);
						dismissProgress = false;
					}else{
						saveResultAndCloseActivity();
					}
				}else{
					Utils.showAlert(EventSelectActivity.this, "Internal server error. Could not create an Event. Please try again later.");
				}
			}else if(status != null && status.intValue() == 0){
				Utils.showAlert(EventSelectActivity.this,getApplicationContext().getResources().getString(R.string.authPasswordError));
			}else{
				Utils.showAlert(EventSelectActivity.this,getApplicationContext().getResources().getString(R.string.authCommunicationError));
			}
			if(dismissProgress){
				progDialog.dismiss();
			}
		}
	}
	/**
	 * Registers the user for the event. On success it stores the event details returned by the
	 * server locally, then saves and closes.
	 */
	class JoinEventTask extends AsyncTask<Long, Void, JSONObject> {
		protected JSONObject doInBackground(Long... params) {
			JSONObject response = null;
			long event_id = params[0];
			try {
				RunlogCommunicator communicator = new RunlogCommunicator(username, password,null);
				response = communicator.joinEvent(event_id);
			} catch (Exception e) {
				Log.e("Errior", String.valueOf(e.getMessage()));
			}
			return response;
		}
		protected void onPostExecute(JSONObject response) {
			Integer status = null;
			try{
				status = response.getInt("status");
			}catch(Exception e){
			}
			if(status != null && status.intValue() == 1) {
				boolean ok = false;
				try {
					final EventData e = new EventData();
					// The join response calls the event's name title, while the event list uses
					// name.
					e.name = response.getString("title");
					e.eventId = response.getLong("event_id");
					e.distance = response.getLong("distance");
					e.city = response.getString("location");
					e.sportId = response.getInt("sport_id");
					e.start = response.getString("start");
					e.lng = response.getDouble("lng");
					e.lat = response.getDouble("lat");
					dataLayer.addFutureEvent(e);
					ok = true;
				}catch (Exception e){
					// A missing or wrongly typed field stops the local save, so the activity stays
					// open.
					Utils.showAlert(EventSelectActivity.this, "Internal server error. Could not create an Event. Please try again later.");
				}
				if(ok){
					saveResultAndCloseActivity();
				}
			}else if(status != null && status.intValue() == 0){
				Utils.showAlert(EventSelectActivity.this,getApplicationContext().getResources().getString(R.string.authPasswordError));
			}else{
				Utils.showAlert(EventSelectActivity.this,getApplicationContext().getResources().getString(R.string.authCommunicationError));
			}
			// Covers both callers: the dialog opened by the Next button and the one
			// CreateEventTask keeps open.
			if(progDialog != null){
				progDialog.dismiss();
			}
		}
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts the screen as visible between
		// the two calls.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
