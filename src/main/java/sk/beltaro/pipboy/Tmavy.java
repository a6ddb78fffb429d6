/*
 * Applies a dark mode to a result screen when Nastavenia.tmavy is true: the window brightness is
 * fixed low, the root background is coloured by the state string, and two result texts are
 * enlarged. With dark mode off it only hands brightness back to the system.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

class Tmavy {

    /**
     * A fraction of full brightness on the 0 to 1 scale.
     */
    private static final float JAS = 0.12f;
    private static final float VACSI_TEXT = 1.3f;

    // v tmavom rezime stlmi jas okna, zafarbi pozadie podla vysledku a zvacsi texty
    static void prefarbi(Activity a, View root, View vysledok, String stav) {
        boolean tmavy = Nastavenia.tmavy(a);

        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE returns control to the system brightness setting.
        float potrebne = tmavy ? JAS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // okno sa prepisuje len pri zmene jasu
        if (lp.screenBrightness != potrebne) {
            lp.screenBrightness = potrebne;
            a.getWindow().setAttributes(lp);
        }

        if (!tmavy) return;

        // "Err" gives dark red, "POZOR" orange, "Ok" green, and any other value, null included,
        // near black.
        root.setBackgroundColor("Err".equals(stav) ? 0xFF5A0F0F
                : "POZOR".equals(stav) ? 0xFF6B3500
                : "Ok".equals(stav) ? 0xFF0F4A14
                : 0xFF141014);
        zvacsi(vysledok, R.id.TICKET_twInfo);
        zvacsi(vysledok, R.id.TICKET_twShowName);
    }

    private static void zvacsi(View vysledok, int id) {
        // A missing view, or one that is not a TextView, is skipped.
        View v = vysledok.findViewById(id);
        if (v instanceof TextView) {
            TextView tw = (TextView) v;
            // Scales the current pixel size, e.g. 40 px becomes 52 px, so each call enlarges it
            // again.
            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw.getTextSize() * VACSI_TEXT);
        }
    }

    private Tmavy() { }
}
