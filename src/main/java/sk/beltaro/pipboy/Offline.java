/*
 * Keeps an expiring list of tickets and their validity so ticket codes can be checked with no
 * network connection, and queues each offline decision for later upload to the server. A
 * main-thread Handler reposts _obnov every INTERVAL_MS, and each round runs login, download,
 * catch-up and Nahlasit.posliUlozene in order on one worker thread. The list, the show data, the
 * invalid codes and the locally used tickets are shared static state guarded by stateLock. The
 * queue file is also read and rewritten only under that lock. _app must be set through spusti,
 * stahuj, nacitajTeraz or dohnatTeraz before anything touches files. over() gives offline verdicts
 * and oznacObrazovku/doplnInfo show them on screen.
 */
package sk.beltaro.pipboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;
import sk.beltaro.data.Discount;
import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.HistoryItem;
import sk.beltaro.data.Show;
import sk.beltaro.data.ShowDetails;

/**
 * Režim bez internetu: stiahnutý zoznam vstupeniek s platnosťou, podľa ktorého sa dajú
 * vstupenky overiť bez spojenia. Vstupy bez spojenia sa ukladajú do fronty a neskôr sa dobehnú na server.
 */
public class Offline {
	private static final String ZOZNAM = "offline-zoznam.json";
	private static final String FRONTA = "offline-fronta.json";
	private static final char NOVY_RIADOK = '\n';
	public static final int CAKANIE_MS = 4000;
	/** koľko záznamov fronty do jednej dávky */
	private static final int FRONTA_NAJVIAC = 500;
	/** Opakovanie sťahovania a dobiehania každých 120 s. */
	static final long INTERVAL_MS = 2 * 60 * 1000;
	/**
	 * One day, 86,400,000 ms; queue records older than this are dropped whenever the queue is
	 * read.
	 */
	private static final long FRONTA_VEK_MS = 24 * 60 * 60 * 1000;

	/** stav zdieľaný medzi vláknami je pod jedným zámkom */
	private static final Object stateLock = new Object();
	/** kód -> záznam vstupenky; pod stateLock */
	private static Map<String, JSONObject> _podlaKodu;
	/** id -> údaje predstavenia (nazov,datum,cas,sala); pod stateLock */
	private static Map<String, JSONObject> _projekcie;
	/** kód -> druh neplatnosti ("s" = stornovaná, inak nezaplatená); pod stateLock */
	private static Map<String, String> _neplatne = new HashMap<>();
	/**
	 * Epoch milliseconds after which the loaded list no longer counts, converted from the server's
	 * seconds.
	 */
	private static long _platnostDo;
	/**
	 * Epoch milliseconds of the list's download time, shown as HH:mm in the offline messages.
	 */
	private static long _stiahnute;
	/**
	 * Time of the last periodic round; stahuj uses it so that a restart does not download again
	 * before the interval has passed.
	 */
	private static long _poslednyPokus;
	/**
	 * Application context, so the static state never holds an Activity; file access fails with a
	 * null pointer until it is set.
	 */
	private static Context _app;
	/**
	 * Ticket id mapped to "HH:mm:ss|who" for entries let in since the list was loaded; guarded by
	 * stateLock.
	 */
	private static final Map<String, String> _pouzite = new HashMap<>();
	/**
	 * A single worker thread, so file loading, downloading and catch-up never run at the same
	 * time.
	 */
	private static final ExecutorService _vlakno = Executors.newSingleThreadExecutor();
	/**
	 * Posts to the main thread, where the periodic round is scheduled and the TextView is updated.
	 */
	private static final Handler _h = new Handler(Looper.getMainLooper());
	private static final Runnable _obnov = new Runnable() {
		@Override
		public void run() {
			// Stamped on the main thread before the work is queued, so stahuj counts the interval
			// from the start of the round.
			_poslednyPokus = System.currentTimeMillis();
			_vlakno.execute(() -> {
				PrihlasenieBezInternetu.znovuPrihlas();
				stiahni();
				dohnat();
				Nahlasit.posliUlozene(_app);
			});
			// Reposts itself at once, so the next round is scheduled even if this round's network
			// calls are still running.
			_h.postDelayed(this, INTERVAL_MS);
		}
	};

