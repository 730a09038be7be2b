/*
 * Shows a form for one interval step, prefilled from the launching intent's extras, where the user
 * picks a pace (slow, steady or fast) and whether the step is measured by time or by distance. On
 * insert, the typed minutes and seconds, or the typed distance, become one long value:
 * milliseconds for a time step and meters for a distance step. That value goes to
 * IntervalActivity.instance as an add, or as an update at the given position. In edit mode a
 * delete button, confirmed in a dialog, removes the item at that position instead. Leaving the
 * screen goes through backToPreviousView, which hides the soft keyboard before going back.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Edits one step of an interval training, either a new step or one already in the list; the result
 * goes back through IntervalActivity.instance as a single IntervalItemData.
 */
public class IntervalItemActivity extends Activity implements View.OnClickListener{
	/**
	 * 0 means a duration step and 1 a distance step; onClick changes it when a type button is
	 * clicked, and insert stores the step with this type.
	 */
	public int intervalType = 0; 
	/**
	 * 0 slow, 1 steady, 2 fast, matching the radio button checked in onCreate and the values set
	 * in onClick.
	 */
	public int paceType = 0;
	/**
	 * List index of the edited item, used by update and delete; getInt reads a missing key as 0.
	 */
	public Integer position;
	RadioButton paceFast;
	RadioButton paceSlow;
	RadioButton paceSteady;
	RadioButton typeDistance;
	RadioButton typeDuration;
	
	/**
	 * Stored value of the edited step, in milliseconds or meters depending on intervalType, shown
	 * in the fields at start; it is 0 if the extras cannot be read.
	 */
	Long default_value;
	
	LinearLayout distanceItem;
	LinearLayout durationItem;
	
