/*
 * Update check on the home screen. skontroluj asks GET /aplikacia/verzia.php for the newest version
 * on a background thread; when its verzia_kod is above the installed versionCode, a dialog offers
 * to update now or later, and "update" opens the download address (adresa) with ACTION_VIEW.
 * Domov calls this on every resume, so each newer version is offered once per process: "later"
 * keeps quiet until the app starts again or a still newer version appears.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/** Kontrola novej verzie aplikácie. */
final class Aktualizacia {

    /** Verzia, ktorú sme už v tomto procese ponúkli. */
    private static int ponuknuta;

    private Aktualizacia() {
    }

    static void skontroluj(Activity a) {
        new Thread(() -> {
            String odpoved = SingletonStore.Singleton(ICoreConnector.class).NacitajText("/aplikacia/verzia.php");
            final JSONObject data;
            try {
                data = new JSONObject(odpoved);
            } catch (Exception e) {
                // bez odpovede sa nič neponúka
                return;
            }
            final int kod = data.optInt("verzia_kod");
            if (!"ok".equals(data.optString("stav")) || kod <= nainstalovana(a)) {
                return;
            }
            a.runOnUiThread(() -> ponukni(a, kod, data.optString("verzia"), data.optString("adresa")));
        }, "Aktualizacia").start();
    }

    private static void ponukni(Activity a, int kod, String verzia, String adresa) {
        // Checked and set on the UI thread, so two resumes close together give one dialog.
        if (kod == ponuknuta || a.isFinishing()) {
            return;
        }
        ponuknuta = kod;
        new AlertDialog.Builder(a)
                .setTitle(R.string.AKT_nadpis)
                .setMessage(a.getString(R.string.AKT_text, verzia))
                .setPositiveButton(R.string.AKT_aktualizovat, (d, w) -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adresa)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(a, R.string.AKT_chyba, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.AKT_neskor, null)
                .show();
    }

    static int nainstalovana(Activity a) {
        try {
            return (int) a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }
}
