/*
 * Plain holder for one in-progress workout's duration, distance, activity type and position. Both
 * constructors zero or assign every field directly.
 */
package com.bralaza.runlogcom;

public class ActiveWorkoutData
{
    public long duration;
    public float distance;
    public int activity_type;

    public double lat;
    public double lng;

    public ActiveWorkoutData()
    {
        this.lat = 0;
        this.lng = 0;
        this.duration = 0;
        this.activity_type = 0;
        this.distance = 0;
    }

    /**
     * Takes longitude before latitude, so callers must pass them in that order.
     */
    public ActiveWorkoutData(long duration, float distance, double lng, double lat, int activity_type)
    {
        super();
        this.duration = duration;
        this.distance = distance;
        this.activity_type = activity_type;
        this.lng = lng;
        this.lat = lat;
    }
}
