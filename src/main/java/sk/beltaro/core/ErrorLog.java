/*
 * Collects error and crash events as small JSON records in a static in-memory queue. It rewrites
 * that queue to a JSON file in the app's files directory after every change and sends it to the
 * server in batches. init must run first: it stores the application context, reloads the saved
 * queue and installs a process-wide crash handler. Until then, log and maybeFlush return without
 * doing anything. log appends records under the class lock, and maybeFlush copies up to 20 of them
 * under the same lock, sends them on a background thread and removes them only when the send
 * reports success.
 */
package sk.beltaro.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.pipboy.Nastavenia;

/**
 * Jednoduchy "telefon domov" pre chyby aplikacie.
 *
 * Zaznamy sa zbieraju do suboru (vydrzia aj restart aplikacie) a po davkach sa
 * odosielaju na server cez CoreConnector. Chranene je to proti spamu pri slucke
 * (limit za minutu) a proti prerasteniu fronty (maximalna velkost).
 */
public final class ErrorLog {
    private static final String TAG = "sk.beltaro.pipboy";

    // maximalny pocet zaznamov vo fronte
    private static final int MAX_QUEUE = 50;
    // maximalny pocet zaznamov za minutu (okrem "crash")
    private static final int MAX_PER_MINUTE = 30;
    private static final String FILE_NAME = "errorlog_queue.json";
    /**
     * Oldest entries come first. Every access, including removal by the flush thread, happens
     * while holding the ErrorLog class lock.
     */
    private static final List<JSONObject> _queue = new ArrayList<JSONObject>();

    private static Context _ctx;
    /**
     * True while a batch is being sent, so a second maybeFlush call cannot start an overlapping
     * send of the same entries.
     */
    private static boolean _flushing = false;
    private static long _lastFlush = 0;
    /**
     * Start time of the current rate-limit window and the number of non-crash records accepted in
     * it; see log.
     */
    private static long _minuteStart = 0;
    private static int _inMinute = 0;
    /**
     * Keeps the crash handler from being installed a second time when init is called again.
     */
    private static boolean _crashHandlerSet = false;

    public static final long SLOW_MS = 4000;
    // minimalny odstup medzi dvoma odoslaniami
    private static final long MIN_FLUSH_GAP_MS = 30000;

    private ErrorLog() { }

