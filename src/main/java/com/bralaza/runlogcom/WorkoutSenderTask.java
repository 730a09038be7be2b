/*
 * Uploads workouts in the background through RunlogCommunicator, using credentials from DataLayer,
 * while a non-cancelable progress dialog is shown. onPostExecute reads the returned workout_id.
 * Null shows an error, a positive id marks the workout sent locally and refreshes or closes the
 * calling screen, and any other value shows a password error. Which screen called is told apart by
 * which of addDetailsActivity and manualWorkoutActivity is non-null, and an alert's OK button
 * closes that screen.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

public class WorkoutSenderTask extends AsyncTask<WorkoutData, Void,  WorkoutImportResult> {
    private ProgressDialog progDialog = null;
    private Context context;
    private Activity activity = null;
    private AddDetailsActivity addDetailsActivity = null;
    private ManualWorkoutActivity manualWorkoutActivity = null;
    private String calling_from;
    /**
     * Set on the background thread to the last workout sent and read in onPostExecute, so only
     * that workout is marked sent.
     */
    private WorkoutData workout = null;

    /**
     * activity must not be null, since its base context is read here.
     */
    public WorkoutSenderTask(Activity activity, AddDetailsActivity addDetailsActivity, ManualWorkoutActivity manualWorkoutActivity) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        this.addDetailsActivity = addDetailsActivity;
        this.manualWorkoutActivity = manualWorkoutActivity;
    }

    @Override
    protected WorkoutImportResult doInBackground(WorkoutData... workouts) {
        WorkoutImportResult response;
        DataLayer dataLayer = new DataLayer(this.context);
        // The default result has workout_id 0; a send that throws leaves a null id, which is
        // reported as a connection error.
        response = new WorkoutImportResult(0l, null, 0);

        // Each workout is sent in turn, but each response overwrites the last, so only the final
        // one reaches onPostExecute. With no workouts, the default id 0 is returned and reported
        // as a password error.
        for (WorkoutData w : workouts) {
            workout = w;

            // The first two entries are passed to the communicator; this call sits outside the
            // try, so a shorter list throws out of the task.
            ArrayList<String> authData = dataLayer.getAuthenticationData();

            RunlogCommunicator r = new RunlogCommunicator(authData.get(0), authData.get(1));

            try {
                response = r.sendWorkout(w);
            } catch (Exception e) {
                e.printStackTrace();
                response = new WorkoutImportResult(null, null, 0);
            }
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.progDialog = new ProgressDialog(this.activity);
        // The user cannot dismiss the dialog while the upload runs; it is closed at the end of
        // onPostExecute.
        this.progDialog.setCancelable(false);
        progDialog.setMessage(this.context.getApplicationContext().getResources().getString(R.string.workoutsSending));

        progDialog.show();
    }

    @Override
    protected void onPostExecute(WorkoutImportResult result) {
        Long external_id = result.workout_id;
        String alert_message = null;

        if (external_id == null) {
            // Without a calling detail screen a connection error is shown; from either detail
            // screen a sending error is shown.
            if (addDetailsActivity==null && manualWorkoutActivity==null) {
               alert_message = this.context.getApplicationContext().getResources().getString(R.string.workoutsConnectionError);
            } else if (addDetailsActivity != null) {
                alert_message = this.context.getApplicationContext().getResources().getString(R.string.workoutsSendingError);
            } else {
                alert_message = this.context.getApplicationContext().getResources().getString(R.string.workoutsSendingError);
            }
        } else if (external_id > 0) {
            if (activity != null) {
                DataLayer dataLayer = new DataLayer(this.activity.getBaseContext());
                // The local workout id is paired with the server result so the row records its
                // external id.
                dataLayer.markWorkoutAsSent(workout.id, result);

                if (addDetailsActivity==null && manualWorkoutActivity==null) {
                    // update workouts list view (icon)
                    if (WorkoutsActivity.instance != null) {
                        WorkoutsActivity.instance.load();
                        // This is reached only when WorkoutsActivity.instance is set, and it assumes
                        // WorkoutDetailsActivity.instance is also set.
                        WorkoutDetailsActivity.instance.reloadView();
                    }

                    alert_message = this.context.getApplicationContext().getResources().getString(R.string.workoutsUploaded);
                } else {
                    // If both screens were given, only the manual one is closed; with
                    // manualWorkoutActivity null, addDetailsActivity is closed.
                    if (manualWorkoutActivity==null) { addDetailsActivity.closeActivity(); }

                    if (manualWorkoutActivity != null) { manualWorkoutActivity.closeActivity(); }
                }
            }
        } else {
            // Reached for an id of 0 or less, including the default 0.
            alert_message = this.context.getApplicationContext().getResources().getString(R.string.authPasswordError);
        }

        if (alert_message != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
            alertDialogBuilder.setMessage(alert_message).setCancelable(false).setPositiveButton(
                    "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK closes the calling screen if there is one; otherwise the alert
                            // just goes away.
                            if (manualWorkoutActivity != null) {
                                manualWorkoutActivity.closeActivity();
                            } else if (addDetailsActivity != null) {
                                addDetailsActivity.closeActivity();
                            }
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // Any exception thrown by dismiss is ignored.
        try {
            this.progDialog.dismiss();
        } catch (Exception e) { }
    }
}