	/** Spustí sťahovanie zoznamu a spojenie so susedmi. */
	public static void spusti(Context context) {
		// Also starts the exchange with neighbouring devices through Susedia, which spusti calls
		// right after stahuj.
		stahuj(context);
		Susedia.spusti(context);
	}

	/** Spustenie periodického sťahovania; potom sa opakuje každý interval. */
	public static void stahuj(Context context) {
		_app = context.getApplicationContext();
		// Loads the saved list first; it runs on the same single thread, so it finishes before any
		// queued download.
		_vlakno.execute(Offline::nacitajZoSuboru);
		// Removing first keeps at most one pending round when this is called again.
		_h.removeCallbacks(_obnov);
		// Delay is the interval minus the time since the last round, never below zero. Example:
		// last round 30 s ago gives 90,000 ms; if _poslednyPokus is 0, the round runs at once.
		_h.postDelayed(_obnov, Math.max(0, INTERVAL_MS - (System.currentTimeMillis() - _poslednyPokus)));
	}

	/** Stav režimu a frontu pre obrazovku. */
	public static String stav(Context context) {
		String riadok;
		int fronta;
		// The queue is read from disk under the lock because zarad and dohnat rewrite that file
		// while holding it.
		synchronized (stateLock) {
			boolean ma = _podlaKodu != null && System.currentTimeMillis() < _platnostDo;
			riadok = ma
					? context.getString(R.string.OFF_stav, new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(_stiahnute)), _podlaKodu.size())
					: context.getString(R.string.OFF_stav_nie);
			fronta = frontaNacitaj().length();
		}
		StringBuilder text = new StringBuilder(riadok);
		if (!maSiet(context)) {
			text.append('\n').append(context.getString(R.string.OFF_net_nie));
		}
		// The waiting count adds the queue length to the count reported by Nahlasit.pocetHned.
		int caka = fronta + Nahlasit.pocetHned(context);
		if (caka > 0) {
			text.append('\n').append(context.getString(R.string.OFF_caka, caka));
		}
		return text.toString();
	}

	/** Je appka pripojená k sieti? */
	static boolean maSiet(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			// If the connectivity lookup fails, it reports connected, so the status line shows no
			// "no internet" warning.
			return true;
		}
	}

	private static boolean _sledujemSiet;

	/**
	 * Weak, so a status view that has been left on screen does not keep its Activity alive.
	 */
	private static WeakReference<TextView> _stavText;

	/** Pri pádaní a vstávaní siete ihneď ukáže, čo sa deje. */
	private static void sledujSiet(Context context) {
		// Registers at most once for the life of the process.
		if (_sledujemSiet) {
			return;
		}
		_sledujemSiet = true;
		try {
			// Registered on the application context, so the receiver outlives the screen that
			// started it.
			context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (_app == null) {
						_app = ctx.getApplicationContext();
					}
					obnovStav();
					Dennik.zapis("siet", maSiet(ctx) ? "internet je" : "bez internetu");
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Dennik.zapis("siet", "sledovanie siete: " + e.getClass().getSimpleName());
		}
	}

	/** Stavový riadok: hneď ukáže stav a od tej chvíle sa sám obnovuje. */
	public static void ukazStav(TextView tw) {
		if (tw == null) {
			return;
		}
		tw.setText(stav(tw.getContext()));
		_stavText = new WeakReference<>(tw);
		sledujSiet(tw.getContext());
	}

	/** Dá sa volať odkiaľkoľvek, vrátane vlákna dohnania. */
	static void obnovStavZvonka() {
		obnovStav();
	}

	private static void obnovStav() {
		// Always posted to the main thread, because callers include the worker thread and the
		// TextView must be updated on the UI thread.
		_h.post(() -> {
			TextView tw = _stavText == null ? null : _stavText.get();
			if (tw != null && _app != null) {
				tw.setText(stav(_app));
			}
		});
	}

	/** Zastaví pravidelné sťahovanie. */
	public static void zastav() {
		_h.removeCallbacks(_obnov);
	}

	/** Zastaví pravidelné sťahovanie aj susedov. */
	public static void koniec() {
		_h.removeCallbacks(_obnov);
		Susedia.zastav();
	}

	/** Odstráni uložený zoznam a zabudne stav. */
	public static void zmazZoznam(Context context) {
		// Clears every list-derived field together, so maZoznam turns false and over returns null
		// until a new list loads.
		synchronized (stateLock) {
			_podlaKodu = null;
			_projekcie = null;
			_neplatne = new HashMap<>();
			_platnostDo = 0;
			_stiahnute = 0;
			// A zero last-round time makes the next stahuj schedule a round immediately.
			_poslednyPokus = 0;
			_pouzite.clear();
		}
		new File(context.getFilesDir(), ZOZNAM).delete();
	}

	/** Je z čoho kontrolovať vstupenky? */
	public static boolean maZoznam() {
		synchronized (stateLock) {
			return _podlaKodu != null && System.currentTimeMillis() < _platnostDo;
		}
	}

	/** Stiahne zoznam zo servera; ak nesedí k prevádzke, stiahne ho ešte raz. */
	private static void stiahni() {
		String text = SingletonStore.Singleton(ICoreConnector.class).NacitajText("/ajax_vstup_zoznam.php");
		if (text == null) {
			return;
		}
		// If Prevadzky.zoznamSedi rejects the response, it fetches once more and uses the second
		// response without checking it again; nacitaj still validates status and expiry.
		if (!Prevadzky.zoznamSedi(_app, text)) {
			text = SingletonStore.Singleton(ICoreConnector.class).NacitajText("/ajax_vstup_zoznam.php");
			if (text == null) return;
		}
		// Only a list that parses and has not expired is saved over the file, so a bad download
		// keeps the previous copy.
		if (nacitaj(text, true)) {
			uloz(ZOZNAM, text);
			obnovStav();
		}
	}

	/** Načíta uložený zoznam zo súboru. */
	public static boolean nacitajTeraz(Context context) {
		_app = context.getApplicationContext();
		nacitajZoSuboru();
		return maZoznam();
	}

	/**
	 * Does nothing if a list is already in memory, so a newer download is never replaced by the
	 * older file.
	 */
	private static void nacitajZoSuboru() {
		synchronized (stateLock) {
			if (_podlaKodu != null) {
				return;
			}
		}
		String text = citaj(ZOZNAM);
		if (text == null) {
			return;
		}
		if (nacitaj(text, false)) {
			obnovStav();
		} else {
			// A saved list that is corrupt or expired is deleted, so it is not parsed again on
			// every start.
			new File(_app.getFilesDir(), ZOZNAM).delete();
		}
	}

	/** true, ak je zoznam bez chyby a v platnosti. */
	private static boolean nacitaj(String text, boolean zoServera) {
		try {
			JSONObject data = new JSONObject(text);
			if (!"ok".equals(data.optString("stav"))) {
				return false;
			}
			// Seconds times 1000; a missing field gives 0 and the list is rejected as expired.
			long platnostDo = data.optLong("platnost_do") * 1000;
			if (platnostDo <= System.currentTimeMillis()) {
				return false;
			}

			Map<String, JSONObject> podlaKodu = new HashMap<>();
			Map<String, JSONObject> projekcie = new HashMap<>();
			JSONArray pr = data.optJSONArray("projekcie");
			for (int i = 0; pr != null && i < pr.length(); i++) {
				projekcie.put(pr.getJSONObject(i).optString("id"), pr.getJSONObject(i));
			}
			JSONArray va = data.optJSONArray("v");
			for (int i = 0; va != null && i < va.length(); i++) {
				podlaKodu.put(va.getJSONObject(i).optString("k"), va.getJSONObject(i));
			}
			Map<String, String> neplatne = new HashMap<>();
			JSONArray na = data.optJSONArray("n");
			for (int i = 0; na != null && i < na.length(); i++) {
				neplatne.put(na.getJSONObject(i).optString("k"), na.getJSONObject(i).optString("x"));
			}
			synchronized (stateLock) {
				_podlaKodu = podlaKodu;
				_projekcie = projekcie;
				_neplatne = neplatne;
				_platnostDo = platnostDo;
				// A fresh download uses the current time; a list read from the file uses its own
				// "cas" field, in seconds, so the shown time stays the original download time.
				_stiahnute = zoServera ? System.currentTimeMillis() : data.optLong("cas") * 1000;
				// vstupenky, ktoré už zoznam vedie ako použité, netreba držať medzi miestne použitými
				for (JSONObject stav : podlaKodu.values()) {
					// Locally used ids are dropped once the list itself marks them with u == 1, so
					// _pouzite does not grow across downloads.
					if (stav.optInt("u") == 1) {
						_pouzite.remove(stav.optString("i"));
					}
				}
			}
			return true;
		} catch (Exception e) {
			Dennik.zapis("offline", "zlý zoznam: " + e.getClass().getSimpleName());
			return false;
		}
	}

	/** Overí vstupenku bez internetu podľa stiahnutého zoznamu. Vráti null, ak zoznam nie je. */
	public static EntranceInfo over(String code, boolean isShowRestricted, ShowDetails details) {
		if (_app == null || !maZoznam()) {
			return null;
		}
		EntranceInfo result = new EntranceInfo();
		result.ticketNumber = code;
		result.history = new HistoryItem[0];
		// Download time, shown in messages as a hint that the verdict is only as fresh as the
		// list.
		String orientacne = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(_stiahnute));
		JSONObject s;
		String prevzata;
		String neplatny;
		synchronized (stateLock) {
			s = _podlaKodu.get(code);
			// Both maps are read under one lock hold, so the list and the local usage come from
			// the same state.
			prevzata = s == null ? null : _pouzite.get(s.optString("i"));
			neplatny = s == null ? _neplatne.get(code) : null;
		}
		if (!platnyKod(code)) {
			result.status = "nespravny_format_cisla_vstupenky";
			return oznac(result, _app.getString(R.string.OFF_zly_kod));
		} else if (s == null && neplatny != null) {
			result.status = "nenajdena_vstupenka";
			return oznac(result, _app.getString("s".equals(neplatny) ? R.string.OFF_stornovana : R.string.OFF_nezaplatena, orientacne));
		} else if (s == null) {
			// A well-formed code that is neither in the list nor among the invalid codes gets the
			// used-ticket status code, with its own "not in list" message.
			result.status = "vstupenka_uz_bola_pouzita";
			return oznac(result, _app.getString(R.string.OFF_nie_v_zozname, orientacne));
		}

		result.ticketId = s.optString("i");
		result.showId = s.optString("p");
		result.show = predstavenie(s);
		if (s.optString("fc", "").length() > 0) {
			result.fakturaInfo = _app.getString(R.string.OFF_faktura, s.optString("fc"), s.optInt("fp"));
		}

		// The show check applies only in restricted mode and only when the selected show has an
		// id.
		if (isShowRestricted && details != null && details.id != null && !details.id.equals(result.showId)) {
			result.status = "vstupenka_je_urcena_na_ine_predstavenie";
			return oznac(result, _app.getString(R.string.OFF_ine));
		} else if (s.optInt("u") == 1 || prevzata != null) {
			HistoryItem item = new HistoryItem();
			// pouzita always stores "time|who", so the split gives two parts. Without a local
			// record, the time falls back to a "before the download time" message.
			String[] ck = prevzata == null ? null : prevzata.split("\\|", 2);
			item.dateTime = ck != null ? ck[0] : _app.getString(R.string.OFF_pred, orientacne);
			item.state = "vstup overený";
			item.checkTaker = ck != null && ck.length > 1 ? ck[1] : "";
			result.history = new HistoryItem[]{item};
			result.status = "vstupenka_uz_bola_pouzita";
			return oznac(result, ck != null ? _app.getString(R.string.OFF_pouzita_kde, ck[0], ck[1]) : _app.getString(R.string.OFF_pouzita, orientacne));
		} else if (s.optInt("zk") == 1) {
			Discount zlava = new Discount();
			zlava.name = s.optString("zn");
			result.discounts = new Discount[]{zlava};
			result.status = "skontrolujte_zlavu";
			return oznac(result, _app.getString(R.string.OFF_zlava));
		}

		result.status = "ok";
		String kto = Nastavenia.oznacenie(_app);
		// Marking the ticket before queueing makes a second scan of the same code report it as
		// used, and the true flag tells the neighbours.
		pouzita(result.ticketId, System.currentTimeMillis(), kto, true);
		zarad("vstup", result.ticketId, code);
		return oznac(result, _app.getString(R.string.OFF_platna, orientacne));
	}

	/** Posledný výsledok bez spojenia a jeho dôvod pre obrazovku. */
	private static EntranceInfo _posledna;
	private static String _dovod;

	/** Zapamätá si výsledok bez spojenia a jeho dôvod. */
	private static EntranceInfo oznac(EntranceInfo vysledok, String dovod) {
		_posledna = vysledok;
		_dovod = dovod;
		Dennik.zapis("offline", "bez spojenia: " + vysledok.status);
		return vysledok;
	}

	/** Bol tento výsledok vyhodnotený bez spojenia? */
	public static boolean bezSpojenia(EntranceInfo vysledok) {
		// Identity, not equality: only the most recent result from oznac or rozhodnutie counts as
		// offline.
		return vysledok != null && vysledok == _posledna;
	}

	/**
	 * Row and seat always come from the ticket record; name, hall, date and time stay unset when
	 * the show id is not among the projections.
	 */
	private static Show predstavenie(JSONObject s) {
		Show show = new Show();
		JSONObject p;
		synchronized (stateLock) {
			p = _projekcie == null ? null : _projekcie.get(s.optString("p"));
		}
		if (p != null) {
			show.name = p.optString("nazov");
			show.place = p.optString("sala");
			show.date = p.optString("datum");
			show.time = p.optString("cas");
		}
		show.row = s.optString("r");
		show.seat = s.optString("s");
		return show;
	}

	/** Kontrola, že číslo zodpovedá formátu: 5 číslic CRC + číslo + kontrolná číslica. */
	static boolean platnyKod(String code) {
		if (code == null || code.length() < 7 || !code.matches("\\d+")) {
			return false;
		}
		// číslo medzi CRC a kontrolnou číslicou, bez úvodných núl
		String auditnaCast = code.substring(5, code.length() - 1).replaceFirst("^0+", "");
		if (auditnaCast.isEmpty()) {
			return false;
		}
		return cwbarcode(auditnaCast).equals(code);
	}

	/** CRC-16 čísla, číslo doplnené na párnu dĺžku a kontrolná číslica s váhami 3 a 1 odzadu. */
	static String cwbarcode(String code) {
		// CRC-16 with start 0xFFFF and reflected polynomial 0xA001, the MODBUS variant, taken over
		// the characters of the number. Its largest value, 65535, always fits the five digits
		// below.
		int crc = 0xffff;
		for (int i = 0; i < code.length(); i++) {
			crc ^= code.charAt(i);
			for (int j = 0; j < 8; j++) {
				int ls = crc & 0x01;
				crc >>= 1;
				if (ls == 1) {
					crc ^= 0xA001;
				}
			}
		}
		String r = String.format(Locale.ROOT, "%05d", crc) + (code.length() % 2 > 0 ? "0" + code : code);
		int s = 0;
		boolean odd = true;
		// Weights alternate 3, 1, 3… starting from the last digit. Example: for "1234", 4·3 + 3·1
		// + 2·3 + 1·1 = 22, so the check digit is (10 − 2) % 10 = 8. A sum ending in 0 gives 0.
		for (int i = r.length() - 1; i >= 0; i--) {
			s += (r.charAt(i) - 48) * (odd ? 3 : 1);
			odd = !odd;
		}
		return r + (10 - (s % 10)) % 10;
	}

	/** Zapamätá si, že vstupenka bola použitá (čas a kto); ak treba, oznámi to susedom. */
	static void pouzita(String id, long cas, String kto, boolean poslatSusedom) {
		if (id == null || id.isEmpty()) {
			return;
		}
		String ck = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(cas)) + "|" + kto;
		synchronized (stateLock) {
			// The first record wins, so later marks from the server or the neighbours never
			// overwrite the original time and operator.
			if (!_pouzite.containsKey(id)) {
				_pouzite.put(id, ck);
			}
		}
		// Only when asked does it broadcast the use to neighbouring devices.
		if (poslatSusedom) {
			Susedia.posli(id, cas);
		}
	}

	/** Je tento lístok v zozname? */
	static boolean pozna(String idListka) {
		synchronized (stateLock) {
			if (_podlaKodu == null) {
				return false;
			}
			// The map is keyed by code, so looking up a ticket id needs a linear scan of all
			// records.
			for (JSONObject t : _podlaKodu.values()) {
				if (idListka.equals(t.optString("i"))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Keď server pustil vstupenku, zapamätá si ju ako použitú aj pre režim bez spojenia.
	 */
	public static void poVysledkuServera(EntranceInfo vysledok) {
		// Offline results are skipped because over already recorded them, and only an "ok" result
		// from the server counts as an entry.
		if (vysledok != null && !bezSpojenia(vysledok) && _app != null && "ok".equals(vysledok.status)) {
			pouzita(vysledok.ticketId, System.currentTimeMillis(), Nastavenia.oznacenie(_app), true);
		}
	}

	/**
	 * Uloží rozhodnutie obsluhy (povolenie, odmietnutie, výstup) do fronty.
	 * Vráti true, ak sa rozhodnutie uložilo.
	 */
	public static boolean rozhodnutie(String sekvencia, String idVstupenky, EntranceInfo info) {
		String akcia = "allow".equals(sekvencia) ? "povoleny"
				: "deni".equals(sekvencia) ? "odoprety"
				: "exit".equals(sekvencia) ? "vystup" : null;
		if (akcia == null || _app == null) {
			return false;
		}
		// Only "allow" marks the ticket used; refusals and exits are just queued.
		if ("povoleny".equals(akcia)) {
			pouzita(idVstupenky, System.currentTimeMillis(), Nastavenia.oznacenie(_app), true);
		}
		if (!zarad(akcia, idVstupenky, info == null ? null : info.ticketNumber)) {
			return false;
		}
		// Replacing _posledna makes bezSpojenia(info) true, so the screen strip shows the "saved"
		// message for this decision.
		if (info != null) {
			_posledna = info;
			_dovod = _app.getString(R.string.OFF_ulozene);
		}
		return true;
	}

	/** Pridá do fronty záznam: i (id vstupenky), k (kód), c (Unix čas) a a (akcia); false, ak sa nezapísal. */
	private static boolean zarad(String a, String idVstupenky, String k) {
		try {
			JSONObject z = new JSONObject();
			z.put("i", idVstupenky == null ? "" : idVstupenky);
			z.put("k", k == null ? "" : k);
			z.put("c", System.currentTimeMillis() / 1000);
			z.put("a", a);
			// Reading, appending and writing under one lock hold keeps simultaneous appends from
			// losing each other's records.
			synchronized (stateLock) {
				JSONArray fronta = frontaNacitaj();
				fronta.put(z);
				if (!uloz(FRONTA, fronta.toString())) {
					Dennik.zapis("offline", "fronta: zápis zlyhal");
					return false;
				}
			}
			Dennik.zapis("offline", "do fronty: " + a);
			if (_app != null) {
				// Each append also schedules background sending through OdoslanieNaPozadi.
				OdoslanieNaPozadi.naplanuj(_app);
			}
			obnovStav();
			return true;
		} catch (Exception e) {
			Dennik.zapis("offline", "fronta: " + e.getClass().getSimpleName());
			return false;
		}
	}

	/** Dohná nahromadené vstupy; true, ak je fronta potom prázdna. */
	static boolean dohnatTeraz(Context context) throws Exception {
		_app = context.getApplicationContext();
		// Runs on the same worker thread, so it never overlaps a periodic catch-up. It blocks the
		// calling thread up to 90 s, and a timeout or a failure is thrown to the caller.
		_vlakno.submit(Offline::dohnat).get(90, TimeUnit.SECONDS);
		synchronized (stateLock) {
			return frontaNacitaj().length() == 0;
		}
	}

	/** Načíta frontu bez záznamov starších ako deň. */
	private static JSONArray frontaNacitaj() {
		try {
			String text = citaj(FRONTA);
			JSONArray vsetky = text == null ? new JSONArray() : new JSONArray(text);
			JSONArray aktualna = new JSONArray();
			// Cutoff in seconds, matching the "c" field. Example: now = 1,000,000 s keeps records
			// with c above 913,600.
			long od = System.currentTimeMillis() / 1000 - FRONTA_VEK_MS / 1000;
			// berie najviac posledných 2000 záznamov
			for (int i = Math.max(0, vsetky.length() - 2000); i < vsetky.length(); i++) {
				if (vsetky.getJSONObject(i).optLong("c") > od) {
					aktualna.put(vsetky.getJSONObject(i));
				}
			}
			return aktualna;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static void dohnat() {
		JSONArray fronta;
		synchronized (stateLock) {
			fronta = frontaNacitaj();
		}
		if (fronta.length() == 0) {
			return;
		}
		JSONArray davka = new JSONArray();
		// Sends at most 500 records per round; the rest wait for the next round.
		for (int i = 0; i < fronta.length() && i < FRONTA_NAJVIAC; i++) {
			davka.put(fronta.opt(i));
		}
		Map<String, String> p = new HashMap<>();
		p.put("zaznamy", davka.toString());
		p.put("zariadenie", Nastavenia.dev(_app).replace(' ', '_'));
		// A null response leaves the queue untouched, so the same batch is sent again next time.
		String text = SingletonStore.Singleton(ICoreConnector.class).PosliFormular("/ajax_vstup_dohnat.php", p);
		if (text == null) {
			return;
		}

		try {
			JSONObject data = new JSONObject(text);
			if (!"ok".equals(data.optString("stav"))) {
				Dennik.zapis("offline", "dohnanie: " + data.optString("stav"));
				return;
			}
			int bezChyby = 0;
			JSONArray vysledky = data.optJSONArray("vysledky");
			for (int i = 0; vysledky != null && i < vysledky.length(); i++) {
				JSONObject v = vysledky.getJSONObject(i);
				String stav = v.optString("v");
				// A duplicate means another device let the same ticket in first. It is written to
				// the history as a warning and logged as an anomaly, with the first time and
				// device when the server gives them.
				if ("duplicita".equals(stav)) {
					String kedy = v.has("prvy_cas")
							? new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(v.optLong("prvy_cas") * 1000))
							: "?";
					String kde = v.optString("prvy_zariadenie", _app.getString(R.string.OFF_iny_mobil));
					String sprava = _app.getString(R.string.OFF_duplicita, kedy, kde);
					Historia.zapis(_app, v.optString("k"), Signal.Stav.POZOR, sprava, "");
					Dennik.anomalia("bez spojenia: vstupenka pustená 2× (prvý " + kedy + ", " + kde + ")");
				} else if ("ok".equals(stav) || "uz_zapisane".equals(stav)) {
					bezChyby++;
				} else {
					Dennik.zapis("offline", "dohnanie: " + stav);
				}
			}
			Dennik.zapis("offline", "dohnané " + davka.length() + " záznamov, v poriadku " + bezChyby);
			obnovStav();

			// Vymaže iba dohnané.
			// Záznamy pribudnuté počas dohnávania zostanú vo fronte.
			synchronized (stateLock) {
				JSONArray aktualna = frontaNacitaj();
				JSONArray zostane = new JSONArray();
				// Drops each sent record once, found by its content, because the reloaded queue
				// may have lost records at the front that grew older than a day meanwhile.
				List<String> poslane = new ArrayList<>();
				for (int i = 0; i < davka.length(); i++) {
					poslane.add(String.valueOf(davka.opt(i)));
				}
				for (int i = 0; i < aktualna.length(); i++) {
					if (!poslane.remove(String.valueOf(aktualna.opt(i)))) {
						zostane.put(aktualna.opt(i));
					}
				}
				uloz(FRONTA, zostane.toString());
			}
		} catch (Exception e) {
			Dennik.zapis("offline", "dohnanie: " + e.getClass().getSimpleName());
		}
	}

	/**
	 * Pod hlavičkou položí pruh: na skeneri stav režimu, inak dôvod výsledku bez spojenia.
	 */
	public static void oznacObrazovku(android.widget.RelativeLayout layout, View hlavicka, View obsah, EntranceInfo info) {
		// The strip is found by its tag and removed first, so repeated calls never stack strips.
		View stary = layout.findViewWithTag("offline_pruh");
		if (stary != null) {
			layout.removeView(stary);
		}
		// The scanner screen is recognised by the class name of the content view.
		boolean skener = obsah.getClass().getSimpleName().contains("ScannerState");
		if (!skener && !bezSpojenia(info)) {
			return;
		}

		Context ctx = layout.getContext();
		float m = ctx.getResources().getDisplayMetrics().density;
		TextView pruh = new TextView(ctx);
		pruh.setTag("offline_pruh");
		if (skener) {
			Offline.ukazStav(pruh);
		} else {
			pruh.setText(_dovod);
		}
		pruh.setTextColor(0xFFFFFFFF);
		pruh.setBackgroundColor(0xCC000000);
		pruh.setTypeface(null, android.graphics.Typeface.BOLD);
		pruh.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, skener ? 13 : 15);
		pruh.setGravity(android.view.Gravity.CENTER);
		int okraj = (int) (6 * m);
		pruh.setPadding(okraj, okraj, okraj, okraj);
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// BELOW needs the header to be a sibling with an id; otherwise the strip goes to the top
		// of the layout.
		if (hlavicka != null && hlavicka.getParent() == layout && hlavicka.getId() != View.NO_ID) {
			mParams.addRule(RelativeLayout.BELOW, hlavicka.getId());
		} else {
			mParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		if (skener) {
			// Only the scanner strip needs an id, because the scanner content is placed below it.
			pruh.setId(View.generateViewId());
		}
		layout.addView(pruh, mParams);

		if (skener) {
			// obsah skenera začne pod pruhom
			RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			oParams.addRule(RelativeLayout.BELOW, pruh.getId());
			obsah.setLayoutParams(oParams);
			return;
		}
		// On a result screen the reason is also added as a smaller line in the ticket info text.
		View twInfo = obsah.findViewById(R.id.TICKET_twInfo);
		if (twInfo instanceof TextView) {
			pridajRiadok((TextView) twInfo, _dovod);
		}
	}

	/** Doplní do informácií o vstupenke faktúru a dôvod. */
	public static void doplnInfo(View obrazovka, EntranceInfo info) {
		// The scanner screen has no ticket info, so nothing is added there.
		if (info == null || obrazovka.getClass().getSimpleName().contains("ScannerState")) {
			return;
		}
		View tw = obrazovka.findViewById(R.id.TICKET_twInfo);
		if (!(tw instanceof TextView)) {
			return;
		}
		TextView titulok = (TextView) tw;
		pridajRiadok(titulok, info.fakturaInfo);
		pridajRiadok(titulok, info.dovodText);
	}

	private static void pridajRiadok(TextView tw, String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		CharSequence pred = tw.getText() == null ? "" : tw.getText();
		// Text already shown is skipped, so calling this again does not repeat lines.
		if (pred.toString().contains(text)) {
			return;
		}
		android.text.SpannableStringBuilder zmena = new android.text.SpannableStringBuilder(pred);
		if (zmena.length() > 0) {
			zmena.append('\n');
		}
		int z = zmena.length();
		zmena.append(text);
		// pridaný riadok je menším písmom
		zmena.setSpan(new android.text.style.RelativeSizeSpan(0.75f), z, zmena.length(),
				android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Lifts any line limit so the added line is not cut off.
		tw.setMaxLines(Integer.MAX_VALUE);
		tw.setText(zmena);
	}

	/** Je pri tomto vstupe uvedená faktúra? */
	public static boolean faktura(EntranceInfo info) {
		return info != null && info.fakturaInfo != null && info.fakturaInfo.length() > 0;
	}

	private static String citaj(String subor) {
		// Returns null when the file is missing or cannot be read.
		File f = new File(_app.getFilesDir(), subor);
		if (!f.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] b = new byte[(int) f.length()];
			int pos = 0;
			// A single read may return fewer bytes than asked for, so it loops until the buffer is
			// full or the stream ends.
			while (pos < b.length) {
				int c = in.read(b, pos, b.length - pos);
				if (c < 0) {
					break;
				}
				pos += c;
			}
			return new String(b, 0, pos, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean uloz(String subor, String text) {
		File cielovy = new File(_app.getFilesDir(), subor);
		// Writes to a temporary file and then renames it, so a failed or interrupted write leaves
		// the previous file in place; false tells the caller that nothing was written.
		File docasny = new File(_app.getFilesDir(), subor + ".tmp");
		try (FileOutputStream out = new FileOutputStream(docasny)) {
			out.write(text.getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		}
		return docasny.renameTo(cielovy);
	}
}
