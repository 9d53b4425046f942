/*
 * Forwards a tap on a list row to the activity's handleNotificationAction, passing that row's
 * NotifyType item and the tapped view.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class ActivesItemClickListener implements AdapterView.OnItemClickListener
{
	final ActivesListActivity activity;

	ActivesItemClickListener(ActivesListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		NotifyType tag = (NotifyType)parent.getItemAtPosition(position);
		
		activity.handleNotificationAction(tag, v);
	}

}
