/*
 * Stand-in for the old AdMob SDK (com.google.ads, no registry serves it): the ad listener that
 * AdReceivedListener implements. AdView never calls it, since no ad is ever delivered.
 */
package com.google.ads;

public interface c {
    void a(a ad);

    void b(a ad);

    void c(a ad);

    void d(a ad);

    void a(a ad, e error);
}
