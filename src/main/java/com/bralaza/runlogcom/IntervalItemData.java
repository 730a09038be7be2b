/*
 * Plain holder for one interval step: type 0 for duration or 1 for distance, pace 0..2, and a
 * value in milliseconds or meters.
 */
package com.bralaza.runlogcom;

public class IntervalItemData {
	public long id = 0;
    public String name = "";
    public int type = 0;
    public int pace = 0;
    public long value = 0;
    public IntervalItemData(){
    	
    }
    
    public IntervalItemData(int type, int pace, long value){
    	this.id = id;
    	this.type = type;
    	this.pace = pace;
    	this.value = value;
    	this.name = String.valueOf(value);
    }
}
