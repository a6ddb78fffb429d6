/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Result of a call; code 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int kod;

    public Status(int kod) { this.kod = kod; }

    public boolean isSuccess() { return kod == 0; }
}