    public static synchronized void init(Context context) {
        try {
            if (_ctx == null) {
                // The application context is stored in the static field rather than the caller's
                // context. load runs only on this first call, so later init calls do not add the
                // saved entries to the queue again.
                _ctx = context.getApplicationContext();
                load();
            }
            if (!_crashHandlerSet) {
                _crashHandlerSet = true;
                // The previous default handler is captured so a crash still reaches it after being
                // logged; when there is none, the process is killed.
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        // Crash records bypass the per-minute limit and carry only the
                        // description. Any failure while logging is swallowed, so control always
                        // reaches the previous handler.
                        try { log("crash", "", 0, 0, "", describe(e)); }
                        catch (Throwable ignored) { }
                        if (previous != null) previous.uncaughtException(t, e);
                        else android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        } catch (Throwable e) {
            Log.e(TAG, "ErrorLog.init zlyhal", e);
        }
    }

    /**
     * Bodovy incident.
     * Nikdy to neshodi aplikaciu.
     */
    public static synchronized void log(String event, String endpoint, int status, long ms, String token, String message) {
        try {
            if (_ctx == null) return;
            long now = System.currentTimeMillis();
            // This is a fixed window, not a sliding one: the count resets once more than 60
            // seconds have passed since the window began. Example: with 30 records already
            // accepted 20 s into the window, the 31st non-crash record is dropped, and counting
            // restarts with the first record more than 60 s after the window start.
            if (now - _minuteStart > 60000) { _minuteStart = now; _inMinute = 0; }
            // Because of the && short-circuit, crash events neither check nor increment the
            // counter.
            if (!"crash".equals(event) && ++_inMinute > MAX_PER_MINUTE) return;

            // pri "slow" sa token neposiela
            if ("slow".equals(event)) token = null;

            JSONObject obj = new JSONObject();
            // The record id is the timestamp in base 36 followed by a random number below 1679616,
            // also in base 36, which gives at most four digits with no padding.
            obj.put("id", Long.toString(now, 36) + Integer.toString((int)(Math.random() * 1679616), 36));
            obj.put("app", appName());
            obj.put("ver", version());
            obj.put("dev", Nastavenia.dev(_ctx));
            obj.put("ev", event);
            obj.put("net", netType());
            // Client time as decimal milliseconds since the epoch, stored as a string.
            obj.put("cl", Long.toString(now));

            // nuly a prazdne stringy radsej vobec nepatrim
            if (endpoint != null && endpoint.length() > 0) obj.put("ep", endpoint);
            // Optional fields are left out when null, empty or zero, so a real status or duration
            // of 0 is not sent either.
            if (status != 0) obj.put("st", status);
            if (ms != 0) obj.put("ms", ms);
            if (token != null && token.length() > 0) obj.put("tk", token);
            // Messages are cut to their first 190 characters.
            if (message != null && message.length() > 0)
                obj.put("msg", message.length() > 190 ? message.substring(0, 190) : message);

            // Appending and then trimming from the front keeps the newest MAX_QUEUE entries: the
            // 51st record pushes out the oldest. The whole queue is written back to the file on
            // every record.
            _queue.add(obj);
            while (_queue.size() > MAX_QUEUE) _queue.remove(0);
            save();
        } catch (Throwable e) {
            // Every failure inside log is only written to logcat, so calling log never throws.
            Log.e(TAG, "ErrorLog.log zlyhal", e);
        }
    }

    /**
     * Ak je co poslat a uplynul minimalny odstup, posle davku (najviac 20 zaznamov)
     * na samostatnom threade.
     */
    public static void maybeFlush(final CoreConnector connector) {
        // The batch is taken and the flags are set inside the lock, but the network send happens
        // outside it, so log calls are not blocked while the request runs.
        final List<JSONObject> batch;
        synchronized (ErrorLog.class) {
            long now = System.currentTimeMillis();
            if (_ctx == null || _flushing || _queue.isEmpty()) return;
            // _lastFlush is updated before sending, so a failed send also waits the full 30
            // seconds before the next attempt.
            if (now - _lastFlush < MIN_FLUSH_GAP_MS) return;
            _flushing = true;
            _lastFlush = now;
            // A copy of the first 20 entries, so log calls that add to or trim the queue meanwhile
            // do not change what this send carries.
            batch = new ArrayList<JSONObject>(_queue.subList(0, Math.min(20, _queue.size())));
        }

        try {
            new Thread(new Runnable() {
                public void run() {
                    boolean ok = false;
                    try {
                        JSONArray arr = new JSONArray();
                        for (JSONObject o : batch) arr.put(o);
                        // ok stays false when SendLog throws, so the batch stays queued for a
                        // later flush.
                        ok = connector.SendLog(arr.toString());
                    } catch (Throwable e) {
                        Log.e(TAG, "ErrorLog flush zlyhal", e);
                    }
                    synchronized (ErrorLog.class) {
                        if (ok) {
                            // Only the sent entries are removed, and records logged during the
                            // send stay queued. _flushing is cleared on both success and failure.
                            _queue.removeAll(batch);
                            save();
                        }
                        _flushing = false;
                    }
                }
            }, "ErrorLogFlush").start();
        } catch (Throwable e) {
            // If the thread cannot be started, the flag is reset so a later call can try again
            // after the gap.
            synchronized (ErrorLog.class) { _flushing = false; }
        }
    }

    // --- vnutornosti ---

    // Do logu ide trieda, metoda a cislo riadku prveho ramca z sk.beltaro.*
    // (z korenovej priciny, najviac 10 urovni hlboko).
    private static String describe(Throwable e) {
        try {
            Throwable root = e;
            int guard = 0;
            // Follows getCause toward the root, stopping at a cause that refers to itself and
            // after at most 10 steps, so cyclic chains cannot loop forever.
            while (root.getCause() != null && root.getCause() != root && guard++ < 10) {
                root = root.getCause();
            }
            StackTraceElement[] trace = root.getStackTrace();
            String where = "";
            if (trace != null) {
                for (int i = 0; i < trace.length; i++) {
                    // Takes the first frame from the app's own packages and skips any framework or
                    // library frames above it.
                    if (trace[i].getClassName().startsWith("sk.beltaro")) {
                        where = " @" + trace[i].getClassName().replace("sk.beltaro.", "")
                            + "." + trace[i].getMethodName() + ":" + trace[i].getLineNumber();
                        break;
                    }
                }
            }
            String s = (where.length() > 0 ? where.substring(1) + " " : "")
                + root.getClass().getSimpleName() + ": " + root.getMessage();
            // Line breaks and tabs become spaces so the description stays on one line; it is then
            // capped at 190 characters, the same as log messages.
            s = s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
            return s.length() > 190 ? s.substring(0, 190) : s;
        } catch (Throwable x) {
            // Returns the literal text "crash" if building the description fails.
            return "crash";
        }
    }

    private static String appName() {
        String pkg = _ctx.getPackageName();
        // Builds whose package name ends in ".test" are reported under a separate app name.
        return pkg != null && pkg.endsWith(".test") ? "pipboy-test" : "pipboy";
    }

    private static String version() {
        try {
            PackageInfo info = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
            // "?" is returned both for a missing versionName and for a failed package lookup.
            return info.versionName != null ? info.versionName : "?";
        } catch (Throwable e) {
            return "?";
        }
    }

    // "-off" na konci znamena, ze siet existuje, ale nie je pripojena
    private static String netType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // "none" means there is no active network, while the catch returns an empty string, so
            // the two cases stay distinguishable.
            if (info == null) return "none";
            return info.getTypeName() + (info.isConnected() ? "" : "-off");
        } catch (Throwable e) {
            return "";
        }
    }

    private static void load() {
        try {
            File file = new File(_ctx.getFilesDir(), FILE_NAME);
            if (!file.exists()) return;
            FileInputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the file length and filled in a loop because one read
                // call may return fewer bytes. If the file turns out shorter, the loop ends at EOF
                // and only the bytes read are parsed.
                byte[] buffer = new byte[(int)file.length()];
                int len = 0;
                while (len < buffer.length) {
                    int read = in.read(buffer, len, buffer.length - len);
                    if (read < 0) break;
                    len += read;
                }
                // Only the last MAX_QUEUE objects are kept. A corrupt file is logged and skipped,
                // but objects added before a failing entry stay in the queue.
                JSONArray arr = new JSONArray(new String(buffer, 0, len, "UTF-8"));
                // nacita najviac poslednych MAX_QUEUE zaznamov
                for (int i = Math.max(0, arr.length() - MAX_QUEUE); i < arr.length(); i++)
                    _queue.add(arr.getJSONObject(i));
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "ErrorLog.load zlyhal", e);
        }
    }

    private static void save() {
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject o : _queue) arr.put(o);
            // The file is overwritten with the full queue each time, in UTF-8 to match load. Every
            // caller holds the class lock, so writes never interleave.
            FileOutputStream out = new FileOutputStream(new File(_ctx.getFilesDir(), FILE_NAME));
            try {
                out.write(arr.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "ErrorLog.save zlyhal", e);
        } catch (Throwable e) {
            Log.e(TAG, "ErrorLog.save zlyhal", e);
        }
    }
}
