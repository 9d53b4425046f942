/*
 * Static helpers for free-space queries, hex encoding and decoding, recursive file deletion, app
 * version lookup, storage root lookup and comma joining. Each helper stands on its own. The hex
 * and CSV helpers are shared with MagnetLink and ThreadProfiler.
 */
package com.torlatra.atorrent.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Date;

public class DeviceUtils {
	/**
	 * Returns 0 when StatFs throws, for example when the path cannot be read.
	 */
	public static long getFreeBytes(String path) {
		StatFs stat;
		long bytes = 0;
		try {
			stat = new StatFs(path);
			// The cast comes before the multiply, so the product of block count and block size is
			// computed in long and does not wrap at int range.
			bytes = (long) stat.getFreeBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static String toHex(byte b) {
		// A negative byte prints as its unsigned value, so -1 gives "FF".
		return String.format("%02X", b);
	}
	
	public static String toHex(byte[] b) {
		// A null array gives the "--NULL--" marker, and an empty array gives an empty string.
		String hex = "--NULL--";
		
		if (b != null) {
			hex = "";
			for(int i = 0; i < b.length; i++) {
				hex += toHex(b[i]);
			}
		}
		return hex;
	}
	
    /**
     * Subdirectories are always recursed into, but plain files inside are deleted only when
     * deleteFiles is true. A plain file passed in itself is deleted.
     */
    public static boolean deleteRecursive(File fileOrDirectory, boolean deleteFiles) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child, deleteFiles);
                }
                else {
                    if (deleteFiles) {
                        child.delete();
                    }
                }
            }
            // When deleteFiles is false and files remain, deleting the directory returns false.
            if (fileOrDirectory.isDirectory())
                return fileOrDirectory.delete();
        }

        return fileOrDirectory.delete();
    }	

	public static String intToHex(int n) {	
		// Always eight zero-padded uppercase digits, with negatives in two's complement, so -1
		// gives "FFFFFFFF".
		return String.format("%08X", n);
	}
	
	public static AppVersion getAppVersion(Context context) {
		AppVersion appVersion;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = new AppVersion();
			appVersion.versionName = info.versionName;
			appVersion.versionCode = info.versionCode;

			// The build date is taken as the last-modified time of the installed package file.
			File file = new File(info.applicationInfo.sourceDir);
			appVersion.buildDate = file.exists() ? new Date(file.lastModified()) : null;
		} catch (PackageManager.NameNotFoundException e) {
			// With no package info, the name is "unknown", the code stays 0 and the build date
			// stays null.
			appVersion = new AppVersion();
			appVersion.versionName = "unknown";			
			e.printStackTrace();
		}
		return appVersion;		
	}
	
	public static File getStorageRoot() {
		File storageFolder = Environment.getExternalStorageDirectory();
		if (storageFolder != null)  {
			// The first child accepted by StorageFilter, if any, replaces the external storage
			// directory. With no storage directory at all, "/" is used.
			File[] mounts = storageFolder.listFiles(new StorageFilter());
			if (mounts != null && mounts.length > 0) {
				storageFolder = mounts[0];
			}
		} else {
			storageFolder = new File("/");
		}
		
		return storageFolder;
	}

	public static byte[] hexToBytes(String hexString ) {
	    // Each byte is read from two hex characters, so "0aff" gives {0x0A, (byte)0xFF}, because
	    // parseInt returns 255 and the cast makes it -1.
	    byte[] ret = new byte[(hexString.length()+1)/2];

	    for(int i=0;i<ret.length;++i)
	        ret[i] = (byte)(Integer.parseInt(String.valueOf(hexString.charAt(i*2)) + String.valueOf(hexString.charAt(i*2+1)), 16 ));

	    return ret;
	}
	
	public static String joinCsv(String[] arr) {
		String joined = "";
		
		for (String item: arr) {
			if (item.contains(",") || item.contains("\"")) {
				// Items holding a comma or quote are wrapped in quotes. Every item, the last one
				// too, is followed by a comma, so {"a", "b,c"} gives a,"b,c",
				item = "\"" + item + "\"";
			}
			joined += item + ",";
		}
		
		return joined;		
	}
}
