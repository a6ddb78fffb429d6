/*
 * Rules the jobs rest on, against a ticket-server stand-in of its own where a rule needs
 * the server: Offline.over's branches on a downloaded list, its queue of decisions and the catch-up
 * with a duplicate, Pocitadlo.cas and upozorni, Prevadzky's reconciling with the server, Nahlasit's
 * queue, TokenAplikacie's token rules, ErrorLog's limits and batches, Dennik's ten-minute summary,
 * and DK's card states and activation checks. The app and the stand-in run on Robolectric's clock
 * (instrumentedPackages), set to the real time first, as Pocitadlo.cas reads the calendar; the test
 * code itself keeps the real clock.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ErrorLog;
import sk.beltaro.core.ICoreConnector;
import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.ShowDetails;

/**
 * Exercises the app's offline, counting, venue, reporting, token, logging and card-screen rules
 * through their static entry points and through activities opened as the app opens them, each test
 * getting a new TicketServer from the _server rule. The offline tests write the downloaded list
 * and queue files straight into the app's files directory, load them with nacitajTeraz, then read
 * verdicts and on-screen reasons back. Work done on other threads is awaited with
 * Prostredie.cakaj, which idles the main looper every 20 ms for at most 500 rounds. Steps that
 * depend on elapsed time move only the app's clock, through ShadowSystemClock.advanceBy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sk.beltaro") // aplikácia aj server bežia na hodinách Robolectricu
public class PravidlaTest {

    /**
     * Robolectric's application; the helpers write files into its files directory and read strings
     * and preferences from it.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * Before each test this moves Robolectric's clock to the current real time (the true
     * argument), starts a new TicketServer on a free port and writes its address into the app's
     * settings; after the test that server is stopped, so tickets used here are fresh again in the
     * next test.
     */
    @Rule
    public final Prostredie.VlastnyServer _server = new Prostredie.VlastnyServer(true);

    private void subor(String nazov, String text) throws Exception {
        // Overwrites the whole file as UTF-8, so each call replaces whatever the app or an earlier
        // step stored under that name.
        Files.write(new File(_app.getFilesDir(), nazov).toPath(), text.getBytes("UTF-8"));
    }

    // ------------------------------------------------------------------ Offline

    /** Stiahnutý zoznam (ako ho uloží Offline) s platnosťou posunutou o daný čas. */
    private void zoznam(long platnostMs, String vstupenky, String neplatne) throws Exception {
        Offline.zmazZoznam(_app);
        // Both platnost_do and cas are whole seconds: with platnostMs 3_600_000 the list is valid
        // until now + 3600 s, and with -1000 it expired one second before now.
        long s = System.currentTimeMillis() / 1000;
        subor("offline-zoznam.json", "{\"stav\":\"ok\",\"platnost_do\":" + (s + platnostMs / 1000) + ",\"cas\":" + s
                + ",\"kina\":[1],\"projekcie\":[{\"id\":\"101\",\"nazov\":\"Tichá hora\",\"sala\":\"Sála 1\"}],"
                + "\"v\":[" + vstupenky + "],\"n\":[" + neplatne + "]}");
    }

    /**
     * One list entry with the code under k, the id under i, projection 101 (the only one the list
     * declares) and fixed r and s values; ine is appended as is, so when not empty it must begin
     * with a comma.
     */
    private static String v(String kod, String id, String ine) {
        return "{\"k\":\"" + kod + "\",\"i\":\"" + id + "\",\"p\":\"101\",\"r\":\"5\",\"s\":\"7\"" + ine + "}";
    }

    /** Dôvod výsledku bez spojenia, ako ho Offline položí na obrazovku. */
    private String dovod(EntranceInfo info) {
        // The content view sits inside a layout, and the reason is read from the view tagged
        // offline_pruh in that layout; if no such view was added, findViewWithTag returns null and
        // the cast's getText call throws.
        RelativeLayout l = new RelativeLayout(_app);
        TextView obsah = new TextView(_app);
        l.addView(obsah);
        Offline.oznacObrazovku(l, null, obsah, info);
        return ((TextView) l.findViewWithTag("offline_pruh")).getText().toString();
    }

    @Test
    public void offlineOverRozlisiFormatNeplatneIneUzitePouziteZlavuAPlatnu() throws Exception {
        // Six codes come from Offline.cwbarcode; a, b, c and d go into the list v with different
        // extra fields, storno only into the invalid list n, and neznama into neither.
        String a = Offline.cwbarcode("2405100901"), b = Offline.cwbarcode("2405100902"),
                c = Offline.cwbarcode("2405100903"), d = Offline.cwbarcode("2405100904"),
                storno = Offline.cwbarcode("2405100905"), neznama = Offline.cwbarcode("2405100906");
        // b carries u:1, c carries zk with the discount name zn, d carries an invoice fc with fp
        // 12, and the storno entry is marked x:"s".
        zoznam(3_600_000, v(a, "1", "") + "," + v(b, "2", ",\"u\":1") + ","
                + v(c, "3", ",\"zk\":1,\"zn\":\"Študent\"") + "," + v(d, "4", ",\"fc\":\"FA1\",\"fp\":12"),
                "{\"k\":\"" + storno + "\",\"x\":\"s\"}");
        // over can only answer from a list that nacitajTeraz has accepted.
        assertTrue(Offline.nacitajTeraz(_app));
        // The expected reasons carry the list's time as HH:mm, taken from the current time
        // truncated to whole seconds, as zoznam writes cas.
        String kedy = new SimpleDateFormat("HH:mm", Locale.ROOT).format(System.currentTimeMillis() / 1000 * 1000);
        // predstavenie zvolené v režime jedného predstavenia (ShowDetails vyrába len parser zoznamu)
        java.lang.reflect.Constructor<ShowDetails> k = ShowDetails.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class, String.class);
        // setAccessible opens the declared constructor for the test; the resulting show 102
        // differs from the list's only projection 101.
        k.setAccessible(true);
        ShowDetails ine = k.newInstance("102", "Leto v meste", "Sála 2", "", "", "");

        // Dropping the first digit and appending 0 keeps the length but changes the digits, and
        // over answers with the malformed-number status.
        assertEquals("nespravny_format_cisla_vstupenky", Offline.over(a.substring(1) + "0", false, null).status);
        // A code listed only in n is reported as not found, while the reason shown names the
        // cancellation with the list's time.
        EntranceInfo i = Offline.over(storno, false, null);
        assertEquals("nenajdena_vstupenka", i.status);
        assertEquals(_app.getString(R.string.OFF_stornovana, kedy), dovod(i));
        // A code in neither list gets the used-ticket status, and the reason shown says it is not
        // in the list.
        i = Offline.over(neznama, false, null);
        assertEquals("vstupenka_uz_bola_pouzita", i.status);
        assertEquals(_app.getString(R.string.OFF_nie_v_zozname, kedy), dovod(i));
        // With single-show mode on and show 102 chosen, a, which belongs to projection 101, is
        // refused as meant for another show; this check does not use a up, as a still passes once
        // below.
        assertEquals("vstupenka_je_urcena_na_ine_predstavenie", Offline.over(a, true, ine).status);
        // The u:1 flag makes b count as used, and its first history row carries OFF_pred with the
        // list's time.
        i = Offline.over(b, false, null);
        assertEquals("vstupenka_uz_bola_pouzita", i.status);
        assertEquals(_app.getString(R.string.OFF_pred, kedy), i.history[0].dateTime);
        // zk makes c need a discount check, and the discount's name is taken from zn.
        i = Offline.over(c, false, null);
        assertEquals("skontrolujte_zlavu", i.status);
        assertEquals("Študent", i.discounts[0].name);
        // d passes, its invoice text is built from fc and fp, and the show name comes from the
        // list's projection 101.
        i = Offline.over(d, false, null);
        assertEquals("ok", i.status);
        assertEquals(_app.getString(R.string.OFF_faktura, "FA1", 12), i.fakturaInfo);
        assertEquals("Tichá hora", i.show.name);

        // platná prejde raz; druhýkrát je použitá v tomto mobile
        assertEquals("ok", Offline.over(a, false, null).status);
        // On the second check a is refused as used, and its history names this device by
        // Nastavenia.oznacenie.
        i = Offline.over(a, false, null);
        assertEquals("vstupenka_uz_bola_pouzita", i.status);
        assertEquals(Nastavenia.oznacenie(_app), i.history[0].checkTaker);
        // By this point d and a are the codes that came back ok, and the queue file holds two
        // entries.
        assertEquals(2, new JSONArray(Prostredie.subor("offline-fronta.json")).length());

        // zoznam po platnosti sa nepoužije
        zoznam(-1000, v(a, "1", ""), "");
        // A list whose platnost_do is already past is not loaded, and over then returns null
        // instead of a verdict.
        assertFalse(Offline.nacitajTeraz(_app));
        assertNull(Offline.over(a, false, null));
    }

    @Test
    public void offlineFrontaRozhodnutiDohnanieADuplicita() throws Exception {
        // Logs in through Login and Domov; Offline.zastav is called before the list is written,
        // and the queue is sent below through the explicit dohnatTeraz call.
        Prostredie.domov();
        Offline.zastav();
        zoznam(3_600_000, v("0692724051000028", "5002", ""), "");
        assertTrue(Offline.nacitajTeraz(_app));
        // záznam starší ako deň sa z fronty vynechá
        subor("offline-fronta.json", "[{\"i\":\"5001\",\"k\":\"\",\"c\":1000,\"a\":\"vstup\"}]");
        // The single listed ticket, id 5002, passes; the decisions below are given for id 5001,
        // the id of the preloaded queue record.
        EntranceInfo i = Offline.over("0692724051000028", false, null);
        assertEquals("ok", i.status);
        // rozhodnutie accepts deni without a verdict and exit with i attached, and returns false
        // for the word iné.
        assertTrue(Offline.rozhodnutie("deni", "5001", null));
        assertTrue(Offline.rozhodnutie("exit", "5001", i));
        assertFalse(Offline.rozhodnutie("iné", "5001", i));
        // After the exit decision with i attached, the reason shown for i says the result was
        // saved.
        assertEquals(_app.getString(R.string.OFF_ulozene), dovod(i));
        // stav ends with the waiting count, which is three at this point.
        assertTrue(Offline.stav(_app).endsWith(_app.getString(R.string.OFF_caka, 3)));

        // vstupenku medzitým pustil iný mobil online: server hlási duplicitu
        assertTrue(Offline.dohnatTeraz(_app));
        // dohnatTeraz sends the queue to this test's server; Prostredie.historia returns "[]" when
        // nothing is stored, so getJSONObject(0) throws if the catch-up recorded nothing.
        JSONObject h = new JSONArray(Prostredie.historia()).getJSONObject(0);
        assertEquals("0692724051000028", h.getString("kod"));
        assertEquals("POZOR", h.getString("stav"));
        // Once the queue has been sent, stav no longer reports three waiting records.
        assertFalse(Offline.stav(_app).contains(_app.getString(R.string.OFF_caka, 3)));
    }

    // ------------------------------------------------------------------ Pocitadlo

    private static Pocitadlo.Predstavenie predstavenie(String id, long zaciatokMs, int chyba) {
        // Builds a show whose name equals its id and whose start text is fixed at 20:00; only
        // zaciatokMs and chyba differ between the cases.
        Pocitadlo.Predstavenie p = new Pocitadlo.Predstavenie();
        p.id = id;
        p.nazov = id;
        p.zaciatok = "20:00";
        p.zaciatokMs = zaciatokMs;
        p.chyba = chyba;
        return p;
    }

    @Test
    public void pocitadloCasRokPodlaDatumuAUpozornenieRazDoDesiatichMinut() {
        // Tomorrow at 10:05:00.000; cas gets only the day and month, so it supplies the year
        // itself.
        Calendar zajtra = Calendar.getInstance();
        zajtra.add(Calendar.DAY_OF_MONTH, 1);
        zajtra.set(Calendar.HOUR_OF_DAY, 10);
        zajtra.set(Calendar.MINUTE, 5);
        zajtra.set(Calendar.SECOND, 0);
        zajtra.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat dm = new SimpleDateFormat("dd. MM.", Locale.ROOT);
        assertEquals(zajtra.getTimeInMillis(), Pocitadlo.cas(dm.format(zajtra.getTime()), "10:05"));
        // dátum pred viac ako pol rokom patrí do budúceho roka
        Calendar davno = (Calendar) zajtra.clone();
        davno.add(Calendar.DAY_OF_MONTH, -200);
        Calendar o_rok = (Calendar) davno.clone();
        o_rok.add(Calendar.YEAR, 1);
        // Going 200 days back from tomorrow lands more than half a year in the past, so cas
        // returns the same day and time one year later.
        assertEquals(o_rok.getTimeInMillis(), Pocitadlo.cas(dm.format(davno.getTime()), "10:05"));
        // A time without minutes, "20", gives 0, and so does a date text that is not a day and a
        // month.
        assertEquals(0, Pocitadlo.cas("31.12.", "20"));
        assertEquals(0, Pocitadlo.cas("zajtra", "20:00"));

        // upozorni shows its warnings as toasts from an activity; a Login built and set up by
        // Robolectric serves as that activity.
        Login a = Robolectric.buildActivity(Login.class).setup().get();
        // testu plynie skutočný čas, aplikácii čas Robolectricu: začiatky s rezervou pol minúty
        long teraz = System.currentTimeMillis() - 30_000, min = 60_000;
        String n = "p" + System.nanoTime();
        // Only a leads to a toast: b starts 11 minutes out, beyond ten, c started a minute ago, d
        // has chyba 0 and e has no start time (0).
        List<Pocitadlo.Predstavenie> zoznam = Arrays.asList(predstavenie(n + "a", teraz + 5 * min, 3),
                predstavenie(n + "b", teraz + 11 * min, 3), predstavenie(n + "c", teraz - min, 3),
                predstavenie(n + "d", teraz + 5 * min, 0), predstavenie(n + "e", 0, 3));
        int pred = ShadowToast.shownToastCount();
        Pocitadlo.upozorni(a, zoznam);
        // The second call with the same list adds no toast, so each show is announced once.
        Pocitadlo.upozorni(a, zoznam);
        assertEquals(pred + 1, ShadowToast.shownToastCount());
        // The toast names a with its 20:00 start, 5 as a long and chyba 3.
        assertEquals(a.getString(R.string.POC_upozornenie, n + "a", "20:00", 5L, 3), ShadowToast.getTextOfLatestToast());
        // With the UPOZORNENIE setting off, a show timed like a gives no toast.
        Nastavenia.nastav(a, Nastavenia.UPOZORNENIE, false);
        Pocitadlo.upozorni(a, Arrays.asList(predstavenie(n + "f", teraz + 5 * min, 3)));
        assertEquals(pred + 1, ShadowToast.shownToastCount());
    }

    // ------------------------------------------------------------------ Prevadzky

    @Test
    public void prevadzkyNeplatnaVolbaNaVsetkyNesediaciZoznamPosleZnovaZmenaPouzivatela() throws Exception {
        // Logs in first; the later NacitajText call reads the venue choice back through the app's
        // connector from this test's server.
        Prostredie.domov();
        SharedPreferences s = _app.getSharedPreferences("prevadzky", Context.MODE_PRIVATE);
        // commit writes synchronously, so Prevadzky reads the new choice right away.
        s.edit().putString("volba", "7").commit();
        // Choice 7 is not among the list's venues [1], so the list does not match and the stored
        // choice falls back to VSETKY.
        assertFalse(Prevadzky.zoznamSedi(_app, "{\"kina\":[1]}"));
        assertEquals(Prevadzky.VSETKY, Prevadzky.ulozena(_app));

        s.edit().putString("volba", "1").commit();
        assertTrue(Prevadzky.zoznamSedi(_app, "{\"kina\":[1]}"));
        // Adding venue 2 makes choice 1 mismatch the list; the choice is sent to the server again,
        // as the read of ajax_uvadzac_prevadzky.php then shows.
        assertFalse(Prevadzky.zoznamSedi(_app, "{\"kina\":[1,2]}"));
        assertTrue(SingletonStore.Singleton(ICoreConnector.class)
                .NacitajText("/ajax_uvadzac_prevadzky.php").contains("\"volba\":\"1\""));

        // The stored choice survives a login by the same user written with spaces and in capitals;
        // a different user, uvadzac2, resets it to VSETKY.
        Prevadzky.poPrihlaseni(_app, " UVADZAC ");
        assertEquals("1", Prevadzky.ulozena(_app));
        Prevadzky.poPrihlaseni(_app, "uvadzac2");
        assertEquals(Prevadzky.VSETKY, Prevadzky.ulozena(_app));
    }

    // ------------------------------------------------------------------ Nahlasit

    @Test
    public void nahlasitFrontaDrziDesatBezOdpovedeCakaOdmietnuteZahodi() throws Exception {
        Nahlasit n = Prostredie.otvor(Prostredie.domov(), R.id.domov_nahlasit, Nahlasit.class);
        Prostredie.spojenie(null);
        for (int k = 1; k <= 11; k++) {
            ((EditText) n.findViewById(R.id.nahl_text)).setText("hlásenie " + k);
            n.findViewById(R.id.nahl_bOdoslat).performClick();
            // Each round waits for the NAHL_ulozene status, so the eleven saves happen one after
            // another.
            Prostredie.cakaj(() -> Prostredie.text(n, R.id.nahl_twStav).equals(n.getString(R.string.NAHL_ulozene)));
        }
        JSONArray fronta = new JSONArray(Prostredie.subor("nahlasenia-fronta.json"));
        // Eleven saves leave ten records: hlásenie 1 is gone, and each text is prefixed with a
        // bracketed offline note and a newline.
        assertEquals(10, fronta.length());
        String prvy = fronta.getJSONObject(0).getString("text");
        assertTrue(prvy, prvy.startsWith("[Napísané bez internetu ") && prvy.endsWith("]\nhlásenie 2"));

        // A queue of three with a blank first record; with no server answering, posliUlozene keeps
        // all three.
        subor("nahlasenia-fronta.json", "[{\"text\":\" \"},{\"text\":\"prázdne pred mnou\"},{\"text\":\"c\"}]");
        Nahlasit.posliUlozene(_app);
        assertEquals(3, Nahlasit.pocet(_app));
        Prostredie.spojenie(_server.adresa);
        // With the test server reachable, all three leave the queue, the blank record included.
        Nahlasit.posliUlozene(_app);
        assertEquals(0, Nahlasit.pocet(_app));
    }

    // ------------------------------------------------------------------ TokenAplikacie

    @Test
    public void tokenKodJednorazovaRegistraciaRezervaPlatnostiARotacia() throws Exception {
        // Exactly 24 digits are accepted; 23 digits, the same digits with spaces, and null are
        // not.
        assertTrue(TokenAplikacie.jeKodRegistracie("999988887777666655554444"));
        assertFalse(TokenAplikacie.jeKodRegistracie("99998888777766665555444"));
        assertFalse(TokenAplikacie.jeKodRegistracie("9999 8888 7777 6666 5555 4444"));
        assertFalse(TokenAplikacie.jeKodRegistracie(null));

        Login a = Robolectric.buildActivity(Login.class).setup().get();
        Prostredie.spojenie(_server.adresa); // registrácia býva po prihlásení, keď klient pozná server
        String[] sprava = new String[1];
        // The callback joins ok and the message into one string, so the wait ends on the first
        // answer.
        TokenAplikacie.registruj(a, "999988887777666655554444", (ok, s) -> sprava[0] = ok + s);
        Prostredie.cakaj(() -> sprava[0] != null);
        assertEquals(1, TokenAplikacie.cisloZariadenia());
        sprava[0] = null;
        // Registering with the same code again fails with TOKEN_zly_kod and keeps device number 1,
        // so a code registers only once.
        TokenAplikacie.registruj(a, "999988887777666655554444", (ok, s) -> sprava[0] = ok + s);
        Prostredie.cakaj(() -> sprava[0] != null);
        assertEquals(false + a.getString(R.string.TOKEN_zly_kod), sprava[0]);
        assertEquals(1, TokenAplikacie.cisloZariadenia());

        TokenAplikacie.poPrihlaseni(_app, Prostredie.MENO, Prostredie.HESLO);
        // poPrihlaseni gets the token in the background; the wait ends once a header is available.
        Prostredie.cakaj(() -> TokenAplikacie.hlavicka() != null);
        String prvy = TokenAplikacie.hlavicka();
        // token, ktorému ostáva menej ako minúta, sa už neposiela; obnova vymení oba
        SharedPreferences p = _app.getSharedPreferences("token_aplikacie", Context.MODE_PRIVATE);
        // 30 s of access validity left; init makes TokenAplikacie read the changed preferences
        // before hlavicka is asked.
        p.edit().putLong("pristup_do", System.currentTimeMillis() + 30_000).commit();
        TokenAplikacie.init(_app);
        assertNull(TokenAplikacie.hlavicka());
        // obnovAkTreba refreshes, and the header that follows differs from the first one.
        assertTrue(TokenAplikacie.obnovAkTreba(_app));
        assertNotEquals(prvy, TokenAplikacie.hlavicka());
        // bez platného obnovovacieho tokenu sa neobnoví
        p.edit().putLong("pristup_do", 0).putLong("obnova_do", System.currentTimeMillis() - 60_000).commit();
        // Access expired (0) and refresh expired a minute ago; after init, obnovAkTreba returns
        // false.
        TokenAplikacie.init(_app);
        assertFalse(TokenAplikacie.obnovAkTreba(_app));
    }

    // ------------------------------------------------------------------ ErrorLog a Dennik

    private JSONArray chyby() throws Exception {
        // The queue file as ErrorLog stores it; Prostredie.subor yields "[]" when the file is
        // missing.
        return new JSONArray(Prostredie.subor("errorlog_queue.json"));
    }

    @Test
    public void errorLogLimitZaMinutuNajviacPadesiatSkratenieADavkyPoDvadsiatich() throws Exception {
        // ErrorLog keeps its counters and queue in static fields, so these are reset and init is
        // run again before counting.
        Prostredie.novyErrorLog();
        // 35 errors within one minute: 30 are queued and the other five dropped.
        for (int k = 0; k < 35; k++) ErrorLog.log("http_5xx", "ajax_over_vstup", 503, 10, "1", "chyba " + k);
        assertEquals(30, chyby().length());
        // The crash is still queued although the minute's 30 are used up, giving 31.
        ErrorLog.log("crash", "", 0, 0, "", "pád");
        assertEquals(31, chyby().length());

        // 61 s on the app's clock starts a new minute window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // The 300-character message is cut to the 190 asserted below, and although tk 123 is
        // passed, the record has no tk field.
        ErrorLog.log("slow", "ajax_over_vstup", 200, 5000, "123", "x".repeat(300));
        JSONObject pomaly = chyby().getJSONObject(31);
        assertFalse(pomaly.has("tk"));
        assertEquals(190, pomaly.getString("msg").length());
        // 32 + 25 = 57 records exceed the cap of 50, so the seven oldest, chyba 0 to chyba 6, go;
        // the 26 records of the new minute stay within 30.
        for (int k = 0; k < 25; k++) ErrorLog.log("timeout", "ajax_vstup_zoznam", 0, 10, null, "t " + k);
        assertEquals(50, chyby().length());
        assertEquals("chyba 7", chyby().getJSONObject(0).getString("msg"));

        // A separate CoreConnector aimed at this test's server does the sending.
        CoreConnector k = new CoreConnector();
        k.SetServer(_app, _server.adresa);
        // The first flush sends one batch of 20, leaving 30 of the 50 records in the file.
        ErrorLog.maybeFlush(k);
        Prostredie.cakaj(() -> {
            try {
                return chyby().length() == 30;
            } catch (Exception e) {
                return false;
            }
        });
        // The app's clock does not move while the test waits, so this call comes within 30 s of
        // the first; the 300 ms sleep gives any send started on another thread time to show before
        // counting.
        ErrorLog.maybeFlush(k); // do 30 s sa ďalšia dávka neposiela
        Thread.sleep(300);
        assertEquals(30, chyby().length());
    }

    @Test
    public void dennikSuhrnZaDesatMinutIdeDoChybovehoLogu() throws Exception {
        Prostredie.novyErrorLog();
        // predchádzajúce počty sa vynulujú súhrnom
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        // The calls below all fall within one window on the app's clock.
        Dennik.server("ajax_login", 200, 0, null);
        Dennik.sken("…0012", "PLATNA", 80, "citacka", "2.0.5");
        Dennik.sken("…0028", "NEPLATNA", 90, "kamera", "2.0.5");
        Dennik.sken("…0037", "POZOR", 70, "citacka", "2.0.5");
        Dennik.server("ajax_over_vstup", 503, 300, null);
        // The summary expects two calls, one error, an average of (300 + 100) / 2 = 200 ms and a
        // maximum of 300 ms, so of the three server calls only the two ajax_over_vstup ones are
        // counted.
        Dennik.server("ajax_over_vstup", 200, 100, null);
        Dennik.anomalia("vstupenka pustená 2×");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Dennik.zapis("test", "po desiatich minútach");
        // Once ten minutes have passed, zapis leaves the summary as the newest record; PLATNA,
        // NEPLATNA and POZOR scans count once each as ok, bad and warning.
        JSONArray a = chyby();
        assertEquals("suhrn10min skeny ok1 zle1 pozor1 volania2 chyby1 avg200ms max300ms anomalie1",
                a.getJSONObject(a.length() - 1).getString("msg"));
    }

    // ------------------------------------------------------------------ DK

    private static void over(DK dk, String cislo) {
        ((EditText) dk.findViewById(R.id.dk_cislo)).setText(cislo);
        // over waits until the status leaves the loading text, so either an answer or an error
        // message ends the wait.
        dk.findViewById(R.id.dk_bOverit).performClick();
        Prostredie.cakaj(() -> !Prostredie.text(dk, R.id.dk_twStav).equals(dk.getString(R.string.PREH_nacitavam)));
    }

    /** Overí kartu, dá Aktivovať a počká na odpoveď servera. */
    private static void aktivovat(DK dk, LinearLayout karta, String cislo) {
        over(dk, cislo);
        // Child 2 of the card view is the Activate button; an active card shows only two children,
        // so this helper needs a card that offers activation.
        karta.getChildAt(2).performClick();
        Prostredie.cakaj(() -> !Prostredie.text(dk, R.id.dk_twStav).equals(dk.getString(R.string.PREH_nacitavam)));
    }

    @Test
    public void dkStavyKarietAKontrolyAktivacie() {
        DK dk = Prostredie.otvor(Prostredie.domov(), R.id.domov_dk, DK.class);
        LinearLayout karta = dk.findViewById(R.id.dk_karta);
        // Seven digits are refused as bad input; nine digits reach the server but find no card.
        over(dk, "1234567");
        assertEquals(dk.getString(R.string.DK_zly_vstup), Prostredie.text(dk, R.id.dk_twStav));
        over(dk, "123456789");
        assertEquals(dk.getString(R.string.DK_nenajdena), Prostredie.text(dk, R.id.dk_twStav));
        // By the test server's data, this number belongs to another client, and the next one is
        // expired, shown in uppercase in the card's first child.
        over(dk, "900000000001");
        assertEquals(dk.getString(R.string.DK_iny_klient), Prostredie.text(dk, R.id.dk_twStav));
        over(dk, "200000000003");
        assertEquals(dk.getString(R.string.DK_po_platnosti).toUpperCase(),
                ((TextView) karta.getChildAt(0)).getText().toString());
        // A 14-digit active card shows a balance of 120 points and no Activate button.
        over(dk, "20000000000002");
        assertNotNull(Prostredie.najdi(karta, dk.getString(R.string.DK_zostatok) + ": 120 " + dk.getString(R.string.DK_body)));
        assertEquals(2, karta.getChildCount()); // aktívna karta sa neaktivuje

        // A card that already has a PIN and one that is not a test card are both refused at
        // activation.
        aktivovat(dk, karta, "300000000002");
        assertEquals(dk.getString(R.string.DK_akt_ma_pin), Prostredie.text(dk, R.id.dk_twStav));
        aktivovat(dk, karta, "300000000003");
        assertEquals(dk.getString(R.string.DK_akt_nie_testovaci), Prostredie.text(dk, R.id.dk_twStav));

        aktivovat(dk, karta, "300000000001");
        TextView potvrdit = Prostredie.najdi(karta, dk.getString(R.string.DK_akt_potvrdit));
        potvrdit.performClick();
        // Pressing confirm before any amount is chosen asks for one.
        assertEquals(dk.getString(R.string.DK_akt_vyber_sumu), Prostredie.text(dk, R.id.dk_twStav));
        EditText vlastna = (EditText) Prostredie.najdi(karta, dk.getString(R.string.DK_akt_vlastna));
        // A custom amount of 3 is refused; 100 is accepted and shown as 100,00 with 15,00.
        vlastna.setText("3");
        vlastna.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Prostredie.cakaj(() -> Prostredie.najdi(karta, dk.getString(R.string.DK_akt_zla_suma)) != null);
        vlastna.setText("100");
        vlastna.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Prostredie.cakaj(() -> Prostredie.najdi(karta, dk.getString(R.string.DK_akt_zvolene, "100,00", "15,00")) != null);
        // A two-digit PIN is refused for its shape; a four-digit PIN with a different confirmation
        // fails as a mismatch.
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_pin)).setText("12");
        potvrdit.performClick();
        assertEquals(dk.getString(R.string.DK_pin_tvar), Prostredie.text(dk, R.id.dk_twStav));
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_pin)).setText("1234");
        Prostredie.najdi(karta, dk.getString(R.string.DK_akt_pin2)).setText("4321");
        potvrdit.performClick();
        assertEquals(dk.getString(R.string.DK_akt_pin_nezhoda), Prostredie.text(dk, R.id.dk_twStav));
    }
}
