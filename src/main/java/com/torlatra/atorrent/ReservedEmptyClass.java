/*
 * A public class with no fields and no methods.
 */
package com.torlatra.atorrent;

public class ReservedEmptyClass {
}
