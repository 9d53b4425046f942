/*
 * Holds an app's version name, version code and build date, and prints them as "name (#code)".
 */
package com.torlatra.atorrent.utils;

import java.util.Date;

public class AppVersion {
	public String versionName;
	public int versionCode;
	public Date buildDate;
	
	public String toString() {
		return versionName + " (#" + versionCode + ")";
	}

}
