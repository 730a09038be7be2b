/*
 * Keeps an activity's header sport icon in step with the saved "workout_type" setting. It copies
 * the setting into the shared DataS.wType and shows the drawable named sport_<id>. Tapping the
 * icon opens a sport list; the choice is saved, shown, and pushed to the dashboard. initialize
 * must be called after the activity's layout is set, because it looks up the icon view.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class AppHeader {
	private Activity activity;
	private DataLayer dataLayer;
	
	public AppHeader(Activity activity) {
		this.activity = activity;
		this.dataLayer = new DataLayer(activity.getBaseContext());
	}
	
	public void refreshIcon() {
        String s_wtype = dataLayer.getSettingsValue("workout_type");
        // An unset setting falls back to sport 0. For example, "" becomes "0", which selects
        // drawable sport_0.
        s_wtype = ((s_wtype.equals("")) ? "0" : s_wtype);
	    DataS.wType = Integer.parseInt(s_wtype);
	    
        ImageView wType = (ImageView) activity.findViewById(R.id.imageViewMainSportSelected);
        // The drawable is found by its name at run time, so each sport id needs a matching
        // sport_<id> drawable.
        int iconResource = activity.getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_"+String.valueOf(DataS.wType), null, null);
	    wType.setImageResource(iconResource);
	}
	
	public void initialize() { 
		refreshIcon();
		
        final ImageView wType = (ImageView) activity.findViewById(R.id.imageViewMainSportSelected);
        wType.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {  
			    	case MotionEvent.ACTION_DOWN: {  
			    		v.setBackgroundColor(Color.parseColor("#3080ff"));
			            break;  
			        }  
			        case MotionEvent.ACTION_UP: {  
			        	v.setBackgroundColor(Color.TRANSPARENT);
			            break;  
			        }  
			    }  
				return false;
			}
	    
		
        });
	        
		wType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	
            	final String[] items = DataS.getSportNames(activity);
        		
        		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        		ab.setTitle(activity.getString(R.string.select));
        		
        		ab.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface arg0, int arg1) {              
        				// The tapped list position is translated to a sport id through DataS, not
        				// used as the id directly.
        				int sport_id = DataS.getSportIdByPosition(arg1);
        				dataLayer.setSettingsValue("workout_type", String.valueOf(sport_id));
        				DataS.wType = sport_id;
        				
        				int sport_resource_id = activity.getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_"+String.valueOf(DataS.wType), null, null);
                        wType.setImageResource(sport_resource_id);
                        // Requires DashboardActivity.instance to be non-null when a sport is
                        // picked.
                        DashboardActivity.instance.refreshSportIcon();
        			}
        		});
        		ab.show();
            }
        });
	}
}
