/*
 * Fills each row of the given layout with a PreferencesData item, putting its key in the R.id.key
 * view and its value in R.id.value. New rows are inflated and given a holder in their tag; reused
 * rows take the holder from the tag, so findViewById runs only for new rows.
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

/**
 * Lists the settings rows: the label and the current option of each.
 */
public class PreferencesAdapter extends ArrayAdapter<PreferencesData> {

    Context context;
    int layoutResourceId;
    /**
     * The same list given to the superclass; getView reads items from it by position.
     */
    ArrayList<PreferencesData> preferences = null;

    public PreferencesAdapter(Context context, int layoutResourceId, ArrayList<PreferencesData> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.preferences = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PreferencesHolder holder = null;

        if(row == null)
        {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // attachToRoot is false because the ListView adds the row itself; parent only supplies
            // the layout parameters.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PreferencesHolder();
            holder.txtKey = (TextView)row.findViewById(R.id.key);
            holder.txtValue = (TextView)row.findViewById(R.id.value);

            row.setTag(holder);
        }
        else
        {
            // Every row created above gets a holder in its tag, so a reused row always carries
            // one.
            holder = (PreferencesHolder)row.getTag();
        }

        PreferencesData preference = preferences.get(position);
        holder.txtKey.setText(preference.key);
        holder.txtValue.setText(preference.value);

        return row;
    }

    static class PreferencesHolder
    {
        TextView txtKey;
        TextView txtValue;
    }
}
