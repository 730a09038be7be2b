/*
 * Creates a new equipment item or edits an existing one, chosen by the "shoes_id" extra: 0 or
 * absent means a new item. Saving and deleting first go to the server through RunlogCommunicator
 * in an AsyncTask. Only a returned status of 1 updates the local DataLayer and closes the form; 0
 * shows a password error and any other value shows a communication error. The fields name, hidden,
 * type_id and shoes_id are shared: onPreExecute fills them on the UI thread, doInBackground reads
 * them, and onPostExecute stores the id the server returns.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ShoesFormActivity extends Activity {

    EditText shoes;
    CheckBox chkHidden;
    DataLayer dataLayer;
    /**
     * Both stay null when the stored username is empty, and the tasks then pass nulls to
     * RunlogCommunicator.
     */
    String username, password;

    ShoesFormActivity activity;
    Long shoes_id = 0L;
    Integer hidden = 0;
    String name = "";
    int type_id = 0;

    private ProgressDialog progDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoes_form);

        chkHidden = (CheckBox) findViewById(R.id.chkHidden);

        // Before API 17 the checkbox gets explicit left padding of 40 dp, converted by screen
        // density, plus 5 px; a density of 2.0 gives 85 px.
        if (Build.VERSION.SDK_INT < 17) {
            final float wscale = this.getResources().getDisplayMetrics().density;
            chkHidden.setPadding((int) (40.0f * wscale + 5.0f), 0, 0, 0);
        }

        shoes = (EditText) findViewById(R.id.brand);
        activity = this;
        dataLayer = new DataLayer(getBaseContext());
        ArrayList<String> authData = dataLayer.getAuthenticationData();
        // An empty first entry means no login is stored.
        if (!authData.get(0).equals("")) {
            username = authData.get(0);
            password = authData.get(1);
        }

        shoes_id = 0L;
        // getExtras returns null when the intent carries no extras, and the resulting
        // NullPointerException is swallowed, leaving shoes_id at 0. A missing key also yields 0
        // from getLong.
        try {
            shoes_id = getIntent().getExtras().getLong("shoes_id");
        } catch (Exception e) {
        }

        Button deleteButton = (Button) findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = createDeleteAlertBuilder();
                builder.show();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Edit mode loads the stored name, hidden flag and type and hides Cancel. New mode hides
        // the hidden checkbox and Delete instead.
        if (shoes_id > 0) {
            EquipmentData eq = dataLayer.getEquipmentById(shoes_id);
            shoes.setText(eq.name);

            if (eq.hidden == 1) {
                chkHidden.setChecked(true);
            } else {
                chkHidden.setChecked(false);
            }
            cancelButton.setVisibility(View.GONE);
            // type_id must be set before typeName is filled below, because that line indexes types
            // with it.
            type_id = eq.type;
        } else {
            chkHidden.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                SaveEquipmentTask task = new SaveEquipmentTask();
                task.execute();

            }
        });


        final String[] types = DataS.getEquipmentTypeNames(this);

        final TextView typeName = (TextView) findViewById(R.id.typeName);
        typeName.setText(types[type_id]);

        Button changeTypeButton = (Button) findViewById(R.id.buttonChange);
        changeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(ShoesFormActivity.this);
                ab.setTitle(getString(R.string.select));
                ab.setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in types, so type_id stays a valid index
                        // into that array.
                        type_id = which;
                        typeName.setText(types[type_id]);
                    }
                });
                ab.show();
            }
        });
    }

    private AlertDialog.Builder createDeleteAlertBuilder() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the Yes button starts the delete; No just lets the dialog close.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DeleteEquipmentTask task = new DeleteEquipmentTask();
                        task.execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.deleteit)).setPositiveButton(getString(R.string.manuYes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        return builder;
    }



    /**
     * Finishes back to the ShoesActivity below, whose list reloads through its onStart.
     */
    public void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard whenever the form leaves the foreground, including when it
        // closes after a save or delete.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(shoes.getWindowToken(), 0);

        super.onPause();
    }

    private class DeleteEquipmentTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            RunlogCommunicator r = new RunlogCommunicator(username, password);
            // The returned status takes the same 1, 0 or other meanings that onPostExecute maps to
            // close, password error or communication error.
            return r.deleteShoes(shoes_id);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks the form until onPostExecute dismisses
            // it.
            progDialog = new ProgressDialog(activity);
            progDialog.setCancelable(false);
            progDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.authAuthentication));
            progDialog.show();

        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == 1) {
                // The local record is removed only after the server has confirmed the delete.
                dataLayer.deleteEquipment(shoes_id);
                closeActivity();
            } else if (status == 0) {
                Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authPasswordError));
            } else {
                Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authCommunicationError));
            }
            progDialog.dismiss();
        }
    }




    private class SaveEquipmentTask extends AsyncTask<Void, Void, ArrayList<Long>> {

        @Override
        protected ArrayList<Long> doInBackground(Void... params) {
            RunlogCommunicator r = new RunlogCommunicator(username, password);
            return r.saveShoes(shoes_id, name, hidden, type_id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The form values are read here, on the UI thread, and reach doInBackground through
            // the shared fields.
            name = shoes.getText().toString();

            if (name.length() == 0) {
                name = getString(R.string.manuShoes);
            }

            // hidden is reset on every save. A new item is always sent as not hidden, since its
            // checkbox is gone; an existing item is hidden only when the box is ticked.
            hidden = 0;
            if (shoes_id > 0) {
                if (chkHidden.isChecked()) {
                    hidden = 1;
                }
            }

            progDialog = new ProgressDialog(activity);
            progDialog.setCancelable(false);
            progDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.authAuthentication));
            progDialog.show();

        }

        @Override
        protected void onPostExecute(ArrayList<Long> result) {
            // result.get(0) holds the status and, on success, result.get(1) holds the item id from
            // the server. That id replaces 0 for a new item, so the local record is stored under
            // the server's id.
            long status = result.get(0);
            if (status == 1) {
                shoes_id = result.get(1);
                dataLayer.addOrUpdateEquipment(shoes_id, type_id, name, "", hidden);
                closeActivity();

            } else if (status == 0) {
                Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authPasswordError));
            } else {
                Utils.showAlert(activity, activity.getApplicationContext().getResources().getString(R.string.authCommunicationError));
            }
            progDialog.dismiss();
        }
    }
}
