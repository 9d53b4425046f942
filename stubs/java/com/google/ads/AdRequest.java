/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): a request for an ad,
 * handed to AdView.loadAd. It carries nothing. ErrorCode is the reason an ad failed, as AdListener
 * receives it; none is ever made here.
 */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
    }
}
