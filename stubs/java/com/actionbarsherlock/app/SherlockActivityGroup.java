/*
 * Stand-in, not part of ActionBarSherlock: ABS 4.4.0 has no SherlockActivityGroup, yet MainView and
 * DownloadDetailsActivity extend one. This is an android.app.ActivityGroup (so intent-backed tabs
 * keep their LocalActivityManager) that hands the action bar, the support menu inflater, the
 * options menu and action modes on to ABS through its public ActionBarSherlock.wrap.
 */
package com.actionbarsherlock.app;

import android.app.ActivityGroup;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public abstract class SherlockActivityGroup extends ActivityGroup implements
        ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnPrepareOptionsMenuListener,
        ActionBarSherlock.OnOptionsItemSelectedListener {

    private ActionBarSherlock sherlock;

    private ActionBarSherlock sherlock() {
        if (sherlock == null) {
            sherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
        }
        return sherlock;
    }

    public ActionBar getSupportActionBar() {
        return sherlock().getActionBar();
    }

    public MenuInflater getSupportMenuInflater() {
        return sherlock().getMenuInflater();
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        return sherlock().startActionMode(callback);
    }

    public void supportInvalidateOptionsMenu() {
        sherlock().dispatchInvalidateOptionsMenu();
    }

    @Override
    public void setContentView(int layoutResId) {
        sherlock().setContentView(layoutResId);
    }

    // The platform's menu calls, handed to ABS, which calls back the ABS forms below.

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return sherlock().dispatchCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return sherlock().dispatchPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return sherlock().dispatchOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
