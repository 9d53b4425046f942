/*
 * Checks two values that the service and the client exchange as plain ints: RateScale, which
 * stores a ratio scaled by 100000, and NotifyFlags, which rebuilds the notice bits from an int and
 * keeps only the reasons that are shown.
 */
package com.torlatra.atorrent.ClientService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatra.atorrent.NotifyFlags;
import com.torlatra.atorrent.NotifyType;

import org.junit.Test;

/** The values service and client exchange: the progress scale and the notice bits. */
public class ServiceRulesTest {

    @Test
    public void rateScaleCarriesARatioInAnInt() {
        assertEquals(25000, RateScale.toScaled(0.25f));
        assertEquals(0.25f, RateScale.toRatio(25000), 0f);
        // One third becomes 33333, so any part below one scaled unit is lost.
        assertEquals(33333, RateScale.toScaled(1 / 3f));
        assertTrue(RateScale.isDefaultScale(RateScale.toScaled(1f)));
        // A ratio just below 1 must not count as the default scale.
        assertFalse(RateScale.isDefaultScale(RateScale.toScaled(0.99999f)));
    }

    /**
     * Round-trips each case through getFlags(), so every assertion checks the int the client
     * actually receives.
     */
    private static NotifyFlags sent(boolean paused, boolean noPower, boolean noWifi, boolean noInternet, boolean sleep) {
        // the service sends getFlags() in arg1, the client rebuilds the flags from it
        return new NotifyFlags(new NotifyFlags(paused, noPower, noWifi, noInternet, sleep).getFlags());
    }

    @Test
    public void notifyFlagsShowTheReasonThatMatters() {
        NotifyFlags flags = sent(true, false, false, false, false);
        assertTrue(flags.hasFlag(NotifyType.PausedByUser));
        assertFalse(flags.hasFlag(NotifyType.NoWifiConnection));

        // a condition hides "paused by user"; no internet hides no wifi
        flags = sent(true, true, true, false, false);
        assertFalse(flags.hasFlag(NotifyType.PausedByUser));
        assertTrue(flags.hasFlag(NotifyType.NoExternalPower));
        assertTrue(flags.hasFlag(NotifyType.NoWifiConnection));

        flags = sent(false, false, true, true, true);
        assertTrue(flags.hasFlag(NotifyType.NoInternetConnection));
        assertFalse(flags.hasFlag(NotifyType.NoWifiConnection));
        assertFalse(flags.hasFlag(NotifyType.WiFiOnDuringSleep));
        // No internet hides both no wifi and wifi-on-during-sleep, so only its own bit, 1 << 3,
        // remains.
        assertEquals(1 << 3, flags.getFlags());

        assertTrue(sent(false, false, false, false, true).hasFlag(NotifyType.WiFiOnDuringSleep));
    }
}
