/*
 * A mutable boolean box, so one dialog listener can set what another reads.
 */
package com.torlatra.atorrent;

public class FlagHolder {
    boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }
}
