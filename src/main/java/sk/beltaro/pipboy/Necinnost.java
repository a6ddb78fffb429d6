/*
 * Logs the user out after an hour with no touch or key input by sending the front activity to
 * Login. Each resumed activity's window callback is wrapped in a proxy that stamps the shared
 * static time on every MotionEvent or KeyEvent. A main-thread Handler runs a check at resume and
 * then every minute while an activity is resumed, and pausing cancels the polling. Time is reset
 * whenever the check finds no front activity or Login in front.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** Odhlási používateľa po hodine bez dotyku a prenesie ho na prihlasovaciu obrazovku. */
class Necinnost implements Application.ActivityLifecycleCallbacks {

	/**
	 * One hour in milliseconds; package-visible so other code can read the same limit.
	 */
	static final long LIMIT_MS = 3600000L;
	private static final long KONTROLA_MS = 60000L;

	/**
	 * Written by the window proxy and read by the checks; initialised at class load, so a new
	 * process starts counting from that moment.
	 */
	private static volatile long posledna = System.currentTimeMillis();

	static void zapni(Application app) {
		app.registerActivityLifecycleCallbacks(new Necinnost());
	}

	static void dotyk() {
		posledna = System.currentTimeMillis();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity _vpredu;
	/**
	 * Checks, then reschedules itself, which turns the one-shot postDelayed into a repeating
	 * one-minute poll that keeps running after a logout too.
	 */
	private final Runnable _kontrola = () -> {
		skontroluj();
		naplanuj();
	};

	@Override
	public void onActivityResumed(Activity activity) {
		// Wrapping on every resume is harmless because obal skips windows already wrapped; the
		// immediate check catches a return after the limit has passed, and polling starts only if
		// no logout was started.
		_vpredu = activity;
		obal(activity.getWindow());
		if (!skontroluj())
			naplanuj();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (_vpredu == activity)
			_vpredu = null;
		// Pausing stops polling; naplanuj removes before posting, so at most one check is ever
		// pending.
		handler.removeCallbacks(_kontrola);
	}

	private void naplanuj() {
		handler.removeCallbacks(_kontrola);
		handler.postDelayed(_kontrola, KONTROLA_MS);
	}

	/**
	 * Returns true only when it started a logout.
	 */
	private boolean skontroluj() {
		Activity vpredu = _vpredu;
		if (vpredu == null || vpredu instanceof Login) {
			dotyk(); //bez aktivity vpredu alebo na prihlásení sa čas počíta odznova
			return false;
		}
		// Nothing happens when Nastavenia.odhlasenie is false for the activity or the limit is not
		// reached, e.g. last touch 59 minutes ago gives 3540000, which is below 3600000.
		if (!Nastavenia.odhlasenie(vpredu) || System.currentTimeMillis() - posledna < LIMIT_MS)
			return false;
		// Resets the time before navigating, so a check running before Login is resumed does not
		// log out a second time.
		dotyk();
		Toast.makeText(vpredu, R.string.NEC_odhlasene, Toast.LENGTH_LONG).show();
		Dennik.zapis(vpredu, "odhlasenie", "po hodine nečinnosti");
		// SINGLE_TOP with CLEAR_TOP reuses a Login already in the task and drops the activities
		// above it instead of stacking a new Login.
		vpredu.startActivity(new Intent(vpredu, Login.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		return true;
	}

	/* Obalí callback okna, aby každý dotyk či kláves posunul čas poslednej činnosti. */
	private static void obal(Window okno) {
		Window.Callback pod = okno.getCallback();
		// A missing callback is left alone, and an existing proxy is not wrapped again, so
		// repeated resumes never stack proxies.
		if (pod == null || Proxy.isProxyClass(pod.getClass()))
			return;
		InvocationHandler meric = (obj, metoda, arg) -> {
			// Only single-argument calls carrying a MotionEvent or KeyEvent count as activity;
			// every call is still forwarded to the wrapped callback.
			if (arg != null && arg.length == 1 && (arg[0] instanceof MotionEvent || arg[0] instanceof KeyEvent))
				dotyk();
			try {
				return metoda.invoke(pod, arg);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the exception thrown by the
				// wrapped callback itself.
				throw e.getCause();
			}
		};
		okno.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class[]{Window.Callback.class}, meric));
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
