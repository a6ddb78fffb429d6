/*
 * Release notes. Each note is a string CONOVE_vNNN for version code NNN (2.0.1 = 201). The version
 * code last seen is kept in private SharedPreferences: poAktualizacii, called by Domov on every
 * resume, shows the notes of the versions newer than the stored one once after an update and then
 * stores the installed code; on a first install there is nothing to compare with, so it only stores
 * it. vsetko shows all notes, newest first (About's button).
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/** Čo je nové v jednotlivých verziách. */
final class CoNove {

    private static final String PREF = "co_nove";
    private static final String KLUC = "verzia";

    // kód verzie a jej poznámky, najnovšia prvá
    private static final int[][] POZNAMKY = {
            {205, R.string.CONOVE_v205},
            {204, R.string.CONOVE_v204},
            {202, R.string.CONOVE_v202},
            {201, R.string.CONOVE_v201},
    };

    private CoNove() {
    }

    static void poAktualizacii(Activity a) {
        SharedPreferences p = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int teraz = Aktualizacia.nainstalovana(a);
        int ulozena = p.getInt(KLUC, 0);
        if (ulozena == teraz) {
            return;
        }
        p.edit().putInt(KLUC, teraz).apply();
        // prvá inštalácia: nie je s čím porovnať
        if (ulozena == 0) {
            return;
        }
        ukaz(a, ulozena, teraz);
    }

    static void vsetko(Activity a) {
        ukaz(a, 0, Integer.MAX_VALUE);
    }

    /** Ukáže poznámky verzií od (vylučne) do (vrátane). */
    private static void ukaz(Activity a, int od, int po) {
        StringBuilder sb = new StringBuilder();
        for (int[] v : POZNAMKY) {
            if (v[0] <= od || v[0] > po) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(a.getString(R.string.CONOVE_verzia, v[0] / 100 + "." + v[0] / 10 % 10 + "." + v[0] % 10))
                    .append('\n').append(a.getString(v[1]));
        }
        // napr. návrat na staršiu verziu: niet čo ukázať
        if (sb.length() == 0) {
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle(R.string.CONOVE_nadpis)
                .setMessage(sb)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
