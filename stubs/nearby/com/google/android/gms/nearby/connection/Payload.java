/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Data sent over a connection; only byte payloads.
 */
package com.google.android.gms.nearby.connection;

public final class Payload {
    public interface Type {
        int BYTES = 1;
    }

    private final byte[] data;

    private Payload(byte[] data) { this.data = data; }

    public static Payload fromBytes(byte[] bytes) { return new Payload(bytes); }

    public byte[] asBytes() { return data; }

    public int getType() { return Type.BYTES; }
}
