/*
 * Fills in the shared title bar of an activity. nastav wires back to onBackPressed and home to
 * finishing with the result DOMOV, which a parent such as KontrolaMenu treats as a request to
 * close itself as well. odhlasenie hides both of those cells and shows a logout cell that runs the
 * given action.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/** Hlavička obrazovky s nadpisom a tlačidlami späť a domov; domov ukončí aktivitu s výsledkom DOMOV. */
final class Lista {

    private Lista() {
    }

    static void nastav(Activity act, int titulok) {
        ((TextView) act.findViewById(R.id.lista_nadpis)).setText(titulok);
        act.findViewById(R.id.lista_bunkaSpat).setOnClickListener(v -> act.onBackPressed());
        act.findViewById(R.id.lista_bunkaDomov).setOnClickListener(v -> {
            // The result must be set before finish, or the parent receives no DOMOV.
            act.setResult(KontrolaMenu.DOMOV);
            act.finish();
        });
    }

    /** Hlavička bez tlačidiel späť a domov, s tlačidlom odhlásenia. */
    static void odhlasenie(Activity act, int titulok, Runnable odhlasit) {
        ((TextView) act.findViewById(R.id.lista_nadpis)).setText(titulok);
        act.findViewById(R.id.lista_bunkaSpat).setVisibility(View.GONE);
        act.findViewById(R.id.lista_bunkaDomov).setVisibility(View.GONE);
        View o = act.findViewById(R.id.lista_bunkaOdhlasit);
        o.setVisibility(View.VISIBLE);
        o.setOnClickListener(v -> odhlasit.run());
    }
}
