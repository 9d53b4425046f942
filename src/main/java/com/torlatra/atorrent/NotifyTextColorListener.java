/*
 * Updates the PreferenceView's text-color summary whenever the shared preference "notifyTextColor"
 * changes; changes to any other key are ignored.
 */
package com.torlatra.atorrent;

import android.content.SharedPreferences;

class NotifyTextColorListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final PreferenceView view;

    NotifyTextColorListener(PreferenceView preferenceView) {
        view = preferenceView;
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("notifyTextColor")) {
            view.updateTextColorSummary(prefs);
        }
    }
}
