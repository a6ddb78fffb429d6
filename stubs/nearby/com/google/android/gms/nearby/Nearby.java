/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Entry point: each call gives a new client of the in-process registry.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() { }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
