/*
 * Packs notification states into an int bit mask. PausedByUser is 1, NoExternalPower 2,
 * NoWifiConnection 4, NoInternetConnection 8 and WiFiOnDuringSleep 16. The mask is built either
 * from a raw int or from five condition booleans, and is queried per NotifyType.
 */
package com.torlatra.atorrent;

public class NotifyFlags {

    public NotifyFlags(int flags) {
        this.flags = flags;
    }

    public NotifyFlags(boolean pausedByUser, boolean noExternalPower,
                       boolean noWifi, boolean noInternet,
                       boolean wifiDuringSleepOn) {
        // PausedByUser is only set when no power, WiFi or internet problem applies. For example,
        // paused with noWifi true gives 4 and not 5.
        if (pausedByUser && !noExternalPower && !noInternet && !noWifi) {
            addFlag(NotifyType.PausedByUser);
        }

        if (noExternalPower) {
            addFlag(NotifyType.NoExternalPower);
        }

        if (!noWifi && wifiDuringSleepOn) {
            addFlag(NotifyType.WiFiOnDuringSleep);
        }

        // NoInternetConnection takes precedence, so noInternet and noWifi both true give 8, never
        // 12.
        if (noInternet) {
            addFlag(NotifyType.NoInternetConnection);
        } else if (noWifi) {
            addFlag(NotifyType.NoWifiConnection);
        }
    }

    /**
     * Field initializers run before a constructor body, so the boolean constructor starts from 0
     * and the int constructor overwrites it.
     */
    int flags = 0;

    int flagFor(NotifyType notifyType) {
        switch (notifyType) {
            case NoExternalPower:
                return 1 << 1;
            case NoInternetConnection:
                return 1 << 3;
            case NoWifiConnection:
                return 1 << 2;
            case PausedByUser:
                return 1;
            case WiFiOnDuringSleep:
                return 1 << 4;
        }
        // TeamMessage reaches this line, so hasFlag(TeamMessage) is true for any mask, because
        // (flags & 0) == 0.
        return 0;
    }

    public boolean hasFlag(NotifyType checkFlag) {
        int cf = flagFor(checkFlag);
        return ((flags & cf) == cf);
    }

    public void addFlag(NotifyType checkFlag) {
        flags |= flagFor(checkFlag);
    }

    public int getFlags() {
        return flags;
    }
}
