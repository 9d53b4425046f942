/*
 * Animates the ad into view once an ad arrives, and removes the placeholder image from the
 * container. The failure, present, dismiss and leave callbacks do nothing, so the placeholder and
 * the layout's click listener stay in place until some ad loads.
 */
package com.torlatra.atorrent;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivityGroup;
import com.brute.torrentolite.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

final class AdReceivedListener implements AdListener {

    final AdView adView;
    final SherlockActivityGroup activityGroup;
    final LinearLayout layout;
    final ImageView imageView;

    AdReceivedListener(AdView adView, SherlockActivityGroup activityGroup, LinearLayout layout, ImageView imageView) {
        this.adView = adView;
        this.activityGroup = activityGroup;
        this.layout = layout;
        this.imageView = imageView;
    }

    public void onReceiveAd(Ad ad) {
        Animation in = AnimationUtils.loadAnimation(activityGroup, R.anim.notify_in);
        adView.startAnimation(in);

        // The container's click listener is cleared along with the image, so a tap on the layout
        // no longer triggers its earlier handler once a real ad shows.
        layout.removeView(imageView);
        layout.setOnClickListener(null);
    }

    public void onPresentScreen(Ad ad) {
    }

    public void onDismissScreen(Ad ad) {
    }

    public void onLeaveApplication(Ad ad) {
    }

    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
    }
}
