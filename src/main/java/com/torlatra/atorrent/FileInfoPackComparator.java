package com.torlatra.atorrent;

import java.util.Comparator;

/**
 * Orders rows by ascending row index.
 */
class FileInfoPackComparator implements Comparator
{
	final FileInfoAdapter adapter;

	FileInfoPackComparator(FileInfoAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		return compareRowIndex((FileInfoPackEx) object1, (FileInfoPackEx) object2);
	}  
	
	public int compareRowIndex(FileInfoPackEx pack1, FileInfoPackEx pack2) {  
        // Equal row indexes compare as 0. ArrayAdapter.sort uses Collections.sort, which is stable,
        // so ties keep insertion order.
        return pack1.rowIndex < pack2.rowIndex ? 
        		-1 : pack1.rowIndex > pack2.rowIndex ? 1 : 0;
    }	
}
