/*
 * Keeps the login name and password encrypted with an AES-GCM key in the Android Keystore that
 * needs user authentication, and decrypts them only after a BiometricPrompt succeeds. uloz
 * encrypts with a newly generated key and writes the name, IV and ciphertext to private
 * preferences; prihlas reads them back and hands the name and password to Hotovo. The cipher is
 * initialised before the prompt but used only through the CryptoObject the prompt returns. zabudni
 * clears the preferences and deletes the key, which also happens once the key is invalidated.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Biometrické zamknutie prihlasovacieho hesla. */
class Odtlacok {

	private static final String PREF = "odtlacok";
	private static final String KLUC = "beltaro_prihlasenie";
	static final String PREF_NIE = "odtlacok_nie";

	private interface Sifra {
		void pouzi(Cipher c) throws Exception;
	}

	interface Hotovo {
		void hotovo(String meno, String heslo);
	}

	/**
	 * From API 30 the device credential is allowed besides strong biometrics; below that, only
	 * strong biometrics.
	 */
	private static int sposoby() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
				: BiometricManager.Authenticators.BIOMETRIC_STRONG;
	}

	static boolean dostupny(Context c) {
		// BiometricManager is missing before API 29, so the feature is reported unavailable there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return false;
		BiometricManager bm = c.getSystemService(BiometricManager.class);
		if (bm == null)
			return false;
		try {
			// API 30 asks about the exact authenticators used later; API 29 uses the plain check,
			// and any RuntimeException counts as unavailable.
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? bm.canAuthenticate(sposoby())
					: bm.canAuthenticate()) == BiometricManager.BIOMETRIC_SUCCESS;
		} catch (RuntimeException e) {
			Log.w("ODTLACOK", e);
			return false;
		}
	}

	private static SharedPreferences pref(Context c) {
		return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	static String ulozeneMeno(Context c) {
		// Null when nothing is saved; the name is stored in plain text, unlike the password.
		return pref(c).getString("meno", null);
	}

	static void zabudni(Context c) {
		// Preferences are cleared first, so nothing is left to decrypt even if deleting the key
		// fails.
		pref(c).edit().clear().apply();
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry(KLUC);
		} catch (Exception e) {
			Log.w("ODTLACOK", e);
		}
	}

	private static SecretKey kluc(boolean novy) throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		// With novy the key is always regenerated under the same alias, which makes any earlier
		// ciphertext undecryptable; uloz forgets that data and writes new data after the prompt.
		if (!novy && ks.containsAlias(KLUC))
			return (SecretKey) ks.getKey(KLUC, null);
		KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(KLUC,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setUserAuthenticationRequired(true)
				.setInvalidatedByBiometricEnrollment(true);
		/* Od API 30 sa overuje pri každom použití kľúča, odtlačkom alebo zámkom zariadenia. */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			spec.setUserAuthenticationParameters(0,
					KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
		KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		gen.init(spec.build());
		return gen.generateKey();
	}

	/* Zabezpečí, že sa zrušenie spustí najviac raz. */
	private static Runnable razom(Runnable zrus) {
		AtomicBoolean volane = new AtomicBoolean();
		return () -> {
			if (!volane.getAndSet(true))
				zrus.run();
		};
	}

	static void uloz(Activity akt, String meno, String heslo, Runnable zrus) {
		// Wrapped because the negative button, the error callback and the failure paths can each
		// call it, yet it must run only once.
		zrus = razom(zrus);
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			// Initialised without an IV, so the cipher picks one, read back through getIV and
			// stored beside the ciphertext.
			c.init(Cipher.ENCRYPT_MODE, kluc(true));
			// The new key makes the data saved so far undecryptable, so it is forgotten now, even
			// if this prompt is then cancelled.
			pref(akt).edit().clear().apply();
			Runnable rz = zrus;
			over(akt, R.string.ODTLACOK_ulozit, c, (sc) -> {
				// Name and password are joined by a newline; prihlas splits at the first one, so
				// "jan\nabc\ndef" gives name "jan" and password "abc\ndef".
				byte[] dáta = sc.doFinal((meno + "\n" + heslo).getBytes(StandardCharsets.UTF_8));
				pref(akt).edit()
						.putString("meno", meno)
						.putString("iv", Base64.encodeToString(sc.getIV(), Base64.NO_WRAP))
						.putString("data", Base64.encodeToString(dáta, Base64.NO_WRAP))
						.apply();
				Toast.makeText(akt, R.string.ODTLACOK_ulozene, Toast.LENGTH_SHORT).show();
				// zrus runs after a successful save too, so the caller gets it on success as well
				// as on every failure.
				rz.run();
			}, zrus);
		} catch (Exception e) {
			Log.w("ODTLACOK", e);
			Toast.makeText(akt, R.string.ODTLACOK_chyba, Toast.LENGTH_LONG).show();
			zrus.run();
		}
	}

	static void prihlas(Activity akt, Hotovo h) {
		try {
			byte[] iv = Base64.decode(pref(akt).getString("iv", ""), Base64.NO_WRAP);
			byte[] dáta = Base64.decode(pref(akt).getString("data", ""), Base64.NO_WRAP);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			// Decrypting uses the existing key, the stored IV and a 128-bit GCM tag.
			c.init(Cipher.DECRYPT_MODE, kluc(false), new GCMParameterSpec(128, iv));
			over(akt, R.string.ODTLACOK_prihlasit, c, (sc) -> {
				// The split limit of 2 keeps any newline inside the password.
				String[] cast = new String(sc.doFinal(dáta), StandardCharsets.UTF_8).split("\n", 2);
				h.hotovo(cast[0], cast[1]);
			}, null);
		} catch (KeyPermanentlyInvalidatedException e) {
			// The stored data can never be decrypted again, so it is forgotten and the user is
			// told.
			zabudni(akt);
			Toast.makeText(akt, R.string.ODTLACOK_neplatny, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.w("ODTLACOK", e);
			Toast.makeText(akt, R.string.ODTLACOK_chyba, Toast.LENGTH_LONG).show();
		}
	}

	private static void over(Activity akt, int nadpis, Cipher c, Sifra sifra, Runnable zrus) {
		BiometricPrompt.Builder b = new BiometricPrompt.Builder(akt).setTitle(akt.getString(nadpis));
		// Prompts allowing the device credential cannot have a negative button, so only below API
		// 30 is one added, labelled for logging in with the password and running zrus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			b.setAllowedAuthenticators(sposoby());
		else
			b.setNegativeButton(akt.getString(R.string.ODTLACOK_heslom), akt.getMainExecutor(),
					(d, w) -> { if (zrus != null) zrus.run(); });
		// The CancellationSignal is not kept, so this code never cancels the prompt itself.
		b.build().authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(), akt.getMainExecutor(),
				new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
						try {
							// Uses the cipher from the result, which the keystore unlocked through
							// the authentication.
							sifra.pouzi(r.getCryptoObject().getCipher());
						} catch (Exception e) {
							Log.w("ODTLACOK", e);
							Toast.makeText(akt, R.string.ODTLACOK_chyba, Toast.LENGTH_LONG).show();
							if (zrus != null) zrus.run();
						}
					}

					@Override
					public void onAuthenticationError(int kod, CharSequence sprava) {
						/* Zrušenie používateľom alebo systémom sa neoznamuje. */
						if (kod != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
								&& kod != BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
							Toast.makeText(akt, sprava, Toast.LENGTH_LONG).show();
						if (zrus != null) zrus.run();
					}
				});
	}
}
