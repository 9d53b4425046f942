/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the ad, as AdListener
 * receives it. No ad ever exists here.
 */
package com.google.ads;

public interface Ad {
}
