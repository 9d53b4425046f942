/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the ad listener that
 * AdReceivedListener implements. AdView never calls it, since no ad is ever delivered, so it
 * declares no callback.
 */
package com.google.ads;

public interface AdListener {
}
