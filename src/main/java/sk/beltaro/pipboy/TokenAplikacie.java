/*
 * Keeps this device's registration and login tokens in volatile static fields mirrored in a
 * private preference file. init loads that file and must run first, because before it every field
 * reads as absent. registruj swaps a 24-digit code for a device id and secret, wipes the file and
 * reloads it. poPrihlaseni and obnovAkTreba send the id and secret to the server, and uloz stores
 * the returned access and refresh tokens with local expiry times. hlavicka hands out the access
 * token only until a minute before it expires, and odhlas drops the tokens but keeps the
 * registration.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Registrácia aplikácie a prihlasovacie tokeny.
 *
 * <p>Po zadaní registračného kódu aplikácia zaregistruje zariadenie a dostane tajomstvo.
 * Každé prihlásenie alebo obnovenie vydá prístupový token s krátkou platnosťou a obnovovací
 * token s dlhšou platnosťou.</p>
 */
public class TokenAplikacie {
    /** Formát registračného kódu: 24 číslic. */
    private static final String KOD_REGEX = "[0-9]{24}";
    private static final String PREF = "token_aplikacie";
    /**
     * Access token lifetime of one hour (3 600 000 ms), counted from the local clock at the moment
     * uloz stores the reply.
     */
    private static final long PRISTUP_MS = 60L * 60L * 1000L;
    /**
     * Refresh token lifetime of seven days, 604 800 000 ms, counted from the same moment as the
     * access expiry.
     */
    private static final long OBNOVA_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Safety margin: with _pristupDo = now + 3 600 000, hlavicka stops returning the token after
     * 59 minutes, so a refresh happens before the server would reject it.
     */
    private static final long REZERVA_MS = 60L * 1000L;
    /**
     * These fields are written by background threads and read on others; volatile makes each
     * single write visible, but related pairs are written one after another.
     */
    private static volatile int _zariadenie;
    private static volatile String _tajomstvo;
    private static volatile String _pristup;
    private static volatile long _pristupDo;
    private static volatile String _obnova;
    private static volatile long _obnovaDo;
    /**
     * Missing keys come back as 0 or null, which registrovane and hlavicka treat as absent;
     * registruj calls this again to reload the freshly cleared file.
     */
    static void init(Context appCtx) {
        SharedPreferences prefs = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        _zariadenie = prefs.getInt("zariadenie_id", 0);
        _tajomstvo = prefs.getString("tajomstvo", null);
        _pristup = prefs.getString("pristup", null); _pristupDo = prefs.getLong("pristup_do", 0);
        _obnova = prefs.getString("obnova", null); _obnovaDo = prefs.getLong("obnova_do", 0);
    }
    /**
     * Both parts are required; an id without a secret, or a secret without an id, counts as
     * unregistered.
     */
    static boolean registrovane() { return _zariadenie > 0 && _tajomstvo != null; }
    static int cisloZariadenia() { return _zariadenie; }
    /** Aktuálny prístupový token, alebo null, ak chýba alebo čoskoro vyprší. */
    public static String hlavicka() {
        // Example: at now = _pristupDo - 30 000 the test now < _pristupDo - 60 000 fails, so null
        // is returned and callers go through obnovAkTreba.
        return (_pristup != null && System.currentTimeMillis() < _pristupDo - REZERVA_MS)
                ? _pristup : null;
    }
    /**
     * matches needs the whole string to fit, so 23 or 25 digits, or digits with spaces, are
     * rejected; null gives false.
     */
    static boolean jeKodRegistracie(String kod) { return kod != null && kod.matches(KOD_REGEX); }
    /** Výsledok registrácie. */
    interface Hotovo { void vysledok(boolean uspesne, String sprava); }
    /** Vymení registračný kód za identitu zariadenia. */
    static void registruj(Activity act, final String kod, final Hotovo hotovo) {
        final Context appCtx = act.getApplicationContext();
        new Thread(() -> {
            boolean ok = false; String sprava;
            try {
                Map<String, String> p = new HashMap<>();
                p.put("kod", kod); p.put("nazov", Nastavenia.nazov(appCtx));
                // Sends "terminal" when the upper-cased manufacturer contains a fixed marker,
                // otherwise "mobil"; Locale.ROOT keeps the upper-casing independent of the device
                // language.
                p.put("druh", Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("SUNMI")
                        ? "terminal" : "mobil");
                // trim removes the space left over when the model string is empty.
                p.put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                p.put("verzia", verzia(appCtx));
                JSONObject r = posli("/aplikacia/registruj.php", p);
                // A null or incomplete reply yields 0 and "", which fail the check below and lead
                // to the bad-code message.
                int id = r == null ? 0 : r.optInt("zariadenie_id");
                String secret = r == null ? "" : r.optString("tajomstvo", "");
                // The secret must be exactly 64 lowercase hex characters; anything else leaves the
                // stored identity untouched.
                if (id > 0 && secret.matches("[0-9a-f]{64}")) {
                    // Starú identitu vrátane zostatkových tokenov nahrádzame celú naraz.
                    appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear()
                            .putInt("zariadenie_id", id).putString("tajomstvo", secret).apply();
                    // Reloading from the cleared file also drops the old tokens from memory, so
                    // the new id is never paired with old tokens.
                    init(appCtx); ok = true;
                    sprava = appCtx.getString(R.string.TOKEN_registrovane, id);
                } else sprava = appCtx.getString(R.string.TOKEN_zly_kod);
            } catch (Exception e) { sprava = appCtx.getString(R.string.TOKEN_zly_kod); }
            Dennik.zapis("token", ok ? "zariadenie zaregistrované, id " + _zariadenie
                    : "registrácia neprešla");
            final boolean fOk = ok; final String fs = sprava;
            // The callback always runs on the UI thread, whatever the outcome.
            act.runOnUiThread(() -> hotovo.vysledok(fOk, fs));
        }, "TokenRegistracia").start();
    }
    /** Po prihlásení menom a heslom získa tokeny pre zariadenie. */
    static void poPrihlaseni(Context ctx, final String meno, final String heslo) {
        // Returns without a network call or log entry when the device is unregistered or a
        // credential is null.
        if (!registrovane() || meno == null || heslo == null) return;
        final Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            Map<String, String> p = zariadenie();
            p.put("meno", meno); p.put("heslo", heslo);
            JSONObject r = posli("/aplikacia/prihlasenie.php", p);
            // uloz returns false for a null reply, a stav other than "ok", or malformed tokens;
            // the only trace of failure is the log entry.
            boolean ok = uloz(appCtx, r);
            Dennik.zapis("token", ok ? "prihlásené tokenom, moduly " + moduly(r)
                    : "prihlásenie tokenom neprešlo");
        }, "TokenPrihlasenie").start();
    }
    /** Synchrónne obnovenie; volať mimo hlavného vlákna. */
    static boolean obnovAkTreba(Context ctx) {
        // A token that is still usable means no network call is made.
        if (hlavicka() != null) return true;
        // Fails without contacting the server when there is no refresh token or its local expiry
        // has passed; the user must then log in again through poPrihlaseni.
        if (!registrovane() || _obnova == null || System.currentTimeMillis() >= _obnovaDo) return false;
        Map<String, String> p = zariadenie(); p.put("obnovovaci_token", _obnova);
        // On success both tokens are replaced, so every refresh also rotates the refresh token and
        // restarts its seven days.
        JSONObject r = posli("/aplikacia/obnov.php", p); boolean ok = uloz(ctx.getApplicationContext(), r);
        Dennik.zapis("token", ok ? "prihlásenie obnovené" : "obnova prihlásenia neprešla");
        return ok;
    }
    static void odhlas(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            // The server is told about the logout only while the access token is still usable;
            // local clearing below happens either way.
            if (hlavicka() != null) posli("/aplikacia/odhlas.php", new HashMap<String, String>());
            // Only the token keys are removed; zariadenie_id and tajomstvo stay, so registrovane
            // stays true and a later login needs no new code.
            appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .remove("pristup").remove("pristup_do").remove("obnova").remove("obnova_do").apply();
            _pristup = null; _obnova = null; _pristupDo = 0; _obnovaDo = 0;
            Dennik.zapis("token", "odhlásené");
        }, "TokenOdhlasenie").start();
    }
    private static Map<String, String> zariadenie() {
        Map<String, String> p = new HashMap<>();
        // Returns a new map each time, so callers can add their own fields without affecting other
        // requests.
        p.put("zariadenie_id", String.valueOf(_zariadenie)); p.put("tajomstvo", _tajomstvo); return p;
    }
    /**
     * Any exception, a null body or an unparsable body all become null, which every caller treats
     * as failure.
     */
    private static JSONObject posli(String cesta, Map<String, String> ps) {
        try {
            String telo = SingletonStore.Singleton(ICoreConnector.class).PosliFormular(cesta, ps);
            return telo == null ? null : new JSONObject(telo);
        } catch (Exception e) { return null; }
    }
    /** Uloží tokeny z odpovede, ak sú v platnom tvare. */
    private static boolean uloz(Context ctx, JSONObject r) {
        if (r == null || !"ok".equals(r.optString("stav"))) return false;
        String novyPristup = r.optString("pristupovy_token", ""),
               novaObnova = r.optString("obnovovaci_token", "");
        // If either token fails the 64-hex check, nothing is stored and the previous tokens remain
        // in effect.
        if (!novyPristup.matches("[0-9a-f]{64}") || !novaObnova.matches("[0-9a-f]{64}")) return false;
        // One timestamp serves both expiries, so the refresh token always outlives the access
        // token by exactly six days and 23 hours.
        long now = System.currentTimeMillis(), do1 = now + PRISTUP_MS, do2 = now + OBNOVA_MS;
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("pristup", novyPristup).putLong("pristup_do", do1)
                .putString("obnova", novaObnova).putLong("obnova_do", do2).apply();
        // Memory is updated after the preference edit so later reads see the new tokens without
        // reloading the file.
        _pristup = novyPristup; _pristupDo = do1; _obnova = novaObnova; _obnovaDo = do2;
        return true;
    }
    private static String moduly(JSONObject r) {
        // Used only for the log; "?" when profil or moduly is missing.
        try { return r.getJSONObject("profil").getJSONArray("moduly").toString(); }
        catch (Exception e) { return "?"; }
    }
    private static String verzia(Context ctx) {
        // Returns "" on any exception, so the registration request is still sent.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }
}
