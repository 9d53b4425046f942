/*
 * Stores records in SharedPreferences as flat entries named "<key>_<property>", with a
 * comma-separated list of record keys under "keys". addKey appends to that list without
 * duplicates. removeKey drops a record's entries and rebuilds the list. The getters return null,
 * false or 0 when an entry is absent.
 */
package com.torlatra.atorrent.utils;

import android.content.SharedPreferences;

public class PreferenceKeys {
	private static String keysKey = "keys";
	
	public static String[] getKeys(SharedPreferences preferences) {
		String[] keys;
				
		if (preferences.contains(keysKey)) {
			// An empty stored list splits into one empty string, not an empty array.
			keys = preferences.getString(keysKey, null).split(",");
		} else {
			keys = new String[]{};
		}
		
		return keys;
	}
	
	private static String joinKey(String key, String propertyKey) {
		// For example, key "7" and property "name" give "7_name".
		return key + "_" + propertyKey;
	}	
		
	public static String getString(SharedPreferences preferences, String key, String propertyKey) {
		return preferences.getString(joinKey(key, propertyKey), null);
	}

	public static boolean getBoolean(SharedPreferences preferences, String key, String propertyKey) {
		return preferences.getBoolean(joinKey(key, propertyKey), false);
	}
	
	public static long getLong(SharedPreferences preferences, String key, String propertyKey) {
		return preferences.getLong(joinKey(key, propertyKey), 0);
	}

	public static void putString(SharedPreferences.Editor editor, String key, String propertyKey, String value) {
		editor.putString(joinKey(key, propertyKey), value);
	}
	
	public static void putBoolean(SharedPreferences.Editor editor, String key, String propertyKey, boolean value) {
		editor.putBoolean(joinKey(key, propertyKey), value);
	}

	public static void putLong(SharedPreferences.Editor editor, String key, String propertyKey, long value) {
		editor.putLong(joinKey(key, propertyKey), value);
	}

	/**
	 * The list is read from preferences, written through editor and committed here. For example,
	 * "1,2" with key "3" becomes "1,2,3".
	 */
	public static void addKey(SharedPreferences preferences, SharedPreferences.Editor editor, String key) {
		String keys = null; 
		
		if (preferences.contains(keysKey)) {
			keys = preferences.getString(keysKey, null); 
		}		
		
		if (keys != null) {
			boolean contains = false;
			String[] items = keys.split(",");
	        for(String item : items) { 
	        	if (item.equals(key)) {
	        		contains = true;
	        	}
	        }  
	        
	        if (!contains) {
	        	keys += ((items.length > 0) ? "," : "") + key;
	        	editor.putString(keysKey, keys);
	        }
		} else {
			editor.putString(keysKey, key);
		}
		
		editor.commit();
	}
	
	public static void clearKeys(SharedPreferences.Editor editor) {
		editor.remove(keysKey);
		editor.commit();
	}
	
	private static void removeEntries(SharedPreferences preferences, SharedPreferences.Editor editor, int id) {
		if (preferences.contains(keysKey) && preferences.getString(keysKey, null).contains(Integer.toString(id))) {
			// Only these property names are cleared for the record.
			String[] propertyKeys = new String[]{	"name", "uri", "scaned",
										"destinationFolder", "bytesDownloaded", 
										"totalBytes", "timeElapsed", "hash", 
										"paused", "selected", "magnetLink",
										"cachedPath"};
			String key = String.valueOf(id);
			for(String propertyKey : propertyKeys) {
				String fullKey = joinKey(key, propertyKey);
				if (preferences.contains(fullKey)) {
					// The removals are staged on editor and not committed here. In removeKey they
					// are committed by the clearKeys call that follows.
					editor.remove(fullKey);
				}
			}
		}
	}
	
	/**
	 * Keys must be read before clearKeys commits. Each addKey commits, so the next one reads the
	 * list built so far. The entries are removed first, while the list still holds the id.
	 */
	public static void removeKey(SharedPreferences preferences, SharedPreferences.Editor editor,  int id) {
		String key = String.valueOf(id);
		removeEntries(preferences, editor, id);
		String[] keys = getKeys(preferences);		
		clearKeys(editor);
		for(String item : keys) {
			// Ids are compared in string form.
			if (!item.equals(key)) {
				addKey(preferences, editor, item);
			}
		}
	}


}
