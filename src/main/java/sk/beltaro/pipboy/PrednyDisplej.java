/*
 * Drives a Presentation on the first presentation-category display, showing an intro screen, a
 * colored result screen or black. Everything is static and timed on the main looper. _majitel and
 * _okno hold the activity that owns the current Presentation, _svieti tells whether the screen is
 * lit, and _stavDo marks when a result screen may be replaced. Every entry point that lights the
 * display re-arms ZHASNI for 15 s, and result screens also arm NA_UVOD to return to the intro
 * after 4 s. Only an activity whose simple class name equals KONTROLA keeps the display lit. uvod
 * from any other activity blanks it, and zavri releases it only for its owner.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Predný (zákaznícky) displej cez Presentation. Pri kontrole lístkov
 * ukazuje úvod a výsledok kontroly, po nečinnosti zhasne.
 */
final class PrednyDisplej {

    private static final int CERVENA = -3790808;
    // simple name aktivity, pri ktorej sa displej používa
    private static final String KONTROLA = "Ticket";
    private static final int ORANZOVA = -1683200;
    /**
     * A result screen stays for 4 s and the idle timeout is 15 s; both run on H.
     */
    private static final long STAV_MS = 4000L;
    private static final int VINOVA = -9891010;
    private static final int VINOVA_SVETLA = -7594666;
    private static final int ZELENA = -13730510;
    private static final long ZHASNI_MS = 15000L;

    /**
     * Owner of _okno. ukaz builds a new Presentation when a different activity asks.
     */
    private static Activity _majitel;
    private static Presentation _okno;
    /**
     * Wall-clock deadline of the current result screen; 0 means none. prebud and uvod leave a
     * result on screen until this time passes.
     */
    private static long _stavDo;
    private static boolean _svieti;

    /**
     * A main-looper handler, so the delayed runnables touch views on the UI thread whoever posted
     * them.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    // po zobrazení stavu sa vráti na úvodnú obrazovku
    private static final Runnable NA_UVOD = () -> {
        // Clears the deadline first. It returns to the intro only while the display is lit, so it
        // does not redraw over the black screen set by ZHASNI.
        PrednyDisplej._stavDo = 0L;
        Activity activity = PrednyDisplej._majitel;
        if (activity != null && PrednyDisplej._svieti) {
            ukaz(activity, null, null, 0);
        }
    };

    // po nečinnosti displej zčernie
    private static final Runnable ZHASNI = () -> {
        // Also cancels a pending NA_UVOD, which would otherwise draw the intro over the black
        // screen.
        PrednyDisplej._svieti = false;
        PrednyDisplej._stavDo = 0L;
        PrednyDisplej.H.removeCallbacks(PrednyDisplej.NA_UVOD);
        Activity activity = PrednyDisplej._majitel;
        if (activity != null) {
            ukaz(activity, "", null, 0);
        }
    };

    private PrednyDisplej() {
    }

    private static boolean jeKontrola(Activity activity) {
        // Matches by simple class name only, so a class with that name in any package qualifies.
        return activity != null && KONTROLA.equals(activity.getClass().getSimpleName());
    }

    /** Rozsvieti displej a znovu spustí odpočet zhasnutia. */
    private static void prebud(Activity activity) {
        // The intro is drawn only on the change from dark to lit, and only when no result is still
        // within its time. Touches during a result screen just extend the idle timer.
        boolean svietil = _svieti;
        _svieti = true;
        H.removeCallbacks(ZHASNI);
        H.postDelayed(ZHASNI, ZHASNI_MS);
        if (!svietil && System.currentTimeMillis() >= _stavDo) {
            ukaz(activity, null, null, 0);
        }
    }

    static void dotyk(Activity activity) {
        if (jeKontrola(activity)) {
            prebud(activity);
        }
    }

