/*
 * Binds the running-alert settings screen to static fields of DataS: an overall alerts toggle,
 * four per-alert checkboxes and four threshold fields. Every click or edit writes its value
 * straight into DataS and calls DataS.saveAlertSettings, so settings are stored as they change,
 * with no save button. Each control that changes an on/off flag also calls invalidateFields, which
 * recomputes from the current DataS flags which rows are shown and which fields accept input.
 * onCreate must assign all view fields before its final invalidateFields call, since that method
 * dereferences each of them.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class RunningAlertsActivity extends Activity {
    /**
     * The row containers and threshold fields are kept as members so that invalidateFields can
     * reach them from any listener.
     */
    LinearLayout maxHRLayout;
    LinearLayout minHRLayout;
    LinearLayout minSpeedLayout;
    LinearLayout maxSpeedLayout;
    TextView turnedOff;
    EditText maxHRValueET;
    EditText minHRValueET;
    EditText minSpeedValueET;
    EditText maxSpeedValueET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_alerts);

        turnedOff = (TextView) findViewById(R.id.turnedOff);
        maxHRLayout = (LinearLayout) findViewById(R.id.maxHRLayout);
        minHRLayout = (LinearLayout) findViewById(R.id.minHRLayout);
        minSpeedLayout = (LinearLayout) findViewById(R.id.minSpeedLayout);
        maxSpeedLayout = (LinearLayout) findViewById(R.id.maxSpeedLayout);

        final ToggleButton alertsOnB = (ToggleButton) findViewById(R.id.alertsOnB);
        alertsOnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle's new state is read after the click has flipped it; it is then stored
                // and saved, and the rows are redrawn to match.
                DataS.alertsOn = alertsOnB.isChecked();
                DataS.saveAlertSettings(RunningAlertsActivity.this);
                invalidateFields();
            }
        });
        // setChecked does not fire an OnClickListener, so restoring the saved state here and for
        // the checkboxes below triggers no save or redraw.
        alertsOnB.setChecked(DataS.alertsOn);


        final CheckBox maxHROnB = (CheckBox) findViewById(R.id.moreThanHrB);
        maxHROnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataS.maxHRAlertOn = maxHROnB.isChecked();
                DataS.saveAlertSettings(RunningAlertsActivity.this);
                invalidateFields();
            }
        });
        maxHROnB.setChecked(DataS.maxHRAlertOn);


        final CheckBox minHROnB = (CheckBox) findViewById(R.id.lessThanHrB);
        minHROnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataS.minHRAlertOn = minHROnB.isChecked();
                DataS.saveAlertSettings(RunningAlertsActivity.this);
                invalidateFields();
            }
        });
        minHROnB.setChecked(DataS.minHRAlertOn);

        final CheckBox maxSpeedOnB = (CheckBox) findViewById(R.id.moreThanSpeedB);
        maxSpeedOnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DataS.maxSpeedAlertOn = maxSpeedOnB.isChecked();

                DataS.saveAlertSettings(RunningAlertsActivity.this);
                invalidateFields();
            }
        });
        maxSpeedOnB.setChecked(DataS.maxSpeedAlertOn);

        final CheckBox minSpeedOnB = (CheckBox) findViewById(R.id.lessThanSpeedB);
        minSpeedOnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataS.minSpeedAlertOn = minSpeedOnB.isChecked();
                DataS.saveAlertSettings(RunningAlertsActivity.this);
                invalidateFields();
            }
        });
        minSpeedOnB.setChecked(DataS.minSpeedAlertOn);

        this.maxHRValueET = (EditText) findViewById(R.id.maxHRValue);
        // The initial text is set before the watcher is attached, so loading the stored value does
        // not write it back. The three other fields attach their watcher first, so their setText
        // calls run a parse and a save once at start.
        maxHRValueET.setText(String.valueOf(DataS.maxHRAlertValue));
        // The filter is installed after the initial text, so it screens only later edits and not
        // the stored value.
        maxHRValueET.setFilters(new InputFilter[]{new InputFilterMinMax("0", "250")});

        this.maxHRValueET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field's whole current text is read rather than the change arguments, so each
                // keystroke re-parses the full value. An emptied field is stored as 0.
                String value = String.valueOf(maxHRValueET.getText());
                if (value.equals(""))
                    value = "0";
                DataS.maxHRAlertValue = Integer.parseInt(value);
                DataS.saveAlertSettings(RunningAlertsActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.minHRValueET = (EditText) findViewById(R.id.minHRValue);
        this.minHRValueET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = String.valueOf(minHRValueET.getText());
                if (value.equals(""))
                    value = "0";
                try {
                    // A parse failure leaves minHRAlertValue at its previous value, and the save
                    // below still runs with the unchanged settings.
                    DataS.minHRAlertValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
                DataS.saveAlertSettings(RunningAlertsActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is already attached, so this setText runs onTextChanged, which parses the
        // stored value back and saves it once.
        minHRValueET.setText(String.valueOf(DataS.minHRAlertValue));

        Log.e("Speed", String.valueOf(DataS.maxSpeedAlertValue));

        this.maxSpeedValueET = (EditText) findViewById(R.id.maxSpeedValue);
        this.maxSpeedValueET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = String.valueOf(maxSpeedValueET.getText());
                if (value.equals(""))
                    value = "0";
                // parseFloat accepts forms such as "1e3" or "NaN" if the layout's input type
                // allows them; text it rejects, such as a lone ".", keeps the last value.
                try {
                    DataS.maxSpeedAlertValue = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                }
                Log.e("SpeedMAX", String.valueOf(DataS.maxSpeedAlertValue));
                DataS.saveAlertSettings(RunningAlertsActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // As with the heart-rate field, this triggers the watcher: a stored 12.5f is written as
        // "12.5", parsed back to 12.5f and saved.
        maxSpeedValueET.setText(String.valueOf(DataS.maxSpeedAlertValue));


        this.minSpeedValueET = (EditText) findViewById(R.id.minSpeedValue);
        this.minSpeedValueET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = String.valueOf(minSpeedValueET.getText());
                if (value.equals(""))
                    value = "0";
                try {
                    DataS.minSpeedAlertValue = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                }
                Log.e("SpeedMIN", String.valueOf(DataS.minSpeedAlertValue));
                DataS.saveAlertSettings(RunningAlertsActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        minSpeedValueET.setText(String.valueOf(DataS.minSpeedAlertValue));

        invalidateFields();
    }

    /**
     * Shows either the turned-off notice or the four threshold rows, depending on DataS.alertsOn.
     * It then enables each threshold field only when that field's own flag is set; a disabled
     * field stays visible but cannot be edited.
     */
    void invalidateFields() {
        if (DataS.alertsOn) {
            turnedOff.setVisibility(View.GONE);
            maxHRLayout.setVisibility(View.VISIBLE);
            minHRLayout.setVisibility(View.VISIBLE);
            minSpeedLayout.setVisibility(View.VISIBLE);
            maxSpeedLayout.setVisibility(View.VISIBLE);
        } else {
            turnedOff.setVisibility(View.VISIBLE);
            maxHRLayout.setVisibility(View.GONE);
            minHRLayout.setVisibility(View.GONE);
            minSpeedLayout.setVisibility(View.GONE);
            maxSpeedLayout.setVisibility(View.GONE);
        }

        // Enabling ignores alertsOn; when alerts are off the rows are already GONE.
        maxHRValueET.setEnabled(DataS.maxHRAlertOn);
        minHRValueET.setEnabled(DataS.minHRAlertOn);

        maxSpeedValueET.setEnabled(DataS.maxSpeedAlertOn);
        minSpeedValueET.setEnabled(DataS.minSpeedAlertOn);

        // These two calls run after the branch above, so the speed rows end up hidden whatever
        // alertsOn holds, and only the heart-rate rows can appear.
        minSpeedLayout.setVisibility(View.GONE);
        maxSpeedLayout.setVisibility(View.GONE);
    }
}
