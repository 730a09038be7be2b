/*
 * Loads the training by id through DataLayer, or starts a new empty one, and shows its
 * interval_items in the list. addItem, updateItem and deleteItem change that list in memory and
 * refresh the adapter; IntervalItemActivity is started with extras and calls them back through
 * instance. Save inserts or updates the whole training and Delete removes it, and both end in
 * closeActivity.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Edits one interval training: its name and its steps. IntervalItemActivity edits a single step and
 * hands it back through the static instance; nothing is stored until Save.
 */
public class IntervalActivity extends Activity {
	public static IntervalActivity instance;
	IntervalTrainingData training;
	/**
	 * null for a new training, which IntervalsActivity opens with no extras.
	 */
	Long training_id = null;
	DataLayer dataLayer;
	IntervalItemAdapter adapter;
	EditText nameET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interval);
		// Lets IntervalItemActivity reach this screen's addItem, updateItem and deleteItem; it
		// points to the most recently created instance.
		instance = this;
		dataLayer = new DataLayer(getBaseContext());

		Button delete = (Button) findViewById(R.id.buttonDelete);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any extras are taken as an edit; Bundle.getLong returns 0 if "training_id" is
			// missing.
			training_id = extras.getLong("training_id");
			training = dataLayer.getIntervalTraining(training_id);
		} else {
			training = new IntervalTrainingData();
			// A new training has no id yet, so there is nothing to delete.
			delete.setVisibility(View.GONE);
		}

		nameET = (EditText) findViewById(R.id.editTextName);
		nameET.setText(training.name);

		ListView listView = (ListView) findViewById(R.id.itemsList);
		adapter = new IntervalItemAdapter(this, R.layout.activeintervalrow, training.interval_items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IntervalItemData item = training.interval_items.get(position);
				Intent myIntent = new Intent(IntervalActivity.this, IntervalItemActivity.class);
				// The position goes to the editor so it can hand it back to updateItem or
				// deleteItem; for a new step, only "new_item" true is passed.
				myIntent.putExtra("new_item", false);
				myIntent.putExtra("type", item.type);
				myIntent.putExtra("pace", item.pace);
				myIntent.putExtra("position", position);
				myIntent.putExtra("value", item.value);
				startActivity(myIntent);
				overridePendingTransition(0, 0);
			}
		});

		Button add = (Button) findViewById(R.id.buttonAdd);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(IntervalActivity.this, IntervalItemActivity.class);
				myIntent.putExtra("new_item", true);
				startActivity(myIntent);
				overridePendingTransition(0, 0);
			}
		});

		Button save = (Button) findViewById(R.id.buttonSave);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name field is read only here, so edits to it are kept only if Save is
				// pressed.
				training.name = nameET.getText().toString();
				if (training_id == null) {
					// The id returned for the new row is stored so closeActivity can compare it
					// with the active training.
					training_id = dataLayer.addIntervalTraining(training);
				} else {
					dataLayer.updateIntervalTraining(training_id, training);
				}
				closeActivity();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(IntervalActivity.this)
				.setMessage(getString(R.string.deleteit))
				.setPositiveButton(getString(R.string.manuYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dataLayer.deleteIntervalTraining(training_id);
						closeActivity();
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
			}
		});
	}

	void addItem(IntervalItemData item) {
		training.interval_items.add(item);
		adapter.notifyDataSetChanged();
	}

	void updateItem(IntervalItemData item, int position) {
		training.interval_items.set(position, item);
		adapter.notifyDataSetChanged();
	}

	void deleteItem(int position) {
		training.interval_items.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * IntervalsActivity has no onResume, so its list is reloaded here; the active training is read
	 * again for the workout screen and the dashboard.
	 */
	private void closeActivity() {
		IntervalsActivity.instance.load();
		// training_id is unboxed to compare with the long DataS.intervalTraining; after Save on a
		// new training it has just been assigned.
		if (training_id == DataS.intervalTraining) {
			DataS.intervalTrainingData = dataLayer.getIntervalTraining(training_id);
			DashboardActivity.instance.refreshWorkoutIcon();
		}
		finish();
	}
}
