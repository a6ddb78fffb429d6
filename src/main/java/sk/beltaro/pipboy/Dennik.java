/*
 * Keeps an on-device text diary of app events, capped in size, and a ten-minute running summary of
 * scans, server calls and anomalies. Each entry becomes one tab-separated line that goes to logcat
 * and is appended to a private file by a single background writer, so lines land in the order they
 * were queued. The scan, server and anomaly counters are shared static state guarded by the class
 * lock, and every write checks whether a summary is due, sends it to ErrorLog and resets the
 * counters. Nothing reaches the file until init or the Context overload of zapis has supplied a
 * Context.
 */
package sk.beltaro.pipboy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sk.beltaro.core.ErrorLog;

public final class Dennik {

    private static final String SUBOR = "dennik.txt";
    /**
     * The file is trimmed once it grows past 400 KiB, and only the newest 250 KiB are kept, so
     * trimming does not happen on every write.
     */
    private static final int MAX_BAJTOV = 400 * 1024;
    private static final int PONECHAT_BAJTOV = 250 * 1024;
    /**
     * 10 × 60 000 = 600 000 ms between summaries.
     */
    private static final long SUHRN_MS = 10L * 60_000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Context _ctx;
    /**
     * A single thread runs the queued appends one after another, so lines never interleave and
     * keep their submission order.
     */
    private static final ExecutorService _zapisovac = Executors.newSingleThreadExecutor();

    /**
     * Set when the class loads, so the first summary comes no sooner than ten minutes after that.
     */
    private static long _poslednySuhrn = System.currentTimeMillis();
    private static int _skenyOk, _skenyZle, _skenyPozor;
    private static int _volania, _sietChyby;
    private static long _sucetMs, _maxMs;
    private static int _anomalie;

    private Dennik() {}

    public static void init(Context ctx) {
        // Holds the application context so a short-lived Activity is not kept alive by this static
        // field.
        _ctx = ctx.getApplicationContext();
        zapis("start", "verzia " + verzia() + ", Android " + Build.VERSION.RELEASE
                + ", " + Nastavenia.oznacenie(_ctx));
    }

    public static void zapis(Context ctx, String udalost, String sprava) {
        // Only fills in a missing Context and never replaces one that is already set.
        if (_ctx == null && ctx != null) _ctx = ctx.getApplicationContext();
        zapis(udalost, sprava);
    }

