/*
 * Keeps a server-issued application key in memory and in private shared preferences, together with
 * its expiry in milliseconds. init restores both from preferences, and hodnota hands the key out
 * only while it is unexpired. vyziadaj fetches a new key on its own thread, identifying the device
 * by name and an ID fragment. It stores the key only if the reply is well formed, and writes every
 * outcome to the log without the key itself.
 */
package sk.beltaro.pipboy;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kľúč aplikácie vydaný serverom, uložený spolu s časom platnosti.
 * Kľúč sa nikde nezobrazuje ani nelogu.
 */
public class KlucAplikacie {

    private static final String PREF = "kluc_aplikacie";

    /**
     * Both fields are volatile because vyziadaj writes them from a background thread while other
     * threads read them through hodnota.
     */
    private static volatile String _kluc;
    private static volatile long _platneDo;

    /** Načíta uložený kľúč. */
    static void init(Context kontext) {
        android.content.SharedPreferences p =
                kontext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        _kluc = p.getString("kluc", null);
        // A missing expiry defaults to 0, so a key without a stored time is never returned.
        _platneDo = p.getLong("platne_do", 0L);
    }

    /** Platný kľúč, alebo null (ešte neprišiel alebo už neplatí). */
    public static String hodnota() {
        // Expiry is strict: at exactly _platneDo the key is already treated as expired.
        return _kluc != null && System.currentTimeMillis() < _platneDo ? _kluc : null;
    }

    /**
     * Vyžiada/obnoví kľúč na pozadí. Chybový stav sa zapisuje do denníka.
     */
    static void vyziadaj(Context kontext) {
        Context ctx = kontext.getApplicationContext();
        new Thread(() -> {
            try {
                // zariadenie = názov zariadenia (najviac 47 znakov), podtržník a najviac 8 znakov android_id
                Map<String, String> p = new HashMap<>();
                // Example: name "Pixel 7" with ANDROID_ID "a1b2c3d4e5f6" becomes
                // "Pixel_7_a1b2c3d4". The name is cut to 47 characters only when a suffix follows,
                // so the result is at most 56 characters.
                String zar = Nastavenia.dev(ctx).replace(' ', '_');
                String siet = "";
                try {
                    siet = android.provider.Settings.Secure.getString(
                            ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                } catch (Exception ignored) { }
                String zv = siet == null ? "" : siet.replaceAll("[^A-Za-z0-9]", "");
                if (zv.length() > 8) {
                    zv = zv.substring(0, 8);
                }
                if (!zv.isEmpty()) {
                    if (zar.length() > 47) {
                        zar = zar.substring(0, 47);
                    }
                    zar = zar + "_" + zv;
                }
                p.put("zariadenie", zar);
                String odpoved = sk.beltaro.common.SingletonStore.Singleton(
                        sk.beltaro.core.ICoreConnector.class)
                        .PosliFormular("/ajax_kluc_aplikacie.php", p);
                if (odpoved == null) {
                    Dennik.zapis("kluc", "server kľúč nevydal (bez spojenia alebo starý server)");
                    return;
                }
                JSONObject o = new JSONObject(odpoved);
                String kluc = o.optString("kluc", "");
                // Accepts only stav "ok" with exactly 64 lowercase hex characters. Anything else
                // keeps the previous key.
                if (!"ok".equals(o.optString("stav")) || !kluc.matches("[0-9a-f]{64}")) {
                    Dennik.zapis("kluc", "server kľúč nevydal: " + o.optString("stav"));
                    return;
                }
                // The server sends the expiry in seconds, and it is converted here to the
                // milliseconds hodnota compares against. A missing value gives 0, which is already
                // expired.
                long platneDo = o.optLong("platne_do") * 1000L;
                // apply writes to disk asynchronously, while the in-memory fields below take
                // effect at once.
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putString("kluc", kluc)
                        .putLong("platne_do", platneDo)
                        .apply();
                _kluc = kluc;
                _platneDo = platneDo;
                Dennik.zapis("kluc", "kľúč na odoslanie na pozadí platí do "
                        + new SimpleDateFormat("d. M. HH:mm", Locale.ROOT).format(new Date(platneDo)));
            } catch (Exception e) {
                // Only the exception class name is logged, so no response text reaches the log.
                Dennik.zapis("kluc", "kľúč: " + e.getClass().getSimpleName());
            }
        }, "KlucAplikacie").start();
    }
}
