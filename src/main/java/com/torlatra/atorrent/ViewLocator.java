package com.torlatra.atorrent;

import android.view.View;

/**
 * Finds a view for a key. Implementations decide what the key is.
 */
public interface ViewLocator {
	View findView(Object key);
}
