/*
 * Binds a list of WorkoutLapData to rows showing each lap's number, duration and distance. The
 * row's views are cached in a holder stored in the row tag, so recycled rows skip the lookups.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkoutLapAdapter extends ArrayAdapter<WorkoutLapData> {

    Context context;
    int layoutResourceId;
    ArrayList<WorkoutLapData> laps = null;

    public WorkoutLapAdapter(Context context, int layoutResourceId, ArrayList<WorkoutLapData> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.laps = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LapHolder holder = null;

        if(row == null)
        {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new LapHolder();
            holder.txtDuration = (TextView)row.findViewById(R.id.txtDuration);
            holder.txtDistance = (TextView)row.findViewById(R.id.txtDistance);
            holder.txtPos = (TextView)row.findViewById(R.id.position);

            row.setTag(holder);
        }
        else
        {
            holder = (LapHolder)row.getTag();
        }

        WorkoutLapData lap = laps.get(position);
        // Positions start at 0, so the first lap is shown as "1".
        holder.txtPos.setText(String.valueOf(position + 1));
        holder.txtDuration.setText(Utils.formatDuration(lap.duration));
        holder.txtDistance.setText(Utils.formatDistance(lap.distance));

        return row;
    }

    static class LapHolder
    {
        TextView txtDuration;
        TextView txtPos;
        TextView txtDistance;
    }
}
