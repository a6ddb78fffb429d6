/*
 * Activity listing screenings with attendance counts, refreshed every 30 s while it is in the
 * foreground. nacitaj fetches the same endpoint as Pocitadlo on a background thread. Back on the
 * UI thread, ukaz builds one tappable box per screening via okno, and the same response goes to
 * Pocitadlo for the ten-minute warnings. The handler holds at most one pending refresh: each
 * nacitaj cancels the previous one and schedules the next, and onPause cancels it. Tapping a box
 * opens Mapa for that screening, and a RESULT_FIRST_USER + 1 result from Mapa is passed back and
 * closes this screen too.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Obrazovka "Prehľad" — predstavenia s počítadlom návštevnosti,
 * obnovuje sa každých 30 sekúnd.
 */
public class Prehlad extends Activity {

    private static final long OBNOVA_MS = 30 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so the handler can remove it.
     */
    private final Runnable obnovovac = this::nacitaj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prehlad);
        Lista.nastav(this, R.string.PREH_nadpis);
        // A manual refresh also goes through nacitaj, which restarts the 30 s timer.
        findViewById(R.id.preh_bObnovit).setOnClickListener(v -> nacitaj());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume restarts the periodic cycle that onPause cancelled.
        nacitaj();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(obnovovac);
    }

    private void nacitaj() {
        // Cancels any pending refresh, so manual and resumed loads never leave two timers running.
        handler.removeCallbacks(obnovovac);
        ((TextView) findViewById(R.id.preh_twStav)).setText(R.string.PREH_nacitavam);
        findViewById(R.id.preh_twStav).setVisibility(View.VISIBLE);
        // The network call runs off the UI thread. Each call starts a new thread, so overlapping
        // loads can finish in any order.
        new Thread(() -> {
            final String odpoved = SingletonStore.Singleton(ICoreConnector.class)
                    .NacitajText("/ajax_vstup_projekcie.php");
            runOnUiThread(() -> {
                // Skips drawing once the activity is finishing. A response that arrives after
                // onPause but before finish is still drawn.
                if (isFinishing()) {
                    return;
                }
                ukaz(odpoved);
                // upozornenie na blížiace sa predstavenia s chýbajúcimi divákmi
                Pocitadlo.upozorni(this, Pocitadlo.precitaj(odpoved));
            });
        }, "Prehlad").start();
        // Scheduled right after the thread starts, so the 30 s interval counts from the request,
        // not from the response.
        handler.postDelayed(obnovovac, OBNOVA_MS);
    }

    private void ukaz(String json) {
        TextView stav = (TextView) findViewById(R.id.preh_twStav);
        LinearLayout zoznam = (LinearLayout) findViewById(R.id.preh_zoznam);
        final JSONArray predstavenie;
        try {
            JSONObject data = new JSONObject(json);
            predstavenie = data.optJSONArray("predstavenia");
            // A non-ok stav shows the server's sprava, or the generic error, and returns before
            // the list is cleared, so earlier boxes stay visible.
            if (!"ok".equals(data.optString("stav"))) {
                stav.setText(data.optString("sprava", getString(R.string.PREH_chyba)));
                return;
            }
        } catch (Exception e) {
            // An unparseable response shows the generic error and also leaves the list untouched.
            stav.setText(R.string.PREH_chyba);
            return;
        }
        zoznam.removeAllViews();
        if (predstavenie == null || predstavenie.length() == 0) {
            stav.setText(R.string.PREH_ziadne);
            return;
        }
        // The status line shows the local time of this successful refresh.
        stav.setText(getString(R.string.PREH_obnovene,
                new SimpleDateFormat("HH:mm:ss",
                        Locale.getDefault()).format(new Date())));
        float h = getResources().getDisplayMetrics().density;
        for (int i = 0; i < predstavenie.length(); i++) {
            JSONObject p = predstavenie.optJSONObject(i);
            if (p != null) {
                okno(zoznam, p, h);
            }
        }
    }

    /** Pridá do zoznamu rámček jedného predstavenia; klepnutie otvorí mapu sály. */
    private void okno(LinearLayout zoznam, JSONObject p, float h) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_btn_biele);
        int pad = (int) (14 * h);
        box.setPadding(pad, pad, pad, pad);
        box.addView(text(p.optString("nazov_snimky"), 18, true));
        // A finished screening (odohrane_predstavenie 1) takes precedence over dopredaj 1.
        // Otherwise no tag is appended.
        box.addView(text(p.optString("zaciatok_projekcied2") + "  "
                + p.optString("zaciatok_projekcieh") + " – "
                + p.optString("koniec_projekcieh2") + "   "
                + p.optString("sala_nazov")
                + (p.optInt("odohrane_predstavenie") == 1 ? "   "
                        + getString(R.string.PREH_skoncene)
                        : p.optInt("dopredaj") == 1 ? "   " + getString(R.string.PREH_bezi)
                                : ""), 14, false));
        // The missing-viewer count always shows. The sold and passed line is put above it only
        // when both keys exist, the same rule as in Pocitadlo.precitaj.
        String udaje = getString(R.string.PREH_chyba_divakov,
                p.optInt("pocet_chybajucich_divakov"));
        if (p.has("pocet_predanych") && p.has("pocet_preslych")) {
            udaje = getString(R.string.PREH_predane_preslo,
                    p.optInt("pocet_predanych"), p.optInt("pocet_preslych")) + "\n" + udaje;
        }
        TextView c = text(udaje, 20, true);
        c.setPadding(0, (int) (6 * h), 0, 0);
        box.addView(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (10 * h);
        String id = p.optString("id");
        // Without an id the box cannot be tapped.
        if (!id.isEmpty()) {
            box.setOnClickListener(v -> startActivityForResult(
                    new Intent(this, Mapa.class).putExtra("projekcia", id), 1));
        }
        zoznam.addView(box, lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // výsledok 2 sa odovzdá ďalej volateľovi a obrazovka sa zavrie
        if (resultCode == Activity.RESULT_FIRST_USER + 1) {
            setResult(Activity.RESULT_FIRST_USER + 1);
            finish();
        }
    }

    private TextView text(String s, int velkost, boolean tucne) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, velkost);
        t.setTextColor(getResources().getColor(R.color.znacka));
        if (tucne) {
            // Keeps the current typeface and only adds bold.
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
        }
        return t;
    }
}
