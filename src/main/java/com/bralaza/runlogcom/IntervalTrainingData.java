/*
 * Holds one interval training with its list of steps and sums the step values by kind.
 */
package com.bralaza.runlogcom;

import java.util.ArrayList;

public class IntervalTrainingData {
	public long id = 0;
    public String name = "";

	public int items_count = 0;
	
	public ArrayList<IntervalItemData> interval_items = new ArrayList<IntervalItemData>();
    
    public IntervalTrainingData(){    	
    }
    public IntervalTrainingData(long id, String name){
    	this.id = id;
    	this.name = name;
    }
    /**
     * Sums the values of duration steps (type 0); other types are skipped, and an empty list gives
     * 0.
     */
    public long getTotalDuration(){
    	IntervalItemData iid;
    	long rs = 0;
    	for(int i = 0; i < interval_items.size(); i++){
    		iid = interval_items.get(i);
    		if(iid.type == 0){
    			rs += iid.value;
    		}
    	}
    	return rs;
    }
    
    /**
     * Works like getTotalDuration but for distance steps (type 1).
     */
    public long getTotalDistance(){
    	IntervalItemData iid;
    	long rs = 0;
    	for(int i = 0; i < interval_items.size(); i++){
    		iid = interval_items.get(i);
    		if(iid.type == 1){
    			rs += iid.value;
    		}
    	}
    	return rs;
    }
}
