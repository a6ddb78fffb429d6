/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Connection events, called on the main looper.
 */
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution result);

    public abstract void onDisconnected(String endpointId);
}
