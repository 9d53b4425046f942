/*
 * Produces an Object on demand, and LazyValue calls it to load its value.
 */
package com.torlatra.atorrent.utils;

public interface Supplier {
	public Object get();

}
