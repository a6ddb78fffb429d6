/*
 * Shares used codes, each an id with a long time value, with nearby devices that run the same
 * service id over Google Nearby Connections. spusti checks runtime permissions, then advertises
 * and discovers at once. The discovery callback requests a connection, the lifecycle callback
 * accepts it, and on success the whole known-code map is sent to the new peer. posli records a
 * local code and pushes only that code to every connected peer, while received entries are
 * filtered through Offline.pozna before being stored and handed to Offline.pouzita. The shared
 * static state is guarded by the class lock, which the synchronized static methods also hold;
 * spusti must have run before anything can be sent.
 */
package sk.beltaro.pipboy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Vymena pouzitych kodov so susednymi zariadeniami (Nearby Connections).
class Susedia {

    /**
     * Preferences file and key that poziadaj uses to remember that permissions were already
     * requested once.
     */
    private static final String PREF = "susedia";
    private static final String OPYTANE = "opytane";
    /**
     * Used both to advertise and to discover; found endpoints that report another service id are
     * ignored.
     */
    private static final String SLUZBA = "sk.beltaro.app.kontrola";
    /**
     * Batch size for odosli: 950 codes, for example, go out as three messages of 400, 400 and 150
     * entries.
     */
    private static final int NAJVIAC_V_SPRAVE = 400;

