package com.torlatra.atorrent.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;

/**
 * Accepts the folders inside the external storage root that are mount points of their own, such
 * as a memory card mounted below the internal storage. The mount points are read from
 * /proc/mounts; when it cannot be read, nothing is accepted.
 */
class StorageFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (!file.isDirectory())
			return false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line is "device mountpoint type options ..."
					String[] fields = line.split(" ");
					if (fields.length > 1 && fields[1].equals(file.getAbsolutePath()))
						return true;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
