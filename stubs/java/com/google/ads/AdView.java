/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the banner view. It is an
 * empty view that keeps its listener and never loads or delivers an ad, so the placeholder that
 * the app lays out beside it stays in place.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements a {

    private c listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(c listener) {
        this.listener = listener;
    }

    /** Asks for no ad: nothing is fetched and the listener is never called. */
    public void loadAd(AdRequest request) {
    }
}
