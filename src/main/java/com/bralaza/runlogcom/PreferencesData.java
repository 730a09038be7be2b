/*
 * Title and current value for one settings row in the preferences list.
 */
package com.bralaza.runlogcom;

public class PreferencesData {
	
	public String key;
	public String value;
	
	/**
	 * Leaves both key and value null.
	 */
	public PreferencesData() {
		
	};
	
	public PreferencesData(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
