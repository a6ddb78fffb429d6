/*
 * One test per job that no other test class covers, each from its screen after a login
 * through Prostredie, against a ticket-server stand-in of its own (started per test, so tickets and
 * cards used by one test stay fresh for the next). The app and the stand-in run on Robolectric's
 * clock (instrumentedPackages), so hours of inactivity can pass; it is set to the real time first,
 * because Pocitadlo.cas reads the year from the calendar. Offline mode with the background job,
 * history, settings with registration, reporting a problem, the card check screen, about with
 * all what's-new notes, inactivity logout and the restore guard, the error log, the app key and device tokens, the venue
 * row, the front display, night mode and the attendance counter.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Presentation;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ICoreConnector;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sk.beltaro") // aplikácia aj server bežia na hodinách Robolectricu
public class OstatneTest {

    /** Voľná vstupenka predstavenia 101 (stubs/server/README-DATA.md). */
    static final String VOLNA = "3521424051000144";

    /**
     * Application used for expected strings, files and system services such as JobScheduler.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    @Rule
    public final Prostredie.VlastnyServer _server = new Prostredie.VlastnyServer(true);

    @Test
    public void bezInternetuOveriZoZoznamuARozhodnutieDobehneUlohaNaPozadi() throws Exception {
        // Clearing the list first means the wait below sees a new download, not an earlier one.
        Offline.zmazZoznam(_app); // proces ešte nemá zoznam
        Ticket t = Prostredie.ticket();
        // The list must be present before the connection is cut, since the offline check reads it.
        Prostredie.cakaj(Offline::maZoznam);
        // A null address cuts the connection to the server.
        Prostredie.spojenie(null);
        Prostredie.citacka(t, VOLNA);
        // Waits until the last ticket's info is marked as decided without a connection; status
        // "ok" means the list accepted it.
        Prostredie.cakaj(() -> Offline.bezSpojenia(Ticket.GetLastTicketInfo()));
        assertEquals("ok", Ticket.GetLastTicketInfo().status);
        // Exactly one pending job: the offline decision queued for later upload.
        assertEquals(1, _app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        Prostredie.spojenie(_server.adresa);
        OdoslanieNaPozadi uloha = Robolectric.setupService(OdoslanieNaPozadi.class);
        // Runs the job by hand with null parameters once the connection is back; it must finish
        // without asking to be rescheduled.
        uloha.onStartJob(null);
        Prostredie.cakaj(() -> shadowOf(uloha).getIsJobFinished());
        assertFalse(shadowOf(uloha).getIsRescheduleNeeded());
        // Asking the server now reports the ticket as used, so the offline decision reached it.
        assertEquals("vstupenka_uz_bola_pouzita",
                SingletonStore.Singleton(ICoreConnector.class).CheckProjection(VOLNA, false).status);
    }

    @Test
    public void historiaFiltrujePriPisaniAVymazeSaPoPotvrdeni() {
        Historia.zapis(_app, "0673524051000012", Signal.Stav.PLATNA, "Platná", "Tichá hora");
        Historia.zapis(_app, "0692724051000028", Signal.Stav.POZOR, "Už použitá", "Tichá hora");
        // Records a decision with the HIST_povoleny text; the filter on "POVOLENÝ" below matches
        // only the entry carrying it.
        Historia.rozhodnutie(_app, _app.getString(R.string.HIST_povoleny));
        Historia h = Prostredie.otvor(Prostredie.menu(), R.id.kmenu_historia, Historia.class);
        LinearLayout zoznam = h.findViewById(R.id.hist_zoznam);
        EditText hladaj = h.findViewById(R.id.hist_hladaj);
        assertEquals(2, zoznam.getChildCount());
        // Filtering happens as text is set, with no search button, and rebuilds the list each
        // time.
        hladaj.setText("POVOLENÝ");
        assertEquals(1, zoznam.getChildCount());
        hladaj.setText("9999");
        assertEquals(0, zoznam.getChildCount());
        // A filter with no match shows HIST_nic, unlike a truly empty history, which shows
        // HIST_prazdna below.
        assertEquals(_app.getString(R.string.HIST_nic), Prostredie.text(h, R.id.hist_twPrazdna));

        // The filter is cleared first, so the empty list checked afterwards comes from deleting,
        // not from filtering.
        hladaj.setText("");
        h.findViewById(R.id.hist_bVymazat).performClick();
        Prostredie.ano();
        assertEquals(0, zoznam.getChildCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.hist_twPrazdna).getVisibility());
        assertEquals(_app.getString(R.string.HIST_prazdna), Prostredie.text(h, R.id.hist_twPrazdna));
    }

    /** Karta voľby s prepínačom daného nadpisu. */
    private static View volba(ViewGroup zoznam, int nadpis) {
        String n = zoznam.getContext().getString(nadpis);
        for (int i = 0; i < zoznam.getChildCount(); i++) {
            ViewGroup karta = (ViewGroup) zoznam.getChildAt(i);
            // A card is matched by its last child being a Switch whose content description equals
            // the title.
            View p = karta.getChildAt(karta.getChildCount() - 1);
            if (p instanceof Switch && n.contentEquals(p.getContentDescription())) return karta;
        }
        // No matching card fails the test with the title as its message.
        throw new AssertionError(n);
    }

    @Test
    public void nastaveniaNazovMobiluVolbaARegistraciaKodom() throws Exception {
        NastaveniaObrazovka n = Prostredie.otvor(Prostredie.menu(), R.id.kmenu_nastavenia, NastaveniaObrazovka.class);
        LinearLayout zoznam = n.findViewById(R.id.nast_zoznam);
        ((EditText) ((ViewGroup) zoznam.getChildAt(0)).getChildAt(2)).setText("Sála 3");
        volba(zoznam, R.string.NAST_zvuk).performClick();
        // One click turns sound off, so it starts on.
        assertFalse(Nastavenia.zvuk(n));

        ViewGroup registracia = (ViewGroup) zoznam.getChildAt(1);
        // Registration card layout by index: child 1 is the description, child 2 the scan button,
        // child 3 the row holding the code field and submit button.
        ViewGroup riadok = (ViewGroup) registracia.getChildAt(3);
        EditText kod = (EditText) riadok.getChildAt(0);
        kod.setText("12345");
        riadok.getChildAt(1).performClick();
        // A five-digit code is refused with TOKEN_zly_kod; the 24-digit one below is accepted.
        assertEquals(n.getString(R.string.TOKEN_zly_kod), ShadowToast.getTextOfLatestToast());
        kod.setText("111122223333444455556666");
        riadok.getChildAt(1).performClick();
        // The toast and the description both carry the count of registrations, 1 after the first
        // code.
        Prostredie.cakaj(() -> n.getString(R.string.TOKEN_registrovane, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(n.getString(R.string.TOKEN_popis_ano, 1), ((TextView) registracia.getChildAt(1)).getText().toString());
        assertEquals("Sála 3", Nastavenia.nazov(n));

        // kód naskenovaný kamerou (QR s 24 číslicami) zaregistruje rovnako
        Prostredie.kamery();
        registracia.getChildAt(2).performClick();
        // A second code scanned as QR raises the count to 2, so registrations add up rather than
        // replace each other.
        Prostredie.snimaj(Prostredie.otvorena(Kamera.class), Prostredie.snimka("999988887777666655554444", BarcodeFormat.QR_CODE));
        Prostredie.cakaj(() -> n.getString(R.string.TOKEN_registrovane, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(n.getString(R.string.TOKEN_popis_ano, 2), ((TextView) registracia.getChildAt(1)).getText().toString());
    }

    @Test
    public void nahlasenieSaOdosleABezSpojeniaSaUloziAPosleNeskor() throws Exception {
        Domov domov = Prostredie.domov();
        Nahlasit n = Prostredie.otvor(domov, R.id.domov_nahlasit, Nahlasit.class);
        ((EditText) n.findViewById(R.id.nahl_text)).setText("Nejde tlačiareň lístkov");
        n.findViewById(R.id.nahl_bOdoslat).performClick();
        // Online, the status shows NAHL_odoslane with the report number "1001" from the server.
        Prostredie.cakaj(() -> Prostredie.text(n, R.id.nahl_twStav).equals(n.getString(R.string.NAHL_odoslane, "1001")));

        Prostredie.spojenie(null);
        ((EditText) n.findViewById(R.id.nahl_text)).setText("Padá wifi pri sále 2");
        n.findViewById(R.id.nahl_bOdoslat).performClick();
        Prostredie.cakaj(() -> Prostredie.text(n, R.id.nahl_twStav).equals(n.getString(R.string.NAHL_ulozene)));
        // Offline, the report is stored: one waiting report and one pending job.
        assertEquals(1, Nahlasit.pocet(_app));
        assertEquals(1, _app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        Prostredie.spojenie(_server.adresa);
        Prostredie.pomalyServer(_server.s, 3000);
        Nahlasit znova = Prostredie.otvor(domov, R.id.domov_nahlasit, Nahlasit.class);
        // A new screen shows the one waiting report while the slowed server is still receiving it.
        assertEquals(n.getString(R.string.NAHL_caka, 1), Prostredie.text(znova, R.id.nahl_twStav));
        // kým sa fronta posiela pomalou sieťou, obrazovka hlásenia sa otvorí hneď
        Thread.sleep(300);
        long od = System.nanoTime();
        Nahlasit tretia = Prostredie.otvor(domov, R.id.domov_nahlasit, Nahlasit.class);
        // Opening the screen must take under 1.5 s (1_500_000_000 ns on the real clock) while the
        // slow send runs, so the send must not hold the main thread.
        assertTrue(System.nanoTime() - od < 1_500_000_000L);
        assertEquals(n.getString(R.string.NAHL_caka, 1), Prostredie.text(tretia, R.id.nahl_twStav));
        // The queue eventually empties once the slow send completes.
        Prostredie.cakaj(() -> Nahlasit.pocet(_app) == 0);
    }

    @Test
    public void dkOveriKartuAktivujeUkazkovuAResetujeJuZKamery() throws Exception {
        DK dk = Prostredie.otvor(Prostredie.domov(), R.id.domov_dk, DK.class);
        LinearLayout karta = dk.findViewById(R.id.dk_karta);
        ((EditText) dk.findViewById(R.id.dk_cislo)).setText("3000 0000 0000 09");
        dk.findViewById(R.id.dk_bOverit).performClick();
        // The answer card has three children: state, details and the action, at index 2.
        Prostredie.cakaj(() -> karta.getChildCount() == 3);
        assertEquals("NEAKTIVOVANÁ", ((TextView) karta.getChildAt(0)).getText().toString());

        karta.getChildAt(2).performClick();
        Prostredie.cakaj(() -> Prostredie.text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_akt_nadpis)));
        // The activation button is labelled with the amounts 20,00 and 2,00; the two PINs must
        // match before confirming.
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_tlacidlo, "20,00", "2,00")).performClick();
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_pin)).setText("1234");
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_pin2)).setText("1234");
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_potvrdit)).performClick();
        Prostredie.ano();
        Prostredie.cakaj(() -> Prostredie.text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_akt_ok, "20,00", "2,00")));
        assertEquals("AKTÍVNA", ((TextView) karta.getChildAt(0)).getText().toString());

        Prostredie.kamery();
        dk.findViewById(R.id.dk_bSkenovat).performClick();
        // A scanned QR link carrying the card number and a reset flag resets the card after
        // confirmation.
        Prostredie.snimaj(Prostredie.otvorena(Kamera.class),
                Prostredie.snimka("https://kino.example/karta?k=30000000000009&reset=1", BarcodeFormat.QR_CODE));
        Prostredie.ano();
        Prostredie.cakaj(() -> Prostredie.text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_reset_ok)));
        assertEquals("NEAKTIVOVANÁ", ((TextView) karta.getChildAt(0)).getText().toString());
    }

    @Test
    public void oAplikaciiUkazeVerziuOdkazyAVsetkyPoznamky() {
        OAplikacii o = Prostredie.otvor(Prostredie.domov(), R.id.domov_oAplikacii, OAplikacii.class);
        // The version line shows the version name with the code in brackets: "2.0.5 (205)".
        assertEquals(o.getString(R.string.OAPL_verzia, "2.0.5 (205)"), Prostredie.text(o, R.id.oapl_twVerzia));
        o.findViewById(R.id.oapl_bWeb).performClick();
        Intent web = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(o.getString(R.string.OAPL_web_adresa), web.getDataString());
        o.findViewById(R.id.oapl_bNapisat).performClick();
        // Writing opens a mailto: intent for OAPL_email.
        assertEquals("mailto:" + o.getString(R.string.OAPL_email), shadowOf(o).getNextStartedActivity().getDataString());
        o.findViewById(R.id.oapl_bCoNove).performClick();
        String s = shadowOf(Prostredie.dialog(R.string.CONOVE_nadpis)).getMessage().toString();
        // Here every release's notes are shown, unlike Domov, which shows only those newer than
        // the last seen version.
        for (int v : new int[]{R.string.CONOVE_v201, R.string.CONOVE_v202, R.string.CONOVE_v204, R.string.CONOVE_v205})
            assertTrue(s.contains(_app.getString(v)));
    }

    /** Zaregistruje zariadenie, odhlási sa a prihlási znova; vráti Domov, keď má aplikácia token. */
    private static Domov poRegistraciiPrihlaseny() {
        Domov domov = Prostredie.domov();
        // Registers with a 24-digit code and an empty callback, then waits until the device counts
        // as registered.
        TokenAplikacie.registruj(domov, "111122223333444455556666", (ok, sprava) -> { });
        Prostredie.cakaj(TokenAplikacie::registrovane);
        Prostredie.odhlas(domov);
        domov = Prostredie.prihlas(Prostredie.login, Prostredie.MENO, Prostredie.HESLO);
        // After logging in again the app must hold a token, read as its Authorization header.
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() != null);
        return domov;
    }

    @Test
    public void poHodineBezDotykuOdhlasiAObnovenyProcesIdeNaPrihlasenie() throws Exception {
        Domov domov = poRegistraciiPrihlaseny();
        // 59 minutes without a touch do not log out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(shadowOf(domov).getNextStartedActivity());
        // úloha na pozadí obnoví token tesne pred koncom jeho hodiny
        OdoslanieNaPozadi uloha = Robolectric.setupService(OdoslanieNaPozadi.class);
        // Runs the background job by hand near the end of the token's hour; the token it leaves is
        // kept for the 401 check.
        uloha.onStartJob(null);
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() != null);
        String token = TokenAplikacie.hlavicka();
        // Two more minutes, 61 in all, pass the limit: Domov starts Login and shows NEC_odhlasene.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent prihlasenie = shadowOf(domov).getNextStartedActivity();
        assertEquals(Login.class.getName(), prihlasenie.getComponent().getClassName());
        assertEquals(_app.getString(R.string.NEC_odhlasene), ShadowToast.getTextOfLatestToast());
        // Login v úlohe dostane intent znova a odhlási: server token zrušil, aplikácia nemá žiadny
        new Instrumentation().callActivityOnNewIntent(Prostredie.login, prihlasenie);
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() == null);
        HttpURLConnection odhlas = (HttpURLConnection) new URL(_server.adresa + "/aplikacia/odhlas.php").openConnection();
        odhlas.setRequestProperty("Authorization", "Bearer " + token);
        // The server answers 401 to the old token, so the logout cancelled it there too.
        assertEquals(401, odhlas.getResponseCode());
        // With no token held, obnovAkTreba reports false.
        assertFalse(TokenAplikacie.obnovAkTreba(_app));

        // proces obnovený rovno do vnútornej obrazovky, bez prihlásenia
        Field bolLogin = ObnovaProcesu.class.getDeclaredField("_bolLogin");
        bolLogin.setAccessible(true);
        // Setting the static _bolLogin to false imitates a process restored straight into an inner
        // screen; the finally block sets it back to true for later tests.
        bolLogin.set(null, false);
        try {
            DK dk = Robolectric.buildActivity(DK.class).create().get();
            assertTrue(dk.isFinishing());
            Intent i = shadowOf(dk).getNextStartedActivity();
            assertEquals(Login.class.getName(), i.getComponent().getClassName());
            // DK must finish and start Login with FLAG_ACTIVITY_CLEAR_TASK, which removes the
            // restored screens below it.
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            bolLogin.set(null, true);
        }
    }

    @Test
    public void chybaSpojeniaIdeDoChybovehoLoguAOdosleSaVDavke() throws Exception {
        // Starts a fresh error log, so only this test's events are in the queue file.
        Prostredie.novyErrorLog();
        Ticket t = Prostredie.ticket();
        // Waits for the counter to show two numbers separated by a slash before cutting the
        // connection.
        Prostredie.cakaj(() -> Prostredie.text(t, R.id.TICKET_twPocet).matches("\\d+/\\d+"));
        Prostredie.spojenie(null);
        // After 31 s the counter refreshes without a server and shows "?"; the failure is queued
        // as an "offline" event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // počítadlo sa obnoví bez servera
        Prostredie.cakaj(() -> "?".equals(Prostredie.text(t, R.id.TICKET_twPocet)));
        assertTrue(Prostredie.subor("errorlog_queue.json").contains("\"ev\":\"offline\""));
        Prostredie.spojenie(_server.adresa);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Back online, another 31 s lets the queue be sent, so the "offline" event leaves the
        // file.
        Prostredie.cakaj(() -> !Prostredie.subor("errorlog_queue.json").contains("offline"));
    }

    @Test
    public void poRegistraciiPrihlasenieDaTokenAKlucAOdhlasenieTokenZrusi() throws Exception {
        Domov domov = poRegistraciiPrihlaseny();
        // The app key must also be set after the login that follows registration.
        Prostredie.cakaj(() -> KlucAplikacie.hodnota() != null);
        // Bearer ide s každou požiadavkou: klient bez relácie prejde
        CoreConnector bezRelacie = new CoreConnector();
        bezRelacie.SetServer(_app, _server.adresa);
        assertNotNull(bezRelacie.NacitajText("/ajax_uvadzac_prevadzky.php"));

        Prostredie.odhlas(domov);
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() == null);
        // Logout removes the token but keeps the device registered, and the same client now gets
        // null.
        assertTrue(TokenAplikacie.registrovane());
        assertNull(bezRelacie.NacitajText("/ajax_uvadzac_prevadzky.php"));
    }

    @Test
    public void riadokPrevadzkyUkazeVolbuAVyberPosleNaServer() {
        KontrolaMenu menu = Prostredie.menu();
        // The venue row shows PREV_vsetky with the count 2 once the venues are loaded.
        TextView riadok = Prostredie.riadokPrevadzky(menu);
        String vsetky = _app.getString(R.string.PREV_riadok, _app.getString(R.string.PREV_vsetky, 2));
        Prostredie.cakaj(() -> riadok.getVisibility() == View.VISIBLE && vsetky.equals(riadok.getText().toString()));
        riadok.performClick();
        // Picking list item 1 shows that venue's name in the row and stores its id "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Prostredie.cakaj(() -> riadok.getText().toString().equals(_app.getString(R.string.PREV_riadok, "Kino Centrum")));
        assertEquals("1", Prevadzky.ulozena(_app));
    }

    /** Všetky texty v strome pohľadov, za sebou. */
    private static String texty(View v) {
        // A TextView, Button or EditText included, ends the recursion with its text and "|"; a
        // tree with no TextView gives "", which marks a blank display.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texty(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void prednyDisplejUkazeUvodAVysledokKontroly() {
        // An external display flagged for presentation is what makes Ticket show a Presentation on
        // it.
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        Display d = _app.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(d).setFlags(Display.FLAG_PRESENTATION);
        Ticket t = Prostredie.ticket();
        Presentation p = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        // At first the display holds a single text, the intro.
        assertEquals("Lumora|", texty(p.getWindow().getDecorView()));
        Prostredie.citacka(t, VOLNA);
        // After a free ticket is read, the first text on the display is the valid result.
        Prostredie.cakaj(() -> texty(p.getWindow().getDecorView()).startsWith("PLATNÁ|"));
        // bez dotyku displej zhasne, dotyk na kontrole ho prebudí
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // After 16 s without a touch the display holds no text.
        assertEquals("", texty(p.getWindow().getDecorView()));
        // A touch sent through Ticket's window callback brings the intro back.
        t.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Lumora|", texty(p.getWindow().getDecorView()));
    }

    @Test
    public void tmavyRezimZoZnastaveniStlmiJasKontroly() {
        KontrolaMenu menu = Prostredie.menu();
        NastaveniaObrazovka n = Prostredie.otvor(menu, R.id.kmenu_nastavenia, NastaveniaObrazovka.class);
        volba((ViewGroup) n.findViewById(R.id.nast_zoznam), R.string.NAST_tmavy).performClick();
        Ticket t = Prostredie.otvor(menu, R.id.kmenu_skenovat, Ticket.class);
        // With dark mode on, Ticket lowers window brightness to 0.12 and uses a dark background.
        assertEquals(0.12f, t.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0xFF141014, ((ColorDrawable) t.findViewById(R.id.mainLayout).getBackground()).getColor());
        Prostredie.citacka(t, VOLNA);
        // A valid check switches the background to the dark-mode result colour.
        Prostredie.cakaj(() -> ((ColorDrawable) t.findViewById(R.id.mainLayout).getBackground()).getColor() == 0xFF0F4A14);
    }

    @Test
    public void pocitadloVListeAUpozornenieNaChybajucichDivakov() throws Exception {
        // o deň neskôr: upozornenie na to isté predstavenie sa v procese ukáže len raz
        _server.after();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        _server.before();
        Ticket t = Prostredie.ticket();
        Prostredie.cakaj(() -> Prostredie.text(t, R.id.TICKET_twPocet).matches("\\d+/\\d+"));
        // Waits for the warning toast about missing viewers for the performance, after the counter
        // has loaded.
        Prostredie.cakaj(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Leto v meste o "));
    }
}
