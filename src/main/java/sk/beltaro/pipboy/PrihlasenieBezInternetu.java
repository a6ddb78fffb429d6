/*
 * Lets a user who logged in online recently log in again without a connection. After each online
 * login, poPrihlaseni also notifies the app key, token and venue code. In a background thread it
 * stores the normalized name, a new random salt, a PBKDF2 hash of the password and the time. skus
 * accepts an offline login only on a connection failure, for the same user, within PLATNOST_DNI
 * days, with a matching hash and a valid offline ticket list. On success it keeps the credentials
 * in static fields so znovuPrihlas can retry the server; they are cleared by that success or by
 * odhlasenie.
 */
package sk.beltaro.pipboy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ConnectorResult;
import sk.beltaro.core.ICoreConnector;

/**
 * Po úspešnom online prihlásení uloží náhodnú soľ a PBKDF2 odtlačok hesla,
 * aby sa dalo prihlásiť aj bez internetu, najviac PLATNOST_DNI dní od
 * posledného prihlásenia cez internet.
 */
class PrihlasenieBezInternetu
{
	static final int PLATNOST_DNI = 7;
	/**
	 * skus returns one of these or an R.string id naming the reason, and callers tell them apart
	 * by value.
	 */
	static final int OK = 1, SERVER = -1;
	private static final String PREF = "prihlasenie_bez_internetu";
	private static final int OPAKOVANI = 10_000;
	private static String _meno, _udaj;

	static void poPrihlaseni(Context ctx, String meno, String udaj)
	{
		// A new login drops credentials left from an earlier offline login.
		_meno = null;
		_udaj = null;
		KlucAplikacie.vyziadaj(ctx);
		TokenAplikacie.poPrihlaseni(ctx, meno, udaj);
		Prevadzky.poPrihlaseni(ctx, meno);
		// The other components are notified even without a name or password, but no hash is stored
		// then.
		if (meno == null || udaj == null) return;

		SharedPreferences s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		final String m = normal(meno);
		// The default m means a first login with nothing stored keeps the offline list; only a
		// different stored user clears it.
		if (!m.equals(s.getString("meno", m))) Offline.zmazZoznam(ctx);

		final Context c = ctx.getApplicationContext();
		new Thread(() ->
		{
			try
			{
				// Every online login gets a new 16-byte salt, and "kedy" restarts the validity
				// window.
				byte[] sol = new byte[16];
				new SecureRandom().nextBytes(sol);
				c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
						.putString("meno", m)
						.putString("sol", Base64.encodeToString(sol, Base64.NO_WRAP))
						.putString("odtlacok", Base64.encodeToString(odtlacok(udaj, sol), Base64.NO_WRAP))
						.putLong("kedy", System.currentTimeMillis())
						.apply();
			}
			catch (Exception ex)
			{
				Dennik.zapis("prihlasenie", "odtlačok na prihlásenie bez internetu sa neuložil: " + ex.getClass().getSimpleName());
			}
		}, "PrihlasenieBezInternetu").start();
	}

	static int skus(Context ctx, String meno, String udaj, String serverChyba)
	{
		// Any error that is not a connection problem returns SERVER, so the server's own message
		// stands.
		if (!problemSpojenia(ctx, serverChyba) || meno == null || udaj == null) return SERVER;
		SharedPreferences s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String m = normal(meno), sol64 = s.getString("sol", null), odt64 = s.getString("odtlacok", null);
		if (sol64 == null || odt64 == null || !m.equals(s.getString("meno", "")))
		{
			Dennik.zapis("prihlasenie", "bez internetu: tento používateľ sa tu cez internet neprihlásil");
			return R.string.OFFP_nikdy;
		}
		// 7 days is 604,800,000 ms, measured from the last online login.
		if (System.currentTimeMillis() - s.getLong("kedy", 0) > 7L * 24 * 60 * 60 * 1000)
		{
			Dennik.zapis("prihlasenie", "bez internetu: posledné prihlásenie cez internet je staršie ako " + PLATNOST_DNI + " dní");
			return R.string.OFFP_stare;
		}
		try
		{
			// The password is rehashed with the stored salt; MessageDigest.isEqual compares the
			// whole array without stopping at the first differing byte.
			byte[] vypocitany = odtlacok(udaj, Base64.decode(sol64, Base64.NO_WRAP));
			if (!MessageDigest.isEqual(vypocitany, Base64.decode(odt64, Base64.NO_WRAP)))
			{
				Dennik.zapis("prihlasenie", "bez internetu: heslo nesedí s posledným prihlásením");
				return R.string.OFFP_heslo;
			}
		}
		catch (Exception ex)
		{
			// A failure to decode or derive the hash is reported as if this user never logged in
			// here.
			return R.string.OFFP_nikdy;
		}
		if (!Offline.nacitajTeraz(ctx))
		{
			Dennik.zapis("prihlasenie", "bez internetu: v mobile nie je platný zoznam vstupeniek");
			return R.string.OFFP_bez_zoznamu;
		}
		_meno = meno;
		_udaj = udaj;
		Dennik.zapis("prihlasenie", "prihlásený bez internetu (" + Offline.stav(ctx) + ")");
		return OK;
	}

	/** Po prihlásení bez internetu skúsi s uloženými údajmi prihlásiť na server. */
	static void znovuPrihlas()
	{
		// Local copies are used because odhlasenie or a concurrent call may clear the fields.
		String m = _meno, u = _udaj;
		if (m == null || u == null) return;
		try
		{
			ICoreConnector sdk = SingletonStore.Singleton(ICoreConnector.class);
			// Credentials are cleared only on Success, so a failed attempt can be retried by a
			// later call.
			if (sdk != null && sdk.LoginToServer(m, u).result == ConnectorResult.Success)
			{
				_meno = null;
				_udaj = null;
				Dennik.zapis("prihlasenie", "internet je späť: prihlásený na server");
			}
		}
		catch (Exception ignore)
		{
		}
	}

	static void odhlasenie()
	{
		_meno = null;
		_udaj = null;
	}

	/** Bez siete, bez chybovej správy alebo pri chybe spojenia ide o problém spojenia. */
	private static boolean problemSpojenia(Context ctx, String msg)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo i = cm == null ? null : cm.getActiveNetworkInfo();
			// No active or connected network counts as a connection problem; if the check throws,
			// the message decides.
			if (i == null || !i.isConnected()) return true;
		}
		catch (Exception ignore)
		{
		}
		return msg == null || msg.equals(ctx.getString(R.string.CORE_msg_ErrorUnknown))
				|| msg.equals(ctx.getString(R.string.CORE_msg_ErrorCanNotConnectToServer));
	}

	private static String normal(String v)
	{
		return v.trim().toLowerCase(Locale.ROOT);
	}

	private static byte[] odtlacok(String heslo, byte[] sol) throws Exception
	{
		// 10,000 iterations with 256-bit output give a 32-byte hash; the finally block clears the
		// password copy held in the spec.
		PBEKeySpec k = new PBEKeySpec(heslo.toCharArray(), sol, OPAKOVANI, 256);
		try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(k).getEncoded(); }
		finally { k.clearPassword(); }
	}
}
