/*
 * Tests of the ticket check from Ticket started as the app starts it: Login, Domov,
 * KontrolaMenu, Ticket, against a ticket-server stand-in of its own (tickets used by one test stay
 * fresh for the next). A code typed by a keyboard-wedge scanner (signal, history, diary line), the
 * ticket info of a used ticket with its checks, a used ticket allowed, another denied and one let
 * out, a result kept through rotation with no text or icon overlapping another (or the camera
 * button) in portrait and landscape, manual entry through EnterNumber, the error and discount
 * views, single-show mode chosen in ShowList and back, the only show of a venue chosen by itself, a
 * QR code read by the camera from a fed preview frame, a gift card's barcode that the camera must read twice, a
 * gift card typed instead of a ticket, the torch, and pairing a Bluetooth scanner with jePripojena.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.views.ViewTicketExitOk;
import sk.beltaro.pipboy.views.ViewTicketMultiCheck;
import sk.beltaro.pipboy.views.ViewTicketMultiErr;
import sk.beltaro.pipboy.views.ViewTicketMultiOk;
import sk.beltaro.pipboy.views.ViewTicketSingleErr;

/**
 * Each test reaches a Ticket screen through Prostredie helpers against the server rule, feeds it a
 * code, then waits for the result view of an expected class and checks its texts, the vibration
 * pattern, the history, the diary or the dialogs. A code comes in as scanner input
 * (Prostredie.citacka), through the EnterNumber keypad (rucne) or from a camera frame
 * (Prostredie.snimaj). The overlap checker neprekryva collects the visible, non-empty texts and
 * the images under mainLayout through viditelne and compares their window rectangles from obdlznik
 * pair by pair. vibracie reads back whatever signal the last result gave, so its check must follow
 * the result it belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /**
     * The Robolectric application, used for strings, system services, broadcasts and granted
     * permissions.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    @Rule
    public final Prostredie.VlastnyServer _server = new Prostredie.VlastnyServer(false);

    /**
     * Returns the pattern of the most recent vibrate call recorded by Robolectric's Vibrator
     * shadow; tests compare it with the Signal patterns to tell which signal a result gave.
     */
    private long[] vibracie() {
        return shadowOf((Vibrator) _app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    /** Kód zadaný ručne cez EnterNumber (bez prestávky čítačky); vráti nový hlavný pohľad danej triedy. */
    private static View rucne(Ticket t, String kod, Class<?> trieda) {
        // The current view is kept so the wait at the end can tell a fresh result from the one
        // already on screen, even when both have the same class, as with two ViewTicketMultiCheck
        // results in a row.
        View stary = Prostredie.hlavny(t);
        stary.findViewById(R.id.BUTTON_enterTicketNumber).performClick();
        EnterNumber en = Prostredie.otvorena(EnterNumber.class);
        // Indexed by digit value, so for '7' the lookup klavesy['7' - '0'] gives KEY_b7; kod must
        // hold only the digits 0 to 9, since any other character yields an index outside the array
        // and throws.
        int[] klavesy = {R.id.KEY_b0, R.id.KEY_b1, R.id.KEY_b2, R.id.KEY_b3, R.id.KEY_b4,
            R.id.KEY_b5, R.id.KEY_b6, R.id.KEY_b7, R.id.KEY_b8, R.id.KEY_b9};
        for (char c : kod.toCharArray()) en.findViewById(klavesy[c - '0']).performClick();
        en.findViewById(R.id.KEY_bOk).performClick();
        Prostredie.vrat(en, t);
        // Needs both conditions: a class check alone would pass at once whenever the previous
        // result already had the expected class.
        Prostredie.cakaj(() -> Prostredie.hlavny(t) != stary && trieda.isInstance(Prostredie.hlavny(t)));
        return Prostredie.hlavny(t);
    }

    @Test
    public void kodZCitackyJePlatnyDaSignalAZapiseSaDoHistorie() {
        Ticket t = Prostredie.ticket();
        Prostredie.citacka(t, "0673524051000012");
        View v = Prostredie.cakajNa(t, ViewTicketMultiOk.class);
        assertEquals("Tichá hora", Prostredie.text(v, R.id.TICKET_twShowName));
        // The valid result must have vibrated with the VZOR_PLATNA pattern.
        assertArrayEquals(Signal.VZOR_PLATNA, vibracie());
        String historia = Prostredie.historia();
        assertTrue(historia, historia.contains("0673524051000012") && historia.contains("PLATNA"));
        // riadok denníka v tvare Dennik.sken: kód, stav, trvanie, zdroj, info
        String dennik = Dennik.posledne(4000);
        // The expected pieces are matched as fixed substrings, so a change in the fields or
        // separators that Dennik.sken writes fails this check.
        assertTrue(dennik, dennik.contains("\tsken\t0673524051000012 PLATNA ") && dennik.contains(" ms, čítačka/ručne, "));
    }

    @Test
    public void infoPoslednejVstupenkySHistoriouKontrol() {
        Ticket t = Prostredie.ticket();
        Prostredie.citacka(t, "0692724051000028");
        // The entrance button of a used-ticket view opens TicketInfo for that ticket.
        Prostredie.cakajNa(t, ViewTicketMultiCheck.class).findViewById(R.id.TICKET_CHECK_bEntrance).performClick();
        TicketInfo info = Prostredie.otvorena(TicketInfo.class);
        assertEquals("0692724051000028", Prostredie.text(info, R.id.TICKET_twTicketNumber));
        ViewGroup kontroly = info.findViewById(R.id.INFOBOX_llItems);
        assertEquals(1, kontroly.getChildCount());
        assertEquals("overená - Eva Malá", Prostredie.text(kontroly.getChildAt(0), R.id.ENTRANCE_twAllowedBy));
    }

    @Test
    public void pouzitaVstupenkaPovolitADalsiaZamietnut() throws Exception {
        Ticket t = Prostredie.ticket();
        Prostredie.citacka(t, "0692724051000028");
        View v = Prostredie.cakajNa(t, ViewTicketMultiCheck.class);
        // The count formatted into TICKET_twInfoTicketUsed goes from 1 here to 2 after the allowed
        // entry and to 3 after the exit, so each allowed entry and exit adds one check.
        assertTrue(Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twInfoTicketUsed, 1)));
        assertArrayEquals(Signal.VZOR_POZOR, vibracie());
        v.findViewById(R.id.TICKET_CHECK_bAllowEntrance).performClick();
        Prostredie.cakajNa(t, ViewTicketMultiOk.class);

        // povolenie prešlo na serveri (inak by ostal pohľad a toast); ďalšia použitá vstupenka
        // až po prestávke čítačky, ktorá ide podľa skutočných hodín
        Thread.sleep(Ticket.PAUZA_PROBLEM_MS);
        Prostredie.citacka(t, "1844724051000163");
        Prostredie.cakajNa(t, ViewTicketMultiCheck.class);
        // Denying turns the check view into ViewTicketMultiErr, read back on the next line.
        Prostredie.hlavny(t).findViewById(R.id.TICKET_CHECK_bDenieEntrance).performClick();
        v = Prostredie.cakajNa(t, ViewTicketMultiErr.class);
        assertTrue(Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twEntranceDenied)));

        // predstavenie 101 kontroluje výstup: tlačidlo výstupu pri použitej vstupenke, zápis na serveri
        v = rucne(t, "0692724051000028", ViewTicketMultiCheck.class);
        assertTrue(Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twInfoTicketUsed, 2)));
        // Exit is allowed from the used-ticket view and must show ViewTicketExitOk with the show
        // name.
        v.findViewById(R.id.TICKET_CHECK_bAllowExit).performClick();
        assertEquals("Tichá hora", Prostredie.text(Prostredie.cakajNa(t, ViewTicketExitOk.class), R.id.TICKET_twShowName));
        // The third reading of the same ticket shows a count of 3, so the exit was recorded as a
        // check too.
        v = rucne(t, "0692724051000028", ViewTicketMultiCheck.class);
        assertTrue(Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.TICKET_twInfoTicketUsed, 3)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // skutočné rozmery textov
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void otocenieNechaVysledokARozloziBezPrekryvov() {
        Ticket t = Prostredie.ticket();
        // The controller of the Ticket just started; it is needed to apply the configuration
        // change below.
        ActivityController<?> ticket = Prostredie.ovladac;
        // bez čítačky: text stavu je tlačidlo posunuté nad tovar, výsledok zasahuje pod kameru
        neprekryva(t, rucne(t, "5563024051000054", ViewTicketMultiOk.class));
        View v = rucne(t, "0692724051000028", ViewTicketMultiCheck.class);
        neprekryva(t, v);
        // Adds landscape to the qualifiers already set on the test, keeping the size and density.
        RuntimeEnvironment.setQualifiers("+land");
        ticket.configurationChange();
        // Ticket rotáciu spracuje sám: rozhodovanie o vstupe ostáva, tlačidlá sa preusporiadajú
        assertTrue(Prostredie.hlavny((Ticket) ticket.get()) == v);
        // The button row is 60 dp high in landscape; at xhdpi the density is 2, so the expected
        // height is 60 × 2 = 120 px.
        assertEquals((int) (60 * _app.getResources().getDisplayMetrics().density),
            ((View) v.findViewById(R.id.TICKET_CHECK_bEntrance).getParent()).getLayoutParams().height);
        neprekryva(t, v);
        v.findViewById(R.id.TICKET_CHECK_bAllowEntrance).performClick();
        neprekryva(t, Prostredie.cakajNa(t, ViewTicketMultiOk.class));
        // An error result is checked for overlaps in landscape as well, after the allowed entry.
        neprekryva(t, rucne(t, "0673524051000013", ViewTicketMultiErr.class));
    }

    /** Žiadne dva texty či obrázky na obrazovke Ticketu (s tlačidlom kamery) sa neprekrývajú. */
    private static void neprekryva(Ticket t, View vysledok) {
        // Runs pending main-looper work so layout and posted updates are done before positions are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> videne = new ArrayList<>();
        viditelne(t.findViewById(R.id.mainLayout), videne);
        // Every ordered pair is checked, so each pair is compared twice and a view is skipped only
        // against itself; Rect.intersects is strict, so views that merely touch at an edge pass.
        for (View a : videne)
            for (View b : videne)
                assertTrue(vysledok.getClass().getSimpleName() + ": " + a + " a " + b,
                    a == b || !Rect.intersects(obdlznik(a), obdlznik(b)));
    }

    private static void viditelne(View v, List<View> videne) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        if (v.getVisibility() != View.VISIBLE) return;
        // A TextView, buttons included, counts only when it holds text, so empty placeholders
        // never count as overlaps; any other view counts only if it is an ImageView.
        if (v instanceof TextView ? ((TextView) v).length() > 0 : v instanceof ImageView) videne.add(v);
        // Recursion descends into every child of a ViewGroup; the loop does nothing for plain
        // views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            viditelne(((ViewGroup) v).getChildAt(i), videne);
    }

    /** Miesto v okne aj s posunom (translationY). */
    private static Rect obdlznik(View v) {
        int[] xy = new int[2];
        // The window location includes the translations of the view and its ancestors, so shifted
        // views are measured where they are drawn.
        v.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    @Test
    public void rucneZadanieCislaCezEnterNumber() {
        Ticket t = Prostredie.ticket();
        // A valid code typed on the keypad gives the same ok view and show name as the scanner
        // does.
        assertEquals("Tichá hora", Prostredie.text(rucne(t, "3540624051000112", ViewTicketMultiOk.class), R.id.TICKET_twShowName));
    }

    @Test
    public void nenajdenaZlyFormatPriskoroOdohraneAZlavaMajuSvojPohlad() {
        Ticket t = Prostredie.ticket();
        // Parallel arrays: code i must give message i and show name i; the first two expect an
        // empty show name.
        String[] kody = {"0493524051999992", "0673524051000013", "0635124051000076", "0731124051000086"};
        int[] spravy = {R.string.nenajdena_vstupenka, R.string.nespravny_format_cisla_vstupenky,
            R.string.predcasny_vstup, R.string.odohrane_predstavenie};
        String[] filmy = {"", "", "Starý most", "Posledný vlak"};
        for (int i = 0; i < kody.length; i++) {
            View v = rucne(t, kody[i], ViewTicketMultiErr.class);
            assertTrue(kody[i], Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(spravy[i])));
            assertEquals(filmy[i], Prostredie.text(v, R.id.TICKET_ERR_RIGHT_twShowName));
            // Each error case must vibrate with VZOR_NEPLATNA.
            assertArrayEquals(Signal.VZOR_NEPLATNA, vibracie());
        }
        View v = rucne(t, "5627024051000037", ViewTicketMultiCheck.class);
        // The discount line is the TICKET_txtDiscount text, one space, then the discount name.
        assertEquals(_app.getString(R.string.TICKET_txtDiscount) + " Študent", Prostredie.text(v, R.id.TICKET_twDiscount));
        assertArrayEquals(Signal.VZOR_POZOR, vibracie());
    }

    @Test
    public void jednoPredstavenieZoShowListAVstupenkaInehoPredstavenia() throws Exception {
        Ticket t = Prostredie.ticket();
        // This cell opens ShowList to choose the mode.
        t.findViewById(R.id.TICKET_bunkaMode).performClick();
        ShowList sl = Prostredie.otvorena(ShowList.class);
        ListView zoznam = sl.findViewById(R.id.listView);
        int i = 0;
        while (!((ShowDetails) zoznam.getAdapter().getItem(i)).name.equals("Tichá hora")) i++;
        shadowOf(zoznam).performItemClick(i);
        // pri pomalej sieti výber predstavenia obrazovku nezdrží
        Prostredie.pomalyServer(_server.s, 3000);
        long od = System.nanoTime();
        Prostredie.vrat(sl, t);
        // 1_500_000_000 ns is 1.5 s; handing the choice back to Ticket must finish within that
        // despite the slowed server.
        assertTrue(System.nanoTime() - od < 1_500_000_000L);
        assertEquals("Tichá hora", Prostredie.text(Prostredie.hlavny(t), R.id.TICKET_twShowName));

        Prostredie.citacka(t, "0654324051000044");
        // In single-show mode a ticket for another show gives ViewTicketSingleErr naming the
        // ticket's own show.
        View v = Prostredie.cakajNa(t, ViewTicketSingleErr.class);
        assertTrue(Prostredie.text(v, R.id.TICKET_twInfo).startsWith(_app.getString(R.string.vstupenka_je_urcena_na_ine_predstavenie)));
        assertEquals("Leto v meste", Prostredie.text(v, R.id.TICKET_ERR_RIGHT_twShowName));

        // späť na všetky predstavenia: tá istá vstupenka platí
        t.findViewById(R.id.TICKET_bunkaMode).performClick();
        sl = Prostredie.otvorena(ShowList.class);
        // Choosing all shows again switches Ticket back to multi mode.
        sl.findViewById(R.id.LIST_bSelectMulti).performClick();
        Prostredie.vrat(sl, t);
        assertEquals("Leto v meste", Prostredie.text(rucne(t, "0654324051000044", ViewTicketMultiOk.class), R.id.TICKET_twShowName));
    }

    @Test
    public void jedinePredstaveniePrevadzkySaVyberieSamo() {
        KontrolaMenu menu = Prostredie.menu();
        // Kino Nábrežie má naplánované jediné predstavenie (103)
        TextView riadok = Prostredie.riadokPrevadzky(menu);
        // The venue row appears only after the venues are known, so it is clicked only once it is
        // visible.
        Prostredie.cakaj(() -> riadok.getVisibility() == View.VISIBLE);
        riadok.performClick();
        // Picks the third item of the venue dialog; indexes start at 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Prostredie.cakaj(() -> riadok.getText().toString().equals(_app.getString(R.string.PREV_riadok, "Kino Nábrežie")));
        Ticket t = Prostredie.otvor(menu, R.id.kmenu_skenovat, Ticket.class);
        // The show name fills in without opening ShowList, once the venue's single show is chosen
        // on its own.
        Prostredie.cakaj(() -> "Návrat domov".equals(Prostredie.text(Prostredie.hlavny(t), R.id.TICKET_twShowName)));
        Prostredie.citacka(t, "5563024051000054");
        // A ticket for another show gives the single-show error while the chosen show's name stays
        // on screen.
        assertEquals("Návrat domov", Prostredie.text(Prostredie.cakajNa(t, ViewTicketSingleErr.class), R.id.TICKET_twShowName));
    }

    /** Horné tlačidlo kamery Ticketu a kamera, ktorú otvorilo. */
    private Kamera skenujKamerou(Ticket t) {
        // The camera button is found by its text anywhere under mainLayout.
        Prostredie.najdi(t.findViewById(R.id.mainLayout), _app.getString(R.string.KAMERA_skenovat)).performClick();
        return Prostredie.otvorena(Kamera.class);
    }

    @Test
    public void kodZKameryZPodanejSnimky() throws Exception {
        // Camera setup must come before Ticket starts.
        Prostredie.kamery();
        Ticket t = Prostredie.ticket();
        Kamera k = skenujKamerou(t);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // čelná kamera podľa nastavení
        // The QR text holds the ticket code inside a longer string, and the ok view shows it was
        // taken out of it.
        Prostredie.snimaj(k, Prostredie.snimka("https://kino.example/v?k=3559824051000121&x=1", BarcodeFormat.QR_CODE));
        assertEquals("Tichá hora", Prostredie.text(Prostredie.cakajNa(t, ViewTicketMultiOk.class), R.id.TICKET_twShowName));
    }

    @Test
    public void ciarovyKodDarcekovejKartyZKamerySaCitaDvakrat() throws Exception {
        Prostredie.kamery();
        Ticket t = Prostredie.ticket();
        // The same frame bytes are fed to both camera screens.
        byte[] snimka = Prostredie.snimka("123456789012", BarcodeFormat.CODE_128);
        Prostredie.snimaj(skenujKamerou(t), snimka);
        // čiarový kód prečítaný raz nie je overený: Ticket skenuje znova
        assertTrue(Kamera.neoverene());
        // A new Kamera is opened for the second reading.
        Prostredie.snimaj(Prostredie.otvorena(Kamera.class), snimka);
        // druhýkrát rovnako: darčeková karta, vysvetlenie
        Prostredie.cakaj(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && _app.getString(R.string.KAMERA_darcekova, 12).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The second matching read clears the unverified state.
        assertFalse(Kamera.neoverene());
    }

    @Test
    public void darcekovaKartaNamiestoVstupenky() {
        Ticket t = Prostredie.ticket();
        // A twelve-digit code typed as scanner input instead of a ticket code.
        Prostredie.citacka(t, "200000000001");
        View obsah = t.findViewById(android.R.id.content);
        // Waits for the KARTA_nadpis heading anywhere in the content view.
        Prostredie.cakaj(() -> Prostredie.najdi(obsah, _app.getString(R.string.KARTA_nadpis)) != null);
        assertArrayEquals(Signal.VZOR_POZOR, vibracie());
    }

    @Test
    public void baterkaZapnutAVypnut() {
        // A camera with a flash is registered as id 0 before Ticket starts, so the torch has a
        // camera to use.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(ch)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = _app.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", ch);
        Ticket t = Prostredie.ticket();
        t.findViewById(R.id.TICKET_bunkaBaterka).performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        // Torch state is mirrored by the icon: alpha 1 when on, 0.5 when off.
        assertEquals(1f, t.findViewById(R.id.TICKET_ivBaterka).getAlpha(), 0);
        t.findViewById(R.id.TICKET_bunkaBaterka).performClick();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertEquals(0.5f, t.findViewById(R.id.TICKET_ivBaterka).getAlpha(), 0);
    }

    private static void klik(Activity a, String text) {
        // Runs pending UI work first so the text being searched is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        Prostredie.najdi(a.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void parovanieCitackyAJePripojena() {
        // Scan and connect permissions are granted before discovery starts.
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = _app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(true);
        Ticket t = Prostredie.ticket();
        // With no device bonded or connected, the check must be false.
        assertFalse(PripojitCitacku.jePripojena());
        // bez čítačky je stav čítačky tlačidlom na pripojenie
        Prostredie.hlavny(t).findViewById(R.id.VIEW_twScannerState).performClick();
        PripojitCitacku p = Prostredie.otvorena(PripojitCitacku.class);
        // This step must start Bluetooth discovery, as the next check shows.
        klik(p, _app.getString(R.string.CITACKA_dalej));
        assertTrue(bt.isDiscovering());

        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(d).setName("Skener X");
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ReflectionHelpers.ClassParameter.from(int.class, 0x0540))); // periféria: klávesnica
        // Makes the shadow report success when bonding with this device is requested.
        shadowOf(d).setCreatedBond(true);
        // The found broadcast puts the device in the list so it can be clicked by name.
        _app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        klik(p, "Skener X");
        // Bond completion is simulated in three steps: the device state, the adapter's bonded set
        // and the state-change broadcast.
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bt).setBondedDevices(Collections.singleton(d));
        _app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // Delivers the broadcast before the paired message is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Prostredie.najdi(p.getWindow().getDecorView(), _app.getString(R.string.CITACKA_sparovana, "Skener X")));

        // A bonded but unconnected scanner still counts as not connected; only the connected flag
        // makes jePripojena true.
        assertFalse(PripojitCitacku.jePripojena());
        shadowOf(d).setConnected(true);
        assertTrue(PripojitCitacku.jePripojena());
    }
}
