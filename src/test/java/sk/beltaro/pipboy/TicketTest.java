/*
 * Tests of the ticket check (issue #5) from Ticket started as the app starts it: Login, Domov,
 * KontrolaMenu, Ticket, against a ticket-server stand-in of its own (tickets used by one test stay
 * fresh for the next). A code typed by a keyboard-wedge scanner (signal, history, diary line), the
 * ticket info of a used ticket with its checks, a used ticket allowed and another denied, manual
 * entry through EnterNumber, single-show mode chosen in ShowList, a QR code read by
 * the camera from a fed preview frame, a gift card's barcode that the camera must read twice, a
 * gift card typed instead of a ticket, the torch, and pairing a Bluetooth scanner with jePripojena.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.views.ViewTicketMultiCheck;
import sk.beltaro.pipboy.views.ViewTicketMultiErr;
import sk.beltaro.pipboy.views.ViewTicketMultiOk;
import sk.beltaro.pipboy.views.ViewTicketSingleErr;
import sk.beltaro.stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private TicketServer _server;
    private Application _app;
    private ActivityController<?> _ovladac; // posledná otvorená aktivita

    @Before
    public void priprav() throws Exception {
        Prostredie.priprav();
        _server = TicketServer.start(0);
        Prostredie.nastavServer("http://127.0.0.1:" + _server.port());
        _app = RuntimeEnvironment.getApplication();
        // Robolectric prehrá zvuk, len keď pozná jeho údaje
        for (int zvuk : new int[]{R.raw.beep13, R.raw.old_phone, R.raw.tug_boat_horn})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + _app.getPackageName() + "/" + zvuk), new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void koniec() {
        _server.stop();
    }

    /** Login → Domov → KontrolaMenu → Ticket, ako ich otvára aplikácia. */
    private Ticket ticket() {
        Domov domov = Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        domov.findViewById(R.id.domov_kontrola).performClick();
        KontrolaMenu menu = otvorena(KontrolaMenu.class);
        menu.findViewById(R.id.kmenu_skenovat).performClick();
        return otvorena(Ticket.class);
    }

    /** Aktivita danej triedy, ktorú aplikácia otvorila (na iné otvorené sa nehľadí), spustená. */
    private <T extends Activity> T otvorena(Class<T> trieda) {
        Intent[] najdena = new Intent[1];
        Prostredie.cakaj(() -> {
            for (Intent i; najdena[0] == null && (i = shadowOf(_app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && trieda.getName().equals(i.getComponent().getClassName()))
                    najdena[0] = i;
            return najdena[0] != null;
        });
        ActivityController<T> c = Robolectric.buildActivity(trieda, najdena[0]).setup();
        _ovladac = c;
        return c.get();
    }

    /** Čítačka ako klávesnica: znaky kódu a Enter. */
    private static void citacka(Ticket t, String kod) {
        for (char c : (kod + "\n").toCharArray()) {
            int k = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
    }

    /** Hlavný pohľad Ticketu (výsledok alebo stav čítačky). */
    private static View hlavny(Ticket t) {
        ViewGroup g = t.findViewById(R.id.mainLayout);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i).getClass().getPackage().getName().endsWith(".views")) return g.getChildAt(i);
        return null;
    }

    private static View cakajNa(Ticket t, Class<?> trieda) {
        Prostredie.cakaj(() -> trieda.isInstance(hlavny(t)));
        return hlavny(t);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void kodZCitackyJePlatnyDaSignalAZapiseSaDoHistorie() {
        Ticket t = ticket();
        citacka(t, "0673524051000012");
        View v = cakajNa(t, ViewTicketMultiOk.class);
        assertEquals("Tichá hora", text(v, R.id.TICKET_twShowName));
        Vibrator vib = (Vibrator) _app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(Signal.VZOR_PLATNA, shadowOf(vib).getPattern());
        String historia = _app.getSharedPreferences("historia_kontrol", Context.MODE_PRIVATE).getString("zaznamy", "");
        assertTrue(historia, historia.contains("0673524051000012") && historia.contains("PLATNA"));
        // riadok denníka v tvare Dennik.sken: kód, stav, trvanie, zdroj, info
        String dennik = Dennik.posledne(4000);
        assertTrue(dennik, dennik.contains("\tsken\t0673524051000012 PLATNA ") && dennik.contains(" ms, čítačka/ručne, "));
    }

    @Test
    public void infoPoslednejVstupenkySHistoriouKontrol() {
        Ticket t = ticket();
        citacka(t, "0692724051000028");
        cakajNa(t, ViewTicketMultiCheck.class).findViewById(R.id.TICKET_CHECK_bEntrance).performClick();
        TicketInfo info = otvorena(TicketInfo.class);
        assertEquals("0692724051000028", text(info.getWindow().getDecorView(), R.id.TICKET_twTicketNumber));
        ViewGroup kontroly = info.findViewById(R.id.INFOBOX_llItems);
        assertEquals(1, kontroly.getChildCount());
        assertEquals("overená - Eva Malá", text(kontroly.getChildAt(0), R.id.ENTRANCE_twAllowedBy));
    }

    @Test
    public void pouzitaVstupenkaPovolitADalsiaZamietnut() throws Exception {
        Ticket t = ticket();
        citacka(t, "0692724051000028");
        View v = cakajNa(t, ViewTicketMultiCheck.class);
        assertTrue(text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twInfoTicketUsed, 1)));
        Vibrator vib = (Vibrator) _app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(Signal.VZOR_POZOR, shadowOf(vib).getPattern());
        v.findViewById(R.id.TICKET_CHECK_bAllowEntrance).performClick();
        cakajNa(t, ViewTicketMultiOk.class);

        // povolenie prešlo na serveri (inak by ostal pohľad a toast); ďalšia použitá vstupenka
        // až po prestávke čítačky, ktorá ide podľa skutočných hodín
        Thread.sleep(Ticket.PAUZA_PROBLEM_MS);
        citacka(t, "1844724051000163");
        cakajNa(t, ViewTicketMultiCheck.class);
        hlavny(t).findViewById(R.id.TICKET_CHECK_bDenieEntrance).performClick();
        v = cakajNa(t, ViewTicketMultiErr.class);
        assertTrue(text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twEntranceDenied)));
    }

    @Test
    public void otocenieNechaVysledokARozlozi() {
        Ticket t = ticket();
        citacka(t, "0692724051000028");
        View v = cakajNa(t, ViewTicketMultiCheck.class);
        RuntimeEnvironment.setQualifiers("+land");
        _ovladac.configurationChange();
        // Ticket rotáciu spracuje sám: rozhodovanie o vstupe ostáva, tlačidlá sa preusporiadajú
        assertTrue(hlavny((Ticket) _ovladac.get()) == v);
        assertEquals((int) (60 * _app.getResources().getDisplayMetrics().density),
            ((View) v.findViewById(R.id.TICKET_CHECK_bEntrance).getParent()).getLayoutParams().height);
    }

    @Test
    public void rucneZadanieCislaCezEnterNumber() {
        Ticket t = ticket();
        hlavny(t).findViewById(R.id.BUTTON_enterTicketNumber).performClick();
        EnterNumber en = otvorena(EnterNumber.class);
        int[] klavesy = {R.id.KEY_b0, R.id.KEY_b1, R.id.KEY_b2, R.id.KEY_b3, R.id.KEY_b4,
            R.id.KEY_b5, R.id.KEY_b6, R.id.KEY_b7, R.id.KEY_b8, R.id.KEY_b9};
        for (char c : "3540624051000112".toCharArray()) en.findViewById(klavesy[c - '0']).performClick();
        en.findViewById(R.id.KEY_bOk).performClick();
        Prostredie.vrat(en, t);
        assertEquals("Tichá hora", text(cakajNa(t, ViewTicketMultiOk.class), R.id.TICKET_twShowName));
    }

    @Test
    public void jednoPredstavenieZoShowListAVstupenkaInehoPredstavenia() {
        Ticket t = ticket();
        t.findViewById(R.id.TICKET_bunkaMode).performClick();
        ShowList sl = otvorena(ShowList.class);
        ListView zoznam = sl.findViewById(R.id.listView);
        int i = 0;
        while (!((ShowDetails) zoznam.getAdapter().getItem(i)).name.equals("Tichá hora")) i++;
        shadowOf(zoznam).performItemClick(i);
        Prostredie.vrat(sl, t);
        assertEquals("Tichá hora", text(hlavny(t), R.id.TICKET_twShowName));

        citacka(t, "0654324051000044");
        View v = cakajNa(t, ViewTicketSingleErr.class);
        assertTrue(text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.vstupenka_je_urcena_na_ine_predstavenie)));
        assertEquals("Leto v meste", text(v, R.id.TICKET_ERR_RIGHT_twShowName));
    }

    /** Snímka náhľadu NV21 640 × 480 (predvolená v Robolectricu) s kódom 500 × 300 v strede. */
    private static byte[] snimka(String text, BarcodeFormat druh) throws Exception {
        int w = 640, h = 480;
        BitMatrix kod = new MultiFormatWriter().encode(text, druh, 500, 300);
        int x0 = (w - kod.getWidth()) / 2, y0 = (h - kod.getHeight()) / 2;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128); // farebná časť: šedá
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = x >= x0 && x < x0 + kod.getWidth() && y >= y0 && y < y0 + kod.getHeight()
                    && kod.get(x - x0, y - y0) ? 0 : (byte) 255;
        return nv21;
    }

    private void kamery() {
        shadowOf(_app).grantPermissions(Manifest.permission.CAMERA);
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** Horné tlačidlo kamery Ticketu a kamera, ktorú otvorilo. */
    private Kamera skenujKamerou(Ticket t) {
        ViewGroup g = t.findViewById(R.id.mainLayout);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof Button && ((Button) g.getChildAt(i)).getText().toString()
                    .startsWith(_app.getString(R.string.KAMERA_skenovat))) g.getChildAt(i).performClick();
        return otvorena(Kamera.class);
    }

    private static void snimaj(Kamera k, byte[] snimka) {
        shadowOf(k._kamera).invokePreviewCallback(snimka);
        Prostredie.cakaj(k::isFinishing);
    }

    @Test
    public void kodZKameryZPodanejSnimky() throws Exception {
        kamery();
        Ticket t = ticket();
        Kamera k = skenujKamerou(t);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // čelná kamera podľa nastavení
        snimaj(k, snimka("https://kino.example/v?k=3559824051000121&x=1", BarcodeFormat.QR_CODE));
        assertEquals("Tichá hora", text(cakajNa(t, ViewTicketMultiOk.class), R.id.TICKET_twShowName));
    }

    @Test
    public void ciarovyKodDarcekovejKartyZKamerySaCitaDvakrat() throws Exception {
        kamery();
        Ticket t = ticket();
        byte[] snimka = snimka("123456789012", BarcodeFormat.CODE_128);
        snimaj(skenujKamerou(t), snimka);
        // čiarový kód prečítaný raz nie je overený: Ticket skenuje znova
        assertTrue(Kamera.neoverene());
        snimaj(otvorena(Kamera.class), snimka);
        // druhýkrát rovnako: darčeková karta, vysvetlenie
        Prostredie.cakaj(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && _app.getString(R.string.KAMERA_darcekova, 12).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(Kamera.neoverene());
    }

    private static boolean maText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (maText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void darcekovaKartaNamiestoVstupenky() {
        Ticket t = ticket();
        citacka(t, "200000000001");
        View obsah = t.findViewById(android.R.id.content);
        Prostredie.cakaj(() -> maText(obsah, _app.getString(R.string.KARTA_nadpis)));
        Vibrator vib = (Vibrator) _app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(Signal.VZOR_POZOR, shadowOf(vib).getPattern());
    }

    @Test
    public void baterkaZapnutAVypnut() {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(ch)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = _app.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", ch);
        Ticket t = ticket();
        t.findViewById(R.id.TICKET_bunkaBaterka).performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        assertEquals(1f, t.findViewById(R.id.TICKET_ivBaterka).getAlpha(), 0);
        t.findViewById(R.id.TICKET_bunkaBaterka).performClick();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertEquals(0.5f, t.findViewById(R.id.TICKET_ivBaterka).getAlpha(), 0);
    }

    private static void klik(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text, klik(a.getWindow().getDecorView(), text));
    }

    private static boolean klik(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (klik(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void parovanieCitackyAJePripojena() {
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = _app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(true);
        Ticket t = ticket();
        assertFalse(PripojitCitacku.jePripojena());
        // bez čítačky je stav čítačky tlačidlom na pripojenie
        hlavny(t).findViewById(R.id.VIEW_twScannerState).performClick();
        PripojitCitacku p = otvorena(PripojitCitacku.class);
        klik(p, _app.getString(R.string.CITACKA_dalej));
        assertTrue(bt.isDiscovering());

        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(d).setName("Skener X");
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ReflectionHelpers.ClassParameter.from(int.class, 0x0540))); // periféria: klávesnica
        shadowOf(d).setCreatedBond(true);
        _app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        klik(p, "Skener X");
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bt).setBondedDevices(Collections.singleton(d));
        _app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(maText(p.getWindow().getDecorView(), _app.getString(R.string.CITACKA_sparovana, "Skener X")));

        assertFalse(PripojitCitacku.jePripojena());
        shadowOf(d).setConnected(true);
        assertTrue(PripojitCitacku.jePripojena());
    }
}
