/*
 * Hall map of one screening. The screening comes in the extra "projekcia" (Prehlad passes it);
 * without it the screen first lists today's screenings from /ajax_vstup_projekcie.php and a tap
 * chooses one. The map is fetched with POST /ajax_mapa_sal.php (projekcia) on a background thread
 * and drawn as one row of seats per hall row, each seat coloured by its state (free, sold or
 * reserved, passed, blocked), with the row names in a column beside them, a legend and a summary
 * line. The map is loaded again on every resume, so it follows tickets checked in the meantime.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/** Obrazovka "Mapa sály" — sedadlá predstavenia podľa stavu. */
public class Mapa extends Activity {

    // farby sedadiel podľa stavu
    static final int FARBA_VOLNE = 0xFFE0E0E0;
    /**
     * Sold and reserved seats share this colour, so neither the map nor the legend tells them
     * apart; the legend labels it with MAPA_rezerv.
     */
    static final int FARBA_PREDANE = 0xFF1565C0;
    static final int FARBA_PRESLO = 0xFF2E7D32;
    static final int FARBA_BLOKOVANE = 0xFF424242;

    /** Zvolená projekcia; null, kým sa nevyberie. */
    private String projekcia;

    /**
     * The legend is built once here because it does not depend on server data. The first load is
     * left to onResume, which also runs right after onCreate, so the map is not fetched twice at
     * start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);
        Lista.nastav(this, R.string.MAPA_nadpis);
        projekcia = getIntent().getStringExtra("projekcia");
        legenda();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume is what keeps the seat states current after the operator
        // checks tickets on another screen.
        nacitaj();
    }

    /**
     * Picks the request by whether a screening is chosen: a null projekcia fetches the list of
     * screenings, otherwise the map is posted for it. The network call runs on a named background
     * thread, and the answer is drawn on the UI thread.
     */
    private void nacitaj() {
        stav(getString(R.string.PREH_nacitavam));
        // The field is copied so that the request sent and the branch chosen on the UI thread
        // agree, even if a tap changes projekcia while the request is still running.
        final String p = projekcia;
        new Thread(() -> {
            ICoreConnector c = SingletonStore.Singleton(ICoreConnector.class);
            final String odpoved;
            if (p == null) {
                odpoved = c.NacitajText("/ajax_vstup_projekcie.php");
            } else {
                Map<String, String> pole = new HashMap<>();
                pole.put("projekcia", p);
                odpoved = c.PosliFormular("/ajax_mapa_sal.php", pole);
            }
            runOnUiThread(() -> {
                // Once the activity is finishing, its views are no longer drawn, so the answer is
                // dropped.
                if (isFinishing()) {
                    return;
                }
                if (p == null) {
                    vyber(odpoved);
                } else {
                    mapa(odpoved);
                }
            });
        }, "Mapa").start();
    }

