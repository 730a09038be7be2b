/*
 * One lap's totals, with zero defaults from the no-argument constructor.
 */
package com.bralaza.runlogcom;

public class WorkoutLapData {
    public long duration;
    public float distance;
    public int calories;
    public int hr_avg;
    public int hr_max;
    public double lat;
    public double lng;

    public WorkoutLapData() {
        duration = new Long(0);
        distance = new Float(0);
        calories = 0;
        hr_avg = 0;
        hr_max = 0;
        lat = 0;
        lng = 0;
    }

    /**
     * This constructor leaves lat and lng at their default 0.
     */
    public WorkoutLapData(long duration, float distance, int calories, int hr_avg, int hr_max) {
        this.duration = duration;
        this.distance = distance;
        this.calories = calories;
        this.hr_avg = hr_avg;
        this.hr_max = hr_max;
    }
}
