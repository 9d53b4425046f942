/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): a request for an ad,
 * handed to AdView.loadAd. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
