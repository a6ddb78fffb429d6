/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * A found advertiser: its name and service id.
 */
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String sluzba, meno;

    DiscoveredEndpointInfo(String sluzba, String meno) { this.sluzba = sluzba; this.meno = meno; }

    public String getServiceId() { return sluzba; }

    public String getEndpointName() { return meno; }
}