    /** Zoznam predstavení na výber, keď projekcia neprišla. */
    private void vyber(String json) {
        // Both the seat rows and the row-name column are emptied, so no earlier map is left beside
        // the list.
        LinearLayout rady = (LinearLayout) findViewById(R.id.mapa_rady);
        rady.removeAllViews();
        ((LinearLayout) findViewById(R.id.mapa_nazvyRadov)).removeAllViews();
        JSONArray pred;
        try {
            JSONObject data = new JSONObject(json);
            pred = data.optJSONArray("predstavenia");
            // Parse errors, a status other than "ok" and a missing "predstavenia" array all show
            // the same error text. An empty array is valid and shows PREH_ziadne instead.
            if (!"ok".equals(data.optString("stav")) || pred == null) {
                stav(getString(R.string.MAPA_chyba));
                return;
            }
        } catch (Exception e) {
            stav(getString(R.string.MAPA_chyba));
            return;
        }
        stav(getString(pred.length() == 0 ? R.string.PREH_ziadne : R.string.MAPA_vyber));
        // With m = 8 dp, each entry gets 16 dp side padding, 8 dp top and bottom, and an 8 dp gap
        // below. At density 2 that is 32, 16 and 16 px.
        int m = dp(8);
        for (int i = 0; i < pred.length(); i++) {
            JSONObject p = pred.optJSONObject(i);
            // Entries without an id are skipped because a tap has nothing to load for them.
            if (p == null || p.optString("id").isEmpty()) {
                continue;
            }
            TextView t = new TextView(this);
            t.setText(p.optString("nazov_snimky") + "\n" + p.optString("zaciatok_projekcied2") + "  "
                    + p.optString("zaciatok_projekcieh") + "   " + p.optString("sala_nazov"));
            t.setTextColor(0xFF222222);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            t.setBackgroundResource(R.drawable.bg_btn_biele);
            t.setPadding(2 * m, m, 2 * m, m);
            String id = p.optString("id");
            // The tap stores the id in the field and reloads. Later resumes then reload this
            // screening's map rather than the list.
            t.setOnClickListener(v -> {
                projekcia = id;
                nacitaj();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = m;
            rady.addView(t, lp);
        }
    }

    /** Nakreslí sedadlá zo servera a súhrn. */
    private void mapa(String json) {
        // Unlike vyber, the views are cleared only after the JSON is accepted. On an error the
        // previous map stays visible and only the status line changes.
        LinearLayout nazvy = (LinearLayout) findViewById(R.id.mapa_nazvyRadov);
        LinearLayout rady = (LinearLayout) findViewById(R.id.mapa_rady);
        JSONArray r;
        try {
            JSONObject data = new JSONObject(json);
            r = data.optJSONArray("rady");
            if (!"ok".equals(data.optString("stav")) || r == null) {
                stav(getString(R.string.MAPA_chyba));
                return;
            }
            JSONObject p = data.optJSONObject("projekcia");
            if (p != null) {
                ((TextView) findViewById(R.id.mapa_twNazov)).setText(p.optString("nazov") + "\n"
                        + p.optString("datum") + "  " + p.optString("cas") + "   " + p.optString("sala"));
            }
        } catch (Exception e) {
            stav(getString(R.string.MAPA_chyba));
            return;
        }
        nazvy.removeAllViews();
        rady.removeAllViews();
        // predané zahŕňa aj prešlé, ako v Prehlade
        int predane = 0, preslo = 0, volne = 0, blok = 0;
        // Each seat is a v × v square with an okraj margin on every side. A row name gets the same
        // height and the same top and bottom margins, so each name lines up with its seat row in
        // the other column.
        int v = dp(32), okraj = dp(2);
        for (int i = 0; i < r.length(); i++) {
            JSONObject rad = r.optJSONObject(i);
            // A null row is skipped in both columns together, so the names and the rows stay
            // paired.
            if (rad == null) {
                continue;
            }
            TextView nazov = new TextView(this);
            nazov.setText(rad.optString("rad"));
            nazov.setTextColor(Color.WHITE);
            nazov.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            nazov.setPadding(0, 0, dp(6), 0);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, v);
            np.setMargins(0, okraj, 0, okraj);
            nazvy.addView(nazov, np);

            LinearLayout riadok = new LinearLayout(this);
            JSONArray sedadla = rad.optJSONArray("sedadla");
            // A row with no "sedadla" array is still added, empty, so that it stays level with its
            // name.
            for (int j = 0; sedadla != null && j < sedadla.length(); j++) {
                JSONObject s = sedadla.optJSONObject(j);
                if (s == null) {
                    continue;
                }
                // A state other than the four known ones, including a missing one that optString
                // returns as "", is drawn and counted as free.
                String st = s.optString("stav");
                int farba;
                if ("preslo".equals(st)) {
                    farba = FARBA_PRESLO;
                    preslo++;
                    predane++;
                } else if ("predane".equals(st) || "rezervovane".equals(st)) {
                    farba = FARBA_PREDANE;
                    predane++;
                } else if ("blokovane".equals(st)) {
                    farba = FARBA_BLOKOVANE;
                    blok++;
                } else {
                    farba = FARBA_VOLNE;
                    volne++;
                }
                TextView sed = new TextView(this);
                sed.setText(s.optString("s"));
                sed.setGravity(Gravity.CENTER);
                sed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                sed.setBackgroundColor(farba);
                // Dark text goes on the free colour and white text on the others. The legend uses
                // the same rule.
                sed.setTextColor(farba == FARBA_VOLNE ? 0xFF222222 : Color.WHITE);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(v, v);
                sp.setMargins(okraj, okraj, okraj, okraj);
                riadok.addView(sed, sp);
            }
            rady.addView(riadok);
        }
        // The four counts fill the MAPA_suhrn format in this order: sold (including passed),
        // passed, free, blocked.
        stav(getString(R.string.MAPA_suhrn, predane, preslo, volne, blok));
    }

    /** Legenda farieb. */
    private void legenda() {
        ViewGroup l = (ViewGroup) findViewById(R.id.mapa_legenda);
        // The two arrays are paired by index, so their order must match: free, sold or reserved,
        // passed, blocked.
        int[] farby = {FARBA_VOLNE, FARBA_PREDANE, FARBA_PRESLO, FARBA_BLOKOVANE};
        int[] texty = {R.string.MAPA_volne, R.string.MAPA_rezerv, R.string.MAPA_preslo, R.string.MAPA_blok};
        for (int i = 0; i < farby.length; i++) {
            TextView t = new TextView(this);
            t.setText(texty[i]);
            t.setBackgroundColor(farby[i]);
            t.setTextColor(farby[i] == FARBA_VOLNE ? 0xFF222222 : Color.WHITE);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            t.setPadding(dp(6), dp(2), dp(6), dp(2));
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(6), dp(4));
            l.addView(t, lp);
        }
    }

    private void stav(String s) {
        ((TextView) findViewById(R.id.mapa_twStav)).setText(s);
    }

    private int dp(int x) {
        // The cast truncates. For example, at density 1.5, dp(6) gives 9 px and dp(32) gives 48
        // px; at density 1.33, dp(2) gives 2 px.
        return (int) (x * getResources().getDisplayMetrics().density);
    }
}
