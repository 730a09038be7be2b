/*
 * Runs the live workout screen. It reads and changes the workout state shared in DataS, writes
 * each change to persisted settings through DataLayer, and redraws the duration, distance and
 * velocity panels from that state. A Handler loop redraws the duration every 200 ms while the
 * screen is started, and GPSReceiver redraws location, lap, satellite and heart-rate values as
 * broadcasts arrive. The start button leads through checkSignalAndStart and executeStart, then
 * alternates executePause and executeResume. The stop button either saves the workout and opens
 * the details screen or just leaves, and resetVariables then clears the shared state.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Date;

public class CreateWorkoutActivity extends Activity {
	
	/**
	 * Screen-local index of what the velocity panel shows, 0 to 6. onCreate seeds it from
	 * DataS.velocityType, where only the value 1 carries over and any other value becomes 0. Taps
	 * on the velocity panel advance it.
	 */
	int velocityType = 0;
	long mStartTime = 0;
	ImageButton buttonStop;
	Button buttonLap;
	LinearLayout mainValuesLayout;
	ImageView switcher;
	RelativeLayout lapsLayout;
	GPSReceiver gpsReceiver;
	ImageButton buttonStart;
	TextView textviewDuration, textviewLapsDuration, textviewLapsDistance, currentLapDistance, currentLapDuration, velocity, lapsValue, lapsClosedLabel;
    TextView closedTrainingName, lapsListLabel, currentLapLabel, intervalName;
    RadioButton workoutSimple, workoutInterval;
    ListView lapsList, intervalsList;
	LinearLayout lapsSettingsBox, intervalsSettingsBox;
	/**
	 * Created in onCreate from the base context. Every listener and method that persists state
	 * writes through it, so it must exist before any of them runs.
	 */
	DataLayer dataLayer;
	RelativeLayout closedLapsSettings;
	LinearLayout openedLapsSettings;
	/**
	 * Static handle to the latest created instance, assigned in onCreate.
	 */
	public static CreateWorkoutActivity instance;
	/**
	 * Player for the current interval's pace cue. playIntervalMessage stops and releases the
	 * previous player before creating the next one, and onDestroy releases the last. It stays null
	 * until the first cue plays.
	 */
	private MediaPlayer pace_sound;


	// Time
    private Handler mHandler = new Handler();
    /**
     * Redraws the duration panels and then reposts itself 200 ms later, so it keeps running until
     * its callbacks are removed. onStart removes any pending copy before posting, which keeps two
     * loops from overlapping, and onStop removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            refreshDurationLayout();
            mHandler.postDelayed(this, 200);
        }
    };

    
    /**
     * Ends or discards a workout. It zeroes the workout counters held in DataS, writes matching
     * zeros to the persisted settings keys, and leaves autopause armed (1). The stop dialog's save
     * path and the unstarted exits call it after they have launched the next screen.
     */
    public void resetVariables() {

		DataS.wStarted = 0; // did we start workout 0 or 1?
		DataS.wHRDeviceStatus = 0;
		DataS.wHeartRate = 0;
		DataS.wAvgHeartRateNumerator = 0;
		DataS.wMaxHeartRateTotal = 0;
		DataS.wAvgHeartRateDenominator =0;
		DataS.wAvgHeartRateNumeratorTotal = 0;
		DataS.wAvgHeartRateDenominatorTotal = 0;
		DataS.wAvgHeartRateLastDuration = 0l;
		DataS.wStartTime = 0;
		DataS.wPauseTime = 0;
		DataS.wAutoPauseTime = 0;
		DataS.wAutoPauseMilis = 0;
		DataS.autoPause = 1; // autopause active
		DataS.wDistance = 0;
		DataS.wAccuracy = 0;
		// Set to 666 rather than 0 because the accuracy label treats 0 as unavailable, while 666
		// falls in the weak band (above 20). checkSignalAndStart keeps asking for confirmation
		// until a fix brings it below 20.
		DataS.displayAccuracy = 666;
		DataS.noLocationFilter = false;
		DataS.wLatitude = 0;
		DataS.wLongitude = 0;
		DataS.wFirstLatitude = 0;
		DataS.wFirstLongitude = 0;
 
		DataS.wState = 0;
		// Interval plans restart from their first item. This value is persisted below from the
		// field itself rather than from a literal.
		DataS.currentInterval = 0;
 
		DataS.lapSwitcherOn = 0;
		DataS.satellites = 0;
		DataS.wPauseMilis = 0;
		DataS.wVelocity = 0;

		DataS.lastLapDistance = 0;
		DataS.lastLapCalories = 0;
		DataS.lastCaloriesDuration = 0;
		DataS.lastValidGPSfixTime = 0;
		DataS.lastCaloriesDistance = 0;
		DataS.wCalories = 0;
		DataS.lastRemoteUpdate = 0;
		DataS.lastLapDuration = 0;
		DataS.lapSwitcherOn = 0;
		

		// The persisted copies mirror the in-memory zeros. A wLapsSize of 0 records an empty
		// stored lap list.
		dataLayer.setSettingsValue("wAutoPauseTime", String.valueOf(0));
		dataLayer.setSettingsValue("wAutoPauseMilis", String.valueOf(0));
		dataLayer.setSettingsValue("autoPause", String.valueOf(1));
		
		dataLayer.setSettingsValue("wStartTime", String.valueOf(0));
		dataLayer.setSettingsValue("wPauseTime", String.valueOf(0));
		dataLayer.setSettingsValue("wDistance", String.valueOf(0));			
		dataLayer.setSettingsValue("wFirstLatitude", String.valueOf(0));
		dataLayer.setSettingsValue("wFirstLongitude", String.valueOf(0));
		dataLayer.setSettingsValue("wCalories", String.valueOf(0));
		dataLayer.setSettingsValue("wState", String.valueOf(0));
		dataLayer.setSettingsValue("wPauseMilis", String.valueOf(0));
		dataLayer.setSettingsValue("wVelocity", String.valueOf(0));
		dataLayer.setSettingsValue("wStarted", String.valueOf(0));
		dataLayer.setSettingsValue("wLapsSize", String.valueOf(0));
		dataLayer.setSettingsValue("lastLapDuration", String.valueOf(0));
		dataLayer.setSettingsValue("lastLapDistance", String.valueOf(0));
		dataLayer.setSettingsValue("lastLapCalories", String.valueOf(0));
		dataLayer.setSettingsValue("lastCaloriesDuration", String.valueOf(0));
		dataLayer.setSettingsValue("lastCaloriesDistance", String.valueOf(0));

		dataLayer.setSettingsValue("currentInterval", String.valueOf(DataS.currentInterval));

		// persist the reset state and pass it on to the wearable
		
		DataS.saveRunningActivityData(CreateWorkoutActivity.this);
		// Created per call and run only after every field above is zeroed, so the wearable update
		// carries the reset values.
		WearSettingsUpdater wearUpdater = new WearSettingsUpdater();	
		wearUpdater.updateRunningActivityData(CreateWorkoutActivity.this);	
		
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
        // Loads alert settings into DataS before onCreate reads any of its settings.
        DataS.loadAlertSettings(this);
    	
		if(DataS.velocityType == 1) {
			velocityType = 1;
		} else {
			velocityType = 0;
		}
		
		dataLayer = new DataLayer(getBaseContext());
		// The running activity, training mode and plan id are reloaded from DataLayer only when
		// the in-memory distance is zero. A workout already in memory keeps its values. The plan
		// itself is fetched only in interval mode with a plan id set.
		if(DataS.wDistance == 0) {
			dataLayer.loadRunningActivity();
			DataS.intervalTraining = dataLayer.getSettingsLongValue("intervalTraining");
			DataS.activatedTraining = dataLayer.getSettingsLongValue("activatedTraining");
			if(DataS.activatedTraining == 1 && DataS.intervalTraining > 0) {
				DataS.intervalTrainingData = dataLayer.getIntervalTraining(DataS.intervalTraining);
			}
		}

		// Turns off the enter animation. Every screen launch below also calls
		// overridePendingTransition(0, 0).
		overridePendingTransition(0, 0);
        setContentView(R.layout.activity_create_workout);
        instance = this;
        
		AppHeader appheader = new AppHeader(this);
		appheader.initialize();
		
		// Screen size in dp is computed once and cached in DataS, only while dpHeight is still
		// null. Pixels are divided by density, so 1920 px at density 3.0 gives 640 dp.
		if(DataS.dpHeight == null) {
			Display display = getWindowManager().getDefaultDisplay(); 
			DisplayMetrics outMetrics = new DisplayMetrics (); 
			display.getMetrics(outMetrics);
			 
			float density  = getResources().getDisplayMetrics().density;
			DataS.dpHeight = outMetrics.heightPixels / density;
			DataS.dpWidth  = outMetrics.widthPixels / density;
		}
		
		TextView textView;
		
		// Text scales with screen height. At 640 dp tall, (640 - 40) / 386 is about 1.55, so the
		// large values use about 45 sp instead of 29.
		float sizeFactor = (DataS.dpHeight - 40) / 386;
		float largeTextSize = 29 * sizeFactor;
		float standardTextSize = 13 * sizeFactor;

		textView = (TextView)findViewById(R.id.textViewDistance);
		textView.setTextSize(largeTextSize);
		
		
		textviewDuration = (TextView)findViewById(R.id.textViewDuration);
		textviewLapsDuration = (TextView)findViewById(R.id.lapsDuration);
		textviewLapsDistance = (TextView)findViewById(R.id.lapsDistance);
		currentLapDistance = (TextView)findViewById(R.id.currentlapDistance);
		currentLapDuration = (TextView)findViewById(R.id.currentlapDuration);
		lapsListLabel = (TextView)findViewById(R.id.lapsListLabel);
		currentLapLabel = (TextView)findViewById(R.id.currentLapLabel);
		
		textviewDuration.setTextSize(largeTextSize);

		velocity = (TextView)findViewById(R.id.textViewVelocity);
		velocity.setTextSize(largeTextSize);
		
		// With autopause disabled the indicator is hidden. INVISIBLE keeps the indicator's space
		// in the layout.
		if(DataS.autoPauseEnabled == 0) {
			TextView aptv = (TextView)findViewById(R.id.textViewAutopause);
			aptv.setVisibility(View.INVISIBLE);
		}
				
        // Fills the panels once from the current DataS state, so a restored workout shows its
        // values before the first timer tick or broadcast.
        refreshDurationLayout();
        refreshDistanceLayout();
        refreshVelocityLayout();
		
        LinearLayout layoutDuration = (LinearLayout)findViewById(R.id.linearLayoutDuration);
		layoutDuration.setOnClickListener(new OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   
					// Tapping the duration panel toggles between total duration (0) and current
					// lap duration (1).
					if(DataS.wDisplayDurationType == 1 ) {
						DataS.wDisplayDurationType = 0;
					} else {				
						DataS.wDisplayDurationType = 1;
					}
					refreshDurationLayout();
			   }
		   });

        LinearLayout layoutDistance = (LinearLayout)findViewById(R.id.linearLayoutDistance);
		layoutDistance.setOnClickListener(new OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   
					// Cycles 0 → 1 → 2 → 0, which shows total distance, then lap distance, then
					// calories.
					DataS.wDisplayDistanceType++;
					if(DataS.wDisplayDistanceType > 2 ) {
						DataS.wDisplayDistanceType = 0;
					}
					refreshDistanceLayout();
			   }
		   });
        
        LinearLayout layoutVelocity = (LinearLayout)findViewById(R.id.linearLayoutVelocity);
		layoutVelocity.setOnClickListener(new OnClickListener() {
			   @Override
			   public void onClick(View v) {

				    // Cycles through speed, pace, average speed, average pace, lap average speed
				    // and lap average pace (0–5). Heart rate (6) is in the cycle only on devices
				    // that report Bluetooth LE. Without it, a tap at 5 wraps to 0.
				    velocityType += 1;
				    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					    if(velocityType > 5) velocityType = 0;
				    	
				    } else {
					    if(velocityType > 6) velocityType = 0;	
				    }
					

					refreshVelocityLayout();
			   }
		   });
        

        ImageView buttonSport = (ImageView)findViewById(R.id.imageViewMainSportSelected);

        // Gives touch feedback only: it highlights on press and clears on release. Returning false
        // leaves the event unconsumed, so click listeners on the same view still fire.
        buttonSport.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                switch(event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundColor(Color.parseColor("#3080ff"));
                    break;
                case MotionEvent.ACTION_UP:
    				v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                default:
                    break;
                }
                
                return false;
            }
        });

        ImageView buttonAlerts = (ImageView)findViewById(R.id.imageViewAlerts);
        
        // The alerts button is wired only when a heart-rate device address is set. Otherwise GONE
        // removes it from the layout.
        if(!DataS.heartRateDeviceAddress.equals("")) {
	        buttonAlerts.setOnTouchListener(new OnTouchListener() {
	            
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	
	                switch(event.getAction())
	                {
	                case MotionEvent.ACTION_DOWN:
	                	v.setBackgroundColor(Color.parseColor("#3080ff"));
	                    break;
	                case MotionEvent.ACTION_UP:
	    				v.setBackgroundColor(Color.TRANSPARENT);
	                    break;
	                default:
	                    break;
	                }
	                
	                return false;
	            }
	        });
	        
	        buttonAlerts.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View view) {

	    			Intent myIntent = new Intent(CreateWorkoutActivity.this, RunningAlertsActivity.class);
	    			CreateWorkoutActivity.this.startActivity(myIntent);
	    			overridePendingTransition(0, 0);    			
	    		}
	    	});
		} else {

			buttonAlerts.setVisibility(View.GONE);			
		}
        
        ImageView buttonMap = (ImageView)findViewById(R.id.imageViewLiveMap);
        buttonMap.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                switch(event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundColor(Color.parseColor("#3080ff"));
                    break;
                case MotionEvent.ACTION_UP:
    				v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                default:
                    break;
                }
                
                return false;
            }
        });
        buttonMap.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {

    			Intent myIntent = new Intent(CreateWorkoutActivity.this, LiveMapsActivity.class);
    			CreateWorkoutActivity.this.startActivity(myIntent);
    			overridePendingTransition(0, 0);    			
    		}
    	});

        ImageView buttonSettings = (ImageView)findViewById(R.id.imagePreferences);
        buttonSettings.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                switch(event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundColor(Color.parseColor("#3080ff"));
                    break;
                case MotionEvent.ACTION_UP:
    				v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                default:
                    break;
                }
                
                return false;
            }
        });
        buttonSettings.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			Intent myIntent = new Intent(CreateWorkoutActivity.this, ActivitySettings.class);
    			CreateWorkoutActivity.this.startActivity(myIntent);    			
    			overridePendingTransition(0, 0);    			
    		}
    	});        
                

		buttonStop = (ImageButton)findViewById(R.id.buttonStop);
		buttonLap = (Button)findViewById(R.id.buttonLap);
		buttonStart = (ImageButton)findViewById(R.id.buttonStart);

		// Restores the start and stop button look for a workout already under way: the pause icon
		// while running (wState 1), the play icon while paused. Before the first start the layout
		// defaults stay.
		if(DataS.wStarted == 1) {
			if(DataS.wState == 1) {
				buttonStart.setImageResource(R.drawable.pause);
				buttonStart.setBackgroundColor(Color.parseColor("#ff20485e"));
				buttonStop.setBackgroundColor(Color.parseColor("#ff187295"));	
			} else {
				buttonStart.setImageResource(R.drawable.play);				
				buttonStop.setBackgroundColor(Color.parseColor("#ff20485e"));
				buttonStart.setBackgroundColor(Color.parseColor("#ff187295"));	
			}
		}
				
		// For a started workout, a running clock is paused first, so it stays frozen while the
		// save-or-back choice is shown. For a workout that never started, stop leaves at once.
		buttonStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					
				if(DataS.wStarted == 1) {

					if(DataS.wState == 1) { 
						// if it's started and not paused, pause it
						
						executePause();					
					}

					// Index 0 saves. Index 1 (back) has no branch, so choosing it only dismisses
					// the dialog and the workout stays paused.
					final String items[] = { getString(R.string.createwSave), getString(R.string.createwBack) }; 

					AlertDialog.Builder ab=new AlertDialog.Builder(CreateWorkoutActivity.this);
					ab.setTitle(getString(R.string.are_you_sure));
					ab.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int selected_item) 
						{
							
							// SAVE OPTION SELECTED
							if(selected_item == 0) {	
							
								// add last lap
								if(DataS.laps.size() > 0) {
									// Uses the same per-lap deltas as addLap, so everything since
									// the last lap boundary becomes the final lap. The step runs
									// only when at least one lap already exists.
									long currentDuration = DataS.getWDuration();
									float currentDistance = DataS.wDistance;
									
									int avg_hr = 0;
									if(DataS.wAvgHeartRateDenominator > 0) {
										avg_hr = Math.round(DataS.wAvgHeartRateNumerator / DataS.wAvgHeartRateDenominator); 
									}

									// Each lap holds the change since the previous boundary. A
									// total duration of 1800 and distance of 5.0, with the
									// boundary at 1500 and 4.0, give a lap of 300 and 1.0.
									// Calories are rounded to a whole number.
									WorkoutLapData w = new WorkoutLapData(currentDuration - DataS.lastLapDuration, currentDistance - DataS.lastLapDistance, Math.round(DataS.wCalories - DataS.lastLapCalories), avg_hr, DataS.wMaxHeartRate);
									DataS.lastLapDistance = currentDistance;
									DataS.lastLapDuration = currentDuration;
									DataS.lastLapCalories = DataS.wCalories;

									// The heart-rate max and average accumulators restart, so the
									// next lap's figures cover only that lap.
									DataS.wMaxHeartRate = 0;
									DataS.wAvgHeartRateDenominator = 0;
									DataS.wAvgHeartRateNumerator = 0;
									DataS.laps.add(w);
									// Lap fields are stored under keys suffixed with the new lap's
									// zero-based index, such as wLapDuration_0 for the first lap.
									// wLapsSize holds the count, which is 1 after that first lap.
									dataLayer.setSettingsValue("wLapDuration_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.duration));
									dataLayer.setSettingsValue("wLapCalories_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.calories));
									dataLayer.setSettingsValue("wLapHRAvg_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.hr_avg));
									dataLayer.setSettingsValue("wLapHRMax_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.hr_max));									
									dataLayer.setSettingsValue("wLapDistance_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.distance));
									dataLayer.setSettingsValue("wLapsSize", String.valueOf(DataS.laps.size()));
								}

								// The workout is stored first to get its id. That id then links
								// the track file and is passed to the details screen.
								// resetVariables runs only after all three steps.
								long workout_id = dataLayer.addActivity(CreateWorkoutActivity.this);
								
								// accept track file
								TrackFiles t = new TrackFiles();
								t.acceptTrackFile(workout_id);
								
								closeActivityAndAddDetails(workout_id);
								resetVariables();
								
							}
						}
					});

					ab.show();

				} else {

					// With nothing started there is nothing to save. It stops the service if it is
					// running, returns to the main screen and clears state.
					closeActivity();
					resetVariables();
				}
				
			}
		});

		RelativeLayout lapsTotalsBox = (RelativeLayout)findViewById(R.id.lapsTotalsBox);
		
		lapsTotalsBox.setOnClickListener(new OnClickListener() {

		            public void onClick(View view) {
		                
		            	// Tapping either laps box adds a lap just as the lap button does, but only
		            	// while that button is visible. displaySettingsBox and the mode radios
		            	// show the button only in simple mode.
		            	if(buttonLap.getVisibility() == View.VISIBLE) {
		            		addLap();
		            	}
		            }
		        });

		RelativeLayout currentLapBox = (RelativeLayout)findViewById(R.id.currentlapBox);
		
		currentLapBox.setOnClickListener(new OnClickListener() {

		            public void onClick(View view) {
		                
		            	if(buttonLap.getVisibility() == View.VISIBLE) {
		            		addLap();
		            	}
		            }
		        });
				
		buttonLap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addLap();
			}
		});

		buttonStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// A three-way toggle keyed on wState and wStarted.
				if(DataS.wState != 1) { // if it's paused...

					if(DataS.wStarted == 1) { // if it's started... 

						executeResume();
						
					} else { // not started

						checkSignalAndStart();
					}
					
				} else { // state is 1

					executePause();
				}
			}
		});
		
		super.onCreate(savedInstanceState);
		
		LocationManager locManager = (LocationManager)getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
		
		// Read once at creation. When GPS is off, the status label says so, and if no workout has
		// started the user is offered the location settings screen.
		boolean gps_enabled = locManager.isProviderEnabled( LocationManager.GPS_PROVIDER );		
		if(!gps_enabled) {
			TextView gpsStatus = (TextView)findViewById(R.id.gpsStatus);			
			gpsStatus.setText("GPS: " + getString(R.string.createwGPSTurnedOff));
		}
		
		if(DataS.wStarted == 0) {
			if(!gps_enabled) {
				new AlertDialog.Builder(this).setMessage(getString(R.string.createwDeviceTurnedOff)).setCancelable(
					false
				).setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id){
								
								Intent intentRedirectionGPSSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// NO_HISTORY keeps the settings screen out of the back stack once
								// the user leaves it.
								intentRedirectionGPSSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								CreateWorkoutActivity.this.startActivityForResult(intentRedirectionGPSSettings, 0);							
							}
						}

				).setNegativeButton(getString(R.string.cancel), null).show();
			}
		}
		
		if(DataS.wStarted == 0) {
			if(gps_enabled) {
				// With GPS on and no workout started, a toast asks the user to wait for a fix.
				Toast.makeText(getApplicationContext(), getString(R.string.createwWaitForGPS), Toast.LENGTH_LONG).show();				
			}
		}
		
		lapsList = (ListView)findViewById(R.id.lapsList);
		intervalsList = (ListView)findViewById(R.id.intervalsList);
		
		// Fills both lists now. displaySettingsBox later shows only the one that matches the
		// training mode.
		refreshLapsList();
		refreshIntervalsList();

		// EVENTS FOR LAPS SETTINGS
		
		switcher = (ImageView)findViewById(R.id.switcher);
		lapsLayout = (RelativeLayout)findViewById(R.id.lapsLayout);
		mainValuesLayout = (LinearLayout)findViewById(R.id.mainValuesLayout);
		
		switcher.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                
            	// Swaps between the main values and the laps panel. The choice is kept in
            	// DataS.lapSwitcherOn so onResume can restore it.
            	if(DataS.lapSwitcherOn == 0) {

            		DataS.lapSwitcherOn = 1;

            		switcher.setImageResource(R.drawable.switch_on);
            		
            		lapsLayout.setVisibility(View.VISIBLE);
            		mainValuesLayout.setVisibility(View.GONE);

            	} else {
            		
            		DataS.lapSwitcherOn = 0;

            		lapsLayout.setVisibility(View.GONE);
            		mainValuesLayout.setVisibility(View.VISIBLE);
            		
            		switcher.setImageResource(R.drawable.switch_off);
            	}
            }
        });
		
		// CLOSED LAPS SETTINGS
		closedTrainingName = (TextView)findViewById(R.id.closedTrainingName);
		Button buttonChangeTrainingSettings = (Button)findViewById(R.id.buttonChangeTrainingSettings);
		Button lapsButtonSetter = (Button)findViewById(R.id.lapsButtonSetter);
		Button buttonCloseTrainingSettings = (Button)findViewById(R.id.buttonCloseTrainingSettings);		
		closedLapsSettings = (RelativeLayout)findViewById(R.id.closedLapsSettings);
		openedLapsSettings = (LinearLayout)findViewById(R.id.openedLapsSettings);
		
		buttonChangeTrainingSettings.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	// The change and close buttons swap the collapsed summary with the expanded
            	// settings panel.
            	closedLapsSettings.setVisibility(View.GONE);
            	openedLapsSettings.setVisibility(View.VISIBLE);
            }
        });
		
		buttonCloseTrainingSettings.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	closedLapsSettings.setVisibility(View.VISIBLE);
            	openedLapsSettings.setVisibility(View.GONE);
            }
        });		

        lapsButtonSetter.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	
            	String every = getString(R.string.preferencesEvery) + " ";
            	
            	String unitLabel = "km";
            	String unitLabelOne = "km";
            	if(DataS.unit == 1) {
            		unitLabelOne = "mile";
            		unitLabel = "miles";
            	}
            	
				// The dialog order decides the stored code below: 0 is off, 1–4 are distance steps
				// in km or miles, and 5–7 are time steps.
				final String items[] = { getString(R.string.preferencesOff), 
						every + "0.5 " + unitLabel, 
						every + "1 " + unitLabelOne, 
						every + "5 " + unitLabel, 
						every + "10 " + unitLabel, 
						every + "1 " + getString(R.string.one_minute), 
						every + "5 " + getString(R.string.many_minute), 
						every + "10 " + getString(R.string.many_minute)
				}; 
				
				AlertDialog.Builder ab=new AlertDialog.Builder(CreateWorkoutActivity.this);
				ab.setTitle(getString(R.string.select));
				ab.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int selected) {
						
						// Positive values are a distance per lap in the chosen unit, and -1, -2
						// and -3 stand for 1, 5 and 10 minutes, which is how refreshLapsValue
						// reads them back. Index 0 keeps 0 (off). The first if stands apart from
						// the chain, but index 1 matches none of the later branches, so 0.5
						// survives.
						String autoLapsValue = "0";

						if(selected == 1) {
							autoLapsValue = "0.5";
						}
						
						if(selected == 2) {
							autoLapsValue = "1"; 
						} else if(selected == 3) {
							autoLapsValue = "5"; 
						} else if(selected == 4) {
							autoLapsValue = "10"; 
						} else if(selected == 5) {
							autoLapsValue = "-1"; 
						} else if(selected == 6) {
							autoLapsValue = "-2"; 
						} else if(selected == 7) {
							autoLapsValue = "-3"; 
						}

						dataLayer.setSettingsValue("autoLaps", autoLapsValue);
						// Stored as text and also parsed into DataS as a float, so the persisted
						// and in-memory copies agree.
						DataS.autoLaps = Float.parseFloat(autoLapsValue);

						refreshLapsValue();
						closedLapsSettings.setVisibility(View.VISIBLE);
						openedLapsSettings.setVisibility(View.GONE);
						
						// Relies on DashboardActivity.instance being non-null.
						DashboardActivity.instance.refreshWorkoutIcon();
					}
					
				});
				
				ab.show();
            }
        });
        
        Button intervalsButtonSetter = (Button)findViewById(R.id.intervalsButtonSetter);
        
        intervalsButtonSetter.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {

    			// Opens the plan picker with the extra opener=activity.
    			Intent myIntent = new Intent(CreateWorkoutActivity.this, IntervalsActivity.class);
    			myIntent.putExtra("opener", "activity");    			
    			CreateWorkoutActivity.this.startActivity(myIntent);
    			overridePendingTransition(0, 0);    			
    		}
    	});
        
        intervalName = (TextView)findViewById(R.id.intervalName);

		lapsSettingsBox = (LinearLayout)findViewById(R.id.lapsSettingsBox);
		intervalsSettingsBox = (LinearLayout)findViewById(R.id.intervalsSettingsBox);
		workoutSimple = (RadioButton)findViewById(R.id.workoutSimple);
		lapsValue = (TextView)findViewById(R.id.lapsValue);
		lapsClosedLabel = (TextView)findViewById(R.id.lapsClosedLabel);
        
		workoutInterval = (RadioButton)findViewById(R.id.workoutInterval);
        
		// Shows the selected plan's name, or not-selected when no plan id is set. The collapsed
		// header gets the name only in interval mode, because refreshLapsValue fills that header
		// in simple mode.
		if(DataS.intervalTraining > 0) {
        	IntervalTrainingData training = dataLayer.getIntervalTraining(DataS.intervalTraining);
        	intervalName.setText(training.name);
        	
        	if(DataS.activatedTraining > 0) {
        		closedTrainingName.setText(training.name);
        	}
        	
        } else {
    		intervalName.setText(getString(R.string.asetNotSelected));
        	if(DataS.activatedTraining > 0) {
        		closedTrainingName.setText(getString(R.string.asetNotSelected));
        	}
        }
		
        displaySettingsBox();
        
		workoutInterval.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				// Switching into interval mode from simple mode clears any previously chosen plan
				// and empties the plan list. Tapping again while already in interval mode keeps
				// the plan.
				if(DataS.activatedTraining == 0) {
					DataS.intervalTraining = 0;
	        		dataLayer.setSettingsValue("intervalTraining", "0");
	        		closedTrainingName.setText(getString(R.string.asetNotSelected));
	        		intervalName.setText(getString(R.string.asetNotSelected));
	        		
	        		DataS.intervalTrainingData = null;
	        		refreshIntervalsList();
				}

				buttonLap.setVisibility(View.GONE);
				lapsListLabel.setText(getString(R.string.workout_plan));
				intervalsList.setVisibility(View.VISIBLE);
				lapsList.setVisibility(View.GONE);

				DataS.activatedTraining = 1;
				dataLayer.setSettingsValue("activatedTraining", String.valueOf(DataS.activatedTraining));
				intervalsSettingsBox.setVisibility(View.VISIBLE);
				lapsSettingsBox.setVisibility(View.GONE);
				lapsClosedLabel.setText(getString(R.string.intervalTraining));
				currentLapLabel.setText(getString(R.string.current_interval));
				
				DashboardActivity.instance.refreshWorkoutIcon();
			}
		});

		workoutSimple.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Leaving interval mode resets auto laps to every 1 unit before the laps label is
				// refreshed. Choosing simple mode again while already in it keeps the current
				// setting.
				if(DataS.activatedTraining > 0) {
					
					String autoLapsValue = "1";
					dataLayer.setSettingsValue("autoLaps", autoLapsValue);
					DataS.autoLaps = Float.parseFloat(autoLapsValue);
				}
				
				buttonLap.setVisibility(View.VISIBLE);
				lapsListLabel.setText(getString(R.string.laps_list));
				intervalsList.setVisibility(View.GONE);
				lapsList.setVisibility(View.VISIBLE);
				DataS.activatedTraining = 0;
				
				dataLayer.setSettingsValue("activatedTraining", String.valueOf(DataS.activatedTraining));
				intervalsSettingsBox.setVisibility(View.GONE);
				lapsSettingsBox.setVisibility(View.VISIBLE);
				lapsClosedLabel.setText(getString(R.string.basicTraining));
				currentLapLabel.setText(getString(R.string.createwLap));
				
				refreshLapsValue();
				
				DashboardActivity.instance.refreshWorkoutIcon();
			}
		});
		
		
		refreshLapsValue();
		
		
	}

	/**
	 * Brings the radios, lists, labels and lap button in line with DataS.activatedTraining, where
	 * any value above 0 counts as interval mode. onCreate calls it once every view it touches is
	 * bound.
	 */
	public void displaySettingsBox() {
		
		if(DataS.activatedTraining > 0) {

			lapsListLabel.setText(getString(R.string.workout_plan));
			buttonLap.setVisibility(View.GONE);
			lapsList.setVisibility(View.GONE);
			intervalsList.setVisibility(View.VISIBLE);

			lapsClosedLabel.setText(getString(R.string.intervalTraining));
			intervalsSettingsBox.setVisibility(View.VISIBLE);
			lapsSettingsBox.setVisibility(View.GONE);

			workoutInterval.setChecked(true);
			workoutSimple.setChecked(false);
			currentLapLabel.setText(getString(R.string.current_interval));
			
			
		} else {
			
			buttonLap.setVisibility(View.VISIBLE);
			lapsListLabel.setText(getString(R.string.laps));
			
			lapsList.setVisibility(View.VISIBLE);
			intervalsList.setVisibility(View.GONE);
			
			lapsClosedLabel.setText(getString(R.string.basicTraining));
			intervalsSettingsBox.setVisibility(View.GONE);
			lapsSettingsBox.setVisibility(View.VISIBLE);

			workoutInterval.setChecked(false);
			workoutSimple.setChecked(true);
			currentLapLabel.setText(getString(R.string.createwLap));
			
		}
	}
	
	/**
	 * Closes the current lap at the present totals and appends it. It is ignored until the workout
	 * has started. dataLayer.loadRunningActivityLaps runs before the new lap is added to
	 * DataS.laps and its fields are persisted.
	 */
	public void addLap() {
		
		if(DataS.wStarted == 1) {
			dataLayer.loadRunningActivityLaps();
			
			long currentDuration = DataS.getWDuration();
			float currentDistance = DataS.wDistance;
			
			int avg_hr = 0;
			if(DataS.wAvgHeartRateDenominator > 0) {
				avg_hr = Math.round(DataS.wAvgHeartRateNumerator / DataS.wAvgHeartRateDenominator); 
			}


			WorkoutLapData w = new WorkoutLapData(currentDuration - DataS.lastLapDuration, currentDistance - DataS.lastLapDistance, Math.round(DataS.wCalories - DataS.lastLapCalories), avg_hr, DataS.wMaxHeartRate);
			DataS.lastLapDistance = currentDistance;
			DataS.lastLapDuration = currentDuration;
			DataS.lastLapCalories = DataS.wCalories;
			DataS.wMaxHeartRate = 0;
			DataS.wAvgHeartRateDenominator = 0;
			DataS.wAvgHeartRateNumerator = 0;
				
			DataS.laps.add(w);
			dataLayer.setSettingsValue("wLapDuration_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.duration));
			dataLayer.setSettingsValue("wLapDistance_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.distance));
			dataLayer.setSettingsValue("wLapCalories_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.calories));
			dataLayer.setSettingsValue("wLapHRAvg_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.hr_avg));
			dataLayer.setSettingsValue("wLapHRMax_" + String.valueOf(DataS.laps.size()-1), String.valueOf(w.hr_max));
			dataLayer.setSettingsValue("wLapsSize", String.valueOf(DataS.laps.size()));
			// The boundary totals are stored along with the lap, because every lap-relative panel
			// subtracts them.
			dataLayer.setSettingsValue("lastLapDistance", String.valueOf(DataS.lastLapDistance));
			dataLayer.setSettingsValue("lastLapDuration", String.valueOf(DataS.lastLapDuration));
			dataLayer.setSettingsValue("lastLapCalories", String.valueOf(DataS.lastLapCalories));
									
			refreshLapsList();
		}
		
	}
	
	/**
	 * Lists the plan items still to come, from currentInterval to the end. With five items and
	 * currentInterval 2, items 2, 3 and 4 are shown. With no plan, or once currentInterval has
	 * passed the last item, the adapter gets an empty list.
	 */
	public void refreshIntervalsList() {

		ArrayList<IntervalItemData> listItems = new ArrayList<IntervalItemData>();
		
		if(DataS.intervalTrainingData != null) { 
			if(DataS.currentInterval < DataS.intervalTrainingData.interval_items.size()) {
				
				for(int i = DataS.currentInterval; i < DataS.intervalTrainingData.interval_items.size(); i++) {
					listItems.add(DataS.intervalTrainingData.interval_items.get(i));
				}
			}
		}

		IntervalItemAdapter adapter = new IntervalItemAdapter(this, R.layout.activeintervalrow, listItems, DataS.currentInterval);
		intervalsList.setAdapter(adapter);	
	}
	
	/**
	 * Rebuilds the lap adapter over DataS.laps. Once the list has processed the post, it selects
	 * the last row so the newest lap is visible. With no laps the selection index is -1.
	 */
	private void refreshLapsList() {
		final WorkoutLapAdapter adapter = new WorkoutLapAdapter(this, R.layout.laprow, DataS.laps);
		lapsList.setAdapter(adapter);
		lapsList.post(new Runnable() {
			public void run() {
				lapsList.setSelection(adapter.getCount() - 1);
			}
		});
	}
	
	/**
	 * Describes DataS.autoLaps for the laps box and, in simple mode, for the collapsed header. The
	 * float text keeps a decimal, so 5 in miles reads "… 5.0 miles" and 1 in km reads "… 1.0 km".
	 * The singular "mile" appears only at exactly 1. Codes -1, -2 and -3 read as 1, 5 and 10
	 * minutes, and 0 or any other value reads as off.
	 */
	private void refreshLapsValue() {
		
		String autoLapsValue = getString(R.string.preferencesOff);
		
		if(DataS.autoLaps > 0) {
			autoLapsValue = getString(R.string.preferencesEvery) + " " + String.valueOf(DataS.autoLaps);
			
			if(DataS.unit == 0) {
				autoLapsValue += " km";
			} else {
				if(DataS.autoLaps == 1) {
					autoLapsValue += " mile";
				} else {
					autoLapsValue += " miles";
				}
			}

		} else if(DataS.autoLaps == -1) {
			autoLapsValue = getString(R.string.preferencesEvery) + " 1 " + getString(R.string.one_minute);
			
		} else if(DataS.autoLaps == -2) {
			autoLapsValue = getString(R.string.preferencesEvery) + " 5 " + getString(R.string.many_minute);
			
		} else if(DataS.autoLaps == -3) {
			autoLapsValue = getString(R.string.preferencesEvery) + " 10 " + getString(R.string.many_minute);
		}

		lapsValue.setText(autoLapsValue);
		if(DataS.activatedTraining == 0) {
			closedTrainingName.setText(getString(R.string.laps) + ": " + autoLapsValue);			
		}
		
	}	
	
	/**
	 * Resumes from a manual pause. The paused span is added to wPauseMilis, which DataS.getWDuration
	 * subtracts from the elapsed time.
	 */
	public void executeResume() {
	
		DataS.wState = 1;
		dataLayer.setSettingsValue("wState", String.valueOf(DataS.wState));

		buttonStart.setImageResource(R.drawable.pause);
		
		buttonStart.setBackgroundDrawable(getResources().getDrawable(R.drawable.neutral_button));
		buttonStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.primary_button));
			
		// wPauseTime was stamped by executePause. A pause at 100000 ms with a resume at 130000 ms
		// adds 30000 to wPauseMilis.
		long d_delta = (new Date()).getTime() - DataS.wPauseTime;
		DataS.wPauseMilis += d_delta;
		dataLayer.setSettingsValue("wPauseMilis", String.valueOf(DataS.wPauseMilis));          						
                    	
		// Re-arms autopause with a fresh reference time, as executeStart does. executePause had
		// already added the earlier armed span to wAutoPauseMilis.
		if(DataS.autoPauseEnabled == 1) {
			DataS.autoPause = 1;
			DataS.wAutoPauseTime = (new Date()).getTime();
			dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
			dataLayer.setSettingsValue("wAutoPauseTime", String.valueOf(DataS.wAutoPauseTime));
						        								
			TextView autopause_v = (TextView)findViewById(R.id.textViewAutopause);				    							
			autopause_v.setVisibility(View.VISIBLE);
		}			

	}
	
	/**
	 * Manual pause: stamps wPauseTime for executeResume and persists the state. If autopause is
	 * both enabled and currently armed, the time since wAutoPauseTime is added to wAutoPauseMilis.
	 * Autopause is then disarmed and its label hidden until resume.
	 */
	public void executePause() {
		DataS.wPauseTime = (new Date()).getTime();
		DataS.wState = 0; // let's pause it
		
		buttonStart.setImageResource(R.drawable.play);
		buttonStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.neutral_button));
		buttonStart.setBackgroundDrawable(getResources().getDrawable(R.drawable.primary_button));
		
		dataLayer.setSettingsValue("wPauseTime", String.valueOf(DataS.wPauseTime));
		dataLayer.setSettingsValue("wState", String.valueOf(DataS.wState));
		
		if(DataS.autoPauseEnabled == 1 && DataS.autoPause == 1) {
			TextView autopause_v = (TextView)findViewById(R.id.textViewAutopause);
			
	    	// don't want to change the autopause_v unless it was actually on pause...
	    	
			DataS.autoPause = 0;
			long d_delta = (new Date()).getTime() - DataS.wAutoPauseTime;
			DataS.wAutoPauseMilis += d_delta;
			
			dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
			dataLayer.setSettingsValue("wAutoPauseMilis", String.valueOf(DataS.wAutoPauseMilis));
			
			autopause_v.setVisibility(View.INVISIBLE);						
		}	
	}
	
	
	// asks for confirmation before starting when the GPS fix is poor (fewer than 6 satellites or accuracy of 20 or worse)
	public void checkSignalAndStart() {
		
		// A nonzero isAccuracyFilterOff skips the prompt whatever the satellite count and
		// accuracy.
		if(DataS.isAccuracyFilterOff == 0 && (DataS.satellites < 6 || DataS.displayAccuracy >= 20.0)) {
			
		 	// Wait closes the dialog without starting, so the user must tap start again. Start
		 	// sets noLocationFilter before starting.
		 	new AlertDialog.Builder(this).setMessage(getString(R.string.createwAccuracyPoorMessage)).setNegativeButton(getString(R.string.createwAccuracyMessageWait), new DialogInterface.OnClickListener() {
		 		@Override
		        public void onClick(DialogInterface dialog, int which) {
		 			
		 		}
		 		})
		 		.setPositiveButton(getString(R.string.createwAccuracyMessageStart), new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id){
		 			
		 			DataS.noLocationFilter = true;
		 			executeStart();
		 		}

	        })
	        .show();
		 	
		} else {
			executeStart();
		}
		
	}
	
	/**
	 * Begins the workout. It marks the workout running and started, stamps wStartTime, uses that
	 * time as the first autopause reference and zeroes wAutoPauseMilis. It ends by playing the
	 * first interval's pace cue.
	 */
	public void executeStart() {
	
        DataS.wState = 1; 
		dataLayer.setSettingsValue("wState", String.valueOf(DataS.wState));							
		buttonStart.setImageResource(R.drawable.pause); // changing button image to 'pause' icon
		
		buttonStart.setBackgroundDrawable(getResources().getDrawable(R.drawable.neutral_button));
		buttonStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.primary_button));

		DataS.wStarted = 1;
		DataS.wStartTime = (new Date()).getTime();
		DataS.wAutoPauseTime = DataS.wStartTime;
		DataS.wAutoPauseMilis = 0;
		dataLayer.setSettingsValue("wStartTime", String.valueOf(DataS.wStartTime));
		dataLayer.setSettingsValue("wStarted", String.valueOf(DataS.wStarted));
		
		if(DataS.autoPauseEnabled == 1) {
			DataS.autoPause = 1;
			DataS.wAutoPauseTime = (new Date()).getTime();
			dataLayer.setSettingsValue("autoPause", String.valueOf(DataS.autoPause));
						        								
			TextView autopause_v = (TextView)findViewById(R.id.textViewAutopause);				    							
			autopause_v.setVisibility(View.VISIBLE);
		}			
			
		// Persisted after the autopause branch, because that branch may stamp wAutoPauseTime
		// again.
		dataLayer.setSettingsValue("wAutoPauseTime", String.valueOf(DataS.wAutoPauseTime));
		dataLayer.setSettingsValue("wAutoPauseMilis", String.valueOf(DataS.wAutoPauseMilis));

		playIntervalMessage();
	}
	
	/**
	 * Plays the audio cue for the pace of DataS.currentInterval: pace 0, 1 and 2 each select one
	 * sound, and other values play nothing. It needs interval mode, a plan id, loaded plan data
	 * with at least one item, and currentInterval within the item range.
	 */
	public void playIntervalMessage() {	
		
		if(DataS.activatedTraining != 0 && DataS.intervalTraining != 0 && DataS.intervalTrainingData.interval_items.size() > 0) {
			IntervalItemData iid = DataS.intervalTrainingData.interval_items.get(DataS.currentInterval);
			
			if(iid != null) {
			
				// Stops and releases the previous player. When none exists yet the calls throw,
				// and the catch ignores the exception.
				try {
					pace_sound.stop();
					pace_sound.release();
	            } catch(Exception e) {
	            	
	            }

				if(iid.pace == 0) {
					pace_sound = MediaPlayer.create(getBaseContext(), R.raw.intervalslow);
					pace_sound.start();
					
				} else if(iid.pace == 1) {
					pace_sound = MediaPlayer.create(getBaseContext(), R.raw.intervalsteady);
					pace_sound.start();

				} else if(iid.pace == 2) {
					pace_sound = MediaPlayer.create(getBaseContext(), R.raw.intervalfast);
					pace_sound.start();
				}
			}
		}
		
	}
	
	/**
	 * Releases the last pace cue player. If none was ever created, the call throws and the
	 * exception is ignored.
	 */
	public void onDestroy(){
		try {
			pace_sound.stop();
			pace_sound.release();
		} catch(Exception e) {
        	
        }
		
		super.onDestroy();
	}
	
	/**
	 * Stops WorkoutService if it is running, then opens the details screen with the saved workout
	 * id.
	 */
	public void closeActivityAndAddDetails(long workout_id) {

		if(isMyServiceRunning()) {
			stopService(new Intent(this, WorkoutService.class));
			DataS.isService = false;
		}
		
		Intent myIntent = new Intent(this,AddDetailsActivity.class);
		myIntent.putExtra("workout_id", workout_id);
		startActivity(myIntent); 			
		overridePendingTransition(0, 0);
	}

	/**
	 * Does the same service shutdown as closeActivityAndAddDetails, then returns to the main
	 * screen.
	 */
	public void closeActivity() {

		if(isMyServiceRunning()) {
			stopService(new Intent(this, WorkoutService.class));
			DataS.isService = false;
		}
		
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Back never ends a started workout: it opens the main screen with exit=true and leaves DataS
	 * and the service untouched. Before a start, back works like stop and clears state.
	 */
	public void onBackPressed()
	{
		
		if(DataS.wStarted == 1) {
		
			Intent myIntent = new Intent(this, MainActivity.class);
			myIntent.putExtra("exit",true);
			startActivity(myIntent);
			
		} else {
			
			closeActivity();
			resetVariables();
		}
	  
	}
	
	/**
	 * Restarts the 200 ms duration loop, with the first tick after 100 ms, and registers for
	 * location, lap, satellite and heart-rate broadcasts. onStop undoes both, so updates reach the
	 * screen only while it is started.
	 */
	@Override
	public void onStart() {

		buttonStart = (ImageButton)findViewById(R.id.buttonStart);
		
		mStartTime = System.currentTimeMillis();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
		
		gpsReceiver = new GPSReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DataS.ACTION_LOCATION_CHANGED);
		intentFilter.addAction("LAP_ADDED");
		intentFilter.addAction("SATELLITES");
		intentFilter.addAction("HEART_RATE_UPDATE");
		registerReceiver(gpsReceiver, intentFilter);
		
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

	}

	/**
	 * Redraws from DataS on every return, since the workout may have moved on while another screen
	 * was on top. The autopause label is visible only when autopause is enabled and armed.
	 */
	@Override
	public void onResume() {
		
		refreshDurationLayout();
		refreshDistanceLayout();
		refreshLapsList();
		refreshIntervalsList();
	    TextView autopause_v = (TextView)findViewById(R.id.textViewAutopause);
	    
	    if(DataS.autoPauseEnabled == 1) {
			if(DataS.autoPause == 1) {
				autopause_v.setVisibility(View.VISIBLE);
			} else {
				autopause_v.setVisibility(View.INVISIBLE);
			}
	    } else {
	    	autopause_v.setVisibility(View.INVISIBLE);
	    }

		if(DataS.lapSwitcherOn == 1) {
    		switcher.setImageResource(R.drawable.switch_on);
    		lapsLayout.setVisibility(View.VISIBLE);
    		mainValuesLayout.setVisibility(View.GONE);
    	} else {
    		lapsLayout.setVisibility(View.GONE);
    		mainValuesLayout.setVisibility(View.VISIBLE);
    		switcher.setImageResource(R.drawable.switch_off);    		
    	}
		
		super.onResume();
	}
	
	@Override
	public void onStop() {
		unregisterReceiver(gpsReceiver);
		mHandler.removeCallbacks(mUpdateTimeTask);

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public String formatHeartRateStatus() {
		
		String s;
	
		// An empty device address reads not set. Otherwise wHRDeviceStatus 1 reads connected, 2
		// connecting, 3 Bluetooth off, and any other value disconnected.
		if(DataS.heartRateDeviceAddress.equals("")) {
			
			s = "(" + getString(R.string.not_set) + ")";
			
		} else {

			s = "(" + getString(R.string.disconnected) + ")";

			if(DataS.wHRDeviceStatus == 1) {
			    s = "(" + getString(R.string.connected) + ")";
			} else if(DataS.wHRDeviceStatus == 2) {
			    s = "(" + getString(R.string.connecting) + ")";
			} else if(DataS.wHRDeviceStatus == 3) {
			    s = "(" + getString(R.string.bluetooth_off) + ")";
			} 
		}
		
	    return s;
		
	}
	
    /**
     * Even modes show speed and odd modes show pace from the same speed value, and mode 6 shows
     * heart rate with the sensor state. Modes 2–5 get averages from Utils.getAvarageSpeed: over
     * the whole workout for 2 and 3, and only since the last lap boundary for 4 and 5, such as
     * distance 5.0 − 4.0 over duration 1800 − 1500.
     */
    public void refreshVelocityLayout() {

		TextView textviewVelocityLabel = (TextView)findViewById(R.id.textViewVelocityLabel);
		
		if(velocityType == 0) {

			textviewVelocityLabel.setText(getString(R.string.createwVelocity));            
			velocity.setText(Utils.formatSpeed(DataS.wVelocity, this));
    		
		} else if(velocityType == 1) {

			textviewVelocityLabel.setText(getString(R.string.createwPace));            
			velocity.setText(Utils.formatPaceFromSpeed(DataS.wVelocity, this));

		} else if(velocityType == 2) {
			
			textviewVelocityLabel.setText(getString(R.string.createwAvgVelocity));            
			velocity.setText(Utils.formatSpeed(Utils.getAvarageSpeed(DataS.wDistance, DataS.getWDuration()), this));

		} else if(velocityType == 3) {	

			textviewVelocityLabel.setText(getString(R.string.createwAvgPace));            
			velocity.setText(Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(DataS.wDistance, DataS.getWDuration()), this));
			
		} else if(velocityType == 4) {

			textviewVelocityLabel.setText(getString(R.string.createwLapAvgVelocity));
			velocity.setText(Utils.formatSpeed(Utils.getAvarageSpeed(DataS.wDistance - DataS.lastLapDistance, DataS.getWDuration() - DataS.lastLapDuration), this));

		} else if(velocityType == 5) {

			textviewVelocityLabel.setText(getString(R.string.createwLapAvgPace));            
			velocity.setText(Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(DataS.wDistance - DataS.lastLapDistance, DataS.getWDuration() - DataS.lastLapDuration), this));

		} else if(velocityType == 6) {

			textviewVelocityLabel.setText(getString(R.string.heartRate) + " " + formatHeartRateStatus());
			velocity.setText(String.valueOf(DataS.wHeartRate) + " bpm");
		}    	
    	
    }

    /**
     * Called on each timer tick, so getWDuration is read fresh every time. The main panel follows
     * wDisplayDurationType, while the laps panel always gets both the total and the lap-relative
     * duration.
     */
    public void refreshDurationLayout() {

		TextView textviewDurationLabel = (TextView)findViewById(R.id.textViewDurationLabel);
		
		if(DataS.wDisplayDurationType == 1 ) {
			
			textviewDurationLabel.setText(getString(R.string.createwLapDuration));
			textviewDuration.setText(Utils.formatDuration(DataS.getWDuration() - DataS.lastLapDuration));
			
		} else {

			textviewDurationLabel.setText(getString(R.string.duration_));
			textviewDuration.setText(Utils.formatDuration(DataS.getWDuration()));
		}
				
		textviewLapsDuration.setText(Utils.formatDuration(DataS.getWDuration()));
		currentLapDuration.setText(Utils.formatDuration(DataS.getWDuration() - DataS.lastLapDuration));
    	
    }

    /**
     * The main panel follows wDisplayDistanceType, with calories rounded to whole kcal. The laps
     * panel always gets both the total and the lap-relative distance.
     */
    public void refreshDistanceLayout() {

        TextView distance = (TextView)findViewById(R.id.textViewDistance);
		TextView textviewDistanceLabel = (TextView)findViewById(R.id.textViewDistanceLabel);
		
		
		if(DataS.wDisplayDistanceType == 1 ) {
			
			textviewDistanceLabel.setText(getString(R.string.createwLapDistance));
			distance.setText(Utils.formatDistance(DataS.wDistance - DataS.lastLapDistance)); 
			
		} else if(DataS.wDisplayDistanceType == 2 ) {
			
			textviewDistanceLabel.setText(getString(R.string.manuCalories));
			distance.setText(String.valueOf(Math.round(DataS.wCalories)) + " kcal"); 
			
		} else if(DataS.wDisplayDistanceType == 0 ) {

			textviewDistanceLabel.setText(getString(R.string.manuDistance));
			distance.setText(Utils.formatDistance(DataS.wDistance));
		}
						
		currentLapDistance.setText(Utils.formatDistance(DataS.wDistance - DataS.lastLapDistance)); 
		textviewLapsDistance.setText(Utils.formatDistance(DataS.wDistance)); 
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_create_workout, menu);
		return true;
	}
	
	/**
	 * Scans the running services, with Integer.MAX_VALUE as the cap, for WorkoutService by class
	 * name.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (WorkoutService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Turns the broadcasts registered in onStart into UI refreshes. It reads every value from
	 * DataS, not from intent extras.
	 */
	private class GPSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(DataS.ACTION_LOCATION_CHANGED.equals(intent.getAction())) {

				refreshVelocityLayout();
				refreshDistanceLayout();

			    TextView accuracy_v = (TextView)findViewById(R.id.gpsAccuracy);
			    TextView autopause_v = (TextView)findViewById(R.id.textViewAutopause);
			    
			    String accuracy_status = "N/A";
			    
			    // Accuracy bands: 0 is unavailable, above 20 weak, above 12 up to 20 fair, above 6
			    // up to 12 good, and 6 or less excellent. 15 reads fair. Zero is tested first, so
			    // it never reads excellent.
			    if(DataS.displayAccuracy == 0) { 
			    	accuracy_status = getString(R.string.createwAccuracyNA);
			    	
			    } else if(DataS.displayAccuracy > 20.0) { 
			    	accuracy_status = getString(R.string.createwAccuracyWeak);
			    	
			    } else if(DataS.displayAccuracy <= 20.0 && DataS.displayAccuracy > 12) { 
			    	accuracy_status = getString(R.string.createwAccuracyFair);
			    	
			    } else if(DataS.displayAccuracy <= 12.0 && DataS.displayAccuracy > 6) { 
			    	accuracy_status = getString(R.string.createwAccuracyGood);
			    	
			    } else if(DataS.displayAccuracy <= 6.0) { 
			    	accuracy_status = getString(R.string.createwAccuracyExcellent);
			    }
			    accuracy_v.setText(getString(R.string.createwAccuracy) + " " + accuracy_status);

				// The autopause label changes here only while the workout is not paused (wState
				// other than 0). While paused, it keeps whatever executePause set.
				if(DataS.autoPauseEnabled == 1 && DataS.wState != 0) {
					if(DataS.autoPause == 1) {
					    autopause_v.setVisibility(View.VISIBLE);
					} else {
						autopause_v.setVisibility(View.INVISIBLE);
					}
			    }
			    
			} else if(intent.getAction().equals("LAP_ADDED")) {
				
				// Both lists are rebuilt on a lap broadcast, since they read DataS.laps and
				// DataS.currentInterval.
				refreshLapsList();
				refreshIntervalsList();
				
			} else if(intent.getAction().equals("SATELLITES")) {
			    				
					TextView gpsStatus = (TextView)findViewById(R.id.gpsStatus);
					
					String sats_text = getString(R.string.createwSatellitesFound);
					// Picks the plural form: exactly 1 uses one string, 0 and 2–4 another, and 5
					// or more the default.
					if(DataS.satellites == 1) {
						sats_text = getString(R.string.createwSatellitesFound1);
						
					} else if(DataS.satellites < 5) {
						sats_text = getString(R.string.createwSatellitesFound2);
						
					}
					
					gpsStatus.setText("GPS: " + String.valueOf(DataS.satellites) + " " + sats_text);

			} else if(intent.getAction().equals("STATUS_CHANGED")) {
			    
				TextView gpsStatus = (TextView)findViewById(R.id.gpsStatus);			
				gpsStatus.setText("CHANGED: " + String.valueOf(DataS.satellites));
				
			} else if(intent.getAction().equals("HEART_RATE_UPDATE") && velocityType == 6) {
				
			    TextView textviewVelocityLabel = (TextView)findViewById(R.id.textViewVelocityLabel);
				textviewVelocityLabel.setText(getString(R.string.heartRate) + " " + formatHeartRateStatus());
			
				velocity.setText(String.valueOf(DataS.wHeartRate) + " bpm");
			}
		}
		
	}	
	
}
