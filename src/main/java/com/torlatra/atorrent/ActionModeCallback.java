package com.torlatra.atorrent;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brute.torrentolite.R;

/**
 * Contextual action bar for selected downloads. Each action finishes by clearing the selection,
 * except delete (which leaves it to the dialog) and select-all.
 */
final class ActionModeCallback implements ActionMode.Callback {
    // Called when the action mode is created; startActionMode() was called
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MainView.actionModeMenu = menu;
        MainView.actionMode = mode;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.item_context_menu, menu);
        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed after inflation, so false tells the action mode nothing needs
        // redrawing.
        return false; // Return false if nothing is done
    }

    // Called when the user selects a contextual menu item
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_item:
                // The selection is shared first and then cleared, so the share sees the selected
                // items before unselectAll runs.
                MainView.instance.shareSelected(MainView.getAllAdapter());
                MainView.instance.unselectAll();
                MainView.instance.refreshSelection();
                break;

            case R.id.start_stop_item:
                MainView.instance.toggleSelected();
                MainView.instance.unselectAll();
                MainView.instance.refreshSelection();
                break;

            case R.id.delete_item:
                // Deletion only opens the confirmation dialog here. The selection stays until the
                // dialog's listener acts on it.
                MainView.showDeleteDialog();
                break;

            case R.id.secect_all_item:
                MainView.instance.selectAll(MainView.instance.currentAdapter);
                break;

            default:
                // Unknown items are not consumed, so other handlers may still process them.
                return false;
        }
        return true;
    }

    // Called when the user exits the action mode
    public void onDestroyActionMode(ActionMode mode) {
        // This covers every way of leaving the mode. The selection is cleared and the shown flag
        // reset so the next selection starts a new mode.
        MainView.instance.unselectAll();
        MainView.actionModeShown = false;
        MainView.instance.refreshSelection();
    }
}
