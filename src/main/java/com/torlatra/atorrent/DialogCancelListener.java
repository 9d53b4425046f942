/*
 * Cancels the dialog on a button press, so any cancel listener set on it runs and the dialog
 * closes.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final PreferenceView view;

    DialogCancelListener(PreferenceView preferenceView) {
        view = preferenceView;
    }

    public void onClick(DialogInterface dialog, int keyCode) {
        dialog.cancel();
    }
}
