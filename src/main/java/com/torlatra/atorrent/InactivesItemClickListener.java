/*
 * Forwards a tap on a status list row to the activity's handleStatusClick, with the row's
 * NotifyType item and the tapped view.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class InactivesItemClickListener implements AdapterView.OnItemClickListener
{
	final InactivesListActivity activity;

	InactivesItemClickListener(InactivesListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		NotifyType tag = (NotifyType)parent.getItemAtPosition(position);
		activity.handleStatusClick(tag, v);
		
	}

}
