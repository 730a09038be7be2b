/*
 * A mutable record of one workout with public fields and defaults, filled by its constructor or
 * field by field. It is read by the list adapter and by the upload task.
 */
package com.bralaza.runlogcom;

import java.util.ArrayList;

public class WorkoutData {
    public int icon;
    public Long id;
    public int type;
    /**
     * WorkoutAdapter parses this as epoch seconds in decimal text.
     */
    public String datetime;
    public String description = "";
    public int duration = 0;
    public int pause_duration = 0;
    public int distance = 0;
    public int calories = 0;
    public int hr_avg = 0;
    public int hr_max = 0;
    public int has_comments = 0;
    /**
     * A value above 0 makes WorkoutAdapter show the race icon.
     */
    public long event_id = 0;
    public String event_name = "";
    public long shoes;
    public int laps = 0;
    public Integer listPosition = null;
    /**
     * Null or 0 is treated by WorkoutAdapter as not uploaded.
     */
    public Long external_id;
    public int external_has_track = 0;
    public String external_updated_at = "";
    public float lat = 0;
    public float lng = 0;
    public EventData eventData = new EventData();

    public ArrayList<WorkoutLapData> laps_data = new ArrayList<WorkoutLapData>();

    boolean futureEvent = false;

    public WorkoutData() {
    }


    /**
     * The lng parameter comes before lat, and avg_hr and max_hr fill hr_avg and hr_max. The event
     * fields, laps, listPosition and icon keep their defaults.
     */
    public WorkoutData(long id, int type, String datetime, int duration, int pause_duration, int distance, Long external_id, String description, int calories, long shoes, String external_updated_at, int external_has_track, float lng, float lat, int avg_hr, int max_hr, int has_comments) {
        this.type = type;
        this.id = id;
        this.datetime = datetime;
        this.duration = duration;
        this.pause_duration = pause_duration;
        this.calories = calories;
        this.distance = distance;
        this.shoes = shoes;
        this.external_id = external_id;
        this.external_has_track = external_has_track;
        this.external_updated_at = external_updated_at;
        this.description = description;
        this.lat = lat;
        this.lng = lng;
        this.hr_avg = avg_hr;
        this.hr_max = max_hr;
        this.has_comments = has_comments;
    }
}
