/*
 * Tests the HTML and JSON parsing of the data classes under Robolectric.
 * ShowDetails.getListFromHtml reads program rows built by predstavenie.
 * EntranceDetails.parseFromHtml maps the result block's class to a status and reads the ticket id
 * and message. EntranceInfo, filled by Gson, joins discount names. Inputs that lack the expected
 * markup must give null. The cases where parsing could fail to stop run through doSekund, so a
 * parser that never finishes fails the test with a timeout instead of hanging the run.
 */
package sk.beltaro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Builds one program row in the markup the parser reads: date, hour, hall, a link whose p
     * attribute is the id and whose text is the title, and a property list whose last item, after
     * "do", is the end time.
     */
    private static String predstavenie(String id, String nazov, String datum, String od, String sala, String koniec) {
        return "<div class=\"riadok\"><div class=\"vline0\"></div><div class=\"datum\">" + datum
                + "</div><div class=\"hodina\">" + od + "</div><div class=\"sala\">" + sala
                + "</div><a class=\"snimka\" p=\"" + id + "\">" + nazov + "</a><ul class=\"tvlastnosti\">"
                + "<li>2D</li><li>SK</li><li>12+</li><li>120 min</li><li>do</li><li>" + koniec + "</li></ul>"
                + "<div class=\"vstupPocetDivakov\">5</div></div>";
    }

    @Test
    public void zoznamPredstaveni() throws Exception {
        List<ShowDetails> l = ShowDetails.getListFromHtml(predstavenie("11", "Film A", "16.12.", "18:00", "Sála 1", "20:00")
                + predstavenie("12", "Film B", "17.12.", "20:30", "Sála 2", "22:15"));
        assertEquals(2, l.size());
        ShowDetails b = l.get(1);
        assertEquals("12|Film B|17.12.|20:30|Sála 2|22:15",
                b.id + "|" + b.name + "|" + b.date + "|" + b.timeStart + "|" + b.hall + "|" + b.timeEnd);
        assertEquals("11", l.get(0).id);

        // A page with no rows gives an empty list. A "vline0" marker without a "riadok" row, in
        // the next assertion, gives null instead.
        assertTrue(ShowDetails.getListFromHtml("<h2 style=\"padding:20px\">Na dnes nie sú predstavenia</h2>").isEmpty());
        assertNull(ShowDetails.getListFromHtml("<div class=\"vline0\"></div><p class=\"datum\">x</p>"));
        // odpoveď bez hľadanej triedy skončí null, nie nekonečným čítaním
        assertNull(doSekund(() -> ShowDetails.getListFromHtml("<div class=\"riadok\"><p>Oznam</p></div>")));
    }

    private static <T> T doSekund(Supplier<T> parsovanie) throws Exception {
        // get throws a TimeoutException after five seconds, failing the test. The parsing task
        // itself keeps running on the common pool.
        return CompletableFuture.supplyAsync(parsovanie).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void vysledokKontrolyZHtml() throws Exception {
        // The outer class sets the status: green is Ok, purple is Warning and red is ErrorOldShow.
        // The input's value becomes the ticket id, and the paragraph inside smileyInfo becomes the
        // message.
        EntranceDetails ok = EntranceDetails.parseFromHtml(
                "<input value=\"77\"/><div class=\"green\"><div id=\"smileyInfo\"><p>Vstup povolený</p></div></div>");
        assertEquals(EntranceDetails.Status.Ok, ok.status);
        assertEquals("77", ok.ticketId);
        assertEquals("Vstup povolený", ok.message);
        assertEquals(EntranceDetails.Status.Warning, EntranceDetails.parseFromHtml(
                "<input value=\"7\"/><div class=\"purple\"><div id=\"smileyInfo\"><p>Zľava</p></div></div>").status);
        assertEquals(EntranceDetails.Status.ErrorOldShow, EntranceDetails.parseFromHtml(
                "<input value=\"7\"/><div class=\"red\"><div id=\"smileyInfo\"><p>Staré</p></div></div>").status);

        // A siError block maps to ErrorWrongFormat, with its paragraph as the message. With no
        // input, the ticket id is "" rather than null.
        EntranceDetails chyba = EntranceDetails.parseFromHtml(
                "<div><div class=\"siError\"><p>Zlý formát</p></div></div>");
        assertEquals(EntranceDetails.Status.ErrorWrongFormat, chyba.status);
        assertEquals("Zlý formát", chyba.message);
        assertEquals("", chyba.ticketId);

        assertNull(EntranceDetails.parseFromHtml("<p>iné</p>"));
        assertNull(doSekund(() -> EntranceDetails.parseFromHtml("<div><p>Chyba servera</p></div>")));
        // A green block without smileyInfo also yields null, within the time limit.
        assertNull(doSekund(() -> EntranceDetails.parseFromHtml("<input value=\"7\"/><div class=\"green\"><p>Ok</p></div>")));
    }

    @Test
    public void zlavyATovar() {
        // The null discount entry is skipped and the names are joined with ", ". Of the two goods,
        // only the first is returned.
        EntranceInfo i = new Gson().fromJson("{\"zlavy\":[{\"nazov\":\"Študent\"},null,{\"nazov\":\"Senior\"}],"
                + "\"doplnkovy_tovar\":[{\"nazov\":\"Popcorn\"},{\"nazov\":\"Cola\"}]}", EntranceInfo.class);
        assertEquals("Študent, Senior", i.getDiscounts());
        assertEquals("Popcorn", i.getAdditionalGoods());

        // Empty arrays give "" for discounts but null for goods. An object with no fields at all
        // gives null discounts.
        EntranceInfo prazdne = new Gson().fromJson("{\"zlavy\":[],\"doplnkovy_tovar\":[]}", EntranceInfo.class);
        assertEquals("", prazdne.getDiscounts());
        assertNull(prazdne.getAdditionalGoods());
        assertNull(new EntranceInfo().getDiscounts());
    }
}
