/*
 * Handles the license alert's OK button by doing nothing. The alert dismisses itself when the
 * button is pressed, so no code is needed here.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class LicenseDialogListener implements DialogInterface.OnClickListener {
    final LicenseClickListener parent;

    LicenseDialogListener(LicenseClickListener licenseClickListener) {
        parent = licenseClickListener;
    }

    public void onClick(DialogInterface dialog, int keyCode) {
        // nothing
    }
}
