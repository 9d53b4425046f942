/*
 * Holds a value that a Supplier produces on the first read. Until a load succeeds, the placeholder
 * passed in is returned.
 */
package com.torlatra.atorrent.utils;

public class LazyValue {
	boolean loaded = false;
	Supplier loader;
	Object value;
	
	public LazyValue(Supplier loader, Object nullValue) {
		this.loader = loader;
		this.value = nullValue;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		if (!this.loaded) {
			this.load();
		}
		return this.value;
	}
	
	public void load() {
		try {
			value = loader.get();
			// loaded is set only after get returns. A thrown exception is swallowed, so the next
			// getValue tries again.
			loaded = true;
		} catch (Exception e) {
		}
	}
}
