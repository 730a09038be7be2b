/*
 * Static helpers shared across the app. They format distance, speed, pace and duration according
 * to the unit and velocity settings in DataS. They also estimate calories, hash credentials, test
 * connectivity, convert dp to pixels, parse dates and show a one-button alert. Inputs are metres,
 * milliseconds and km/h; each formatter converts to miles itself.
 */
package com.bralaza.runlogcom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static String BILLING4 = "9JwXHB3Os1ZXvPzNZTlk8WGGp6PrTapOnHcRxWIZIuW/aiBg13YVO2XyZKYdjorjefWBejE8O2lQ/9Ju/hJzB/CDaEnwYhMz60dI3FOCYHmkH9T/ZPTNLen7LYZRnpnF1lnxWjtPB+r6J8cLqWQKM0T5TF7Lyx50hYrOilAaZmMHhDgK3t2d+3fK6Ydj1xyI+2/eR6O1tWlhA3mFhkB6IxVpLUpxPkWbDzkNlvt9AFcH1Pu/uZPI0w0FbAzQSX7Mwg9so98M1ZaywbH+x/NHMKAWlQsno6KAkGckZXw7YU4Wlt45g8trWKCEZYnBTQGmKRQIDAQAB";

	@SuppressLint("FloatMath")
	public static String formatDistance(float distance) {
		int km_value; int m_value;
		String s;
		// DataS.unit 1 selects miles; any other value selects metric.
		if (DataS.unit == 1) {
			float milesDistance = (float) (distance / 1609.344);
			DecimalFormat df = new DecimalFormat("#.##");
			// "#.##" keeps at most two decimals and drops trailing zeros: 3218.688 m is exactly 2
			// miles and prints "2 mi".
			s = df.format(milesDistance) + " mi";
		} else {
			km_value = (int) Math.floor((distance / 1000));
			m_value  = Math.round(distance - km_value*1000); 
			// A remainder that rounds up to 1000 m carries into the kilometres.
			if (m_value == 1000) { km_value++; m_value = 0; }
			String str_m_value;
			// Pads the metres to three digits: 5 becomes "005" and 50 becomes "050".
			if (m_value < 10) {
				str_m_value = "00"+m_value;
			} else if (m_value < 100) {
				str_m_value = "0"+m_value;
			} else {
				str_m_value = String.valueOf(m_value);
			}
			s = String.valueOf(km_value) + "km " + str_m_value + "m";
		}
		return s;
	}
	
	public static String getBillingKey() {
		// Joins the three DataS parts and BILLING4 in that order.
		return DataS.BILLING_KEY1 + DataS.BILLING_KEY2 + DataS.BILLING_KEY3 + BILLING4;
	}
	
	public static String formatDistanceMiles(float distance) {
		float milesDistance = (float) ((distance / 1609.344));
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(milesDistance);
	}
	
	public static String formatDistanceKilometers(float distance) {
		int km_value; 
		km_value = (int) Math.floor((distance / 1000));
		return String.valueOf(km_value);
	}
	
	public static String formatDistanceMeters(float distance) {
		int km_value, m_value; 
		km_value = (int) Math.floor((distance / 1000));
		// Same split as formatDistance, but only the padded metres are returned, e.g. 1050 m gives
		// "050".
		m_value  = Math.round(distance - km_value*1000); 
		String str_m_value;
		if (m_value < 10) {
			str_m_value = "00"+m_value;
		} else if (m_value < 100) {
			str_m_value = "0"+m_value;
		} else {
			str_m_value = String.valueOf(m_value);
		}
		return str_m_value;
	}

	public static float getAvarageSpeed(float distance, long duration)
	{
		float km_value = distance/1000;
		float h_value = duration / 3600000F;
		// The result is in km/h, and a zero duration gives 0 instead of a division by zero. E.g.
		// 5000 m over 1,800,000 ms is 5 / 0.5 = 10 km/h.
		return (h_value > 0) ?km_value/h_value:0;
	}

	public static String formatComparisonPaceFromSpeed(float speed, float otherSpeed, Context ctx) {
		String unit = "km";
	    if (DataS.unit == 1) {
	    	speed = speed / 1.609344f;
	    	otherSpeed = otherSpeed / 1.609344f;
			unit = "mi";
	    }
	    
		// Minutes per unit for each speed; the absolute gap is turned into seconds. E.g. 12 vs 10
		// km/h is 5 vs 6 min, a 60 s gap, shown as "01:00/km".
		float p1 = 60/speed;
		float p2 = 60/otherSpeed;
		float dr = Math.abs(p1 - p2)*60;
		String pace = String.format(Locale.ENGLISH, "%02d:%02d",
				((int)(dr%3600))/60,
				(int)(	dr	%	60));
		
		return pace+"/"+unit;
	}
	
	public static String formatPaceFromSpeed(float speed, Context ctx) {
		String unit = "km";
	    if (DataS.unit == 1) {
	    	speed = speed / 1.609344f;
			unit = "mi";
	    }
		// Seconds per km or mile, e.g. 12 km/h gives 300 s, shown as "05:00/km". Minutes are taken
		// modulo 60, so paces of an hour or more wrap around. A zero speed gives infinity, which
		// the casts turn into "00:00".
		float dr = 3600 / speed;
		String pace = String.format(Locale.ENGLISH, "%02d:%02d",
				((int)(dr%3600))/60,
				(int)(	dr	%	60));
		
		return pace + "/"+unit;
	}
	
	public static String formatSpeed(float speed) {
		return formatSpeed(speed, null);
	}

	public static String formatSpeed(float speed, Context ctx) {
		// DecimalFormat uses the default locale, so the decimal separator can vary; at most one
		// decimal is kept.
		DecimalFormat vf = new DecimalFormat("#.#");
		String unit = " km/h";
	    if (DataS.unit == 1) {
	    	speed = speed / 1.609344f;
			unit = "  mi/h";
	    }
		String formatted = vf.format(speed);
		return formatted+unit;
	}
	
	public static String formatVelocity(float speed, Context ctx) {
		// DataS.velocityType 1 shows pace; any other value shows speed.
		return (DataS.velocityType == 1) ? formatPaceFromSpeed(speed, ctx) : formatSpeed(speed, ctx);
	}

	public static String formatHumanizedDuration(long durationMillis) {
		long dr = durationMillis / 1000;
		// E.g. 3,725,000 ms is 3725 s, shown as "1h 02m 05s"; the hours have no upper limit.
		return String.format(Locale.ENGLISH, "%dh %02dm %02ds", dr / 3600, (dr % 3600) / 60, (dr % 60));
		
	}
	public static String formatIntervalDurationAndDistance(long duration, float distance) {
		String durationPart= "";
		String distancePart = "";
		String separator = "";
		// A part is left out when its value is not positive, and " + " appears only when both
		// parts are present: 600,000 ms and 1500 m give "0:10:00 + 1km 500m".
		if (duration > 0) {
			durationPart = formatDuration(duration);
		}
		if (distance > 0) {
			distancePart = formatDistance(distance);
		}
		if (duration > 0 && distance > 0) {
			separator = " + ";
		}
		return durationPart+separator+distancePart;
	}
	
	public static String formatShortDuration(long durationMillis) {
		long dr = durationMillis / 1000;
		// Whole hours are dropped: 3,725,000 ms gives "02:05".
		return String.format(Locale.ENGLISH, "%02d:%02d", (dr % 3600) / 60, (dr % 60));
		
	}

	public static String formatDuration(long durationMillis) {
		long dr = durationMillis / 1000;
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", dr / 3600, (dr % 3600) / 60, (dr % 60));
	}
	
	public static String formatDurationHours(long durationMillis) {
		long dr = durationMillis / 1000;
		return String.format(Locale.ENGLISH, "%d", dr / 3600);
	}
	
	public static String formatDurationMinutes(long durationMillis) {
		long dr = durationMillis / 1000;
		return String.format(Locale.ENGLISH, "%02d", (dr % 3600) / 60);
	}
	
	public static String formatDurationSeconds(long durationMillis) {
		long dr = durationMillis / 1000;
		return String.format(Locale.ENGLISH, "%02d", (dr % 60));
	}

	public static void showAlert(Context context, String message) {
		AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// Dialog buttons dismiss the dialog on click, so the empty listener just closes it;
		// because of setCancelable(false), OK is the only way to close it.
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		
		alertDialog = alertDialogBuilder.create();
		// Any exception from show is swallowed, and then no dialog appears.
		try{
			alertDialog.show();
		}catch(Exception e){
		}
	}
	
	public static float calories(float distance, long duration, float weight, int workout_type)
	{
		float base_calories_value;
		float base_speed;
		float speed_factor;
		float speed;
		float weight_factor;
		float rs=0;
		// Types 0-2, 3 and 4 each have their own base, reference speed and speed factor; any other
		// type returns 0. Per km the value is base + 0.649 × weight + (speed − reference) ×
		// factor. E.g. type 0, 10,000 m in one hour at weight 70 gives 10 × (30 + 45.43 − 1.5) =
		// 739.3.
		if(workout_type == 0 || workout_type == 1 || workout_type == 2)
		{
			base_calories_value = 30;
			base_speed = 11;
			speed_factor = 1.5f;
			
			speed = getAvarageSpeed(distance, duration);
			weight_factor = 0.649f;
			rs = distance/1000*(base_calories_value + weight_factor*weight + (speed-base_speed)*speed_factor );
		}
		
		else if(workout_type == 3)
		{
			base_calories_value = 20;
			base_speed = 70;
			speed_factor = 0.75f;
			
			speed = getAvarageSpeed(distance, duration);
			weight_factor = 0.649f;
			rs = distance/1000*(base_calories_value + weight_factor*weight + (speed-base_speed)*speed_factor);
			
		}
		
		else if(workout_type == 4)
		{
			base_calories_value = 30;
			base_speed = 40;
			speed_factor = 1f;
			
			speed = getAvarageSpeed(distance, duration);
			weight_factor = 0.649f; 
			rs = distance/1000*(base_calories_value + weight_factor*weight + (speed-base_speed)*speed_factor);
		}
		return rs;
	}
	
	public static String getHashUserPasswd(String username, String password) {
		// The input is username, an underscore, then password; getBytes uses the platform default
		// charset.
		String plaintext = username+"_"+password;
		String hashtext="";
	    try {
	    		MessageDigest m = MessageDigest.getInstance("MD5");
		    	m.reset();
		    	m.update(plaintext.getBytes());
		    	byte[] digest = m.digest();
		    	BigInteger bigInt = new BigInteger(1,digest);
		    	hashtext = bigInt.toString(16);
		    	// Now we need to zero pad it if you actually want the full 32 chars.
		    	while(hashtext.length() < 32 ){
		      		hashtext = "0"+hashtext;
		    	}
		} catch (Exception e) {
		}
	    return hashtext;
	}
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		return false;
	}
	
	public static JSONObject getPixelSizes(Context context) {
		// Get the screen's density scale 
		final float scale = context.getResources().getDisplayMetrics().density;
		JSONObject rs = new JSONObject();
		// Convert the dps to pixels, based on density scale 
		try 
		{
			// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 2 dp gives
			// 3.5, so 3 px, and 5 dp gives 8.0, so 8 px.
			rs.put("dp2", (int) (2 * scale + 0.5f));
			rs.put("dp5", (int) (5 * scale + 0.5f));
			rs.put("dp32", (int) (32 * scale + 0.5f));
			rs.put("dp42", (int) (42 * scale + 0.5f));
		} catch(JSONException e) {
			
		}
		return rs;
	}
	
	public static Calendar getCalendarFromDateString(String date) {
		// Expects the string to begin with a ten-character year-month-day part joined by hyphens;
		// a shorter string throws.
		String started_at_parts[] = date.substring(0, 10).split("-");
		int startYear = Integer.parseInt(started_at_parts[0]);
		// Calendar months count from 0, so the parsed month is lowered by one.
		int startMonth = Integer.parseInt(started_at_parts[1])-1;
		int startDay = Integer.parseInt(started_at_parts[2]);
				
		Calendar calendar = Calendar.getInstance();
		// Only the date is set; the time-of-day fields keep the current time from getInstance.
		calendar.set(startYear, startMonth, startDay);
		return calendar;
	}
}
