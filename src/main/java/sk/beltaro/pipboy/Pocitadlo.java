/*
 * Fetches the list of screenings from the server and parses each JSON entry into a Predstavenie,
 * converting its start time to epoch milliseconds. It then warns with a toast and a POZOR signal
 * about screenings that start within ten minutes and still miss viewers. nacitaj passes the
 * fetched text to precitaj, which calls cas for each entry. upozorni takes that list and relies on
 * zaciatokMs being 0 for unparseable times, so those entries are skipped. kratko and spolu format
 * and total the counts, and podlaId finds an entry by id. The only shared state is the static set
 * of already announced screenings, which lasts for the whole process.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Počítadlo návštevy predstavení.
 *
 * Dáta berie z /ajax_vstup_projekcie.php a upozorní na predstavenia,
 * ktoré začínajú do 10 minút a ešte na ne čaká aspoň jeden divák.
 */
class Pocitadlo {

    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms. The long suffix keeps the product in long
     * arithmetic.
     */
    static final long UPOZORNIT_PRED_MS = 10 * 60 * 1000L;

    /**
     * One screening. maPocty is true only when the server sent both the sold and passed counts;
     * otherwise predane and preslo stay 0 and only chyba carries data. zaciatokMs is 0 when the
     * date or time could not be parsed.
     */
    static class Predstavenie {
        String id, nazov, sala, datum, zaciatok;
        int chyba, predane, preslo;
        boolean maPocty;
        long zaciatokMs;
    }

    /** Načíta zoznam predstavení zo servera; null ak sa nepodarilo. */
    static List<Predstavenie> nacitaj() {
        String odpoved = SingletonStore.Singleton(ICoreConnector.class)
                .NacitajText("/ajax_vstup_projekcie.php");
        return precitaj(odpoved);
    }

