/*
 * Lists saved interval trainings; the opener extra decides whether rows show radio buttons and
 * what selecting one does. instance is set in onCreate so the row adapter can call selectItem and
 * editTraining. Selecting stores the chosen id in DataS and in the settings. For the activity
 * opener it also loads the training into CreateWorkoutActivity and goes back; for the selector
 * opener it marks a training as activated and opens MainActivity. Create, a row click and
 * editTraining all open IntervalActivity, and all but create pass a training_id extra.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The static instance lets adapters reach this screen; opener decides both the list mode and what
 * choosing a training does.
 */
public class IntervalsActivity extends Activity {

	public static IntervalsActivity instance;
	ArrayList<IntervalTrainingData> trainings;
	DataLayer dataLayer;
	
	ListView listView;
	
	Integer selectedPosition = null;
	String opener = "dashboard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intervals);
		
		// The launching intent must carry extras with opener, which load and selectItem compare
		// against.
		opener = getIntent().getExtras().getString("opener"); 
		instance = this;
		
		load();
		
		Button create = (Button) findViewById(R.id.buttonCreate);
		create.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(IntervalsActivity.this, IntervalActivity.class);
				IntervalsActivity.this.startActivity(myIntent);
				overridePendingTransition(0, 0);
			}
		});
		Button close = (Button) findViewById(R.id.buttonClose);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});
	}
	public void closeActivity() {
		super.onBackPressed();
	}
	/**
	 * The chosen training id is read from the settings into DataS before the rows are built,
	 * because the adapter checks each row against it.
	 */
	public void load(){
		dataLayer = new DataLayer(this.getBaseContext());
		
		DataS.intervalTraining = dataLayer.getSettingsLongValue("intervalTraining");

		trainings = dataLayer.getIntervalTrainings();

		listView = (ListView) findViewById(R.id.trainingList);
		
		// Radios are hidden by default; only the activity and selector openers get a selectable
		// list, and other openers show a description instead.
		IntervalTrainingAdapter adapter = new IntervalTrainingAdapter(this, R.layout.intervaltrainingrow, trainings, true);
		if (opener.equals("activity") || opener.equals("selector")){
			adapter = new IntervalTrainingAdapter(this, R.layout.intervaltrainingrow, trainings);
		} else {
			TextView desc = (TextView) findViewById(R.id.descView);
			desc.setText(getString(R.string.intervalsDesc));			
		}
		
		listView.setAdapter(adapter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row click opens the training editor for that row's id.
				selectedPosition = position;
				long training_id = trainings.get(position).id;

				Intent myIntent = new Intent(IntervalsActivity.this, IntervalActivity.class);
				myIntent.putExtra("training_id", training_id);
				IntervalsActivity.this.startActivity(myIntent);
				overridePendingTransition(0, 0);
				
	      	}
		});
	}
	/**
	 * Persists the choice, then updates the check state of visible rows only; rows scrolled off
	 * screen take their state from DataS when the adapter rebinds them.
	 */
	public void selectItem(long training_id){
		DataS.intervalTraining = training_id;
		dataLayer.setSettingsValue("intervalTraining", String.valueOf(training_id));
		
		for(int i=0; i< listView.getChildCount(); i++){
			View v =  listView.getChildAt(i);
			RadioButton rb  = (RadioButton) v.findViewById(R.id.radioButton);
			IntervalTrainingAdapter.IntervalTrainingHolder wh = (IntervalTrainingAdapter.IntervalTrainingHolder) v.getTag();
			IntervalTrainingData item = (IntervalTrainingData) wh.radio.getTag();
			if(item.id == training_id){
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
		}
		// Activity opener: CreateWorkoutActivity.instance and DashboardActivity.instance must
		// exist. The chosen training's name fills their views, a lap is added, and the training
		// becomes the current one from interval 0. playIntervalMessage is called when wStarted is
		// 1, and then this screen goes back.
		if(opener.equals("activity")){
			IntervalTrainingData t = dataLayer.getIntervalTraining(training_id);
			CreateWorkoutActivity.instance.intervalName.setText(t.name);
			CreateWorkoutActivity.instance.closedTrainingName.setText(t.name);
			CreateWorkoutActivity.instance.closedLapsSettings.setVisibility(View.VISIBLE);
			CreateWorkoutActivity.instance.openedLapsSettings.setVisibility(View.GONE);

			CreateWorkoutActivity.instance.addLap();
			
			DataS.intervalTrainingData = t;

			DataS.currentInterval = 0;

			CreateWorkoutActivity.instance.refreshIntervalsList();
			DashboardActivity.instance.refreshWorkoutIcon();
			
			if(DataS.wStarted == 1){
				CreateWorkoutActivity.instance.playIntervalMessage();
			}
			super.onBackPressed();
		}
		
		// Selector opener: marks a training as activated with 1 in both DataS and the settings,
		// then starts MainActivity without finishing this screen.
		if(opener.equals("selector")){
			DataS.activatedTraining = 1L;
			dataLayer.setSettingsValue("activatedTraining", String.valueOf(1));
			DashboardActivity.instance.refreshWorkoutIcon();
			Intent myIntent = new Intent(this, MainActivity.class);
        	startActivity(myIntent);
        	overridePendingTransition(0, 0);
		}
	}
	/**
	 * Opens the editor for the given id; the adapter's row-layout click calls it.
	 */
	public void editTraining(long training_id){
		Intent myIntent = new Intent(this, IntervalActivity.class);
		myIntent.putExtra("training_id", training_id);
		this.startActivity(myIntent);
		overridePendingTransition(0, 0);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.intervals, menu);
		return true;
	}

	/**
	 * The settings item is consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