	/**
	 * True when adding a step; it decides the title, which of cancel and delete is shown, and
	 * whether insert adds or updates.
	 */
	boolean newItem = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interval_item);
		
		distanceItem = (LinearLayout) findViewById(R.id.distanceItem);
		durationItem = (LinearLayout) findViewById(R.id.durationItem);
		
		// Each extra is read in its own try, so a null extras bundle (which throws here) leaves
		// every field at its default; getInt and getBoolean return 0 or false for absent keys.
		try{
			Bundle extras = getIntent().getExtras();
			paceType = extras.getInt("pace");
		}catch (Exception exp){
		}
		try {
		    Bundle extras = getIntent().getExtras();
		    newItem = extras.getBoolean("new_item");
		} catch (Exception exp) {
		}
		try {
		    Bundle extras = getIntent().getExtras();
		    intervalType = extras.getInt("type");
		} catch (Exception exp) {
		}
		try {
		    Bundle extras = getIntent().getExtras();
		    position = extras.getInt("position");
		} catch (Exception exp) {
		}
		try {
		    Bundle extras = getIntent().getExtras();
		    default_value = extras.getLong("value");
		} catch (Exception exp) {
			default_value = (long) 0;
		}
		
		final EditText editTextDistance = (EditText)findViewById(R.id.editTextDistance);
		final EditText editTextDecimalDistance = (EditText)findViewById(R.id.editTextDecimalDistance);
		final EditText editTextMinutes = (EditText)findViewById(R.id.editTextMinutes);
		// Minutes and seconds each get an InputFilterMinMax with bounds 0 and 59.
		editTextMinutes.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "59")});
		final EditText editTextSeconds = (EditText)findViewById(R.id.editTextSeconds);
		editTextSeconds.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "59")});
		paceSlow = (RadioButton) findViewById(R.id.paceSlow);
		paceFast = (RadioButton) findViewById(R.id.paceFast);
		paceSteady = (RadioButton) findViewById(R.id.paceSteady);
		// A pace outside 0..2 leaves every pace button unchecked by this code.
		if(paceType == 0){
			paceSlow.setChecked(true);
		} else if (paceType == 1){
			paceSteady.setChecked(true);
		} else if (paceType == 2){
			paceFast.setChecked(true);
		}
		
		typeDuration = (RadioButton) findViewById(R.id.durationType);
		typeDistance = (RadioButton) findViewById(R.id.distanceType);
		
		// Only the field group for the current type stays visible; onClick swaps the groups later.
		if(intervalType == 0){
			typeDuration.setChecked(true);
			distanceItem.setVisibility(View.GONE);
		} else if(intervalType == 1){
			durationItem.setVisibility(View.GONE);
			typeDistance.setChecked(true);
		}
		
		Button cancel = (Button) findViewById(R.id.buttonCancel);
		Button delete = (Button) findViewById(R.id.buttonDelete);
		Button insert = (Button) findViewById(R.id.buttonInsert);
		TextView titleView = (TextView) findViewById(R.id.textViewTitle);
		
		// Edit mode hides cancel and relabels insert as update; add mode hides delete.
		if(newItem == false){
			titleView.setText(this.getString(R.string.iiEditInterval));
			cancel.setVisibility(View.GONE);
			insert.setText(this.getString(R.string.iiUpdate));
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = createDeleteAlertBuilder();
					builder.show();
				}
			});
		} else {
			titleView.setText(this.getString(R.string.iiInterval));
			delete.setVisibility(View.GONE);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					backToPreviousView();
				}
			});
		}
		
		// A duration value is split into minutes and seconds; a distance is shown as miles when
		// DataS.unit is 1, and otherwise as whole kilometers plus a meters field.
		if(intervalType == 0){
			editTextMinutes.setText( Utils.formatDurationMinutes(default_value) );
			editTextSeconds.setText( Utils.formatDurationSeconds(default_value) );
		} else {
			if(DataS.unit == 1){
				try{
					editTextDistance.setText( Utils.formatDistanceMiles(default_value) );
				}catch(Exception exp){
				} 
			} else {
				try {
					editTextDistance.setText( Utils.formatDistanceKilometers(default_value) );
					editTextDecimalDistance.setText( Utils.formatDistanceMeters(default_value) );
				} catch(Exception exp){
				}
			}
		}

		insert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every field is parsed whatever the type; an empty or non-numeric field counts as
				// 0.
				long distance_value = 0;
				try{
					distance_value = Long.parseLong(editTextDistance.getText().toString());
				}catch(NumberFormatException exp){
				}
				long decimal_distance_value = 0;
				try{
					decimal_distance_value = Long.parseLong(editTextDecimalDistance.getText().toString());
				}catch(NumberFormatException exp){
				}
				// Miles accept a decimal, so the field is parsed again as a float: 1.5 miles gives
				// round(1000 * 1.5 * 1.609344) = 2414 meters.
				if(DataS.unit == 1){
					float float_distance_value = 0;
					try{
						float_distance_value = Float.parseFloat(editTextDistance.getText().toString());
					}catch(NumberFormatException exp){
					}
					// miles to meters
					distance_value = Math.round(1000 * float_distance_value * 1.609344);
				} else {
					// Metric input is whole kilometers plus the meters field: 5 and 250 give 5250
					// meters.
					distance_value = distance_value * 1000  + decimal_distance_value;
				}
				int duration_minutes = 0;
				try{
					duration_minutes = Integer.valueOf(editTextMinutes.getText().toString());
				}catch(NumberFormatException exp){
				}
				int duration_seconds = 0;
				try{
					duration_seconds = Integer.valueOf(editTextSeconds.getText().toString());
				}catch(NumberFormatException exp){
				}
				// The checked type button decides which result is kept: 3 minutes 20 seconds gives
				// (3 * 60 + 20) * 1000 = 200000 milliseconds.
				long value = distance_value;
				if(typeDuration.isChecked()){
		
					value = (duration_minutes * 60 + duration_seconds) * 1000;
				}
				
				// IntervalActivity.instance must already exist, because this screen writes
				// straight into its list before going back.
				if(newItem){
					IntervalActivity.instance.addItem(new IntervalItemData(intervalType, paceType, value));
				} else {
					IntervalActivity.instance.updateItem(new IntervalItemData(intervalType, paceType, value), position);
				}
				backToPreviousView();
			}
		});

		// In miles mode the distance field takes decimals and is widened to 100 dp (100 * density
		// + 0.5, truncated, so 200 px at density 2), and the meters field and its label are made
		// invisible.
		if(DataS.unit == 1){
			float scale = getBaseContext().getResources().getDisplayMetrics().density;
			int pixels = (int) (100 * scale + 0.5f);
			editTextDistance.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewGroup.LayoutParams params = editTextDistance.getLayoutParams();
			params.width = pixels;
			editTextDistance.setLayoutParams(params);
			TextView textViewDistanceUnit = (TextView) findViewById(R.id.textViewDistanceUnit);
			textViewDistanceUnit.setText( "miles");		
			TextView textViewDecimalDistanceUnit = (TextView) findViewById(R.id.textViewDecimalDistanceUnit);
			
			textViewDecimalDistanceUnit.setVisibility(View.INVISIBLE);
			editTextDecimalDistance.setVisibility(View.INVISIBLE);
		} else {
			// Metric kilometers are bounded to 0..10, and the meters field to 0..999 in both
			// modes.
			editTextDistance.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "10")});
		}
		editTextDecimalDistance.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "999")});
	}

	/**
	 * A focused view is needed for its window token; with no focus the method does nothing.
	 */
	public void hideKeyboard() {
		final InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		final View v = this.getCurrentFocus();
		if (v == null)
			return;
		inputManager.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Yes deletes the item at position from IntervalActivity.instance and leaves the screen; No
	 * only closes the dialog.
	 */
	private AlertDialog.Builder createDeleteAlertBuilder() {
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					IntervalActivity.instance.deleteItem(position);
					backToPreviousView();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
		
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.intervalDeleteConfirm))
		.setPositiveButton(this.getString(R.string.manuYes), dialogClickListener)
		.setNegativeButton(this.getString(R.string.no), dialogClickListener);
		return builder;
	}
	/**
	 * Hides the keyboard first, then performs the default back action, which finishes this screen.
	 */
	public void backToPreviousView(){
		this.hideKeyboard();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View clickedView) {
		if(clickedView == paceSlow) {
			paceType = 0;
		} else if (clickedView == paceSteady){
			paceType = 1;
		} else if (clickedView == paceFast) {
			paceType = 2;
		} else if (clickedView == typeDistance){
			intervalType = 1;
			distanceItem.setVisibility(View.VISIBLE);
			durationItem.setVisibility(View.GONE);
		} else if (clickedView == typeDuration){
			intervalType = 0;
			distanceItem.setVisibility(View.GONE);
			durationItem.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.interval_item, menu);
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
