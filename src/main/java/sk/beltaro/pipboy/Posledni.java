/*
 * Keeps a list of logged-in names, newest first, in a private SharedPreferences file as one
 * newline-joined string, and shows it as a panel of buttons. zoznam parses the stored string.
 * pridaj and odober read the list, change it and write it back through uloz. ukaz rebuilds the
 * panel from storage on every call and calls itself again after a removal, so the buttons match
 * what was saved. A newline inside a name would split it into two entries on the next read.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoznam naposledy prihlásených mien, uložený v shared preferences
 * (najnovšie prvé, najviac NAJVIAC).
 */
class Posledni {

    /**
     * Upper bound on stored names. pridaj trims the list to this size after inserting.
     */
    static final int NAJVIAC = 5;

    private static final String PREF = "posledni_prihlaseni";
    private static final String KLUC = "mena";

    static interface Vyber {

        void vyber(String meno);
    }

    private Posledni() {
    }

    private static SharedPreferences pref(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static List<String> zoznam(Context ctx) {
        // When nothing is stored the result is an empty list, because empty pieces are dropped.
        String ulozene = pref(ctx).getString(KLUC, "");
        List<String> out = new ArrayList<>();
        for (String m : ulozene.split("\n")) {
            if (!m.isEmpty()) {
                out.add(m);
            }
        }
        return out;
    }

    private static void uloz(Context ctx, List<String> zoznam) {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // change, so an immediate zoznam call sees it.
        pref(ctx).edit().putString(KLUC, TextUtils.join("\n", zoznam)).apply();
    }

    /** Pridá (alebo posunie navrch) meno; v zozname je najviac NAJVIAC mien. */
    static void pridaj(Context ctx, String meno) {
        // Null or blank names are ignored, and stored names are trimmed.
        if (meno == null || meno.trim().isEmpty()) {
            return;
        }
        meno = meno.trim();
        List<String> zoznam = zoznam(ctx);
        // The loop runs backwards so a removal does not shift indices still to be visited. Every
        // case variant of the name is removed, so "Eva" replaces "eva".
        for (int i = zoznam.size() - 1; i >= 0; i--) {
            if (zoznam.get(i).equalsIgnoreCase(meno)) {
                zoznam.remove(i);
            }
        }
        // Example: with five names stored, adding a sixth puts it first and drops the last, oldest
        // one.
        zoznam.add(0, meno);
        while (zoznam.size() > NAJVIAC) {
            zoznam.remove(zoznam.size() - 1);
        }
        uloz(ctx, zoznam);
    }

    /** Odoberie meno zo zoznamu (dlhé stlačenie na tlačidle mena). */
    static void odober(Context ctx, String meno) {
        List<String> zoznam = zoznam(ctx);
        // Removes only the first exact, case-sensitive match. ukaz passes a name taken from the
        // stored list itself.
        zoznam.remove(meno);
        uloz(ctx, zoznam);
    }

    /**
     * Vykreslí zoznam posledných mien do panela ako tlačidlá.
     * Klepnutie meno vyberie, dlhé stlačenie ponúkne jeho odobratie.
     */
    static void ukaz(final Activity activity, final LinearLayout panel,
                     String aktualneMeno, final Vyber vyber) {
        // The panel is cleared first, so repeated calls, including the refresh after a removal, do
        // not duplicate buttons.
        panel.removeAllViews();
        final List<String> zoznam = zoznam(activity);
        // An empty list hides the whole panel.
        panel.setVisibility(zoznam.isEmpty() ? View.GONE : View.VISIBLE);
        if (zoznam.isEmpty()) {
            return;
        }
        // Sizes are given in dp and multiplied by density to get pixels; for example, 48 dp at
        // density 2.0 is 96 px.
        float hustota = activity.getResources().getDisplayMetrics().density;

        TextView nadpis = new TextView(activity);
        nadpis.setText(R.string.POSLEDNI_nadpis);
        nadpis.setTextColor(0xffffffff);
        nadpis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nadpis.setPadding(0, 0, 0, (int) (6 * hustota));
        panel.addView(nadpis);

        for (final String meno : zoznam) {
            Button b = new Button(activity);
            b.setAllCaps(false);
            // The name equal to aktualneMeno gets the POSLEDNI_s_odtlackom format instead of plain
            // text. The comparison is exact and case-sensitive.
            b.setText(meno.equals(aktualneMeno)
                    ? activity.getString(R.string.POSLEDNI_s_odtlackom, meno) : meno);
            b.setTextColor(0xffffffff);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            int odsadenie = (int) (18 * hustota);
            b.setPadding(odsadenie, 0, odsadenie, 0);
            b.setBackgroundResource(R.drawable.bg_meno);
            // The callback receives the stored name, not the button text.
            b.setOnClickListener(v -> vyber.vyber(meno));
            b.setOnLongClickListener(v -> {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.POSLEDNI_odobrat, meno))
                        .setPositiveButton(R.string.ODTLACOK_ano, (dialog, which) -> {
                            odober(activity, meno);
                            // After a removal the panel is rebuilt from preferences with the same
                            // arguments.
                            ukaz(activity, panel, aktualneMeno, vyber);
                        })
                        .setNegativeButton(R.string.ODTLACOK_nie, null)
                        .show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * hustota));
            lp.bottomMargin = (int) (8 * hustota);
            panel.addView(b, lp);
        }
    }
}
