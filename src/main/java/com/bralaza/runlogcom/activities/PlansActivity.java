/*
 * Shows a training-plans screen whose three tabs each switch to one of three scroll views: next
 * plan entries read from the local DataLayer, plans the user has activated on the server, and
 * plans available to choose. onCreate looks up views, wires click listeners, fills the local list
 * through renderEntries, picks the starting tab from its result, then calls loadPlans. loadPlans
 * clears the server-driven lists, sends the stored credentials and language to the plan_filter
 * endpoint through a WebRunner, and its callback builds activated rows, split into current and
 * past, plus choice rows from renderPlanShortInfo. Tapping a row opens PlanOnlineActivity. A
 * banner ad and analytics tracking follow the activity lifecycle.
 */
package com.bralaza.runlogcom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bralaza.runlogcom.DataLayer;
import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.libs.UI;
import com.bralaza.runlogcom.libs.WebRunner;
import com.bralaza.runlogcom.libs.WebRunnerCallback;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlansActivity extends Activity
{
	private static final String TAG = "PlansActivity";
	DataLayer dataLayer;
	/**
	 * Containers for activated current rows, activated past rows and choice rows, all rebuilt by
	 * loadPlans, plus the local entry list rebuilt by renderEntries.
	 */
	LinearLayout selectedItemsCurrent, selectedItemsPast, wizardItems, itemsLayout;
	/**
	 * The reload buttons, alerts, no-plans messages and progress bars come in pairs that loadPlans
	 * shows or hides together.
	 */
	Button reloadB, reloadB1;
	String lang_code;
	TextView alert, alert1;
	TextView noPlansMsg, noPlansMsg1;
	ProgressBar pb, pb1;
	String username, password;
	TextView currentLabel, pastLabel;
	AdView adView;

	/**
	 * The three scroll views the tab methods switch between; after any tab method exactly one of
	 * them is visible.
	 */
	ScrollView currentLayout;
	ScrollView selectedLayout;
	ScrollView wizardLayout;
	
	
	/**
	 * Public static handle to the live instance, reachable from other classes; onDestroy clears it
	 * only if it still points here.
	 */
	public static PlansActivity instance;
	
	/**
	 * Set by renderEntries; onCreate reads it once to open the choose-plan tab when false and the
	 * current-plan tab when true.
	 */
	boolean hasEntries = false;

	RelativeLayout tabSelected, tabCurrentPlan, tabChoosePlan;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This static reference is set before anything else and cleared in onDestroy.
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plans);

		// Language code of the default locale, also sent as "lang" with each plan request.
		lang_code = Locale.getDefault().getLanguage();

		// The tab strip is hidden for every language except "pl", so other locales stay on
		// whichever tab onCreate selects.
		if (!lang_code.equals("pl")) {
			final LinearLayout tabMenu = (LinearLayout)findViewById(R.id.tabMenu);
			tabMenu.setVisibility(View.GONE);
		}

		selectedItemsCurrent = (LinearLayout) findViewById(R.id.selectedItemsCurrent);
		selectedItemsPast = (LinearLayout) findViewById(R.id.selectedItemsPast);
		wizardItems = (LinearLayout) findViewById(R.id.wizardItems);
		pb1 = (ProgressBar) findViewById(R.id.progressBar1);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		
		noPlansMsg1 = (TextView)findViewById(R.id.noPlansFoundMsg1);
		noPlansMsg = (TextView)findViewById(R.id.noPlansFoundMsg);
		currentLabel = (TextView)findViewById(R.id.currentLabel);
		pastLabel = (TextView)findViewById(R.id.finishedLabel);

		reloadB1 = (Button) findViewById(R.id.reloadB1);
		reloadB1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				loadPlans(false);
			}
		});
		reloadB = (Button) findViewById(R.id.reloadB);
		reloadB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadPlans(false);
			}
		});
		alert1 = (TextView) findViewById(R.id.alert1);
		alert = (TextView) findViewById(R.id.alert);

		dataLayer = new DataLayer(getBaseContext());
		// Index 0 holds the user name and index 1 the password; an empty user name leaves both
		// fields null for the request built in loadPlans.
		ArrayList<String> auth = dataLayer.getAuthenticationData();
		if (!auth.get(0).equals(""))
		{
			username = auth.get(0);
			password = auth.get(1);
		}
		
		currentLayout = (ScrollView)findViewById(R.id.scrollViewCurrent);
		wizardLayout = (ScrollView)findViewById(R.id.scrollViewWizard);
		selectedLayout = (ScrollView)findViewById(R.id.scrollViewSelected);
		
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.banner);
		// The ad view is created only on the else branch, so adView stays null when ads are off or
		// the device is offline, which is why each lifecycle method checks it.
		if (DataS.noAds() ||  !Utils.isOnline(this)) {
			layout.setVisibility(View.GONE);
		}
		else {
			layout.setVisibility(View.VISIBLE);
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	
			FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	
			layout.addView(adView, adsParams);
	
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
		}
		
		itemsLayout = (LinearLayout) findViewById(R.id.items);
		renderEntries();
		
		
		tabCurrentPlan = (RelativeLayout) findViewById(R.id.tabCurrentPlan);
		tabChoosePlan = (RelativeLayout) findViewById(R.id.tabChoosePlan);
		tabSelected = (RelativeLayout) findViewById(R.id.tabActivated);
		
		// renderEntries must run before this check because it sets hasEntries, and the tab views
		// must already be looked up because both show methods touch them.
		if (!hasEntries)
			showChoosePlanTab();
		else 
			showCurrentPlanTab();
		
		tabCurrentPlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCurrentPlanTab();
			}
		});
		tabChoosePlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChoosePlanTab();
				
			}
		});
		tabSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showActivatedPlanTab();
				
			}
		});
		
		// First server fetch; both reload buttons call the same method again after a failure.
		loadPlans(false);
		
	}
	
	/**
	 * Rebuilds the local list from DataLayer.getNextPlanEntries, clearing old rows first so
	 * repeated calls do not stack duplicates; an empty result shows the scheduleNotFound text in
	 * place of rows.
	 */
	public void renderEntries() {
		itemsLayout.removeAllViews();
		ArrayList<PlanEntryData> entries;
		entries = dataLayer.getNextPlanEntries(null, false); 
		TextView scheduleNotFound = (TextView) findViewById(R.id.scheduleNotFound);
		if (entries.size() > 0) {
			UI.renderPlanEntryList(this, itemsLayout, entries);
			hasEntries = true;
			scheduleNotFound.setVisibility(View.GONE);
		}
		else {
			hasEntries = false;
			scheduleNotFound.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Each tab method gives its own tab the tab_bg_sel background, resets the other two to tab_bg
	 * and makes one scroll view visible while hiding the others.
	 */
	void showCurrentPlanTab() {
		tabSelected.setBackgroundResource(R.drawable.tab_bg);
		tabCurrentPlan.setBackgroundResource(R.drawable.tab_bg_sel);
		tabChoosePlan.setBackgroundResource(R.drawable.tab_bg);

		wizardLayout.setVisibility(View.GONE);
		selectedLayout.setVisibility(View.GONE);
		currentLayout.setVisibility(View.VISIBLE);
		
	}
	
	void showChoosePlanTab() {
		selectedLayout.setVisibility(View.GONE);
		tabSelected.setBackgroundResource(R.drawable.tab_bg);
		tabChoosePlan.setBackgroundResource(R.drawable.tab_bg_sel);
		tabCurrentPlan.setBackgroundResource(R.drawable.tab_bg);
		
		wizardLayout.setVisibility(View.VISIBLE);
		currentLayout.setVisibility(View.GONE);
		
	}
	
	void showActivatedPlanTab() {
		tabSelected.setBackgroundResource(R.drawable.tab_bg_sel);
		tabChoosePlan.setBackgroundResource(R.drawable.tab_bg);
		tabCurrentPlan.setBackgroundResource(R.drawable.tab_bg);
		
		wizardLayout.setVisibility(View.GONE);
		selectedLayout.setVisibility(View.VISIBLE);
		currentLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts the server-driven views into a loading state, then hands the request to WebRunner; all
	 * rendering happens in the callback once the download finishes.
	 */
	void loadPlans(boolean manualUpdate)
	{

		// Clearing here keeps a reload from appending a second copy of every row.
		selectedItemsCurrent.removeAllViews();
		selectedItemsPast.removeAllViews();
		wizardItems.removeAllViews();
		
		
		
		// Labels, messages, alerts and reload buttons are hidden so only the spinners show until
		// the callback decides which of them apply.
		currentLabel.setVisibility(View.GONE);
		pastLabel.setVisibility(View.GONE);
		
		pb.setVisibility(View.VISIBLE);
		pb1.setVisibility(View.VISIBLE);
		noPlansMsg1.setVisibility(View.GONE);
		noPlansMsg.setVisibility(View.GONE);
		alert1.setVisibility(View.GONE);
		alert.setVisibility(View.GONE);
		reloadB1.setVisibility(View.GONE);
		reloadB.setVisibility(View.GONE);

		WebRunner w = new WebRunner();
		String url = DataS.hostname + "/mobile/plan_filter";
		JSONObject o = new JSONObject();
		try
		{
			o.put("u", username);
			o.put("p", password);
			o.put("lang", lang_code);
			o.put("h", Utils.getHashUserPasswd(username, password));
		} catch (JSONException e1)
		{
			// A failed put is only printed; the request is still sent with whatever keys were
			// added.
			e1.printStackTrace();
		}
		w.setCallback(new WebRunnerCallback()
		{
			@Override
			public void onDownloadFinished(String result)
			{
				// Spinners are hidden first so they disappear on success, on an auth failure and
				// on parse errors alike.
				pb.setVisibility(View.GONE);
				pb1.setVisibility(View.GONE);
				try
				{
					final JSONObject r = new JSONObject(result);
					// Both plan lists are filled only when auth is exactly 1.
					int authenticated = r.getInt("auth");
					if (authenticated == 1)
					{
						try
						{
							wizardItems.removeAllViews();
							
							// The count is taken once here; the array itself is read again for
							// each row below.
							final int items = r.getJSONArray(
									"activated_plans").length();
							
							boolean hasPast = false;
							boolean hasCurrent = false;
							
							// An empty array shows noPlansMsg1 instead of rows and leaves both
							// section labels hidden.
							if (items > 0)
							{
								
								for (int i = 0; i < items; i++)
								{
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									
									RelativeLayout mainDataWrapper = new RelativeLayout(PlansActivity.this);
									params.setMargins(0, 0, 0, DataS.dp5);
									mainDataWrapper.setLayoutParams(params);
									mainDataWrapper.setBackgroundColor(Color.parseColor("#091929"));
									
									ImageView planIcon = new ImageView(PlansActivity.this);
									planIcon.setImageResource(R.drawable.schedule);
									
									RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
											DataS.dp32, 
											DataS.dp32);
									relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									mainDataWrapper.addView(planIcon, relativeLayoutParams);
									
									LinearLayout mainData = new LinearLayout(
											PlansActivity.this);
									mainData.setBackgroundColor(Color.parseColor("#091929"));
									mainData.setOrientation(LinearLayout.VERTICAL);
									mainData.setPadding(DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp10);
									LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									params1.setMargins(0, 0, 0, DataS.dp5);
									mainData.setLayoutParams(params1);
									final JSONObject plan = r.getJSONArray(
											"activated_plans")
											.getJSONObject(i);
									
									TextView planTitle = new TextView(PlansActivity.this);
									planTitle.setText(plan.getString("name"));

									mainData.addView(planTitle);
									
									TextView planDistance = new TextView(PlansActivity.this);
									planDistance.setTextAppearance(PlansActivity.this, android.R.style.TextAppearance_Medium); 
									// Private plans show only the privatePlan text without reading
									// distance; a distance of 0 shows the goal label followed by
									// inDescription; any other value is formatted by
									// Utils.formatDistance.
									if (plan.getBoolean("private")) {
										planDistance.setText(getString(R.string.privatePlan));
									}
									else
									if (plan.getLong("distance") == 0) {
										planDistance.setText(getString(R.string.goal_) + " " + getString(R.string.inDescription));
									}
									else {
										planDistance.setText(getString(R.string.goal_) + " " + Utils.formatDistance(plan.getLong("distance")));
									}
									mainData.addView(planDistance);
									
									TextView planDates = new TextView(PlansActivity.this);
									// sYear, sMonth and sDay are taken before days are added, so
									// the click handler receives the start date; Calendar.MONTH is
									// zero-based, so March is sent as 2.
									Calendar startDate = Utils.getCalendarFromDateString(plan.getString("start"));
									final int sYear = startDate.get(Calendar.YEAR);
									final int sMonth = startDate.get(Calendar.MONTH);
									final int sDay = startDate.get(Calendar.DATE);
									final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
									String startDateFormatted = dateFormat.format(startDate.getTime());
									
									final int days = plan.getInt("days");
									// startDate is moved forward in place and from here on holds
									// the end date; for example a start of March 1 with days 84
									// gives May 24.
									startDate.add(Calendar.DATE, days);
									String endDateFormatted = dateFormat.format(startDate.getTime());
									Calendar now = Calendar.getInstance();
									planDates.setText(startDateFormatted + " - " + endDateFormatted);
									mainData.addView(planDates);
									
									
									RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT);
									// The 32dp left margin matches the icon's 32dp width, so the
									// text block sits beside the icon rather than over it.
									relativeLayoutParams1.setMargins(DataS.dp32, 0, 0, 0);
									relativeLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									mainDataWrapper.addView(mainData, relativeLayoutParams1);
							
									// Because startDate now holds the end date, a plan counts as
									// past only once the current moment is after its end; a plan
									// that has not started yet is listed as current.
									if (now.after(startDate)) { // past
										selectedItemsPast.addView(mainDataWrapper);
										hasPast = true;
									}
									else { // current
										hasCurrent = true;
										selectedItemsCurrent.addView(mainDataWrapper);
									}
									
									final Long up_id = plan.getLong("user_plan_id");
									// Activated rows open PlanOnlineActivity with plan_id 0 plus
									// the user plan id and start date, while choice rows send only
									// plan_id.
									mainData.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											Intent myIntent = new Intent(PlansActivity.this, PlanOnlineActivity.class);
											myIntent.putExtra("plan_id", 0L);
											myIntent.putExtra("up_id", up_id);
											myIntent.putExtra("day", sDay);
											myIntent.putExtra("month", sMonth);
											myIntent.putExtra("year", sYear);
											startActivity(myIntent);							
										}
									});
									
								}
								
							}
							else
								noPlansMsg1.setVisibility(View.VISIBLE);
							
							// Each section label appears only if at least one row landed in its
							// section.
							if (hasPast)
								pastLabel.setVisibility(View.VISIBLE);
							
							if (hasCurrent)
								currentLabel.setVisibility(View.VISIBLE);
							
							// A missing "plans" array throws and lands in the catch below; an
							// empty one adds neither the heading nor rows.
							int items1 = r.getJSONArray("plans")
								.length();
								if (items1 != 0)
								{
									TextView titleAP = new TextView(
										PlansActivity.this);
									titleAP.setText(getString(R.string.choose_the_plan));
									titleAP.setPadding(0, DataS.dp5, 0, DataS.dp5);
									titleAP.setTextColor(Color.parseColor("#ade3ff"));
									titleAP.setTextAppearance(PlansActivity.this, android.R.style.TextAppearance_Medium);
									titleAP.setTypeface(Typeface.DEFAULT_BOLD);
									
									wizardItems.addView(titleAP);
									
									for (int i = 0; i < items1; i++)
									{
										JSONObject plan = r.getJSONArray(
												"plans")
												.getJSONObject(i);
										View mainData = renderPlanShortInfo(plan);
										wizardItems.addView(mainData);
									}
								}
						}
						catch (Exception e1)
						{
							// Any failure while building either list, such as a missing JSON key,
							// logs the message and shows both alerts and reload buttons; rows
							// added before the failure stay on screen.
							Log.e("BLAD", String.valueOf(e1.getMessage()));
							alert.setVisibility(View.VISIBLE);
							reloadB.setVisibility(View.VISIBLE);

							alert1.setVisibility(View.VISIBLE);
							reloadB1.setVisibility(View.VISIBLE);
						}
					}
					else
						Utils.showAlert(PlansActivity.this, getString(R.string.authPasswordError));

				} catch (JSONException e)
				{

					// Reached when the response is not valid JSON or has no integer "auth"; both
					// alert and reload pairs are shown so the user can retry.
					alert.setVisibility(View.VISIBLE);
					reloadB.setVisibility(View.VISIBLE);

					alert1.setVisibility(View.VISIBLE);
					reloadB1.setVisibility(View.VISIBLE);
				}

			}

		});
		// The URL and the JSON body built above go to WebRunner together.
		w.execute(url, o);
	}
	
	/**
	 * Builds one choice row: a 32dp icon on the left and, offset by a matching margin, a vertical
	 * block with the name, the goal line and a bottom row holding the level on the left and the
	 * day count on the right. A missing name, private, level, id or days key, or a missing
	 * distance on a non-private plan, throws JSONException to the caller, which loadPlans catches.
	 */
	public View renderPlanShortInfo(JSONObject plan) throws JSONException
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		RelativeLayout mainDataWrapper = new RelativeLayout(PlansActivity.this);
		params.setMargins(0, 0, 0, DataS.dp5);
		mainDataWrapper.setLayoutParams(params);
		mainDataWrapper.setBackgroundColor(Color.parseColor("#091929"));
		
		ImageView planIcon = new ImageView(PlansActivity.this);
		planIcon.setImageResource(R.drawable.schedule);
		
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				DataS.dp32, 
				DataS.dp32);
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mainDataWrapper.addView(planIcon, relativeLayoutParams);
		
		LinearLayout mainData = new LinearLayout(
				PlansActivity.this);
		mainData.setOrientation(LinearLayout.VERTICAL);
		mainData.setPadding(DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp10);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, 0, 0, DataS.dp5);
		mainData.setLayoutParams(params1);
		
		TextView planTitle = new TextView(PlansActivity.this);
		planTitle.setText(plan.getString("name"));
		
		final TextView planDistance = new TextView(PlansActivity.this);
		planDistance.setTextAppearance(PlansActivity.this, android.R.style.TextAppearance_Medium);
		// Same three-way goal text as for activated rows.
		if (plan.getBoolean("private")) {
			planDistance.setText(getString(R.string.privatePlan));
		}
		else
		if (plan.getLong("distance") == 0) {
			planDistance.setText(getString(R.string.goal_) + " " + getString(R.string.inDescription));
		}
		else {
			planDistance.setText(getString(R.string.goal_) + " " + Utils.formatDistance(plan.getLong("distance")));
		}
		
		TextView planLevel = new TextView(PlansActivity.this);
		// level is read before the private check, so it must be present even for private plans,
		// whose level text is left empty.
		int level = plan.getInt("level");
		if (plan.getBoolean("private")) {
			planLevel.setText("");
		}
		else {
			planLevel.setText(UI.getPlanLevelById(PlansActivity.this, level));
		}
		
		final long planId = plan.getLong("id");
		
		mainData.addView(planTitle);
		mainData.addView(planDistance);
		
		TextView daysLabel = new TextView(PlansActivity.this);
		daysLabel.setText(getString(R.string.days_) + " " + String.valueOf(plan.getInt("days")));
		
	
			RelativeLayout bottomRow = new RelativeLayout(PlansActivity.this);
			bottomRow.addView(planLevel);
			
			RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bottomRow.addView(daysLabel, paramsRight);
			mainData.addView(bottomRow);
		
	
		// Captured as a Context for the click handler, which only needs it to build the intent and
		// call startActivity.
		final Context activity = PlansActivity.this;
		
		mainData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(activity, PlanOnlineActivity.class);
				myIntent.putExtra("plan_id", planId);
				activity.startActivity(myIntent);							
			}
		});
		
		RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutParams1.setMargins(DataS.dp32, 0, 0, 0);
		relativeLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mainDataWrapper.addView(mainData, relativeLayoutParams1);
		
		
		return mainDataWrapper;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics tracking is paired: activityStart here and activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


	@Override
	public void onPause()
	{
		// The ad is paused before super.onPause and resumed after super.onResume; the null check
		// covers sessions where no ad view was created.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (adView != null)
			adView.destroy();
		// Cleared only if it still points here, so a newer instance that has already replaced it
		// is not wiped.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

}
