/*
 * Shows the stored history of ticket checks and offers the static helpers that write it. Each
 * check is kept as a JSON object (time, code, state, message, show and an optional decision) in a
 * JSON array saved as one string in private SharedPreferences, with the newest entry at index 0.
 * zapis adds a check at the front, and rozhodnutie then fills in the decision on that front entry,
 * so it must come after the zapis for the same check. The screen rebuilds the whole list on start,
 * on every change to the search text and after clearing.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// História kontrol uložená v telefóne, najnovšie záznamy hore.
public class Historia extends Activity {

    private static final String PREF = "historia_kontrol";
    private static final String KLUC = "zaznamy";
    /**
     * The list is limited to this many entries; older ones are dropped when new ones are added.
     */
    static final int NAJVIAC = 200;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, MODE_PRIVATE);
    }

    private static JSONArray nacitaj(Context ctx) {
        try {
            // A missing key reads as an empty array, and damaged JSON also gives an empty list
            // instead of an error.
            return new JSONArray(prefs(ctx).getString(KLUC, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // Zapíše výsledok kontroly na začiatok zoznamu; ponechá najviac NAJVIAC záznamov
    static void zapis(Context ctx, String kod, Signal.Stav stav, String sprava, String predstavenie) {
        try {
            JSONArray stare = nacitaj(ctx);
            JSONArray novy = new JSONArray();
            JSONObject z = new JSONObject();
            z.put("cas", System.currentTimeMillis());
            z.put("kod", kod == null ? "" : kod);
            // If stav is null this throws, the catch below logs it, and nothing is saved.
            z.put("stav", stav.name());
            z.put("sprava", sprava == null ? "" : sprava);
            z.put("predstavenie", predstavenie == null ? "" : predstavenie);
            novy.put(z);
            // Copies old entries after the new one until the cap is reached. For example, with 200
            // stored, the new entry and the first 199 old ones are kept, and the oldest is
            // dropped.
            for (int i = 0; i < stare.length() && novy.length() < NAJVIAC; i++)
                novy.put(stare.get(i));
            // apply() saves in the background, so this call does not wait for the disk.
            prefs(ctx).edit().putString(KLUC, novy.toString()).apply();
        } catch (Exception e) {
            Log.w("HISTORIA", e);
        }
    }

    // K najnovšiemu záznamu dopíše rozhodnutie kontrolóra
    static void rozhodnutie(Context ctx, String popis) {
        // Always written to the diary, even when the history is empty and nothing is stored here.
        Dennik.zapis(ctx, "rozhodnutie", popis);
        try {
            JSONArray stare = nacitaj(ctx);
            if (stare.length() == 0) return;
            // Marks only the newest entry and replaces any decision it already had.
            stare.getJSONObject(0).put("rozhodnutie", popis);
            prefs(ctx).edit().putString(KLUC, stare.toString()).apply();
        } catch (Exception e) {
            Log.w("HISTORIA", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historia);
        Lista.nastav(this, R.string.HIST_nadpis);
        findViewById(R.id.hist_bVymazat).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setMessage(R.string.HIST_vymazat_otazka)
                        .setPositiveButton(R.string.ODTLACOK_ano, (d, w) -> {
                            // Removing the key makes the next load read the default empty array.
                            prefs(this).edit().remove(KLUC).apply();
                            ukaz();
                        })
                        .setNegativeButton(R.string.ODTLACOK_nie, null)
                        .show());
        ((EditText) findViewById(R.id.hist_hladaj)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Redraws on every change of the search text, so filtering happens while typing.
            @Override public void afterTextChanged(Editable s) { ukaz(); }
        });
        ukaz();
    }

    private void ukaz() {
        // hľadá sa bez ohľadu na veľkosť písmen
        String hlad = ((EditText) findViewById(R.id.hist_hladaj)).getText().toString().trim()
                .toLowerCase(Locale.getDefault());
        LinearLayout zoznam = (LinearLayout) findViewById(R.id.hist_zoznam);
        // The list is rebuilt from scratch on every call rather than updated in place.
        zoznam.removeAllViews();
        JSONArray zaz = nacitaj(this);
        // The empty label follows the stored list, not the filtered one; a search with no match is
        // handled after the loop.
        findViewById(R.id.hist_twPrazdna).setVisibility(zaz.length() == 0 ? View.VISIBLE : View.GONE);
        float m = getResources().getDisplayMetrics().density;
        int insm = (int) (8 * m);
        SimpleDateFormat cas = new SimpleDateFormat("d. M. HH:mm:ss", Locale.getDefault());
        int ukazane = 0;
        for (int i = 0; i < zaz.length(); i++) {
            JSONObject z = zaz.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (z == null) continue;
            if (!hlad.isEmpty()) {
                // The search text is matched as a substring of code, message, show and decision
                // joined into one lowercased string.
                String obsah = (z.optString("kod") + " " + z.optString("sprava") + " "
                        + z.optString("predstavenie") + " " + z.optString("rozhodnutie"))
                        .toLowerCase(Locale.getDefault());
                if (!obsah.contains(hlad)) continue;
            }
            ukazane++;
            String stav = z.optString("stav");
            // PLATNA and POZOR each get their own stripe color; any other state, including
            // NEPLATNA or an unknown value, gets the third.
            int farba = "PLATNA".equals(stav) ? 0xFF2E7D32
                    : "POZOR".equals(stav) ? 0xFFE65100 : 0xFFC62828;
            LinearLayout riadok = new LinearLayout(this);
            riadok.setBackgroundResource(R.drawable.bg_btn_biele);
            View pruh = new View(this);
            pruh.setBackgroundColor(farba);
            // A colored stripe 8 dp wide on the left edge of the row, as tall as the row.
            riadok.addView(pruh, new LinearLayout.LayoutParams(insm, LinearLayout.LayoutParams.MATCH_PARENT));
            TextView tw = new TextView(this);
            StringBuilder top = new StringBuilder();
            top.append(cas.format(new Date(z.optLong("cas")))).append("   ")
                    .append(z.optString("kod")).append('\n').append(z.optString("sprava"));
            String rozhodnutie = z.optString("rozhodnutie");
            // The decision is shown on the message line only when one has been stored.
            if (!rozhodnutie.isEmpty()) top.append("  →  ").append(rozhodnutie);
            if (!z.optString("predstavenie").isEmpty())
                top.append('\n').append(z.optString("predstavenie"));
            tw.setText(top);
            tw.setTextColor(0xFF222222);
            tw.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
            int pad = (int) (12 * m);
            tw.setPadding(pad, insm, pad, insm);
            // Width 0 with weight 1 lets the text take all the row width left after the stripe.
            riadok.addView(tw, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = insm;
            zoznam.addView(riadok, lp);
        }
        // Stored entries exist but none match the search, so the label is shown with the no-result
        // text.
        if (!hlad.isEmpty() && ukazane == 0 && zaz.length() > 0) {
            TextView tw = (TextView) findViewById(R.id.hist_twPrazdna);
            tw.setText(R.string.HIST_nic);
            tw.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.hist_twPrazdna)).setText(R.string.HIST_prazdna);
        }
    }
}
