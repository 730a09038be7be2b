/*
 * Collects event search criteria (a date, a preset or custom distance, a unit, a sport and a city)
 * and sends them as extras to EventSelectActivity. Each edit to the city text starts a background
 * geocoding task that fills lat/lng and moves the map marker. The Next button checks its
 * conditions in a fixed order and starts the next screen only when all pass. The "FUTURE" intent
 * flag decides which date warning the picker shows. A "sync" result from the next screen is passed
 * back to this activity's caller.
 */
package com.bralaza.runlogcom;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventSearchActivity extends FragmentActivity {
	
	Button prev;
	Button next;
	ProgressBar progress;
	
	ReloadLocationTask task = null;
	
	Button unitSelector;
	/**
	 * 0 shows "km" and converts a custom distance with 1000 per unit; any other value shows "mi"
	 * and uses 1609.
	 */
	int unit = 0;
	/**
	 * Search distance in metres; it starts at 10000 to match preset index 4, "10 km".
	 */
	long distanceValue = 10000;
	/**
	 * Index into the preset labels built in the distance dialog; 7 is the custom entry, whose
	 * metres are computed only when Next is pressed.
	 */
	int distanceId = 4;
	EditText distance;
	
	Button mPickDate;
	// null until the user picks a date
	private Integer mYear = null;
	/**
	 * Zero-based month as DatePicker reports it, so January is 0.
	 */
	private int mMonth;
	private int mDay;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// Keeps the chosen date even when it is on the wrong side of now; it only warns. dt takes
		// the current time of day, and c is created just after it, so picking today gives dt <= c:
		// in future mode today counts as past and warns, and otherwise today passes.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
            invalidateDateButton();
            
            Calendar dt = Calendar.getInstance();
            dt.set(mYear, mMonth, mDay);
            
            Calendar c = Calendar.getInstance();
            
            if (future) {		            	
            	if (dt.compareTo(c) <= 0) {
                	Utils.showAlert(EventSearchActivity.this, getString(R.string.pastErrorMsg));
            	}
            } else {
            	if (dt.compareTo(c) > 0) {
                	Utils.showAlert(EventSearchActivity.this, getString(R.string.futureErrorMsg));
            	}
            }
		}
	};

	EditText city;
	
	/**
	 * A value of 0 means no geocoding result yet; Next rejects the search while either coordinate
	 * is 0.
	 */
	double lat = 0;
	double lng = 0;
	
	/**
	 * When true, the picked date is expected to be after now; when false, on or before now.
	 */
	boolean future = false;
	
	/**
	 * Sport id whose icon is the drawable named "sport_" plus this id; 0 until the user picks one.
	 */
	int sportId = 0;
	
	private GoogleMap map;
	
	Marker marker = null;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_search);
		
		future = getIntent().getExtras().getBoolean("FUTURE");
		
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
		
		// The map is created only when Play Services is available; otherwise map stays null, and
		// onPostExecute checks for that before using it.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode == ConnectionResult.SUCCESS) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			
			map.setMyLocationEnabled(false);
			
			// Centres on the last location DataS knows, at zoom 7, until a city is found.
			LatLng pos = new LatLng(DataS.lastKnownLocLat, DataS.lastKnownLocLng);
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 7f));
	    }
		
        final Button distanceSelector = (Button) findViewById(R.id.distanceSelector);
        
        // With the non-metric unit the initial preset becomes 10 mi (index 3), label and value.
        if (DataS.unit != 0) {
        	distanceId = 3;
        	distanceValue = 16093;
        	distanceSelector.setText("10 mi");
        }
        
        distanceSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The order must match the index checks below: 0 marathon, 1 half, 2 to 6 fixed
            	// distances, 7 custom.
            	final String[] items = new String[] {getString(R.string.marathons), getString(R.string.halfMarathons), "15 km", "10 mi", "10 km", "5 mi", "5 km", getString(R.string.custom)};
            	
            	AlertDialog.Builder ab=new AlertDialog.Builder(EventSearchActivity.this);

        		ab.setTitle(getString(R.string.select));

        		ab.setItems(items, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface arg0, int arg1) {
            	      distanceSelector.setText(items[arg1]);
            	      
            	      distanceId = arg1;
            	      
            	      // The custom entry swaps the preset row for the text field and leaves
            	      // distanceValue as it was.
            	      if (distanceId == 7) {
            	       	LinearLayout distancePredefLayout = (LinearLayout) findViewById(R.id.distancePredefLayout);
            	       	LinearLayout distanceCustomLayout = (LinearLayout) findViewById(R.id.distanceCustomLayout);
            	       	
            	       	distancePredefLayout.setVisibility(View.GONE);
            	       	distanceCustomLayout.setVisibility(View.VISIBLE);
            	      } else if (distanceId == 0) {
                	      distanceValue = 42195;
            	      } else if (distanceId == 1) {
            	    	  distanceValue = 21097;
            	      } else if (distanceId == 2) {
            	    	  distanceValue = 15000;
            	      } else if (distanceId == 3) {
            	    	  // A mile is about 1609.3 m, so ten miles round to 16093 here.
            	    	  distanceValue = 16093;
            	      } else if (distanceId == 4) {
            	    	  distanceValue = 10000;
            	      } else if (distanceId == 5) {
            	    	  distanceValue = 8047;
            	      } else if (distanceId == 6) {
            	    	  distanceValue = 5000;
            	      }
	              }
	            });
	        	ab.show();
	        }
        });
        
        distance = (EditText) findViewById(R.id.editTextDistance);
        distance.clearFocus();
        
        city = (EditText)findViewById(R.id.name);
        // Each edit, even a single typed character, starts a new lookup through loadLocation,
        // which cancels the one before.
        city.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
			public void afterTextChanged(Editable s) {
				loadLocation();
			}
		});
		
        next = (Button) findViewById(R.id.buttonNext);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Checks run in order (date, custom distance text, city, lookup finished,
            	// coordinates found), and only the first failing one shows an alert.
            	boolean create = true;
            	
            	if (mYear == null) {
                	Utils.showAlert(EventSearchActivity.this, getString(R.string.enterDate));
                	create = false;
            	} else {
                	String distval = distance.getText().toString();
                	
	                if (distanceId == 7 && distval.length() == 0) {
	                	Utils.showAlert(EventSearchActivity.this, getString(R.string.enterDistance));
	                	create = false;
	            	} else {
	            		if (city.getText().toString().equals("")) {
	                		Utils.showAlert(EventSearchActivity.this, getString(R.string.enterCity));
	                		create = false;
	                	} else {
	                		// A visible progress bar means a geocoding task has not finished yet.
	                		if (progress.getVisibility() == View.VISIBLE) {
	                    		Utils.showAlert(EventSearchActivity.this, getString(R.string.waitForLocation));
	                    		create = false;
	                    	} else {
	                    		if (lat == 0 || lng == 0) {
	                    			Utils.showAlert(EventSearchActivity.this, getString(R.string.waitForLocation));
	                    			create = false;
	                    		}
	                    	}
	                	}
	            	}
            	}
            	
            	if (create) {
            	      // Converts the typed number to metres. For example, "3.5" with unit 1 gives
            	      // 3.5 × 1609 = 5631.5, rounded to 5632; with unit 0 it gives 3500.
            	      if (distanceId == 7) {
            	    	  
            	    	  if (unit == 0) {
            	    		  distanceValue = Math.round(Double.parseDouble(distance.getText().toString()) * 1000);
            	    	  } else {
            	    		  distanceValue = Math.round(Double.parseDouble(distance.getText().toString()) * 1609);
            	    	  }
            	      }
            	      
            	      Intent myIntent = new Intent(EventSearchActivity.this, EventSelectActivity.class);
            	      
            	      myIntent.putExtra("year", mYear);
            	      myIntent.putExtra("month", mMonth);
            	      myIntent.putExtra("day", mDay);
            	      myIntent.putExtra("distance", distanceValue);
            	      myIntent.putExtra("unit", unit);
            	      myIntent.putExtra("city", city.getText().toString());
            	      myIntent.putExtra("lat", lat);
            	      myIntent.putExtra("lng", lng);
            	      myIntent.putExtra("sport", sportId);
            	      
            	      // Request code 1 is the code onActivityResult checks for.
            	      EventSearchActivity.this.startActivityForResult(myIntent, 1);
            	      
            	      // Passing 0 for both animations switches screens with no transition.
            	      EventSearchActivity.this.overridePendingTransition(0, 0);
            	}
            }
        });
        
        prev = (Button) findViewById(R.id.buttonPrev);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        unitSelector = (Button) findViewById(R.id.unitSelector);
        // Starts from the unit in DataS; the button below toggles between 0 and 1 without writing
        // back to DataS.
        unit = DataS.unit;
        invalidateUnitButton();
        
        unitSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                     	if (unit == 0) {
                     		unit = 1;
                     	} else {
                     		unit = 0;
                     	}
                     	
                     	invalidateUnitButton();
            }
        });
        
        final ImageView sportButton = (ImageView) findViewById(R.id.imageViewSportButton);
        sportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final String[] items = DataS.getSportNames(EventSearchActivity.this);
            	
            	AlertDialog.Builder ab=new AlertDialog.Builder(EventSearchActivity.this);

        		ab.setTitle(getString(R.string.select));

        		ab.setItems(items, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface arg0, int arg1) {
      	        	   // Maps the list position to a sport id through DataS, then looks up the
      	        	   // drawable by the name sport_<id> in this package.
      	        	   int sport_resource_id = getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_"+String.valueOf(DataS.getSportIdByPosition(arg1)), null, null);
	            	   sportButton.setImageResource(sport_resource_id);
	            	   
	            	   sportId = DataS.getSportIdByPosition(arg1);
        		}});
	          
	            ab.show();
        	}
        });
        
        // Shows the icon for the initial sportId, which is 0.
        int sport_resource_id = getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_"+sportId, null, null);
        sportButton.setImageResource(sport_resource_id);
		
		mPickDate = (Button) findViewById(R.id.myDatePickerButton);
        mPickDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id routes to onCreateDialog, which builds the date picker.
                showDialog(DATE_DIALOG_ID);
            }
        });
	}

	
	/**
	 * Geocodes the city text on a background thread and applies the result to the map on the UI
	 * thread.
	 */
	class ReloadLocationTask extends AsyncTask<String, Void, Address> {
    	
    	protected Address doInBackground(String... cityString) {
    		 Address rs = null;
    		 try {
    		 Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault()); 

    		 // Asks for up to 5 matches and uses the first. An empty list makes get(0) throw,
    		 // which the catch turns into a null result, as it does for geocoder errors.
    		 List<Address> address = geo.getFromLocationName(cityString[0], 5); 
    		 if(address != null) {
    		    rs = address.get(0);
    		 }
    		 } catch (Exception e) {}
    		  
			return rs;
		}
    	
    	/**
    	 * A cancelled AsyncTask skips this method, so only the newest lookup hides the progress
    	 * bar and updates the coordinates.
    	 */
    	protected void onPostExecute(Address location) {
    		progress.setVisibility(View.GONE);
    		
            if (location != null) {
            	Log.e("LOCATION", String.valueOf(lat));
            	
				lat = location.getLatitude();
				lng = location.getLongitude();
				
				LatLng pos = new LatLng(lat, lng);
				if (map != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 10f));
					
					// Creates a single marker on the first result and moves it on later results.
					if (marker == null) {
						marker = map.addMarker(new MarkerOptions().position(pos));
					} else {
						marker.setPosition(pos);
					}
				}
            } else {
            	Log.e("LOCATION", "NULL");
            	// On a failed lookup, lat and lng keep any earlier result.
            	Utils.showAlert(EventSearchActivity.this, getString(R.string.notfound));
            }
    	}
	}
	
	
	/**
	 * Shows progress before starting, so Next waits until this lookup's onPostExecute hides it.
	 */
	void loadLocation() {
		progress.setVisibility(View.VISIBLE);
		
		if (task != null) {
			task.cancel(true);
		}
		
		task = new ReloadLocationTask();
		task.execute(city.getText().toString());
	}
	
	void invalidateUnitButton() {
		if (unit == 0) {
			unitSelector.setText("km");
		} else {
			unitSelector.setText("mi");
		}
	}
	
	void invalidateDateButton() {
		if (mYear != null) {
			// The deprecated Date constructor takes the year minus 1900 and a zero-based month;
			// the text then follows the device's date format.
			Date dt = new Date(mYear-1900, mMonth, mDay);
			mPickDate.setText(DateFormat.getDateFormat(getBaseContext()).format(dt));
		}
	}
	
	
	static final int DATE_DIALOG_ID = 0;
	 
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DATE_DIALOG_ID:
        	Calendar c = Calendar.getInstance();
        	FixedDatePickerDialog mDatePicker = new FixedDatePickerDialog(
        			c, this, mDateSetListener);
            dialog = mDatePicker;
            
            break;
        }
        return dialog;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == 1) {
    		if (resultCode == RESULT_OK) {
    			if (data.getStringExtra("result").equals("sync")) {
	    			Intent returnIntent = new Intent();
	   	        	returnIntent.putExtra("result","sync");
	   	        	setResult(RESULT_OK, returnIntent);
	   	        	finish();
    			}
    		}
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
