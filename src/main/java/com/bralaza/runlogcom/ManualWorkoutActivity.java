/*
 * Lets the user enter a workout by hand or edit a stored one: date and time, duration, distance,
 * calories, heart rate, sport, equipment and an optional event, then saves it through DataLayer.
 * onCreate reads an optional workout_id extra and, when a workout is found, prefills the form from
 * it; otherwise the current clock and DataS defaults are used. Pickers, text watchers and the
 * sport and equipment choosers write shared fields (mYear to mMinute, sportId, shoes, eventData,
 * unsavedChanges), and the save handler reads them all. Changes to date, sport or distance run
 * WorkoutOptionsTask, which posts the current values to the server and rebuilds the event radio
 * buttons from the reply.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManualWorkoutActivity extends Activity {
		
	/**
	 * Ids passed to showDialog by the date and time buttons and switched on in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    
    private TextView mDateDisplay;
    private Button mPickDate;
    private Button mPickTime;
    /**
     * The chosen local date and time; mMonth is zero-based, as Calendar and the deprecated Date
     * constructors expect.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    
    /**
     * Read by every save, load and equipment lookup; onPostExecute also replaces it with a new
     * instance.
     */
    DataLayer dataLayer;
    /**
     * Equipment for the current sportId, refilled by loadShoes; the equipment chooser maps row i
     * (i > 0) to element i-1 of this list.
     */
    ArrayList<EquipmentData> equipmentList;
    
    private TextView textViewShoes;
    private EditText editTextDistance;
    private EditText editTextDecimalDistance;
    private Button buttonShoes;
    private RadioGroup eventButtons;
    private RelativeLayout eventLayout;
    private RadioButton noneEventButton;
    CheckBox chkRememberShoes;
    LinearLayout shoesSelectorLayout;
    private TextView shoesLabel;
    
    /**
     * Current event selection; an eventId above 0 means an event is chosen, and the default
     * instance means none.
     */
    EventData eventData = new EventData();
    
    private WorkoutData workout;
    /**
     * Null for a new workout; the first save sets it from addManualActivity, so any later save in
     * this screen goes to updateActivity.
     */
    private Long workout_id;
    /**
     * Chosen equipment id; 0 means no equipment is selected.
     */
    private long shoes = 0;
    
    private int sportId = 0;
    
    /**
     * Set by the text watchers, pickers and choosers; Back and Cancel show a confirm dialog only
     * when it is true.
     */
    private boolean unsavedChanges = false;
    
    /**
     * Becomes true when the stored username is non-empty; it controls whether equipment, upload
     * and event controls are shown.
     */
    private boolean authenticated = false;
    private String username = null;
    private String password = null;
    
    /**
     * Only when DataS.upgradedToEvents is 1: the event section is hidden while a new background
     * request runs, and onPostExecute shows it again if events come back. Each call starts its own
     * task, so several requests can be in flight while the user types a distance.
     */
    private void reloadEvents() {
      	
    	if (DataS.upgradedToEvents == 1 ) {
    		
        	eventLayout.setVisibility(View.GONE);
      		WorkoutOptionsTask task = new WorkoutOptionsTask();
      		task.execute(new String[] {});
        }
    }
    
    /**
     * Returns the distance in meters, with empty or unparsable fields counted as 0. In miles mode
     * only the main field is used: 3.1 gives 3.1 * 1000 * 1.609344 = 4988.97, rounded to 4989. In
     * metric mode it is kilometers * 1000 plus meters: 5 and 250 give 5250. The save handler does
     * the same computation inline, so the two must change together.
     */
    private float getDistanceValue() {
    	
    	float distance_value = Float.valueOf(0);
    	
		try {
			distance_value = Float.parseFloat(editTextDistance.getText().toString());
		} catch (NumberFormatException e) {
			
		}
		
		float decimal_distance_value = Float.valueOf(0);
		try {
			decimal_distance_value = Float.parseFloat(editTextDecimalDistance.getText().toString());
		} catch (NumberFormatException e) {
			
		}
		
		if (DataS.unit == 1) {
			distance_value = (float) (Math.round(distance_value * 1000 * 1.609344));
		} else {
			distance_value = distance_value * 1000 + decimal_distance_value;
		}
		
		return distance_value;
    }
    
    /**
     * Hides the distance label and row when sportId is 15 and shows them for any other sport.
     * Hidden fields keep their text, and save still reads it.
     */
    private void hideUnnecessaryFields() {
    	
    	LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.layoutDistance);
		LinearLayout layout = (LinearLayout) findViewById(R.id.shoesLayout);
		TextView distanceLabel = (TextView) findViewById(R.id.textViewDistanceLabel);
		
		if (sportId == 15) {
		
			distanceLabel.setVisibility(View.GONE);
			distanceLayout.setVisibility(View.GONE);
		
		} else {
			
			distanceLabel.setVisibility(View.VISIBLE);
			distanceLayout.setVisibility(View.VISIBLE);
		}

    }
    
    /**
     * Builds the discard-changes prompt. Yes opens WorkoutDetailsActivity when workout_id is set,
     * and MainActivity otherwise; No only dismisses.
     */
    private AlertDialog.Builder createCancelAlertBuilder() {
    	
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
   	    @Override
   	    public void onClick(DialogInterface dialog, int which) {
   	        switch (which){
   	        case DialogInterface.BUTTON_POSITIVE:
   	           	Intent myIntent = new Intent(ManualWorkoutActivity.this, MainActivity.class);

   	           	// workout_id is read when the button is clicked, not when the builder is made, so
   	           	// after a first save Yes goes to the details of the saved workout.
   	           	if (workout_id != null) {
   	           		myIntent = new Intent(ManualWorkoutActivity.this, WorkoutDetailsActivity.class);
   	           		myIntent.putExtra("workout_id", workout_id);
   	           	}
   	            
   	            ManualWorkoutActivity.this.startActivity(myIntent);
   	            overridePendingTransition(0, 0);
   	            return;
   	        case DialogInterface.BUTTON_NEGATIVE:
   	            //No button clicked
   	            return;
   	        }
   	    }
   	};

   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	builder.setMessage(getString(R.string.manuDiscardChanges))
   	       .setPositiveButton(getString(R.string.manuYes), dialogClickListener)
   	       .setNegativeButton(getString(R.string.no), dialogClickListener);
   	
   	return builder;
    
    }
    
    
    /**
     * Leaves the form without animation. Only an edited workout (loaded in onCreate) refreshes the
     * workouts list and details screens that are open and goes to its details. A workout created
     * here leaves workout null, so it goes to MainActivity.
     */
    public void closeActivity() {
    	
    	if (workout != null) {

            // These static instance fields are set only while those screens exist, so each one is
            // null-checked before use.
            if(WorkoutsActivity.instance != null) {
            	WorkoutsActivity.instance.load();
            }
            
            if (WorkoutDetailsActivity.instance != null) {
            	WorkoutDetailsActivity.instance.reloadView();
            }
            
        	Intent myIntent = new Intent(ManualWorkoutActivity.this, WorkoutDetailsActivity.class);
        	myIntent.putExtra("workout_id", workout_id);
        	startActivity(myIntent);
        	overridePendingTransition(0, 0);
        	        	
        } else {
            Intent myIntent = new Intent(ManualWorkoutActivity.this, MainActivity.class);
        	startActivity(myIntent);
        	overridePendingTransition(0, 0);
        }
    	
    }
	    
	 /**
	  * Replaces the default Back behavior: it asks before discarding edits, or leaves through
	  * closeActivity when nothing changed.
	  */
	 @Override
	 public void onBackPressed() {

		 if (unsavedChanges == true) {
			 
			 AlertDialog.Builder builder = createCancelAlertBuilder();
			 
			 AlertDialog alert = builder.create();
			 
			 alert.show();
	
		 } else {
			 
			 closeActivity();
			 
		 }		 
	 }
	 
	    // the listener received when a date is selected
	    private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	            // Stores the picked date, marks the form dirty and redraws it; updateDisplay may
	            // pull a future date back to today. Events depend on the date, so they are fetched
	            // again.
	            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                mYear = year;
	                mMonth = monthOfYear;
	                mDay = dayOfMonth;
	                
	                unsavedChanges = true;
	                
	                updateDisplay();
	                
	                reloadEvents();
	                
	            }
	        };

	        // the listener received when a time is selected
	        private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	            new TimePickerDialog.OnTimeSetListener() {
	                // Stores the picked time and redraws; unlike a date change, this does not
	                // fetch events again.
	                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                    mHour = hourOfDay;
	                    mMinute = minute;
	                    
	                    unsavedChanges = true;
	                    
	                    updateDisplay();
	                }
	            };

	        // creates the date and time picker dialogs
	        @Override
	        protected Dialog onCreateDialog(int id) {
	            // Runs the first time showDialog is called for each id, since the Activity keeps
	            // managed dialogs per id. The pickers start from the current fields and follow the
	            // device's 12- or 24-hour setting.
	            switch (id) {
	            case DATE_DIALOG_ID:
	                return new DatePickerDialog(this,
	                    mDateSetListener,
	                    mYear, mMonth, mDay);
	            case TIME_DIALOG_ID:
	                return new TimePickerDialog(this,
	                    mTimeSetListener,
	                    mHour, mMinute, DateFormat.is24HourFormat(this));
	            }
	            return null;
	        }

	        /* 
	         * This function appends 0 at the begginning of a single-digit number
	         */
	        private static String pad(int c) {
	            // Two-digit padding for clock fields: 7 gives "07" and 12 stays "12".
	            return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	        }

	        // updates the date and time display
	        private void updateDisplay() {
	            
	        	//ensure given date is not future...
	        	Date dt = new Date(mYear - 1900, mMonth, mDay);
	            // The date is built at local midnight, so today is never after now, while tomorrow
	            // or later resets the fields to today's date. The time of day is not checked here.
	            if (dt.after(new Date())) {
	            	dt = new Date();
	            	mYear = 1900 + dt.getYear();
	            	mMonth = dt.getMonth();
	            	mDay = dt.getDate();
	            }
	        	
	        	// Shows the date in the device's locale date format.
	        	mDateDisplay.setText(
	        
	                new StringBuilder()
	                        .append(DateFormat.getDateFormat(getBaseContext()).format(dt)));
	        	
	        	StringBuilder hour = new StringBuilder();
	        	
	        	// In 24-hour mode 7:05 shows as "07:05". In 12-hour mode 13:05 gives 13 % 12 = 1
	        	// and shows "1:05 PM".
	        	if(DateFormat.is24HourFormat(this) == true) {
	        		
	        		hour.append(pad(mHour)).
	                append(":").append(pad(mMinute));
	        	
	        	} else {
	        		
	        		String am = "AM";
	        		
	        		if (mHour >= 12) {
	        			am = "PM";
	        		}
	        		
	        		// 0 and 12 are shown as 12 on a 12-hour clock
	        		int displayHour = mHour % 12;
	        		hour.append(displayHour == 0 ? 12 : displayHour);
	        		
	        		hour.append(":").append(pad(mMinute));
	        		
	        		hour.append(" ").append(am);
	        		
	        	}
	        	
	        	mTimeDisplay.setText(
	        	        
	        	hour);
	
	    }
	    
	    /**
	     * Set in onCreate before the first updateDisplay call, which writes to it.
	     */
	    private TextView mTimeDisplay;
	    
	    private EditText editTextMinutes;
	    private EditText editTextHours;
	    private EditText editTextSeconds;
	    private EditText editTextHRAvg;
	    private EditText editTextHRMax;
	    
	    /*
	     * creates date + time value, formatted in GMT
	     */
	    private String getDateTime() {
	         
	          // Takes the fields as local time and formats them in GMT with fixed English digits.
	          // On a device at UTC+2, local 08:30 becomes 06:30, and a local time before 02:00
	          // moves to the previous day.
	          SimpleDateFormat dateFormat = new SimpleDateFormat(
	          "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	              dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	              Date date = new Date(mYear-1900, mMonth, mDay, mHour, mMinute, 0);
	          return dateFormat.format(date);
	    }
	    
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
		 
		super.overridePendingTransition(0, 0); //(0,0) means don't animate
	       	
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_manual_workout);
	        
	    Calendar c = Calendar.getInstance();

	    try {
	    	
	    	// With no extras, getExtras() returns null, and the caught exception leaves workout_id
	    	// null, which marks a new workout.
	    	workout_id = getIntent().getExtras().getLong("workout_id");
	    	
	    } catch (Exception e)  {
			
		}
	    
	    dataLayer = new DataLayer(this.getBaseContext());
	    
	    // Element 0 is the username and element 1 the password; an empty username means no
	    // logged-in account.
	    ArrayList<String> authData = dataLayer.getAuthenticationData();
		username = authData.get(0);
		password = authData.get(1);
	    
	    if (username.equals("") == false) {
			authenticated = true;
		}
	    
	    // Hidden until the user picks equipment in the chooser. The click listener does nothing;
	    // save reads isChecked and stores the pick as this sport's default.
	    chkRememberShoes = (CheckBox) findViewById( R.id.chkRememeber);
	    chkRememberShoes.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
		    }
		 });
	    
	    chkRememberShoes.setVisibility(View.GONE);
	    
	    shoesSelectorLayout = (LinearLayout) findViewById(R.id.shoesLayout);
	    
	    CheckBox chkUpload = (CheckBox) findViewById(R.id.chkUpload);
	    
	    shoesLabel = (TextView) findViewById(R.id.textViewShoesLabel);
	    
	    // Logged out, the equipment row and upload box are hidden. Logged in, equipment is shown,
	    // and the upload box appears only when DataS.autoSyncOff is nonzero, since otherwise save
	    // starts a sync.
	    if (authenticated == false) {
	    	shoesSelectorLayout.setVisibility(View.GONE);
	    	shoesLabel.setVisibility(View.GONE);
	    	chkUpload.setVisibility(View.GONE);
	    } else {
	    	shoesSelectorLayout.setVisibility(View.VISIBLE);
	    	shoesLabel.setVisibility(View.VISIBLE);
	    	if (DataS.autoSyncOff == 0) {
	    		
	    		chkUpload.setVisibility(View.GONE);
	    	} else {
	    		chkUpload.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    
	    // Default sport for a new workout; an edited workout replaces it with its stored type.
	    sportId = DataS.wType;
	    
	    if (workout_id != null) {
	    	
		    workout = dataLayer.getWorkout(workout_id);
		    sportId = workout.type;
		    
		    if (workout.shoes != 0) {
		    	
		    	shoes = workout.shoes;
		    }
		    
		    if (workout.event_id > 0) {
		    	eventData = workout.eventData;
		    }
		        
		    // The stored datetime is parsed as seconds, so it is multiplied by 1000 for Date.
		    // Calendar c holds either now or this stored moment, and the date and time fields
		    // below are filled from it.
		    Long dv = Long.parseLong(workout.datetime)*1000;// its need to be in milisecond
		    Date df = new java.util.Date(dv);
		    c.setTime(df);
		    
	    }
	    
	    mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
	    mMinute = c.get(Calendar.MINUTE);
	    
	    // On versions before JELLY_BEAN_MR1 the checkboxes get a left padding of 40dp plus 5px; at
	    // density 2.0 that is (int)(80 + 5) = 85 px.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { 
	    	 float wscale = getResources().getDisplayMetrics().density;
	    	 chkUpload.setPadding((int) (40*wscale + 5), 0, 0, 0);
	    	 chkRememberShoes.setPadding((int) (40*wscale + 5), 0, 0, 0);
	    }
	    
	    mDateDisplay = (TextView) findViewById(R.id.showMyDate);
	    mTimeDisplay = (TextView) findViewById(R.id.textViewHour);
        mPickTime = (Button) findViewById(R.id.buttonTime);
        mPickDate = (Button) findViewById(R.id.myDatePickerButton);

        mPickDate.setOnClickListener(new View.OnClickListener() {

	            @SuppressWarnings("deprecation")
				public void onClick(View v) {
	            	
	                showDialog(DATE_DIALOG_ID);
	            }
	        });
	    
        mPickTime.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
			public void onClick(View v) {
            	
                showDialog(TIME_DIALOG_ID);
            }
        });
        
	    // Must follow the lookups of mDateDisplay and mTimeDisplay and the filling of the date
	    // fields, because it writes both views and may clamp the date.
	    updateDisplay();
	    
	    editTextMinutes = (EditText) findViewById(R.id.editTextMinutes);
	    
	    // Each InputFilterMinMax gets its bounds as strings; setFilters replaces any filters the
	    // layout set on the field.
	    InputFilter[] minutesFilter = new InputFilter[1];
	    minutesFilter[0] = new InputFilterMinMax("0", "59");
	    editTextMinutes.setFilters(minutesFilter);
	    
	    editTextHours = (EditText) findViewById(R.id.editTextHours);
	    editTextSeconds = (EditText) findViewById(R.id.editTextSeconds);
	    
	    InputFilter[] secondsFilter = new InputFilter[1];
	    secondsFilter[0] = new InputFilterMinMax("0", "59");
	    editTextSeconds.setFilters(secondsFilter);
	    
	    textViewShoes = (TextView) findViewById(R.id.textViewShoes);
	    EditText editTextCalories = (EditText) findViewById(R.id.editTextCalories);
	    editTextHRAvg = (EditText) findViewById(R.id.editTextHRAvg);
	    editTextHRMax = (EditText) findViewById(R.id.editTextHRMax);
	       	    
	    InputFilter[] caloriesFilter = new InputFilter[1];
	    caloriesFilter[0] = new InputFilterMinMax("0", "10000");
	    editTextCalories.setFilters(caloriesFilter);
	    
	    InputFilter[] hrFilter = new InputFilter[1];
	    hrFilter[0] = new InputFilterMinMax("0", "300");
	    editTextHRAvg.setFilters(hrFilter);
	    InputFilter[] hrMaxFilter = new InputFilter[1];
	    hrMaxFilter[0] = new InputFilterMinMax("0", "300");
	    editTextHRMax.setFilters(hrMaxFilter);
	    
	    editTextDistance = (EditText) findViewById(R.id.editTextDistance);
	    editTextDecimalDistance = (EditText) findViewById(R.id.editTextDecimalDistance);
	    
	    // In miles mode the main field accepts decimals and is widened to 100dp (150 px at density
	    // 1.5), its label reads miles, and the meter field is made INVISIBLE, so it keeps its
	    // space. In metric mode the main field holds whole kilometers and gets the 0 to 1000
	    // filter.
	    if (DataS.unit == 1) {
	    	
	    	//resize distance textfield
	    	float scale = getBaseContext().getResources().getDisplayMetrics().density;
	        int pixels = (int) (100 * scale + 0.5f);
	    	editTextDistance.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    	ViewGroup.LayoutParams params = editTextDistance.getLayoutParams(); // resize
	    	params.width = pixels; // set width to new size
	    	editTextDistance.setLayoutParams(params); // apply resized textview to layout
	    	
	    	TextView textViewDistanceUnit = (TextView) findViewById(R.id.textViewDistanceUnit);
	    	textViewDistanceUnit.setText("miles");
	    	
	    	TextView textViewDecimalDistanceUnit = (TextView) findViewById(R.id.textViewDecimalDistanceUnit);
	    	textViewDecimalDistanceUnit.setVisibility(View.INVISIBLE);
	    	editTextDecimalDistance.setVisibility(View.INVISIBLE);
	    	
	    } else {
	    	
		    InputFilter[] distanceFilter = new InputFilter[1];
		    distanceFilter[0] = new InputFilterMinMax("0", "1000");
		    editTextDistance.setFilters(distanceFilter);
		    
	    }    
	    
	    // The meter filter is set in both modes, even when the meter field is hidden.
	    InputFilter[] decimalDistanceFilter = new InputFilter[1];
	    decimalDistanceFilter[0] = new InputFilterMinMax("0", "999");
	    editTextDecimalDistance.setFilters(decimalDistanceFilter);
	    
	    ImageView sportButton = (ImageView) findViewById( R.id.imageViewSportButton );
	    
	    // The sport chooser lists DataS sport names and maps the chosen position to a sport id.
	    // The icon is looked up as drawable sport_<id>. The new sport then changes the shown
	    // fields, fetches events again, reloads its equipment and reapplies its saved default,
	    // which replaces any shoes chosen before.
	    sportButton.setOnClickListener(new View.OnClickListener() {

			    public void onClick(View v) {
			    	
			        String[] items = DataS.getSportNames(ManualWorkoutActivity.this);
	
			        AlertDialog.Builder ab = new AlertDialog.Builder(ManualWorkoutActivity.this);
			        ab.setTitle(getString(R.string.select));
			        ab.setItems(items, new DialogInterface.OnClickListener() {
	
			            @Override
			            public void onClick(DialogInterface arg0, int arg1) {
			                
			            	// getIdentifier returns 0 when no drawable has that name.
			            	int sport_resource_id = getResources().getIdentifier("com.bralaza.runlogcom:drawable/" + "sport_" + DataS.getSportIdByPosition(arg1) , null, null);
			                
		                	sportButton.setImageResource(sport_resource_id);
			                
			                sportId = DataS.getSportIdByPosition(arg1);
			                
			                unsavedChanges = true;
			                
			                hideUnnecessaryFields();
			         
			                reloadEvents();
			                loadShoes();
			                
		                	autoSelectEquipment();
		                	
			            }
			        });
	
			        ab.show();
			        
			    }
			
		});
	    
	    // Initial icon for sportId, which is the DataS default or the edited workout's type.
	    int sport_resource_id = getResources().getIdentifier("com.bralaza.runlogcom:drawable/" + "sport_" + sportId, null, null);
	    
	    sportButton.setImageResource(sport_resource_id);
	    
	    Button buttonSave = (Button) findViewById(R.id.buttonSave);
	    final EditText description = (EditText) findViewById( R.id.editTextDescription );
	    
	    // Passed to WorkoutSenderTask in two argument positions.
	    final ManualWorkoutActivity activity = this;
	    
	    buttonSave.setOnClickListener(new View.OnClickListener() {

	    	     @Override
	    	     public void onClick(View v) {
	    	    	 
	    	    	 // The remember box is visible only after a pick in the equipment chooser, so
	    	    	 // a default is stored only for a chosen equipment id or for 0 (none).
	    	    	 if (chkRememberShoes.isChecked()) {
	    	    		 		DataS.saveDefaultEquipment(ManualWorkoutActivity.this, sportId, shoes);
	    	    	 }
	    	    	 
	    	    	 float distance_value = Float.valueOf(0);
	    			 try {
	    				 
	    				 distance_value = Float.parseFloat((editTextDistance.getText().toString()));
	    			 
	    			 } catch (NumberFormatException e) {
	    				
	    			 }
	
	    			 float decimal_distance_value = Float.valueOf(0);
	    			 try {
	    				
	    				 decimal_distance_value = Float.parseFloat(editTextDecimalDistance.getText().toString());
	    			 
	    			 } catch (NumberFormatException e) {
	    				
	    			 }
	    	    	 
	    			 
	    			 // Same unit handling as getDistanceValue: miles are converted and rounded to
	    			 // meters, and metric adds meters to kilometers * 1000.
	    			 if (DataS.unit == 1) {
	    				 
	    				 distance_value = (float) (Math.round(distance_value * 1000 * 1.609344));
	    				 
	    			 } else {
	    			 
	    				 distance_value = distance_value*1000 + decimal_distance_value;
	    		 
	    			 }
	 
	    			 // Empty or non-numeric duration, calorie and heart-rate fields count as 0.
	    			 int duration_hours = 0;
	    				
	    			 try {
	    				
	    				 duration_hours = Integer.valueOf(editTextHours.getText().toString());
	    				
	    			 } catch (NumberFormatException e) {
	    							 
	    			 }
	    				
	    			 int duration_minutes = 0;
	    				
	    			 try {
	    	                
	    				 duration_minutes = Integer.valueOf(editTextMinutes.getText().toString());
	    	            
	    			 } catch (NumberFormatException e) {
	    				
	    			 }
	    			
	    			 int duration_seconds = 0;
	    			 
	    			 try {
	    				 
	    				 duration_seconds = Integer.valueOf(editTextSeconds.getText().toString());
	    				 
	    			 } catch (NumberFormatException e) {
	    				 
	    			 }

	    			 int calories = 0;
	    			 int hr_avg = 0;
	    			 int hr_max = 0;
	    				 
	    			 try {
	    					 
	    				 calories = Integer.valueOf(editTextCalories.getText().toString());
	    					 
	    			 } catch (NumberFormatException e) {
	    					 
	    			 }
	    				 
	    			 try {	 
	    				 hr_avg = Integer.valueOf(editTextHRAvg.getText().toString());
	    					 
	    			 } catch (NumberFormatException e) {
	    					 
	    			 }
	    					
	    			 try {
	    					 
	    				 hr_max = Integer.valueOf(editTextHRMax.getText().toString());
	    					 
	    			 } catch (NumberFormatException e) {
	    					 
	    			 }
	    				 
	    			 // Duration is stored in milliseconds: 1 h 2 min 3 s gives 3723 s, which is
	    			 // 3,723,000 ms.
	    			 long duration = (duration_hours*3600 + duration_minutes*60 + duration_seconds) * 1000;
	
	    			 // A new workout is inserted first, because assignEvent needs the id that the
	    			 // insert returns.
	    			 if (workout_id == null) {
	    				 
	    				 workout_id = dataLayer.addManualActivity(sportId, getDateTime(), duration, distance_value, shoes, calories, description.getText().toString(), hr_avg, hr_max);
	    			    
	    				 if (eventData.eventId > 0) {
	    		  	    	   dataLayer.assignEvent(workout_id, eventData);
	    		  	    	}
	    				 
	    			 } else {
	    				 
	    				 // Updates always pass 1 for need_sync, and the events screen is reloaded
	    				 // if it is open.
	    				 int need_sync = 1;
	                    
	    				 dataLayer.updateActivity(workout_id, sportId, getDateTime(), duration, distance_value, 
	    						 shoes, calories, description.getText().toString(), "", 0, eventData, need_sync, 0.0, 0.0, hr_avg, hr_max);

	    				 if (EventsActivity.instance != null) {
	    					 EventsActivity.instance.loadEvents();
	    				 }
	    	        
	    			 }
	    				
	    			 // When autoSyncOff is 0, save closes the form and starts a sync, but only if
	    			 // the dashboard exists, the user is logged in and SyncAPI.status is 0.
	    			 // Otherwise a checked upload box sends the saved workout, re-read from the
	    			 // database, through WorkoutSenderTask instead of closing here; an unchecked
	    			 // box closes the form.
	    			 if (DataS.autoSyncOff == 0) {			
	        				        				
	    				closeActivity();

	    				if (DashboardActivity.instance != null && authenticated == true && SyncAPI.status == 0) {
	    					
	    					new SyncAPI(DashboardActivity.instance).synchronize();	    					
	    				}
	       				        				
	    			 } else {
	    				 
	    				 if (chkUpload.isChecked()) {
	    					 					 
	    					 WorkoutData w = dataLayer.getWorkout(workout_id);

	    					 WorkoutSenderTask task = new WorkoutSenderTask(activity, null, activity);
	    					          task.execute( new WorkoutData[] { w } );
	
	    				 } else {
	    					 
	    					closeActivity();
	    					 
	    				 }
	    	         }		
	    	     } 
	     });
	    		
	    // Built once and reused: each show() call makes a new dialog from it.
	    AlertDialog.Builder builder = createCancelAlertBuilder();
	    
	    Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        	  
	        	if (unsavedChanges == true)  {
	        		      		
	        		builder.show();
	        	
	        	} else {
	        		
	        		closeActivity();
	        	}
	        	
	        }
	        
	    });
	    	    	    
	    // Row 0 of the chooser is "not selected" and row i maps to equipmentList.get(i - 1);
	    // picking row 2 takes element 1. With only the placeholder row, an alert is shown instead.
	    // Any pick marks the form dirty and shows the remember box.
	    buttonShoes = (Button) findViewById(R.id.buttonShoes);
	    buttonShoes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ArrayList<String> dyn_items = new ArrayList<String>();
				dyn_items.add(getString(R.string.manuShoesNotSelected));
																		
				for (EquipmentData e : equipmentList) {
					
						dyn_items.add(e.name);
						
				}
				
				if (dyn_items.size() > 1) {
					
					String[] items = dyn_items.toArray(new String[dyn_items.size()]);
					
					AlertDialog.Builder ab = new AlertDialog.Builder(ManualWorkoutActivity.this);
					ab.setTitle(getString(R.string.select));
					ab.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							
							if (arg1 > 0) {
	
								EquipmentData e = equipmentList.get(arg1-1);										
								shoes = e.id;
								textViewShoes.setText(e.name);
								
							} else {
								
								shoes = 0;
								textViewShoes.setText(getString(R.string.manuShoesNotSelected));
																	
							}
							
							unsavedChanges = true;
							chkRememberShoes.setVisibility(View.VISIBLE);
							
						}
												
					});
					
					ab.show();
					
				} else {
					
					Utils.showAlert(ManualWorkoutActivity.this, getString(R.string.manuShoesNotFound));
				}
			}

		});
	    
	    // Must run before the prefill below, which looks up the stored equipment's name in
	    // equipmentList.
	    loadShoes();
	    	    
	    if (workout_id != null && workout != null) {
	    	
	    	description.setText(workout.description);
	    	editTextCalories.setText(String.valueOf(workout.calories));
	    	editTextHRAvg.setText(String.valueOf(workout.hr_avg));
	    	editTextHRMax.setText(String.valueOf(workout.hr_max));
	    	
	    	editTextHours.setText(Utils.formatDurationHours(workout.duration));
	    	editTextMinutes.setText(Utils.formatDurationMinutes(workout.duration));
	    	editTextSeconds.setText(Utils.formatDurationSeconds(workout.duration));
	    	
	    	if (workout.external_id > 0 ) {
	    		chkUpload.setChecked(true);
	    		chkUpload.setText(getString(R.string.addUpdate));
	    	}
	    	
	    	// In miles mode the stored meters are formatted with an en_US "#.###" pattern, so the
	    	// decimal separator is always a dot: 5000 m / 1609.344 = 3.1069, shown as "3.107".
	    	if (DataS.unit == 1) {
	    		
				Locale locale  = new Locale("en", "US"); 
				String pattern = "#.###"; 

				DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale); 
				decimalFormat.applyPattern(pattern); 

				String format = decimalFormat.format((float) (workout.distance / 1609.344));
	    		
	    		editTextDistance.setText(format);
	    	
	    	} else {
		    	
	    		editTextDistance.setText(Utils.formatDistanceKilometers(workout.distance));
		    	editTextDecimalDistance.setText(Utils.formatDistanceMeters(workout.distance));
		    	
	    	}
	    	
	    	// Shows the stored equipment's name only if that id is in the current sport's list;
	    	// otherwise textViewShoes keeps its layout text.
	    	for (EquipmentData e : equipmentList) {
	    		if (e.id == workout.shoes) {
	    			textViewShoes.setText(e.name);
	    		}
	    	}				    	
	    	
	    } else { //autoselect equipment
	    	
	    	// A new workout starts with the sport's saved default equipment, if any.
	    	autoSelectEquipment();	    	
	    	
	    }
	    
        // Watchers are added after the prefill, so the setText calls above neither mark the form
        // dirty nor fetch events.
        editTextDistance.addTextChangedListener(new UnsavedChangesWatcher());
        editTextDecimalDistance.addTextChangedListener(new UnsavedChangesWatcher());
        
        // Each edit to either distance field fetches events again, since the request sends the
        // distance.
        editTextDistance.addTextChangedListener(new DistanceChangedWatcher());
        editTextDecimalDistance.addTextChangedListener(new DistanceChangedWatcher());
        
        editTextCalories.addTextChangedListener(new UnsavedChangesWatcher());
        editTextHours.addTextChangedListener(new UnsavedChangesWatcher());
        editTextMinutes.addTextChangedListener(new UnsavedChangesWatcher());
        editTextSeconds.addTextChangedListener(new UnsavedChangesWatcher());
        description.addTextChangedListener(new UnsavedChangesWatcher());
        
        hideUnnecessaryFields();
        
	    // reloadEvents uses eventLayout, so it can only run after this lookup; the watchers and
	    // choosers above fire only on later user actions.
	    eventButtons = (RadioGroup) findViewById( R.id.events );
	    eventLayout = (RelativeLayout) findViewById( R.id.layoutEvent );
	    
	    // The "No" option clears the event choice by replacing eventData with an empty instance.
	    noneEventButton = new RadioButton(ManualWorkoutActivity.this);
	    noneEventButton.setText(getString(R.string.no));
	    noneEventButton.setOnClickListener(new RadioButton.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    				    			
				eventData = new EventData();
			}
		});
	    
	    eventButtons.addView(noneEventButton);
    	
	    // A workout that already has an event shows it as the only, checked choice and skips the
	    // fetch until date, sport or distance changes. Otherwise the section stays hidden until a
	    // fetch returns events. Logged-out users never see it.
	    if (authenticated == true) {

	    	//the workout already has an event assigned
	    	if (workout_id != null && workout != null && workout.event_id > 0) {
	    	    		    	
	    		RadioButton eventButton = new RadioButton(ManualWorkoutActivity.this);
	    	    
	    		eventButton.setText(workout.event_name);
	    	    eventButton.setOnClickListener(new RadioButton.OnClickListener() {
	    			
	    				@Override
	    				public void onClick(View v) {
	    				
	    					// Clicking restores the stored event and copies the workout's event id
	    					// and name into it.
	    					eventData = workout.eventData;

	    					eventData.eventId = workout.event_id;
	    					eventData.name = workout.event_name;
	    				}
	    			});
	    	    
	    	    eventButtons.addView(eventButton);
	    		eventButton.setChecked(true);
	    	    eventLayout.setVisibility(View.VISIBLE);    			    			
	    	    	    	
	    	} else {
	    		
	    		eventLayout.setVisibility(View.GONE);    
		        reloadEvents();
		        
	    	}
		        
	    } else { //no authentication, hide event field at all
	    	
	    	eventLayout.setVisibility(View.GONE);	    	
	    }    
	    
	  }
	  
	  /**
	   * Loads the equipment for sportId; an empty list hides the equipment row. Otherwise the
	   * label is the equipment type name for the sport, found by type index, or a generic label
	   * when the sport has no type.
	   */
	  private void loadShoes() {
		  		  
		  equipmentList = dataLayer.getEquipment(true, sportId);
		  
		  if (equipmentList.size() == 0) {
		  		
			  	shoesLabel.setVisibility(View.GONE);
			  	shoesSelectorLayout.setVisibility(View.GONE);
		  		
		  } else {
			  
			  shoesLabel.setVisibility(View.VISIBLE);
			  shoesSelectorLayout.setVisibility(View.VISIBLE);
		    				  
			  String [] names = DataS.getEquipmentTypeNames(this); 
			  Integer type_id = DataS.getEquipmnetTypeBySportId(sportId);
			  
			  if (type_id != null) {
				  
				  shoesLabel.setText(names[type_id] + ":");
			  
			  } else {
				  
				  shoesLabel.setText(getString(R.string.manuEquipment) );
			  }
			  	
		  }
		  
	  }
	  
	  /**
	   * Applies the saved default for sportId only if it is in equipmentList. A saved id that is
	   * missing, or no saved id (0), resets shoes to 0 and shows the placeholder text. It needs
	   * loadShoes to have filled equipmentList for the same sport first.
	   */
	  private void autoSelectEquipment() {
		  
	    	long equipmentAutoSelected = DataS.loadDefaultEquipment(ManualWorkoutActivity.this, sportId);
	    	
	    	boolean selected = false;
	    	
	    	if (equipmentAutoSelected != 0) {
	    		for (EquipmentData e : equipmentList) {
	    		
	    			if (e.id == equipmentAutoSelected) {
	    		
	    				textViewShoes.setText(e.name);
	    				shoes = equipmentAutoSelected;
	
	    				selected = true;
	    			}
	    		}
	    	}
	    	
	    	if (equipmentAutoSelected == 0 || selected == false) {
	    		shoes = 0;
				textViewShoes.setText(getString(R.string.manuShoesNotSelected));
	    	}
	  }
	  
	  /**
	   * Starts EasyTracker analytics for this screen after the normal start.
	   */
	  @Override
	  public void onStart() {
			
		    super.onStart();
		    EasyTracker.getInstance(this).activityStart(this);
		    
	  }
	  
	  /**
	   * Posts the form's current values to the workout_options endpoint on a background thread and
	   * returns the reply's events array. Any other status than 200, or any exception, returns
	   * null, and the exception is kept in a field. onPostExecute rebuilds the event radio group
	   * from the result.
	   */
	  class WorkoutOptionsTask extends AsyncTask<String, Void, JSONArray> {
		  
	         private Exception exception;

	         protected JSONArray doInBackground(String... urls) {
	        	 
	        	JSONArray rs = null;
	        	 
	            try {
	            	
	            	HttpClient httpClient = new DefaultHttpClient();
	        	    
	        	    // Connection and read each time out after 10 seconds.
	        	    int connectionTimeoutMillis = 10*1000;
	        	    int socketTimeoutMillis     = 10*1000;

	        	    HttpParams params = httpClient.getParams();
	        	    HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
	        	    HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
	        	    HttpContext localContext = new BasicHttpContext();
	        	    
	        	    HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile/workout_options");
	                
	        	    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        	    
	        	    final String encoding = "UTF-8";
	        	    Charset chars = Charset.forName(encoding);
	        	    
	        	    if (username != null && password != null) {
	        	    	
	        	    		// The h part is the MD5 of username_password as lowercase hex.
	        	    		// BigInteger drops leading zero digits, so the loop pads the text back
	        	    		// to 32 characters. getBytes uses the platform default charset.
	        	    		String plaintext = username + "_" + password;
	        	    		
	        	    	    MessageDigest m = MessageDigest.getInstance("MD5");
	        	    	    m.reset();
	        	    	    m.update(plaintext.getBytes());
	        	    	    byte[] digest = m.digest();
	        	    	    BigInteger bigInt = new BigInteger(1,digest);
	        	    	    
	        	    	    String hashtext = bigInt.toString(16);
	        	    	    // Now we need to zero pad it if you actually want the full 32 chars.
	        	    	    while(hashtext.length() < 32 ){
	        	    	      hashtext = "0" + hashtext;
	        	    	    }
	        
	        	    		entity.addPart("u", new StringBody(username, chars));
	        	    		entity.addPart("p", new StringBody(password, chars));
	        	    		entity.addPart("h", new StringBody(hashtext, chars));
	        	    }        	   
	        	    
	        	    // The device language, date in GMT, distance in meters and sport id are sent
	        	    // every time; coordinates only when an existing workout is edited.
	        	    String lang_code = Locale.getDefault().getLanguage();
	        		        	    
	        	    entity.addPart("lang", new StringBody(lang_code, chars));
	        	    entity.addPart("date", new StringBody(getDateTime(), chars));
	        	    entity.addPart("distance", new StringBody(String.valueOf(getDistanceValue()), chars));
	        	    entity.addPart("sport_id", new StringBody(String.valueOf(sportId), chars));
	        	    
	        	    if (workout != null) {
	        	    
	        	    	entity.addPart("lat", new StringBody(String.valueOf(workout.lat), chars));
	        	    	entity.addPart("lng", new StringBody(String.valueOf(workout.lng), chars));				        		    
	        	    }
	        	    
	                httpPost.setEntity(entity);
	                
					HttpResponse response = httpClient.execute(httpPost, localContext);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						   
						   InputStream inputStream = response.getEntity().getContent();
						   ByteArrayOutputStream content = new ByteArrayOutputStream();
						     
						   // Read response into a buffered stream
						   byte[] sBuffer = new byte[512];
						   int readBytes = 0;
						   while ((readBytes = inputStream.read(sBuffer)) != -1) {
						     content.write(sBuffer, 0, readBytes);
						   }
						   
						     // Convert buffered stream to string
						     String dataAsString = new String(content.toByteArray());
						     
						     // The body is decoded with the platform default charset and must be a
						     // JSON object with an events array; otherwise the caught exception
						     // makes the result null.
						     JSONObject jObject = new JSONObject(dataAsString);
					         
					         JSONArray events = jObject.getJSONArray("events");
					         
					         rs = events;
					}
		        	
					     return rs;
	            	
	            } catch (Exception e) {
	            	exception = e;

	            }
	            
	            return rs;
	         }

	         /**
	          * A null result leaves the event section hidden and eventData unchanged, and an empty
	          * array clears eventData. A non-empty array rebuilds the group with a new "No" button
	          * and one button per event. It checks the event whose id matches the current
	          * eventData, or resets to none when there is no match. A JSON error inside the loop
	          * stops the rebuild, and the section stays hidden.
	          */
	         protected void onPostExecute(JSONArray events) {
	        	 
	     	    if (events != null) {
	     	    	
	     	    	if (events.length() > 0) {
			        		 
					      	try {
					      		
						          eventButtons.removeAllViews();
						          
						          noneEventButton = new RadioButton(ManualWorkoutActivity.this);
						          noneEventButton.setText(getString(R.string.no));
						          noneEventButton.setOnClickListener(new RadioButton.OnClickListener() {
								
									@Override
									public void onClick(View v) {
			    			    			
										eventData = new EventData();
									}
								});
						          
							      eventButtons.addView(noneEventButton);
							  	    					    					    
							  	  RadioButton buttonToSelect = noneEventButton;
							  	  
							  	  boolean found_event = false;
							  	  
							      for (int i=0; i < events.length(); i++)
							      {
							    	  
							    	  dataLayer = new DataLayer(getBaseContext());
							    	  
							          JSONObject event = events.getJSONObject(i);
		
							          final EventData e = new EventData();
							          
							          e.name = event.getString("name");
							          e.eventId = event.getLong("id");
							          e.distance = event.getLong("distance");
							          e.city = event.getString("location");
							          e.sportId = event.getInt("sport_id");
							          e.start = event.getString("start");
							          
							          e.lng = event.getDouble("lng");
							          e.lat = event.getDouble("lat");
							         
							          RadioButton eventButton = new RadioButton(ManualWorkoutActivity.this);
								    	    
								      eventButton.setText(e.name);
								      
								      eventButtons.addView(eventButton);
							          
							          // Keeps a selection across refetches: if eventData.eventId
							          // was 42 and the reply lists id 42, that button is checked
							          // and eventData takes the fresh server data.
							          if (e.eventId == eventData.eventId) {
							          
							        	  eventData = e;
							        	  
							        	  buttonToSelect = eventButton;
							        	  found_event = true;
							          }
							          
							          eventButton.setOnClickListener(new RadioButton.OnClickListener() {
											
										@Override
										public void onClick(View v) {
											    				    			
											    			eventData = e;
										}
										
									});
		
							      }
							      
							      if (found_event == false) {
							    	  
							    	  eventData = new EventData();
							      }
							      
							      buttonToSelect.setChecked(true);
							      
							      eventLayout.setVisibility(View.VISIBLE);
								      
					      	} catch(Exception e) {
					      		
					      	}
			          
			    } else {
			    	
			    	eventData = new EventData();
			    	
			    }	
	        }
	     }
	   
	  }
	  /**
	   * Any edit to a watched field marks the form dirty, so Back and Cancel will ask before
	   * discarding.
	   */
	  private class UnsavedChangesWatcher implements TextWatcher {
		    
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    	public void afterTextChanged(Editable s) {
	    		
	    		unsavedChanges = true;
	    	
	    	}
	  }
	  
	  /**
	   * Refetches event options after each distance edit, including a single keystroke.
	   */
	  private class DistanceChangedWatcher implements TextWatcher {
		    
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    	public void afterTextChanged(Editable s) {
	    		
	    		reloadEvents();	    	
	    	}
	  }
}
