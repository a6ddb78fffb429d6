/*
 * Reads and writes the app's boolean options and the phone's own name in one private
 * SharedPreferences file, and builds a label for the phone from that name and the build data. Each
 * getter has its own default, and hodnota gives a default for keys passed in from the settings
 * screen. Every change made through nastav or nastavNazov is also written to the log. A static
 * one-shot flag chooses which front-camera option applies to the next scan.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Nastavenia aplikácie uložené v SharedPreferences.
 */
public class Nastavenia {

    /**
     * Every key in this class lives in this one preferences file.
     */
    private static final String PREF = "kontrola_nastavenia";

    static final String ZVUK           = "zvuk";
    static final String VIBRACIE       = "vibracie";
    static final String KAMERA_ZNOVA   = "kamera_znova";
    static final String TMAVY          = "tmavy";
    static final String AUTO_VYBER     = "auto_vyber";
    static final String UPOZORNENIE    = "upozornenie";
    static final String ODHLASENIE     = "odhlasenie";
    static final String BATERKA        = "baterka";
    static final String PREDNA_KAMERA  = "predna_kamera";

    // Pri skenovaní karty sa predná kamera nastavuje zvlášť.
    static final String PREDNA_KAMERA_KARTY = "predna_kamera_karty";

    // Adresa servera so vstupenkami.
    static final String SERVER         = "server";

    /** Či ďalší sken ide kartou; po jednom skene sa zabudne. */
    static boolean skenujeKartu;

    /**
     * Fetched on every call, so a value written with apply is seen by the next read in the same
     * process.
     */
    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Each getter's second argument is what the option reads as before the user has ever changed
     * it.
     */
    static boolean zvuk(Context app)         { return prefs(app).getBoolean(ZVUK, true); }
    static boolean vibracie(Context app)     { return prefs(app).getBoolean(VIBRACIE, true); }
    static boolean kameraZnova(Context app)  { return prefs(app).getBoolean(KAMERA_ZNOVA, true); }
    static boolean tmavy(Context app)        { return prefs(app).getBoolean(TMAVY, false); }
    static boolean autoVyber(Context app)    { return prefs(app).getBoolean(AUTO_VYBER, true); }
    static boolean upozornenie(Context app)  { return prefs(app).getBoolean(UPOZORNENIE, true); }
    static boolean odhlasenie(Context app)   { return prefs(app).getBoolean(ODHLASENIE, true); }
    static boolean baterka(Context app)      { return prefs(app).getBoolean(BATERKA, false); }
    static boolean prednaKamera(Context app) { return prefs(app).getBoolean(PREDNA_KAMERA, true); }
    static boolean prednaKameraKarty(Context app) { return prefs(app).getBoolean(PREDNA_KAMERA_KARTY, false); }
    static String server(Context app)        { return prefs(app).getString(SERVER, "https://system.server.example"); }

    /** Či sa pri tomto skene použije predná kamera; pri skenovaní karty platí
     *  nastavenie pre karty. */
    static boolean prednaPreSken(Context app) {
        // The flag is read and cleared in one step: a caller sets it to true before a card scan;
        // the first call then returns the card option, and every later call returns the general
        // one.
        boolean karta = skenujeKartu;
        skenujeKartu = false; // jedno skenovanie, jedna výnimka
        return karta ? prednaKameraKarty(app) : prednaKamera(app);
    }

    // Tmavý režim, baterka a predná kamera pre karty sú v základe vypnuté, ostatné zapnuté.
    static boolean hodnota(Context app, String kluc) {
        // Every key defaults to true except TMAVY, BATERKA and PREDNA_KAMERA_KARTY, which default
        // to false as their getters do; the settings screen uses this for all its switches.
        return prefs(app).getBoolean(kluc, !TMAVY.equals(kluc) && !BATERKA.equals(kluc)
                && !PREDNA_KAMERA_KARTY.equals(kluc));
    }

    static void nastav(Context app, String kluc, boolean hodnota) {
        // apply writes in the background; the log entry is made even when the value did not
        // change.
        prefs(app).edit().putBoolean(kluc, hodnota).apply();
        Dennik.zapis(app, "nastavenie", kluc + " = " + hodnota);
    }

    // ----------------------------------------------------- názov mobilu ---

    static final String NAZOV = "nazov_mobilu";

    /** Vlastný názov mobilu; prázdny, ak nie je nastavený. */
    static String nazov(Context app) {
        // Trimmed on read, so a stored value made only of spaces reads as empty.
        return prefs(app).getString(NAZOV, "").trim();
    }

