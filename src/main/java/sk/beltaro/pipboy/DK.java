/*
 * Looks up a card number on the server, shows the card's details and lets an inactive test card be
 * activated or a demo card be reset. The number comes from the text field, from a hardware reader
 * typing into the activity, or from a camera scan, and always passes through overCislo. overCislo
 * calls the static over method. over runs the request on a worker thread, stores the server's
 * status in poslednyStav and hands the card JSON back on the UI thread, where ukazKartu rebuilds
 * the card panel. Activation and reset go through posli to the same endpoint with different
 * "akcia" values, then run over again so the panel shows the updated card.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Overenie karty podľa čísla (ručne, z čítačky alebo kamerou), zobrazenie jej údajov
 * a aktivácia neaktivovanej karty.
 */
public class DK extends Activity {

    static final int DLZKA_STAREJ_KARTY = 12;
    static final int DLZKA_VSTUPENKY = 16;
    static final String EXTRA_KARTA = "karta";

    /**
     * Keystrokes from a hardware reader collect here between terminators. The buffer is emptied on
     * Enter or Tab and holds at most 300 characters.
     */
    private final StringBuilder _citacka = new StringBuilder();

    // Suma a bonus zvolené pri aktivácii.
    private String aktSuma, aktBonus;

    /**
     * Wires the verify button, the field's keyboard action and the scan button into the same
     * verification path. If the intent carries a card in EXTRA_KARTA, that card is shown at once,
     * without a request.
     */
    @Override
    protected void onCreate(Bundle stav) {
        super.onCreate(stav);
        setContentView(R.layout.activity_dk);
        Lista.nastav(this, R.string.DK_nadpis);

        // The button and the keyboard action on the field both end in overZPola, so typed input is
        // checked in one place.
        findViewById(R.id.dk_bOverit).setOnClickListener(v -> overZPola());
        ((android.widget.EditText) findViewById(R.id.dk_cislo)).setOnEditorActionListener(
                (v, akcia, udalost) -> {
                    // Search and Done actions, or an Enter key event, start verification.
                    // Returning true consumes the event; other actions fall through to default
                    // handling.
                    if (akcia == EditorInfo.IME_ACTION_SEARCH || akcia == EditorInfo.IME_ACTION_DONE
                            || (udalost != null && udalost.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        overZPola();
                        return true;
                    }
                    return false;
                });
        findViewById(R.id.dk_bSkenovat).setOnClickListener(v -> {
            // The flag is set on Nastavenia before every camera scan started from this screen.
            Nastavenia.skenujeKartu = true;
            Kamera.skenuj(this, kod -> {
                // Kamera.vezmiReset decides for each scanned code whether it triggers a demo card
                // reset or an ordinary verification.
                if (Kamera.vezmiReset()) reset(kod);
                else overCislo(kod);
            });
        });

        // Prepínač prednej a zadnej kamery len pri kamere Sunmi.
        if (Kamera.sunmiKamera(this)) {
            // The button writes the inverted front-camera preference and then redraws the scan
            // caption. The extra call below it sets the caption when the screen opens.
            View prepnut = findViewById(R.id.dk_bPrepnut);
            prepnut.setVisibility(View.VISIBLE);
            prepnut.setOnClickListener(v -> {
                Nastavenia.nastav(this, "predna_kamera_karty", !Nastavenia.prednaKameraKarty(this));
                napisKameru();
            });
            napisKameru();
        }

        Dennik.zapis(this, "obrazovka", "DK");

        // ukaz passes the card as a JSON string. A string that fails to parse shows the DK_chyba
        // message, and an intent without the extra leaves the panel empty.
        String predane = getIntent().getStringExtra(EXTRA_KARTA);
        if (predane != null) {
            try {
                ukazKartu(new JSONObject(predane));
                stav(getString(R.string.DK_ticket));
            } catch (Exception e) {
                stav(getString(R.string.DK_chyba));
            }
        }
    }

    /** Stav poslednej odpovede servera pri overení karty. */
    static volatile String poslednyStav = "";

    /** Text dôvodu posledného neúspešného overenia karty. */
    static String dovod(Context c) {
        // Maps the status saved by the last over call to a message. An empty value, "bez_spojenia"
        // or any unlisted status all give the no-connection text.
        switch (poslednyStav) {
            case "nenajdena": return c.getString(R.string.DK_nenajdena);
            case "zly_vstup": return c.getString(R.string.DK_zly_vstup);
            case "iny_klient": return c.getString(R.string.DK_iny_klient);
            default: return c.getString(R.string.DK_bez_spojenia);
        }
    }

    /** Výsledok overenia: údaje karty, alebo null, ak karta nebola overená. */
    interface Vysledok { void karta(JSONObject karta); }

    /** Overí číslo karty na serveri na pozadí a výsledok vráti na UI vlákne. */
    static void over(Activity zdroj, String cislo, Vysledok v) {
        // The request runs on a new thread named "DK", because PosliFormular returns the body
        // synchronously. A null body counts as no connection.
        new Thread(() -> {
            String telo = SingletonStore.Singleton(ICoreConnector.class)
                    .PosliFormular("/ajax_karta_info.php",
                            Collections.singletonMap("cislo", cislo));
            JSONObject karta = null;
            try {
                JSONObject o = telo == null ? null : new JSONObject(telo);
                // A card is returned only when stav is "ok". If "ok" arrives without a "karta"
                // object, optJSONObject yields null and the caller treats the card as not
                // verified.
                if (o != null && "ok".equals(o.optString("stav"))) karta = o.optJSONObject(EXTRA_KARTA);
                // When the body is null, o is null and the log text takes its other ternary
                // branch, so o.optString is never called on null.
                poslednyStav = o == null ? "bez_spojenia" : o.optString("stav");
                Dennik.zapis(zdroj, EXTRA_KARTA, "…" + koniec(cislo) + ": "
                        + (telo == null ? "bez spojenia / chyba servera" : o.optString("stav")));
            } catch (Exception e) {
                // A body that is not valid JSON ends here. The status becomes no connection and
                // karta stays null.
                poslednyStav = "bez_spojenia";
                Dennik.zapis(zdroj, EXTRA_KARTA, "…" + koniec(cislo) + ": nečitateľná odpoveď");
            }
            final JSONObject fin = karta;
            // The callback is skipped entirely while the activity is finishing, so callers never
            // touch a closing screen.
            zdroj.runOnUiThread(() -> {
                if (!zdroj.isFinishing()) v.karta(fin);
            });
        }, "DK").start();
    }

    /** Posledné štyri znaky čísla karty pre denník. */
    static String koniec(String cislo) {
        if (cislo == null) return "";
        // For example, "1234567890" logs as "7890"; a number of four characters or fewer is logged
        // whole.
        return cislo.length() > 4 ? cislo.substring(cislo.length() - 4) : cislo;
    }

    /** Otvorí obrazovku s už načítanou kartou. */
    static void ukaz(Activity zdroj, JSONObject karta) {
        // The card travels as a string extra, and onCreate parses it back with new JSONObject.
        zdroj.startActivity(new Intent(zdroj, DK.class).putExtra(EXTRA_KARTA, karta.toString()));
    }

    /** Text tlačidla skenovania so zvolenou kamerou. */
    private void napisKameru() {
        // Builds a two-line caption: the scan label, then the chosen camera name. The span covers
        // only the last kamera.length() characters, so just the camera name is drawn at 70% size.
        android.widget.Button b = findViewById(R.id.dk_bSkenovat);
        String kamera = getString(Nastavenia.prednaKameraKarty(this)
                ? R.string.KAMERA_celna : R.string.KAMERA_spodna);
        android.text.SpannableString s = new android.text.SpannableString(
                getString(R.string.DK_skenovat) + "\n" + kamera);
        s.setSpan(new android.text.style.RelativeSizeSpan(.7f),
                s.length() - kamera.length(), s.length(), 0);
        b.setText(s);
        b.setAllCaps(false);   // inak by sa text zobrazil veľkými písmenami
    }

    private void overZPola() {
        // The soft keyboard is hidden before the request so the result panel is not covered.
        android.widget.EditText zadanie = findViewById(R.id.dk_cislo);
        ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(zadanie.getWindowToken(), 0);
        overCislo(zadanie.getText().toString());
    }

    /** Vstup z hardvérovej čítačky: znaky sa zbierajú, kým nepríde Enter alebo Tab. */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent udalost) {
        // Only non-system key events from a non-virtual input device are treated as reader input.
        // On-screen keyboard and system keys pass to default dispatch unchanged.
        android.view.InputDevice dev = udalost.getDevice();
        boolean fyzicka = !udalost.isSystem() && dev != null && !dev.isVirtual();

        if (!fyzicka) return super.dispatchKeyEvent(udalost);
        // Key-up and repeat actions are swallowed, so each physical key is counted once, on
        // ACTION_DOWN.
        if (udalost.getAction() != android.view.KeyEvent.ACTION_DOWN) return true;

        int kod = udalost.getKeyCode();
        if (kod == android.view.KeyEvent.KEYCODE_ENTER
                || kod == android.view.KeyEvent.KEYCODE_TAB
                || kod == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // The buffer is read and cleared before processing, so the next scan starts fresh. A
            // terminator arriving with nothing buffered is ignored.
            String zachytene = _citacka.toString();
            _citacka.setLength(0);
            if (zachytene.length() == 0) return true;
            // Pri adrese s parametrom k= sa berú len číslice za ním.
            int k = zachytene.lastIndexOf("k=");
            // Example: "…?k=12345678&a=1" becomes "12345678&a=1", and the regex then removes
            // everything from the first non-digit on, leaving "12345678".
            if (k >= 0) zachytene = zachytene.substring(k + 2).replaceAll("[^0-9].*$", "");
            // Only the count of digits is logged, not the number itself.
            Dennik.zapis(this, "skener", "DK z čítačky, " + zachytene.replaceAll("[^0-9]", "").length() + " číslic");
            overCislo(zachytene);
            return true;
        }

        // getUnicodeChar gives 0 for keys without a printable character, and those keys are not
        // appended below.
        int unicode = (char) udalost.getUnicodeChar();
        int alt = "+ľščťžýáíé".indexOf(unicode);
        // Trace: '+' is at index 0, so (0+1)%10 gives '1'; 'é' is at index 9, so 10%10 gives '0'.
        if (alt >= 0) unicode = (alt + 1) % 10 + '0'; // slovenská klávesnica: znaky na klávesoch 1 až 0
        if (unicode != 0 && _citacka.length() < 300) _citacka.append((char) unicode);
        return true;
    }

