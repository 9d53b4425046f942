/*
 * Orders file-dialog entries so that directories come before files. Entries of the same kind are
 * ordered by name, ignoring case.
 */
package com.torlatra.atorrent;

import java.io.File;
import java.util.Comparator;

class FileDialogFileComparator implements Comparator {
	final FileDialog dialog;
	FileDialogFileComparator(FileDialog dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public int compare(Object object1, Object object2) {
		return compareFiles((File) object1, (File) object2);
	}  
	
	public int compareFiles(File file1, File file2) {  
        // For example, folder b, file A and folder a sort as a, b, A. Both folders come first and
        // compare by their lowercased names.
        if (file1.isDirectory() == file2.isDirectory())  
            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());  
        else  
            return file1.isDirectory() ? -1 : 1;      
    }	

}