    /** Uloží názov mobilu, ale len keď sa zmenil. */
    static void nastavNazov(Context app, String hodnota) {
        // Null becomes empty, and the value is compared after trimming, so unchanged text neither
        // writes nor logs.
        String v = hodnota == null ? "" : hodnota.trim();
        if (v.equals(nazov(app))) return;
        prefs(app).edit().putString(NAZOV, v).apply();
        Dennik.zapis(app, "nastavenie", "názov mobilu = " + v);
    }

    /** Model mobilu, a ak má mobil vlastný názov, pripísaný za ním. */
    static String oznacenie(Context app) {
        // With a null context there is no stored name, and the label is only the model.
        String nazov = app == null ? "" : nazov(app);
        String m = model(app);
        // Example: model "X1" and name "Sklad 2" give "X1 - Sklad 2"; with no name, just "X1".
        return nazov.isEmpty() ? m : m + " - " + nazov;
    }

    /** Kód modelu Samsung → marketingové meno. */
    private static final String[][] SAMSUNG = {
        {"SM-S948", "S26 Ultra"}, {"SM-S938", "S25 Ultra"}, {"SM-S928", "S24 Ultra"},
        {"SM-S918", "S23 Ultra"}, {"SM-S908", "S22 Ultra"}, {"SM-A155", "A15"},
        {"SM-A156", "A15 5G"},    {"SM-A256", "A25 5G"},    {"SM-A356", "A35"},
        {"SM-A556", "A55"},
    };

    /** Meno mobilu: systémový názov zariadenia bez "Galaxy ", inak marketingové
     *  meno podľa kódu Samsung, inak výrobca a model. */
    static String model(Context app) {
        // The system device name is read only on API 25 and above; any exception falls through to
        // the build data.
        if (app != null && Build.VERSION.SDK_INT >= 25) {
            try {
                String nazov = Settings.Global.getString(app.getContentResolver(), "device_name");
                // Only a name longer than the 7-character prefix checked here is used, with that
                // prefix removed; any other name is ignored.
                if (nazov != null && nazov.startsWith("Galaxy ") && nazov.length() > 7)
                    return nazov.substring(7).trim(); // bez "Galaxy "
            } catch (Exception ignore) { }
        }
        // The table is looked up with the trimmed Build.MODEL; when no code is a prefix of it, the
        // manufacturer-plus-model label is returned.
        String surove = model();
        String m = Build.MODEL == null ? "" : Build.MODEL.trim();
        for (String[] zaznam : SAMSUNG) {
            if (m.startsWith(zaznam[0])) return zaznam[1];
        }
        return surove;
    }

    /** Výrobca a model; výrobca sa vynechá, ak ním model už začína. */
    static String model() {
        String vyrobca = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // Compares only the first four letters of the manufacturer, lowercased.
        String z = vyrobca.length() >= 4 ? vyrobca.substring(0, 4).toLowerCase(Locale.ROOT)
            : vyrobca.toLowerCase(Locale.ROOT);
        // Example: manufacturer "Maker" gives "make"; model "Maker Z1" starts with it and is
        // returned alone, while model "Z1" gives "Maker Z1".
        if (!z.isEmpty() && !model.toLowerCase(Locale.ROOT).startsWith(z)) {
            return (vyrobca + " " + model).trim();
        }
        return model;
    }

    /** Označenie mobilu len so znakmi ASCII (písmená, číslice, "_", ".", " ", "-"),
     *  najviac 64 znakov. */
    public static String dev(Context app) {
        // The en dash is turned into a hyphen first, so the character filter below keeps it.
        String surove = oznacenie(app).replace('–', '-');
        // NFD splits letters from their accents, and the accents are removed; example: "Sklad č.
        // 2" becomes "Sklad c. 2", and any other character outside the set is dropped.
        String norm = Normalizer.normalize(surove, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")              // bez diakritiky
            .replaceAll("[^A-Za-z0-9_. \\-]", "");
        // Cut after filtering, so the limit counts only the characters that remain.
        return norm.length() > 64 ? norm.substring(0, 64) : norm;
    }

    /** Otvorí obrazovku nastavení s daným kódom požiadavky. */
    static void ukaz(Activity odkial, int navrat) {
        // The code is passed through so the caller can recognise this screen's result.
        odkial.startActivityForResult(new Intent(odkial, NastaveniaObrazovka.class), navrat);
    }

    /**
     * Only static members, so instances are not created.
     */
    private Nastavenia() {}
}
