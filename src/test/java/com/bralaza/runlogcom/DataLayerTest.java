/*
 * Stores three manual workouts through DataLayer, two within the last 30 days and one 45 days
 * back, and checks that getWorkoutsSummaryData sums only the two recent ones while the older one
 * counts toward the previous 30 days.
 */
package com.bralaza.runlogcom;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void storedWorkoutsCountInTheLast30DaysOnly() {
        DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Kept as long so that 45 * day, 3,888,000,000 ms, doesn't overflow int.
        long day = 24 * 3600 * 1000L;
        dataLayer.addManualActivity(0, gmt.format(new Date(System.currentTimeMillis() - day)), 1800000, 5000, 0, 300, "");
        dataLayer.addManualActivity(3, gmt.format(new Date(System.currentTimeMillis() - 2 * day)), 3600000, 20000, 0, 500, "");
        dataLayer.addManualActivity(0, gmt.format(new Date(System.currentTimeMillis() - 45 * day)), 1200000, 4000, 0, 200, "");

        ArrayList summary = dataLayer.getWorkoutsSummaryData(1, 9999, false);
        // 25000 is 5000 + 20000; below, 5400000 ms is 30 + 60 minutes and 800 is 300 + 500
        // calories.
        assertEquals(25000L, summary.get(0));
        assertEquals(5400000L, summary.get(1));
        assertEquals(800, summary.get(2));
        assertEquals(2, summary.get(3));
        // the workout 45 days ago falls in the 30 days before
        assertEquals(4000L, summary.get(4));
        assertEquals(1, summary.get(7));
    }
}
