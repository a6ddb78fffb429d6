/*
 * Schedules and runs a JobScheduler job that sends data stored offline once any network is
 * available. onStartJob works on its own thread: it registers the CoreConnector creator, sets the
 * server, refreshes the app token, catches up offline data, sends stored reports, and finally
 * calls jobFinished asking for a retry when anything remains or an exception occurred.
 */
package sk.beltaro.pipboy;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.security.GeneralSecurityException;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ICoreConnector;

/** Pošle uložené údaje na pozadí, keď je k dispozícii sieť. */
public class OdoslanieNaPozadi extends JobService {

	/**
	 * A fixed job ID means scheduling again replaces the pending job instead of adding another.
	 */
	private static final int ID = 7120;

	static void naplanuj(Context c) {
		try {
			((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(ID,
					new ComponentName(c, OdoslanieNaPozadi.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
					.build());
		} catch (Exception e) {
			// Scheduling failures are only logged, never thrown to the caller.
			Dennik.zapis("pozadie", "úloha sa nenaplánovala: " + e.getClass().getSimpleName());
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Context c = getApplicationContext();
		new Thread(() -> {
			// Starts as true so an exception before the end still requests a retry.
			boolean znova = true;
			try {
				SingletonStore.SetCreator(ICoreConnector.class, (kl) -> {
					try {
						return new CoreConnector();
					} catch (GeneralSecurityException e) {
						return null;
					}
				}, false);
				SingletonStore.Singleton(ICoreConnector.class).SetServer(c, Nastavenia.server(c));
				Dennik.zapis("pozadie", "je spojenie, posielam uložené");
				TokenAplikacie.obnovAkTreba(c);
				boolean dohnane = Offline.dohnatTeraz(c);
				Nahlasit.posliUlozene(c);
				// Retries when Offline.dohnatTeraz returned false or reports are still stored;
				// e.g. true with a count of 0 gives false and the job ends.
				znova = !dohnane || Nahlasit.pocet(c) > 0;
				if (znova)
					Dennik.zapis("pozadie", "niečo ostalo, skúsi sa znova");
			} catch (Exception e) {
				Dennik.zapis("pozadie", "odoslanie: " + e.getClass().getSimpleName());
			}
			jobFinished(params, znova);
		}, "OdoslanieNaPozadi").start();
		// True tells the system the work goes on in the thread until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// When the system stops the job, it asks to be rescheduled.
		return true;
	}
}
