/*
 * Rebuilds the main screen through MainView.initMainUi when the dialog button is pressed.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener
{
	final MainView mainView;
	
	ReloadClickListener(MainView mainView)
	{
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mainView.initMainUi();
	}
}