    private void overCislo(String surove) {
        // Every non-digit is removed, so "1234 5678" becomes eight digits and passes. Null or an
        // input with fewer than 8 or more than 16 digits stops with the invalid-input message and
        // sends no request.
        String cislo = surove == null ? "" : surove.replaceAll("[^0-9]", "");
        if (cislo.length() < 8 || cislo.length() > 16) {
            stav(getString(R.string.DK_zly_vstup));
            return;
        }
        ((android.widget.EditText) findViewById(R.id.dk_cislo)).setText(cislo);
        ((LinearLayout) findViewById(R.id.dk_karta)).removeAllViews();
        stav(getString(R.string.PREH_nacitavam));
        over(this, cislo, karta -> {
            if (karta != null) ukazKartu(karta);
            else {
                // On failure the NEPLATNA signal is given, and the reason text comes from
                // poslednyStav, which over set just before this callback.
                Signal.daj(this, Signal.Stav.NEPLATNA);
                stav(dovod(this));
            }
        });
    }

    private void stav(String hlaska) {
        ((TextView) findViewById(R.id.dk_twStav)).setText(hlaska);
    }

    /**
     * Rebuilds the card panel from the server JSON. First comes a colored header with the state,
     * then a detail block, then an activation button, which appears only for cards with stav
     * "neaktivovana". stav("") clears any earlier message, so callers that want a message set it
     * after this returns.
     */
    private void ukazKartu(JSONObject t) {
        stav("");
        LinearLayout box = findViewById(R.id.dk_karta);
        box.removeAllViews();
        // mm holds the display density, so 12 * mm is 12 dp converted to pixels.
        float mm = getResources().getDisplayMetrics().density;

        boolean plati = t.optBoolean("plati");

        TextView hlava = new TextView(this);
        // The header uses stav_text when present and falls back to the raw stav code.
        String popis = t.optString("stav_text", t.optString("stav"));
        // Aktívna karta, ktorá už neplatí, sa hlási ako karta po platnosti.
        if (!plati && "aktivna".equals(t.optString("stav"))) popis = getString(R.string.DK_po_platnosti);
        hlava.setText(popis.toUpperCase());
        hlava.setTextColor(Color.WHITE);
        hlava.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        hlava.setTypeface(null, Typeface.BOLD);
        hlava.setGravity(Gravity.CENTER);
        // The header background depends only on the "plati" flag, not on the state text.
        hlava.setBackgroundColor(plati ? 0xff2e7d32 : 0xffc62828);
        int pad = (int) (12 * mm);
        hlava.setPadding(pad, pad, pad, pad);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        box.addView(hlava, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout telo = new LinearLayout(this);
        telo.setOrientation(LinearLayout.VERTICAL);
        telo.setBackgroundResource(R.drawable.bg_btn_biele);
        telo.setPadding(pad, pad, pad, pad);

        // The balance unit is € when "jednotka" is "EUR"; otherwise it is the localized points
        // word.
        String sufix = "EUR".equals(t.optString("jednotka")) ? " €" : " " + getString(R.string.DK_body);
        riadok(telo, R.string.DK_cislo, skupiny(t.optString("cislo")));
        riadok(telo, R.string.DK_druh, t.optString("druh"));
        riadok(telo, R.string.DK_zostatok,
                t.has("zostatok") ? t.optString("zostatok").replace('.', ',') + sufix : "–");
        // The money, credit and drawing-mode lines appear only when the response has a "peniaze"
        // key.
        if (t.has("peniaze")) {
            riadok(telo, R.string.DK_peniaze, t.optString("peniaze").replace('.', ',') + " €");
            riadok(telo, R.string.DK_kredit, t.optString("kredit").replace('.', ',') + " €");
            poznámka(telo, getString("peniaze".equals(t.optString("cerpanie"))
                    ? R.string.DK_cerpanie_peniaze : R.string.DK_cerpanie_kredit));
        }
        if (t.has("pin")) {
            riadok(telo, R.string.DK_pin, getString("nastaveny".equals(t.optString("pin"))
                    ? R.string.DK_pin_nastaveny : R.string.DK_pin_nenastaveny));
        }
        // A missing or unparsable-length expiry is shown as unlimited, while a missing activation
        // date is shown as a dash.
        riadok(telo, R.string.DK_platnost, datum(t.optString("platnost_do", null), getString(R.string.DK_neobmedzene)));
        riadok(telo, R.string.DK_aktivacia, datum(t.optString("aktivacia", null), "–"));
        // isNull is true for both an absent key and a JSON null, and both show a dash.
        riadok(telo, R.string.DK_prevadzka, !t.isNull("prevadzka") ? t.optString("prevadzka") : "–");

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = (int) (8 * mm);
        box.addView(telo, lp);

        if ("neaktivovana".equals(t.optString("stav"))) {
            Button aktivovat = tlacidlo(getString(R.string.DK_aktivovat));
            // The number is taken from the response, so activation uses the server's form of the
            // card number.
            String karta = t.optString("cislo");
            aktivovat.setOnClickListener(v -> aktivacia(karta));
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2);
            al.topMargin = lp.topMargin;
            box.addView(aktivovat, al);
        }

        // The POZOR signal fires for every card shown, whether or not it is valid.
        Signal.daj(this, Signal.Stav.POZOR);
    }

