package com.torlatra.atorrent;

import java.util.Comparator;

/**
 * Orders rows by ascending priority.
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
		return compareDepth((FileInfoPackEx) object1, (FileInfoPackEx) object2);
	}  
	
	public int compareDepth(FileInfoPackEx pack1, FileInfoPackEx pack2) {  
        // Equal priorities compare as 0. ArrayAdapter.sort uses Collections.sort, which is stable,
        // so ties keep insertion order.
        return pack1.priority < pack2.priority ? 
        		-1 : pack1.priority > pack2.priority ? 1 : 0;
    }	
}
