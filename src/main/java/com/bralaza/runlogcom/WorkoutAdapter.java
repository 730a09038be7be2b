/*
 * Binds a list of WorkoutData to list rows, using a holder cached in each row's tag so recycled
 * rows skip the findViewById calls. Each row shows the day of month, the duration as its title,
 * and the distance with average speed when a distance is set. It also shows a sport icon, or a
 * race icon for event workouts, and an upload icon that is visible only for workouts not yet
 * uploaded.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WorkoutAdapter extends ArrayAdapter<WorkoutData> {

    Context context;
    int layoutResourceId;
    /**
     * The same list given to the superclass, indexed directly by position in getView.
     */
    ArrayList<WorkoutData> workouts = null;

    public WorkoutAdapter(Context context, int layoutResourceId, ArrayList<WorkoutData> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.workouts = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WorkoutHolder holder = null;

        // A row is inflated only when there is no recycled view; otherwise the holder stored in
        // its tag is reused.
        if(row == null)
        {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WorkoutHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
            holder.imgStatus = (ImageView)row.findViewById(R.id.imgStatus);

            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtDay = (TextView)row.findViewById(R.id.txtDay);
            holder.txtDetails = (TextView)row.findViewById(R.id.txtDetails);
            holder.txtDistance = (TextView)row.findViewById(R.id.txtDistance);

            row.setTag(holder);
        }
        else
        {
            holder = (WorkoutHolder)row.getTag();
        }

        WorkoutData workout = workouts.get(position);
        // datetime holds epoch seconds as a decimal string, so "86400" becomes 86,400,000 ms. Text
        // that is not a number throws NumberFormatException. The day is then formatted in the
        // device's default time zone.
        Long dateValue = Long.parseLong(workout.datetime) * 1000;
        Date date = new Date(dateValue);
        String dateString = new SimpleDateFormat("dd", Locale.ENGLISH).format(date);
        holder.txtDay.setText(dateString);

        String details = "";
        holder.txtTitle.setText(Utils.formatDuration(workout.duration));

        // With a distance of 0 or less, the distance text is blanked and details stay empty, so no
        // speed is computed from a zero distance.
        if (workout.distance > 0) {
            holder.txtDistance.setText(Utils.formatDistance(workout.distance));

            details += Utils.formatVelocity(Utils.getAvarageSpeed(workout.distance, workout.duration), context);
        } else {
            holder.txtDistance.setText("");
        }

        holder.txtDetails.setText(details);

        // The drawable name is built from the type, so type 3 looks up "sport_3"; getIdentifier
        // returns 0 when no such drawable exists.
        int sport_resource_id = getContext().getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + String.valueOf(workout.type), null, null);

        // A positive event_id replaces the sport icon with the race drawable.
        if(workout.event_id > 0) {
            sport_resource_id = getContext().getResources().getIdentifier("com.bralaza.runlogcom:drawable/race", null, null);
        }

        holder.imgIcon.setImageResource(sport_resource_id);

        // external_id null or 0 means the workout has not been uploaded, so the red icon is shown.
        if (workout.external_id == null || workout.external_id == 0) {
            holder.imgStatus.setImageResource(R.drawable.redup);
            holder.imgStatus.setVisibility(View.VISIBLE);
        }  else {
            // Uploaded rows get the green icon but are set INVISIBLE, so only the red icon is ever
            // seen, while the space for it is kept in the layout.
            holder.imgStatus.setImageResource(R.drawable.greenup);
            holder.imgStatus.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    static class WorkoutHolder
    {
        ImageView imgIcon;
        ImageView imgStatus;

        TextView txtTitle;
        TextView txtDistance;
        TextView txtDay;
        TextView txtDetails;
    }
}
