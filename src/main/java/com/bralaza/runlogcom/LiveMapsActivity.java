/*
 * Shows a map with the route read from a track file on external storage and extends that route
 * live from the device's location fixes. Each resume checks Play services and calls
 * setUpMapIfNeeded, which gets the map once and then redraws the route through renderRoute.
 * renderRoute draws the stored points, fits the camera to them and installs the listeners that
 * append new fixes. The fields lastFix, pLine and trackLocation are shared by renderRoute, its
 * listeners and the touch callback. lastFix limits how often fixes are appended, and trackLocation
 * decides whether the camera follows each appended point. A banner ad is shown unless
 * DataS.noAds() says otherwise, and a layer button cycles the map type.
 */
package com.bralaza.runlogcom;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class LiveMapsActivity extends FragmentActivity implements TouchableWrapper.UpdateMapAfterUserInterection {

	/**
	 * Stays null until setUpMapIfNeeded gets the map from the fragment. The layer button does
	 * nothing while it is null, and a non-null value makes later resumes redraw instead of
	 * fetching again.
	 */
	private GoogleMap mMap = null;
	/**
	 * The route line on the map. renderRoute replaces it, and the location listener creates it if
	 * it is still null and then appends points to it.
	 */
	private Polyline pLine = null;
	private AdView adView;
	/**
	 * Holds the current step of the layer-button cycle; the value 2 marks the hybrid step rather
	 * than the map type being shown.
	 */
	private int mType = GoogleMap.MAP_TYPE_NORMAL;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Request code passed to the Play services error dialog.
	 */
	final int RQS_GooglePlayServices=1;
	/**
	 * Wall-clock time in milliseconds of the last accepted location fix. renderRoute resets it, so
	 * the first live point is appended no sooner than 8 s after a render.
	 */
	Long lastFix;
	/**
	 * When true, every appended fix recenters the camera. Map clicks and user drags clear it;
	 * resume and the my-location button set it again.
	 */
	boolean trackLocation = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_live_maps);
		
		RelativeLayout adlayout = (RelativeLayout) findViewById(R.id.bannerLaps);
		
		// Without ads the banner container is collapsed with GONE so that it takes no layout
		// space.
		if (!DataS.noAds()) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			
			
			// The banner spans the width, keeps its own height and is centred at the top of its
			// container.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		
			adlayout.addView(adView, params);
			
			AdRequest adRequest = new AdRequest.Builder().
	        		build();
		    adView.loadAd(adRequest);
		} else {
			// hide ads layout
			adlayout.setVisibility(View.GONE);
		}
		
		ImageView layerToggle = (ImageView) findViewById(R.id.mapTypeIV);
		// Only tints the button grey while pressed and white on release. It returns false so the
		// click listener below still receives the tap.
		layerToggle.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(Color.parseColor("#d0d0d0"));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                	v.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
                }
            }
			return false;
			}
		});
		layerToggle.setOnClickListener(new View.OnClickListener() {

			/**
			 * Toggles through map types when view is clicked
			 */
			public void onClick(View v) {
				// The cycle goes normal, then hybrid, then terrain, then back to normal. A tap
				// before the map exists changes neither the map type nor mType.
				if (mMap != null) {
					if (mType == GoogleMap.MAP_TYPE_NORMAL) {
						mType = 2;
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					}  else if (mType == 2) {
						mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						mType = GoogleMap.MAP_TYPE_TERRAIN;
					} else if (mType == GoogleMap.MAP_TYPE_TERRAIN) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						mType = GoogleMap.MAP_TYPE_NORMAL;
					}
				}
			}
			
		});
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
		
		// Each return to the screen resumes following the user's position, even if it was turned
		// off before leaving.
		trackLocation = true;
		
		int resultCode= GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		 // The map is set up only when Play services report success; any other result shows the
		 // library's resolution dialog and leaves the map untouched.
		 if (resultCode == ConnectionResult.SUCCESS)
		 {
			 setUpMapIfNeeded();
		 }
		 else
		 {
			 GooglePlayServicesUtil.getErrorDialog(resultCode,this,RQS_GooglePlayServices).show();
		 }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Get an Analytics tracker to report the activity start
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause() {
		// The ad is paused before the superclass call, which mirrors the order used in onResume.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
	    // Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
	    super.onDestroy();
	}
	
	/**
	 * On the first successful call this fetches the map, turns on the my-location layer and draws
	 * the route. Later calls remove the old route line first, so the redraw picks up points
	 * written to the file since the last render. If the fragment returns no map, mMap stays null
	 * and the next resume tries again.
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
	        // Obtain the SupportMapFragment, and get the map.
	        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	        // Check if we were successful in obtaining the map.
	        if (mMap != null) {
	            // The my-location layer is what produces the fixes handled by the listener that
	            // renderRoute installs.
	            mMap.setMyLocationEnabled(true);
	            renderRoute();
	        }
	    } else {
	    	if (pLine != null) {
	    		pLine.remove();
	    	}
	    	renderRoute();
	    }
	}
	
	/**
	 * Reads the track file and draws its points as a 5 px blue line. When there are more than two
	 * points it fits the camera to them and adds a start marker. It then registers the click,
	 * my-location and location-change listeners that keep the line growing. It uses mMap without a
	 * null check, so it must be called only after the map has been obtained.
	 */
	private void renderRoute() {
		// This timestamp starts the throttle window for the location listener.
		lastFix = new Date().getTime();
		boolean has_track = true;
		
		
		
		File file = null;
		try {
			// has_track becomes false only if building the File throws. A file that does not exist
			// is handled later, when opening it fails.
			file = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example/current_track.rlg");
		} catch(Exception ex) {
			has_track = false;
		}
		
		if (has_track) {
			
			
			PolylineOptions pOptions = new PolylineOptions()
		     .width(5)
		         .color(Color.BLUE);
			
			// all points included in route
			// will help to use map zoom features
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			
			// The file is expected to start with a ":points" line, followed by one "lon;lat" line
			// per point. Any other first line leaves the point list empty.
			try (BufferedReader br=new BufferedReader(new FileReader(file)))
	        {  
	           String line;

	           line = br.readLine();
	           String[] values;
	           
	           LatLng first_point = new LatLng(0,0);
	           LatLng last_point = new LatLng(0,0);
	           
	           int line_counter = 0;
	           
	           if (line != null && line.equals(":points")) {
		           while ((line=br.readLine())!=null)  
		           {  
		        	// get values
		           	values = line.split(";");
		           	
		           	// The first field is the longitude and the second the latitude, so the line
		           	// "16.9;52.4" becomes LatLng(52.4, 16.9). Both values are parsed as float.
		           	LatLng point = new LatLng(Float.parseFloat(values[1]), Float.parseFloat(values[0]));
		           	pOptions.add(point);
		        	boundsBuilder.include(point);
		        	
		        	// Only the first parsed point is remembered as the start; last_point is
		        	// overwritten on every line.
		        	if (line_counter==0) {
		        		// first
		        		first_point = point;
		        	}
		        	
		        	line_counter++;
		        	last_point = point;
		           }
	           }
	           
	           // The line is added even when it has no points, so later location fixes have
	           // something to extend.
	           pLine = mMap.addPolyline(pOptions);
	           
	           // With three or more points the camera is fitted and the start marker is added;
	           // with zero to two points the camera stays where it is.
	           if (line_counter > 2) {
	            LatLngBounds bounds = boundsBuilder.build();
	            
	            // Passing the screen width and height lets the update be built before the map view
	            // has been measured. The 80 px padding keeps the route away from the edges.
	            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 80);
	            mMap.moveCamera(cu);
	            
	            // map markers
				IconGenerator iconFactory = new IconGenerator(this);
				addIcon(mMap, iconFactory, getString(R.string.createwStart), first_point);
				
				// Recentering on the last point after the bounds fit keeps the fitted zoom but
				// centres the view on where the track currently ends.
				mMap.moveCamera(CameraUpdateFactory.newLatLng(last_point));
	           }
	        }  
	        catch(IOException ioe) {
	        }
			
			// These listeners are set whether or not the file could be read, because an
			// IOException only skips the drawing above.
			mMap.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
				
				@Override
				public boolean onMyLocationButtonClick() {
					trackLocation = true;
					// Returning false lets the map's default my-location button action still move
					// the camera.
					return false;
				}
			});
			
			mMap.setOnMapClickListener(new OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng latLng) {
					// Any tap on the map stops the camera from following new fixes.
					trackLocation = false;
				}
			});
			
			mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location location) {
					
					Long current_ts = new Date().getTime();
					
					LatLng point = new LatLng(location.getLatitude(), location.getLongitude()); 
					
					// Fixes are accepted at most once per 8 s window. If a render happens at t=0,
					// a fix at 5 s is dropped, a fix at 9 s is appended and sets lastFix to 9 s,
					// and the next accepted fix must arrive after 17 s.
					if ((current_ts - lastFix) > 8000) {
					
						lastFix = current_ts;
						
						// The line can be null here when the file could not be opened, so it is
						// created empty before the first live point.
						if (pLine == null) {
							PolylineOptions pOptions = new PolylineOptions()
						     .width(5)
						     .color(Color.BLUE);
							pLine = mMap.addPolyline(pOptions);
						}
						
						// The line's points are fetched, extended by one and set back, because the
						// new point has to be applied through setPoints.
						List<LatLng> points = pLine.getPoints();
						points.add(point);
						pLine.setPoints(points);
		
						if (trackLocation) {
							mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
						}
					}
				}
			});
		}
	}
	
	/**
	 * Adds a marker whose icon is a bubble rendered from the text. It uses the generator's own
	 * anchor so the bubble points at the given position instead of being centred on it.
	 */
	static void addIcon(GoogleMap map, IconGenerator iconFactory, String text, LatLng position) {
	    MarkerOptions markerOptions = new MarkerOptions().
	            icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
	            position(position).
	            anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

	    map.addMarker(markerOptions);
	}

	/**
	 * The map wrapper reports that the user moved the map, which stops automatic recentering until
	 * resume or the my-location button turns it back on.
	 */
	@Override
	public void onUpdateMapAfterUserInterection() {
		// stop tracking when view moved
		trackLocation = false;
	}
	
	
}
