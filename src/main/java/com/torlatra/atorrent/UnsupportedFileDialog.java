/*
 * Runnable that shows a prompt saying a file with the given extension cannot be opened. The
 * positive button runs an app store search for it through MarketSearchClickListener, and the
 * negative button cancels. Both listeners read context and fileExtension from this object.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.content.Context;

import com.brute.torrentolite.R;

class UnsupportedFileDialog implements Runnable
{
	final FilesTabItemClickListener host;
	final Context context;
	final String fileExtension;
	
	UnsupportedFileDialog(FilesTabItemClickListener host, Context context, String fileExtension)
	{
		this.host = host;
		this.context = context;
		this.fileExtension = fileExtension;
	}

	@Override
	public void run() {
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.getString(R.string.can_not_open_file_of_this_type, fileExtension))
               .setPositiveButton("Yes", new MarketSearchClickListener(this))
               .setNegativeButton(this.context.getString(R.string.no), new CancelClickListener(this));
        AlertDialog alert = builder.create();
        
        // Any Throwable from show is caught and printed, so a failed display does not end the
        // thread that runs this.
        try
        {
        	alert.show();
        }
        catch (Throwable err)
        {
        	err.printStackTrace();
        }
		
	}
}
