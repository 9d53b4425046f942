/*
 * Feature gate that answers false for every context passed.
 */
package com.google.code.dvsrc;

import android.content.Context;

public class FeatureCheck {
    public static boolean isFeatureEnabled(Context context) {
    	return false;
    }
}
