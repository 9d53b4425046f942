package com.torlatra.atorrent;

import com.torlatra.atorrent.utils.Stoppable;

/**
 * Stoppable that ends the MainView activity when stopped.
 */
class MainViewFinishCallback implements Stoppable {
    final MainView mainView;

    MainViewFinishCallback(MainView mainView) {
        this.mainView = mainView;
    }

    public void stop() {
        mainView.finish();
    }
}
