/*
 * Runs when a delete is confirmed. It sends the chosen torrent ids to the client service, removes
 * each one from MainView, and then refreshes the selection. The shared FlagHolder says whether
 * data is deleted too.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;
import android.util.Log;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final FlagHolder flagHolder;

    DeleteConfirmListener(FlagHolder flagHolder) {
        this.flagHolder = flagHolder;
    }

    public void onClick(DialogInterface dialog, int which) {
        int[] ids;
        // In single mode the one torrent in the torrent manager's selectedId is deleted; otherwise
        // every checked id in the current adapter is.
        if (MainView.instance.singleMode) {
            ids = new int[]{MainView.instance.clientService.getTorrentManager().selectedId};
        } else {
            ids = MainView.instance.currentAdapter.getCheckedIds();
        }

        // The service gets the flag as an int, 1 for true and 0 for false, before the local rows
        // are removed.
        MainView.instance.clientService.sendDeleteIds(ids, flagHolder.flag ? 1 : 0);

        if (MainView.instance.singleMode) {
            MainView.instance.removeDownload(ids[0], flagHolder.flag);
        } else {
            for (int id : ids) {
                MainView.instance.removeDownload(id, flagHolder.flag);
            }
        }

        // Only done in single mode and only when a home button view exists.
        if (MainView.instance.isSingleMode() && MainView.instance.homeButtonView != null) {
            MainView.instance.homeButtonView.performClick();
        }

        Log.i("delete", "ids: " + ids + "; and data? " + flagHolder.flag);
        MainView.instance.refreshSelection();
    }
}
