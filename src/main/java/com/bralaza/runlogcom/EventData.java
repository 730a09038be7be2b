/*
 * Field holder for one event; start stays null, while distance and the mDay, mMonth and mYear
 * parts default to 0.
 */
package com.bralaza.runlogcom;

public class EventData {
    int unit = 0;
    boolean future = false;
    long eventId = 0;
    int sportId = 0;
    String name = "";
    String city = "";
    double lat = 0;
    double lng = 0;

    long distance;
    int mDay;
    int mMonth;
    int mYear;


    String country_code = "";
    String start;
}
