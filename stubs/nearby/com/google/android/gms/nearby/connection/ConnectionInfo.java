/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * What one side of a starting connection learns about the other: its name.
 */
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String meno;

    ConnectionInfo(String meno) { this.meno = meno; }

    public String getEndpointName() { return meno; }
}
