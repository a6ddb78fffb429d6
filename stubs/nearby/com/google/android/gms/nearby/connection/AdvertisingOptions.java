/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Options for startAdvertising (only the strategy).
 */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    final Strategy strategy;

    private AdvertisingOptions(Strategy s) { strategy = s; }

    public static final class Builder {
        private Strategy s;

        public Builder setStrategy(Strategy s) { this.s = s; return this; }

        public AdvertisingOptions build() { return new AdvertisingOptions(s); }
    }
}
