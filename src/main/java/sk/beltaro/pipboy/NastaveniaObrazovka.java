/*
 * Builds the settings screen in code: a card for the phone's name, a registration card, then one
 * card with a switch for each option in VOLBY. Switches read their state through
 * Nastavenia.hodnota and save every change at once through Nastavenia.nastav. The name is saved
 * when registering and whenever the screen pauses. A scanned and a typed registration code both go
 * through registruj, which keeps only digits, checks the code and reports the result in a toast.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Obrazovka nastavení: názov mobilu, registrácia a prepínače volieb.
 */
public class NastaveniaObrazovka extends Activity {

    /** Voľby: kľúč, nadpis, popis. */
    private static final Object[][] VOLBY = {
        // kľúč,                      nadpis,                   popis
        { Nastavenia.ZVUK,           R.string.NAST_zvuk,       R.string.NAST_zvuk_popis },
        { Nastavenia.VIBRACIE,       R.string.NAST_vibracie,   R.string.NAST_vibracie_popis },
        { Nastavenia.KAMERA_ZNOVA,   R.string.NAST_kamera,     R.string.NAST_kamera_popis },
        { Nastavenia.BATERKA,        R.string.NAST_baterka,    R.string.NAST_baterka_popis },
        { Nastavenia.PREDNA_KAMERA,  R.string.NAST_predna,     R.string.NAST_predna_popis },
        { Nastavenia.TMAVY,          R.string.NAST_tmavy,      R.string.NAST_tmavy_popis },
        { Nastavenia.AUTO_VYBER,     R.string.NAST_auto_vyber, R.string.NAST_auto_vyber_popis },
        { Nastavenia.UPOZORNENIE,    R.string.NAST_upozornenie,R.string.NAST_upozornenie_popis },
        { Nastavenia.ODHLASENIE,     R.string.NAST_odhlasenie, R.string.NAST_odhlasenie_popis },
    };

