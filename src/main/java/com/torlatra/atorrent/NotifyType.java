/*
 * The kinds of rows in the info list; NotifyFlags maps five of them to bits.
 */
package com.torlatra.atorrent;

public enum NotifyType {
    PausedByUser,
    NoExternalPower,
    NoInternetConnection,
    NoWifiConnection,
    TeamMessage,
    WiFiOnDuringSleep,
}
