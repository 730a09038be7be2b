/*
 * Shows a training plan's details and schedule fetched from the server. The user can activate the
 * plan from a chosen start date or, when it is already activated, remove it. A plan_id of 0 in the
 * intent selects the activated mode, where up_id and the stored start date come from extras;
 * otherwise the start date defaults to today. loadPlan stores the plan_details response and calls
 * renderPlanEntries, which dates each entry from the start date. Both date pickers move the start
 * date while keeping the plan length fixed. Activation and removal save the returned plans through
 * RunlogCommunicator and refresh PlansActivity.instance before finishing.
 */
package com.bralaza.runlogcom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaza.runlogcom.DataLayer;
import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.FixedDatePickerDialog;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.RunlogCommunicator;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.libs.ExpandableTextView;
import com.bralaza.runlogcom.libs.UI;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanOnlineActivity extends Activity {

	TextView alert, noPlansMsg;
	ProgressBar pb;
	Button reloadB;
	String username, password;
	LinearLayout buttonsLayout, buttonsLayout2;
	/**
	 * Catalogue plan id from the "plan_id" extra. A value of 0, which is also what a missing key
	 * gives, switches onCreate to the activated-plan mode.
	 */
	Long plan_id;
	/**
	 * Id of the user's activated plan. It stays 0 unless plan_id is 0, and it is sent as "up" to
	 * plan_details and as "plan" to deactivate_plan.
	 */
	Long up_id = 0l;

	JSONArray plansJSON;
	LinearLayout itemsLayout;
	DataLayer dataLayer;

	// Plan details data
	private Integer bYear = null;
	private int bMonth;
	private int bDay;
	/**
	 * Plan length in days, taken from plan_details. The end date is the start date plus this
	 * value, so at 0 both buttons show the same date.
	 */
	private int days = 0;
	Button beginB,endB;

	/**
	 * Ids for showDialog and onCreateDialog. The click handlers call removeDialog first so that a
	 * fresh picker is built with the current dates instead of a cached one.
	 */
	static final int BEGIN_DATE_DIALOG_ID = 0;
	static final int END_DATE_DIALOG_ID = 1;
	
	/**
	 * Header fields filled from the plan_details response and read by renderPlanEntries.
	 */
	String title = "";
	Boolean is_private = false;
	Long distance;
	String description = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_online);

		// Today is the default start date for activating a catalogue plan. The activated-plan
		// branch below overwrites it from the extras.
		Calendar initDate = Calendar.getInstance();
		bDay = initDate.get(Calendar.DAY_OF_MONTH);
		bMonth = initDate.get(Calendar.MONTH);
		bYear = initDate.get(Calendar.YEAR);

		// Load plan id from intent
		Bundle extras = getIntent().getExtras();
		// getExtras() is assumed to be non-null here.
		plan_id = extras.getLong("plan_id");

		Button deleteB = (Button) findViewById(R.id.removeB);
		Button closeB = (Button) findViewById(R.id.closeButton);
		Button activateB = (Button) findViewById(R.id.activateButton);
		Button cancelB = (Button) findViewById(R.id.cancelB);

		// Already activated user plan: show Close and Remove buttons only
		if ( plan_id == 0 ){
			activateB.setVisibility( Button.GONE );
			cancelB.setVisibility( Button.GONE );

			// Load user_plan_id
			up_id = extras.getLong("up_id");

			// Stored start date of the activated plan. The month must be zero-based because it is
			// passed to Calendar.set unchanged.
			bDay = extras.getInt("day");
			bMonth = extras.getInt("month");
			bYear = extras.getInt("year");

			closeB.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PlanOnlineActivity.this.finish();
				}
			});

			deleteB.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = createDeleteAlertBuilder( up_id );
					builder.show();
				}
			});
		} else {
			deleteB.setVisibility( Button.GONE );
			closeB.setVisibility( Button.GONE );

			cancelB.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PlanOnlineActivity.this.finish();
				}
			});

			activateB.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Display dialog
					final ProgressDialog progDialog = UI.showConnectingProgressDialog(PlanOnlineActivity.this);

					// Prepare request
					WebRunner runner = new WebRunner();
					String url = DataS.hostname + "/mobile/activate_plan";

					JSONObject params = new JSONObject();
					Calendar initDate = Calendar.getInstance();
					// Calendar.set keeps the current time of day, but only the date part is
					// formatted below. Locale.ENGLISH keeps the digits ASCII whatever the device
					// locale is.
					initDate.set( bYear, bMonth, bDay );

					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					String formattedDate = format.format( initDate.getTime() );
					// dataLayer is assigned later in onCreate, but this code only runs on a click,
					// after onCreate has finished.
					String last_plans_sync = dataLayer.getSettingsValue("last_plans_sync");

					try {
						params.put("u", username);
						params.put("p", password);
						params.put("last_plans_sync", last_plans_sync );
						params.put("start", formattedDate);
						params.put("plan", String.valueOf(plan_id));
						params.put("h", Utils.getHashUserPasswd( username , password ) );
					} catch (JSONException e) {
						e.printStackTrace();
					}

					runner.setCallback( new WebRunnerCallback(){
						@Override
						public void onDownloadFinished(String result) {
							try {
								JSONObject response = new JSONObject( result );
								int auth = response.getInt("auth");

								if ( auth == 1 ){
									// The response is handed to savePlansResponse with the data
									// layer, and only then is the plans screen refreshed and this
									// screen closed.
									RunlogCommunicator.savePlansResponse( response , dataLayer );
									// PlansActivity.instance must point at a live PlansActivity, or this
									// throws after the response has already been saved.
									PlansActivity.instance.renderEntries();
									PlansActivity.instance.loadPlans(false);
									PlansActivity.instance.showActivatedPlanTab();
									progDialog.dismiss();
									PlanOnlineActivity.this.finish();
								} else {
									progDialog.dismiss();
									Utils.showAlert(PlanOnlineActivity.this, getString(R.string.authPasswordError));
								}
							} catch (JSONException e) {
								// A body that is not JSON, or has no "auth", only dismisses the
								// progress dialog. No message is shown and the screen stays open.
								progDialog.dismiss();
								e.printStackTrace();
							}
						}
					});
					runner.execute( url, params );						
				}
			});
		}

		itemsLayout = (LinearLayout) findViewById(R.id.items);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
		buttonsLayout2 = (LinearLayout) findViewById(R.id.buttonsLayout2);

		// Both button rows stay hidden until plan_details succeeds, so no action can be taken
		// before the plan has loaded.
		buttonsLayout.setVisibility(View.GONE);
		buttonsLayout2.setVisibility(View.GONE);

		reloadB = (Button) findViewById(R.id.reloadB);
		reloadB.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPlan();
			}
		});

		alert = (TextView) findViewById(R.id.alert);
		noPlansMsg = (TextView) findViewById(R.id.noPlansFoundMsg);
		pb = (ProgressBar) findViewById(R.id.progressBar);

		// The credentials must be loaded before loadPlan below, because it sends them.
		dataLayer = new DataLayer( getBaseContext() );
		ArrayList<String> auth = dataLayer.getAuthenticationData();
		if ( !auth.get(0).equals("") ){
			username = auth.get(0);
			password = auth.get(1);
		}

		// The callback of loadPlan calls invalidateDateButtons, which uses beginB and endB. The
		// code therefore relies on that callback running after they are assigned below.
		loadPlan();

		// Add listeners to date change buttons
		beginB = (Button) findViewById(R.id.beginB);

		beginB.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// removeDialog drops the cached picker so that onCreateDialog runs again with the
				// current start date.
				removeDialog( BEGIN_DATE_DIALOG_ID );
				showDialog( BEGIN_DATE_DIALOG_ID );
			}
		});

		endB = (Button) findViewById(R.id.endB);

		endB.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeDialog( END_DATE_DIALOG_ID );
				showDialog( END_DATE_DIALOG_ID );
			}
		});

		// days is still 0 at this point, so both buttons show the start date until plan_details
		// supplies the length.
		invalidateDateButtons();
	}

	/**
	 * Builds the yes/no confirmation for removing an activated plan. Only the positive button
	 * sends a request; the negative button just lets the dialog close.
	 */
	private AlertDialog.Builder createDeleteAlertBuilder( final long up_id ) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Display dialog
						final ProgressDialog progDialog = UI.showConnectingProgressDialog(PlanOnlineActivity.this);

						// Prepare request
						WebRunner runner = new WebRunner();
						String url = DataS.hostname + "/mobile/deactivate_plan";

						JSONObject params = new JSONObject();
						String last_plans_sync = dataLayer.getSettingsValue("last_plans_sync");

						try {
							params.put("u", username);
							params.put("p", password);
							params.put("last_plans_sync", last_plans_sync );
							// up_id is sent under the same "plan" key that activate_plan uses for
							// the catalogue id.
							params.put("plan", String.valueOf(up_id));
							params.put("h", Utils.getHashUserPasswd( username , password ) );
						} catch (JSONException e) {
							e.printStackTrace();
						}

						runner.setCallback( new WebRunnerCallback(){
							@Override
							public void onDownloadFinished(String result) {
								try {
									JSONObject response = new JSONObject( result );
									int auth = response.getInt("auth");

									if ( auth == 1 ){
										RunlogCommunicator.savePlansResponse( response , dataLayer );
										// Same refresh as after activation, but without switching
										// to the activated-plan tab.
										PlansActivity.instance.renderEntries();
										PlansActivity.instance.loadPlans(false);
										progDialog.dismiss();
										PlanOnlineActivity.this.finish();
									} else {
										progDialog.dismiss();
										Utils.showAlert(PlanOnlineActivity.this, getString(R.string.authPasswordError));
									}
								} catch (JSONException e) {
									// As with activation, a reply that cannot be parsed only
									// closes the progress dialog.
									progDialog.dismiss();
									e.printStackTrace();
								}
							}
						});
						runner.execute( url, params );						
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( getString(R.string.abandonit) )
			.setPositiveButton( getString(R.string.manuYes), dialogClickListener)
			.setNegativeButton( getString(R.string.no), dialogClickListener);

		return builder;
	}

	/**
	 * Requests plan_details with both ids. On success it shows the buttons, with the first row
	 * only when plan_id is non-zero, then stores the header fields and entries and renders them.
	 * An empty entry list shows the no-plans message instead. Parse failures show the alert and
	 * the retry button, which calls this method again.
	 */
	void loadPlan(){
		pb.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		noPlansMsg.setVisibility(View.GONE);
		reloadB.setVisibility(View.GONE);

		WebRunner runner = new WebRunner();
		String url = DataS.hostname + "/mobile/plan_details";

		JSONObject params = new JSONObject();
		try {
			params.put("u", username);
			params.put("p", password);
			params.put("up", String.valueOf( up_id ));
			params.put("plan", String.valueOf( plan_id ) );
			params.put("h", Utils.getHashUserPasswd( username , password ) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		runner.setCallback(new WebRunnerCallback(){
			@Override
			public void onDownloadFinished(String result) {
				pb.setVisibility(ProgressBar.GONE);
				try {
					JSONObject response = new JSONObject( result );
					int auth = response.getInt("auth");
					if ( auth == 1 ){
						if ( PlanOnlineActivity.this.plan_id != 0 ) buttonsLayout.setVisibility(View.VISIBLE);
						buttonsLayout2.setVisibility(View.VISIBLE);

						try {
							// days is stored and the buttons are redrawn before the other fields
							// are read. The end date therefore updates even if a later field is
							// missing and the alert is shown.
							PlanOnlineActivity.this.days = response.getInt("days");
							invalidateDateButtons();

							title = response.getString("name");
							description = response.getString("description");
							distance = response.getLong("distance");
							is_private = response.getBoolean("private");

							// Kept on the instance so that a date change can re-render the entries
							// without another request.
							plansJSON = response.getJSONArray("entries");

							int items = plansJSON.length();
							if ( items == 0 ){
								noPlansMsg.setVisibility(View.VISIBLE);
							} else {
								Calendar initDate = Calendar.getInstance();
								initDate.set( bYear, bMonth, bDay );
								initDate.add( Calendar.DAY_OF_MONTH, days );

								renderPlanEntries();
							}
						} catch ( Exception ex ){
							Log.e("CHUJ", String.valueOf(ex.getMessage()) );
							alert.setVisibility(View.VISIBLE);
							reloadB.setVisibility(View.VISIBLE);
						}
					} else {
						Utils.showAlert(PlanOnlineActivity.this, getString(R.string.authPasswordError));
					}
				} catch (JSONException e) {
					Log.e("CHUJ1", e.getMessage() );
					alert.setVisibility(View.VISIBLE);
					reloadB.setVisibility(View.VISIBLE);
				}
			}
		});
		runner.execute( url, params );
	}

	/**
	 * Splits on CRLF, CR or LF and counts the pieces. For example, "a\nb" gives 2, while "a\n"
	 * gives 1 because split drops trailing empty strings, and "" also gives 1.
	 */
	private static int countLines(String str){
		String[] lines = str.split("\r\n|\r|\n");
		return lines.length;
	}

	/**
	 * Turns each entry's "day" offset into a date counted from the current start date. It then
	 * rebuilds itemsLayout from scratch: a header card with icon, title, goal and expandable
	 * description, a schedule label, and the list from UI.renderPlanEntryList. A malformed entry
	 * throws JSONException before any view is removed, so the old layout stays.
	 */
	void renderPlanEntries() throws JSONException{
		int items = plansJSON.length();
		ArrayList<PlanEntryData> plans = new ArrayList<PlanEntryData>();

		for( int i = 0; i < items; i++ ){
			JSONObject entry = plansJSON.getJSONObject(i);

			Calendar currentDate = Calendar.getInstance();
			currentDate.set( bYear, bMonth, bDay );

			// Calendar.add rolls over months and years. For example, day 28 of a 30-day month plus
			// an offset of 5 gives day 3 of the next month.
			int days = entry.getInt("day");
			currentDate.add( Calendar.DAY_OF_MONTH , days );
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			String formattedDate = format.format( currentDate.getTime() );

			PlanEntryData pe = new PlanEntryData();
			pe.title = entry.getString("title");
			pe.distance = entry.getLong("distance");
			pe.start = formattedDate;
			pe.description = entry.getString("description");

			plans.add(pe);
		}

		// Cleared so that a re-render after a date change replaces the previous views rather than
		// adding to them.
		itemsLayout.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Main data wrapper
		RelativeLayout mainDataWrapper = new RelativeLayout(this);
		params.setMargins(0, 0, 0, DataS.dp5);
		mainDataWrapper.setLayoutParams(params);
		mainDataWrapper.setBackgroundColor( Color.parseColor("#0b1830") );

		// Plan icon
		ImageView planIcon = new ImageView(this);
		planIcon.setImageResource( R.drawable.schedule );
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams( DataS.dp32, DataS.dp32 );
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mainDataWrapper.addView( planIcon , relativeLayoutParams );

		// Main data - icon at the left
		LinearLayout mainData = new LinearLayout(this);
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llparams.setMargins(0, 0, 0, DataS.dp5);

		mainData.setLayoutParams(llparams);
		mainData.setOrientation(LinearLayout.VERTICAL);
		mainData.setPadding(DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp5);

		// Title
		TextView titleTV = new TextView(this);
		titleTV.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		titleTV.setText(title);
		mainData.addView(titleTV);

		// Distance
		TextView planDistance = new TextView(this);

		// A private plan shows only a label. A distance of 0 says the goal is in the description;
		// any other value is formatted by Utils.formatDistance.
		if ( this.is_private ) planDistance.setText( getString(R.string.privatePlan) );
		else if ( distance == 0 ) planDistance.setText( getString(R.string.goal_) + " " + getString(R.string.inDescription) );
		else planDistance.setText( getString(R.string.goal_) + " " + Utils.formatDistance(distance) );

		planDistance.setTypeface( Typeface.DEFAULT_BOLD );
		planDistance.setTextColor( Color.parseColor("#ffffff") );
		planDistance.setPadding( 0, DataS.dp10, 0, DataS.dp10 );

		mainData.addView( planDistance );

		// Description
		ExpandableTextView descTV = new ExpandableTextView(this);
		descTV.setText(description);
		mainData.addView(descTV);

		RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
		// The left margin equals the icon's width, DataS.dp32, so the text column sits beside the
		// icon and not over it.
		relativeLayoutParams1.setMargins( DataS.dp32 , 0, 0, 0 );
		relativeLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		mainDataWrapper.addView( mainData , relativeLayoutParams1 );

		itemsLayout.addView( mainDataWrapper );

		TextView schedule = new TextView(this);
		schedule.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		schedule.setText( getString(R.string.schedule_) );
		schedule.setTypeface( Typeface.DEFAULT_BOLD );
		schedule.setPadding( DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp5 );

		itemsLayout.addView(schedule);
		UI.renderPlanEntryList( this, itemsLayout, plans );

	}

	/**
	 * End date is the start date plus days. For example, with days 10 and a start on day 25 of a
	 * 31-day month, it lands on day 4 of the next month.
	 */
	Calendar getEndDateCalendar(){
		Calendar calendar = Calendar.getInstance();
		calendar.set( bYear, bMonth, bDay );
		calendar.add( Calendar.DAY_OF_MONTH , days );
		return calendar;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case BEGIN_DATE_DIALOG_ID:
				Calendar calendar = Calendar.getInstance();
				calendar.set( bYear, bMonth, bDay );

				// Picking a begin date sets the start directly, and the end date follows as start
				// plus days.
				return new FixedDatePickerDialog( calendar, this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						bYear = year;
						bMonth = monthOfYear;
						bDay = dayOfMonth;

						invalidateDateButtons();

						try{
							renderPlanEntries();
						} catch ( Exception e ){
							e.printStackTrace();
						}
					}
				});
			case END_DATE_DIALOG_ID:
				calendar = getEndDateCalendar();

				// Picking an end date moves the start back by days, so the plan length stays
				// fixed. For example, with days 14, choosing day 20 sets the start to day 6 of the
				// same month.
				return new FixedDatePickerDialog( calendar, this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						calendar.set( year, monthOfYear, dayOfMonth );
						calendar.add(Calendar.DAY_OF_MONTH , days*-1 );

						bYear = calendar.get( Calendar.YEAR );
						bMonth = calendar.get( Calendar.MONTH );
						bDay = calendar.get( Calendar.DAY_OF_MONTH );

						invalidateDateButtons();

						try{
							renderPlanEntries();
						} catch ( Exception e ){
							e.printStackTrace();
						}
					}
				});

		}
		// Ids other than the two pickers get no dialog.
		return null;
	}

	/**
	* updates the dates shown on the begin and end buttons
	*/
	void invalidateDateButtons(){
		if ( bYear != null ){
			// Date(int, int, int) takes the year minus 1900 and a zero-based month, which matches
			// bYear and bMonth. The result is shown in the device's short date format.
			Date dt = new Date( bYear-1900, bMonth, bDay );
			beginB.setText( DateFormat.getDateFormat( getBaseContext() ).format( dt ) );

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set( bYear, bMonth, bDay );
			endCalendar.add( Calendar.DAY_OF_MONTH , days );

			// Same conversion for the end date, computed through Calendar so that month and year
			// rollover are handled.
			Date dt1 = new Date( endCalendar.get(Calendar.YEAR)-1900, endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH) );
			endB.setText( DateFormat.getDateFormat( getBaseContext() ).format( dt1 ) );
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		}
	};
}