    public static void zapis(String udalost, String sprava) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not safe to share
            // across threads.
            String cas = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.US).format(new Date());
            // Line breaks and tabs in the message become spaces, so each entry stays one line with
            // exactly three tab-separated fields; a null message is written as empty.
            String riadok = cas + "\t" + udalost + "\t"
                    + (sprava == null ? "" : sprava.replace('\n', ' ').replace('\r', ' ').replace('\t', ' '))
                    + "\n";
            Log.i("Beltaro", udalost + ": " + sprava);
            Context ctx = _ctx;
            // With no Context the entry reaches only logcat, and the summary check is skipped as
            // well.
            if (ctx == null) return;
            _zapisovac.execute(() -> pripis(ctx, riadok));
            moznoSuhrn();
        } catch (Throwable e) {
            Log.e("Beltaro", "Dennik.zapis zlyhal", e);
        }
    }

    public static void sken(String kod, String stav, long ms, String zdroj, String verzia) {
        synchronized (Dennik.class) {
            // Any state other than PLATNA or NEPLATNA, including null, is counted in the pozor
            // bucket.
            if ("PLATNA".equals(stav)) _skenyOk++;
            else if ("NEPLATNA".equals(stav)) _skenyZle++;
            else _skenyPozor++;
        }
        zapis("sken", kod + " " + stav + " " + ms + " ms, " + zdroj + ", " + verzia);
    }

    public static void server(String endpoint, int http, long ms, String chyba) {
        synchronized (Dennik.class) {
            _volania++;
            _sucetMs += ms;
            if (ms > _maxMs) _maxMs = ms;
            // A call counts as a network error when it carries an error text or an HTTP status of
            // 400 or more. For example, http 503 with a null chyba is counted and logged as "… 503
            // 120 ms".
            if (chyba != null || http >= 400) _sietChyby++;
        }
        zapis("server", endpoint + " " + (http == 0 ? "-" : String.valueOf(http)) + " " + ms + " ms"
                + (chyba == null ? "" : " " + chyba));
    }

    public static void anomalia(String popis) {
        synchronized (Dennik.class) { _anomalie++; }
        zapis("ANOMALIA", popis);
        // Also reported through ErrorLog; a failure there is ignored so the diary entry still
        // stands.
        try { ErrorLog.log("info", "anomalia", 0, 0L, null, popis); } catch (Throwable ignore) {}
    }

    public static String posledne(int kolko) {
        Context ctx = _ctx;
        if (ctx == null) return "";
        try {
            // Waits for an empty task on the writer thread, so every line queued before this call
            // is already in the file when it is read.
            _zapisovac.submit(() -> { }).get();
            File subor = new File(ctx.getFilesDir(), SUBOR);
            if (!subor.exists()) return "";
            try (RandomAccessFile raf = new RandomAccessFile(subor, "r")) {
                // Reads at most the last kolko bytes. For example, with kolko 1000 and a 5000-byte
                // file, bytes 4000–4999 are read.
                long start = Math.max(0, raf.length() - kolko);
                byte[] data = new byte[(int) (raf.length() - start)];
                raf.seek(start);
                raf.readFully(data);
                String text = new String(data, UTF8);
                // When the read starts mid-file, everything up to the first newline is dropped, so
                // a cut line or a split UTF-8 character is never returned.
                int prvy = start > 0 ? text.indexOf('\n') : -1;
                return prvy < 0 ? text : text.substring(prvy + 1);
            }
        } catch (Throwable e) {
            // Any failure, including a negative kolko that makes the array size negative, yields
            // an empty string.
            return "";
        }
    }

    // Pri páde sa zapisuje priamo, nie cez vlákno zapisovača.
    static void padSynchronne(Throwable t) {
        try {
            Context ctx = _ctx;
            if (ctx == null) return;
            StringWriter vysledok = new StringWriter();
            t.printStackTrace(new PrintWriter(vysledok));
            String text = vysledok.toString();
            // Caps the stack trace at 3000 characters so one crash cannot fill the file.
            if (text.length() > 3000) text = text.substring(0, 3000);
            String cas = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.US).format(new Date());
            pripis(ctx, cas + "\tPAD\t"
                    + text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ') + "\n");
        } catch (Throwable ignore) {}
    }

    private static void pripis(Context ctx, String riadok) {
        try {
            File subor = new File(ctx.getFilesDir(), SUBOR);
            try (FileOutputStream fs = new FileOutputStream(subor, true)) {
                fs.write(riadok.getBytes(UTF8));
            }
            // The size is checked after each append, so the file may go just past 400 KiB before
            // it is cut back.
            if (subor.length() > MAX_BAJTOV) skrat(subor);
        } catch (Throwable e) {
            Log.e("Beltaro", "Dennik: zápis do súboru zlyhal", e);
        }
    }

    private static void skrat(File subor) throws Exception {
        byte[] koniec;
        try (RandomAccessFile raf = new RandomAccessFile(subor, "r")) {
            // Only called once the length is over MAX_BAJTOV, so start is positive. For example,
            // at 410 KiB the read starts at 160 KiB.
            long start = raf.length() - PONECHAT_BAJTOV;
            koniec = new byte[PONECHAT_BAJTOV];
            raf.seek(start);
            raf.readFully(koniec);
        }
        int i = 0;
        while (i < koniec.length && koniec[i] != '\n') i++;
        try (FileOutputStream fs = new FileOutputStream(subor, false)) {
            fs.write(koniec, Math.min(i + 1, koniec.length), koniec.length - Math.min(i + 1, koniec.length));
        }
    }

    private static void moznoSuhrn() {
        String suhrn;
        synchronized (Dennik.class) {
            long teraz = System.currentTimeMillis();
            // The timestamp moves on even when there is nothing to report, so idle periods start a
            // new ten-minute window.
            if (teraz - _poslednySuhrn < SUHRN_MS) return;
            _poslednySuhrn = teraz;
            // Anomalies alone do not produce a summary; at least one server call or scan is
            // needed.
            if (_volania == 0 && (_skenyOk + _skenyZle + _skenyPozor) == 0) return;
            suhrn = "suhrn10min skeny ok" + _skenyOk + " zle" + _skenyZle
                    + " pozor" + _skenyPozor
                    + " volania" + _volania + " chyby" + _sietChyby
                    + " avg" + (_volania == 0 ? 0L : _sucetMs / _volania) + "ms"
                    + " max" + _maxMs + "ms"
                    + (_anomalie > 0 ? " anomalie" + _anomalie : "");
            _anomalie = _volania = _sietChyby = _skenyOk = _skenyZle = _skenyPozor = 0;
            _sucetMs = _maxMs = 0;
        }
        // Sent outside the lock so ErrorLog cannot block other threads that update the counters.
        try { ErrorLog.log("info", "suhrn", 0, 0L, null, suhrn); } catch (Throwable ignore) {}
    }

    static String verzia() {
        try {
            return _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            // Also covers the case where _ctx is still null.
            return "?";
        }
    }

    /**
     * Returns three display lines: the version with the package name, the Android release with its
     * API level, and the Nastavenia label.
     */
    static List<String> zariadenie() {
        List<String> riadky = new ArrayList<>();
        Context ctx = _ctx;
        riadky.add("verzia " + verzia() + " (" + (ctx == null ? "?" : ctx.getPackageName()) + ")");
        riadky.add("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        riadky.add(Nastavenia.oznacenie(_ctx));
        return riadky;
    }
}
