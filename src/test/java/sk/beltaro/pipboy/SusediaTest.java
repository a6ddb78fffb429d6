/*
 * Test of the neighbour exchange from Ticket started as the app starts it: Login, Domov,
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
import android.app.Application;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SusediaTest {

    private final Application _app = RuntimeEnvironment.getApplication();

    @Rule
    public final Prostredie.VlastnyServer _server = new Prostredie.VlastnyServer(false);
    private ConnectionsClient _sused;

    @Before
    public void priprav() {
        Offline.zmazZoznam(_app); // zoznam z iného servera nech sa nepoužije
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    @After
    public void koniec() {
        Offline.koniec(); // register Nearby je statický
        if (_sused != null) _sused.stopAllEndpoints();
    }

    @Test
    public void susedPoslePouzituVstupenkuADostaneZnameKody() {
        Domov domov = Prostredie.domov();
        Prostredie.cakaj(Offline::maZoznam);
        Ticket t = Prostredie.otvor(Prostredie.otvor(domov, R.id.domov_kontrola, KontrolaMenu.class),
            R.id.kmenu_skenovat, Ticket.class);

        // vstupenka 5001 pustená online čítačkou skôr, než sa sused pripojí
        Prostredie.citacka(t, "0673524051000012");
        Prostredie.cakaj(() -> Prostredie.historia().contains("0673524051000012"));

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