    /**
     * Kept so onPause and registruj can save what the user typed.
     */
    private EditText _nazov;
    /**
     * Kept so the registration status can be redrawn after a registration attempt.
     */
    private TextView _regPopis;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastavenia);
        Lista.nastav(this, R.string.NAST_nadpis);

        LinearLayout zoznam = findViewById(R.id.nast_zoznam);
        // Pixel sizes below are dp values multiplied by this, such as 14 dp padding and a 10 dp
        // gap.
        float d = getResources().getDisplayMetrics().density;

        // Name and registration cards always come first, followed by the options in VOLBY order.
        zoznam.addView(kartaNazov(d), odstup(d));
        zoznam.addView(kartaRegistracia(d), odstup(d));

        for (Object[] volba : VOLBY) {
            // Column 0 is the preference key; columns 1 and 2 are string resource ids, cast back
            // to Integer when used.
            String kluc = (String) volba[0];
            // Voľba prednej kamery sa ukáže, len ak je k dispozícii skener Sunmi.
            if (Nastavenia.PREDNA_KAMERA.equals(kluc)
                    && new Intent("com.sunmi.scanner.qrscanner").resolveActivity(getPackageManager()) == null) continue;

            LinearLayout karta = new LinearLayout(this);
            karta.setOrientation(LinearLayout.HORIZONTAL);
            karta.setGravity(Gravity.CENTER_VERTICAL);
            karta.setBackgroundResource(R.drawable.bg_btn_biele);
            int odsadenie = (int)(14 * d);
            karta.setPadding(odsadenie, odsadenie, odsadenie, odsadenie);

            LinearLayout texty = new LinearLayout(this);
            texty.setOrientation(LinearLayout.VERTICAL);

            TextView nadpis = new TextView(this);
            nadpis.setText((Integer) volba[1]);
            nadpis.setTextColor(getResources().getColor(R.color.znacka));
            nadpis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            nadpis.setTypeface(null, Typeface.BOLD);

            TextView popis = new TextView(this);
            popis.setText((Integer) volba[2]);
            popis.setTextColor(0xFF555555);
            popis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            texty.addView(nadpis);
            texty.addView(popis);
            // Width 0 with weight 1 lets the texts take the free space and keeps the switch at the
            // right edge.
            karta.addView(texty, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Switch prepinac = new Switch(this);
            // The switch starts from the stored value, or from the key's default in hodnota.
            prepinac.setChecked(Nastavenia.hodnota(this, kluc));
            prepinac.setContentDescription(getString((Integer) volba[1]));
            // Each change is saved immediately; there is no separate confirm step.
            prepinac.setOnCheckedChangeListener((btn, ano) -> {
                Nastavenia.nastav(this, kluc, ano);
                // Changing the torch option also calls Kamera.zabudniBaterku.
                if (Nastavenia.BATERKA.equals(kluc)) Kamera.zabudniBaterku();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int)(12 * d);
            karta.addView(prepinac, lp);

            // A tap anywhere on the card toggles the switch, which fires the same listener as a
            // direct tap.
            karta.setOnClickListener(v -> prepinac.toggle());
            zoznam.addView(karta, odstup(d));
        }
    }

    /** Karta „názov mobilu" – nie prepínač, má vlastné textové pole. */
    private LinearLayout kartaNazov(float d) {
        LinearLayout karta = new LinearLayout(this);
        karta.setOrientation(LinearLayout.VERTICAL);
        karta.setBackgroundResource(R.drawable.bg_btn_biele);
        int odsadenie = (int)(14 * d);
        karta.setPadding(odsadenie, odsadenie, odsadenie, odsadenie);

        TextView nadpis = new TextView(this);
        nadpis.setText(R.string.NAST_nazov);
        nadpis.setTextColor(getResources().getColor(R.color.znacka));
        nadpis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nadpis.setTypeface(null, Typeface.BOLD);

        TextView popis = new TextView(this);
        // The description includes the model label, so the user sees what the name will be added
        // to.
        popis.setText(getString(R.string.NAST_nazov_popis, Nastavenia.model(this)));
        popis.setTextColor(0xFF555555);
        popis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        _nazov = new EditText(this);
        _nazov.setSingleLine(true);
        _nazov.setHint(R.string.NAST_nazov_hint);
        _nazov.setText(Nastavenia.nazov(this));
        // Allows at most 30 characters in the field; Nastavenia.nastavNazov trims the value when
        // it is saved.
        _nazov.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });

        karta.addView(nadpis);
        karta.addView(popis);
        karta.addView(_nazov);
        return karta;
    }

    /** Karta registrácie: stav, skenovanie kódu alebo jeho ručné zadanie. */
    private LinearLayout kartaRegistracia(float d) {
        LinearLayout karta = new LinearLayout(this);
        karta.setOrientation(LinearLayout.VERTICAL);
        karta.setBackgroundResource(R.drawable.bg_btn_biele);
        int odsadenie = (int)(14 * d);
        karta.setPadding(odsadenie, odsadenie, odsadenie, odsadenie);

        TextView nadpis = new TextView(this);
        nadpis.setText(R.string.TOKEN_nadpis);
        nadpis.setTextColor(getResources().getColor(R.color.znacka));
        nadpis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nadpis.setTypeface(null, Typeface.BOLD);

        _regPopis = new TextView(this);
        _regPopis.setTextColor(0xFF555555);
        _regPopis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Must come after _regPopis is created, because it writes into it.
        ukazStavRegistracie();

        karta.addView(nadpis);
        karta.addView(_regPopis);

        Button skenovat = new Button(this);
        skenovat.setText(R.string.TOKEN_skenovat);
        // The scanned value goes to the same registruj as manual input, so both are cleaned and
        // checked the same way.
        skenovat.setOnClickListener(v -> Kamera.skenuj(this, this::registruj));
        karta.addView(skenovat);

        LinearLayout riadok = new LinearLayout(this);
        riadok.setOrientation(LinearLayout.HORIZONTAL);
        EditText kod = new EditText(this);
        kod.setSingleLine(true);
        kod.setHint(R.string.TOKEN_hint);
        kod.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most 24 characters can be typed; registruj removes anything that is not a digit in
        // either case.
        kod.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(24) });
        Button ok = new Button(this);
        ok.setText(R.string.TOKEN_ok);
        ok.setOnClickListener(v -> registruj(kod.getText().toString()));
        riadok.addView(kod, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        riadok.addView(ok);
        karta.addView(riadok);
        return karta;
    }

    private void ukazStavRegistracie() {
        // Shows the device number when registered, otherwise the not-registered text.
        _regPopis.setText(TokenAplikacie.registrovane()
            ? getString(R.string.TOKEN_popis_ano, TokenAplikacie.cisloZariadenia())
            : getString(R.string.TOKEN_popis_nie));
    }

    /** Jeden vstup pre kód, či je naskenovaný alebo napísaný. */
    private void registruj(String kod) {
        // Ponechajú sa len číslice
        String cisty = kod == null ? "" : kod.replaceAll("[^0-9]", "");
        // An invalid code stops here with a toast, before the name is saved or registration
        // starts.
        if (!TokenAplikacie.jeKodRegistracie(cisty)) {
            Toast.makeText(this, R.string.TOKEN_zly_kod, Toast.LENGTH_LONG).show();
            return;
        }
        // Pred registráciou sa uloží aj názov mobilu
        if (_nazov != null) Nastavenia.nastavNazov(this, _nazov.getText().toString());
        // The callback shows the message even when the activity is closing, but redraws the status
        // only if it is not.
        TokenAplikacie.registruj(this, cisty, (ok, hlaska) -> {
            Toast.makeText(this, hlaska, Toast.LENGTH_LONG).show();
            if (!isFinishing()) ukazStavRegistracie();
        });
    }

    private static LinearLayout.LayoutParams odstup(float d) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every card uses these params: full width with a gap of 10 dp below.
        lp.bottomMargin = (int)(10 * d);
        return lp;
    }


    // Názov mobilu sa ukladá aj pri odchode z obrazovky.
    @Override protected void onPause() {
        super.onPause();
        // Because unchanged text is skipped, pausing repeatedly writes and logs only real edits.
        if (_nazov != null) Nastavenia.nastavNazov(this, _nazov.getText().toString());
    }
}
