/*
 * Detects a process restored straight into an inner screen without Login having run. The static
 * flag is set only when Login is created; any other activity created before that is logged,
 * replaced by a new task holding Login, and finished. zapni also registers SingletonStore creators
 * for the wake lock and the CoreConnector before registering the callbacks.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.security.GeneralSecurityException;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ICoreConnector;

/* Keď vznikne aktivita a proces pritom nezažil prihlásenie, otvorí sa prihlásenie
   a aktivita sa zavrie. */
final class ObnovaProcesu implements Application.ActivityLifecycleCallbacks {

	/**
	 * Lives only as long as the process, so a killed and restored process starts with false.
	 */
	private static volatile boolean _bolLogin;

	static void zapni(Application app) {
		Context ctx = app.getApplicationContext();
		// Wake lock that keeps the screen dimmed-on and keeps it lit briefly after release.
		SingletonStore.SetCreator(PowerManager.WakeLock.class,
				(kl) -> ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE,
								"POKLADNA WAKE"),
				false);
		// The CoreConnector constructor can throw GeneralSecurityException; the creator then logs
		// it and returns null.
		SingletonStore.SetCreator(ICoreConnector.class, (kl) -> {
			try {
				return new CoreConnector();
			} catch (GeneralSecurityException e) {
				Log.e("sk.beltaro.pipboy", "Can not create instance of CoreConnector", e);
				return null;
			}
		}, false);
		app.registerActivityLifecycleCallbacks(new ObnovaProcesu());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof Login) {
			_bolLogin = true;
			return;
		}
		// Once Login has been created in this process, every later activity passes.
		if (_bolLogin)
			return;
		Dennik.zapis(activity, "obnova", "proces obnovený bez prihlásenia na "
				+ activity.getClass().getSimpleName() + ", otvára sa prihlásenie");
		// NEW_TASK with CLEAR_TASK discards the restored back stack so it cannot be returned to
		// without logging in, and finish closes the activity being created.
		activity.startActivity(new Intent(activity, Login.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		activity.finish();
	}

	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityResumed(Activity activity) { }
	@Override public void onActivityPaused(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
