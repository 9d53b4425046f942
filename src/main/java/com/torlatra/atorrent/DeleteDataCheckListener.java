/*
 * Copies the check state of the first item (index 0) into the shared FlagHolder, which
 * DeleteConfirmListener reads when the delete is confirmed.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

final class DeleteDataCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    final FlagHolder flagHolder;

    DeleteDataCheckListener(FlagHolder flagHolder) {
        this.flagHolder = flagHolder;
    }

    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which == 0) {
            flagHolder.flag = isChecked;
        }
    }
}
