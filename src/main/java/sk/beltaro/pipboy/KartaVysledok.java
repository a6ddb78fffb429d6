/*
 * Builds a full-screen result card from code and lays it over the activity's content view. When a
 * card JSON is given, the card shows its balance, with the unit depending on whether it is paid
 * in EUR, and its state. A shared one-element flag lets the background tap, the optional detail
 * button and the delayed timer each close the card. Only the first of them removes it. poUplynuti
 * runs only when the timer fires first and the activity is not finishing.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Karta s výsledkom prekrytá cez celú obrazovku. Zmizne klepnutím kdekoľvek alebo po uplynutí
 * zadaného času; vtedy sa zavolá poUplynuti.
 */
final class KartaVysledok {

    /**
     * Text colour of the detail button, drawn on a white button background.
     */
    private static final int VINOVA = 0xFF69133E;

    private KartaVysledok() {
    }

    /** detailAkcia = null znamená žiadne tlačidlo. */
    static void ukaz(Activity host, JSONObject karta, Runnable detailAkcia, Runnable poUplynuti,
            long trvanie) {
        // With no content root nothing is shown, and neither poUplynuti nor the timer is ever
        // scheduled.
        ViewGroup koren = host.findViewById(android.R.id.content);
        if (koren == null) {
            return;
        }
        FrameLayout prekryv = new FrameLayout(host);
        prekryv.setBackgroundResource(R.drawable.tw_pozadie);
        // A clickable overlay takes every touch, so taps never reach the views underneath while
        // the card is up.
        prekryv.setClickable(true);

        float density = host.getResources().getDisplayMetrics().density;
        LinearLayout stlpec = new LinearLayout(host);
        stlpec.setOrientation(LinearLayout.VERTICAL);
        stlpec.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels, for example 48 px at density 2.0. The same value is reused as
        // the top gap above the balance and reason lines.
        int okraj = (int) (24 * density);
        stlpec.setPadding(okraj, 0, okraj, 0);

        stlpec.addView(text(host, host.getString(R.string.KARTA_nadpis), 40, true));
        stlpec.addView(text(host, host.getString(R.string.KARTA_nie), 24, false));
        if (karta != null) {
            // Only the exact unit "EUR" gives " €". Any other value, including a missing one,
            // falls back to the points label.
            boolean platbove = "EUR".equals(karta.optString("jednotka"));
            String jednotka = platbove ? " €" : (" " + host.getString(R.string.DK_body));
            // Falls back to the raw "stav" code when there is no readable "stav_text".
            String stavText = karta.optString("stav_text", karta.optString("stav"));
            // aktívna karta, ktorá už neplatí, sa ukáže ako po platnosti
            if (!karta.optBoolean("plati") && "aktivna".equals(karta.optString("stav"))) {
                stavText = host.getString(R.string.DK_po_platnosti);
            }
            // The decimal point becomes a comma, so "12.50" with EUR is shown as "12,50 €". A
            // missing balance leaves just the label and unit.
            TextView zostatok = text(host, host.getString(R.string.DK_zostatok) + ": "
                    + karta.optString("zostatok").replace('.', ',') + jednotka, 26, true);
            zostatok.setPadding(0, okraj, 0, 0);
            stlpec.addView(zostatok);
            stlpec.addView(text(host, stavText, 22, false));
        } else if (!DK.poslednyStav.isEmpty()) {
            // bez údajov o karte sa ukáže dôvod posledného stavu
            TextView dovod = text(host, DK.dovod(host), 20, false);
            dovod.setPadding(0, okraj, 0, 0);
            stlpec.addView(dovod);
        }

        // A one-element array, because the lambdas need a final reference whose content can
        // change. It keeps removeView to a single call and tells the timer the card is already
        // gone.
        final boolean[] zatvorene = {false};
        final Runnable zatvor = () -> {
            if (!zatvorene[0]) {
                zatvorene[0] = true;
                koren.removeView(prekryv);
            }
        };
        if (detailAkcia != null) {
            TextView detail = text(host, host.getString(R.string.KARTA_detail), 18, true);
            detail.setTextColor(VINOVA);
            detail.setBackgroundResource(R.drawable.bg_btn_biele);
            int bok = (int) (28 * density);
            int vyska = (int) (14 * density);
            detail.setPadding(bok, vyska, bok, vyska);
            // Closes the card before running the action, so anything the action opens is not
            // hidden under the overlay.
            detail.setOnClickListener((View v) -> {
                zatvor.run();
                detailAkcia.run();
            });
            LinearLayout.LayoutParams drz =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            drz.topMargin = (int) (32 * density);
            stlpec.addView(detail, drz);
        }

        // klepnutie kdekoľvek na ploche kartu zavrie
        prekryv.setOnClickListener((View v) -> zatvor.run());
        prekryv.addView(stlpec, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        koren.addView(prekryv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs after trvanie milliseconds. If a tap closed the card earlier, or the activity is
        // finishing, the callback does nothing and poUplynuti is skipped.
        prekryv.postDelayed(() -> {
            if (!zatvorene[0] && !host.isFinishing()) {
                zatvor.run();
                if (poUplynuti != null) {
                    poUplynuti.run();
                }
            }
        }, trvanie);
    }

    /**
     * Sizes are in sp, the default unit of setTextSize(float). All lines are white and centred,
     * and only the tucne lines are bold.
     */
    private static TextView text(Activity host, String s, int velkost, boolean tucne) {
        TextView t = new TextView(host);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(velkost);
        t.setGravity(Gravity.CENTER);
        if (tucne) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // text na celú šírku, aby sa dal zalomiť a vycentrovať
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }
}
