package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brute.torrentolite.R;

/**
 * The new-folder button: asks for a name; the folder is created under the current path.
 */
class FileDialogNewFolderListener implements View.OnClickListener {
	final FileDialog fileDialog;

	FileDialogNewFolderListener(FileDialog fileDialog) {
		this.fileDialog = fileDialog;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fileDialog);
		builder.setTitle(fileDialog.getString(R.string.create_new_folder));
		builder.setMessage(fileDialog.getString(R.string.input_name));
		final EditText nameEdit = new EditText(fileDialog);
		nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		builder.setView(nameEdit);
		
		builder.setPositiveButton(fileDialog.getString(R.string.ok), new FileDialogCreateFolderClickListener(this, nameEdit));
		builder.setNegativeButton(fileDialog.getString(R.string.cancel), new FileDialogCancelClickListener(this));
		
		AlertDialog ad = builder.show();
		
		nameEdit.setOnEditorActionListener(new FileDialogEditorActionListener(this, nameEdit, ad));
	}
}
