/*
 * Lets the user report a problem and delivers each report to the server as a form, keeping reports
 * that got no answer in a small JSON queue in app storage for later. odosli reads the screen,
 * builds the form fields and sends them on a worker thread, then shows the outcome on the UI
 * thread. uloz adds to the queue and posliUlozene drains it, both under one static lock, so a save
 * and a resend never rewrite the file at the same time. After any successful send the queue is
 * retried, and onCreate retries it when reports are waiting.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Obrazovka "Nahlásiť problém". Hlásenie sa posiela ako formulár; ak server
 * neodpovie, uloží sa do fronty a odošle sa neskôr.
 */
public class Nahlasit extends Activity {

    /** Najviac toľko z konca denníka sa priloží k hláseniu. */
    private static final int MAX_DENNIK = 100 * 1024;

    /** Súbor s neodoslanými hláseniami. */
    private static final String FRONTA = "nahlasenia-fronta.json";

    /** Najviac toľko neodoslaných hlásení v zariadení; staršie sa zahodia. */
    private static final int FRONTA_NAJVIAC = 10;

    /**
     * Static so that every instance and every background caller shares it; it guards each
     * read-modify-write of the queue file.
     */
    private static final Object lock = new Object();
    /**
     * Read and written only on the UI thread: set in odosli and cleared inside runOnUiThread.
     */
    private boolean _posielam;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nahlasit);
        Lista.nastav(this, R.string.NAHL_nadpis);

        findViewById(R.id.nahl_bOdoslat).setOnClickListener((View v) -> odosli());

        Dennik.zapis(this, "obrazovka", "Nahlásiť problém");

        // Ak čakajú neodoslané hlásenia, ukáž ich počet a skús ich poslať.
        // pocetHned reads without the lock, so the screen does not wait for a drain that is sending
        // over a slow network.
        int caka = pocetHned(this);
        if (caka > 0) {
            stav(getString(R.string.NAHL_caka, caka));
            Context app = getApplicationContext();
            // The application context is captured so the thread does not depend on this activity
            // after it closes.
            new Thread(() -> posliUlozene(app), "NahlasitFronta").start();
        }
    }

    /**
     * Runs on the UI thread; all view access happens here or in the runOnUiThread block, never on
     * the worker thread.
     */
    private void odosli() {
        // A second tap while a send is running is ignored until the UI callback resets the flag.
        if (_posielam) return; // dve klepnutia = jedno hlásenie
        String text = ((EditText) findViewById(R.id.nahl_text)).getText().toString().trim();
        if (text.isEmpty()) { stav(getString(R.string.NAHL_prazdne)); return; }
        boolean s_dennikom = ((CheckBox) findViewById(R.id.nahl_dennik)).isChecked();
        // Set only after validation, so an empty text never blocks later taps.
        _posielam = true;
        stav(getString(R.string.NAHL_posielam));
        Dennik.zapis(this, "nahlasenie", "odosielam"
            + (s_dennikom ? " s denníkom" : " bez denníka") + ", " + text.length() + " znakov");

        Context app = getApplicationContext();
        new Thread(() -> {
            // LinkedHashMap keeps the fields in insertion order, and the same order is written to
            // the queue.
            Map<String,String> pole = new LinkedHashMap<>();
            pole.put("text", text);
            pole.put("zariadenie", TextUtils.join(", ", Dennik.zariadenie()));
            if (s_dennikom) pole.put("dennik", Dennik.posledne(MAX_DENNIK));

            // Three outcomes follow: a null response means no connection and the report is queued;
            // a response with a number means sent, and the queue is retried; any other response
            // (rejected or unparsable) shows an error and is not queued.
            String odpoved = posli(pole);
            String cislo = cislo(odpoved);
            // Bez odpovede servera sa hlásenie uloží na neskôr.
            boolean ulozene = cislo == null && odpoved == null && uloz(app, pole, System.currentTimeMillis());
            // Po úspešnom odoslaní skús poslať aj uložené hlásenia.
            if (cislo != null) posliUlozene(app);
            runOnUiThread(() -> {
                // Cleared before the isFinishing check, so the flag never stays set.
                _posielam = false;
                // If the activity is closing, no views are touched; a queued report is still in
                // the file.
                if (isFinishing()) return;
                if (ulozene) {
                    Dennik.zapis(this, "nahlasenie", "bez spojenia, uložené na neskôr");
                    ((EditText) findViewById(R.id.nahl_text)).setText("");
                    stav(getString(R.string.NAHL_ulozene));
                } else if (cislo != null) {
                    Dennik.zapis(this, "nahlasenie", "odoslané, číslo " + cislo);
                    ((EditText) findViewById(R.id.nahl_text)).setText("");
                    stav(getString(R.string.NAHL_odoslane, cislo));
                } else {
                    stav(getString(R.string.NAHL_chyba));
                    Dennik.anomalia("Nahlásenie problému sa nepodarilo odoslať");
                }
            });
        }, "Nahlasit").start();
    }

    /**
     * Only safe from the UI thread, because it changes a view.
     */
    private void stav(String s) { ((TextView) findViewById(R.id.nahl_twStav)).setText(s); }

    /** Odošle formulár na server a vráti jeho odpoveď. */
    private static String posli(Map<String,String> pole) {
        // Both the live send and the queue retry go through this one call, so they post the same
        // fields to the same path.
        return SingletonStore.Singleton(ICoreConnector.class)
            .PosliFormular("/ajax_nahlasenie.php", pole);
    }

    /** Číslo hlásenia z odpovede servera, alebo null, ak ho odpoveď neobsahuje. */
    private static String cislo(String odpoved) {
        // Null here means no server response; callers compare it separately from a response that
        // has no number.
        if (odpoved == null) return null;
        try {
            JSONObject o = new JSONObject(odpoved);
            // Only a JSON object with ok true yields a number; if ok is true but cislo is missing,
            // optString returns an empty string, which callers still count as sent.
            return o.optBoolean("ok") ? o.optString("cislo") : null;
        } catch (Exception e) { return null; }
    }

    // ---------------- neodoslané hlásenia (offline fronta) ----------------

    /** Uloží hlásenie do fronty na neskoršie odoslanie, s poznámkou, kedy bolo
     *  napísané, a naplánuje odoslanie na pozadí. */
    private static boolean uloz(Context app, Map<String,String> pole, long kedy) {
        // The whole load, append, trim and write sequence runs under the lock, so a concurrent
        // posliUlozene cannot drop this entry.
        synchronized (lock) {
            try {
                JSONArray a = nacitaj(app);
                JSONObject o = new JSONObject();
                // Pattern gives day and month without leading zeros and a 24-hour time;
                // Locale.ROOT keeps the output the same on every device locale.
                String datum = new SimpleDateFormat("d. M. yyyy HH:mm",
                    Locale.ROOT).format(new Date(kedy));
                // All fields are copied first and then text is replaced with the prefixed version,
                // so the server receives the original text after a note of when it was written.
                for (Map.Entry<String,String> e : pole.entrySet()) o.put(e.getKey(), e.getValue());
                o.put("text", "[Napísané bez internetu " + datum + ", odoslané neskôr]\n"
                    + pole.get("text"));
                a.put(o);
                while (a.length() > FRONTA_NAJVIAC) a.remove(0);
                // Background sending is scheduled only when the file was written; false tells
                // odosli to show an error instead.
                boolean ok = zapis(app, a);
                if (ok) OdoslanieNaPozadi.naplanuj(app);
                return ok;
            } catch (Exception e) { return false; }
        }
    }

    /** Skúsi odoslať uložené hlásenia. Odoslané aj serverom odmietnuté sa z fronty
     *  odstránia; po prvom hlásení bez odpovede sa ďalšie už neposielajú a zostanú
     *  vo fronte. */
    static void posliUlozene(Context app) {
        // The lock is held for the whole drain, including the network calls, so uloz and pocet
        // wait until it finishes.
        synchronized (lock) {
            JSONArray a = nacitaj(app);
            // An empty or missing queue returns before the file is rewritten and before the
            // offline state is refreshed.
            if (a.length() == 0) return;
            JSONArray zasoba = new JSONArray();
            // Example: queue A, B, C; A is sent and dropped, B gets no answer so it is kept and
            // sending stops, C is kept without being tried; the file ends as B, C.
            boolean dalej = true; // po prvom hlásení bez odpovede sa už neposiela
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // An entry that is not a JSON object is neither sent nor copied to zasoba, so it
                // disappears when the file is rewritten.
                if (o == null) continue;
                String cislo = null;
                if (dalej) {
                    Map<String,String> pole = new LinkedHashMap<>();
                    // Every stored key is sent back as a form field, including the text with its
                    // added note; optString turns each value into a string.
                    for (Iterator<String> it = o.keys(); it.hasNext();) {
                        String k = it.next();
                        pole.put(k, o.optString(k));
                    }
                    String odpoved = posli(pole);
                    cislo = cislo(odpoved);
                    // Žiadna odpoveď = bez spojenia: zvyšok zostane vo fronte.
                    // Odpoveď bez čísla = server hlásenie odmietol, zahodí sa.
                    if (cislo == null && odpoved == null) dalej = false;
                    else if (cislo == null) {
                        Dennik.zapis("nahlasenie", "uložené hlásenie server odmietol, zahodené");
                        // Skips the put below, so a rejected report is removed from the queue.
                        continue;
                    }
                }
                // Entries that were not tried keep cislo null and go to zasoba unchanged.
                if (cislo != null) Dennik.zapis("nahlasenie", "uložené hlásenie odoslané, číslo " + cislo);
                else zasoba.put(o);
            }
            // An empty zasoba deletes the file.
            zapis(app, zasoba);
        }
        // Called after the lock is released, so the refresh does not run while the queue is held.
        Offline.obnovStavZvonka();
    }

    /** Koľko hlásení čaká v zariadení, bez zámku. */
    static int pocetHned(Context app) { return nacitaj(app).length(); }

    /** Koľko hlásení čaká v zariadení. */
    static int pocet(Context app) {
        // Locked counterpart of pocetHned; it waits for a running drain or save.
        synchronized (lock) { return nacitaj(app).length(); }
    }

    /**
     * A missing, unreadable or non-JSON file all give an empty array, so a damaged queue counts as
     * empty and is replaced by the next write.
     */
    private static JSONArray nacitaj(Context app) {
        File f = new File(app.getFilesDir(), FRONTA);
        if (!f.exists()) return new JSONArray();
        try (FileInputStream fis = new FileInputStream(f)) {
            // The buffer is sized from the file length and filled in a loop, because read may
            // return fewer bytes than asked.
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = fis.read(b, n, b.length - n);
                if (r < 0) break; n += r;
            }
            // Only the n bytes actually read are decoded, which covers a file that got shorter
            // during reading.
            return new JSONArray(new String(b, 0, n, "UTF-8"));
        } catch (Exception e) { return new JSONArray(); }
    }

    private static boolean zapis(Context app, JSONArray a) {
        File f = new File(app.getFilesDir(), FRONTA);
        // An empty queue is removed rather than written; true is returned whatever delete reports.
        if (a.length() == 0) { f.delete(); return true; }
        // Najprv do dočasného súboru, potom premenovať, aby prerušený zápis
        // nepoškodil frontu.
        File tmp = new File(app.getFilesDir(), FRONTA + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(a.toString().getBytes("UTF-8"));
        } catch (Exception e) { return false; }
        // The result of the rename is returned; if it fails, the old queue file stays as it was
        // and the temporary file is left behind.
        return tmp.renameTo(f);
    }
}
