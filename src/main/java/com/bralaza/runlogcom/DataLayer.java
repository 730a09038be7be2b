/*
 * Stores and reads a fitness log in SQLite: workouts with their laps and events, equipment,
 * interval trainings, plans and free plan entries, friends and invitations, comment notices, a
 * key/value settings table and one stored login. Each method that touches the database gets its
 * own handle from the helper and closes it before returning, mostly in a finally block. When one
 * method calls another here (assignEvent, getWorkout, getEventWorkoutIds, the delete helpers), the
 * callee gets a separate handle. Session state moves through the static fields of DataS:
 * loadRunningActivity fills them from settings keys, and addActivity(Context) writes them into a
 * workouts row with its laps. Dates are stored as text and filtered by string comparison against
 * SimpleDateFormat output, mostly in GMT, and strftime('%s') reads them back as epoch seconds.
 */
package com.bralaza.runlogcom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bralaza.runlogcom.transferobjects.CommentNoticeData;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLayer {

    /**
     * Source of every SQLiteDatabase handle used here; each method asks it for a readable or
     * writable handle and closes that handle itself.
     */
    private DbHelper _dbHelper;

    /**
     * The instance holds no state besides the helper built from this Context.
     */
    public DataLayer(Context context){
        this._dbHelper = new DbHelper(context);
    }

    /**
     * Rebuilds DataS.laps and the current-lap counters from settings keys. wLapsSize gives the lap
     * count n, and lap i is read from keys ending in _i, e.g. wLapDuration_0 through
     * wLapDuration_{n-1}. Missing counters, calories and heart-rate keys fall back to 0. Duration
     * and distance are parsed directly, so those keys must hold numbers for every i below n.
     */
    public void loadRunningActivityLaps(){
        String wLapsSize = getSettingsValue("wLapsSize");
        if (wLapsSize.equals(""))
            wLapsSize = "0";
        int lapsCnt = Integer.parseInt(wLapsSize);

        // A fresh list replaces whatever laps DataS held, so restored laps never mix with laps
        // from an earlier session.
        DataS.laps = new ArrayList<WorkoutLapData>();

        // Example: wLapsSize "3" reads indexes 0, 1 and 2; an empty or absent wLapsSize gives 0
        // laps and leaves DataS.laps empty.
        for (int i=0; i < lapsCnt; i++){
            String cal = getSettingsValue("wLapCalories_" + String.valueOf(i));
            if (cal.equals(""))
                cal = "0";
            String hr_max = getSettingsValue("wLapHRMax_" + String.valueOf(i));
            if (hr_max.equals(""))
                hr_max = "0";
            String hr_avg = getSettingsValue("wLapHRAvg_" + String.valueOf(i));
            if (hr_avg.equals(""))
                hr_avg = "0";

            // Argument order follows the WorkoutLapData constructor as used throughout this class:
            // duration, distance, calories, average HR, maximum HR.
            WorkoutLapData wl = new WorkoutLapData(Long.parseLong(getSettingsValue("wLapDuration_" + String.valueOf(i))),
                    Float.parseFloat(getSettingsValue("wLapDistance_" + String.valueOf(i))),
                    Integer.parseInt(cal),
                    Integer.parseInt(hr_avg),
                    Integer.parseInt(hr_max)
                    );
            DataS.laps.add(wl);
        }

        // The lap in progress is restored after the completed laps; each of these four keys reads
        // as 0 when it was never saved.
        String currentInterval = getSettingsValue("currentInterval");
        if (currentInterval.equals("")) currentInterval = "0";
        DataS.currentInterval = Integer.parseInt(currentInterval);

        String lastLapDuration = getSettingsValue("lastLapDuration");
        if (lastLapDuration.equals("")) lastLapDuration = "0";
        DataS.lastLapDuration = Long.parseLong(lastLapDuration);

        String lastLapDistance = getSettingsValue("lastLapDistance");
        if (lastLapDistance.equals("")) lastLapDistance = "0";
        DataS.lastLapDistance = Float.parseFloat(lastLapDistance);

        String lastLapCalories = getSettingsValue("lastLapCalories");
        if (lastLapCalories.equals("")) lastLapCalories = "0";
        DataS.lastLapCalories = Float.parseFloat(lastLapCalories);


    }

    /**
     * Restores a running session's totals, laps, timing and state from the settings table into
     * DataS. Every key missing from settings reads as "" and is turned into "0" before parsing, so
     * an empty settings table yields a zeroed session.
     */
    public void loadRunningActivity(){
        String wDistance = getSettingsValue("wDistance");
        if (wDistance.equals("")) wDistance = "0";
        DataS.wDistance = Float.parseFloat(wDistance);
        String lastCaloriesDistance = getSettingsValue("lastCaloriesDistance");
        if (lastCaloriesDistance.equals("")) lastCaloriesDistance = "0";
        DataS.lastCaloriesDistance = Float.parseFloat(lastCaloriesDistance);
        String lastCaloriesDuration = getSettingsValue("lastCaloriesDuration");
        if (lastCaloriesDuration.equals("")) lastCaloriesDuration = "0";
        DataS.lastCaloriesDuration = Long.parseLong(lastCaloriesDuration);
        String wCalories = getSettingsValue("wCalories");
        if (wCalories.equals("")) wCalories = "0";
        DataS.wCalories = Float.parseFloat(wCalories);

        // Delegates the lap list and current-lap counters to loadRunningActivityLaps, which
        // replaces DataS.laps.
        loadRunningActivityLaps();

        // Velocity has no settings key and always restarts at 0.
        DataS.wVelocity = 0f;


        // Start time, manual pause and auto-pause values are read as longs; addActivity(Context)
        // later adds the two *Milis values together to get pause_duration.
        String wStartTime = getSettingsValue("wStartTime");
        if (wStartTime.equals("")) wStartTime = "0";
        DataS.wStartTime = Long.parseLong(wStartTime);

        String wPauseTime = getSettingsValue("wPauseTime");
        if (wPauseTime.equals("")) wPauseTime = "0";
        DataS.wPauseTime = Long.parseLong(wPauseTime);

        String wPauseMilis = getSettingsValue("wPauseMilis");
        if (wPauseMilis.equals("")) wPauseMilis = "0";
        DataS.wPauseMilis = Long.parseLong(wPauseMilis);

        String wAutoPauseTime = getSettingsValue("wAutoPauseTime");
        if (wAutoPauseTime.equals("")) wAutoPauseTime = "0";
        DataS.wAutoPauseTime = Long.parseLong(wAutoPauseTime);

        String wAutoPauseMilis = getSettingsValue("wAutoPauseMilis");
        if (wAutoPauseMilis.equals("")) wAutoPauseMilis = "0";
        DataS.wAutoPauseMilis = Long.parseLong(wAutoPauseMilis);

        String autoPause = getSettingsValue("autoPause");
        if (autoPause.equals("")) autoPause = "0";
        DataS.autoPause = Integer.parseInt(autoPause);

        String wState = getSettingsValue("wState");
        if (wState.equals("")) wState = "0";
        DataS.wState = Integer.parseInt(wState);

        String wStarted = getSettingsValue("wStarted");
        if (wStarted.equals("")) wStarted = "0";
        // Only wStarted is parsed inside a try. A non-integer value leaves DataS.wStarted
        // unchanged instead of throwing, whereas a bad value in any earlier key throws
        // NumberFormatException.
        try {
            DataS.wStarted = Integer.parseInt(wStarted);
        }
        catch (Exception e){}


    }

    /**
     * Puts the separator only between neighbours: ["3", "7", "9"] with "," gives "3,7,9", a single
     * element gives itself, and an empty list gives "".
     */
    public static String concatStringsWSep(List<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(String s: strings) {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Deletes every equipment row whose id is absent from the list, turning the ids into a
     * comma-separated SQL IN list. Example: ids 4 and 9 produce the clause id not in (4,9). An
     * empty list produces not in (), which SQLite treats as true for every row, so all equipment
     * is removed.
     */
    public void deleteEquipmentOtherThan(ArrayList<Long> ids){
        ArrayList<String> sIds = new ArrayList<String>();
        for (Long id: ids){
            sIds.add(String.valueOf(id));
        }
        String jIds = concatStringsWSep(sIds, ",");

        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("equipment", "id not in ("+ jIds + ")", null);

        }
        finally {
            if (db != null)
                db.close();
        }

    }


    /**
     * Upserts one equipment row keyed by eId. A read-only query first checks whether the id
     * exists, then a separate writable handle inserts or updates. If the existence query throws,
     * the exception is swallowed and not_found stays true, so the method attempts an insert.
     */
    public void addOrUpdateEquipment(Long eId, int eType, String eName, String last_used, Integer hidden){

            boolean not_found = true;
            SQLiteDatabase db = this._dbHelper.getReadableDatabase();
            try {
                Cursor c = db.rawQuery("select id, type, name, strftime(\"%s\",\"last_used\") as lu from equipment where id = " + eId, null);
                not_found = c.getCount() > 0 ? false : true;
                c.close();
            }
            catch (Exception e){
            }
            finally {

                if (db!= null)
                    db.close();
            }



        // The write handle is opened only after the read handle above has been closed.
        SQLiteDatabase db2 = this._dbHelper.getWritableDatabase();
        if (not_found){
            try{
                ContentValues values = new ContentValues();
                values.put("id", eId);
                values.put("name", eName);
                values.put("type", eType);
                // last_used is written only when it is a non-empty string; otherwise the column is
                // not set on insert.
                if (last_used != null && !last_used.equals("")) {
                    values.put("last_used", last_used);
                }
                values.put("hidden", hidden);
                db2.insert("equipment", "", values);
            }
            finally {
                if (db2 != null)
                    db2.close();
            }
        }
        else{
            try {
                ContentValues args = new ContentValues();
                args.put("name", eName);
                args.put("type", eType);

                // hidden is always written, so a null Integer stores NULL in the column.
                args.put("hidden", hidden);

                // With an empty or null last_used the update leaves the stored last_used value as
                // it was.
                if (last_used != null && !last_used.equals("")) {
                    args.put("last_used", last_used);
                }

                // The update matches by id only; name, type and hidden replace the stored values.
                db2.update("equipment", args, "id=" + eId, null);
            }
            finally {
                if (db2 != null)
                    db2.close();
            }
        }
    }

    /**
     * Inserts one comment notice and returns the new row id, which SQLiteDatabase.insert makes -1
     * on failure. noticeType "my_workout" stores content_type 0 and "other_workout" stores 1. Any
     * other string leaves content_type unset, and getNotifications lists only rows with
     * content_type 0 or 1. A null noticeType throws at equals.
     */
    public long addNotice(String noticeType, long workout_id, String username, int count, String datetime) {
        long notice_id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues v = new ContentValues();
            v.put("username", username);
            v.put("count", count);
            v.put("added_at", datetime);
            if (noticeType.equals("my_workout"))
                v.put("content_type", 0);
            else if (noticeType.equals("other_workout"))
                v.put("content_type", 1);
            v.put("object_id", workout_id);

            notice_id = db.insert("comment_notices", "", v);
        }
        finally {
            if (db != null)
                db.close();
        }
        return notice_id;
    }

    /**
     * Adds a single lap row to an existing workout and returns its row id. Heart-rate columns are
     * not written here, unlike the lap inserts in addActivity(Context) and addExternalActivity.
     */
    public long addLap(long workout_id, long duration, long distance, int calories){
        long lap_id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues v = new ContentValues();
            v.put("duration", duration);
            v.put("distance", distance);
            v.put("calories", calories);
            v.put("workout_id", workout_id);

            lap_id = db.insert("workout_laps", "", v);
        }
        finally {
            if (db != null)
                db.close();
        }
        return lap_id;
    }

    /**
     * Inserts a workout with only duration, distance and type, then copies every lap in DataS.laps
     * under the new id, without lap heart-rate values. All inserts share one handle with no
     * transaction, so a failure midway leaves the rows already inserted.
     */
    public long addActivity(Long duration, Float distance, int type){
        long id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("duration", duration);
            values.put("distance", distance);
            values.put("type", type);
            id = db.insert("workouts", "", values);

            for (int i = 0; i < DataS.laps.size(); i++) {
                WorkoutLapData lap = DataS.laps.get(i);
                ContentValues v = new ContentValues();
                v.put("duration", lap.duration);
                v.put("distance", lap.distance);
                v.put("calories", lap.calories);
                v.put("workout_id", id);

                db.insert("workout_laps", "", v);

            }
        }
        finally {
            if (db != null)
                db.close();
        }
        return id;
    }

    /**
     * Converts an epoch-millisecond start time to the "yyyy-MM-dd HH:mm:ss" text the datetime
     * column holds, in GMT. It stores the result as a manual activity with no shoes, zero
     * calories, an empty description and zero heart rates. Example: a startTime of 90,000 ms is
     * 00:01:30 GMT, so the string ends in " 00:01:30".
     */
    public long addActivity(long startTime, long duration, float distance, int type){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return addManualActivity(type, formatter.format(new Date(startTime)), duration, distance, 0, 0, "");
    }

    /**
     * Saves the session held in DataS as a new workout with its laps and returns the workout row
     * id. The Context is needed only to look up the default equipment for the session's sport
     * type.
     */
    public long addActivity(Context context){
        long id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("duration", DataS.getWDuration());
            values.put("distance", DataS.wDistance);
            // The first position is stored only when both coordinates are non-zero; otherwise lat
            // and lng are left unset.
            if (DataS.wFirstLongitude != 0 && DataS.wFirstLatitude !=0){
                values.put("lat", DataS.wFirstLatitude);
                values.put("lng", DataS.wFirstLongitude);
            }
            values.put("calories", Math.round(DataS.wCalories));
            int avg_hr = 0;
            // Average heart rate is the rounded ratio of the accumulated numerator and denominator
            // totals. It stays 0 when no denominator was accumulated, which avoids dividing by
            // zero.
            if (DataS.wAvgHeartRateDenominatorTotal > 0){
                avg_hr = Math.round(DataS.wAvgHeartRateNumeratorTotal / DataS.wAvgHeartRateDenominatorTotal);
            }
            values.put("hr_avg", avg_hr);
            values.put("hr_max", DataS.wMaxHeartRateTotal);
            values.put("type", DataS.wType);
            // Stored pause time is the sum of manual and automatic pause milliseconds, e.g. 30000
            // + 12000 stores 42000.
            values.put("pause_duration", DataS.wPauseMilis + DataS.wAutoPauseMilis);
            // A default equipment id of 0 or less means none, and the shoes column is then left
            // unset.
            long shoes = DataS.loadDefaultEquipment(context, DataS.wType);
            if (shoes > 0){
                values.put("shoes", shoes);
            }

            id = db.insert("workouts", "", values);

            // Unlike the other addActivity overloads, each lap row here also carries its
            // heart-rate average and maximum.
            for (int i = 0; i < DataS.laps.size(); i++) {
                WorkoutLapData lap = DataS.laps.get(i);
                ContentValues v = new ContentValues();
                v.put("duration", lap.duration);
                v.put("distance", lap.distance);
                v.put("calories", lap.calories);
                v.put("hr_avg", lap.hr_avg);
                v.put("hr_max", lap.hr_max);
                v.put("workout_id", id);

                db.insert("workout_laps", "", v);

            }
        }
        finally {
            if (db != null)
                db.close();
        }
        return id;
    }

    /**
     * Sets has_comments to 1 on one workout; getWorkout reads this flag back.
     */
    public void updateActivityHasComment(long workout_id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("has_comments", "1");
        db.update("workouts", args, "id="+workout_id, null);
        db.close();
    }

    /**
     * Saves description and shoes for a workout. After closing its handle, it attaches the event
     * when event.eventId is positive. event must not be null. A non-positive eventId leaves any
     * existing event link untouched.
     */
    public void updateDetailsActivity(long workout_id, long shoes, String description, EventData event){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("description", description);
        args.put("shoes", shoes);
        db.update("workouts", args, "id="+workout_id, null);
        db.close();

        if (event.eventId > 0){
            assignEvent(workout_id, event);
        }

    }

    /**
     * Renames an interval training and replaces its items. Every interval_items row for
     * training_id is deleted, then td.interval_items is re-inserted with position set to the list
     * index, so the stored positions follow the list order. No transaction wraps these statements.
     */
    public void updateIntervalTraining(long training_id, IntervalTrainingData td){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues args = new ContentValues();
            args.put("name", td.name);
            db.update("intervals", args, "id="+training_id, null);
            db.delete("interval_items", "training_id="+training_id, null);
            for (int i = 0; i < td.interval_items.size(); i++) {
                IntervalItemData iid = td.interval_items.get(i);
                ContentValues interval = new ContentValues();
                interval.put("type", iid.type);
                interval.put("pace", iid.pace);
                interval.put("value", iid.value);
                interval.put("position", i);
                interval.put("training_id", training_id);
                db.insert("interval_items", "", interval);

            }
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * The training row goes in first because its new row id becomes training_id for each item.
     * Items get positions 0, 1, 2… from their list order. Returns the new training id, or -1 if
     * the training insert failed.
     */
    public long addIntervalTraining(IntervalTrainingData data){
        long id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("name", data.name);
            id = db.insert("intervals", "", values);
            for (int i = 0; i < data.interval_items.size(); i++) {
                IntervalItemData iid = data.interval_items.get(i);
                ContentValues interval = new ContentValues();
                interval.put("type", iid.type);
                interval.put("pace", iid.pace);
                interval.put("value", iid.value);
                interval.put("position", i);
                interval.put("training_id", id);
                db.insert("interval_items", "", interval);

            }
        }
        finally {
            if (db != null)
                db.close();
        }
        return id;
    }


    /**
     * Stores an event not linked to any workout: workout_id 0 is what deleteAllFutureEvents,
     * getFutureEvents and getFutureEventsCount select on. Any row with the same event id is
     * deleted first, so adding an event again replaces it instead of duplicating it.
     */
    public void addFutureEvent(EventData e){
        deleteEventByEventId(e.eventId);
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("id", e.eventId);
            values.put("workout_id", 0);
            values.put("city", e.city);
            values.put("sport_id", e.sportId);
            values.put("lat", e.lat);
            values.put("lng", e.lng);
            values.put("start", e.start);
            values.put("distance", e.distance);
            values.put("name", e.name);
            db.insert("events", "", values);
        }
        finally {
            if (db != null)
                db.close();
        }

    }


    /**
     * Removes a plan's items before the plan row itself; both deletes share one handle without a
     * transaction.
     */
    public void deletePlan(long id) {
        Log.e("PLAN", "delete: " + String.valueOf(id));
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("plan_items", "plan_id=" + String.valueOf(id), null);
            db.delete("plans", "id=" + String.valueOf(id), null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Runs the same two deletes as deletePlan on the same tables, only under a different log tag.
     */
    public void deleteUserPlan(long id) {
        Log.e("USER_PLAN", "delete: " + String.valueOf(id));
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("plan_items", "plan_id=" + String.valueOf(id), null);
            db.delete("plans", "id=" + String.valueOf(id), null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Free entries are stored under a negated id, so the clause has a leading minus: id 42 deletes
     * the plan_items row whose id is -42.
     */
    public void deleteFreePlanEntry(long id) {
        Log.e("PLAN", "delete");
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("plan_items", "id=-" + String.valueOf(id), null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Returns plan items whose start, compared as text, is on or after today, or equal to today
     * when only_for_today is set. Results are ordered by start, then position, and cut to limit
     * rows when limit is non-null. Today is formatted as "yyyy-MM-dd" in the device's default time
     * zone.
     */
    public ArrayList<PlanEntryData> getNextPlanEntries(Integer limit, boolean only_for_today) {
        ArrayList<PlanEntryData> entries = new ArrayList<PlanEntryData>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String today = dateFormat.format(cal.getTime());

        try {
            String query = "select * from plan_items where start ";

            // With only_for_today the comparison is exact text equality, so an item matches only
            // if its start is exactly the date string with no time part.
            if (only_for_today) {
                query += " == ";
            }
            else{
                query += " >= ";
            }

            query += "  '" + today + "'order by start, position ";

            // A null limit returns every matching item.
            if (limit != null){
                query += "limit " + limit;
            }

            Cursor c = db.rawQuery(query, null);
            Log.e("Entries", String.valueOf(c.getCount()));
            if (c.getCount() > 0) {
                c.moveToFirst();
                do{
                    PlanEntryData item = new PlanEntryData();
                    item.start = c.getString(c.getColumnIndex("start"));
                    item.title = c.getString(c.getColumnIndex("title"));
                    item.effort = c.getInt(c.getColumnIndex("effort"));
                    item.speed = c.getFloat(c.getColumnIndex("speed"));
                    item.duration = c.getLong(c.getColumnIndex("duration"));
                    item.distance = c.getFloat(c.getColumnIndex("distance"));
                    item.description = c.getString(c.getColumnIndex("description"));

                    entries.add(item);
                } while (c.moveToNext());

            }

            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return entries;
    }

    /**
     * Reports whether a plans row with this id exists; the query and result are the same as
     * planExists.
     */
    public boolean userPlanExists(long external_id) {
        boolean rs = false;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("select id from plans where id= " + String.valueOf(external_id), null);
            if (c.getCount() > 0) {
                rs = true;
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        Log.e("PLAN", "Exists: " + String.valueOf(rs));
        return rs;
    }

    /**
     * Returns true when a plans row with this id exists.
     */
    public boolean planExists(long external_id) {
        boolean rs = false;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("select id from plans where id= " + String.valueOf(external_id), null);
            if (c.getCount() > 0) {
                rs = true;
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        Log.e("PLAN", "Exists: " + String.valueOf(rs));
        return rs;
    }


    /**
     * Looks up the negated id, the form in which addFreePlanEntry stores free entries.
     */
    public boolean freePlanEntryExists(long external_id) {
        boolean rs = false;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("select id from plan_items where id=-" + String.valueOf(external_id), null);
            if (c.getCount() > 0) {
                rs = true;
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return rs;
    }


    /**
     * Inserts a plan item that belongs to no plan (plan_id 0) under the negated entry id. With a
     * positive entry id this never collides with the 0, 1, 2… ids addPlan gives plan entries. Any
     * exception is logged and swallowed.
     */
    public void addFreePlanEntry(PlanEntryData entry) {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();

        try{
            ContentValues v = new ContentValues();
            Log.e("ADDENTRY", String.valueOf(entry.id));
            // free entries are stored under their negated id
            v.put("id", -entry.id);
            v.put("plan_id", 0);
            v.put("title", entry.title);
            v.put("description", entry.description);
            Log.e("WPISUJE", String.valueOf(entry.distance));
            v.put("distance", entry.distance);
            v.put("duration", entry.duration);
            v.put("speed", entry.speed);
            v.put("effort", entry.effort);
            v.put("position", entry.position);
            v.put("start", entry.start);
            v.put("color", entry.color);

            db.insert("plan_items", "", v);
            Log.e("Entry", String.valueOf(entry.id));
        }
        catch (Exception e){
            Log.e("CHUJZJEBANY", e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }

    }


    /**
     * Inserts a plan row, then one plan_items row per entry with plan_id set to id and item ids 0,
     * 1, 2… from the list index; entry.id itself is only logged. real_plan_id is stored alongside
     * id. Exceptions are logged and swallowed, and with no transaction the rows inserted before a
     * failure remain.
     */
    public void addPlan(long id, long real_plan_id, String title, String start, String end, String description, ArrayList<PlanEntryData> entries) {
        Log.e("ADD PLAN", title);
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("real_plan_id", real_plan_id);
            values.put("title", title);
            values.put("start", start);
            values.put("end", end);
            values.put("description", description);
            db.insert("plans", "", values);
            Log.e("PLAN ID: ", String.valueOf(id) + " " + start);
            for(int j = 0; j < entries.size(); j++) {
                PlanEntryData entry = entries.get(j);
                ContentValues v = new ContentValues();
                Log.e("ADDENTRY", String.valueOf(entry.id) + " " + entry.start + " " + String.valueOf(id));
                v.put("id", j); // TO MA BYC UNIKALNE W OBRĘBIE PLANU
                v.put("plan_id", id);
                v.put("title", entry.title);
                v.put("description", entry.description);
                Log.e("WPISUJE", String.valueOf(entry.distance));
                v.put("distance", entry.distance);
                v.put("duration", entry.duration);
                v.put("speed", entry.speed);
                v.put("effort", entry.effort);
                v.put("position", entry.position);
                v.put("start", entry.start);
                v.put("color", entry.color);

                db.insert("plan_items", "", v);
                Log.e("Entry", String.valueOf(entry.id));
            }

        }
        catch (Exception e){
            Log.e("CHUJZJEBANY", e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Inserts a friends row; rows with status 0 are the ones the invitation methods count, list
     * and bulk-delete.
     */
    public void addFriend(Long id, String username, Integer status) {
        Log.e("ADD FRIEND", username);
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("username", username);
            values.put("status", status);
            db.insert("friends", "", values);
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Links an event to a workout by replacing rows. The old row for this event id and any event
     * already attached to this workout are deleted first, each with its own handle. Only then is
     * the new row inserted, so repeated calls leave a single events row for this workout and for
     * this event id.
     */
    public void assignEvent(long workout_id, EventData e){
        deleteEventByEventId(e.eventId);
        deleteEventByWorkoutId(workout_id);
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("id", e.eventId);
            values.put("workout_id", workout_id);
            values.put("name", e.name);
            values.put("city", e.city);
            values.put("sport_id", e.sportId);
            values.put("lat", e.lat);
            values.put("lng", e.lng);
            values.put("start", e.start);
            values.put("distance", e.distance);
            db.insert("events", "", values);
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Shorthand for the full overload with hr_avg and hr_max both 0.
     */
    public long addManualActivity(int sportId, String started_at, long duration, float distance, long shoes, int calories, String description ){
        return addManualActivity(sportId, started_at, duration, distance, shoes, calories, description, 0, 0);
    }

    /**
     * Inserts a workout from user-entered values with pause_duration 0 and returns its row id.
     * started_at goes into datetime unchanged, so it must use the text format the date filters
     * compare against, such as the "yyyy-MM-dd HH:mm:ss" built by addActivity(long, long, float,
     * int).
     */
    public long addManualActivity(int sportId, String started_at, long duration, float distance, long shoes, int calories, String description, int hr_avg, int hr_max){

        long id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();

        try{
            ContentValues values = new ContentValues();
            values.put("duration", duration);
            values.put("distance", distance);
            values.put("datetime", started_at);
            values.put("shoes", shoes);
            values.put("calories", calories);
            values.put("type", sportId);
            values.put("hr_avg", hr_avg);
            values.put("hr_max", hr_max);
            values.put("pause_duration", 0);
            values.put("description", description);
            id = db.insert("workouts", "", values);
            // TrackFiles.deleteTrackFile is called with the new row id; any exception it throws is
            // ignored, so the workout id is still returned.
            try {
                TrackFiles tf = new TrackFiles();
                tf.deleteTrackFile(id);
            }
            catch(Exception e){}
        }
        finally{
            if (db != null)
                db.close();
        }
        return id;
    }

    /**
     * Inserts a workout received with an external id, then its laps from the JSON array. After the
     * handle is closed, it attaches the event when event.eventId is positive. Each lap needs
     * distance, duration and calories; a lap missing one throws JSONException, is printed and
     * skipped, and the other laps are still inserted. hr_max and hr_avg are optional and default
     * to 0.
     */
    public long addExternalActivity(int sportId, String started_at, long duration, float distance, long shoes, int calories, String description, long external_id, String external_updated_at, JSONArray laps, int has_track, EventData event, double lat, double lng, int hr_avg, int hr_max){
        long workout_id = 0;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            ContentValues values = new ContentValues();
            values.put("duration", duration);
            values.put("distance", distance);
            values.put("datetime", started_at);
            values.put("shoes", shoes);
            values.put("calories", calories);
            values.put("type", sportId);
            values.put("lat", lat);
            values.put("lng", lng);
            values.put("hr_avg", hr_avg);
            values.put("hr_max", hr_max);
            values.put("pause_duration", 0);
            values.put("description", description);
            values.put("external_id", external_id);
            values.put("external_has_track", has_track);
            values.put("external_updated_at", external_updated_at);
            workout_id = db.insert("workouts", "", values);

            for (int j = 0; j < laps.length(); j++) {
                try {
                    JSONObject lap = laps.getJSONObject(j);
                    long l_distance = lap.getLong("distance");
                    long l_duration = lap.getLong("duration");
                    int l_calories = lap.getInt("calories");

                    int l_hr_max = 0;
                    try {
                        l_hr_max = lap.getInt("hr_max");
                    }catch (Exception e){
                        l_hr_max = 0;
                    }
                    int l_hr_avg = 0;
                    try {
                        l_hr_avg = lap.getInt("hr_avg");
                    }catch (Exception e){
                        l_hr_avg = 0;
                    }

                    ContentValues v = new ContentValues();
                    v.put("duration", l_duration);
                    v.put("hr_avg", l_hr_avg);
                    v.put("hr_max", l_hr_max);
                    v.put("distance", l_distance);
                    v.put("calories", l_calories);
                    v.put("workout_id", workout_id);
                    db.insert("workout_laps", "", v);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
            try {
                TrackFiles tf = new TrackFiles();
                tf.deleteTrackFile(workout_id);
            }
            catch(Exception e){}

        }
        finally {
            if (db != null)
                db.close();
        }

        // assignEvent opens its own handles, so it runs only after this method's handle is closed;
        // event must not be null.
        if (event.eventId > 0){
            assignEvent(workout_id, event);
        }
        return workout_id;


    }

    /**
     * Flags a workout for upload: ContentValues binds true as 1, which is what the need_sync = 1
     * filter in getWorkouts selects.
     */
    public void setActivityNotSynced(long workout_id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("need_sync", true);
        db.update("workouts", args, "id="+workout_id, null);
        db.close();

    }

    /**
     * Overwrites a workout's editable fields and sync metadata in one update. started_at is
     * written only when non-null, and lat/lng only when both are non-zero; otherwise those columns
     * keep their stored values. Afterwards a positive event.eventId re-links the event through
     * assignEvent, and any other value detaches whatever event the workout had.
     */
    public void updateActivity(long workout_id, int sport_type_id, String started_at, long duration, float distance, long shoes, int calories, String description, String updated_at, int has_track, EventData event, int need_sync, double lat, double lng, int hr_avg, int hr_max) {

        SQLiteDatabase db = this._dbHelper.getWritableDatabase();

        ContentValues args = new ContentValues();
        args.put("description", description);
        args.put("type", sport_type_id);
        if (started_at != null)
            args.put("datetime", started_at);
        args.put("shoes", shoes);
        args.put("duration", duration);
        args.put("distance", distance);
        args.put("calories", calories);
        args.put("hr_max", hr_max);
        args.put("hr_avg", hr_avg);

        if (lat != 0 && lng != 0) {
            args.put("lat", lat);
            args.put("lng", lng);
        }
        args.put("external_updated_at", updated_at);
        args.put("external_has_track", has_track);
        args.put("need_sync", need_sync);

        db.update("workouts", args, "id=" + workout_id, null);
        db.close();

        if (event.eventId > 0){
            assignEvent(workout_id, event);
        }
        else {
            deleteEventByWorkoutId(workout_id);
        }
    }

    /**
     * Changes only the external update time and the has-track flag.
     */
    public void updateActivityUpdatedAt(long workout_id, String updated_at, int has_track){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("external_updated_at", updated_at);
        args.put("external_has_track", has_track);
        db.update("workouts", args, "id="+workout_id, null);
        db.close();
    }

    public void updateActivitySportType(long workout_id, int sport_type_id) {

        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("type", sport_type_id);
        db.update("workouts", args, "id=" + workout_id, null);
        db.close();
    }

    /**
     * Records the external id; getWorkouts and getWorkoutUploadedWithoutResponse treat a null or 0
     * external_id as not yet uploaded.
     */
    public void updateExternalIdOnWorkout(long workout_id, long external_id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("external_id", external_id);
        db.update("workouts", args, "id="+workout_id, null);
        db.close();
    }

    /**
     * Finds a workout by local id that has no external id yet and whose datetime text lies between
     * noon the day before and noon the day after the given date. mMonth is 1-based, as the - 1
     * shows, and both bounds are formatted in the device's default time zone. Returns the full
     * workout through getWorkout, or null when the row does not match.
     */
    public WorkoutData getWorkoutUploadedWithoutResponse(int mYear, int mMonth, int mDay, long id){
        Calendar cal =  Calendar.getInstance();
        // Example: day 15 gives a window from day 14 12:00:00 inclusive to day 16 12:00:00
        // exclusive; Calendar.add rolls across month and year ends.
        cal.set(mYear, mMonth - 1, mDay, 12, 0);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date onedaybefore = cal.getTime();

        cal =  Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay, 12, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date nextday = cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        WorkoutData w = null;
        try {
            String q = "select id from workouts where id = " + String.valueOf(id) + " and datetime >= \"" + dateFormat.format(onedaybefore) + "\" and datetime < \"" + dateFormat.format(nextday) + "\" and (external_id is null or external_id = 0)";

            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                long workout_id = c.getLong(c.getColumnIndex("id"));
                w = getWorkout(workout_id);
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return w;

    }

    /**
     * Returns the first workout with this external id, fully loaded through getWorkout, or null
     * when none exists.
     */
    public WorkoutData getWorkoutByExternalId(long external_id){
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        WorkoutData w = null;
        try {
            Cursor c = db.rawQuery("select id from workouts where external_id = " + String.valueOf(external_id), null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                long workout_id = c.getLong(c.getColumnIndex("id"));
                w = getWorkout(workout_id);
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return w;
    }

    /**
     * Returns the workout with the smallest datetime text, or null when the table is empty.
     */
    public WorkoutData getOldestWorkout(){
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        WorkoutData w = null;
        try {
            Cursor c = db.rawQuery("select id from workouts order by datetime limit 1", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                long workout_id = c.getLong(c.getColumnIndex("id"));
                w = getWorkout(workout_id);
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return w;

    }

    /**
     * Loads one workout with its laps and event. Unlike the lookups that call it, it never returns
     * null: an unknown id yields a WorkoutData from the no-argument constructor.
     */
    public WorkoutData getWorkout(long workout_id){
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        WorkoutData w = new WorkoutData();
        try {
            // strftime('%s') turns the datetime text into epoch seconds as a string; SQLite
            // resolves the double-quoted "datetime" to the column because a column of that name
            // exists.
            Cursor c = db.rawQuery("select id, strftime(\"%s\",\"datetime\") as workout_time, duration, pause_duration, distance, type, external_id, description, calories, shoes, external_updated_at, external_has_track, lng, lat, hr_avg, hr_max, has_comments from workouts where id = " + String.valueOf(workout_id), null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Arguments are positional and follow the constructor order: id, type, time,
                // duration, pause, distance, external id, description, calories, shoes,
                // updated_at, has_track, lng, lat, hr_avg, hr_max, has_comments. lng comes before
                // lat.
                w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("workout_time")), c.getInt(c.getColumnIndex("duration")), c.getInt(c.getColumnIndex("pause_duration")), c.getInt(c.getColumnIndex("distance")), c.getLong(c.getColumnIndex("external_id")), c.getString(c.getColumnIndex("description")), c.getInt(c.getColumnIndex("calories")), c.getLong(c.getColumnIndex("shoes")), c.getString(c.getColumnIndex("external_updated_at")), c.getInt(c.getColumnIndex("external_has_track")), c.getFloat(c.getColumnIndex("lng")), c.getFloat(c.getColumnIndex("lat")), c.getInt(c.getColumnIndex("hr_avg")), c.getInt(c.getColumnIndex("hr_max")), c.getInt(c.getColumnIndex("has_comments")));

                Cursor d = db.rawQuery("select duration, distance, calories, hr_avg, hr_max from workout_laps where workout_id = "+String.valueOf(workout_id), null);
                // laps holds the number of lap rows, and laps_data receives each row in the
                // cursor's order.
                w.laps = d.getCount();
                if (w.laps > 0) {
                    d.moveToFirst();
                    do{
                        WorkoutLapData lap = new WorkoutLapData(d.getLong(d.getColumnIndex("duration")), d.getFloat(d.getColumnIndex("distance")), d.getInt(d.getColumnIndex("calories")), d.getInt(d.getColumnIndex("hr_avg")), d.getInt(d.getColumnIndex("hr_max")));
                        w.laps_data.add(lap);
                    }while(d.moveToNext());

                }
                d.close();

                // Only the first event row for the workout is used; its EventData, name and id are
                // copied onto the workout.
                d = db.rawQuery("select id, name, distance, city, sport_id, start, lat, lng from events where workout_id = " + String.valueOf(workout_id), null);

                if (d.getCount() > 0) {
                    d.moveToFirst();
                    EventData e = new EventData();
                    e.name = d.getString(d.getColumnIndex("name"));
                    e.eventId = d.getLong(d.getColumnIndex("id"));
                    e.distance = d.getLong(d.getColumnIndex("distance"));
                    e.city = d.getString(d.getColumnIndex("city"));
                    e.sportId = d.getInt(d.getColumnIndex("sport_id"));
                    e.start = d.getString(d.getColumnIndex("start"));
                    e.lng = d.getDouble(d.getColumnIndex("lng"));
                    e.lat = d.getDouble(d.getColumnIndex("lat"));

                    w.eventData = e;
                    w.event_name = e.name;
                    w.event_id = e.eventId;
                }
                d.close();

            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }

        return w;
    }

    /**
     * Loads a training and its items; an unknown id returns a training from the no-argument
     * constructor rather than null. Items are read in the cursor's order, and items_count equals
     * the number of rows read.
     */
    public IntervalTrainingData getIntervalTraining(long training_id){
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        IntervalTrainingData t = new IntervalTrainingData();
        try {
            Cursor c = db.rawQuery("select id, name from intervals where id = " + String.valueOf(training_id), null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                t = new IntervalTrainingData(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));

                Cursor d = db.rawQuery("select type, pace, value from interval_items where training_id = "+String.valueOf(training_id) , null);
                t.items_count = d.getCount();
                if (t.items_count > 0) {
                    d.moveToFirst();
                    do{
                        IntervalItemData item = new IntervalItemData(d.getInt(d.getColumnIndex("type")), d.getInt(d.getColumnIndex("pace")), d.getLong(d.getColumnIndex("value")));
                        t.interval_items.add(item);
                    }while(d.moveToNext());
                }
                d.close();
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }

        return t;
    }

    /**
     * Lists all trainings sorted by name, each with its items. It runs one item query per training
     * while the outer cursor stays open.
     */
    public ArrayList<IntervalTrainingData> getIntervalTrainings() {
        ArrayList<IntervalTrainingData> intervals = new ArrayList<IntervalTrainingData>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();

        String q = "select id, name  from intervals order by name";
        try {
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do{
                    IntervalTrainingData t = new IntervalTrainingData(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));

                    Cursor d = db.rawQuery("select type, pace, value from interval_items where training_id = "+String.valueOf(t.id) , null);
                    t.items_count = d.getCount();
                    if (t.items_count > 0) {
                        d.moveToFirst();
                        do{
                            IntervalItemData item = new IntervalItemData(d.getInt(d.getColumnIndex("type")), d.getInt(d.getColumnIndex("pace")), d.getLong(d.getColumnIndex("value")));
                            t.interval_items.add(item);
                        }while(d.moveToNext());
                    }
                    d.close();
                    intervals.add(t);

                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return intervals;

    }

    /**
     * Removes only events with workout_id 0, the rows addFutureEvent creates; events linked to
     * workouts remain.
     */
    public void deleteAllFutureEvents() {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("events", "workout_id=0", null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Removes all pending invitations, i.e. friends rows with status 0.
     */
    public void deleteAllInvitations() {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("friends", "status=0", null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every friends row with this username regardless of status, using a bound argument;
     * String.valueOf turns a null username into the text "null".
     */
    public void deleteInvitation(String username) {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("friends", "username=?", new String[]{String.valueOf(username)});
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes the events row with this event id; the insert paths call it first so an event id is
     * stored once.
     */
    public void deleteEventByEventId(long id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("events", "id="+id, null);
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Removes every event attached to the workout; updateActivity uses it to detach events and
     * assignEvent to clear the previous link.
     */
    public void deleteEventByWorkoutId(long id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("events", "workout_id="+id, null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes the training row, then its items.
     */
    public void deleteIntervalTraining(long id){
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("intervals", "id="+id, null);
            db.delete("interval_items", "training_id="+id, null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds a "first - last" range from the first ten characters of the minimum and maximum
     * datetime among workouts using this equipment. With datetimes beginning A and B, the result
     * is "A - B". MIN and MAX always return one row, NULL when nothing matches, so equipment never
     * used yields "".
     */
    public String getEquipmentTimeRange(long id){
        String rs = "";
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        try {
            String query = "select min(datetime) as min_date from workouts where shoes = " + String.valueOf(id);
            Cursor c = db.rawQuery(query, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                String value = c.getString(c.getColumnIndex("min_date"));
                if (value != null)
                    rs = value.substring(0, 10);
            }
            c.close();

            query = "select max(datetime) as max_date from workouts where shoes = " + String.valueOf(id);
            c = db.rawQuery(query, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                String value = c.getString(c.getColumnIndex("max_date"));
                if (value != null)
                    rs += " - " + value.substring(0, 10);
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return rs;
    }

    /**
     * Returns the summed distance of all workouts whose shoes column equals id.
     */
    public long getEquipmentTotals(long id){
        long rs = 0;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        String query = "select sum(distance) as sum_distance from workouts where shoes = " + String.valueOf(id);
        try {
            Cursor c = db.rawQuery(query, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs = c.getLong(c.getColumnIndex("sum_distance"));
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return rs;
    }

    /**
     * Lists equipment ordered by last_used descending, then id descending. With without_hidden
     * false, every row is returned and sport_id is ignored. Otherwise hidden rows are excluded,
     * and a non-null sport_id keeps only the equipment type that DataS.getEquipmnetTypeBySportId
     * maps it to.
     */
    public ArrayList<EquipmentData> getEquipment(boolean without_hidden, Integer sport_id) {
        ArrayList<EquipmentData> equipment = new ArrayList<EquipmentData>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();

        String q = "select id, name, strftime(\"%s\",\"last_used\") as lu, hidden, type from equipment order by last_used desc, id desc";
        if (without_hidden) {
            q = "select id, name, strftime(\"%s\",\"last_used\") as lu, hidden, type from equipment " +
                    "where hidden=0 ";

            if (sport_id != null){
                Integer type_id = DataS.getEquipmnetTypeBySportId(sport_id);
                // A sport with no mapped type falls back to type 666 in the filter.
                if (type_id == null) type_id = 666;
                q += " and type = " + type_id ;
            }
            q += " order by last_used desc, id desc";

        }
        try {
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    EquipmentData ed = new EquipmentData(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("hidden")));
                    ed.type = c.getInt(c.getColumnIndex("type"));

                    equipment.add(ed);

                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return equipment;

    }

    /**
     * Returns the equipment row with this id, or null when none exists.
     */
    public EquipmentData getEquipmentById(long shoes_id) {
        EquipmentData equipment = null;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();

        String q = "select id, name, strftime(\"%s\",\"last_used\") as lu, hidden, type from equipment  " +
                "where id = "+ String.valueOf(shoes_id);

        try {
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                equipment = new EquipmentData(c.getLong(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("hidden")));
                equipment.type = c.getInt(c.getColumnIndex("type"));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return equipment;

    }

    public void deleteEquipment(long id) {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try {
            db.delete("equipment", "id=" + id, null);
        }
        finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Returns the workout_id of every events row in table order; future events contribute 0, and a
     * workout with several events appears more than once.
     */
    public ArrayList<Long> getEventWorkoutIds() {
        ArrayList<Long> rs = new ArrayList<Long>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        String q = "select workout_id from events ";
        try {
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do{
                    rs.add(c.getLong(c.getColumnIndex("workout_id")));
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return rs;
    }


    /**
     * Counts workouts that have at least one event. With year set, it counts only those whose
     * datetime lies between 1 January of the current year at 00:00 and today at 23:59:59, both
     * taken in local time and written as GMT "yyyy-MM-dd HH:mm" text.
     */
    public int getEventWorkoutsCount(boolean year) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);
        String date_filter = "";
        if (year) {
            Calendar cal = Calendar.getInstance();
            Integer sel_month = cal.get(Calendar.MONTH);
            Integer sel_year = cal.get(Calendar.YEAR);
            Integer sel_day = cal.get(Calendar.DAY_OF_MONTH);
            Calendar new_cal = new GregorianCalendar(sel_year, 0, 1, 0, 0, 0);

            String date_from = formatGMTDate(new_cal.getTime(), true);

            Calendar to_cal = new GregorianCalendar(sel_year, sel_month, sel_day, 23, 59, 59);
            String date_to = formatGMTDate(to_cal.getTime(), true);

            date_filter = " and w.datetime >= \"" + date_from + "\" and w.datetime <= \"" + date_to + "\"";
        }
        int rs = 0;
        try {
            String q = "select count(w.id) as events_count from workouts w where w.id in (select e.workout_id from events e)";
            q += date_filter;
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs = c.getInt(c.getColumnIndex("events_count"));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return rs;
    }

    /**
     * Counts comment notices: all of them when status is null, otherwise only those with that
     * status. date_filter stays empty and adds nothing.
     */
    public int getNoticesCount(Integer status) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);
        String date_filter = "";

        int rs = 0;
        try {
            String q = "select count(id) as notices_count from comment_notices";
            if (status != null)
                q += " where status = " + status;
            q += date_filter;
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs = c.getInt(c.getColumnIndex("notices_count"));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return rs;
    }

    /**
     * Marks every unseen notice (status 0) as seen (status 1), after which getNoticesCount(0)
     * returns 0.
     */
    public void updateNotificationsAsSeen() {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("status", "1");
        db.update("comment_notices", args, "status=0", null);
        db.close();
    }

    /**
     * Lists notices of content types 0 and 1, newest added_at first. The constructor takes
     * added_at before username, the reverse of the select order.
     */
    public ArrayList<CommentNoticeData> getNotifications() {
        ArrayList<CommentNoticeData> notices = new ArrayList<CommentNoticeData>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);

        try {
            String q = "select content_type, id, object_id, username, added_at, count from comment_notices where content_type in (0, 1) order by added_at desc";
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do{
                    CommentNoticeData item = new CommentNoticeData(
                            c.getInt(c.getColumnIndex("content_type")),
                            c.getLong(c.getColumnIndex("id")),
                            c.getLong(c.getColumnIndex("object_id")),
                            c.getString(c.getColumnIndex("added_at")),
                            c.getString(c.getColumnIndex("username")),
                            c.getInt(c.getColumnIndex("count")));
                    notices.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return notices;
    }

    /**
     * Counts friends rows with status 0; date_filter stays empty.
     */
    public int getInvitationsCount() {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);
        String date_filter = "";
        int rs = 0;
        try {
            String q = "select count(id) as friends_count from friends where status = 0";
            q += date_filter;
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs = c.getInt(c.getColumnIndex("friends_count"));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return rs;
    }

    /**
     * Returns the usernames of pending invitations in alphabetical order.
     */
    public ArrayList<String> getInvitations() {
        ArrayList<String> invitations = new ArrayList<String>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);

        try {
            String q = "select id, username from friends where status = 0 order by username";
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do{
                    invitations.add(c.getString(c.getColumnIndex("username")));
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
       return invitations;
    }

    /**
     * Lists workouts of one sport whose distance is within 1000 of the given distance and whose
     * datetime falls on the given day. month is 0-based, as the deprecated Date constructor
     * expects. The day's local midnight and 23:59:59 are formatted in GMT with minute precision.
     * Example: distance 5000 keeps distances 4000 through 6000.
     */
    public ArrayList<WorkoutData> getWorkoutsByDistanceAndDate(long distance, int year, int month, int day, int sport) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        ArrayList<WorkoutData> workouts = new ArrayList<WorkoutData>();
        db.setLocale(Locale.ENGLISH);

        String distanceFilter = " where distance >= "+String.valueOf(distance-1000)+
                                " and distance <= " + String.valueOf(1000+distance);

        Date date_from = new Date(year-1900, month, day, 0, 0, 0);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        String dateFormattedFrom = df.format(date_from);
        Date date_to = new Date(year-1900, month, day, 23, 59, 59);
        String dateFormattedTo = df.format(date_to);

        String datetimeFilter = " and datetime >= '" + dateFormattedFrom + "' and datetime <= '" + dateFormattedTo + "'";
        Log.e("SQL", distanceFilter);
        Log.e("SQL", datetimeFilter);
        try {
            String q = "select w.id, strftime(\"%s\",\"datetime\") as workout_time, w.duration, w.distance, w.type, w.external_id from workouts w  ";
            q += distanceFilter;
            q += datetimeFilter;
            q += " and type = " + String.valueOf(sport);
            q += " order by w.datetime, w.id";

            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    // Only id, type, time, duration, distance and external id come from the row;
                    // the other constructor arguments are zeros and empty strings.
                    WorkoutData w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("workout_time")),c.getInt(c.getColumnIndex("duration")), 0, c.getInt(c.getColumnIndex("distance")), c.getLong(c.getColumnIndex("external_id")), "",  0,  0, "",  0, 0f,  0f,  0,  0, 0);

                    // count(*) always yields exactly one row, so reading it after moveToFirst
                    // works even for workouts with no laps.
                    Cursor d = db.rawQuery("select count(*) as laps_cnt from workout_laps where workout_id = "+w.id, null);
                    d.moveToFirst();
                    w.laps = d.getInt(d.getColumnIndex("laps_cnt"));
                    d.close();
                    workouts.add(w);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return workouts;
    }

    /**
     * Counts future events (workout_id 0) by fetching them and taking the cursor's row count; any
     * exception is swallowed and yields 0.
     */
    public int getFutureEventsCount() {
        int rs = 0;
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);

        try {
            String q = "select e.id, strftime(\"%s\",\"start\") as start_d, e.name, e.sport_id, e.distance from events e where e.workout_id = 0 ";
            q += " order by e.start";

            Cursor c = db.rawQuery(q, null);
            rs = c.getCount();
            c.close();
        }
        catch (Exception e) {
        }
        finally {
            if (db != null)
                db.close();
        }
        return rs;
    }

    /**
     * Turns each future event into a WorkoutData so it can be listed like a workout. The event id
     * fills both id and event_id, sport_id becomes the type, and start converted to epoch seconds
     * is the time. futureEvent is set and laps is 0.
     */
    public ArrayList<WorkoutData> getFutureEvents() {
        ArrayList<WorkoutData> workouts = new ArrayList<WorkoutData>();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);

        try {
            String q = "select e.id, strftime(\"%s\",\"start\") as start_d, e.name, e.sport_id, e.distance from events e where e.workout_id = 0 ";
            q += " order by e.start";

            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    WorkoutData w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("sport_id")), c.getString(c.getColumnIndex("start_d")),  0, 0, c.getInt(c.getColumnIndex("distance")), (long) 0, "",  0,  0, "",  0, 0f,  0f,  0,  0, 0);
                    w.event_name = c.getString(c.getColumnIndex("name"));
                    w.futureEvent = true;
                    w.event_id = c.getLong(c.getColumnIndex("id"));
                    w.laps = 0;
                    workouts.add(w);

                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return workouts;
    }

    /**
     * Lists workouts with an event whose type is not 0, ordered by type, then datetime and id;
     * distanceFilter is empty and adds no condition.
     */
    public ArrayList<WorkoutData> getEventWorkoutsForOtherSports() {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        ArrayList<WorkoutData> workouts = new ArrayList<WorkoutData>();
        db.setLocale(Locale.ENGLISH);

        String distanceFilter = "";

        try {
            String q = "select w.id, strftime(\"%s\",\"datetime\") as workout_time, w.duration, w.distance, w.type, w.external_id, e.name as event_name, e.id as event_id from events e join workouts w on e.workout_id = w.id ";
            q += " where w.type != 0 ";
            q += distanceFilter;
            q += " order by w.type, w.datetime, w.id";

            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    WorkoutData w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("workout_time")),c.getInt(c.getColumnIndex("duration")), 0, c.getInt(c.getColumnIndex("distance")), c.getLong(c.getColumnIndex("external_id")), "",  0,  0, "",  0, 0f,  0f,  0,  0, 0);

                    w.event_name = c.getString(c.getColumnIndex("event_name"));
                    w.event_id = c.getLong(c.getColumnIndex("event_id"));
                    w.laps = 0;

                    workouts.add(w);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return workouts;
    }

    /**
     * Lists type-0 workouts that have an event, restricted to a distance bucket chosen by
     * distanceType. Example: 10 keeps distances 9500 through 10500, 21 keeps 20444 through 22500,
     * and 100 keeps anything above 43500.
     */
    public ArrayList<WorkoutData> getEventWorkouts(int distanceType) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        ArrayList<WorkoutData> workouts = new ArrayList<WorkoutData>();
        db.setLocale(Locale.ENGLISH);
        String distanceFilter;
        // 666 keeps workouts outside 7500–8500, 15500–16500 and 20444–22500 and below 41000. Any
        // value not listed keeps those outside 9500–10500, 4500–5500, 14500–15500 and 20444–22500
        // and below 41000.
        if (distanceType == 10) distanceFilter = " and w.distance >= 9500 and w.distance <= 10500";
        else if (distanceType == 5) distanceFilter = " and w.distance >= 4500 and w.distance <= 5500";
        else if (distanceType == 8) distanceFilter = " and w.distance >= 7500 and w.distance <= 8500";
        else if (distanceType == 15) distanceFilter = " and w.distance >= 14500 and w.distance <= 15500";
        else if (distanceType == 16) distanceFilter = " and w.distance >= 15500 and w.distance <= 16500";
        else if (distanceType == 21) distanceFilter = " and w.distance >= 20444 and w.distance <= 22500";
        else if (distanceType == 42) distanceFilter = " and w.distance >= 41000 and w.distance <= 43500";
        else if (distanceType == 100) distanceFilter = " and w.distance > 43500";
        else if (distanceType == 666) distanceFilter = " and not (w.distance >= 7500 and w.distance <= 8500) and not (w.distance >= 15500 and w.distance <= 16500)  and not (w.distance >= 20444 and w.distance <= 22500)  and not (w.distance >= 41000) ";
        else distanceFilter = " and not (w.distance >= 9500 and w.distance <= 10500) and not (w.distance >= 4500 and w.distance <= 5500)  and not (w.distance >= 14500 and w.distance <= 15500)  and not (w.distance >= 20444 and w.distance <= 22500)  and not (w.distance >= 41000) ";

        try {
            String q = "select w.id, strftime(\"%s\",\"datetime\") as workout_time, w.duration, w.distance, w.type, w.external_id, e.name as event_name, e.id as event_id from events e join workouts w on e.workout_id = w.id where w.type = 0 ";
            q += distanceFilter;
            q += " order by w.datetime, w.id";

            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    WorkoutData w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("workout_time")),c.getInt(c.getColumnIndex("duration")), 0, c.getInt(c.getColumnIndex("distance")), c.getLong(c.getColumnIndex("external_id")), "",  0,  0, "",  0, 0f,  0f,  0,  0, 0);

                    w.event_name = c.getString(c.getColumnIndex("event_name"));
                    w.event_id = c.getLong(c.getColumnIndex("event_id"));
                    w.laps = 0;

                    workouts.add(w);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        return workouts;
    }

    /**
     * Lists workouts newest first with their lap counts. month and year (month 0-based) select one
     * month. not_synced_only keeps rows still needing upload (need_sync 1 or no external id) and
     * caps the result at 100. With neither filter, no where clause is added and every workout is
     * returned.
     */
    public ArrayList<WorkoutData> getWorkouts(int month, int year, boolean not_synced_only) {
        // Event links are fetched first through their own handle; a workout whose id is in this
        // list gets event_id 1 as a marker rather than a real event id.
        ArrayList<Long> event_workouts = getEventWorkoutIds();

        ArrayList<WorkoutData> workouts = new ArrayList<WorkoutData>();

        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        db.setLocale(Locale.ENGLISH);

        try{
            String q = "select id, strftime(\"%s\",\"datetime\") as workout_time, duration, distance, type, external_id from workouts";
            // where is written once if any filter applies, and the date and sync conditions are
            // joined with and only when both are present.
            if (month > 0 || year > 0 || not_synced_only)
                q += " where ";
            if (month > 0 || year > 0) {
                // Rolling the calendar forward one month gives the exclusive upper bound and
                // handles the year change: month 11 of year Y yields month 0 of year Y+1.
                Calendar cal = new GregorianCalendar(year, month, 1, 0, 0, 0);
                cal.add(Calendar.MONTH, 1);
                int next_month = cal.get(Calendar.MONTH);
                int next_year = cal.get(Calendar.YEAR);
                // Both bounds are local midnights on the 1st, formatted in GMT with minute
                // precision, so the range shifts with the device's time zone offset.
                Date date = new Date(year-1900, month, 1, 0, 0, 0);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                String cur_datetime = df.format(date);
                Date date1 = new Date(next_year-1900, next_month, 1, 0, 0, 0);
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                df1.setTimeZone(TimeZone.getTimeZone("GMT"));

                String next_datetime = df1.format(date1);

                // The lower bound is inclusive and the upper exclusive, so a workout at exactly
                // the next month's first minute belongs to the next month.
                q += "datetime >= \""+cur_datetime+"\" and datetime < \""+next_datetime+"\"";
            }
            if (not_synced_only) {
                if (month > 0 || year > 0)
                    q += " and ";
                q += "(need_sync = 1 or external_id is null or external_id = 0)";
            }
            q += " order by datetime desc, id desc";
            // The 100-row cap applies only when listing unsynced workouts, keeping the newest.
            if (not_synced_only)
                q += " limit 100";
            Cursor c = db.rawQuery(q, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    WorkoutData w = new WorkoutData(c.getLong(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("workout_time")),c.getInt(c.getColumnIndex("duration")), 0, c.getInt(c.getColumnIndex("distance")), c.getLong(c.getColumnIndex("external_id")), "",  0,  0, "",  0, 0f,  0f,  0,  0, 0);
                    if (event_workouts.contains(w.id))
                        w.event_id = 1;

                    Cursor d = db.rawQuery("select count(*) as laps_cnt from workout_laps where workout_id = " + w.id, null);
                    d.moveToFirst();
                    w.laps = d.getInt(d.getColumnIndex("laps_cnt"));
                    d.close();

                    workouts.add(w);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return workouts;
    }

    /**
     * Stores an upload result: clears need_sync and records the external id, the has-track flag
     * and the update time. updated_at is passed as a bound argument, while the numeric values are
     * concatenated into the statement.
     */
    public void markWorkoutAsSent(long id, WorkoutImportResult rs) {
        long external_id = rs.workout_id;
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.execSQL("update workouts set need_sync = 0, external_id = " + external_id +", external_updated_at = ?, external_has_track = "+rs.has_track+" where id= " + id,
                    new Object[]{String.valueOf(rs.updated_at)});
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes the workout row, then its lap rows.
     */
    public void deleteWorkout(long id) {
        SQLiteDatabase db = this._dbHelper.getWritableDatabase();
        try{
            db.delete("workouts", "id="+id, null);
            db.delete("workout_laps", "workout_id="+id, null);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns [distance sum (Long), duration sum (Long), calories sum (Integer), workout count
     * (Integer)] for workouts after date_from and before date_to, both exclusive text comparisons.
     * A null date_from drops the date filter, and date_to is then ignored too. sport_id 9999 means
     * every sport, and distance_and_duration_not_null keeps only rows where both values are above
     * 0.
     */
    private ArrayList _getWorkoutsSummaryData(String date_from, String date_to, int sport_id, boolean distance_and_duration_not_null) {
        ArrayList rs = new ArrayList();
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        try{
            // was_where records whether where has been written, so later conditions start with
            // and. The sport branch checks date_from instead, which is non-null exactly when
            // was_where was set.
            boolean was_where = false;
            String query = "select sum(distance) as sum_distance, sum(duration) as sum_duration, sum(calories) as sum_calories, count(id) as activities from workouts";
            if (date_from != null){
                was_where = true;
                query += " where datetime > '" + date_from + "' ";
                if (date_to != null)
                    query += " and datetime < '" + date_to +"' ";
            }

            if (sport_id != 9999){
                if (date_from != null)
                    query += " and ";
                else {
                    was_where = true;
                    query += " where ";
                }
                query += " type = " + String.valueOf(sport_id);
            }
            if (distance_and_duration_not_null)
            {
                if (!was_where)
                    query += " where ";
                else
                    query += " and ";
                query += " distance > 0 and duration > 0 ";
            }

            Cursor c = db.rawQuery(query, null);
            // An aggregate without group by yields one row even when nothing matches, so the list
            // normally holds four values.
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs.add(c.getLong(c.getColumnIndex("sum_distance")));
                rs.add(c.getLong(c.getColumnIndex("sum_duration")));
                rs.add(c.getInt(c.getColumnIndex("sum_calories")));
                rs.add(c.getInt(c.getColumnIndex("activities")));
            }
            c.close();
        }
        finally {
            if (db != null)
                db.close();
        }
        return rs;
    }

    /**
     * With gmt set, formats as "yyyy-MM-dd HH:mm" in GMT; otherwise as a date only in the default
     * time zone. SimpleDateFormat pads the year to the letter count, so the three-letter year
     * prints a four-digit year in full.
     */
    private String formatGMTDate(Date d, boolean gmt) {
        String format = "yyyy-MM-dd HH:mm";
        if (!gmt) {
            format = "yyy-MM-dd";
        }
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
        if (gmt) {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return df.format(d);
    }

    /**
     * Returns four strings for a report period and the period before it: [from, to, comparison
     * from, comparison to]. period_id 0, 1 and 2 cover the last 7, 30 and 365 days; 3 this month
     * to date; 4 the previous month; 5 this year to date; 6 the previous year. Any other id leaves
     * all four null, which disables the date filter downstream.
     */
    public ArrayList getWorkoutSummaryPeriodsFormatted(int period_id, boolean gmt) {
        ArrayList rs = new ArrayList();
        String date_from = null;
        String date_to = null;
        String date_comp_from = null;
        String date_comp_to = null;

        if (period_id == 1 || period_id == 0 || period_id == 2) {
            int last_days = 7;
            if (period_id == 1)
                last_days = 30;
            else if (period_id == 2)
                last_days = 365;

            // Trace for period 0 with today D: to is D 23:59:59, from is D-6 00:00:00, comparison
            // from is D-13 00:00:00, and comparison to is D-7 23:59:59. Both windows cover 7 whole
            // days.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            date_to = formatGMTDate(cal.getTime(), gmt);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            cal.add(Calendar.DAY_OF_MONTH, (last_days - 1) * -1);
            date_from = formatGMTDate(cal.getTime(), gmt);
            cal.add(Calendar.DAY_OF_MONTH, last_days * -1);
            date_comp_from = formatGMTDate(cal.getTime(), gmt);
            cal.add(Calendar.DAY_OF_MONTH, last_days - 1);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            date_comp_to = formatGMTDate(cal.getTime(), gmt);

        } else if (period_id == 3) {
            Calendar cal = Calendar.getInstance();
            Integer sel_month = cal.get(Calendar.MONTH);
            Integer sel_year = cal.get(Calendar.YEAR);
            Integer sel_day = cal.get(Calendar.DAY_OF_MONTH);

            // Runs from the 1st of this month to today at 23:59:59, and the comparison shifts both
            // by one month. Calendar.add clamps the day, so on the 31st after a 30-day month the
            // comparison ends on the 30th.
            Calendar new_cal = new GregorianCalendar(sel_year, sel_month, 1);

            date_from = formatGMTDate(new_cal.getTime(), gmt);

            Calendar to_cal = new GregorianCalendar(sel_year, sel_month, sel_day, 23, 59, 59);
            date_to = formatGMTDate(to_cal.getTime(), gmt);

            new_cal.add(Calendar.MONTH, -1);
            date_comp_from = formatGMTDate(new_cal.getTime(), gmt);

            to_cal.add(Calendar.MONTH, -1);
            date_comp_to = formatGMTDate(to_cal.getTime(), gmt);

        } else if (period_id == 4) {
            // Trace: new_cal starts at the 1st of last month (from). One second earlier is the end
            // of the month before (comparison to). Forward one second, one month, then back one
            // second gives the last second of last month (to). Forward one second and back two
            // months gives the 1st of the month before last (comparison from).
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            Integer sel_month = cal.get(Calendar.MONTH);
            Integer sel_year = cal.get(Calendar.YEAR);

            Calendar new_cal = new GregorianCalendar(sel_year, sel_month, 1);
            date_from = formatGMTDate(new_cal.getTime(), gmt);

            new_cal.add(Calendar.SECOND, -1);
            date_comp_to = formatGMTDate(new_cal.getTime(), gmt);

            new_cal.add(Calendar.SECOND, 1);
            new_cal.add(Calendar.MONTH, 1);
            new_cal.add(Calendar.SECOND, -1);

            date_to = formatGMTDate(new_cal.getTime(), gmt);

            new_cal.add(Calendar.SECOND, 1);
            new_cal.add(Calendar.MONTH, -2);
            date_comp_from = formatGMTDate(new_cal.getTime(), gmt);
        } else if (period_id == 5) {
            // Runs from 1 January to today at 23:59:58, since one second is taken off 23:59:59.
            // The comparison runs from 1 January last year to the same day last year, again ending
            // at 23:59:58: the second is added back, the year subtracted, then the second removed
            // again.
            Calendar cal = Calendar.getInstance();
            Integer sel_month = cal.get(Calendar.MONTH);
            Integer sel_year = cal.get(Calendar.YEAR);
            Integer sel_day = cal.get(Calendar.DAY_OF_MONTH);

            Calendar new_cal = new GregorianCalendar(sel_year, 0, 1);
            date_from = formatGMTDate(new_cal.getTime(), gmt);

            Calendar to_cal = new GregorianCalendar(sel_year, sel_month, sel_day, 23, 59, 59);
            to_cal.add(Calendar.SECOND, -1);
            date_to = formatGMTDate(to_cal.getTime(), gmt);

            new_cal.add(Calendar.YEAR, -1);
            to_cal.add(Calendar.SECOND, 1);
            date_comp_from = formatGMTDate(new_cal.getTime(), gmt);

            to_cal.add(Calendar.YEAR, -1);
            to_cal.add(Calendar.SECOND, -1);
            date_comp_to = formatGMTDate(to_cal.getTime(), gmt);
        } else if (period_id == 6) {
            // Trace with last year L: from is 1 January L, and comparison to is one second before
            // it, 31 December L-1 23:59:59. To is that instant plus one year, 31 December L
            // 23:59:59, and comparison from is 1 January L-1.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -1);
            Integer sel_year = cal.get(Calendar.YEAR);

            Calendar new_cal = new GregorianCalendar(sel_year, 0, 1);
            date_from = formatGMTDate(new_cal.getTime(), gmt);

            new_cal.add(Calendar.SECOND, -1);
            date_comp_to = formatGMTDate(new_cal.getTime(), gmt);

            new_cal.add(Calendar.YEAR, 1);
            date_to = formatGMTDate(new_cal.getTime(), gmt);
            new_cal.add(Calendar.SECOND, 1);
            new_cal.add(Calendar.YEAR, -2);

            date_comp_from = formatGMTDate(new_cal.getTime(), gmt);
        }
        rs.add(date_from);
        rs.add(date_to);
        rs.add(date_comp_from);
        rs.add(date_comp_to);

        return rs;
    }


    /**
     * Returns eight values: the four totals from _getWorkoutsSummaryData for the period, followed
     * by the four for its comparison period, with bounds always formatted in GMT. Example: index 0
     * is the period's distance sum and index 4 the comparison period's.
     */
    public ArrayList getWorkoutsSummaryData(int period_id, int sport_id, boolean distance_and_duration_not_null) {
        ArrayList periods = getWorkoutSummaryPeriodsFormatted(period_id, true);

        ArrayList rs = _getWorkoutsSummaryData((String) periods.get(0),(String) periods.get(1), sport_id, distance_and_duration_not_null);
        ArrayList rs_comp = _getWorkoutsSummaryData((String) periods.get(2),(String) periods.get(3), sport_id, distance_and_duration_not_null);
        rs.addAll(rs_comp);
        return rs;
    }


    /**
     * Upserts a settings value by key: a read-only query counts existing rows, then a writable
     * handle updates or inserts. Key and value pass through String.valueOf, so a null becomes the
     * text "null". Values are always stored as text, which the getSettings* readers parse.
     */
    public void setSettingsValue(String key, String value) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        int rows_found;
        try {
            Cursor c = db.rawQuery("select value from settings where key = ?", new String[]{String.valueOf(key)});
            rows_found = c.getCount();
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        SQLiteDatabase dbw = this._dbHelper.getWritableDatabase();
        try{
            if (rows_found > 0)
                dbw.execSQL("update settings set value = ? where key = ?", new Object[]{String.valueOf(value), String.valueOf(key)});
            else
                dbw.execSQL("insert into settings (key, value) values (?, ?)", new Object[]{String.valueOf(key), String.valueOf(value)});
        }
        finally {
            if (dbw != null)
                dbw.close();

        }
    }

    /**
     * Parses the stored value as an int, returning 0 when the key is missing or empty; a
     * non-numeric value throws NumberFormatException.
     */
    public int getSettingsIntValue(String key){
        int rs = 0;
        String value = getSettingsValue(key);
        if (!value.equals(""))
            rs = Integer.parseInt(value);
        return rs;
    }

    /**
     * Same as getSettingsIntValue but returns a boxed Long, 0 when the key is missing or empty.
     */
    public Long getSettingsLongValue(String key){
        Long rs = 0L;
        String value = getSettingsValue(key);
        if (!value.equals(""))
            rs = Long.parseLong(value);
        return rs;
    }


    /**
     * Returns the value for the key, or "" when no row exists; callers throughout this class treat
     * "" as an absent setting.
     */
    public String getSettingsValue(String key) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        String rs = "";
        try {
            Cursor c = db.rawQuery("select value from settings where key = ?", new String[]{String.valueOf(key)});
            if (c.getCount() > 0) {
                c.moveToFirst();
                rs = c.getString(c.getColumnIndex("value"));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }
        return rs;
    }

    /**
     * Always returns a two-element list [username, password], taken from the first authorization
     * row or two empty strings when the table is empty.
     */
    public ArrayList<String> getAuthenticationData() {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        ArrayList<String> a = new ArrayList<String>();
        try {
            Cursor c = db.rawQuery("select username, password from authorization", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                a.add(c.getString(c.getColumnIndex("username")));
                a.add(c.getString(c.getColumnIndex("password")));
            }
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        if (a.size() == 0) {
            a.add("");
            a.add("");
        }
        return a;

    }


    /**
     * Keeps a single stored login. If any authorization row exists, the update has no where clause
     * and overwrites every row; otherwise one row is inserted. null arguments are stored as the
     * text "null" through String.valueOf.
     */
    public void setAuthenticationData(String username, String password) {
        SQLiteDatabase db = this._dbHelper.getReadableDatabase();
        int rows_found;
        try {
            Cursor c = db.rawQuery("select * from authorization", null);
            rows_found = c.getCount();
            c.close();
        }
        finally {
            if (db!= null)
                db.close();
        }

        SQLiteDatabase dbw = this._dbHelper.getWritableDatabase();
        try{
            if (rows_found > 0)
                dbw.execSQL("update authorization set username = ?, password = ?", new Object[]{String.valueOf(username), String.valueOf(password)});
            else
                dbw.execSQL("insert into authorization (username, password) values (?, ?)", new Object[]{String.valueOf(username), String.valueOf(password)});
        }
        finally {
            if (dbw != null)
                dbw.close();
        }

    }



}
