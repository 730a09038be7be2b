/*
 * Lists the stored equipment items as tappable rows. The form is opened empty from the create
 * button, or with a "shoes_id" extra when a row is tapped. The list is rebuilt in onStart, so
 * returning from the form shows any item it saved or deleted. onDestroy clears the static current
 * field only when it still points at the instance being destroyed, so destroying an older instance
 * does not unset a newer one.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ShoesActivity extends Activity {

    /**
     * This holds a static reference to the last created instance, until it is destroyed.
     */
    static ShoesActivity current;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoes);

        current = this;

        Button close = (Button)findViewById(R.id.buttonClose);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        Button create = (Button)findViewById(R.id.buttonCreate);
        create.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ShoesActivity.this, ShoesFormActivity.class);
                startActivity(myIntent);
                // Passing 0 for both animations opens the form with no transition; row taps do the
                // same.
                overridePendingTransition(0, 0);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        load();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    public void load() {
        DataLayer dataLayer = new DataLayer(getBaseContext());
        // Passing false includes hidden items; their rows are greyed out below.
        final ArrayList<EquipmentData> ed = dataLayer.getEquipment(false, null);

        LinearLayout layout = (LinearLayout) findViewById(R.id.shoes);
        // Clearing first keeps repeated onStart calls from stacking duplicate rows.
        layout.removeAllViews();

        String[] types = DataS.getEquipmentTypeNames(this);

        for (int i = 0; i < ed.size(); i++) {

            // eq is final so that each row's click listener captures its own item's id.
            final EquipmentData eq = ed.get(i);

            TextView tv = new TextView(this);
            tv.setTextSize(20f);
            tv.setText(eq.name);
            tv.setTextColor(Color.parseColor("#ffffff"));

            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setPadding(10, 10, 10, 10);
            ll.setOrientation(LinearLayout.VERTICAL);

            TextView typeView = new TextView(this);
            // eq.type is used as an index into the type names, so it must lie between 0 and
            // types.length - 1.
            typeView.setText(types[eq.type]);

            TextView distanceView = new TextView(this);
            // The total passes through its string form and back to float, so whatever
            // getEquipmentTotals returns must print as a parseable number.
            distanceView.setText(Utils.formatDistance(Float.parseFloat(String.valueOf(dataLayer.getEquipmentTotals(eq.id)))));

            TextView rangeView = new TextView(this);
            rangeView.setText(dataLayer.getEquipmentTimeRange(eq.id));

            // hidden is an int flag; only the value 1 greys out the row's four text views.
            if (eq.hidden == 1) {
                tv.setTextColor(Color.parseColor("#606060"));
                typeView.setTextColor(Color.parseColor("#606060"));
                distanceView.setTextColor(Color.parseColor("#606060"));
                rangeView.setTextColor(Color.parseColor("#606060"));
            }

            rowLayoutParams.setMargins(0, 5, 0, 5);
            ll.setLayoutParams(rowLayoutParams);

            ll.setBackgroundColor(Color.parseColor("#091929"));
            ll.addView(tv);
            ll.addView(typeView);
            ll.addView(distanceView);
            ll.addView(rangeView);

            layout.addView(ll);

            ll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent myIntent = new Intent(ShoesActivity.this, ShoesFormActivity.class);
                    myIntent.putExtra("shoes_id", eq.id);
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }


        public void closeActivity() {
        // Runs Activity's default back handling, which finishes this screen.
        super.onBackPressed();
    }
}
