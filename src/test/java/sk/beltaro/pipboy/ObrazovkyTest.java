/*
 * Tests of the map, search and update screens from the app's start (Login, Domov, KontrolaMenu) against
 * a ticket-server stand-in of their own: the hall map opened from Prehlad and from KontrolaMenu,
 * with seats by state and a seat that turns "passed" after its ticket was found by the search and
 * checked in Ticket; the search's messages for no hit and bad input; the update offer on Domov
 * for a newer version, and what's new once after a version change with no offer for the installed
 * version.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.beltaro.pipboy.views.ViewTicketMultiOk;

@RunWith(RobolectricTestRunner.class)
public class ObrazovkyTest {

    /**
     * Application context for expected strings and for the preferences the version test writes.
     */
    private final Context _app = RuntimeEnvironment.getApplication();

    @Rule
    public final Prostredie.VlastnyServer _server = new Prostredie.VlastnyServer(false);

    /** Hľadanie z obrazovky Hladat; počká na odpoveď. */
    private Hladat hladaj(KontrolaMenu menu, String co) {
        // Opens a new Hladat from the menu on each call, so successive searches do not share a
        // screen.
        Hladat h = Prostredie.otvor(menu, R.id.kmenu_hladat, Hladat.class);
        ((EditText) h.findViewById(R.id.hlad_text)).setText(co);
        h.findViewById(R.id.hlad_bHladat).performClick();
        // The wait ends when the status no longer reads PREH_nacitavam, whatever it then says, so
        // callers assert the exact message themselves.
        Prostredie.cakaj(() -> !Prostredie.text(h, R.id.hlad_twStav).equals(_app.getString(R.string.PREH_nacitavam)));
        return h;
    }

    /** Nájde vstupenku, "Overiť" a KontrolaMenu ju skontroluje v Tickete (výsledok ok). */
    private void overCezHladanie(KontrolaMenu menu, String kod) {
        Hladat h = hladaj(menu, kod);
        // Exactly one hit is expected for the code.
        assertEquals(_app.getString(R.string.HLAD_najdene, 1), Prostredie.text(h, R.id.hlad_twStav));
        ViewGroup box = (ViewGroup) ((ViewGroup) h.findViewById(R.id.hlad_zoznam)).getChildAt(0);
        String popis = ((TextView) box.getChildAt(0)).getText().toString();
        // The description must name the film, row 5 seat 7 and the not-yet-passed state; the
        // message on failure is the whole description.
        assertTrue(popis, popis.contains("Tichá hora") && popis.contains("Rad 5, sedadlo 7") && popis.contains("neprešla"));
        // Child 1 of the result box is the check button; clicking it must close Hladat.
        box.getChildAt(1).performClick();
        assertTrue(h.isFinishing());
        // Returning the result to the menu is what makes it open Ticket with the code in the "kod"
        // extra.
        Prostredie.vrat(h, menu);
        Ticket t = Prostredie.otvorena(Ticket.class);
        assertEquals(kod, t.getIntent().getStringExtra("kod"));
        // Lets 400 ms of main-looper time pass so delayed work in Ticket runs before waiting for
        // the OK view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Prostredie.cakajNa(t, ViewTicketMultiOk.class);
    }

    /** Počká na nakreslené rady mapy (8 radov sály 1). */
    private static void cakajNaMapu(Mapa m) {
        LinearLayout rady = m.findViewById(R.id.mapa_rady);
        // Eight children alone would not prove the map is drawn, since the projection picker fills
        // the same container with TextViews; a LinearLayout as first child marks real seat rows.
        Prostredie.cakaj(() -> rady.getChildCount() == 8 && rady.getChildAt(0) instanceof LinearLayout);
    }

    /**
     * Row and seat are 1-based and become 0-based child indexes: row 5 seat 7 reads row child 4,
     * seat child 6.
     */
    private static int farba(Mapa m, int rad, int sedadlo) {
        ViewGroup r = (ViewGroup) ((ViewGroup) m.findViewById(R.id.mapa_rady)).getChildAt(rad - 1);
        TextView s = (TextView) r.getChildAt(sedadlo - 1);
        // Checking the seat's label guards against reading the colour of the wrong seat; the cast
        // fails if the background is not a plain colour.
        assertEquals(String.valueOf(sedadlo), s.getText().toString());
        return ((ColorDrawable) s.getBackground()).getColor();
    }

    @Test
    public void mapaUkazeSedadlaPodlaStavuAPoKontroleNajdenejVstupenkySaZmeni() {
        KontrolaMenu menu = Prostredie.menu();
        // z Prehľadu: klepnutie na predstavenie 101
        Prehlad p = Prostredie.otvor(menu, R.id.kmenu_prehlad, Prehlad.class);
        LinearLayout zoznam = p.findViewById(R.id.preh_zoznam);
        Prostredie.cakaj(() -> zoznam.getChildCount() > 0);
        for (int i = 0; i < zoznam.getChildCount(); i++) {
            ViewGroup box = (ViewGroup) zoznam.getChildAt(i);
            // Clicks the performance box whose first text is the film's title, which opens the map
            // for it.
            if (((TextView) box.getChildAt(0)).getText().toString().equals("Tichá hora")) box.performClick();
        }
        Mapa m = Prostredie.otvorena(Mapa.class);
        // The map receives the projection id as a String extra.
        assertEquals("101", m.getIntent().getStringExtra("projekcia"));
        cakajNaMapu(m);
        assertTrue(Prostredie.text(m, R.id.mapa_twNazov).startsWith("Tichá hora"));
        // The legend has four entries, one per seat colour checked below.
        assertEquals(4, ((ViewGroup) m.findViewById(R.id.mapa_legenda)).getChildCount());
        // Row-name child 4 is labelled "5": labels follow the 0-based index plus one.
        assertEquals("5", ((TextView) ((ViewGroup) m.findViewById(R.id.mapa_nazvyRadov)).getChildAt(4)).getText().toString());
        assertEquals(Mapa.FARBA_BLOKOVANE, farba(m, 1, 1));
        assertEquals(Mapa.FARBA_VOLNE, farba(m, 1, 3));
        assertEquals(Mapa.FARBA_PREDANE, farba(m, 5, 7));
        assertEquals(Mapa.FARBA_PRESLO, farba(m, 5, 8));
        // A reserved seat is drawn in the sold colour, so the map has no separate reserved colour.
        assertEquals(Mapa.FARBA_PREDANE, farba(m, 7, 2)); // rezervovaná
        // Status text before the check, compared with the text after it.
        String pred = Prostredie.text(m, R.id.mapa_twStav);

        // vstupenka 5/7 prejde a mapa z menu (s výberom predstavenia) ju ukáže ako prešlú
        overCezHladanie(menu, "0673524051000012");
        Mapa m2 = Prostredie.otvor(menu, R.id.kmenu_mapa, Mapa.class);
        LinearLayout rady = m2.findViewById(R.id.mapa_rady);
        Prostredie.cakaj(() -> rady.getChildCount() > 0);
        // Opened from the menu without a projection, the map first shows MAPA_vyber and lists the
        // projections as TextViews in the rows container.
        assertEquals(_app.getString(R.string.MAPA_vyber), Prostredie.text(m2, R.id.mapa_twStav));
        for (int i = 0; i < rady.getChildCount(); i++) {
            TextView t = (TextView) rady.getChildAt(i);
            if (t.getText().toString().startsWith("Tichá hora")) t.performClick();
        }
        cakajNaMapu(m2);
        assertEquals(Mapa.FARBA_PRESLO, farba(m2, 5, 7));
        // The status line must change once a ticket has passed.
        assertFalse(pred.equals(Prostredie.text(m2, R.id.mapa_twStav)));
    }

    @Test
    public void hladanieBezVysledkuAZlyVstupDajuSpravy() {
        KontrolaMenu menu = Prostredie.menu();
        // A code with no ticket gives HLAD_nic, a too-short input HLAD_zly_vstup; each call uses
        // its own Hladat.
        assertEquals(_app.getString(R.string.HLAD_nic), Prostredie.text(hladaj(menu, "9999"), R.id.hlad_twStav));
        assertEquals(_app.getString(R.string.HLAD_zly_vstup), Prostredie.text(hladaj(menu, "12"), R.id.hlad_twStav));
    }

    @Test
    public void novsiaVerziaPonukneAktualizaciuAOtvoriAdresu() {
        // Version 206 is newer than the installed 205, so Domov must offer the update.
        _server.s.setNewestVersion(206, "2.0.6");
        Domov domov = Prostredie.domov();
        // The version check ends asynchronously, so the dialog is polled for.
        Prostredie.cakaj(() -> Prostredie.dialog(R.string.AKT_nadpis) != null);
        AlertDialog d = Prostredie.dialog(R.string.AKT_nadpis);
        // prvá inštalácia: verzia sa len uloží, bez "čo je nové"
        assertNull(Prostredie.dialog(R.string.CONOVE_nadpis));
        assertTrue(shadowOf(d).getMessage().toString().contains("2.0.6"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(domov).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://system.server.example/aplikacia/pipboy-2.0.5.apk", i.getDataString());
    }

    @Test
    public void coNoveSaUkazeRazPoZmeneVerzieANainstalovanaVerziaNeponukneNic() {
        // Marks 202 as the last version seen, so notes after 202 up to the installed one are shown
        // and 202's are not.
        _app.getSharedPreferences("co_nove", Context.MODE_PRIVATE).edit().putInt("verzia", 202).commit();
        Prostredie.domov();
        AlertDialog d = Prostredie.dialog(R.string.CONOVE_nadpis);
        assertNotNull(d);
        String s = shadowOf(d).getMessage().toString();
        assertTrue(s, s.contains(_app.getString(R.string.CONOVE_v205)) && s.contains(_app.getString(R.string.CONOVE_v204))
                && !s.contains(_app.getString(R.string.CONOVE_v202)));
        d.dismiss();
        // A second Domov shows no notes, so the version shown in the first one was stored.
        Robolectric.buildActivity(Domov.class).setup();
        assertNull(Prostredie.dialog(R.string.CONOVE_nadpis));
        // server hlási nainštalovanú verziu: bez ponuky
        Prostredie.cakaj(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(v -> v.getName().equals("Aktualizacia")));
        // Once no thread named "Aktualizacia" is left, idling runs any dialog that thread posted;
        // none must appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Prostredie.dialog(R.string.AKT_nadpis));
    }
}
