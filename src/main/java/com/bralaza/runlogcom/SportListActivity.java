/*
 * Shows the sports as a list with each sport's icon and, on a tap, makes the picked sport the
 * stored sport of the next workout, then closes. The row position is the link between the shown
 * name and the sport id: both come from DataS by position, so the two lists must stay in the same
 * order.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The watch's sport list, opened by the sport button: a pick becomes the sport of the next
 * workout.
 */
public class SportListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_list);
        ListView list = (ListView) findViewById(R.id.sportList);
        // Names and ids are fetched separately, so row n shows name n and gets the icon of the id
        // at position n.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DataS.getSportNames(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The stock row is a TextView, so the parent's view is reused and only the left
                // drawable is added.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(sportIcon(DataS.getSportIdByPosition(position)), 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataS.wType = DataS.getSportIdByPosition(position);
                // Saved at once so the choice survives the app closing before a workout starts.
                DataS.saveToStorage(SportListActivity.this);
                // MainActivity's static button must already exist, since this screen is opened
                // from it.
                MainActivity.sportButtonView.setImageResource(sportIcon(DataS.wType));
                finish();
            }
        });
    }

    int sportIcon(int sportId) {
        // Looks the drawable up by name, so sport 3 needs a drawable named "sport_3"; with none,
        // the id is 0 and the row shows no icon.
        return getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + String.valueOf(sportId), null, null);
    }
}
