/*
 * One test per job of issue #9 that no other issue covers, each from its screen after a login
 * through Prostredie, against a ticket-server stand-in of its own (started per test, so tickets and
 * cards used by one test stay fresh for the next). The app and the stand-in run on Robolectric's
 * clock (instrumentedPackages), so hours of inactivity can pass; it is set to the real time first,
 * because Pocitadlo.cas reads the year from the calendar. Offline mode with the background job,
 * history, settings with registration, reporting a problem, the card check screen, about,
 * inactivity logout and the restore guard, the error log, the app key and device tokens, the venue
 * row, the front display, night mode and the attendance counter.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Presentation;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ICoreConnector;
import sk.beltaro.stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sk.beltaro") // aplikácia aj server bežia na hodinách Robolectricu
public class OstatneTest {

    /** Voľná vstupenka predstavenia 101 (stubs/server/README-DATA.md). */
    static final String VOLNA = "3521424051000144";

    private TicketServer _server;
    private String _adresa;
    private Application _app;

    @Before
    public void priprav() throws Exception {
        Prostredie.priprav();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        _server = TicketServer.start(0);
        _adresa = "http://127.0.0.1:" + _server.port();
        Prostredie.nastavServer(_adresa);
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

    /** Klik na tlačidlo a obrazovka, ktorú tým aplikácia otvorila. */
    static <T extends Activity> T otvor(Activity z, int tlacidlo, Class<T> trieda) {
        z.findViewById(tlacidlo).performClick();
        Intent i = Prostredie.dalsia(z);
        assertEquals(trieda.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(trieda, i).setup().get();
    }

    static Domov domov() {
        return Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
    }

    static KontrolaMenu menu() {
        return otvor(domov(), R.id.domov_kontrola, KontrolaMenu.class);
    }

    static Ticket ticket() {
        return otvor(menu(), R.id.kmenu_skenovat, Ticket.class);
    }

    /** Prihlásený klient na server, alebo na adresu, kde nikto neodpovedá. */
    static void spojenie(String adresa) throws Exception {
        SingletonStore.Singleton(ICoreConnector.class).SetServer(RuntimeEnvironment.getApplication(),
                adresa == null ? "http://127.0.0.1:1" : adresa);
    }

    /** Čítačka ako klávesnica: číslice kódu a Enter. */
    static void citacka(Activity a, String kod) {
        for (char c : (kod + "\n").toCharArray()) {
            int k = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void ano() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prvý TextView (alebo tlačidlo) v strome s daným textom či nápovedou, alebo null. */
    static TextView najdi(View v, String text) {
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint()))))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = najdi(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private String frontaChyb() throws Exception {
        File f = new File(_app.getFilesDir(), "errorlog_queue.json");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void bezInternetuOveriZoZoznamuARozhodnutieDobehneUlohaNaPozadi() throws Exception {
        Offline.zmazZoznam(_app); // proces ešte nemá zoznam
        Ticket t = ticket();
        Prostredie.cakaj(Offline::maZoznam);
        spojenie(null);
        citacka(t, VOLNA);
        Prostredie.cakaj(() -> Offline.bezSpojenia(Ticket.GetLastTicketInfo()));
        assertEquals("ok", Ticket.GetLastTicketInfo().status);
        assertEquals(1, _app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        spojenie(_adresa);
        OdoslanieNaPozadi uloha = Robolectric.setupService(OdoslanieNaPozadi.class);
        uloha.onStartJob(null);
        Prostredie.cakaj(() -> shadowOf(uloha).getIsJobFinished());
        assertFalse(shadowOf(uloha).getIsRescheduleNeeded());
        assertEquals("vstupenka_uz_bola_pouzita",
                SingletonStore.Singleton(ICoreConnector.class).CheckProjection(VOLNA, false).status);
    }

    @Test
    public void historiaFiltrujePriPisaniAVymazeSaPoPotvrdeni() {
        Historia.zapis(_app, "0673524051000012", Signal.Stav.PLATNA, "Platná", "Tichá hora");
        Historia.zapis(_app, "0692724051000028", Signal.Stav.POZOR, "Už použitá", "Tichá hora");
        Historia.rozhodnutie(_app, _app.getString(R.string.HIST_povoleny));
        Historia h = otvor(menu(), R.id.kmenu_historia, Historia.class);
        LinearLayout zoznam = h.findViewById(R.id.hist_zoznam);
        EditText hladaj = h.findViewById(R.id.hist_hladaj);
        assertEquals(2, zoznam.getChildCount());
        hladaj.setText("POVOLENÝ");
        assertEquals(1, zoznam.getChildCount());
        hladaj.setText("9999");
        assertEquals(0, zoznam.getChildCount());
        assertEquals(_app.getString(R.string.HIST_nic), text(h, R.id.hist_twPrazdna));

        hladaj.setText("");
        h.findViewById(R.id.hist_bVymazat).performClick();
        ano();
        assertEquals(0, zoznam.getChildCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.hist_twPrazdna).getVisibility());
        assertEquals(_app.getString(R.string.HIST_prazdna), text(h, R.id.hist_twPrazdna));
    }

    /** Karta voľby s prepínačom daného nadpisu. */
    private static View volba(ViewGroup zoznam, int nadpis) {
        String n = zoznam.getContext().getString(nadpis);
        for (int i = 0; i < zoznam.getChildCount(); i++) {
            ViewGroup karta = (ViewGroup) zoznam.getChildAt(i);
            View p = karta.getChildAt(karta.getChildCount() - 1);
            if (p instanceof Switch && n.contentEquals(p.getContentDescription())) return karta;
        }
        throw new AssertionError(n);
    }

    @Test
    public void nastaveniaNazovMobiluVolbaARegistraciaKodom() {
        NastaveniaObrazovka n = otvor(menu(), R.id.kmenu_nastavenia, NastaveniaObrazovka.class);
        LinearLayout zoznam = n.findViewById(R.id.nast_zoznam);
        ((EditText) ((ViewGroup) zoznam.getChildAt(0)).getChildAt(2)).setText("Sála 3");
        volba(zoznam, R.string.NAST_zvuk).performClick();
        assertFalse(Nastavenia.zvuk(n));

        ViewGroup registracia = (ViewGroup) zoznam.getChildAt(1);
        ViewGroup riadok = (ViewGroup) registracia.getChildAt(3);
        EditText kod = (EditText) riadok.getChildAt(0);
        kod.setText("12345");
        riadok.getChildAt(1).performClick();
        assertEquals(n.getString(R.string.TOKEN_zly_kod), ShadowToast.getTextOfLatestToast());
        kod.setText("111122223333444455556666");
        riadok.getChildAt(1).performClick();
        Prostredie.cakaj(() -> n.getString(R.string.TOKEN_registrovane, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(n.getString(R.string.TOKEN_popis_ano, 1), ((TextView) registracia.getChildAt(1)).getText().toString());
        assertEquals("Sála 3", Nastavenia.nazov(n));
    }

    @Test
    public void nahlasenieSaOdosleABezSpojeniaSaUloziAPosleNeskor() throws Exception {
        Domov domov = domov();
        Nahlasit n = otvor(domov, R.id.domov_nahlasit, Nahlasit.class);
        ((EditText) n.findViewById(R.id.nahl_text)).setText("Nejde tlačiareň lístkov");
        n.findViewById(R.id.nahl_bOdoslat).performClick();
        Prostredie.cakaj(() -> text(n, R.id.nahl_twStav).equals(n.getString(R.string.NAHL_odoslane, "1001")));

        spojenie(null);
        ((EditText) n.findViewById(R.id.nahl_text)).setText("Padá wifi pri sále 2");
        n.findViewById(R.id.nahl_bOdoslat).performClick();
        Prostredie.cakaj(() -> text(n, R.id.nahl_twStav).equals(n.getString(R.string.NAHL_ulozene)));
        assertEquals(1, Nahlasit.pocet(_app));
        assertEquals(1, _app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        spojenie(_adresa);
        Nahlasit znova = otvor(domov, R.id.domov_nahlasit, Nahlasit.class);
        assertEquals(n.getString(R.string.NAHL_caka, 1), text(znova, R.id.nahl_twStav));
        Prostredie.cakaj(() -> Nahlasit.pocet(_app) == 0);
    }

    /** Kamera aplikácie prečíta z náhľadu QR kód s daným textom. */
    private void naskenuj(Activity z, String qr) throws Exception {
        shadowOf(_app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Kamera k = Robolectric.buildActivity(Kamera.class, Prostredie.dalsia(z)).setup().get();
        Camera.Size s = k._kamera.getParameters().getPreviewSize();
        int strana = Math.min(s.width, s.height);
        BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, strana, strana);
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < strana; y++)
            for (int x = 0; x < strana; x++)
                if (m.get(x, y)) nv21[y * s.width + x] = 0;
        shadowOf(k._kamera).invokePreviewCallback(nv21);
        Prostredie.cakaj(k::isFinishing);
    }

    @Test
    public void dkOveriKartuAktivujeUkazkovuAResetujeJuZKamery() throws Exception {
        DK dk = otvor(domov(), R.id.domov_dk, DK.class);
        LinearLayout karta = dk.findViewById(R.id.dk_karta);
        ((EditText) dk.findViewById(R.id.dk_cislo)).setText("3000 0000 0000 09");
        dk.findViewById(R.id.dk_bOverit).performClick();
        Prostredie.cakaj(() -> karta.getChildCount() == 3);
        assertEquals("NEAKTIVOVANÁ", ((TextView) karta.getChildAt(0)).getText().toString());

        karta.getChildAt(2).performClick();
        Prostredie.cakaj(() -> text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_akt_nadpis)));
        najdi(karta, dk.getString(R.string.DK_akt_tlacidlo, "20,00", "2,00")).performClick();
        najdi(karta, dk.getString(R.string.DK_akt_pin)).setText("1234");
        najdi(karta, dk.getString(R.string.DK_akt_pin2)).setText("1234");
        najdi(karta, dk.getString(R.string.DK_akt_potvrdit)).performClick();
        ano();
        Prostredie.cakaj(() -> text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_akt_ok, "20,00", "2,00")));
        assertEquals("AKTÍVNA", ((TextView) karta.getChildAt(0)).getText().toString());

        dk.findViewById(R.id.dk_bSkenovat).performClick();
        naskenuj(dk, "https://kino.example/karta?k=30000000000009&reset=1");
        ano();
        Prostredie.cakaj(() -> text(dk, R.id.dk_twStav).equals(dk.getString(R.string.DK_reset_ok)));
        assertEquals("NEAKTIVOVANÁ", ((TextView) karta.getChildAt(0)).getText().toString());
    }

    @Test
    public void oAplikaciiUkazeVerziuAOtvaraOdkazy() {
        OAplikacii o = otvor(domov(), R.id.domov_oAplikacii, OAplikacii.class);
        assertEquals(o.getString(R.string.OAPL_verzia, "2.0.5 (205)"), text(o, R.id.oapl_twVerzia));
        o.findViewById(R.id.oapl_bWeb).performClick();
        Intent web = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(o.getString(R.string.OAPL_web_adresa), web.getDataString());
        o.findViewById(R.id.oapl_bNapisat).performClick();
        assertEquals("mailto:" + o.getString(R.string.OAPL_email), shadowOf(o).getNextStartedActivity().getDataString());
    }

    @Test
    public void poHodineBezDotykuOdhlasiAObnovenyProcesIdeNaPrihlasenie() throws Exception {
        Domov domov = domov();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(shadowOf(domov).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent prihlasenie = shadowOf(domov).getNextStartedActivity();
        assertEquals(Login.class.getName(), prihlasenie.getComponent().getClassName());
        assertEquals(_app.getString(R.string.NEC_odhlasene), ShadowToast.getTextOfLatestToast());

        // proces obnovený rovno do vnútornej obrazovky, bez prihlásenia
        Field bolLogin = ObnovaProcesu.class.getDeclaredField("_bolLogin");
        bolLogin.setAccessible(true);
        bolLogin.set(null, false);
        try {
            DK dk = Robolectric.buildActivity(DK.class).create().get();
            assertTrue(dk.isFinishing());
            Intent i = shadowOf(dk).getNextStartedActivity();
            assertEquals(Login.class.getName(), i.getComponent().getClassName());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            bolLogin.set(null, true);
        }
    }

    @Test
    public void chybaSpojeniaIdeDoChybovehoLoguAOdosleSaVDavke() throws Exception {
        PravidlaTest.novyErrorLog();
        Ticket t = ticket();
        Prostredie.cakaj(() -> text(t, R.id.TICKET_twPocet).matches("\\d+/\\d+"));
        spojenie(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // počítadlo sa obnoví bez servera
        Prostredie.cakaj(() -> "?".equals(text(t, R.id.TICKET_twPocet)));
        assertTrue(frontaChyb().contains("\"ev\":\"offline\""));
        spojenie(_adresa);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Prostredie.cakaj(() -> {
            try {
                return !frontaChyb().contains("offline");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Odhlásenie z lišty Domova s potvrdením; výsledok ide Loginu. */
    private static void odhlas(Domov domov) {
        domov.findViewById(R.id.lista_bunkaOdhlasit).performClick();
        ano();
        Prostredie.vrat(domov, Prostredie.login);
    }

    @Test
    public void poRegistraciiPrihlasenieDaTokenAKlucAOdhlasenieTokenZrusi() throws Exception {
        Domov domov = domov();
        TokenAplikacie.registruj(domov, "111122223333444455556666", (ok, sprava) -> { });
        Prostredie.cakaj(TokenAplikacie::registrovane);
        odhlas(domov);
        domov = Prostredie.prihlas(Prostredie.login, Prostredie.MENO, Prostredie.HESLO);
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() != null && KlucAplikacie.hodnota() != null);
        // Bearer ide s každou požiadavkou: klient bez relácie prejde
        CoreConnector bezRelacie = new CoreConnector();
        bezRelacie.SetServer(_app, _adresa);
        assertNotNull(bezRelacie.NacitajText("/ajax_uvadzac_prevadzky.php"));

        odhlas(domov);
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() == null);
        assertTrue(TokenAplikacie.registrovane());
        assertNull(bezRelacie.NacitajText("/ajax_uvadzac_prevadzky.php"));
    }

    @Test
    public void riadokPrevadzkyUkazeVolbuAVyberPosleNaServer() {
        KontrolaMenu menu = menu();
        TextView stav = menu.findViewById(R.id.kmenu_twZoznam);
        ViewGroup rodic = (ViewGroup) stav.getParent();
        TextView riadok = (TextView) rodic.getChildAt(rodic.indexOfChild(stav) - 1);
        String vsetky = _app.getString(R.string.PREV_riadok, _app.getString(R.string.PREV_vsetky, 2));
        Prostredie.cakaj(() -> riadok.getVisibility() == View.VISIBLE && vsetky.equals(riadok.getText().toString()));
        riadok.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Prostredie.cakaj(() -> riadok.getText().toString().equals(_app.getString(R.string.PREV_riadok, "Kino Centrum")));
        assertEquals("1", Prevadzky.ulozena(_app));
    }

    /** Všetky texty v strome pohľadov, za sebou. */
    private static String texty(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texty(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void prednyDisplejUkazeUvodAVysledokKontroly() {
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        Display d = _app.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(d).setFlags(Display.FLAG_PRESENTATION);
        Ticket t = ticket();
        Presentation p = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        assertEquals("Lumora|", texty(p.getWindow().getDecorView()));
        citacka(t, VOLNA);
        Prostredie.cakaj(() -> texty(p.getWindow().getDecorView()).startsWith("PLATNÁ|"));
        // bez dotyku displej zhasne, dotyk na kontrole ho prebudí
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("", texty(p.getWindow().getDecorView()));
        t.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Lumora|", texty(p.getWindow().getDecorView()));
    }

    @Test
    public void tmavyRezimZoZnastaveniStlmiJasKontroly() {
        KontrolaMenu menu = menu();
        NastaveniaObrazovka n = otvor(menu, R.id.kmenu_nastavenia, NastaveniaObrazovka.class);
        volba((ViewGroup) n.findViewById(R.id.nast_zoznam), R.string.NAST_tmavy).performClick();
        Ticket t = otvor(menu, R.id.kmenu_skenovat, Ticket.class);
        assertEquals(0.12f, t.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0xFF141014, ((ColorDrawable) t.findViewById(R.id.mainLayout).getBackground()).getColor());
        citacka(t, VOLNA);
        Prostredie.cakaj(() -> ((ColorDrawable) t.findViewById(R.id.mainLayout).getBackground()).getColor() == 0xFF0F4A14);
    }

    @Test
    public void pocitadloVListeAUpozornenieNaChybajucichDivakov() throws Exception {
        // o deň neskôr: upozornenie na to isté predstavenie sa v procese ukáže len raz
        koniec();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        priprav();
        Ticket t = ticket();
        Prostredie.cakaj(() -> text(t, R.id.TICKET_twPocet).matches("\\d+/\\d+"));
        Prostredie.cakaj(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Leto v meste o "));
    }
}
