/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * Options for startDiscovery (only the strategy).
 */
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    final Strategy strategy;

    private DiscoveryOptions(Strategy s) { strategy = s; }

    public static final class Builder {
        private Strategy s;

        public Builder setStrategy(Strategy s) { this.s = s; return this; }

        public DiscoveryOptions build() { return new DiscoveryOptions(s); }
    }
}