    /** Obalí Window.Callback aktivity, aby každý dotyk či kláves prebudil displej. */
    private static void sleduj(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // A callback that is already this class's proxy is left as it is, so repeated uvod calls do
        // not stack wrappers. A null callback is not wrapped. Necinnost's proxy is wrapped too.
        if (callback != null && !(Proxy.isProxyClass(callback.getClass()) && Proxy.getInvocationHandler(callback)
                .getClass().getName().startsWith(PrednyDisplej.class.getName()))) {
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class[]{Window.Callback.class}, (proxy, metoda, args) -> {
                        String nazov = metoda.getName();
                        // Touch and key dispatches wake the display first. Every method, these
                        // included, is then forwarded to the original callback.
                        if (nazov.equals("dispatchTouchEvent") || nazov.equals("dispatchKeyEvent")) {
                            dotyk(activity);
                        }
                        try {
                            return metoda.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper so the original exception reaches the
                            // window unchanged.
                            throw e.getCause();
                        }
                    }));
        }
    }

    static void uvod(Activity activity) {
        // Outside the check screen the display is blanked and both timers are cancelled.
        if (!jeKontrola(activity)) {
            _svieti = false;
            _stavDo = 0L;
            H.removeCallbacks(ZHASNI);
            H.removeCallbacks(NA_UVOD);
            ukaz(activity, "", null, 0);
            return;
        }
        sleduj(activity);
        // When the same owner comes back while a result is still showing, that result stays and
        // only the idle timer is refreshed.
        if (System.currentTimeMillis() < _stavDo && activity == _majitel) {
            prebud(activity);
            return;
        }
        // Forcing _svieti to false makes prebud draw the intro.
        _svieti = false;
        prebud(activity);
    }

    /** Výsledok kontroly lístka; pri neplatnom sa ukáže prvý riadok správy. */
    static void stav(Activity activity, Signal.Stav stav, String sprava) {
        // Any state other than PLATNA or POZOR, null included, gets the invalid title, text and
        // CERVENA. Only an explicit NEPLATNA can replace the text with the message.
        String nadpis = stav == Signal.Stav.PLATNA ? "PLATN\u00c1"
                : stav == Signal.Stav.POZOR ? "PO\u010cKAJTE" : "NEPLATN\u00c1";
        String popis = stav == Signal.Stav.PLATNA ? "Vstup povolen\u00fd"
                : stav == Signal.Stav.POZOR ? "Kontroluje obsluha" : "Vstup zamietnut\u00fd";
        if (stav == Signal.Stav.NEPLATNA && sprava != null && !sprava.trim().isEmpty()) {
            String prvy = sprava.trim().split("\n")[0];
            // A line longer than 40 chars is cut to 39 plus an ellipsis, so the result is at most
            // 40 chars. For example, a 50-char line becomes 39 chars followed by "…".
            popis = prvy.length() > 40 ? prvy.substring(0, 39) + "\u2026" : prvy;
        }
        _svieti = true;
        H.removeCallbacks(ZHASNI);
        H.postDelayed(ZHASNI, ZHASNI_MS);
        ukaz(activity, nadpis, popis,
                stav == Signal.Stav.PLATNA ? ZELENA : stav == Signal.Stav.POZOR ? ORANZOVA : CERVENA);
        // The deadline is set after drawing. NA_UVOD is re-posted so an earlier pending return
        // cannot cut this result short.
        _stavDo = System.currentTimeMillis() + STAV_MS;
        H.removeCallbacks(NA_UVOD);
        H.postDelayed(NA_UVOD, STAV_MS);
    }

    /**
     * Same timing as stav, with a fixed card screen on VINOVA.
     */
    static void karta(Activity activity) {
        _svieti = true;
        H.removeCallbacks(ZHASNI);
        H.postDelayed(ZHASNI, ZHASNI_MS);
        ukaz(activity, "DAR\u010cEKOV\u00c1 KARTA", "Nie je vstupenka", VINOVA);
        _stavDo = System.currentTimeMillis() + STAV_MS;
        H.removeCallbacks(NA_UVOD);
        H.postDelayed(NA_UVOD, STAV_MS);
    }

    /**
     * Caller-supplied title and text, always on CERVENA, with the same 4 s result timing.
     */
    static void sprava(Activity activity, String nadpis, String popis) {
        _svieti = true;
        H.removeCallbacks(ZHASNI);
        H.postDelayed(ZHASNI, ZHASNI_MS);
        ukaz(activity, nadpis, popis, CERVENA);
        _stavDo = System.currentTimeMillis() + STAV_MS;
        H.removeCallbacks(NA_UVOD);
        H.postDelayed(NA_UVOD, STAV_MS);
    }

    static void zavri(Activity activity) {
        // Only the owner may close the display, so a finishing activity that never owned it cannot
        // dismiss another activity's Presentation.
        if (activity != _majitel) {
            return;
        }
        try {
            Presentation okno = _okno;
            if (okno != null) {
                okno.dismiss();
            }
        } catch (RuntimeException e) {
            // A dismiss failure is logged, and the state is still cleared.
            Log.w("PREDNY", e);
        }
        _okno = null;
        _majitel = null;
        _svieti = false;
        _stavDo = 0L;
        H.removeCallbacks(NA_UVOD);
        H.removeCallbacks(ZHASNI);
    }

    /**
     * nadpis "" = čierny displej, null = úvodná obrazovka,
     * inak nadpis a popis na pozadí danej farby.
     */
    private static void ukaz(Activity activity, String nadpis, String popis, int farba) {
        try {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displeje;
            // With no display manager or no presentation display every call does nothing, so
            // callers need no check for a customer screen.
            if (dm == null) {
                displeje = new Display[0];
            } else {
                displeje = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            }
            if (displeje.length == 0) {
                return;
            }
            Presentation okno = _okno;
            // A new Presentation is built when none exists, when another activity asks, or when
            // the old one is not showing. The old one is dismissed first.
            if (okno == null || _majitel != activity || !okno.isShowing()) {
                Presentation stare = _okno;
                if (stare != null) {
                    try {
                        stare.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                }
                _okno = new Presentation(activity, displeje[0]);
                _majitel = activity;
            }
            // The content is rebuilt from scratch on every call and set as the whole content view.
            LinearLayout box = new LinearLayout(_okno.getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            if ("".equals(nadpis)) {
                box.setBackgroundColor(Color.BLACK);
            } else if (nadpis == null) {
                box.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{VINOVA_SVETLA, VINOVA}));
                box.addView(riadok(box.getContext(), "Lumora", 76, true));
            } else {
                box.setBackgroundColor(farba);
                box.addView(riadok(box.getContext(), nadpis, 52, true));
                box.addView(riadok(box.getContext(), popis, 30, false));
            }
            _okno.setContentView(box);
            if (!_okno.isShowing()) {
                _okno.show();
            }
        } catch (RuntimeException e) {
            Log.w("PREDNY", e);
            _okno = null;
            _majitel = null;
        }
    }

    private static TextView riadok(Context context, String text, int velkost, boolean tucne) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        // Sizes are raw pixels, not sp, so they do not follow the font scale setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, velkost);
        t.setGravity(Gravity.CENTER);
        t.setPadding(12, 4, 12, 4);
        if (tucne) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }
}