    /**
     * Appends one "label: value" line in brand color. Its padding is given in raw pixels, not dp.
     */
    private void riadok(LinearLayout p, int nazov, String hodnota) {
        TextView t = new TextView(this);
        t.setText(getString(nazov) + ": " + hodnota);
        t.setTextColor(getResources().getColor(R.color.znacka));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setPadding(0, 4, 0, 4);
        p.addView(t);
    }

    /** Vysvetľujúca poznámka pod riadkami, menším sivým písmom. */
    private void poznámka(LinearLayout p, String hlaska) {
        TextView t = new TextView(this);
        t.setText(hlaska);
        t.setTextColor(0xff555555);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setPadding(0, 4, 0, 4);
        p.addView(t);
    }

    /**
     * Builds the white button style used for activation, amount choices and confirmation.
     */
    private Button tlacidlo(String caption) {
        Button b = new Button(this);
        b.setText(caption);
        b.setBackgroundResource(R.drawable.bg_btn_biele);
        b.setTextColor(getResources().getColor(R.color.znacka));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return b;
    }

    /**
     * With ciscislice true the field takes masked digits only; otherwise it takes a decimal
     * number. Either way LengthFilter caps the number of characters at najviac.
     */
    private android.widget.EditText ciselnePole(int hint, boolean ciscislice, int najviac) {
        android.widget.EditText et = new android.widget.EditText(this);
        et.setHint(hint);
        int typ = ciscislice ? android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
        et.setInputType(typ);
        et.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(najviac)});
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        et.setTextColor(getResources().getColor(R.color.znacka));
        return et;
    }

    interface Odpoved { void o(JSONObject r); }

    /** Pošle formulár na pozadí a odpoveď (null pri chybe) vráti na UI vlákne. */
    private void posli(String stranka, Map<String, String> udaje, Odpoved v) {
        // Runs the form on a thread named "DKAkt". Any exception or a null body gives the callback
        // null, and the callback is skipped while the activity is finishing.
        new Thread(() -> {
            JSONObject r;
            try {
                String telo = SingletonStore.Singleton(ICoreConnector.class).PosliFormular(stranka, udaje);
                r = telo == null ? null : new JSONObject(telo);
            } catch (Exception e) {
                r = null;
            }
            final JSONObject fin = r;
            runOnUiThread(() -> {
                if (!isFinishing()) v.o(fin);
            });
        }, "DKAkt").start();
    }

    /**
     * Reads the arguments as key/value pairs: formular("a","1","b") yields only a=1, because a
     * trailing key without a value is dropped. A repeated key keeps its last value.
     */
    private static Map<String, String> formular(String... kluceAHodnoty) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kluceAHodnoty.length; i += 2) m.put(kluceAHodnoty[i], kluceAHodnoty[i + 1]);
        return m;
    }

    /** Text chyby podľa stavu v odpovedi servera pri aktivácii alebo resete. */
    private String aktChyba(JSONObject r) {
        // A null response and an empty stav both map to the no-connection text. Any status not
        // listed falls to the generic activation error.
        switch (r == null ? "" : r.optString("stav")) {
            case "nenajdena": return getString(R.string.DK_nenajdena);
            case "nie_testovaci": return getString(R.string.DK_akt_nie_testovaci);
            case "ma_pin": return getString(R.string.DK_akt_ma_pin);
            case "nie_neaktivna": return getString(R.string.DK_akt_nie_neaktivna);
            case "zla_suma": return getString(R.string.DK_akt_zla_suma);
            case "opravnenie": return getString(R.string.DK_akt_opravnenie);
            case "pin_tvar": return getString(R.string.DK_pin_tvar);
            case "pin_nezhoda": return getString(R.string.DK_akt_pin_nezhoda);
            case "": return getString(R.string.DK_bez_spojenia);
            default: return getString(R.string.DK_akt_chyba);
        }
    }

    /** Suma s desatinnou čiarkou namiesto bodky. */
    private String eur(String desatina) {
        // Null yields an empty string, so missing amounts format without crashing.
        return desatina == null ? "" : desatina.replace('.', ',');
    }

    /** Aktivácia testovacej karty bez PINu: výber sumy, zadanie PINu a potvrdenie. */
    private void aktivacia(String cislo) {
        stav(getString(R.string.PREH_nacitavam));
        posli("/ajax_karta_aktivuj.php", formular("akcia", "moznosti", "cislo", cislo), a -> {
            // Eligibility needs stav "ok", a test card and no PIN already set. Each failed
            // condition shows its own message and leaves the card panel as it was.
            if (a == null || !"ok".equals(a.optString("stav"))) { stav(aktChyba(a)); return; }
            if (!a.optBoolean("testovaci")) {
                stav(getString(R.string.DK_akt_nie_testovaci));
                return;
            }
            if (a.optBoolean("ma_pin")) {
                stav(getString(R.string.DK_akt_ma_pin));
                return;
            }
            stav(getString(R.string.DK_akt_nadpis));

            // The chosen amount is cleared each time the form is built, so a choice from an
            // earlier form cannot reach the confirm step.
            aktSuma = null;
            aktBonus = null;

            float mm = getResources().getDisplayMetrics().density;
            int pad = (int) (12 * mm);
            LinearLayout box = findViewById(R.id.dk_karta);
            box.removeAllViews();

            LinearLayout telo = new LinearLayout(this);
            telo.setOrientation(LinearLayout.VERTICAL);
            telo.setBackgroundResource(R.drawable.bg_btn_biele);
            telo.setPadding(pad, pad, pad, pad);
            riadok(telo, R.string.DK_cislo, skupiny(cislo));
            riadok(telo, R.string.DK_druh, a.optString("druh"));
            poznámka(telo, getString(R.string.DK_akt_virtualne));
            poznámka(telo, getString("peniaze".equals(a.optString("cerpanie"))
                    ? R.string.DK_cerpanie_peniaze : R.string.DK_cerpanie_kredit));
            // This label shows the current amount and bonus, or the error from the last
            // custom-amount check.
            TextView zvolená = new TextView(this);
            zvolená.setTextColor(getResources().getColor(R.color.znacka));
            zvolená.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            zvolená.setTypeface(null, Typeface.BOLD);
            zvolená.setPadding(0, pad / 2, 0, pad / 2);

            // Ponúkané sumy s bonusom
            JSONArray sumy = a.optJSONArray("sumy");
            if (sumy == null || sumy.length() == 0)
                poznámka(telo, getString(R.string.DK_akt_ziadne_sumy));
            // The loop also guards against a null array, and null entries are skipped so one bad
            // item does not hide the rest.
            for (int i = 0; sumy != null && i < sumy.length(); i++) {
                JSONObject s = sumy.optJSONObject(i);
                if (s == null) continue;
                String suma = s.optString("suma"), bonus = s.optString("bonus");
                Button vol = tlacidlo(getString(R.string.DK_akt_tlacidlo, eur(suma), eur(bonus)));
                // Each button captures its own suma and bonus, so tapping it sets exactly that
                // pair.
                vol.setOnClickListener(v -> {
                    aktSuma = suma;
                    aktBonus = bonus;
                    zvolená.setText(getString(R.string.DK_akt_zvolene, eur(aktSuma), eur(aktBonus)));
                });
                LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-1, -2);
                vl.topMargin = (int) (4 * mm);
                telo.addView(vol, vl);
            }

            // Vlastná suma: bonus k nej vráti server.
            android.widget.EditText vlastna = ciselnePole(R.string.DK_akt_vlastna, false, 7);
            // A comma is turned into a dot, so "25,5" is sent as "25.5", and an empty field sends
            // nothing. On success the server's suma and bonus become the selection; on failure the
            // selection is cleared, so confirm will ask for an amount again.
            Runnable zistiBonus = () -> {
                String s = vlastna.getText().toString().trim().replace(',', '.');
                if (s.isEmpty()) return;
                posli("/ajax_karta_aktivuj.php", formular(
                        "akcia", "bonus", "cislo", cislo, "suma", s), b -> {
                    if (b != null && "ok".equals(b.optString("stav"))) {
                        aktSuma = b.optString("suma");
                        aktBonus = b.optString("bonus");
                        zvolená.setText(getString(R.string.DK_akt_zvolene, eur(aktSuma), eur(aktBonus)));
                    } else {
                        aktSuma = null;
                        aktBonus = null;
                        zvolená.setText(aktChyba(b));
                    }
                });
            };
            // Suma sa overí po akcii klávesnice alebo po opustení poľa.
            vlastna.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Returning false lets the default IME handling go on, for example closing the
            // keyboard after Done.
            vlastna.setOnEditorActionListener((v, akcia, udalost) -> { zistiBonus.run(); return false; });
            vlastna.setOnFocusChangeListener((v, os) -> { if (!os) zistiBonus.run(); });
            telo.addView(vlastna);
            telo.addView(zvolená);

            // Both PIN fields take at most 6 masked digits; the second one is for confirmation.
            android.widget.EditText pin = ciselnePole(R.string.DK_akt_pin, true, 6);
            android.widget.EditText pinZnova = ciselnePole(R.string.DK_akt_pin2, true, 6);
            telo.addView(pin);
            telo.addView(pinZnova);

            Button potvrdit = tlacidlo(getString(R.string.DK_akt_potvrdit));
            potvrdit.setOnClickListener(v -> {
                String pin1 = pin.getText().toString().trim(), pin2 = pinZnova.getText().toString().trim();
                // The checks run in a fixed order: an amount must be chosen, the PIN needs at
                // least 4 digits, and the two PINs must match. The first failure shows its message
                // and stops.
                if (aktSuma == null) {
                    stav(getString(R.string.DK_akt_vyber_sumu));
                    return;
                }
                if (pin1.length() < 4) {
                    stav(getString(R.string.DK_pin_tvar));
                    return;
                }
                if (!pin1.equals(pin2)) {
                    stav(getString(R.string.DK_akt_pin_nezhoda));
                    return;
                }
                ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(pinZnova.getWindowToken(), 0);
                // Suma a bonus platné v čase otázky.
                String suma = aktSuma, bonus = aktBonus;
                new android.app.AlertDialog.Builder(this)
                        .setMessage(getString(R.string.DK_akt_otazka, eur(suma), eur(bonus)))
                        .setNegativeButton(R.string.DK_akt_nie, null)
                        .setPositiveButton(R.string.DK_akt_ano, (d, q) -> {
                            // The confirm button stays disabled while the request runs and is
                            // re-enabled only on failure, so a second tap cannot send a second
                            // activation.
                            potvrdit.setEnabled(false);
                            stav(getString(R.string.PREH_nacitavam));
                            posli("/ajax_karta_aktivuj.php", formular(
                                    "akcia", "aktivuj", "cislo", cislo,
                                    "suma", suma, "pin", pin1, "pin2", pin2), r -> {
                                if (r != null && "ok".equals(r.optString("stav"))) {
                                    Dennik.zapis(this, EXTRA_KARTA, "…" + koniec(cislo) + ": aktivovaná v aplikácii");
                                    String bonusovaná = getString(R.string.DK_akt_ok,
                                            eur(r.optString("suma")), eur(r.optString("bonus")));
                                    // After success the card is verified again. The success text
                                    // is set after ukazKartu, because ukazKartu clears the status
                                    // line.
                                    over(this, cislo, karta -> {
                                        if (karta != null) ukazKartu(karta);
                                        stav(bonusovaná);
                                    });
                                    // PLATNA is signalled right after the activation reply, before
                                    // the follow-up verification returns.
                                    Signal.daj(this, Signal.Stav.PLATNA);
                                } else {
                                    potvrdit.setEnabled(true);
                                    stav(aktChyba(r));
                                    Signal.daj(this, Signal.Stav.NEPLATNA);
                                }
                            });
                        })
                        .show();
            });
            LinearLayout.LayoutParams plo = new LinearLayout.LayoutParams(-1, -2);
            plo.topMargin = (int) (8 * mm);
            telo.addView(potvrdit, plo);

            box.addView(telo, new LinearLayout.LayoutParams(-1, -2));
        });
    }

    /** Po potvrdení dá serveru resetovať ukážkovú kartu a znova ju overí. */
    private void reset(String cislo) {
        // Asks for confirmation with the grouped number, then sends "reset". On success it puts
        // the number into the field and verifies the card again so the panel shows its new state.
        new android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.DK_reset_otazka, skupiny(cislo)))
                .setNegativeButton(R.string.DK_akt_nie, null)
                .setPositiveButton(R.string.DK_reset_ano, (d, q) -> {
                    stav(getString(R.string.PREH_nacitavam));
                    posli("/ajax_karta_aktivuj.php",
                            formular("akcia", "reset", "cislo", cislo), r -> {
                        if (r != null && "ok".equals(r.optString("stav"))) {
                            Dennik.zapis(this, EXTRA_KARTA, "…" + koniec(cislo) + ": reset ukážkovej karty");
                            ((android.widget.EditText) findViewById(R.id.dk_cislo)).setText(cislo);
                            over(this, cislo, karta -> {
                                // As after activation, the message comes after ukazKartu so it is
                                // not cleared; it is shown even if the new verification returns no
                                // card.
                                if (karta != null) ukazKartu(karta);
                                stav(getString(R.string.DK_reset_ok));
                            });
                        } else {
                            // "nie_reset_karta" gets its own message; every other failure goes
                            // through aktChyba.
                            boolean niReset = "nie_reset_karta".equals(
                                    r == null ? "" : r.optString("stav"));
                            stav(niReset ? getString(R.string.DK_reset_nie) : aktChyba(r));
                            Signal.daj(this, Signal.Stav.NEPLATNA);
                        }
                    });
                })
                .show();
    }

    /** Číslo karty rozdelené medzerami po štvoriciach. */
    private static String skupiny(String cislo) {
        // Inserts a space before every fourth character after the first, so "1234567890" becomes
        // "1234 5678 90".
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < cislo.length(); i++) {
            if (i > 0 && i % 4 == 0) o.append(' ');
            o.append(cislo.charAt(i));
        }
        return o.toString();
    }

    private static String datum(String iso, String nic) {
        // Null, the text "null", or a string shorter than ten characters gives the fallback text.
        if (iso == null || iso.length() < 10 || "null".equals(iso)) return nic;
        try {
            // Reads a year-month-day prefix and prints "d. m. yyyy". parseInt drops leading zeros
            // from the day and month, and a non-numeric day or month returns the input unchanged.
            return Integer.parseInt(iso.substring(8, 10)) + ". "
                    + Integer.parseInt(iso.substring(5, 7)) + ". " + iso.substring(0, 4);
        } catch (NumberFormatException e) {
            return iso;
        }
    }
}
