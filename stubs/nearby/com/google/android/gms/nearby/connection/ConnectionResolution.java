/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Outcome of the connection handshake.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status stav;

    ConnectionResolution(Status stav) { this.stav = stav; }

    public Status getStatus() { return stav; }
}
