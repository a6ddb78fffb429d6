/*
 * Tests of the screens of issues #6 and #7 from the app's start (Login, Domov, KontrolaMenu) against
 * a ticket-server stand-in of their own: the hall map opened from Prehlad and from KontrolaMenu,
 * with seats by state and a seat that turns "passed" after its ticket was found by the search and
 * checked in Ticket; the search's messages for no hit and bad input; the update offer on Domov
 * for a newer version and none for the installed one; what's new once after a version change;
 * all notes from About.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.beltaro.pipboy.views.ViewTicketMultiOk;
import sk.beltaro.stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class ObrazovkyTest {

    private TicketServer _server;
    private Context _app;

    @Before
    public void priprav() throws Exception {
        Prostredie.priprav();
        _server = TicketServer.start(0);
        Prostredie.nastavServer("http://127.0.0.1:" + _server.port());
        _app = RuntimeEnvironment.getApplication();
        // Robolectric prehrá zvuk Ticketu, len keď pozná jeho údaje
        for (int zvuk : new int[]{R.raw.beep13, R.raw.old_phone, R.raw.tug_boat_horn})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + _app.getPackageName() + "/" + zvuk), new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void koniec() {
        _server.stop();
    }

    /** Login → Domov → KontrolaMenu. */
    private KontrolaMenu menu() {
        Domov domov = Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        domov.findViewById(R.id.domov_kontrola).performClick();
        return Robolectric.buildActivity(KontrolaMenu.class, Prostredie.dalsia(domov)).setup().get();
    }

    /** Otvorí z aktivity ďalšiu, ktorú spustila. */
    private static <T extends Activity> T otvor(Activity a, int tlacidlo, Class<T> trieda) {
        if (tlacidlo != 0) a.findViewById(tlacidlo).performClick();
        Intent i = Prostredie.dalsia(a);
        assertEquals(trieda.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(trieda, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hľadanie z obrazovky Hladat; počká na odpoveď. */
    private Hladat hladaj(KontrolaMenu menu, String co) {
        Hladat h = otvor(menu, R.id.kmenu_hladat, Hladat.class);
        ((EditText) h.findViewById(R.id.hlad_text)).setText(co);
        h.findViewById(R.id.hlad_bHladat).performClick();
        Prostredie.cakaj(() -> !text(h, R.id.hlad_twStav).equals(_app.getString(R.string.PREH_nacitavam)));
        return h;
    }

    /** Nájde vstupenku, "Overiť" a KontrolaMenu ju skontroluje v Tickete (výsledok ok). */
    private void overCezHladanie(KontrolaMenu menu, String kod) {
        Hladat h = hladaj(menu, kod);
        assertEquals(_app.getString(R.string.HLAD_najdene, 1), text(h, R.id.hlad_twStav));
        ViewGroup box = (ViewGroup) ((ViewGroup) h.findViewById(R.id.hlad_zoznam)).getChildAt(0);
        String popis = ((TextView) box.getChildAt(0)).getText().toString();
        assertTrue(popis, popis.contains("Tichá hora") && popis.contains("Rad 5, sedadlo 7") && popis.contains("neprešla"));
        box.getChildAt(1).performClick();
        assertTrue(h.isFinishing());
        Prostredie.vrat(h, menu);
        Ticket t = otvor(menu, 0, Ticket.class);
        assertEquals(kod, t.getIntent().getStringExtra("kod"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup hl = t.findViewById(R.id.mainLayout);
        Prostredie.cakaj(() -> {
            for (int i = 0; i < hl.getChildCount(); i++)
                if (hl.getChildAt(i) instanceof ViewTicketMultiOk) return true;
            return false;
        });
    }

    /** Počká na nakreslené rady mapy (8 radov sály 1). */
    private static void cakajNaMapu(Mapa m) {
        LinearLayout rady = m.findViewById(R.id.mapa_rady);
        Prostredie.cakaj(() -> rady.getChildCount() == 8 && rady.getChildAt(0) instanceof LinearLayout);
    }

    private static int farba(Mapa m, int rad, int sedadlo) {
        ViewGroup r = (ViewGroup) ((ViewGroup) m.findViewById(R.id.mapa_rady)).getChildAt(rad - 1);
        TextView s = (TextView) r.getChildAt(sedadlo - 1);
        assertEquals(String.valueOf(sedadlo), s.getText().toString());
        return ((ColorDrawable) s.getBackground()).getColor();
    }

    @Test
    public void mapaUkazeSedadlaPodlaStavuAPoKontroleNajdenejVstupenkySaZmeni() {
        KontrolaMenu menu = menu();
        // z Prehľadu: klepnutie na predstavenie 101
        Prehlad p = otvor(menu, R.id.kmenu_prehlad, Prehlad.class);
        LinearLayout zoznam = p.findViewById(R.id.preh_zoznam);
        Prostredie.cakaj(() -> zoznam.getChildCount() > 0);
        for (int i = 0; i < zoznam.getChildCount(); i++) {
            ViewGroup box = (ViewGroup) zoznam.getChildAt(i);
            if (((TextView) box.getChildAt(0)).getText().toString().equals("Tichá hora")) box.performClick();
        }
        Mapa m = otvor(p, 0, Mapa.class);
        assertEquals("101", m.getIntent().getStringExtra("projekcia"));
        cakajNaMapu(m);
        assertTrue(text(m, R.id.mapa_twNazov).startsWith("Tichá hora"));
        assertEquals(4, ((ViewGroup) m.findViewById(R.id.mapa_legenda)).getChildCount());
        assertEquals("5", ((TextView) ((ViewGroup) m.findViewById(R.id.mapa_nazvyRadov)).getChildAt(4)).getText().toString());
        assertEquals(Mapa.FARBA_BLOKOVANE, farba(m, 1, 1));
        assertEquals(Mapa.FARBA_VOLNE, farba(m, 1, 3));
        assertEquals(Mapa.FARBA_PREDANE, farba(m, 5, 7));
        assertEquals(Mapa.FARBA_PRESLO, farba(m, 5, 8));
        assertEquals(Mapa.FARBA_PREDANE, farba(m, 7, 2)); // rezervovaná
        String pred = text(m, R.id.mapa_twStav);

        // vstupenka 5/7 prejde a mapa z menu (s výberom predstavenia) ju ukáže ako prešlú
        overCezHladanie(menu, "0673524051000012");
        Mapa m2 = otvor(menu, R.id.kmenu_mapa, Mapa.class);
        LinearLayout rady = m2.findViewById(R.id.mapa_rady);
        Prostredie.cakaj(() -> rady.getChildCount() > 0);
        assertEquals(_app.getString(R.string.MAPA_vyber), text(m2, R.id.mapa_twStav));
        for (int i = 0; i < rady.getChildCount(); i++) {
            TextView t = (TextView) rady.getChildAt(i);
            if (t.getText().toString().startsWith("Tichá hora")) t.performClick();
        }
        cakajNaMapu(m2);
        assertEquals(Mapa.FARBA_PRESLO, farba(m2, 5, 7));
        assertFalse(pred.equals(text(m2, R.id.mapa_twStav)));
    }

    @Test
    public void hladanieBezVysledkuAZlyVstupDajuSpravy() {
        KontrolaMenu menu = menu();
        assertEquals(_app.getString(R.string.HLAD_nic), text(hladaj(menu, "9999"), R.id.hlad_twStav));
        assertEquals(_app.getString(R.string.HLAD_zly_vstup), text(hladaj(menu, "12"), R.id.hlad_twStav));
    }

    /** Dialóg s daným nadpisom, ak sa ukázal. */
    private AlertDialog dialog(int nadpis) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && _app.getString(nadpis).contentEquals(shadowOf((AlertDialog) d).getTitle()))
                return (AlertDialog) d;
        return null;
    }

    /** Počká, kým kontrola verzie na pozadí neskončí. */
    private static void cakajNaKontroluVerzie() {
        Prostredie.cakaj(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(v -> v.getName().equals("Aktualizacia")));
    }

    @Test
    public void novsiaVerziaPonukneAktualizaciuAOtvoriAdresu() {
        _server.setNewestVersion(206, "2.0.6");
        Domov domov = Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        Prostredie.cakaj(() -> dialog(R.string.AKT_nadpis) != null);
        AlertDialog d = dialog(R.string.AKT_nadpis);
        assertTrue(shadowOf(d).getMessage().toString().contains("2.0.6"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(domov).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://system.server.example/aplikacia/pipboy-2.0.5.apk", i.getDataString());
    }

    @Test
    public void nainstalovanaVerziaNeukazeNic() {
        Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        cakajNaKontroluVerzie();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(R.string.AKT_nadpis));
        // prvá inštalácia: verzia sa len uloží
        assertNull(dialog(R.string.CONOVE_nadpis));
    }

    @Test
    public void coNoveSaUkazeRazPoZmeneVerzie() {
        _app.getSharedPreferences("co_nove", Context.MODE_PRIVATE).edit().putInt("verzia", 202).commit();
        Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        AlertDialog d = dialog(R.string.CONOVE_nadpis);
        assertNotNull(d);
        String s = shadowOf(d).getMessage().toString();
        assertTrue(s, s.contains(_app.getString(R.string.CONOVE_v205)) && s.contains(_app.getString(R.string.CONOVE_v204))
                && !s.contains(_app.getString(R.string.CONOVE_v202)));
        d.dismiss();
        Robolectric.buildActivity(Domov.class).setup();
        assertNull(dialog(R.string.CONOVE_nadpis));
    }

    @Test
    public void oAplikaciiUkazeVsetkyPoznamky() {
        Domov domov = Prostredie.prihlas(Prostredie.MENO, Prostredie.HESLO);
        OAplikacii o = otvor(domov, R.id.domov_oAplikacii, OAplikacii.class);
        o.findViewById(R.id.oapl_bCoNove).performClick();
        String s = shadowOf(dialog(R.string.CONOVE_nadpis)).getMessage().toString();
        for (int v : new int[]{R.string.CONOVE_v201, R.string.CONOVE_v202, R.string.CONOVE_v204, R.string.CONOVE_v205})
            assertTrue(s.contains(_app.getString(v)));
    }
}
