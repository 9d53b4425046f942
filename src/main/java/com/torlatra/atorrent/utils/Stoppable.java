/*
 * Contract for anything that can be told to stop through a no-argument call.
 */
package com.torlatra.atorrent.utils;

public interface Stoppable {
	public void stop();
}
