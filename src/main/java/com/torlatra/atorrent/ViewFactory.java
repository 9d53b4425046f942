package com.torlatra.atorrent;

import android.view.View;

/**
 * Builds a view for a key. Implementations decide what the key is.
 */
public interface ViewFactory {
	View createView(Object key);
}
