/*
 * Keeps the list of venues the server allows this phone to serve, along with the user's choice
 * among them, and keeps that choice in step with the one the server holds. Login and the status
 * row start background threads. Those threads load the list through nacitaj or send a choice
 * through posli, and both pass the reply to prevezmi. prevezmi replaces the shared volatile fields
 * _povolene and _volbaServer. zosulad then checks the stored choice against them and sends it only
 * when it differs. Screen updates always run on the main thread through _h, and a new choice is
 * saved locally only after the server accepts it.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/**
 * Voľba prevádzky, ktorú mobil uvádza. Zoznam povolených prevádzok poskytuje
 * server cez ajax_uvadzac_prevadzky.php. Ak je povolených viac, ponúka aj
 * možnosť „všetky“. Uložená voľba v mobile sa zosúlaďuje s voľbou na serveri.
 */
class Prevadzky
{
	/**
	 * Background threads post ukaz and the dialog result through this main-looper handler, because
	 * views may only be touched on the UI thread.
	 */
	private static final Handler _h = new Handler(Looper.getMainLooper());
	/**
	 * Written by background threads and read on the main thread, hence volatile; null means no
	 * list has loaded yet.
	 */
	private static volatile JSONArray _povolene; // [{id, nazov}]
	private static volatile String _volbaServer; // "vsetky" alebo id, čo si server pamätá
	private static final String PREF = "prevadzky";
	private static final String CESTA = "/ajax_uvadzac_prevadzky.php";
	static final String VSETKY = "vsetky";

	/** Po prihlásení načíta zoznam povolených prevádzok a zosúladí výber.
	 *  Pri zmene používateľa sa voľba vráti na „všetky“. */
	static void poPrihlaseni(Context ctx, String meno)
	{
		// The thread captures only the application context, not the caller's context.
		Context c = ctx.getApplicationContext();
		SharedPreferences s = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (meno != null)
		{
			// Names are trimmed and lowercased, so " Admin" and "admin" count as the same user and
			// keep their choice; any other user is reset to all venues.
			String m = meno.trim().toLowerCase(Locale.ROOT);
			if (!m.equals(s.getString("meno", "")))
				s.edit().putString("meno", m).putString("volba", VSETKY).apply();
		}
		// Clearing both fields keeps the row hidden until the new list arrives, and stops zosulad
		// from comparing against the previous user's server choice.
		_povolene = null;
		_volbaServer = null;
		new Thread(() ->
		{
			if (nacitaj()) zosulad(c);
		}, "Prevadzky").start();
	}

	/** Uložená voľba prevádzky; predvolene „všetky“. */
	static String ulozena(Context ctx)
	{
		return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("volba", VSETKY);
	}

