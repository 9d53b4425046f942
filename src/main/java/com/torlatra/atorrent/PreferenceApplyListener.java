/*
 * On a button press, opens the market page through MainView, passing the static PreferenceView
 * instance and not the stored view.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class PreferenceApplyListener implements DialogInterface.OnClickListener {
    final PreferenceView view;

    PreferenceApplyListener(PreferenceView preferenceView) {
        view = preferenceView;
    }

    public void onClick(DialogInterface dialog, int keyCode) {
        MainView.openMarketPage(PreferenceView.instance);
    }
}
