/*
 * Runs one background sync: it uploads every workout that DataLayer.getWorkouts(0, 0, true)
 * returns, then asks RunlogCommunicator to synchronize activities. Progress is shown through the
 * static status and started_at fields. RL_SYNC_STARTED and RL_SYNC_FINISHED broadcasts mark the
 * start and end of each run.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

public class SyncAPI {
	/**
	 * Shared by all instances; it is 1 while a sync task is running and goes back to 0 when the
	 * task finishes.
	 */
	static public int status = 0;
	/**
	 * Start time of the latest sync, in milliseconds since the epoch.
	 */
	static public long started_at = 0;
	public Context context;
	
	public SyncAPI(Context context) {
		this.context = context;
	}
	
	void synchronize() {
		// here in background task it will start sending all workouts from db 
		// to server and then start synchronize activities
		SynchronizeActivitiesInBackgroundTask task = new SynchronizeActivitiesInBackgroundTask();
		task.execute();
	}
	
	private class SynchronizeActivitiesInBackgroundTask extends AsyncTask<Void, Void, Integer> {
		
        protected Integer doInBackground(Void... nil) {

        	SyncAPI.started_at = (new Date()).getTime();
        	SyncAPI.status = 1;
        	
        	Intent intent = new Intent();
        	intent.setAction("RL_SYNC_STARTED");
        	context.sendBroadcast(intent);
        	
            DataLayer dataLayer = new DataLayer(context);
            ArrayList<String>auth_data = dataLayer.getAuthenticationData();
            // Requires the stored authentication list to hold the username at index 0 and the
            // password at index 1.
            String username = auth_data.get(0);
            String password = auth_data.get(1);
            RunlogCommunicator communicator = new RunlogCommunicator(username, password);
            
            ArrayList<WorkoutData> workouts = dataLayer.getWorkouts(0, 0, true);
            
            for (int i=0;i<workouts.size();i++) {
            	WorkoutData workout = workouts.get(i);
            	// Each listed workout is loaded again in full by id before it is sent.
            	WorkoutData workout_t = dataLayer.getWorkout(workout.id);
            	WorkoutImportResult workoutSendingRet = communicator.sendWorkout(workout_t);
            	// Only a positive workout_id from the server marks the workout as sent; any other
            	// workout stays unsent and is picked up again by the next sync.
            	if (workoutSendingRet != null &&
            		workoutSendingRet.workout_id != null &&
            		workoutSendingRet.workout_id > 0) {
            		dataLayer.markWorkoutAsSent(workout.id, workoutSendingRet);
            	}
            }
            
            return communicator.synchronizeActivities(context);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer status) {
        	if (status == 1) {
        		
        	}
        	
        	// Sent whatever status synchronizeActivities returned, so listeners always see the run
        	// end.
        	Intent intent = new Intent();
        	intent.setAction("RL_SYNC_FINISHED");
        	SyncAPI.status = 0;
        	context.sendBroadcast(intent);
        }
	}
}
