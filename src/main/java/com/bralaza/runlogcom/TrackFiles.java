/*
 * Manages GPS track files in one directory on external storage. The constructor checks the storage
 * state once and makes sure the directory exists. The writeable flag it sets gates every other
 * method except saveDownloadedFile. A recording goes through current_track.rlg: initWorkoutFile
 * writes the header, writePosition appends points, and acceptTrackFile renames the file to
 * track_<id>.rlg. Other methods store downloaded or streamed tracks, test or delete tracks, and
 * move tracks into numbered asset_<slot>.rlg files.
 */
package com.bralaza.runlogcom;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.http.HttpEntity;

public class TrackFiles {
	/**
	 * Set only by checkExternalMedia, so these flags reflect the storage state as of the last
	 * testDirectory call.
	 */
	public boolean mExternalStorageAvailable = false;
	public boolean mExternalStorageWriteable = false;
	/**
	 * Opened by openWorkoutFile and released by closeWorkoutFile.
	 */
	private FileOutputStream outputStream = null;
	private PrintWriter printWriter = null;
	
	TrackFiles() {
		testDirectory();
	}
	
	public void testDirectory()
	{
		checkExternalMedia();
		if (mExternalStorageWriteable)
		{
			// If a directory exists under the other name, it is renamed first, so its files end up
			// in the current directory before the mkdirs check.
			File old_root = new File(Environment.getExternalStorageDirectory(), "com.example.workouttracker");
			if (old_root.exists())
			{
				// rename directory
				File root = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
				old_root.renameTo(root);
			}
			File root = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
			if(!root.exists())
			{
				root.mkdirs();
			}
		}
	}
	
	private void checkExternalMedia(){
	    String state = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // Can read and write the media
	        mExternalStorageWriteable = true;
	        mExternalStorageAvailable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // Can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Can't read or write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }	    
	}
	
	/**
	 * Creates or overwrites current_track.rlg with only the 8-character header ":points\n", which
	 * hasTrackAnyPoint relies on.
	 */
	public void initWorkoutFile() {
		if (mExternalStorageWriteable)
		{
			try (FileWriter fWriter = new FileWriter(Environment.getExternalStorageDirectory()+"/workout-tracker.example/current_track.rlg")) {
				String firstLine = ":points\n";
				fWriter.write(firstLine);
				
				fWriter.flush();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void openWorkoutFile() {
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File file = new File(dir, "current_track.rlg");
		    try {
		        // Opened without append, so any existing current_track.rlg is cut to empty.
		        outputStream = new FileOutputStream(file);
		        printWriter = new PrintWriter(outputStream);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		        // On failure printWriter keeps its previous value, and closeWorkoutFile skips a
		        // null printWriter.
		        Log.i("TRACK_FILES", "******* File not found. Did you" +
		                " add a WRITE_EXTERNAL_STORAGE permission to the manifest?");
		    } catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteTrackFile(long id) {
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File accepted_file = new File(dir, "track_"+String.valueOf(id)+".rlg");
		    accepted_file.delete();
		}
	}
	
	public boolean existsWorkoutTrack(long id) {
		boolean exists_file = false;
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File file = new File(dir, "track_"+String.valueOf(id)+".rlg");
		    exists_file = file.exists();
		}
		return exists_file;
	}
	
	public boolean hasTrackAnyPoint(long id) {
		boolean has_points = false;
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File file = new File(dir, "track_"+String.valueOf(id)+".rlg");
		    // More than 8 bytes means something follows the ":points\n" header; a file with only
		    // the header gives false.
		    has_points = file.exists() && file.length() > 8;
		}
		return has_points;
	}
	
	/**
	 * A null id saves the track as track_friend.rlg, replacing any earlier file of that name; this
	 * method does not test the writeable flag.
	 */
	public void saveDownloadedFile(Long id, HttpEntity entity) {
		File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		String suffix = "friend";
		if (id != null) {
			suffix = String.valueOf(id);
		}
	    File new_file = new File(dir, "track_"+suffix+".rlg");
	    try {
			try (FileOutputStream fileOS = new FileOutputStream(new_file)) {
				entity.writeTo(fileOS);
				// consumeContent releases whatever is left of the entity once it has been written.
				entity.consumeContent();
				fileOS.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	    } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void acceptTrackFile(long id) {
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File old_file = new File(dir, "current_track.rlg");
		    File accepted_file = new File(dir, "track_"+String.valueOf(id)+".rlg");
		    // The boolean result of renameTo is ignored, so if the rename fails, current_track.rlg
		    // stays where it is.
		    old_file.renameTo(accepted_file);
		}
	}
	
	public File renameToAssetTrack(Long id, int slot) {
		File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		// A null id takes the recording in progress instead of a stored track.
		File old_file = new File(dir, id == null ? "current_track.rlg" : "track_"+String.valueOf(id)+".rlg");
		File asset_file = new File(dir, "asset_"+String.valueOf(slot)+".rlg");
		// The rename is tried only when storage is writeable; null comes back when it is not or
		// when the rename fails.
		if (mExternalStorageWriteable && old_file.renameTo(asset_file))
			return asset_file;
		return null;
	}
	
	public void deleteAssetFile(int slot) {
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    new File(dir, "asset_"+String.valueOf(slot)+".rlg").delete();
		}
	}
	
	public void closeWorkoutFile() {
		if (mExternalStorageWriteable && printWriter != null)
		{
			// Closing the PrintWriter also closes the stream it wraps, so the outputStream.close
			// that follows is a second close.
			printWriter.close();
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void saveTrackFromWearInputStream(InputStream is, long workout_id) {
		if (mExternalStorageWriteable)
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "workout-tracker.example");
		    File accepted_file = new File(dir, "track_"+String.valueOf(workout_id)+".rlg");
			try (OutputStream output = new BufferedOutputStream(new FileOutputStream(accepted_file))) {
		        // Copies in 1 KB chunks until read returns -1; the caller's stream is not closed
		        // here.
		        byte data[] = new byte[1024];
		        int count;
		        while ((count = is.read(data)) != -1) {
		            output.write(data, 0, count);
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}
	
	public void writePosition(double lng, double lat, double alt, long l, float distance, float velocity) {
		if (mExternalStorageWriteable)
		{
			// Append mode: each call opens the file, writes one line and closes it, so no open
			// writer is needed.
			try (FileWriter fWriter = new FileWriter(Environment.getExternalStorageDirectory()+"/workout-tracker.example/current_track.rlg", true)) {
				// One line per fix in the order lng;lat;alt;l;distance;velocity, e.g. (14.5, 50.1,
				// 200.0, 1000, 12.5, 3.2) gives "14.5;50.1;200.0;1000;12.5;3.2".
				String coords = String.valueOf(lng)+";"+String.valueOf(lat)+";"+String.valueOf(alt)+";"+String.valueOf(l)+";"+String.valueOf(distance)+";"+String.valueOf(velocity)+"\n";
				fWriter.write(coords);
				
				fWriter.flush();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
