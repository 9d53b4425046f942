/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the banner view. It is an
 * empty view that never loads or delivers an ad, so its listener is never called and the
 * placeholder that the app lays out beside it stays in place.
 */
package com.google.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    /** Asks for no ad: nothing is fetched. */
    public void loadAd(AdRequest request) {
    }
}