	/** Načíta povolené prevádzky zo servera. Pri chybe vráti false. */
	private static boolean nacitaj()
	{
		try
		{
			return prevezmi(SingletonStore.Singleton(ICoreConnector.class).NacitajText(CESTA));
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Accepts only a reply whose "stav" is "ok", and then replaces both fields. A missing
	 * "povolene" array leaves _povolene null. A missing "volba" becomes VSETKY, and a numeric one
	 * becomes a string (12 gives "12") so it can be compared with stored choices.
	 */
	private static boolean prevezmi(String json)
	{
		if (json == null) return false;
		try
		{
			JSONObject o = new JSONObject(json);
			if (!"ok".equals(o.optString("stav"))) return false;
			_povolene = o.optJSONArray("povolene");
			_volbaServer = o.opt("volba") == null ? VSETKY : String.valueOf(o.opt("volba"));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/** Pošle výber na server a prevezme jeho odpoveď. */
	private static boolean posli(Context ctx, String volba)
	{
		try
		{
			// A choice is sent as the form field "kino". The reply has the same shape as a load,
			// so it refreshes the list and the server's choice too.
			Map<String, String> d = new HashMap<>();
			d.put("kino", volba);
			if (prevezmi(SingletonStore.Singleton(ICoreConnector.class).PosliFormular(CESTA, d)))
				return true;
		}
		catch (Exception ignore)
		{
		}
		return false;
	}

	/** Server je zdroj pravdy. Keď je uložený výber už neplatný, pracuje mobil s „všetky“. */
	private static boolean zosulad(Context ctx)
	{
		// Returns true only when a differing choice was sent and accepted. While _povolene is
		// null, jePovolena fails for every id, so any specific stored choice is reset. Example:
		// stored "5" with allowed ids 3 and 7 is reset to VSETKY and sent if the server holds "3".
		String u = ulozena(ctx);
		if (!VSETKY.equals(u) && !jePovolena(u))
		{
			// Uložená voľba už nie je povolená, vráti sa na „všetky“.
			uloz(ctx, VSETKY);
			u = VSETKY;
		}
		if (u.equals(_volbaServer)) return false;
		boolean ok = posli(ctx, u);
		Dennik.zapis("prevadzky", "voľba prevádzky " + u + (ok ? " poslaná" : " sa neposlala"));
		return ok;
	}

	/** Skontroluje, či zoznam kín v odpovedi zodpovedá uloženej voľbe;
	 *  ak nie, zosúladí voľbu so serverom. */
	static boolean zoznamSedi(Context ctx, String response)
	{
		try
		{
			// Returns true when the list fits or cannot be checked. Example: stored "4" with kina
			// [4] fits. kina [4, 9] does not fit; _volbaServer is then cleared so zosulad always
			// resends, and the method returns false only when that resend succeeded.
			JSONObject o = new JSONObject(response);
			JSONArray kina = o.optJSONArray("kina");
			String u = ulozena(ctx);
			if (kina == null || VSETKY.equals(u)) return true;
			if (kina.length() == 1 && u.equals(String.valueOf(kina.optLong(0)))) return true;
			// The list is loaded only when missing, so jePovolena has something to validate
			// against.
			if (_povolene == null) nacitaj();
			_volbaServer = null;
			return !zosulad(ctx);
		}
		catch (Exception ignore)
		{
			return true;
		}
	}

	private static boolean jePovolena(String id)
	{
		JSONArray a = _povolene;
		// Ids are compared as the string of optLong, so an entry without an id matches only "0".
		for (int i = 0; a != null && i < a.length(); i++)
			if (id.equals(String.valueOf(a.optJSONObject(i).optLong("id")))) return true;
		return false;
	}

	private static void uloz(Context ctx, String volba)
	{
		ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("volba", volba).apply();
	}

	/**
	 * Pred stavový riadok vloží skrytý riadok s voľbou prevádzky; klik naň
	 * otvorí výber prevádzky.
	 */
	static TextView pridajRiadok(Activity a, TextView stav)
	{
		TextView riadok = new TextView(a);
		riadok.setGravity(Gravity.CENTER);
		riadok.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 2));
		riadok.setTextColor(0xFFFFFFFF);
		riadok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		riadok.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) stav.getParent();
		// Inserting at stav's own index places the row directly above it; stav must have a
		// ViewGroup parent.
		parent.addView(riadok, parent.indexOfChild(stav), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		riadok.setOnClickListener(v -> vyber(a, riadok, stav));
		return riadok;
	}

	/** Hneď ukáže poslednú známu hodnotu a údaje zo servera načíta na pozadí. */
	static void obnovRiadok(Activity a, TextView riadok)
	{
		Context c = a.getApplicationContext();
		new Thread(() ->
		{
			if (nacitaj()) zosulad(c);
			_h.post(() -> ukaz(a, riadok));
		}, "Prevadzky").start();
		// Shows cached data immediately; the thread calls ukaz again once loading and reconciling
		// finish.
		ukaz(a, riadok);
	}

	private static void ukaz(Activity a, TextView riadok)
	{
		if (a.isFinishing()) return;
		JSONArray povolene = _povolene;
		// With fewer than two venues there is nothing to choose, so the row stays hidden.
		if (povolene == null || povolene.length() < 2)
		{
			riadok.setVisibility(View.GONE);
			return;
		}
		riadok.setText(a.getString(R.string.PREV_riadok, nazov(a, ulozena(a))));
		riadok.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the name for a matching id, otherwise the "all" label with the count (3 venues give
	 * PREV_vsetky formatted with 3). An unknown id falls back to that label, and an unloaded list
	 * gives "".
	 */
	private static String nazov(Context ctx, String volba)
	{
		JSONArray a = _povolene;
		if (a == null) return "";
		if (!VSETKY.equals(volba))
			for (int i = 0; i < a.length(); i++)
				if (volba.equals(String.valueOf(a.optJSONObject(i).optLong("id"))))
					return a.optJSONObject(i).optString("nazov");
		return ctx.getString(R.string.PREV_vsetky, a.length());
	}

	private static void vyber(Activity a, TextView riadok, TextView stav)
	{
		JSONArray povolene = _povolene;
		if (povolene == null || povolene.length() < 2) return; // jedna prevádzka výber nemá
		// Slot 0 is "all" and venue i sits at i + 1, so the dialog's which indexes kody directly.
		// Ids 3 and 7 give kody = [VSETKY, "3", "7"].
		String[] nazvy = new String[povolene.length() + 1];
		String[] kody = new String[povolene.length() + 1];
		nazvy[0] = a.getString(R.string.PREV_vsetky, povolene.length());
		kody[0] = VSETKY;
		for (int i = 0; i < povolene.length(); i++)
		{
			nazvy[i + 1] = povolene.optJSONObject(i).optString("nazov");
			kody[i + 1] = String.valueOf(povolene.optJSONObject(i).optLong("id"));
		}
		new AlertDialog.Builder(a).setTitle(R.string.PREV_nadpis).setItems(nazvy, (d, which) ->
		{
			final String volba = kody[which];
			final Context c = a.getApplicationContext();
			new Thread(() ->
			{
				boolean ok = posli(c, volba);
				_h.post(() ->
				{
					if (a.isFinishing()) return;
					if (!ok)
					{
						Toast.makeText(a, R.string.PREV_chyba, Toast.LENGTH_LONG).show();
						return;
					}
					// Saved only after the server accepted the choice, so the local and server
					// choices do not diverge on failure.
					uloz(c, volba);
					Dennik.zapis("prevadzky", "prepnuté na " + volba);
					// After a switch the offline list is cleared and downloaded anew, then the
					// status and the row are refreshed.
					Offline.zmazZoznam(c);
					Offline.stahuj(a);
					Offline.ukazStav(stav);
					ukaz(a, riadok);
				});
			}, "Prevadzky").start();
		}).show();
	}

	private static int dp(Context ctx, int d)
	{
		// Converts dp to pixels; at density 2.0, dp(12) gives 24.
		return Math.round(d * ctx.getResources().getDisplayMetrics().density);
	}
}
