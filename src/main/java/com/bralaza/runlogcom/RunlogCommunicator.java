/*
 * Sends the user's data to a remote HTTP server and applies the server's answers to the local
 * database. Each request method builds its own HttpClient with timeouts and a multipart POST to an
 * endpoint under the host. Most of them add the fields u, p and h, where h is a 32-digit hex MD5
 * of "username_password". Each one reads the whole body into a string and parses it as JSON.
 * Methods that return a status start from 2, which survives any I/O, parse or non-200 failure.
 * synchronizeActivities is the main path: it reads sync markers from DataLayer settings, sends
 * them, writes the returned changes into the database and stores new markers.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep only the credentials, the email and a copy of the host. Every request builds a
 * fresh DefaultHttpClient, so no connection or cookie state carries from one call to the next.
 */
public class RunlogCommunicator{
	/**
	 * Copied from DataS.hostname when the object is created, so later changes to DataS.hostname do
	 * not reach an existing instance. The event methods further down read DataS.hostname directly
	 * instead of this field.
	 */
	String hostname = DataS.hostname;
	/**
	 * Starts as an empty string rather than null. sendActivityUpdate treats an empty username or
	 * password as not logged in, while the event methods only test for null.
	 */
	String username = "";
	String password = "";
	/**
	 * Stays empty unless the three-argument constructor is used, in which case signin sends the
	 * empty value as field "e".
	 */
	String email = "";
	
	/**
	 * For every request except signin, which is the only one that reads the email.
	 */
	public RunlogCommunicator(String _username, String _password){
		this.username = _username;
		this.password = _password;
	}
	
	/**
	 * Needed before signin, which sends the email as part "e" together with language and timezone.
	 */
	public RunlogCommunicator(String _username, String _password, String _email){
		this.username = _username;
		this.password = _password;
		this.email = _email;
	}

