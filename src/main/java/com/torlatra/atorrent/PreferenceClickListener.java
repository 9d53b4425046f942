/*
 * Handles clicks on two preferences of PreferenceView. The default-folder preference closes its
 * dialog and starts FileDialog to pick a folder. The advanced screen closes its dialog and shows
 * managed dialog 3. Returns true, so the click counts as handled.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.preference.Preference;
import android.util.Log;

import com.brute.torrentolite.R;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final PreferenceView view;

    PreferenceClickListener(PreferenceView preferenceView) {
        view = preferenceView;
    }

    public boolean onPreferenceClick(Preference preference) {
        Log.i("preference", "service got settings changed!!: ");

        boolean showDialog = false;
        if (preference == view.defaultFolderPref) {
            // Cancels the dialog this preference opened for the click, so only the FileDialog
            // picker is left on screen.
            view.defaultFolderPref.getDialog().cancel();
            String path = view.defaultFolderPref.getText();
            Intent result = new Intent(view, FileDialog.class);

            result.putExtra("action", view.getResources().getString(R.string.select_default_folder));
            result.putExtra("path", path);
            result.putExtra("rememberRequired", true);
            result.putExtra("def_fold", true);

            // The chosen folder comes back to PreferenceView with pathRequestCode as the request
            // code; the current text is passed as the starting path.
            view.startActivityForResult(result, PreferenceView.pathRequestCode);
        }

        if (preference == view.advancedPrefScreen) {
            view.advancedPrefScreen.getDialog().cancel();
            showDialog = true;
        }

        if (showDialog) {
            view.showDialog(3);
        }
        return true;
    }
}