    /**
     * Eight random characters chosen once per process; they are the last "|" part of the
     * advertised name and decide which side of a pair initiates the connection.
     */
    private static final String JA = UUID.randomUUID().toString().substring(0, 8);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Set by spusti; meno, povolene, poziadaj and posliSpravu read it, so they depend on spusti
     * having run first.
     */
    private static Context _app;
    private static ConnectionsClient _k;
    private static boolean _bezi;
    /**
     * Endpoints whose connection succeeded; posli sends to exactly this set.
     */
    private static final Set<String> _spojene = new HashSet<>();
    /**
     * Maps an endpoint id to the peer's name with its last "|" part removed; it is read only for
     * log lines and is not cleared by zastav.
     */
    private static final Map<String, String> _mena = new HashMap<>();
    // zname kody a ich cas; drzi sa najviac 5000 poslednych
    private static final LinkedHashMap<String, Long> _zname =
            new LinkedHashMap<String, Long>() {
                // LinkedHashMap calls this after each put, and returning true drops the oldest
                // inserted id, so at most 5000 stay; putting an id that is already present keeps
                // its old position, because the map is in insertion order.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    return size() > 5000;
                }
            };

    // ---- odosielatel ----
    // meno zariadenia: "<dev>|<nahodne id>"
    private static String meno() {
        // Gives names such as "<dev>|1a2b3c4d"; receivers split at the last "|", so a dev value
        // containing "|" still parses.
        return Nastavenia.dev(_app) + "|" + JA;
    }

    private static final EndpointDiscoveryCallback _hladanie = new EndpointDiscoveryCallback() {
        @Override public void onEndpointFound(String id, DiscoveredEndpointInfo i) {
            String[] d = i.getEndpointName().split("\\|");
            if (!SLUZBA.equals(i.getServiceId()) || d.length < 2) return;
            // Both devices discover each other, so only the one whose id sorts lower under
            // String.compareTo requests; a pair therefore opens one connection, and two devices
            // with equal ids never connect.
            if (JA.compareTo(d[d.length - 1]) < 0) { // len jedna strana iniciuje spojenie
                _k.requestConnection(meno(), id, _spojenie)
                        .addOnFailureListener(e -> Dennik.zapis("susedia", "spojenie nejde: " + e.getMessage()));
            }
        }
        @Override public void onEndpointLost(String id) { }
    };

    private static final ConnectionLifecycleCallback _spojenie = new ConnectionLifecycleCallback() {
        @Override public void onConnectionInitiated(String id, ConnectionInfo i) {
            String m = i.getEndpointName();
            // Names without "|" are rejected before any state is touched.
            if (m == null || !m.contains("|")) { _k.rejectConnection(id); return; } // meno nesie dev pred "|"
            // Keeps everything before the last "|", which drops the random id.
            synchronized (Susedia.class) { _mena.put(id, m.substring(0, m.lastIndexOf('|'))); }
            // Payloads from this endpoint are then delivered to _prijem.
            _k.acceptConnection(id, _prijem);
        }
        @Override public void onConnectionResult(String id, ConnectionResolution r) {
            // A failed or rejected connection leaves _spojene unchanged.
            if (!r.getStatus().isSuccess()) return;
            LinkedHashMap<String, Long> zname;
            // The copy is taken under the lock so that odosli iterates a snapshot while posli or
            // _prijem may still put into _zname.
            synchronized (Susedia.class) { _spojene.add(id); zname = new LinkedHashMap<>(_zname); }
            Dennik.zapis("susedia", "spojené s " + _mena.get(id));
            List<String> kam = new ArrayList<>(); kam.add(id);
            odosli(kam, zname); // novemu susedovi posle vsetko zname
        }
        @Override public void onDisconnected(String id) {
            // Only the connection set is updated; _mena keeps the name.
            synchronized (Susedia.class) { _spojene.remove(id); }
            Dennik.zapis("susedia", "odpojené " + _mena.get(id));
        }
    };

    private static final PayloadCallback _prijem = new PayloadCallback() {
        @Override public void onPayloadReceived(String odkoho, Payload p) {
            // File and stream payloads are ignored.
            if (p.getType() != Payload.Type.BYTES || p.asBytes() == null) return;
            try {
                // Expects the form built by posliSpravu: {"z": sender label, "v": [{"i": id, "c":
                // time}, ...]}.
                JSONObject o = new JSONObject(new String(p.asBytes(), UTF8));
                String od = o.optString("z", "?");
                JSONArray v = o.optJSONArray("v");
                int pocet = 0;
                for (int i = 0; v != null && i < v.length(); i++) {
                    String id = v.getJSONObject(i).optString("i");
                    // A missing "c" becomes 0.
                    long c = v.getJSONObject(i).optLong("c");
                    if (!id.isEmpty() && Offline.pozna(id)) { // berie len kody, ktore pozna Offline
                        // Received codes are not forwarded to other peers here; storing them in
                        // _zname means a peer that connects later gets them in its initial dump.
                        synchronized (Susedia.class) { _zname.put(id, c); }
                        Offline.pouzita(id, c, od, false);
                        pocet++;
                    }
                }
                if (pocet > 0) Dennik.zapis("susedia", "od " + od + ": " + pocet + " použitých");
            } catch (Exception e) {
                Dennik.zapis("susedia", "zlá správa: " + e.getClass().getSimpleName()); // do dennika len typ chyby
            }
        }
        @Override public void onPayloadTransferUpdate(String id, PayloadTransferUpdate u) { }
    };

    // ---- verejne API ----
    static synchronized void spusti(Context c) {
        // A second call while running does nothing.
        if (_bezi) return;
        _app = c.getApplicationContext();
        // Without permissions _bezi stays false, so spusti has to be called again after the grant
        // for exchange to start.
        if (!povolene()) { poziadaj(c); return; }
        try {
            _k = Nearby.getConnectionsClient(_app);
            // Advertising and discovery both use P2P_CLUSTER, which allows many connections in
            // both directions at once.
            _k.startAdvertising(meno(), SLUZBA, _spojenie,
                            new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
                    .addOnFailureListener(e -> Dennik.zapis("susedia", "ohlasovanie nejde: " + e.getMessage()));
            _k.startDiscovery(SLUZBA, _hladanie,
                            new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
                    .addOnFailureListener(e -> Dennik.zapis("susedia", "hľadanie nejde: " + e.getMessage()));
            // Set once both start calls are issued; their asynchronous failures are only logged
            // and do not reset _bezi.
            _bezi = true;
            Dennik.zapis("susedia", "zapnuté");
        } catch (Exception e) {
            // An exception thrown while starting leaves _bezi false, so a later spusti tries
            // again.
            Dennik.zapis("susedia", "chyba: " + e.getClass().getSimpleName());
        }
    }

    static synchronized void zastav() {
        if (!_bezi) return;
        try {
            _k.stopAdvertising();
            _k.stopDiscovery();
            // Dropping all endpoints triggers no local cleanup, hence the explicit clear below.
            _k.stopAllEndpoints();
        } catch (Exception ignord) { }
        // _zname is kept, so after a restart new peers still receive every code recorded earlier.
        _spojene.clear();
        _bezi = false;
        Dennik.zapis("susedia", "vypnuté");
    }

    // zapamata si kod a posle ho vsetkym pripojenym susedom
    static synchronized void posli(String id, long cas) {
        // Stored even when stopped or alone, so the code reaches peers that connect later through
        // the initial dump.
        _zname.put(id, cas);
        if (!_bezi || _spojene.isEmpty()) return;
        // Current peers get only the new code; the full map goes out only when a connection is
        // made.
        Map<String, Long> naposled = new HashMap<>(); naposled.put(id, cas);
        odosli(new ArrayList<>(_spojene), naposled);
    }

    // posiela po davkach najviac NAJVIAC_V_SPRAVE poloziek v jednej sprave
    private static void odosli(List<String> kam, Map<String, Long> mapa) {
        try {
            JSONArray v = new JSONArray();
            for (Map.Entry<String, Long> e : mapa.entrySet()) {
                v.put(new JSONObject().put("i", e.getKey()).put("c", e.getValue()));
                // A full batch is sent at once and a fresh array is started.
                if (v.length() >= NAJVIAC_V_SPRAVE) { posliSpravu(kam, v); v = new JSONArray(); }
            }
            // Sends the remainder; an empty map sends nothing.
            if (v.length() > 0) posliSpravu(kam, v);
        } catch (Exception e) {
            Dennik.zapis("susedia", "odoslanie: " + e.getClass().getSimpleName());
        }
    }

    private static void posliSpravu(List<String> kam, JSONArray v) throws Exception {
        // "z" carries Nastavenia.oznacenie, which receivers log and pass on as the sender.
        byte[] b = new JSONObject().put("z", Nastavenia.oznacenie(_app)).put("v", v)
                .toString().getBytes(UTF8);
        _k.sendPayload(kam, Payload.fromBytes(b));
    }

    // ---- opytovanie povolenia ----
    private static String[] potrebne() {
        // On API 33 and later, the nearby Wi-Fi permission replaces fine location; on API 31 and
        // 32, the Bluetooth permissions come with fine location; older versions need fine location
        // alone.
        if (Build.VERSION.SDK_INT >= 33) return new String[]{
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES};
        if (Build.VERSION.SDK_INT >= 31) return new String[]{
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private static boolean povolene() {
        // Every listed permission must be granted.
        for (String p : potrebne())
            if (_app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    private static void poziadaj(Context c) {
        SharedPreferences pref = _app.getSharedPreferences(PREF, 0);
        // Only an Activity can show the request, and it is shown once per install because the flag
        // is never reset; later calls just log.
        if (c instanceof Activity && !pref.getBoolean(OPYTANE, false)) {
            pref.edit().putBoolean(OPYTANE, true).apply(); // pyta sa len raz
            ((Activity) c).requestPermissions(potrebne(), 4711);
            return;
        }
        Dennik.zapis("susedia", "bez povolenia, výmena vypnutá");
    }
}
