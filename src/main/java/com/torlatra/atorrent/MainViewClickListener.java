package com.torlatra.atorrent;

import android.content.DialogInterface;

/**
 * Dialog listener that leaves the dialog to close on its own. It keeps the view but never uses it.
 */
class MainViewClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;

    MainViewClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    public void onClick(DialogInterface dialog, int which) {
        // nothing to do, the dialog just closes
    }
}