	/**
	 * Posts the credentials to the mobile_set endpoint and returns the server's "status" wrapped
	 * in a SimpleResult with an empty message. Only the key "is_private" adds a payload. Any other
	 * key still sends u, p and h and returns whatever status the server gives for a request
	 * without "priv". On any failure the status stays 2.
	 */
	public SimpleResult setValue(String key, String value){
		int rs=2;
		// 10 s to open the connection and 25 s of silence allowed while waiting for data;
		// exceeding either surfaces as an IOException and leaves rs at 2.
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 25000; //25sec
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_set");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        // The hash input joins username and password with an underscore, so for user "ab" and
	        // password "cd" the bytes hashed are those of "ab_cd".
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    // getBytes uses the platform default charset, so the hash depends on that encoding
		    // when the credentials contain non-ASCII characters.
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    // Signum 1 makes the 16-byte digest read as a non-negative number, so toString(16)
		    // never yields a minus sign.
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    // toString(16) drops leading zeros, so a digest whose first byte is 0x0a prints as 31
		    // digits and gets one "0" prepended to reach 32.
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			// Every text part is encoded as UTF-8 so non-ASCII usernames, descriptions or event
			// names reach the server intact.
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			
			// Only this key is understood: its value goes out as "priv", and "what" tells the
			// endpoint which setting it is.
			if("is_private".equals(key)){
				entity.addPart("priv", new StringBody(value,chars));
				entity.addPart("what", new StringBody("is_private",chars));
			}
			entity.addPart("h", new StringBody(hashtext,chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// A non-200 answer is not read at all and the method returns 2, the same value as a
			// network or parse failure.
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				// Copies the body in 512-byte chunks until read returns -1 at end of stream, so a
				// body of any length ends up in memory before parsing.
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				// Decoded with the platform default charset, not the UTF-8 used for the request
				// parts.
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				// getInt throws JSONException when "status" is missing or not a number, and the
				// assignment is skipped, so rs remains 2.
				rs = jObject.getInt("status");
			}
		} catch (IOException e) {
			// All three failures are only printed. The caller cannot tell a network error from a
			// hashing or JSON error, because each of them yields status 2.
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new SimpleResult(rs,"");
	}

	/**
	 * Posts to the mobile_signup endpoint with username, password, email, a two-letter language
	 * and the device timezone ID. It returns the server's status, message and the name of the
	 * offending field. On failure the result is status 2 with empty message and field.
	 */
	public SignupTaskResult signin(){
		int rs=2;
		String msg = "";
		String field = "";
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 25000; //25sec
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_signup");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }
			// getDisplayLanguage names the language in the device's own locale, so a Polish device
			// reports "polski" and an English one "English". Only the four spellings below map to
			// "pl"; every other language, for example "Deutsch", is sent as "en".
			String lan = Locale.getDefault().getDisplayLanguage();
			Log.e("CHUJ",lan);
			if(lan.equals("polski")||lan.equals("Polski")||lan.equals("Polish")||lan.equals("polish")){
				lan = "pl";
			}else{
				lan="en";
			}
			Charset chars = Charset.forName("UTF-8");
			// An ID such as "Europe/Berlin", sent as "t" so the server can interpret the account's
			// times in the user's zone.
			String timezoneID = TimeZone.getDefault().getID(); 
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("e", new StringBody(this.email,chars));
			entity.addPart("l", new StringBody(lan,chars));
			entity.addPart("t", new StringBody(timezoneID,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");
				// rs is already set from "status" before these reads. If "msg" or "field" is
				// missing, the result carries the server's status with empty strings for the
				// missing values.
				msg = jObject.getString("msg");
				field = jObject.getString("field");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new SignupTaskResult(rs, msg, field);		
	}

	// Sync workouts, events, notices and plans with the server and save them to db
	public int synchronizeActivities(Context context) {
		// Each marker is read from the settings table. An empty value means that marker has never
		// been set and its form field is omitted. last_comment_check and last_plans_sync have
		// .equals called on them below, so getSettingsValue must return non-null for those two
		// keys.
		DataLayer dataLayer = new DataLayer(context);
		String last_external_sync = dataLayer.getSettingsValue("last_external_sync");
		String last_comment_check = dataLayer.getSettingsValue("last_comment_check");
		String last_plans_sync = dataLayer.getSettingsValue("last_plans_sync");
		int rs=2;
		// Longer limits than the single-item requests: 30 s to connect and 100 s between packets.
		int connectionTimeoutMillis = 30000; //30sec
		int socketTimeoutMillis = 100000; //100sec
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_workouts_sync");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }
		    // Local wall-clock time of the device, formatted as "yyyy-MM-dd HH:mm" in the default
		    // timezone with English digits, sent as "lt".
		    Date localDate = new Date( );		    
		    String lt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(localDate);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("lt", new StringBody(lt,chars));
			// Sends DataS.upgradedToEvents as "0" or "1". While it is 0 the response must also
			// contain "event_workouts", read further down.
			entity.addPart("sv", new StringBody(String.valueOf(DataS.upgradedToEvents),chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			// "a" is the updated_at of the last workout applied by a previous sync. It is omitted
			// on the very first sync, so that request carries no "a" marker.
			if(!"".equals(last_external_sync))
				entity.addPart("a", new StringBody(last_external_sync,chars));
			if(!last_comment_check.equals(""))
				entity.addPart("cm", new StringBody(last_comment_check,chars));
			// Plans are always requested, so a successful response must carry "plans",
			// "free_plans" and "server_time" for savePlansResponse.
			entity.addPart("plans", new StringBody("1",chars));
			if(!last_plans_sync.equals(""))
				entity.addPart("last_plans_sync", new StringBody(last_plans_sync,chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");

				// The database is touched only when the server answers status 1; any other status
				// is returned as is, with nothing stored.
				if(rs==1){
					// The value is discarded, but getString still throws if "server_time" is
					// absent, which aborts the sync before any local change.
					jObject.getString("server_time");
					// remove deleted ids
					JSONArray deleted_ids = jObject.getJSONArray("deleted");
					// Server IDs with no matching local workout are skipped, so repeated deletions
					// of the same ID are harmless.
					for(int i=0;i<deleted_ids.length();i++){
						long external_id = deleted_ids.getLong(i);
						WorkoutData w = dataLayer.getWorkoutByExternalId(external_id);
						if(w!=null)
							dataLayer.deleteWorkout(w.id);
					}

					// parse other activities sent by server
					JSONArray workouts = jObject.getJSONArray("workouts");
	 				// Each workout is matched to a local row or inserted, and any JSON field read
	 				// with a plain getter is required. A missing one throws, and the catch at the
	 				// end stops the whole sync midway.
	 				for(int i=0;i<workouts.length();i++){
		 				JSONObject workout = workouts.getJSONObject(i);
		 				long external_id = workout.getLong("id");
		 				
		 				Long distance = workout.getLong("distance");
		 				if(distance==null)
		 					distance = 0L;
		 				Long local_id = null;
		 			
		 				// external_code carries the local ID the device sent when uploading. If it
		 				// is missing or not a number, local_id stays null and the fallback match
		 				// below is skipped.
		 				try{
		 					local_id = workout.getLong("external_code");
		 				} catch(Exception e){

		 				}
		 				
		 				long duration = workout.getLong("duration");
		 				int calories = workout.getInt("calories");
		 				int shoes = workout.getInt("shoes");
		 				int has_track =  workout.getInt("has_track");
		 				int sport_id =  workout.getInt("sport_id");
		 				
		 				// Heart-rate values are optional: a missing or non-numeric hr_max or
		 				// hr_avg leaves 0.
		 				int hr_max = 0;
		 				try{
		 					hr_max = workout.getInt("hr_max");
		 				} catch(Exception e){
							
						}
						
						int hr_avg = 0;
		 				try{
		 					hr_avg = workout.getInt("hr_avg");
		 				} catch(Exception e){
							
						}
						
						double lng = workout.getDouble("lng");
						double lat = workout.getDouble("lat");
						
						// The event fields are read without fallbacks. A workout lacking any of
						// them, such as "event_lat", throws here, and the workouts before it in
						// the array are already saved.
						EventData e = new EventData();
						e.name = workout.getString("event_name");
						e.eventId = workout.getLong("event_id");
						e.distance = workout.getLong("event_distance");
						e.city = workout.getString("event_city");
						e.sportId = workout.getInt("event_sport_id");
						e.start =  workout.getString("event_start");
						e.lng = workout.getDouble("event_lng");
						e.lat = workout.getDouble("event_lat");

		 				String updated_at = workout.getString("updated_at");
		 				String description = workout.getString("description");
		 				String started_at = workout.getString("datetime");
		 				// First lookup is by the server's ID; a null result means the device has
		 				// not seen this server workout yet, or stored it without the server ID.
		 				WorkoutData w = dataLayer.getWorkoutByExternalId(external_id);
		 				
		 				int year;
		 				int month;
		 				int day;
		 				String[] started_at_parts;
		 				// started_at is either a date-time longer than 10 characters or a bare
		 				// "yyyy-MM-dd". The long form is cut to its first 10 characters before
		 				// splitting on "-", so year, month and day are always the first three
		 				// parts.
		 				started_at_parts = started_at.split("-");
		 				
		 				if(started_at.length()>10){
			 				String substr = started_at.substring(0,10);
			 				started_at_parts = substr.split("-");
			 				year = Integer.parseInt(started_at_parts[0]);
			 				month = Integer.parseInt(started_at_parts[1]);
			 				day = Integer.parseInt(started_at_parts[2]);
		 				}
		 				else{
		 					// For a bare 10-character date the parts come straight from the split,
		 					// and the value is rebuilt as that day at 12:00:00 local time in
		 					// "yyyy-MM-dd HH:mm:ss" form.
		 					year = Integer.parseInt(started_at_parts[0]);
			 				month = Integer.parseInt(started_at_parts[1]);
			 				day = Integer.parseInt(started_at_parts[2]);
			 				int hour = 12;
			 				int minute = 0;
			 				// getDateTime feeds java.util.Date, whose months count from 0, so
			 				// month 3 (March) is passed as 2 and formats back as "03".
			 				started_at = getDateTime(year,month-1,day,hour,minute);
		 				}

		 				// if activity not exists check based on local id
		 				if(w==null){		 					
			 				// Fallback for a workout this device uploaded whose server ID was
			 				// never stored locally. It is looked up by start date and the local ID
			 				// from external_code. On a hit, the server ID is written to that row
			 				// so later syncs find it by the first lookup.
			 				if(local_id!=null){
			 					w = dataLayer.getWorkoutUploadedWithoutResponse(year, month, day, local_id);
			 					if(w!=null){
			 						dataLayer.updateExternalIdOnWorkout(local_id, external_id);
			 					}
			 				}
		 				}
		 				
		 				if(w==null){
		 					JSONArray laps = workout.getJSONArray("laps");
		 					// No local row matched either way, so the workout is inserted with its
		 					// laps array, event data and the server's updated_at.
		 					dataLayer.addExternalActivity(sport_id, started_at, duration, distance, shoes, calories, description, external_id, updated_at, laps, has_track, e, lat, lng, hr_avg, hr_max);
		 				}
		 				else{
		 					
		 					int need_sync = 0;
		 					
		 					// w.datetime holds seconds since the epoch as a string; multiplying by
		 					// 1000 gives the milliseconds Date expects.
		 					Long dv = Long.parseLong(w.datetime)*1000;// its need to be in milisecond
	                		Date df = new java.util.Date(dv);
	                		// getYear counts from 1900 and getMonth from 0, hence +1900 and +1.
	                		// When the local calendar day equals the server's, started_at becomes
	                		// null, so updateActivity receives null instead of the server's start
	                		// time.
	                		if((df.getYear()+1900)==year && (df.getMonth()+1)==month && df.getDate()==day){
	                			started_at = null;
	                		}
		 					
	                		// update the activity only when the server's updated_at differs from the one saved in local db
		 					if(w.external_updated_at==null || w.external_updated_at.equals("")){
		 						// A local row without a stored server timestamp only gets the
		 						// server's updated_at and has_track recorded; its other fields are
		 						// left as they are in this pass.
		 						dataLayer.updateActivityUpdatedAt(w.id,updated_at, has_track);
		 					}
		 					else{
		 						if(!w.external_updated_at.equals(updated_at)){		 							
		 							// The full set of server values, including event and position,
		 							// replaces the local ones only when the timestamps differ. An
		 							// equal updated_at means nothing changed on the server.
		 							dataLayer.updateActivity(w.id, sport_id, started_at, duration, distance, shoes, calories, description, updated_at, has_track, e, need_sync, lat, lng, hr_avg, hr_max);
		 						}
		 					}
		 				}
		 				// Written after every workout rather than once at the end, so the marker
		 				// ends as the updated_at of the last workout in array order. An exception
		 				// partway keeps the progress made up to the failing workout.
		 				dataLayer.setSettingsValue("last_external_sync", updated_at);
	 				}
	 				
	 				// jeżeli dopiero sparwowano zdarzenia to pobierz i pododawaj bo niesdzą w workout data
	 				if(DataS.upgradedToEvents==0){
						// Each element links a server workout ID to an event. Matching local
						// workouts get the event assigned; unknown IDs are skipped.
						JSONArray events = jObject.getJSONArray("event_workouts");
						for(int j=0;j<events.length();j++){
							JSONObject event = events.getJSONObject(j);
							long external_id = event.getLong("workout_id");
							
							EventData e = new EventData();
							e.name = event.getString("title");
							e.eventId = event.getLong("event_id");
							e.distance = event.getLong("distance");
							e.city = event.getString("location");
							e.sportId = event.getInt("sport_id");
							e.start =  event.getString("start");
							e.lng = event.getDouble("lng");
							e.lat = event.getDouble("lat");
							
							WorkoutData w = dataLayer.getWorkoutByExternalId(external_id);
							if(w!=null){
								dataLayer.assignEvent(w.id, e);
							}
						}
		 				// Set only after every element was processed, so a JSONException inside
		 				// the loop leaves it at 0 and the next sync sends "sv" 0 and receives the
		 				// list again.
		 				DataS.upgradedToEvents = 1;
	 				}
	 				
					// The array is read before the table is cleared, so a response without
					// "future_events" throws and leaves the old list. An empty array empties the
					// table.
					JSONArray future_events = jObject.getJSONArray("future_events");
					dataLayer.deleteAllFutureEvents();
					for(int j=0;j<future_events.length();j++){
						JSONObject event = future_events.getJSONObject(j);
						EventData e = new EventData();
						e.name = event.getString("title");
						e.eventId = event.getLong("event_id");
						e.distance = event.getLong("distance");
						e.city = event.getString("location");
						e.sportId = event.getInt("sport_id");
						e.start =  event.getString("start");
						e.lng = event.getDouble("lng");
						e.lat = event.getDouble("lat");
						dataLayer.addFutureEvent(e);
					}
					// The count is kept in DataS and persisted with the Context passed to this
					// method.
					DataS.friendsCount = jObject.getInt("friends_count");
					DataS.saveToStorage(context);
		 			
		 			// The comment marker and the plans marker are stored inside these two calls,
		 			// so the request markers above advance only when they finish.
		 			RunlogCommunicator.saveNoticesAndInvitationsResponse(jObject,dataLayer,false,null);
		 			RunlogCommunicator.savePlansResponse(jObject, dataLayer);
					
				}
				
			}
			
		}catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		// After status 1 has been read, a JSONException during the local update is caught and 1 is
		// still returned. For example, a workout lacking "lat" leaves earlier workouts saved and
		// the method reporting success.
		return rs;
	}
	
	
	/**
	 * Builds one plan entry from JSON. effort and speed fall back to 0 when missing or
	 * non-numeric; id, title, date, color, position, duration, distance and description are
	 * required and throw JSONException if absent.
	 */
	private static PlanEntryData getPlanEntryFromJSONObject(JSONObject entry) throws JSONException{
		PlanEntryData planEntry = new PlanEntryData();
		planEntry.id = entry.getLong("id");
		planEntry.title = entry.getString("title");
		planEntry.start = entry.getString("date");
		
		try{
			planEntry.effort = entry.getInt("effort");
		}catch(Exception e){
			planEntry.effort = 0;
		}

		planEntry.color 	= entry.getInt("color");
		planEntry.position 	= entry.getInt("position");
		planEntry.duration = entry.getLong("duration");
		planEntry.distance = entry.getLong("distance");
		
		try{
			// The JSON number is read as double and narrowed to float, so a speed such as
			// 3.3333333333 is stored with float precision.
			planEntry.speed = (float)entry.getDouble("speed");
		}catch(Exception e){
			planEntry.speed = 0;
		}
		
		planEntry.description = entry.getString("description");
		
		return planEntry;
	}
	
	/**
	 * Replaces plans rather than merging them. Each plan is deleted by user_plan_id and rebuilt
	 * from the response unless it is marked deleted. Free plan entries are handled the same way by
	 * their own ID, and last_plans_sync is stored last. A JSONException goes to the caller with
	 * the plans before it already replaced and the marker unchanged.
	 */
	public static void savePlansResponse(JSONObject jObject, DataLayer dataLayer) throws JSONException{
		Log.e("TAG","Save plans Response");
		JSONArray plans = jObject.getJSONArray("plans");
		JSONArray entries;
		JSONObject plan;
		JSONObject entry;
		int deleted = 0;
		for(int i = 0; i < plans.length(); i++){
			plan = plans.getJSONObject(i);
			// The value is discarded here, but a missing "id" throws before the local plan is
			// removed.
			plan.getLong("id");
			long user_plan_id = plan.getLong("user_plan_id");
			
			// A plan flagged deleted is still removed locally by the check below, but is not
			// re-added.
			deleted = plan.getBoolean("deleted") ? 1 : 0;
			
			// If exists - remove plan and create new
			if(dataLayer.userPlanExists(user_plan_id))
				dataLayer.deleteUserPlan(user_plan_id);
			
			if(deleted==0){
				// Every activity is parsed into memory before addPlan runs, so a bad entry throws
				// with the old plan already deleted and the new one not yet added.
				ArrayList<PlanEntryData> planEntries = new ArrayList<PlanEntryData>();
				entries = plan.getJSONArray("activities");
				for(int j=0; j < entries.length(); j++){
					entry = entries.getJSONObject(j);
					
					PlanEntryData planEntry = getPlanEntryFromJSONObject(entry);				
					planEntries.add(planEntry);
				}
				dataLayer.addPlan(plan.getLong("user_plan_id"),plan.getLong("id"),plan.getString("title"),plan.getString("start"),plan.getString("end"),plan.getString("description"),planEntries);
			}
		}
		
		// Set free plans
		entries = jObject.getJSONArray("free_plans");
		// Each entry is parsed before its local copy is removed, so an entry missing a required
		// field throws before its deletion.
		for(int i = 0; i < entries.length(); i++){
			entry = entries.getJSONObject(i);
			
			PlanEntryData planEntry = getPlanEntryFromJSONObject(entry);
			
			if(dataLayer.freePlanEntryExists(planEntry.id))
				dataLayer.deleteFreePlanEntry(planEntry.id);
			
			// "deleted" is required on every free entry; a true value leaves the entry removed.
			deleted = entry.getBoolean("deleted") ? 1 : 0;
			if(deleted==0)
				dataLayer.addFreePlanEntry(planEntry);
		}
		
		// Stored after all plans and free entries succeeded. If any of them threw, the next sync
		// sends the previous last_plans_sync and gets those changes again.
		String last_plans_sync = jObject.getString("server_time");
		dataLayer.setSettingsValue("last_plans_sync", last_plans_sync);
	}
	
	/**
	 * Marks local workouts that have new comments, stores server_time as last_comment_check and
	 * adds notices. It then replaces the invitation list with the one in the response. Any missing
	 * key throws JSONException to the caller.
	 */
	public static void saveNoticesAndInvitationsResponse(JSONObject jObject, DataLayer dataLayer, boolean showNotice, Context context) throws JSONException{
		// Read first, so a response without "server_time" throws before any local change.
		String last_comment_check_str = jObject.getString("server_time");
		JSONArray with_comments = jObject.getJSONArray("workout_comments");
		WorkoutData w;
		
		// The array holds server workout IDs; IDs with no local workout are ignored.
		for(int j = 0; j < with_comments.length(); j++){
			Long external_id = with_comments.getLong(j);
			w = dataLayer.getWorkoutByExternalId(external_id);
			if(w != null)
				dataLayer.updateActivityHasComment(w.id);
		}
		
		// Stored before notices and invitations are processed, so if the "notifications" array is
		// missing, the comment marker has still advanced.
		dataLayer.setSettingsValue("last_comment_check", last_comment_check_str);
		
		JSONArray notifications = jObject.getJSONArray("notifications");
		for(int j = 0; j < notifications.length(); j++){
			JSONObject notice = notifications.getJSONObject(j);
			String noticeType = notice.getString("type");
			
			// Notices about the user's own workouts are stored against the local workout ID and
			// dropped when that workout is not on the device.
			if(noticeType.equals("my_workout")){
				Long external_id = notice.getLong("workout_id");
				w = dataLayer.getWorkoutByExternalId(external_id);
				
				if(w!=null)
					dataLayer.addNotice(noticeType, w.id, notice.getString("user"), notice.getInt("users_count"), notice.getString("datetime"));
			}
			else if(noticeType.equals("other_workout")){
				// Notices about others' workouts keep the server's workout ID, since such workouts
				// have no local row. Types other than these two are ignored.
				Long external_id = notice.getLong("workout_id");
				dataLayer.addNotice(noticeType, external_id, notice.getString("user"), notice.getInt("users_count"), notice.getString("datetime"));
			}
		}
		
		JSONArray invitations = jObject.getJSONArray("invitations");
		// The old invitations are deleted after the array is read, so a missing "invitations" key
		// keeps them. Each element is a two-item array: a numeric ID at index 0 and a string at
		// index 1.
		dataLayer.deleteAllInvitations();
		for(int j = 0; j<invitations.length(); j++){
			JSONArray user = invitations.getJSONArray(j);
			dataLayer.addFriend(user.getLong(0), user.getString(1), 0);
		}
	}
	
	/**
	 * Posts the server ID of a workout as "w" to mobile_delete and returns the server's status, or
	 * 2 on any failure. A null ID is sent as the text "null" by String.valueOf.
	 */
	public int deleteActivity(Long external_id){
		int rs = 2;
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 20000; //20sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_delete");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			entity.addPart("w", new StringBody(String.valueOf(external_id),chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return rs; 
	}

	/**
	 * Posts the shoes' server ID as "s" to mobile_delete_shoes and returns the server's status, or
	 * 2 on any failure.
	 */
	public int deleteShoes(Long external_id){
		int rs = 2;
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 20000; //20sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_delete_shoes");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			entity.addPart("s", new StringBody(String.valueOf(external_id),chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return rs; 
	}
	
	/**
	 * Creates or updates shoes on the server and returns a two-element list: the status first,
	 * then the server ID of the shoes. Both start as 2 and 0. If "status" is read but "id" is
	 * missing, the list holds the real status with ID 0.
	 */
	public ArrayList<Long> saveShoes(Long external_id, String name, int hidden, int type){
		int rs = 2;
		HttpClient httpClient = new DefaultHttpClient();
		long shoes_id = 0;
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 20000; //20sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_save_shoes");		
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			entity.addPart("b", new StringBody(name,chars));
			entity.addPart("type", new StringBody(String.valueOf(type),chars));
			// String.valueOf on a null Long sends the text "null" as "s".
			entity.addPart("s", new StringBody(String.valueOf(external_id),chars));
			entity.addPart("hid", new StringBody(String.valueOf(hidden),chars));
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");
				shoes_id = jObject.getLong("id");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ArrayList<Long> result = new ArrayList<Long>();
		result.add(Long.valueOf(rs));
		result.add(Long.valueOf(shoes_id));
		
		return result; 
	}
	
	/**
	 * Sends only u, p and h to mobile_auth, checking the stored credentials, and returns the
	 * server's status: 2 on network, hash or JSON failure, or on a non-200 answer.
	 */
	public int authorize(){
		int rs = 2;
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 20000; //20sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_auth");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				rs = jObject.getInt("status");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return rs; 
	}

	/**
	 * Uploads one workout as a JSON part plus its track file if one exists. The result starts as
	 * (null, null, 0); it stays that way on network failure. A server answer other than "ok" gives
	 * (0L, null, 0), so a null workout_id and 0 mean different things.
	 */
	public WorkoutImportResult sendWorkout(WorkoutData workoutData){
		WorkoutImportResult rs = new WorkoutImportResult(null, null, 0);
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 40000; //40sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/track_upload");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Log.i("Runlog","W: "+workoutData.datetime);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }

	        Log.i("Runlog",this.username);
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			String timezoneID = TimeZone.getDefault().getID(); 
			entity.addPart("t", new StringBody(timezoneID,chars));
			entity.addPart("h", new StringBody(hashtext,chars));

			// Seconds are turned into milliseconds and formatted in the device's default zone. The
			// zone ID goes along as "t", so the server can place "yyyy-MM-dd HH:mm" in time.
			Long dv = Long.parseLong(workoutData.datetime)*1000;// its need to be in milisecond
            Date df = new java.util.Date(dv);
            String vv = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(df);

	        JSONObject object = new JSONObject();
            try {
                // This inner catch covers only these puts. org.json rejects NaN or infinite
                // doubles, so such a distance would be left out and the upload would still go
                // ahead.
                object.put("version", DataS.versionCode);
                object.put("id", workoutData.id);
                object.put("date", vv);
				object.put("type", workoutData.type);
				object.put("device_name", getDeviceName());
                object.put("distance", workoutData.distance);
				object.put("description", workoutData.description);
                object.put("calories", workoutData.calories);
                object.put("hr_avg", workoutData.hr_avg);
                object.put("hr_max", workoutData.hr_max);
                
                object.put("external_id", workoutData.external_id);
                object.put("shoes", workoutData.shoes);
                object.put("duration", workoutData.duration);

                // Before the events upgrade only positive event IDs are sent; after it, 0 is sent
                // as well.
                if(workoutData.event_id > 0 || DataS.upgradedToEvents==1)
                	object.put("event_id", workoutData.event_id);	
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
	        JSONArray lapsObj = new JSONArray();
	        // laps_data must be non-null. A JSONException from a lap put is not caught by the
	        // inner try and ends the whole upload with rs unchanged.
	        for(int i = 0; i< workoutData.laps_data.size(); i++){
	        	JSONObject lapObj = new JSONObject();
	        	lapObj.put("duration", workoutData.laps_data.get(i).duration);
	        	lapObj.put("distance", workoutData.laps_data.get(i).distance);
	        	lapObj.put("calories", workoutData.laps_data.get(i).calories);
	        	lapObj.put("hr_avg", workoutData.laps_data.get(i).hr_avg);
	        	lapObj.put("hr_max", workoutData.laps_data.get(i).hr_max);
	        	lapsObj.put(lapObj);
	        }
	        object.put("laps",lapsObj);
	        
            entity.addPart("workout", new StringBody(object.toString(), chars));
            
			// The track lives under the external storage directory as "track_" plus the local
			// workout ID plus ".rlg". A workout without that file is uploaded without a "track"
			// part.
			File f = new File(Environment.getExternalStorageDirectory(),"workout-tracker.example/track_"+workoutData.id+".rlg");
			
			if(f.exists())
				entity.addPart("track", new FileBody(f));
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				// Any value of "rs" other than "ok" returns at once; a missing "rs" throws and the
				// initial all-null result is returned.
				if(!jObject.getString("rs").equals("ok"))
					return new WorkoutImportResult(0L, null, 0);
				rs.workout_id = jObject.getLong("workout_id");
				rs.updated_at = jObject.getString("updated_at");
				// workout_id and updated_at are already set if "has_track" is missing, so a partly
				// filled result can come back.
				rs.has_track = jObject.getInt("has_track");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Sends the current position, distance and elapsed time of an active workout and returns true
	 * only when the server answers "ok". Empty credentials return false with no request.
	 */
	public boolean sendActivityUpdate(ActiveWorkoutData a){
		boolean rs = false;
		if(this.username.equals("") || this.password.equals(""))
			return false;
		
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		// Both limits are 10 s, so the call gives up sooner than the workout upload.
		int socketTimeoutMillis = 10000; //10sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_activity_update");
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));	        
	        JSONObject object = new JSONObject();
            try {
                object.put("version", DataS.versionCode);
                object.put("d", a.distance);
                // The elapsed time comes from DataS.getWDuration, not from the passed object,
                // formatted by Utils.formatDuration.
                object.put("t", Utils.formatDuration(DataS.getWDuration()));
                object.put("lng", a.lng);
                object.put("lat", a.lat);
                object.put("type", a.activity_type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            entity.addPart("activity", new StringBody(object.toString(), chars));
						
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				JSONObject jObject = new JSONObject(dataAsString);
				if(jObject.getString("rs").equals("ok"))
					rs = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Posts an event ID to decline_event and returns the server's whole JSON answer. Any
	 * exception, or a non-200 answer, gives null, and the caller must handle that. The host is
	 * read from DataS, not the instance field.
	 */
	JSONObject declineEvent(long event_id){
		JSONObject rs = null;
		try{
	        HttpClient httpClient = new DefaultHttpClient();
			int connectionTimeoutMillis = 10000; //10sec
			int socketTimeoutMillis = 10000; //10sec
	        HttpParams httpParams = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
	        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
	        HttpContext localContext = new BasicHttpContext();
	        HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile/decline_event");	
	        
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	     
	        Charset chars = Charset.forName("UTF-8");

	        // add params if user is logged
	        if(this.username!=null && this.password!=null){
		        // The fields default to empty strings, so objects built by either constructor pass
		        // this test and send u, p and h, even when those are empty.
		        String plaintext = this.username+"_"+this.password;
			    MessageDigest m = MessageDigest.getInstance("MD5");
			    m.reset();
			    m.update(plaintext.getBytes());
			    byte[] digest = m.digest();
			    BigInteger bigInt = new BigInteger(1,digest);
			    String hashtext = bigInt.toString(16); 
			    while(hashtext.length() < 32 ){
			    	hashtext = "0"+hashtext;
			    }
			    
				entity.addPart("u", new StringBody(this.username,chars)); 
				entity.addPart("p", new StringBody(this.password,chars));		
				entity.addPart("h", new StringBody(hashtext,chars));
	        }
	        
			// getLanguage gives a lower-case code such as "en" or "pl", not the display name that
			// signin compares.
			String lang_code = Locale.getDefault().getLanguage();
			entity.addPart("lang", new StringBody(lang_code,chars)); 
			entity.addPart("event_id", new StringBody(String.valueOf(event_id),chars));
	
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				rs = new JSONObject(dataAsString);
			}
		} catch (Exception e)
		{

		}

		return rs;  
	}
	
	/**
	 * Same request shape as declineEvent but posts to join_event; it returns the parsed answer, or
	 * null on any exception or non-200 status.
	 */
	JSONObject joinEvent(long event_id){
		JSONObject rs = null;
		try{
	        HttpClient httpClient = new DefaultHttpClient();
			int connectionTimeoutMillis = 10000; //10sec
			int socketTimeoutMillis = 10000; //10sec
	        HttpParams httpParams = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
	        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
	        HttpContext localContext = new BasicHttpContext();
	        HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile/join_event");	
	        
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	     
	        Charset chars = Charset.forName("UTF-8");

	        // add params if user is logged
	        if(this.username!=null && this.password!=null){
		        String plaintext = this.username+"_"+this.password;
			    MessageDigest m = MessageDigest.getInstance("MD5");
			    m.reset();
			    m.update(plaintext.getBytes());
			    byte[] digest = m.digest();
			    BigInteger bigInt = new BigInteger(1,digest);
			    String hashtext = bigInt.toString(16); 
			    while(hashtext.length() < 32 ){
			    	hashtext = "0"+hashtext;
			    }
			    
				entity.addPart("u", new StringBody(this.username,chars)); 
				entity.addPart("p", new StringBody(this.password,chars));		
				entity.addPart("h", new StringBody(hashtext,chars));
	        }
	        
			String lang_code = Locale.getDefault().getLanguage();
			entity.addPart("lang", new StringBody(lang_code,chars)); 
			entity.addPart("event_id", new StringBody(String.valueOf(event_id),chars));
	
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				rs = new JSONObject(dataAsString);
			}
		} catch (Exception e)
		{

		}

		return rs;  
	}
	
	/**
	 * Sends a new event's date, name, country code, city, distance, sport and position and returns
	 * the server's parsed JSON, or null on any failure.
	 */
	JSONObject createEvent(EventData c){
		JSONObject rs = null;
		try{
	        HttpClient httpClient = new DefaultHttpClient();
			int connectionTimeoutMillis = 10000; //10sec
			int socketTimeoutMillis = 10000; //10sec
	        HttpParams httpParams = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
	        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
	        HttpContext localContext = new BasicHttpContext();
	        HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile/create_event");
	        
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	     
	        Charset chars = Charset.forName("UTF-8");

	        // add params if user is logged
	        if(this.username!=null && this.password!=null){
		        String plaintext = this.username+"_"+this.password;
			    MessageDigest m = MessageDigest.getInstance("MD5");
			    m.reset();
			    m.update(plaintext.getBytes());
			    byte[] digest = m.digest();
			    BigInteger bigInt = new BigInteger(1,digest);
			    String hashtext = bigInt.toString(16); 
			    while(hashtext.length() < 32 ){
			    	hashtext = "0"+hashtext;
			    }
			    
				entity.addPart("u", new StringBody(this.username,chars)); 
				entity.addPart("p", new StringBody(this.password,chars));		
				entity.addPart("h", new StringBody(hashtext,chars));
	        }
	        
			String lang_code = Locale.getDefault().getLanguage();
			entity.addPart("lang", new StringBody(lang_code,chars)); 
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    		// Date's constructor takes years since 1900 and months from 0, so mMonth must be
    		// 0-based: mMonth 0 with mDay 5 gives "-01-05" in the formatted date.
    		Date date = new Date(c.mYear - 1900,c.mMonth,c.mDay);
    		String formattedDate = dateFormat.format(date);
			entity.addPart("date", new StringBody(formattedDate,chars));
		
			entity.addPart("name", new StringBody(c.name,chars)); 
			entity.addPart("country_code", new StringBody(c.country_code,chars)); 
			entity.addPart("city", new StringBody(c.city,chars)); 			
			entity.addPart("distance", new StringBody(String.valueOf(c.distance),chars));
			entity.addPart("sport_id", new StringBody(String.valueOf(c.sportId),chars));
			entity.addPart("lat", new StringBody(String.valueOf(c.lat),chars));
			entity.addPart("lng", new StringBody(String.valueOf(c.lng),chars));
	
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				rs = new JSONObject(dataAsString);
			}
		} catch (Exception e)
		{

		}

		return rs;  
	}

	/**
	 * Sends date, distance, sport and position to event_filter and returns the parsed JSON answer,
	 * or null on any exception or non-200 status. Unlike createEvent, it sends no name, city or
	 * country.
	 */
	JSONObject getEventByCriteria(EventData c){
		JSONObject rs = null;
		try{
	        HttpClient httpClient = new DefaultHttpClient();
			int connectionTimeoutMillis = 10000; //10sec
			int socketTimeoutMillis = 10000; //10sec
	        HttpParams httpParams = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
	        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
	        HttpContext localContext = new BasicHttpContext();
	        HttpPost httpPost = new HttpPost(DataS.hostname+"/mobile/event_filter");
	        
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	     
	        Charset chars = Charset.forName("UTF-8");

	        // add params if user is logged
	        if(this.username!=null && this.password!=null){
		        String plaintext = this.username+"_"+this.password;
			    MessageDigest m = MessageDigest.getInstance("MD5");
			    m.reset();
			    m.update(plaintext.getBytes());
			    byte[] digest = m.digest();
			    BigInteger bigInt = new BigInteger(1,digest);
			    String hashtext = bigInt.toString(16); 
			    while(hashtext.length() < 32 ){
			    	hashtext = "0"+hashtext;
			    }			    
				entity.addPart("u", new StringBody(this.username,chars)); 
				entity.addPart("p", new StringBody(this.password,chars));		
				entity.addPart("h", new StringBody(hashtext,chars));
	        }
	        
			String lang_code = Locale.getDefault().getLanguage();
			entity.addPart("lang", new StringBody(lang_code,chars)); 
				
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    		Date date = new Date(c.mYear - 1900,c.mMonth,c.mDay);
    		String formattedDate = dateFormat.format(date);
			entity.addPart("date", new StringBody(formattedDate,chars));

			entity.addPart("distance", new StringBody(String.valueOf(c.distance),chars));
			entity.addPart("sport_id", new StringBody(String.valueOf(c.sportId),chars));
			entity.addPart("lat", new StringBody(String.valueOf(c.lat),chars));
			entity.addPart("lng", new StringBody(String.valueOf(c.lng),chars));
	
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String dataAsString = new String(content.toByteArray());
				rs = new JSONObject(dataAsString);
			}
		} catch (Exception e)
		{

		}

		return rs;  
	}
	
	/**
	 * Reads the fields as local wall time and prints the same instant in GMT. In a zone at UTC+2,
	 * 14:00 local comes out as "12:00:00" with the date shifted when the hour crosses midnight.
	 */
	private String getDateUTCTime(int mYear, int mMonth, int mDay, int mHour,int mMinute ){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date(mYear - 1900,mMonth,mDay, mHour, mMinute, 0);
		return dateFormat.format(date);
	}
	
	
	/**
	 * Builds and prints in the default zone, so valid fields come back unchanged with ":00"
	 * seconds. Out-of-range ones roll over: month 12 (0-based) becomes January of the next year.
	 */
	private String getDateTime(int mYear, int mMonth, int mDay, int mHour,int mMinute ){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date(mYear - 1900,mMonth,mDay, mHour, mMinute, 0);	
		return dateFormat.format(date);
	}
	
	/**
	 * Asks mobile_map for a workout's track by its server ID and writes the response body through
	 * TrackFiles. For owner "friend" the request is flagged and saved with a null local ID. It
	 * returns 1 once a 200 answer is saved without an IOException, else 2; owner must not be null.
	 */
	public int downloadTrack(WorkoutData w, String owner){
		int rs = 2;
		HttpClient httpClient = new DefaultHttpClient();
		int connectionTimeoutMillis = 10000; //10sec
		int socketTimeoutMillis = 25000; //25sec
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(hostname+"/mobile_map");	
        MultipartEntity entity;
        try {
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        String plaintext = this.username+"_"+this.password;
		    MessageDigest m = MessageDigest.getInstance("MD5");
		    m.reset();
		    m.update(plaintext.getBytes());
		    byte[] digest = m.digest();
		    BigInteger bigInt = new BigInteger(1,digest);
		    String hashtext = bigInt.toString(16); 
		    while(hashtext.length() < 32 ){
		    	hashtext = "0"+hashtext;
		    }
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("u", new StringBody(this.username,chars));
			entity.addPart("p", new StringBody(this.password,chars));
			entity.addPart("h", new StringBody(hashtext,chars));
			entity.addPart("w", new StringBody(String.valueOf(w.external_id),chars));
			
			if(owner.equals("friend"))
				entity.addPart("friend", new StringBody("1",chars));
			
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
			
			if(response.getStatusLine().getStatusCode()==200){

				HttpEntity rentity = response.getEntity();
				TrackFiles tf = new TrackFiles();
				
				if(owner.equals("friend"))
					tf.saveDownloadedFile(null, rentity);
				else
					tf.saveDownloadedFile(w.id, rentity);
				
				rs = 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Builds a display name from Build values. A model that already begins with the manufacturer
	 * (case-sensitive) is capitalized alone: "abc x1" from maker "abc" becomes "Abc X1". The one
	 * maker named in the code is written in that fixed spelling. Otherwise the maker is
	 * capitalized and joined to the raw model: "abc" and "Z9" give "Abc Z9".
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else if(manufacturer.equalsIgnoreCase("HTC")) {
	    return "HTC " + model;
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	/**
	 * Uppercases the first letter of each whitespace-separated word and leaves every other
	 * character as it is. Non-letters do not clear the flag, so "x 9a" becomes "X 9A". Null or
	 * empty input is returned unchanged.
	 */
	private static String capitalize(String input) {
		if(!TextUtils.isEmpty(input)){
			char[] arr = input.toCharArray();
			boolean capitalizeNext = true;
			String phrase = "";
			for (char c : arr) {
				if (capitalizeNext && Character.isLetter(c)) {
					phrase += Character.toUpperCase(c);
					capitalizeNext = false;
					continue;
				} else if (Character.isWhitespace(c)) {
					capitalizeNext = true;
				}
				phrase += c;
			}
			return phrase;
		}
		return input;
	}
}