    /** Rozparsuje JSON odpoveď servera; null pri chybe formátu alebo stave. */
    static List<Predstavenie> precitaj(String odpoved) {
        try {
            JSONObject data = new JSONObject(odpoved);
            // A response whose stav is anything but "ok", including a missing stav, yields null
            // rather than an empty list, so callers can tell a failure from a day with no
            // screenings.
            if (!"ok".equals(data.optString("stav"))) {
                return null;
            }
            JSONArray arr = data.optJSONArray("predstavenia");
            List<Predstavenie> out = new ArrayList<>();
            // A missing predstavenia array gives an empty list, not null, because the null check
            // sits in the loop condition.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    // Elements that are not objects are skipped without notice.
                    continue;
                }
                Predstavenie p = new Predstavenie();
                p.id = o.optString("id");
                p.nazov = o.optString("nazov_snimky");
                p.sala = o.optString("sala_nazov");
                p.datum = o.optString("zaciatok_projekcied2");
                p.zaciatok = o.optString("zaciatok_projekcieh");
                // optInt yields 0 for missing or non-numeric values, so an absent count reads as
                // zero.
                p.chyba = o.optInt("pocet_chybajucich_divakov");
                // Both keys must be present. They are checked before optInt, so a missing key is
                // not mistaken for a real 0.
                p.maPocty = o.has("pocet_predanych") && o.has("pocet_preslych");
                p.predane = o.optInt("pocet_predanych");
                p.preslo = o.optInt("pocet_preslych");
                p.zaciatokMs = cas(p.datum, p.zaciatok);
                out.add(p);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** "dd.MM." (bez roka) + "HH:mm" → ms; 0 pri nezrozumiteľnej hodnote. */
    static long cas(String datum, String zaciatok) {
        try {
            // Spaces are removed, so "05. 11." and "05.11." both split into day and month. Any
            // further pieces, such as a year, are ignored.
            String[] d = datum.replace(" ", "").split("\\.");
            String[] t = zaciatok.trim().split(":");
            // The calendar starts at the current instant, so the year comes from now and only
            // month, day, hour and minute are overwritten.
            Calendar cal = Calendar.getInstance();
            long teraz = cal.getTimeInMillis();
            // The default Calendar is lenient, so an out-of-range value such as day 31 in a 30-day
            // month rolls into the next month instead of failing.
            cal.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[0]));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(t[1]));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // dátum viac ako pol roka v minulosti patrí do budúceho roka
            if (cal.getTimeInMillis() < teraz - 183L * 24 * 3600 * 1000) {
                cal.add(Calendar.YEAR, 1);
            }
            return cal.getTimeInMillis();
        } catch (Exception e) {
            // Any parse failure gives 0, which upozorni treats as an unknown start. This covers a
            // missing part, which throws an index exception, and non-numeric text.
            return 0;
        }
    }

    /** Krátky text: "prešlo/predané", alebo "−chýba" ak počty nie sú známe. */
    static String kratko(Predstavenie p) {
        // Example: 12 passed out of 40 sold gives "12/40"; without counts and with 3 missing it
        // gives "−3".
        return (p.maPocty ? (p.preslo + "/" + p.predane)
                          : ("−" + p.chyba));
    }

    /** Súčet predaných, prešlých a chýbajúcich zo všetkých predstavení. */
    static Predstavenie spolu(List<Predstavenie> zoznam) {
        // The total's maPocty stays true only if every screening carries both counts. An empty
        // list gives all zeros with maPocty true.
        Predstavenie sum = new Predstavenie();
        sum.maPocty = true;
        for (Predstavenie p : zoznam) {
            sum.predane += p.predane;
            sum.preslo += p.preslo;
            sum.chyba += p.chyba;
            sum.maPocty = sum.maPocty && p.maPocty;
        }
        return sum;
    }

    /** Nájde v načítanom zozname predstavenie s daným id, alebo null. */
    static Predstavenie podlaId(List<Predstavenie> zoznam, String id) {
        // A null or empty id never matches, even an entry whose id is empty because the server
        // left it out.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Predstavenie p : zoznam) {
            if (id.equals(p.id)) {
                return p;
            }
        }
        return null;
    }

    // už upozornené predstavenia (id|začiatok), aby sa upozornenie neopakovalo
    private static final Set<String> UPOZORNENE = new HashSet<>();

    /**
     * Toast + signál POZOR pre každé predstavenie, pri ktorom chýba aspoň
     * 1 divák, začína najviac UPOZORNIT_PRED_MS odteraz a ešte nebolo
     * upozornené. Rešpektuje nastavenie Nastavenia.upozornenie().
     */
    static void upozorni(Activity ctx, List<Predstavenie> zoznam) {
        // Nothing happens after a failed load, when the list is null, or when warnings are
        // switched off in Nastavenia.
        if (zoznam == null || !Nastavenia.upozornenie(ctx)) {
            return;
        }
        long teraz = System.currentTimeMillis();
        for (Predstavenie p : zoznam) {
            // A screening with an unknown start time or with no missing viewers is skipped.
            if (p.zaciatokMs == 0 || p.chyba <= 0) {
                continue;
            }
            // Only screenings that have not started and are at most 600000 ms away qualify. A
            // start exactly ten minutes ahead is included.
            if (p.zaciatokMs < teraz || p.zaciatokMs - teraz > UPOZORNIT_PRED_MS) {
                continue;
            }
            // The key joins id and start time, so a rescheduled screening with the same id is
            // announced again. Set.add returns false for a key already present, which suppresses
            // repeats across refreshes.
            if (!UPOZORNENE.add(p.id + "|" + p.zaciatokMs)) {
                continue;
            }
            // Rounds the minutes up: 61000 ms left gives (61000 + 59999) / 60000 = 2. The minimum
            // of 1 makes a start a few ms away still say one minute.
            long minut = Math.max(1, (p.zaciatokMs - teraz + 59999) / 60000);
            Toast.makeText(ctx,
                    ctx.getString(R.string.POC_upozornenie,
                            p.nazov, p.zaciatok, minut, p.chyba),
                    Toast.LENGTH_LONG).show();
            // The signal fires once per qualifying screening, so several screenings at once signal
            // several times.
            Signal.daj(ctx, Signal.Stav.POZOR);
        }
    }

    private Pocitadlo() {
    }
}
