/*
 * Picks a track file from the intent extras, draws its points as a blue line on the map fragment's
 * map and frames the whole route. The start and finish markers use the first and last points read,
 * drawn with LiveMapsActivity's icon helper. Only a file whose first line is the ":points" header
 * gives points; otherwise the map shows an empty line and no markers.
 */
package com.bralaza.runlogcom;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows a saved track on a map: "workout_id" gives that workout's track, "friend" the friend's
 * track downloaded last.
 */
public class WorkoutMapActivity extends FragmentActivity {

	/**
	 * Taken from the layout's map fragment in onCreate and used only by renderRoute.
	 */
	private GoogleMap mMap;
	Polyline pLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_map);

		Bundle extras = getIntent().getExtras();
		// The friend flag wins: with "friend" true, any workout_id is ignored; with neither extra
		// the id reads as 0.
		String suffix = extras.getBoolean("friend") ? "friend" : String.valueOf(extras.getLong("workout_id"));
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// For workout 42 this reads "workout-tracker.example/track_42.rlg" under external storage.
		renderRoute(new File(Environment.getExternalStorageDirectory(), "workout-tracker.example/track_" + suffix + ".rlg"));
	}

	/**
	 * Reads the track as LiveMapsActivity does: ":points", then one "longitude;latitude;..." line
	 * a point.
	 */
	private void renderRoute(File file) {
		PolylineOptions pOptions = new PolylineOptions().width(5).color(Color.BLUE);
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		// Both stay null until a point is read, which is how renderRoute knows the file had
		// points.
		LatLng first_point = null;
		LatLng last_point = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			// A missing or different header skips the loop, leaving an empty line and no markers.
			if (line != null && line.equals(":points")) {
				while ((line = br.readLine()) != null) {
					String[] values = line.split(";");
					// Longitude is the first field and latitude the second, so the order is
					// swapped for LatLng.
					LatLng point = new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
					pOptions.add(point);
					// Every point widens the bounds so the camera later fits the whole route.
					boundsBuilder.include(point);
					if (first_point == null) {
						first_point = point;
					}
					last_point = point;
				}
			}
			br.close();
		} catch (IOException ioe) {
		}

		// Added even when empty so pLine is set whatever the file held.
		pLine = mMap.addPolyline(pOptions);
		// LatLngBounds.Builder.build needs at least one included point, so framing and markers
		// wait for one.
		if (first_point != null) {
			// The view size is passed because the map may not be laid out yet; 80 px keeps the
			// markers off the edges.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 80));
			IconGenerator iconFactory = new IconGenerator(this);
			LiveMapsActivity.addIcon(mMap, iconFactory, getString(R.string.createwStart), first_point);
			// With a single point, start and finish sit on the same spot.
			LiveMapsActivity.addIcon(mMap, iconFactory, getString(R.string.mapFinish), last_point);
		}
	}
}
