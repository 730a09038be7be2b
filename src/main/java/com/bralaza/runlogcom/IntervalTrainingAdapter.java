/*
 * Builds list rows for interval trainings, each showing the name, the total duration and distance,
 * and a radio button marking the chosen training. Each row's radio tag holds the training
 * currently bound to it. That lets the click listeners, created once per row, reach the right item
 * after recycling. Radio clicks go to IntervalsActivity.instance.selectItem and clicks on the row
 * layout go to editTraining, both with the training id.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class IntervalTrainingAdapter extends ArrayAdapter<IntervalTrainingData> {
	int layoutResourceId;
	Context context;
	ArrayList<IntervalTrainingData> trainings = null;
	/**
	 * True hides the radio button on every row.
	 */
	boolean hideSelector = false;
	
	public IntervalTrainingAdapter(Context context, int layoutResourceId,
			ArrayList<IntervalTrainingData> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.trainings = data;
	}
	public IntervalTrainingAdapter(Context context, int layoutResourceId,
			ArrayList<IntervalTrainingData> data, boolean hideSelector) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.trainings = data;
		this.hideSelector = hideSelector;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		IntervalTrainingHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			final IntervalTrainingHolder rowHolder = new IntervalTrainingHolder();
			holder = rowHolder;
			holder.txtName = (TextView) row.findViewById(R.id.txtName);
			holder.summary = (TextView) row.findViewById(R.id.summary);
			holder.layout = (RelativeLayout)row.findViewById(R.id.item);
			holder.radio = (RadioButton) row.findViewById(R.id.radioButton);
			// The listeners read the item from the tag at click time instead of capturing it,
			// because the row may since have been rebound to another position.
			holder.radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntervalTrainingData item = (IntervalTrainingData) rowHolder.radio.getTag();
					IntervalsActivity.instance.selectItem(item.id);
				}
			});
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntervalTrainingData item = (IntervalTrainingData) rowHolder.radio.getTag();
					IntervalsActivity.instance.editTraining(item.id);
				}
			});
			row.setTag(holder);
			// The tag is refreshed on both paths so it always matches the current position.
			holder.radio.setTag(trainings.get(position));
		} else {
			holder = (IntervalTrainingHolder) row.getTag();
			holder.radio.setTag(trainings.get(position));
		}

		IntervalTrainingData training = trainings.get(position);
		
		if (hideSelector == true){
			holder.radio.setVisibility(View.GONE);
		}
		
		// The radio is checked only when a training is activated and this row's id equals the
		// stored chosen id; unchecking it explicitly clears any state left from a recycled row.
		if (DataS.activatedTraining != 0 && training.id == DataS.intervalTraining){
			holder.radio.setChecked(true);
		} else {
			holder.radio.setChecked(false);
		}
		
		holder.txtName.setText(training.name);
		holder.summary.setText(Utils.formatIntervalDurationAndDistance(training.getTotalDuration(), training.getTotalDistance()));
				
		return row;
	}

	static class IntervalTrainingHolder {
		TextView txtName;
		TextView summary;
		RadioButton radio;
		RelativeLayout layout;
	}

}
