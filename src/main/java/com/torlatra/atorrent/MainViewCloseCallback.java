/*
 * Adapts MainView to Stoppable, so that stop() finishes the MainView activity.
 */
package com.torlatra.atorrent;

import com.torlatra.atorrent.utils.Stoppable;

class MainViewCloseCallback implements Stoppable {
    final MainView mainView;

    MainViewCloseCallback(MainView mainView) {
        this.mainView = mainView;
    }

    public void stop() {
        mainView.finish();
    }
}
