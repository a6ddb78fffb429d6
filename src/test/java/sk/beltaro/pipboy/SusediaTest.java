/*
 * Test of the neighbour exchange (issue #8) from Ticket started as the app starts it: Login, Domov,
 * KontrolaMenu, Ticket, against a ticket-server stand-in of its own. With the Nearby permissions
 * granted and the offline list loaded, a second Nearby client of the in-process stand-in advertises
 * as a neighbour; Susedia (started by Offline.spusti when Ticket resumes) finds it, connects, takes
 * the neighbour's used code, so Offline.over reports that ticket used, and sends the neighbour the
 * code of a ticket let in online in Ticket.
 */
package sk.beltaro.pipboy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.beltaro.stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class SusediaTest {

    private TicketServer _server;
    private Application _app;
    private ConnectionsClient _sused;

    @Before
    public void priprav() throws Exception {
        Prostredie.priprav();
        _server = TicketServer.start(0);
        Prostredie.nastavServer("http://127.0.0.1:" + _server.port());
        _app = RuntimeEnvironment.getApplication();
        Offline.zmazZoznam(_app); // zoznam z iného servera nech sa nepoužije
        // Robolectric vytvorí prehrávač zvuku Ticketu, len keď pozná jeho údaje
        for (int zvuk : new int[]{R.raw.beep13, R.raw.old_phone, R.raw.tug_boat_horn})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + _app.getPackageName() + "/" + zvuk), new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    @After
    public void koniec() {
        Offline.koniec(); // register Nearby je statický
        if (_sused != null) _sused.stopAllEndpoints();
        _server.stop();
    }

    /** Aktivita danej triedy, ktorú aplikácia otvorila, spustená. */
    private <T extends Activity> T otvorena(Class<T> trieda) {
        Intent[] najdena = new Intent[1];
        Prostredie.cakaj(() -> {
            for (Intent i; najdena[0] == null && (i = shadowOf(_app).getNextStartedActivity()) != null; )
                if (trieda.getName().equals(i.getComponent().getClassName())) najdena[0] = i;
            return najdena[0] != null;
        });
        return Robolectric.buildActivity(trieda, najdena[0]).setup().get();
    }

    @Test
    public void susedPoslePouzituVstupenkuADostaneZnameKody() {
        Domov domov = Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        Prostredie.cakaj(Offline::maZoznam);
        domov.findViewById(R.id.domov_kontrola).performClick();
        otvorena(KontrolaMenu.class).findViewById(R.id.kmenu_skenovat).performClick();
        Ticket t = otvorena(Ticket.class);

        // vstupenka 5001 pustená online čítačkou skôr, než sa sused pripojí
        for (char c : "0673524051000012\n".toCharArray()) {
            int k = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        Prostredie.cakaj(() -> _app.getSharedPreferences("historia_kontrol", Context.MODE_PRIVATE)
            .getString("zaznamy", "").contains("0673524051000012"));

        // sused s id, ktoré sa radí za Susedia (spojenie teda začne Susedia); pošle použitú 5013
        List<String> prijate = new ArrayList<>();
        PayloadCallback prijem = new PayloadCallback() {
            @Override public void onPayloadReceived(String id, Payload p) { prijate.add(new String(p.asBytes(), UTF_8)); }
            @Override public void onPayloadTransferUpdate(String id, PayloadTransferUpdate u) { }
        };
        _sused = Nearby.getConnectionsClient(_app);
        _sused.startAdvertising("Pokladna 2|zzzzzzzz", "sk.beltaro.app.kontrola", new ConnectionLifecycleCallback() {
            @Override public void onConnectionInitiated(String id, ConnectionInfo i) { _sused.acceptConnection(id, prijem); }
            @Override public void onConnectionResult(String id, ConnectionResolution r) {
                if (r.getStatus().isSuccess()) _sused.sendPayload(id, Payload.fromBytes(
                    ("{\"z\":\"Pokladna 2\",\"v\":[{\"i\":\"5013\",\"c\":" + System.currentTimeMillis() + "}]}").getBytes(UTF_8)));
            }
            @Override public void onDisconnected(String id) { }
        }, new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());

        Prostredie.cakaj(() -> !prijate.isEmpty());
        assertTrue(prijate.toString(), prijate.get(0).contains("{\"i\":\"5001\","));
        assertEquals("vstupenka_uz_bola_pouzita", Offline.over("1940724051000135", false, null).status);
    }
}
