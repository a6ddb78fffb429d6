/*
 * The Application class: joins the parts that must run once per process before any screen. It
 * gives the diary, the app key and the device tokens their stored state, registers the restore
 * guard (which also sets up the server connector) and the inactivity logout, writes a crash to the
 * diary synchronously before handing it on to the previous handler, and drives the front customer
 * display: the intro on every activity's resume, closing it when its owner activity goes.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class Aplikacia extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Dennik.init(this);
		KlucAplikacie.init(this);
		TokenAplikacie.init(this);
		ObnovaProcesu.zapni(this);
		Necinnost.zapni(this);

		// Pád sa zapíše do denníka hneď, potom ide pôvodnému handleru.
		final Thread.UncaughtExceptionHandler predosly = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((vlakno, chyba) -> {
			Dennik.padSynchronne(chyba);
			if (predosly != null)
				predosly.uncaughtException(vlakno, chyba);
		});

		// Predný displej: úvod pri každom návrate aktivity, zavretie, keď odíde jeho majiteľ.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityResumed(Activity activity) { PrednyDisplej.uvod(activity); }
			@Override public void onActivityDestroyed(Activity activity) { PrednyDisplej.zavri(activity); }
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
		});
	}
}
