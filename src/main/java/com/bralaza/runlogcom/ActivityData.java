/*
 * Plain holder for one stored workout: ids, sport type, start text, durations, distance and sync
 * metadata. Numeric counters start at zero, and description and external_updated_at start empty.
 */
package com.bralaza.runlogcom;

public class ActivityData {

    public long id;
    public int type;
    public String datetime;
    public int duration = 0;
    public int pause_duration = 0;
    public int distance = 0;
    public int calories = 0;
    public long shoes;

    public Integer listPosition = null;
    public int icon;
    public Long external_id;
    public int external_has_track = 0;
    public String description = "";
    public int laps = 0;
    public String external_updated_at = "";

    public ActivityData(){}

    /**
     * sport_id is stored as type, and the fields that are not parameters keep their declared
     * defaults.
     */
    public ActivityData(long activity_id, int sport_id, String datetime, int duration, int pause_duration, int distance){
        this.type = sport_id;
        this.id = activity_id;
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
    }
}
