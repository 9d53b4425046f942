/*
 * On a preference click, builds and shows an alert with the libtorrent license text, its title and
 * an OK button. It returns false, so the click is reported as not handled and the preference's
 * normal click handling still goes on.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.preference.Preference;

import com.brute.torrentolite.R;

class LicenseClickListener implements Preference.OnPreferenceClickListener {
    final PreferenceView view;

    LicenseClickListener(PreferenceView preferenceView) {
        view = preferenceView;
    }

    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view);

        builder.setMessage(R.string.libTorrent_license_text);
        builder.setPositiveButton(R.string.ok, new LicenseDialogListener(this));

        AlertDialog licensePanel = builder.create();

        licensePanel.setTitle(R.string.libTorrent_license);

        licensePanel.show();
        return false;
    }
}
