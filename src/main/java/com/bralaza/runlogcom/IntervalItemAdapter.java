/*
 * Fills list rows for interval steps, reusing recycled rows through a holder stored as the row
 * tag. Each row shows a running number, the step's value, and a pace label with its own text
 * color. The value is formatted as a duration when type is 0 and as a distance otherwise.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IntervalItemAdapter extends ArrayAdapter<IntervalItemData> {
	int layoutResourceId;
	Context context;
	/**
	 * Offset added to the row numbers: startFrom 4 makes position 0 show 5.
	 */
	int startFrom = 0;
	ArrayList<IntervalItemData> items = null;

	public IntervalItemAdapter(Context context, int layoutResourceId,
			ArrayList<IntervalItemData> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = data;
	}

	public IntervalItemAdapter(Context context, int layoutResourceId,
			ArrayList<IntervalItemData> data, int startFrom) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.startFrom = startFrom;
		this.context = context;
		this.items = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		IntervalItemHolder holder = null;

		// A new row is inflated with the activity's inflater and its views are looked up once; a
		// recycled row gets them back from its tag. The context must be an Activity for the cast.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new IntervalItemHolder();
			holder.txtName = (TextView) row.findViewById(R.id.txtName);
			holder.txtPace = (TextView) row.findViewById(R.id.txtPace);
			holder.txtPos = (TextView) row.findViewById(R.id.position);
			row.setTag(holder);
		} else {
			holder = (IntervalItemHolder) row.getTag();
		}

		IntervalItemData item = items.get(position);

		if(item.type == 0){
			holder.txtName.setText(Utils.formatShortDuration(item.value));
		} else {
			holder.txtName.setText(Utils.formatDistance(item.value));
		}
		// Row numbers are 1-based.
		holder.txtPos.setText(String.valueOf(startFrom + position + 1));
		if(item.pace == 0){
			holder.txtPace.setText(context.getString(R.string.iiPaceSlow));
			holder.txtPace.setTextColor(Color.parseColor("#d7c797"));
		} else if (item.pace == 1){
			holder.txtPace.setTextColor(Color.parseColor("#a0a0a0"));
			holder.txtPace.setText(context.getString(R.string.iiPaceSteady));
		} else if (item.pace == 2){
			holder.txtPace.setTextColor(Color.parseColor("#ff8888"));
			holder.txtPace.setText(context.getString(R.string.iiPaceFast));
		}
		
		return row;
	}

	/**
	 * Caches the three text views of one row so rebinding needs no lookups.
	 */
	static class IntervalItemHolder {
		TextView txtName;
		TextView txtPace;
		TextView txtPos;
	}
}
