/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here). All clients of this process share one static registry:
 * an advertiser is reported once to each discoverer of the same service id and strategy (whichever
 * started first), requestConnection starts the handshake on both sides, both must accept before
 * both get a successful result, a reject on either side fails it for both, and byte payloads go to
 * the other side's PayloadCallback. A client's endpoint id (as others see it) is a short string
 * unique in the process. State is guarded by the class lock; callbacks are posted to the main
 * looper, in the order the calls were made.
 */
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionsClient {
    private static final Object ZAMOK = ConnectionsClient.class;
    private static final Map<String, ConnectionsClient> KLIENTI = new LinkedHashMap<>();
    private static int pocitadlo;

    // jedna strana spojenia
    private static final class Spoj {
        final ConnectionsClient druhy;
        final ConnectionLifecycleCallback zivot;
        PayloadCallback prijem;
        boolean prijate, spojene;

        Spoj(ConnectionsClient druhy, ConnectionLifecycleCallback zivot) { this.druhy = druhy; this.zivot = zivot; }
    }

    private final String id;
    private String menoOhl, sluzbaOhl, sluzbaHlad;
    private Strategy strategiaOhl, strategiaHlad;
    private ConnectionLifecycleCallback zivotOhl;
    private EndpointDiscoveryCallback hladanie;
    private final Set<String> najdene = new HashSet<>();
    private final Map<String, Spoj> spoje = new HashMap<>();

    public ConnectionsClient() {
        synchronized (ZAMOK) { id = String.format("%04X", ++pocitadlo); }
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        synchronized (ZAMOK) {
            if (zivotOhl != null) return chyba("already advertising");
            menoOhl = name; sluzbaOhl = serviceId; zivotOhl = callback; strategiaOhl = options.strategy;
            KLIENTI.put(id, this);
            for (ConnectionsClient k : KLIENTI.values()) najdi(k, this);
            return ok();
        }
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (ZAMOK) {
            if (hladanie != null) return chyba("already discovering");
            sluzbaHlad = serviceId; hladanie = callback; strategiaHlad = options.strategy;
            KLIENTI.put(id, this);
            for (ConnectionsClient k : KLIENTI.values()) najdi(this, k);
            return ok();
        }
    }

    // ohlaseny o najdeny hladajucim h (kazdy len raz)
    private static void najdi(ConnectionsClient h, ConnectionsClient o) {
        if (h == o || h.hladanie == null || o.zivotOhl == null || !h.sluzbaHlad.equals(o.sluzbaOhl)
                || h.strategiaHlad != o.strategiaOhl || !h.najdene.add(o.id)) return;
        EndpointDiscoveryCallback cb = h.hladanie;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(o.sluzbaOhl, o.menoOhl);
        posli(() -> cb.onEndpointFound(o.id, info));
    }

    public void stopAdvertising() {
        synchronized (ZAMOK) {
            if (zivotOhl == null) return;
            zivotOhl = null;
            for (ConnectionsClient k : KLIENTI.values()) {
                if (k.hladanie != null && k.najdene.remove(id)) {
                    EndpointDiscoveryCallback cb = k.hladanie;
                    posli(() -> cb.onEndpointLost(id));
                }
            }
        }
    }

    public void stopDiscovery() {
        synchronized (ZAMOK) { hladanie = null; najdene.clear(); }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (ZAMOK) {
            ConnectionsClient o = KLIENTI.get(endpointId);
            if (o == null || o == this || o.zivotOhl == null) return chyba("endpoint unknown: " + endpointId);
            if (spoje.containsKey(endpointId)) return chyba("already connected to " + endpointId);
            Spoj moj = new Spoj(o, callback), jeho = new Spoj(this, o.zivotOhl);
            spoje.put(o.id, moj);
            o.spoje.put(id, jeho);
            ConnectionInfo mojInfo = new ConnectionInfo(o.menoOhl), jehoInfo = new ConnectionInfo(name);
            posli(() -> moj.zivot.onConnectionInitiated(o.id, mojInfo));
            posli(() -> jeho.zivot.onConnectionInitiated(id, jehoInfo));
            return ok();
        }
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (ZAMOK) {
            Spoj s = spoje.get(endpointId);
            if (s == null || s.prijate) return chyba("no pending connection: " + endpointId);
            s.prijem = callback;
            s.prijate = true;
            Spoj d = s.druhy.spoje.get(id);
            if (d.prijate) { // obe strany prijali
                s.spojene = d.spojene = true;
                posli(() -> s.zivot.onConnectionResult(endpointId, new ConnectionResolution(new Status(0))));
                posli(() -> d.zivot.onConnectionResult(id, new ConnectionResolution(new Status(0))));
            }
            return ok();
        }
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (ZAMOK) {
            Spoj s = spoje.get(endpointId);
            if (s == null || s.spojene) return chyba("no pending connection: " + endpointId);
            odpoj(s);
            return ok();
        }
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        return sendPayload(Arrays.asList(endpointId), payload);
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        synchronized (ZAMOK) {
            for (String e : endpointIds) {
                Spoj s = spoje.get(e);
                if (s == null || !s.spojene) return chyba("not connected: " + e);
            }
            for (String e : endpointIds) {
                Spoj d = spoje.get(e).druhy.spoje.get(id);
                Payload kopia = Payload.fromBytes(payload.asBytes().clone()); // ako cez siet
                posli(() -> d.prijem.onPayloadReceived(id, kopia));
            }
            return ok();
        }
    }

    public void stopAllEndpoints() {
        synchronized (ZAMOK) {
            stopAdvertising();
            stopDiscovery();
            for (Spoj s : new ArrayList<>(spoje.values())) odpoj(s);
            KLIENTI.remove(id);
        }
    }

    // zrusi spojenie na oboch stranach; druha strana sa dozvie odpojenie / neuspech
    private void odpoj(Spoj s) {
        ConnectionsClient o = s.druhy;
        spoje.remove(o.id);
        Spoj d = o.spoje.remove(id);
        if (s.spojene) {
            posli(() -> d.zivot.onDisconnected(id));
        } else { // handshake este bezal: obe strany dostanu neuspech
            posli(() -> s.zivot.onConnectionResult(o.id, new ConnectionResolution(new Status(8004))));
            posli(() -> d.zivot.onConnectionResult(id, new ConnectionResolution(new Status(8004))));
        }
    }

    private static void posli(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Task<Void> ok() { return new Task<>(null); }

    private static Task<Void> chyba(String sprava) { return new Task<>(new Exception(sprava)); }
}
