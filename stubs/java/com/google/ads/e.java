/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the reason an ad failed,
 * as the listener com.google.ads.c receives it. Never created here.
 */
package com.google.ads;

public final class e {
}
