/*
 * Builds the notifications screen by hand. For each comment notice from DataLayer it adds a
 * tappable row with a comment icon, a relative time and a line naming who commented. Notices about
 * a local workout also get a line with sport, duration and distance. Tapping a notice with
 * content_type 0 opens WorkoutDetailsActivity if the workout still exists and shows an alert
 * otherwise; any other notice opens OnlineWorkoutActivity with the id as external_id. After all
 * rows are built, the notices are marked as seen.
 */
package com.bralaza.runlogcom.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.bralaza.runlogcom.DataLayer;
import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.WorkoutData;
import com.bralaza.runlogcom.WorkoutDetailsActivity;
import com.bralaza.runlogcom.transferobjects.CommentNoticeData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationsActivity extends Activity {

	DataLayer dataLayer;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_notifications);
		
		// get display density
		scale = this.getResources().getDisplayMetrics().density;
		// Converts dp to pixels by the display density and rounds to the nearest pixel: at density
		// 1.5, 10 dp gives (int)(15.5) = 15 px and 42 dp gives (int)(63.5) = 63 px.
		dp2 = (int) (2 * scale + 0.5f);
		dp5 = (int) (5 * scale + 0.5f);
		dp10 = (int) (10 * scale + 0.5f);
		dp42 = (int) (42 * scale + 0.5f);
		dp32 = (int) (32 * scale + 0.5f);		
		
		// get data
		dataLayer = new DataLayer(this.getBaseContext());
		final ArrayList<CommentNoticeData> notices = dataLayer.getNotifications();
		for (int i=0;i<notices.size();i++) {
			// Final locals let each row's click listener capture that row's own notice.
			final CommentNoticeData commentData = notices.get(i);
			final String username = commentData.username;
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
				 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT				 				 
			);		
			layoutParams.setMargins(0, 0, 0, dp10);
									
			LinearLayout itemsL = (LinearLayout)findViewById(R.id.items);		
			
			LinearLayout itemContainer = new LinearLayout(this);
			itemContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// comment in a local activity
					if ( commentData.content_type == 0 ) {
						// check if workout exists
						WorkoutData w = dataLayer.getWorkout(commentData.workout_id);
						
						// A workout whose id is null is treated as deleted, which is how this
						// handler tells a removed workout from an existing one.
						if ( w.id != null ) {						
							// show details
						  
						  Intent myIntent = new Intent(NotificationsActivity.this,WorkoutDetailsActivity.class);
						  myIntent.putExtra("workout_id", commentData.workout_id);		      
						  startActivity(myIntent); 	
						}
						else {
							// deleted
							Utils.showAlert( NotificationsActivity.this, getString(R.string.notfound) );
						}
					}
					else {
						// show details
						  
						  Intent myIntent = new Intent(NotificationsActivity.this, OnlineWorkoutActivity.class);
						  myIntent.putExtra("external_id", commentData.workout_id);		      
						  startActivity(myIntent); 							
					}					
				}
			});
			itemContainer.setPadding(0, dp5, 0, dp5);
			itemContainer.setBackgroundColor(Color.parseColor("#091929"));
			itemContainer.setLayoutParams(layoutParams);
			itemContainer.setOrientation(LinearLayout.HORIZONTAL);
			ImageView icon = new ImageView(this);
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams( 
					 dp42, dp42				 				 				 
				);		
			icon.setLayoutParams(layoutParams1);
			icon.setImageResource(R.drawable.comment);
			LinearLayout detailsC = new LinearLayout(this);
			detailsC.setOrientation(LinearLayout.VERTICAL);
			TextView dateTV =  new TextView(this);
			dateTV.setTextColor( Color.parseColor("#909090") );
			String dateInString = commentData.added_at;
			Date startedAt = null;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	        try {
	        	// added_at is read as UTC in "yyyy-MM-dd HH:mm" form, so the span measured against
	        	// the device clock does not depend on the device's time zone.
	        	formatter.setTimeZone( TimeZone.getTimeZone("Etc/UTC") );
				startedAt = formatter.parse(dateInString);
			} catch (ParseException e) {
				e.printStackTrace();
			}			
			// With SECOND_IN_MILLIS as the minimum resolution, spans under a minute are given in
			// seconds and longer ones in minutes, hours or days.
			String relativeTime = (String) DateUtils.getRelativeTimeSpanString(
	        		startedAt.getTime(),
	        		new Date().getTime(), DateUtils.SECOND_IN_MILLIS);			
			dateTV.setText(relativeTime);
			dateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			detailsC.addView(dateTV);	
			
			LinearLayout noticeRow = new LinearLayout(this);
			noticeRow.setOrientation(LinearLayout.HORIZONTAL);
			TextView userTV = new TextView(this);
			noticeRow.addView(userTV);
			
			TextView addedCommentMsg = new TextView(this);			
			SpannableString ss1 = new SpannableString(username);
			ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
			// The bold name comes first. When users is above 1 the others are counted in
			// parentheses, so 3 users shows the name followed by the "and 2 more" wording from the
			// app's strings.
			userTV.setText(ss1);
					    
			// show text and number of more people in parenthesis
			if ( commentData.users > 1 ) {
				// more people			
				userTV.append(" (" + getString(R.string.and) + " " +  String.valueOf(commentData.users - 1) + " " + getString(R.string._more) + ")" );
			}			
			// The action wording follows the same content_type test as the click handler: 0 gets
			// the new-comment text, any other value the also-commented text.
			if ( commentData.content_type == 0 ) {
				// just new comment
				userTV.append(" " + getString(R.string.added_new_comment_in_activity) );
			}
			else {
				// commented elsewhere
				userTV.append(" " + getString(R.string.also_commented) );				
			}
			
			noticeRow.addView(addedCommentMsg);		
			detailsC.addView(noticeRow);
			if ( commentData.content_type == 0 ) {
				LinearLayout activityRow = new LinearLayout(this);
				activityRow.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView actNameTV =  new TextView(this);
				// The workout is loaded here separately from the click handler, to fill the sport
				// title, duration and distance.
				WorkoutData workoutData = dataLayer.getWorkout(commentData.workout_id); 
				actNameTV.setTextColor( Color.parseColor("#909090") );
				actNameTV.setText( DataS.getSportTitleById( NotificationsActivity.this, workoutData.type) );		

				TextView actDuration =  new TextView(this);
				actDuration.setTextColor( Color.parseColor("#909090") );
				actDuration.setText( Utils.formatDuration(workoutData.duration) );		
				actDuration.setPadding(dp10, 0, dp10, 0);
				
				TextView actDistance =  new TextView(this);
				actDistance.setTextColor( Color.parseColor("#909090") );
				actDistance.setText( Utils.formatDistance(workoutData.distance) );
				
				activityRow.addView(actNameTV);
				activityRow.addView(actDuration);
				activityRow.addView(actDistance);
				// A workout deleted since the comment has no row to describe.
				if ( workoutData.id != null ) detailsC.addView(activityRow);
				
			}
			itemContainer.addView(icon);
			itemContainer.addView(detailsC);
			
			// Rows are appended in the order getNotifications returns them.
			itemsL.addView(itemContainer);
			
		}
		// Runs once, after every row has been built from the fetched list.
		dataLayer.updateNotificationsAsSeen();
		
	}
	
	/**
	 * Pixel sizes computed in onCreate from the display density before any row is built.
	 */
	int dp2;
	int dp10;
	int dp5;
	int dp42;
	int dp32;
	float scale;
	
	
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
