/*
 * Shows one calendar month of the user's workouts as a list, with totals for distance and
 * duration, an average speed and an optional ad banner. The shown month is held in sel_month
 * (zero-based, as Calendar uses) and sel_year. The previous and next buttons, the month-year
 * picker's onDateSet callback and resetDate change that pair and update the date label. They then
 * call load, which queries DataLayer again and rebuilds the list and totals. Tapping a row opens
 * WorkoutDetailsActivity for that workout.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bralaza.runlogcom.libs.MonthYearPickerDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WorkoutsActivity extends Activity implements DatePickerDialog.OnDateSetListener {
	final Context context = this;
	Integer selectedChoice = null;
	Integer selectedPosition = null;
	/**
	 * Set in onCreate to the most recently created instance of this activity.
	 */
	public static WorkoutsActivity instance = null;
		
	/**
	 * Zero-based month (0 is January) and full year of the shown month; both are null until
	 * resetDate runs in onCreate.
	 */
	Integer sel_month = null;
	Integer sel_year = null;	
	TextView totalSpeedTV;
	TextView totalDistanceTV;
	TextView totalDurationTV;
	TextView date;
	/**
	 * Selects the current month and writes the locale's short month name followed by the year;
	 * sel_month indexes the short-months array directly, which is why it stays zero-based.
	 */
	public void resetDate() {
		Calendar cal = Calendar.getInstance();
		sel_month = cal.get(Calendar.MONTH);
		sel_year = cal.get(Calendar.YEAR);		
		TextView date = (TextView) findViewById(R.id.textViewDate);
		DateFormatSymbols dfs = new DateFormatSymbols();
		date.setText(dfs.getShortMonths()[sel_month] + " " + sel_year.toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0); 
		super.onCreate(savedInstanceState);		 
		 
		setContentView(R.layout.activity_workouts);

		instance = this;
		
		resetDate();		
		totalSpeedTV = (TextView)findViewById(R.id.totalSpeed);
		totalDurationTV = (TextView)findViewById(R.id.totalDuration);
		totalDistanceTV = (TextView)findViewById(R.id.totalDistance);
		date = (TextView) findViewById(R.id.textViewDate);
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				// A picker left from an earlier tap is removed first, so two dialogs with this tag
				// are not stacked.
				Fragment frag = fm.findFragmentByTag("MonthYearPickerDialog");
				if (frag != null) {
				    fm.beginTransaction().remove(frag).commit();
				}			 
				// Create the dialog and show it
				MonthYearPickerDialog pd = new MonthYearPickerDialog();
				pd.setListener(WorkoutsActivity.this);
				// The picker works with a 1-based month and onDateSet subtracts 1 again: for March
				// sel_month is 2, the picker gets 3, and a returned 3 maps back to 2.
				pd.month = sel_month + 1;
				pd.year = sel_year;				
				pd.show(fm, "MonthYearPickerDialog");		
				
			}
		});		
	
		// set current date
		final DateFormatSymbols dfs = new DateFormatSymbols();		
		date.setText(dfs.getShortMonths()[sel_month] + " " + sel_year.toString());
			
		ImageButton prev_b = (ImageButton) findViewById(R.id.buttonPrev);
		prev_b.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Calendar.add carries the year: January (0) minus one month gives December
					// (11) of the previous year.
					Calendar calendar = new GregorianCalendar( sel_year, sel_month, 1);
					calendar.add(Calendar.MONTH, -1);	
					sel_month = calendar.get(Calendar.MONTH);
					sel_year = calendar.get(Calendar.YEAR);	
					date.setText(dfs.getShortMonths()[sel_month] + " " + sel_year.toString());
					load();
			}
		});
		ImageButton next_b = (ImageButton) findViewById(R.id.buttonNext);
		next_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();				
				Calendar calendar = new GregorianCalendar( sel_year, sel_month, 1);	
				calendar.add(Calendar.MONTH, 1);	
				
				// Advances only when the candidate month is not after the current one. With the
				// current month June, May moves to June, but from June the candidate July fails
				// both tests and nothing changes. December to January passes when the current year
				// has reached the candidate's year.
				if ( (c.get(Calendar.YEAR) > calendar.get(Calendar.YEAR) ) 
					|| (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c.get(Calendar.MONTH) >= calendar.get(Calendar.MONTH) ) 
					) {
					// can change to next month
					sel_month = calendar.get(Calendar.MONTH);
					sel_year = calendar.get(Calendar.YEAR);	
					date.setText(dfs.getShortMonths()[sel_month] + " " + sel_year.toString());
					load();
					
				}
			}
		});
		RelativeLayout layout =   (RelativeLayout) findViewById(R.id.bannerLaps);
		// The banner is created only when ads are not disabled and a network is active; otherwise
		// its container is hidden and adView stays null, which onDestroy checks for.
		if ( !DataS.noAds() && this.isOnline() ) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId( WorkoutsActivity.AD_UNIT_ID );
			
			FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL );
			layout.addView(adView, adsParams);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}			
		else {
			layout.setVisibility(View.GONE);			
		}
		load();
	}
			
	public void hideAdsBanner() {
		RelativeLayout layout =   (RelativeLayout) findViewById(R.id.bannerLaps);
		layout.setVisibility(View.GONE);
	}
	
	private AdView adView;
	/* Your ad unit id. Replace with your actual ad unit id. */
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}	
	
	/**
	 * Returns false when there is no active network, and true for one that is connected or still
	 * connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
		
	/**
	 * Rebuilds the screen for sel_month and sel_year: it fetches that month's workouts, toggles
	 * the empty-list message, recomputes the totals, and on each call replaces the adapter and the
	 * click listener.
	 */
	public void load() {
		DataLayer dataLayer = new DataLayer( this.getBaseContext() );	
					
		ListView listViewWorkouts = (ListView) findViewById(R.id.listViewWorkouts);		
		
		final ArrayList<WorkoutData> workouts = dataLayer.getWorkouts(sel_month, sel_year, false);
		
		TextView emptyView = (TextView) findViewById(R.id.textViewEmpty);
		if (workouts.size() > 0) {
			emptyView.setVisibility(View.GONE);	
		}
		else {
			emptyView.setVisibility(View.VISIBLE);	
		}
		
				
		long totalDuration = 0;
		long totalDistance = 0;
		long speedDuration = 0;
		long speedDistance = 0;
		
		// Totals include every workout, but the speed sums only workouts with both values above
		// zero. A 5000/1800 workout plus a 3000/0 one gives totals of 8000 and 1800, while the
		// speed is computed from 5000 and 1800.
		for (WorkoutData w : workouts) {
			totalDistance += w.distance;
			totalDuration += w.duration;
			if ( w.distance > 0 && w.duration > 0 ) {
				// if distance and duration are present, data can be used to compute avarage speed
				speedDistance += w.distance;
				speedDuration += w.duration;				
			}
		}
		totalDistanceTV.setText( Utils.formatDistance(totalDistance) );
		totalDurationTV.setText( Utils.formatDuration(totalDuration) );
		totalSpeedTV.setText( Utils.formatVelocity( Utils.getAvarageSpeed(speedDistance, speedDuration), context ) );
	
		WorkoutAdapter adapter = new WorkoutAdapter(this, R.layout.simplerow, workouts);
		listViewWorkouts.setAdapter(adapter); 		
		
		listViewWorkouts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 
		  @Override
		  public void onItemClick(AdapterView<?> arg0, View v, int position,
		      long arg3) {
		      
		      selectedPosition = position;
		      // position indexes the same final list handed to the adapter, so the id belongs to
		      // the tapped row.
		      long id = workouts.get(position).id;
		      		     
		      Intent myIntent = new Intent(WorkoutsActivity.this,WorkoutDetailsActivity.class);
		      myIntent.putExtra("workout_id", id);		      
		      startActivity(myIntent); 
		      
		  }
		}); 		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_workouts, menu);
		return true;
	}
	
	public void sendWorkout(final WorkoutData w) {
		WorkoutSenderTask task = new WorkoutSenderTask(this, null, null);
		task.execute(w);						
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

	/**
	 * Receives the picker's 1-based month; dayOfMonth is ignored. A month after the current one is
	 * replaced by the current month, and the label and list are refreshed either way.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		DateFormatSymbols dfs = new DateFormatSymbols();

		Calendar c = Calendar.getInstance();		
		Calendar calendar = new GregorianCalendar( year, monthOfYear-1, 1);	
		
		if ( (c.get(Calendar.YEAR) > calendar.get(Calendar.YEAR) ) 
			|| (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c.get(Calendar.MONTH) >= calendar.get(Calendar.MONTH) ) 
			) {
			// can change to selected month
			sel_month = monthOfYear - 1;
			sel_year = year;
			
		}
		else {
			// reset to current month
			sel_month = c.get(Calendar.MONTH);
			sel_year = c.get(Calendar.YEAR);	
		}
		
		date.setText(dfs.getShortMonths()[sel_month] + " " + sel_year.toString());
		
		load();
	}
	
	/**
	 * Restarts the activity by finishing it and starting it again with its own intent, so the
	 * screen is rebuilt from onCreate.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		// restart activity
		finish();
		startActivity(getIntent());
	}	

}
