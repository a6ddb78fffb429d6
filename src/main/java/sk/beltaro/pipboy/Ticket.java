/*
 * Runs ticket checking at an entrance. Codes from a keyboard-style scanner (dispatchKeyEvent), the
 * camera, manual entry, or the "kod" intent extra all meet in onTicketScanned. Codes that are not
 * 16 long go to DK.over first; the rest go to CheckProjection, which asks ICoreConnector (falling
 * back to Offline.over) and picks a result view by status. changeView swaps the single main view
 * and calls poVysledku, which signals the result, records it, and sets a pause during which
 * scanner input is dropped. State shared across these paths: _lastInfo, _poslednyKod,
 * _scannerEnabled, and _skenCas with its 15 s watchdog posted on _hPocet.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ErrorLog;
import sk.beltaro.core.ICoreConnector;
import sk.beltaro.data.EntranceInfo;
import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.views.IScannerStateListener;
import sk.beltaro.pipboy.views.ViewScannerState;
import sk.beltaro.pipboy.views.ViewTicketExitOk;
import sk.beltaro.pipboy.views.ViewTicketMultiCheck;
import sk.beltaro.pipboy.views.ViewTicketMultiErr;
import sk.beltaro.pipboy.views.ViewTicketMultiOk;
import sk.beltaro.pipboy.views.ViewTicketSingleCheck;
import sk.beltaro.pipboy.views.ViewTicketSingleErr;
import sk.beltaro.pipboy.views.ViewTicketSingleOk;

public class Ticket extends Activity implements View.OnClickListener,
                                                DialogInterface.OnClickListener
{
    /**
     * Values stored as view tags and switched on in onClick(View); they must stay distinct, and a
     * view whose tag is not an Integer is ignored there.
     */
    public static final int BID_ENTER_TICKET_NUMBER 	= 1;
    public static final int BID_CHECK_ACCESS_ALLOWED 	= 2;
    public static final int BID_CHECK_ACCESS_DENIED 	= 3;
    public static final int BID_BACK 			        = 4;
    public static final int BID_MODE                    = 5;
    public static final int BID_INFO                    = 6;
    public static final int BID_LOGOUT                  = 7;
	public static final int BID_ENTRANCE 				= 8;
	public static final int BID_CHECK_EXIT_ALLOWED 		= 9;
	public static final int BID_PRIPOJIT_CITACKU        = 10;

	/**
	 * The short pause follows a valid ticket (outside a faktura) and the long one follows any
	 * problem. Both are used for the scanner dead time in _pauzaDo and for the camera re-scan
	 * delay in kameraZnova.
	 */
	static final long PAUZA_OK_MS = 2500, PAUZA_PROBLEM_MS = 5000;

    private ImageButton _bLogout, _bMode;
    private RelativeLayout _mainLayout;
    private View _mainView;
    /**
     * Guards every swap or read of _mainView in changeView, onConfigurationChanged and
     * scannerOnlineStateChanged.
     */
    private final Object _mainViewLock = new Object();
    /**
     * Shared by every main view: placed below the top bar and pulled up by 40 dp. When the camera
     * button exists, umiestniKameru replaces these params on the view with its own.
     */
    private RelativeLayout.LayoutParams _mainLayoutParams;

	/**
	 * Static and volatile, so the static GetLastTicketInfo and the background doInBackground of
	 * SendEntranceAction read the latest value. CheckProjection sets it, and card and error paths
	 * clear it to null.
	 */
	private volatile static EntranceInfo _lastInfo;
    /**
     * _poslednyKod holds the last code accepted by onTicketScanned; poVysledku treats null as
     * "nothing scanned yet" and stays silent. _poslednyZdroj is the label written to the logs.
     */
    private String _poslednyKod, _poslednyZdroj;
    /**
     * SystemClock.elapsedRealtime at scan start. Zero means no result is pending, which the
     * watchdog and the duration in Dennik.sken both rely on.
     */
    private long _skenCas;
    /**
     * One-shot source label: onTicketScanned reads it for _poslednyZdroj and then sets it back to
     * null.
     */
    private String _zdroj;
    /**
     * Camera callbacks set _zKamery right before calling onTicketScanned, which copies it into
     * _poslednyZKamery and resets it. This way only the scan that follows sees the camera flag.
     */
    private boolean _zKamery, _poslednyZKamery;
    /**
     * True between onResume and onPause. Counter polling and delayed camera re-scans check it
     * before running.
     */
    private boolean _naObrazovke;
    private Button _kameraHore, _kameraPrepni;
    /**
     * Wall-clock milliseconds up to which Enter-terminated scanner input is discarded. poVysledku
     * and the card paths set it.
     */
    private long _pauzaDo;
    private boolean _bezZapisu; // po rozhodnutí operátora nezapisuj ešte raz
// posledný známy stav klávesnice – podľa jeho zmeny sa zistí pripojenie čítačky
    private int _oldKeyboardState = Configuration.KEYBOARD_UNDEFINED;
// čítačka sa správa ako klávesnica: znaky sa zbierajú až po Enter
    private final Object _numberBuilderLock = new Object();
    /**
     * Never cleared in place: it is replaced with a new builder under _numberBuilderLock, both on
     * Enter and when the scanner connects or disconnects.
     */
    private StringBuilder _numberBuilder = new StringBuilder();
// surové znaky od posledného Enter (najviac 300) pre kodZoSkenera
    private final StringBuilder _surovy = new StringBuilder();
    private class ScannerBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
// broadcast receiver for usb scanner
    private final ScannerBroadcastReceiver _scannerStateReceiver = new ScannerBroadcastReceiver();
// detekcia pripojenia a odpojenia čítačky
    private final InputManager.InputDeviceListener _citackaListener = new InputManager.InputDeviceListener()
    {
        // Both add and remove recompute isScannerConnected instead of inspecting deviceId, so any
        // device change refreshes the connected state shown.
        @Override
        public void onInputDeviceAdded(int deviceId) { scannerOnlineStateChanged(isScannerConnected()); }
        @Override
        public void onInputDeviceRemoved(int deviceId) { scannerOnlineStateChanged(isScannerConnected()); }
        @Override
        public void onInputDeviceChanged(int deviceId) {}
    };

    /**
     * Created in onCreate and replaced on every play. stopSound dereferences both, so they must
     * not be null once the activity is running.
     */
    private MediaPlayer _soundError;
    private MediaPlayer _soundWarning;

	/**
	 * Starts in multi mode. In single mode _singleShowDetails holds the chosen show, and
	 * CheckProjection receives !_isMulti as its second argument.
	 */
	private boolean _isMulti = true;
	private ShowDetails _singleShowDetails = null;
	/**
	 * Set to false while a used-ticket check awaits the operator. Scans, back, home, logout, mode
	 * and manual entry are ignored until an allow, deny or exit button sets it true again.
	 */
	private volatile boolean _scannerEnabled = true;
// watchdog: ak do 15 s po skene neprišiel výsledok, uložíme to ako anomáliu
    private final Runnable _bezVysledku = () -> {
        // poVysledku and the card paths zero _skenCas and remove this callback. An anomaly is
        // logged only when no result view arrived within 15 s.
        if (_skenCas != 0) {
            Dennik.anomalia("sken bez výsledku do 15 s: " + _poslednyKod
                + " (" + _poslednyZdroj + ")");
            _skenCas = 0;
        }
    };
    /**
     * Main-looper handler shared by counter polling and the scan watchdog. Callbacks are removed
     * by Runnable identity, so each one is stored in a field.
     */
    private final Handler _hPocet = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so obnovPocet and onPause can remove exactly the pending poll.
     */
    private final Runnable _nacitajPocet = this::nacitajPocet;
// z surových znakov skenera vytiahne číslice za posledným „k=“ (aspoň 8);
// ak tam číslo nie je, vráti pôvodný reťazec
    private String kodZoSkenera(String povodny)
    {
        // Reads the raw characters since the last Enter, not the translated digits. Letters and
        // punctuation of a longer scanned string are therefore still available here.
        String surovy = _surovy.toString();
        int i = surovy.lastIndexOf("k=");
        if (i < 0) return povodny;
        StringBuilder cislo = new StringBuilder();
        // Collects the unbroken run of digits right after the last "k=". Example: raw
        // "x?k=123456789&y" yields "123456789" (9 digits, at least 8), so that value replaces the
        // code; "k=1234" yields 4 digits and the original string is returned.
        for (int j = i + 2; j < surovy.length() && Character.isDigit(surovy.charAt(j)); j++)
            cislo.append(surovy.charAt(j));
        return cislo.length() >= 8 ? cislo.toString() : povodny;
    }

	/**
	 * Sends the operator's decision on the last ticket in the background. Arguments are {verb,
	 * ticketId} with verb "allow", "deni" or "exit"; the result carries action code 1, 2 or 3 (0
	 * for unknown) and whether it succeeded.
	 */
	private class SendEntranceAction extends AsyncTask<String, Void, SendEntranceAction.ActionResult>
	{
		ProgressDialog _dialog;
		Ticket _context;
		int action;
		/**
		 * action 0 means too few arguments or an unknown verb; onPostExecute then shows the
		 * connection toast.
		 */
		public class ActionResult
		{
			public int     action;
			public boolean result;
			public ActionResult(int action, boolean result)
			{
				this.action = action;
				this.result = result;
			}
		}

		public SendEntranceAction(Ticket context)
		{
			_context = context;
			action = 0;
		}
	
		@Override
		protected void onPreExecute()
		{
	        // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
	        // dialog.
	        _dialog = new ProgressDialog(_context);
	        _dialog.setMessage(_context.getResources().getString(R.string.dialog_please_wait));
	        _dialog.setCancelable(false);
	        _dialog.show();
		}

		@Override
		protected ActionResult doInBackground(String... arg0)
		{
			ActionResult result = new ActionResult(0, false);
			// Fewer than two arguments gives (0, false), which ends in the error toast.
			if (arg0.length < 2)
				return result;

            final ICoreConnector coreConnector = SingletonStore.Singleton(ICoreConnector.class);
            // Works on a single snapshot of the shared _lastInfo for both the online and offline
            // paths.
            EntranceInfo info = _lastInfo;

            // When Offline.bezSpojenia reports no connection, the server is skipped entirely. The
            // verb maps to the same codes as below, and Offline.rozhodnutie alone decides.
            if (Offline.bezSpojenia(info))
            {
                result.action = "allow".equals(arg0[0]) ? 1 : "deni".equals(arg0[0]) ? 2
                    : "exit".equals(arg0[0]) ? 3 : 0;
                result.result = Offline.rozhodnutie(arg0[0], arg0[1], info);
                return result;
            }

			if ("allow".equals(arg0[0]))
			{
				result.action = 1;
				result.result = coreConnector.AllowEntrance(arg0[1]);
			}
			else if ("deni".equals(arg0[0]))
			{
				result.action = 2;
				result.result = coreConnector.DeniEntrance(arg0[1]);
			}
			else if ("exit".equals(arg0[0]))
			{
				result.action = 3;
				result.result = coreConnector.AllowExit(arg0[1]);
			}

            // A failed server call for a known verb gets a second chance through
            // Offline.rozhodnutie. An unknown verb keeps action 0 and result false.
            if (!result.result && result.action != 0)
                result.result = Offline.rozhodnutie(arg0[0], arg0[1], info);

			return result;
		}

		@Override
		protected void onPostExecute(ActionResult result)
		{
	        _dialog.dismiss();
			// Only a successful known action replaces the view. On failure the current view stays
			// and a toast appears, even though onClick has already re-enabled the scanner.
			if (result.result && result.action != 0)
			{
				if (result.action == 1)
				{
					if (_isMulti)
					{
						changeView(ViewTicketMultiOk.CreateInstance(_context, _context, isScannerConnected(), _lastInfo));
					}
					else
					{
						changeView(ViewTicketSingleOk.CreateInstance(
							_context, _context, isScannerConnected(), _lastInfo, _singleShowDetails));
					}
				}
				else if (result.action == 2)
				{
					if (_isMulti)
					{
						// Deny shows the error view without ticket info.
						changeView(ViewTicketMultiErr.CreateInstance(_context, _context, isScannerConnected(), null, false));
					}
					else
					{
						changeView(ViewTicketSingleErr.CreateInstance(
							_context, _context, isScannerConnected(), null, _singleShowDetails));
					}
				}
				else if (result.action == 3)
				{
					if (_isMulti)
					{
						changeView(ViewTicketExitOk.CreateInstance(_context, _context, isScannerConnected(), _lastInfo));
					}
					else
					{
						// In single mode the exit view is built from the selected show instead of
						// _lastInfo.
						changeView(ViewTicketExitOk.CreateInstance(_context, _context, isScannerConnected(), _singleShowDetails));
					}
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "ERROR: Check connection", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Arguments are {code, "true"/"false"}; the flag is the single-mode switch passed on to
	 * CheckProjection and Offline.over.
	 */
	private class CheckProjection extends AsyncTask<String, Void, EntranceInfo>
	{
		ProgressDialog _dialog;
		Ticket _context;

		public CheckProjection(Ticket context)
		{
			_context = context;
		}
	
		@Override
		protected void onPreExecute()
		{
	        _dialog = new ProgressDialog(_context);
	        _dialog.setMessage(_context.getResources().getString(R.string.dialog_please_wait));
	        _dialog.setCancelable(false);
	        _dialog.show();
		}

		@Override
		protected EntranceInfo doInBackground(String... arg0)
		{
			EntranceInfo info = SingletonStore.Singleton(ICoreConnector.class)
                .CheckProjection(arg0[0], Boolean.valueOf(arg0[1]));
			// A null server answer falls back to Offline.over with the same arguments and the
			// selected show. Null is returned only if both fail.
			if (info == null)
                info = Offline.over(arg0[0], Boolean.valueOf(arg0[1]), _singleShowDetails);
            return info;
		}

        /**
         * One-shot flag per task instance; each scan executes a new instance. When the DK.over
         * callback re-runs onPostExecute(info) after finding no card, the flag is already false,
         * so the same status falls through to the normal error view instead of looping.
         */
        private boolean _kartaSkus = true;
		@Override
		protected void onPostExecute(final EntranceInfo info)
		{
	        _dialog.dismiss();
	        
			// Neither the server nor offline data answered: the idle scanner view is restored
			// (with show details only in single mode) and the connection-lost dialog shows
			// Offline.stav.
			if (info == null)
			{
				_lastInfo = null;
		       	playSoundError();
				changeView(ViewScannerState.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(),
					(_isMulti || _singleShowDetails == null)
					? null
					: _singleShowDetails.name,
					(_isMulti || _singleShowDetails == null)
					? null
					: _singleShowDetails.hall + ", " + _singleShowDetails.date + ", " + _singleShowDetails.timeStart
				));

                // Skips the dialog when the activity is already finishing, since its window is
                // going away.
                if (!_context.isFinishing())
                    new AlertDialog.Builder(_context)
                        .setMessage(_context.getResources().getString(R.string.TICKET_msg_ConnectionLost)
                            + "\n\n" + Offline.stav(_context))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

				return;
			}

            _lastInfo = info;
            // Called for every non-null result, including those produced by Offline.over.
            Offline.poVysledkuServera(info);

			switch (info.status)
			{
			
			case "nenajdena_vstupenka":
                // A 16-character code the server does not know may still be a card: DK.over gets
                // one try. The break leaves the current view unchanged until the callback shows
                // the card or re-enters this method.
                if (_kartaSkus && _poslednyKod != null && _poslednyKod.length() == DK.DLZKA_VSTUPENKY) {
                    _kartaSkus = false;
                    DK.over(_context, _poslednyKod, karta -> {
                        if (karta != null) kartaNaskenovana(karta);
                        else onPostExecute(info);
                    });
                    break;
                }
		       	playSoundError();
				if (_isMulti)
				{
					changeView(ViewTicketMultiErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, true));
				}
				else
				{
					changeView(ViewTicketSingleErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;
					
			case "nespravny_format_cisla_vstupenky":
                if (_kartaSkus && _poslednyKod != null && _poslednyKod.length() == DK.DLZKA_VSTUPENKY) {
                    _kartaSkus = false;
                    DK.over(_context, _poslednyKod, karta -> {
                        if (karta != null) kartaNaskenovana(karta);
                        else onPostExecute(info);
                    });
                    break;
                }
                // Unlike "not found", a bad format also clears _lastInfo, so the info and entrance
                // buttons afterwards show the missing-info toast.
                _lastInfo = null;
		       	playSoundError();
				if (_isMulti)
				{
					changeView(ViewTicketMultiErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, false));
				}
				else
				{
					changeView(ViewTicketSingleErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;
					
			case "odohrane_predstavenie":
		       	playSoundError();
				if (_isMulti)
				{
					changeView(ViewTicketMultiErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, true));
				}
				else
				{
					changeView(ViewTicketSingleErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;
				
			case "predcasny_vstup":
		       	playSoundError();
				if (_isMulti)
				{
					changeView(ViewTicketMultiErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, true));
				}
				else
				{
					changeView(ViewTicketSingleErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;
			
			// Discount check uses the warning sound and the check view, but scanning stays
			// enabled, unlike the used-ticket case below.
			case "skontrolujte_zlavu":
		       	playSoundWarning();
				if (_isMulti)
				{
					changeView(ViewTicketMultiCheck.CreateInstance(_context.getApplicationContext(), _context, info));
				}
				else
				{
					changeView(ViewTicketSingleCheck.CreateInstance(_context.getApplicationContext(), _context, info, _singleShowDetails));
				}
				break;
			
			case "vstupenka_uz_bola_pouzita":
		       	playSoundWarning();
				if (_isMulti)
				{
					changeView(ViewTicketMultiCheck.CreateInstance(_context.getApplicationContext(), _context, info));
				}
				else
				{
					changeView(ViewTicketSingleCheck.CreateInstance(_context.getApplicationContext(), _context, info, _singleShowDetails));
				}
                // Blocks further scanning until the operator presses allow, deny or exit in the
                // check view; onClick re-enables it.
                _scannerEnabled = false;
				break;
			
			case "vstupenka_je_urcena_na_ine_predstavenie":
		       	playSoundError();
				if (_isMulti)
				{
					changeView(ViewTicketMultiErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, true));
				}
				else
				{
					changeView(ViewTicketSingleErr.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;
			
			// A valid ticket plays no sound here; signaling happens in poVysledku through
			// changeView.
			case "ok":
				if (_isMulti)
				{
					changeView(ViewTicketMultiOk.CreateInstance(_context.getApplicationContext(), _context, isScannerConnected(), info));
				}
				else
				{
					changeView(ViewTicketSingleOk.CreateInstance(
						_context.getApplicationContext(), _context, isScannerConnected(), info, _singleShowDetails));
				}
				break;

			// An unknown status keeps the current view, so poVysledku does not run and nothing is
			// signaled or recorded.
			default:
		       	playSoundError();
		    	Toast.makeText(_context, "UNKNOWN RESPONSE: " + info.status, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	/**
	 * Fetches the scheduled shows in the background and opens ShowList for a result; a null list
	 * only shows a toast.
	 */
	private class SelectMode extends AsyncTask<Void, Void, List<ShowDetails>>
	{
		ProgressDialog _dialog;
		Ticket _context;

		public SelectMode(Ticket context)
		{
			_context = context;
		}
	
		@Override
		protected void onPreExecute()
		{
	        _dialog = new ProgressDialog(_context);
	        _dialog.setMessage(_context.getResources().getString(R.string.dialog_please_wait));
	        _dialog.setCancelable(false);
	        _dialog.show();
		}

		@Override
		protected List<ShowDetails> doInBackground(Void... arg0)
		{
			return SingletonStore.Singleton(ICoreConnector.class).GetScheduledShows(false);
		}

		@Override
		protected void onPostExecute(List<ShowDetails> shows)
		{
	        _dialog.dismiss();
			if (shows != null)
			{
				ShowList.startForResult(_context, shows);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Can not get show list.", Toast.LENGTH_SHORT).show();
			}
		}
	}

    // tlačidlo skenovania kamerou nad výsledkom
    private void kameraHore ()
    {
        // The button is built here but added to the layout only by umiestniKameru. onCreate must
        // therefore call this before the first changeView.
        final Button hore = new Button(this);
        hore.setId(View.generateViewId());
        hore.setText(R.string.KAMERA_skenovat);
        hore.setBackgroundResource(R.drawable.bg_btn_biele);
        hore.setTextColor(getResources().getColor(R.color.znacka));
        hore.setTypeface(Typeface.DEFAULT_BOLD);
        hore.setTextSize(18);
        hore.setOnClickListener(v -> {
            // Ignored while a decision is pending. Sounds are stopped before the camera opens, and
            // the code returns through onTicketScanned with the camera flag set.
            if (_scannerEnabled) {
                stopSound();
                Kamera.skenuj(this, kod -> {
                    _zKamery = true;
                    onTicketScanned(kod);
                });
            }
        });
        _kameraHore = hore;
    // druhé tlačidlo: prepnutie kamery – len ak je k dispozícii sunmi kamera
        if (Kamera.sunmiKamera(this)) {
            Button prepni = new Button(this);
            prepni.setId(View.generateViewId());
            prepni.setText(R.string.KAMERA_prepnut);
            prepni.setBackgroundResource(R.drawable.bg_btn_biele);
            prepni.setTextColor(getResources().getColor(R.color.znacka));
            prepni.setTypeface(Typeface.DEFAULT_BOLD);
            prepni.setTextSize(14);
            prepni.setOnClickListener(v -> {
                // Flips the stored "predna_kamera" preference and refreshes the label right away.
                Nastavenia.nastav(this, Nastavenia.PREDNA_KAMERA, !Nastavenia.prednaKamera(this));
                napisKameru();
            });
            _kameraPrepni = prepni;
            napisKameru();
        }
    }

// napíš, ktorá kamera je aktuálne vybraná (menším riadkom pod hlavný nápis)
    private void napisKameru()
    {
        // Needs both buttons; without the switch button the main button keeps its plain label.
        if (_kameraHore == null || _kameraPrepni == null) return;
        String ktora = getString(Nastavenia.prednaKamera(this)
            ? R.string.KAMERA_celna : R.string.KAMERA_spodna);
        SpannableString text = new SpannableString(
            getString(R.string.KAMERA_skenovat) + "\n" + ktora);
        // The span covers the last ktora.length() characters, so only the second line is drawn at
        // 70 %. Example: a 4-character camera name in a 14-character label spans 10..14.
        text.setSpan(new RelativeSizeSpan(0.7f),
            text.length() - ktora.length(), text.length(), 0);
        _kameraHore.setText(text);
        _kameraHore.setAllCaps(false);
    }

    // tlačidlá kamery sa dajú pod lištu (alebo pod offline pruh, ak je zobrazený),
    // výsledok pod ne
    private void umiestniKameru (View view)
    {
        // Without a camera button the main view keeps _mainLayoutParams from changeView.
        if (_kameraHore == null) return;
        float d = getResources().getDisplayMetrics().density;
        View offlinePruh = _mainLayout.findViewWithTag("offline_pruh");
        // Anchors below the offline strip only if it is present and has an id; otherwise below the
        // bar.
        int pod = (offlinePruh != null && offlinePruh.getId() != View.NO_ID)
            ? offlinePruh.getId() : R.id.TICKET_lista;
        RelativeLayout.LayoutParams hore = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(56 * d));
        hore.addRule(RelativeLayout.BELOW, pod);
        hore.leftMargin = hore.rightMargin = Math.round(12 * d);
        // 8 dp from the anchor in landscape, 72 dp in portrait. At density 2.0 that is 16 px or
        // 144 px.
        hore.topMargin = Math.round((getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE ? 8 : 72) * d);
        if (_kameraPrepni != null) {
            // Reserves room for the switch button: 104 dp width plus its 12 dp margin is 116 dp,
            // so 124 dp leaves an 8 dp gap between the two.
            hore.rightMargin = Math.round(124 * d);
            RelativeLayout.LayoutParams prepni = new RelativeLayout.LayoutParams(
                Math.round(104 * d), Math.round(56 * d));
            prepni.addRule(RelativeLayout.BELOW, pod);
            prepni.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            prepni.rightMargin = Math.round(12 * d);
            prepni.topMargin = hore.topMargin;
            // Added only the first time; later calls only update params, so neither button is ever
            // added twice.
            if (_kameraPrepni.getParent() == null) _mainLayout.addView(_kameraPrepni, prepni);
            else _kameraPrepni.setLayoutParams(prepni);
            _kameraPrepni.bringToFront();
        }
        if (_kameraHore.getParent() == null) _mainLayout.addView(_kameraHore, hore);
        else _kameraHore.setLayoutParams(hore);
        RelativeLayout.LayoutParams nizsie = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The result view sits below the camera button and is pulled up by a negative margin, so
        // the two overlap slightly.
        nizsie.addRule(RelativeLayout.BELOW, _kameraHore.getId());
    // s offline pruhom sa výsledok posunie hore menej
        nizsie.topMargin = Math.round((offlinePruh != null ? -24 : -40) * d);
    // ikonu a text stavu čítačky posuň hore len raz (značka v tagu)
        View istav = view.findViewById(R.id.VIEW_iwScannerState);
        // The "posunuta" tag marks a view already shifted, so placing the same view again does not
        // move its icon or text a second time.
        if (istav != null && istav.getTag() == null && istav.getLayoutParams()
            instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)istav.getLayoutParams()).topMargin
                -= Math.round(24 * d);
            istav.setTag("posunuta");
        }
        View tstav = view.findViewById(R.id.VIEW_twScannerState);
        if (tstav != null && tstav.getTag() == null && tstav.getLayoutParams()
            instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)tstav.getLayoutParams()).topMargin -= Math.round(16 * d);
            tstav.setTag("posunuta");
        }
        view.setLayoutParams(nizsie);
        _kameraHore.bringToFront();
    }

    // farba ikony stavu: zelená = čítačka pripojená, červená = nepripojená
    private void farbaSignalu (boolean pripojena)
    {
        // Does nothing before a main view exists, and colors the icon only when it is an
        // ImageView.
        if (_mainView == null) return;
        View ivStav = _mainView.findViewById(R.id.VIEW_iwScannerState);
        if (ivStav instanceof ImageView)
            ((ImageView)ivStav).setColorFilter(pripojena ? 0xFF3DDC6A : 0xFFFF4D4D,
                PorterDuff.Mode.SRC_IN);
    }

    // krátka informácia dole na obrazovke; zmizne sama po 3,5 s alebo po dotyku
    private void infoDole (String text)
    {
        float d = getResources().getDisplayMetrics().density;
        final TextView oznam = new TextView(this);
        oznam.setText(text);
        oznam.setTextColor(getResources().getColor(R.color.znacka));
        oznam.setTextSize(16);
        oznam.setGravity(android.view.Gravity.CENTER);
        oznam.setBackgroundResource(R.drawable.bg_btn_biele);
        int p = Math.round(12 * d);
        oznam.setPadding(p, p, p, p);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.leftMargin = lp.rightMargin = Math.round(24 * d);
        lp.bottomMargin = Math.round(110 * d);
        // Removed either on tap or after 3500 ms. Whichever path runs second finds the view
        // already gone.
        _mainLayout.addView(oznam, lp);
        oznam.bringToFront();
        oznam.setOnClickListener(vv -> _mainLayout.removeView(oznam));
        oznam.postDelayed(() -> _mainLayout.removeView(oznam), 3500);
    }
	
	/**
	 * Updates only the icon and _isMulti; callers set or clear _singleShowDetails themselves.
	 */
	private void changeMode(boolean mode)
	{
		if (mode)
			_bMode.setImageResource(R.mipmap.icon_stat_multi);
		else
			_bMode.setImageResource(R.mipmap.icon_stat_single);
		_isMulti = mode;
	}

	/**
	 * Static accessor for the last server or offline result; null after errors, cards and bad
	 * formats.
	 */
	public static EntranceInfo GetLastTicketInfo()
	{
		return _lastInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vstupenka);

        // inicializácia logovania chýb
        ErrorLog.init(getApplicationContext());

        // Must exist before the first changeView in onCreate, which adds the main view with these
        // params.
        _mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
        _mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.TICKET_lista);
        _mainLayoutParams.topMargin = Math.round(-40 * getResources().getDisplayMetrics().density);
        
        _bLogout = findViewById(R.id.TICKET_bLogout);
        _bLogout.setTag(BID_BACK);
        _bLogout.setOnClickListener(this);
        
        _bMode = findViewById(R.id.TICKET_bMode);
        _bMode.setTag(BID_MODE);
        _bMode.setOnClickListener(this);

        // bunky lišty robia to isté ako ich tlačidlá
        View.OnClickListener bDomov = v -> { if (_scannerEnabled) { setResult(KontrolaMenu.DOMOV); finish(); } };
        View.OnClickListener bSpat  = v -> onBackPressed();
        View.OnClickListener bMode  = v -> _bMode.performClick();
        View.OnClickListener bKoniec= v -> _bLogout.performClick();
        findViewById(R.id.TICKET_bDomov).setOnClickListener(bDomov);
        findViewById(R.id.TICKET_bunkaDomov).setOnClickListener(v -> findViewById(R.id.TICKET_bDomov).performClick());
        findViewById(R.id.TICKET_bunkaSpat).setOnClickListener(bSpat);
        findViewById(R.id.TICKET_bunkaMode).setOnClickListener(bMode);
        findViewById(R.id.TICKET_bunkaLogout).setOnClickListener(bKoniec);

        // Baseline for onConfigurationChanged, which reacts only when the keyboard field changes
        // from this value.
        _oldKeyboardState = getResources().getConfiguration().keyboard;
        _mainView = findViewById(R.id.viewMain);
        _mainLayout = findViewById(R.id.mainLayout);

        // Must precede the first changeView so umiestniKameru finds the button.
        kameraHore();

        // Registered on the application context; onDestroy unregisters it from that same context.
        getApplicationContext().registerReceiver(_scannerStateReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(_citackaListener, null);

		// Starts in the idle scanner view with no show details.
		changeView(ViewScannerState.CreateInstance(getApplicationContext(), this,
			isScannerConnected(getResources().getConfiguration()), null, null));
		// stopSound dereferences these players, so they must exist before any scan or button can
		// reach it.
		_soundError = MediaPlayer.create(this, R.raw.old_phone);
		_soundWarning = MediaPlayer.create(this, R.raw.tug_boat_horn);

        // počítadlo: ručné obnovenie klikom
        findViewById(R.id.TICKET_bunkaPocet).setOnClickListener(c -> obnovPocet(0));
        // baterka: prepnutie klikom
        findViewById(R.id.TICKET_bunkaBaterka).setOnClickListener(c -> {
            Baterka.prepni(this); ukazBaterku(); });

    // ak je naplánované jediné predstavenie, vyber ho automaticky
        if (Nastavenia.autoVyber(this)) vyberJedineAutomaticky();

    // ak aktivita dostala kód v extra „kod“, over ho hneď
        String kod = getIntent().getStringExtra("kod");
        // The code from the intent is checked 400 ms after creation, labeled "hľadanie" as its
        // source, and skipped if the activity is already finishing.
        if (kod != null)
            _mainLayout.postDelayed(() -> { if (!isFinishing()) {
                _zdroj = "hľadanie"; onTicketScanned(kod); } }, 400);
	}

	/**
	 * Every result or idle screen passes through here. The order matters: the offline marking
	 * comes before umiestniKameru, which looks up the strip by tag, and poVysledku sees the final
	 * view.
	 */
	private void changeView(View view)
	{
		synchronized (_mainViewLock)
		{
			// Old view out, new one in with the shared params. The bar is then brought to the
			// front so the negative top margin never hides it.
			_mainLayout.removeView(_mainView);
			_mainView = view;
        	_mainLayout.addView(_mainView, _mainLayoutParams);
        	final View lista = findViewById(R.id.TICKET_lista);
        	lista.bringToFront();
			Otocenie.uvadzac(_mainView, getResources().getConfiguration());
        // pozadie obrazovky podľa výsledku
            String n = view.getClass().getSimpleName();
            // Classifies by class name and content: a name ending in "Err" is bad, a view with an
            // allow button needs attention, a name containing "Ok" is good, and anything else is
            // default. poVysledku and Tmavy.prefarbi repeat this rule, so all three must stay in
            // step.
            _mainLayout.setBackgroundResource(n.endsWith("Err") ? R.drawable.stav_zla
                : view.findViewById(R.id.TICKET_CHECK_bAllowEntrance) != null ? R.drawable.stav_pozor
                : n.contains("Ok") ? R.drawable.stav_ok : R.drawable.tw_pozadie);
            Offline.oznacObrazovku(_mainLayout, lista, view, _lastInfo);
            umiestniKameru(view);  // kamera patrí vždy nad výsledok
            Offline.doplnInfo(view, _lastInfo);
            // Runs for every view change; poVysledku itself returns early for idle views or before
            // any scan.
            poVysledku(view, n);
            // nočný režim
            Tmavy.prefarbi(this, _mainLayout, view,
                n.endsWith("Err") ? "Err" : view.findViewById(R.id.TICKET_CHECK_bAllowEntrance) != null
                    ? "POZOR" : n.contains("Ok") ? "Ok" : "");
            // Returning to the idle view refreshes the counter after 300 ms.
            if (view instanceof ViewScannerState)
                obnovPocet(300);
            // tlačidlo kamery vo výsledku: skryté, ak je hore vlastné tlačidlo kamery
            View bKam = view.findViewById(R.id.BUTTON_kamera);
            // The in-view camera button is hidden whenever the top camera button exists, but it is
            // still wired so either button starts the same scan.
            if (bKam != null) { bKam.setVisibility(_kameraHore != null ? View.GONE : View.VISIBLE);
                bKam.setOnClickListener(v2 -> { if (_scannerEnabled) { stopSound();
                    Kamera.skenuj(this, kod -> { _zKamery = true; onTicketScanned(kod); }); } }); }
            napisAkoTlacidlo(isScannerConnected());
        }
	}

    // výsledok skenu → signál, displej, história, denník a prípadne ďalší sken kamerou
    private void poVysledku (View view, String n)
    {
        // Same classification as the background. Example: ViewTicketSingleErr gives NEPLATNA;
        // ViewScannerState matches none and gives null.
        Signal.Stav stav = n.endsWith("Err") ? Signal.Stav.NEPLATNA
            : view.findViewById(R.id.TICKET_CHECK_bAllowEntrance) != null ? Signal.Stav.POZOR
            : n.contains("Ok") ? Signal.Stav.PLATNA : null;
        // The idle view gives null, and before the first scan _poslednyKod is null, so nothing is
        // signaled or recorded.
        if (stav == null || _poslednyKod == null) return; // bez skenu nič nesignalizuj
    // po rozhodnutí operátora sa výsledok znova nezapisuje
        if (_bezZapisu) { _bezZapisu = false; kameraZnova(view, PAUZA_OK_MS); obnovPocet(1500); return; }
    // prestávka pre čítačku: krátka pri platnej vstupenke (mimo faktúry), inak dlhá
        _pauzaDo = System.currentTimeMillis() + (stav == Signal.Stav.PLATNA && !Offline.faktura(_lastInfo)
            ? PAUZA_OK_MS : PAUZA_PROBLEM_MS);
        Signal.daj(this, stav);
        PrednyDisplej.stav(this, stav, text(view, R.id.TICKET_twInfo));
        Historia.zapis(this, _poslednyKod, stav,
            text(view, R.id.TICKET_twInfo), text(view, R.id.TICKET_twShowName));
        // sken log: kód, stav, trvanie overenia, zdroj a info
        Dennik.sken(_poslednyKod, stav.name(), _skenCas == 0 ? -1
            : SystemClock.elapsedRealtime() - _skenCas, _poslednyZdroj,
            text(view, R.id.TICKET_twInfo));
        // Zeroing _skenCas and removing the watchdog marks this scan as answered.
        _skenCas = 0; _hPocet.removeCallbacks(_bezVysledku);
        obnovPocet(1500);
        // platná alebo neplatná → kamera môže skenovať znova po prestávke
        if (stav == Signal.Stav.PLATNA) kameraZnova(view, Offline.faktura(_lastInfo) ? PAUZA_PROBLEM_MS : PAUZA_OK_MS);
        else if (stav == Signal.Stav.NEPLATNA) kameraZnova(view, PAUZA_PROBLEM_MS);
    }

    private void kameraZnova (final View view, long cakaj)
    {
        // Re-scans only when the last code came from the camera and the Nastavenia.kameraZnova
        // setting is on.
        if (!_poslednyZKamery || !Nastavenia.kameraZnova(this)) return;
        view.postDelayed(() -> {
            // Re-checked when the delay ends: if another view replaced this one, the screen was
            // left, or scanning was disabled, the camera does not open.
            if (_naObrazovke && _mainView == view && _scannerEnabled && !isFinishing())
                Kamera.skenuj(this, kod -> { _zKamery = true; onTicketScanned(kod); });
        }, cakaj);
    }
    // naplánuje načítanie počítadla (len keď je aktivita na obrazovke)
    private void obnovPocet (long oneskorenie)
    {
        // Removing first keeps at most one poll pending.
        _hPocet.removeCallbacks(_nacitajPocet);
        if (_naObrazovke) _hPocet.postDelayed(_nacitajPocet, oneskorenie);
    }

    // načíta počítadlo na pozadí a zobrazí ho; opakuje sa každých 30 s
    private void nacitajPocet ()
    {
        // Pocitadlo.nacitaj runs on a worker thread; the display update returns to the UI thread
        // and is skipped if the activity is finishing.
        new Thread(() -> {
            final List<Pocitadlo.Predstavenie> stav = Pocitadlo.nacitaj();
            runOnUiThread(() -> { if (!isFinishing()) {
                ukazPocet(stav); Pocitadlo.upozorni(this, stav); } });
        }, "Pocitadlo").start();
        // Reschedules itself every 30 s. onPause and obnovPocet remove the pending run, which
        // stops the loop.
        _hPocet.postDelayed(_nacitajPocet, 30_000);
    }

    private void ukazPocet (List<Pocitadlo.Predstavenie> stav)
    {
        TextView cislo = findViewById(R.id.TICKET_twPocet);
        TextView popis = findViewById(R.id.TICKET_twPocetPopis);
        // null means the load failed and shows "?"; an empty list shows a dash with the label.
        if (stav == null) { cislo.setText("?"); return; }
        if (stav.isEmpty()) { cislo.setText("–"); popis.setText(R.string.LISTA_preslo); return; }
    // predstavenie: vybrané v single mode, posledné overené alebo jediné;
    // ak sa nedá určiť, zobrazí sa súčet
        Pocitadlo.Predstavenie p = null; boolean soucet = false;
        if (!_isMulti && _singleShowDetails != null) p = Pocitadlo.podlaId(stav, _singleShowDetails.id);
        if (p == null && _lastInfo != null) p = Pocitadlo.podlaId(stav, _lastInfo.showId);
        if (p == null && stav.size() == 1) p = stav.get(0);
        if (p == null) soucet = true;
        cislo.setText(Pocitadlo.kratko(soucet ? Pocitadlo.spolu(stav) : p));
        // The Σ suffix marks that the number is the sum over all shows.
        popis.setText(getString(R.string.LISTA_preslo) + (soucet ? " Σ" : ""));
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        // Must be set before obnovPocet(0), which schedules only while _naObrazovke is true.
        _naObrazovke = true;
        Offline.spusti(this);
        obnovPocet(0);
        Baterka.obnov(this);
        ukazBaterku();
    }

    private void ukazBaterku()
    {
        View iv = findViewById(R.id.TICKET_ivBaterka);
        iv.setAlpha(Baterka.zapnuta() ? 1f : 0.5f);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops polling and Offline work while the screen is hidden; onResume restarts both.
        _naObrazovke = false;
        Offline.zastav();
        _hPocet.removeCallbacks(_nacitajPocet);
    }

    // ak je naplánované jediné predstavenie, vyberie ho a prepne do single mode
    private void vyberJedineAutomaticky ()
    {
        // Network calls run on a worker thread. The switch happens only if exactly one show is
        // scheduled and SelectShow succeeds.
        new Thread(() -> {
            ICoreConnector cc = SingletonStore.Singleton(ICoreConnector.class);
            List<ShowDetails> shows = cc.GetScheduledShows(false);
            if (shows == null || shows.size() != 1) return;
            ShowDetails show = shows.get(0);
            if (!cc.SelectShow(show.id)) return;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // By the time the list arrives the operator may have scanned or changed mode, so
                // the automatic single-mode switch is applied only if still in multi mode with no
                // scan yet.
                if (_isMulti && _poslednyKod == null) {
                    changeMode(false);
                    _singleShowDetails = show;
                    infoDole(getString(R.string.POC_vybrane, show.name));
                    changeView(ViewScannerState.CreateInstance(getApplicationContext(), this,
                        isScannerConnected(), show.name, show.hall + ", " + show.date
                            + ", " + show.timeStart));
                } else if (_isMulti) {
                    // už sa skenovalo v multi mode → ponechaj ho
                    new Thread(() -> cc.GetScheduledShows(false), "AutoVyberSpat").start();
                }
            });
        }, "AutoVyber").start();
    }

    /**
     * Returns "" when the id is missing or is not a TextView, so callers never see null.
     */
    private static String text(View v, int id)
    {
        View t = v.findViewById(id);
        return t instanceof TextView ? ((TextView)t).getText().toString() : "";
    }

    boolean isScannerConnected()
    {
        return isScannerConnected(getResources().getConfiguration());
    }

    /**
     * Looks for the status text under either id and returns early if the current view has neither.
     */
    private void napisAkoTlacidlo(boolean pripojena)
    {
        farbaSignalu(pripojena);
        TextView tw = _mainView.findViewById(R.id.TICKET_twScannerState);
        if (tw == null) tw = _mainView.findViewById(R.id.VIEW_twScannerState);
        if (tw == null) return;
    // bez čítačky sa text stavu zobrazí ako tlačidlo
        int zvonka = pripojena ? 0 : (int)(8 * getResources()
            .getDisplayMetrics().density);
        tw.setBackgroundResource(pripojena ? 0 : R.drawable.bg_btn_biele);
        int p = zvonka; tw.setPadding(p, p, p, p);
        tw.setTranslationY(2 * -p);
        ((ViewGroup.MarginLayoutParams)tw.getLayoutParams())
            .setMargins(zvonka, ((ViewGroup.MarginLayoutParams)tw.getLayoutParams()).topMargin,
            zvonka, 0);
    // klik otvorí pripojenie čítačky
        tw.setTag(BID_PRIPOJIT_CITACKU);
        tw.setOnClickListener(pripojena ? null : this);
        tw.setClickable(!pripojena);
        if (!pripojena) {
            tw.setText(R.string.CITACKA_pripojit);
            tw.setTextColor(0xFF69133E);
        }
    }

	/**
	 * Connected when the configuration reports a QWERTY keyboard or PripojitCitacku.jePripojena()
	 * is true.
	 */
	boolean isScannerConnected(Configuration conf)
	{
		return (conf.keyboard == Configuration.KEYBOARD_QWERTY
        // vstavaný skener sa nemusí hlásiť ako klávesnica
            || PripojitCitacku.jePripojena());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only a change of the keyboard field triggers the state update; rotation alone does not.
		if (newConfig.keyboard != _oldKeyboardState)
		{
			_oldKeyboardState = newConfig.keyboard;
			if (isScannerConnected(newConfig))
			{
				scannerOnlineStateChanged(true);
			}
			else
			{
				scannerOnlineStateChanged(false);
			}			
		}

        super.onConfigurationChanged(newConfig);
        synchronized (_mainViewLock)
        {
            // Passes the new configuration to Otocenie for the current main view under the same
            // lock as changeView.
            Otocenie.uvadzac(_mainView, newConfig);
        }
	}
	
	private void scannerOnlineStateChanged(boolean online)
	{
		// A connect or disconnect discards any half-read code.
		synchronized (_numberBuilderLock)
		{
			_numberBuilder = new StringBuilder();
		}
		synchronized (_mainViewLock)
		{
	        // Only views implementing IScannerStateListener are told and restyled; other views
	        // keep their look.
	        if (_mainView != null && IScannerStateListener.class.isInstance(_mainView))
	        {
				((IScannerStateListener)_mainView).onScannerStateChanged(online);
				napisAkoTlacidlo(online);
	        }
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // System keys keep their default handling.
        if (event.isSystem())
            return super.dispatchKeyEvent(event);
        // Every non-system key-down is consumed here, so no other view receives scanner
        // keystrokes. Other actions return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int znak = event.getUnicodeChar();
            synchronized (_numberBuilderLock)
            {
                // Character 10 or 13 ends a code.
                if (znak == 10 || znak == 13) // koniec riadku: kód je kompletný
                {
                    // An empty buffer, such as a stray Enter, starts no check but still resets
                    // both buffers.
                    if (_numberBuilder.length() > 0)
                    {
                    // čítanie počas prestávky po výsledku sa zahodí
                        if (System.currentTimeMillis() < _pauzaDo)
                            Dennik.zapis(this, "skener", "čítanie počas prestávky po výsledku – zahodené");
                        else
                            onTicketScanned(kodZoSkenera(_numberBuilder.toString()));
                    }
                    _numberBuilder = new StringBuilder();
                    _surovy.setLength(0);
                }
                else
                {
                    char c = (char)znak;
                    // The raw copy is capped at 300 characters; kodZoSkenera reads it before the
                    // reset below.
                    if (_surovy.length() < 300) _surovy.append(c);
                    // číslice priamo, ostatné znaky cez preklad slovenskej klávesnice
                    if (c >= '0' && c <= '9')
                        _numberBuilder.append(c);
                    else
                    {
                        // Non-digit characters go through translateKeyboard. Example: 'ľ' becomes
                        // '2'. Unmapped characters, including the 0 returned for non-printing
                        // keys, map to '\0' and are dropped.
                        char tr = translateKeyboard(c);
                        if (tr != '\0')
                            _numberBuilder.append(tr);
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    // naskenovaná karta namiesto vstupenky
    private void kartaNaskenovana (JSONObject karta)
    {
        // A card answers the scan, so the watchdog stops. _lastInfo is cleared and the idle view
        // is restored before the card result is shown.
        _skenCas = 0; _hPocet.removeCallbacks(_bezVysledku);
        _lastInfo = null;
        changeView(ViewScannerState.CreateInstance(getApplicationContext(), this, isScannerConnected(),
            (_isMulti || _singleShowDetails == null) ? null : _singleShowDetails.name,
            (_isMulti || _singleShowDetails == null) ? null
                : _singleShowDetails.hall + ", " + _singleShowDetails.date
                    + ", " + _singleShowDetails.timeStart));
        Dennik.zapis(this, "karta", "naskenovaná karta …" + DK.koniec(_poslednyKod)
            + " (" + _poslednyZdroj + ")");
        // A card uses the long pause, the attention signal and the card front display.
        _pauzaDo = System.currentTimeMillis() + PAUZA_PROBLEM_MS;
        Signal.daj(this, Signal.Stav.POZOR);
        PrednyDisplej.karta(this);
        // Captured now, because a later scan overwrites _poslednyZKamery before the re-scan
        // callback runs.
        final boolean zKamery = _poslednyZKamery;
        // The first callback opens DK.ukaz for the card; the second restarts the camera only if
        // the scan came from the camera, the setting allows it, and the screen is still shown.
        KartaVysledok.ukaz(this, karta,
            () -> DK.ukaz(this, karta),
            () -> { if (zKamery && Nastavenia.kameraZnova(this) && _naObrazovke
                && !isFinishing())
                Kamera.skenuj(this, kod -> { _zKamery = true; onTicketScanned(kod); }); },
            PAUZA_PROBLEM_MS);
    }

    private void onTicketScanned(String code)
    {
        // Ignored while a used-ticket decision is pending. A null or empty code is also dropped,
        // for example when the manual-entry extra is not a String.
        if (_scannerEnabled == false)
            return;
        if (code == null || code.length() == 0)
            return;
        stopSound();
        _poslednyKod = code;
        // Consumes the camera flag so the next scan defaults to scanner or manual.
        _poslednyZKamery = _zKamery;
        _zKamery = false;
        _bezZapisu = false; // nový sken
        Necinnost.dotyk();
    // zdroj skenu pre diagnostiku
        _poslednyZdroj = _poslednyZKamery ? "kamera" : _zdroj != null ? _zdroj : "čítačka/ručne";
        _zdroj = null;
        // Starts the 15 s watchdog. poVysledku or a card branch must cancel it, or an anomaly is
        // logged.
        _skenCas = SystemClock.elapsedRealtime();
        _hPocet.removeCallbacks(_bezVysledku);
        _hPocet.postDelayed(_bezVysledku, 15000);
        // kód inej dĺžky ako 16 môže byť karta – najprv ju skús overiť
        if (code.length() != DK.DLZKA_VSTUPENKY)
        {
            final boolean zKamery = _poslednyZKamery;
            // Callback branches: a card is shown; a camera code of length 12 or 14 re-scans when
            // Kamera.neoverene() is true, otherwise goes to Kamera.darcekova. A 12 or 14 code from
            // another source shows the card-not-shown result. Any other length still goes to the
            // server. Example: a 13-character scanner code ends in CheckProjection.
            DK.over(this, code, karta -> {
                if (karta != null) kartaNaskenovana(karta);
                else if (zKamery && (code.length() == 12 || code.length() == 14)
                    && Kamera.neoverene()) {
            // neoverený kód z kamery → skenuj znova
                    _skenCas = 0; _hPocet.removeCallbacks(_bezVysledku);
                    Kamera.skenuj(this, k -> { _zKamery = true; onTicketScanned(k); });
                } else if (zKamery && (code.length() == 12 || code.length() == 14)) {
        // kód z kamery s dĺžkou 12 alebo 14 → darčeková karta
                    _skenCas = 0; _hPocet.removeCallbacks(_bezVysledku); _lastInfo = null;
                    Kamera.darcekova(this, k -> { _zKamery = true; onTicketScanned(k); },
                        code.length());
                } else if (code.length() == 12 || code.length() == 14) {
        // karta, ktorú sa nepodarilo ukázať
                    _skenCas = 0; _hPocet.removeCallbacks(_bezVysledku); _lastInfo = null;
                    _pauzaDo = System.currentTimeMillis() + PAUZA_PROBLEM_MS;
                    Dennik.zapis(this, "karta", "karta …" + DK.koniec(code)
                        + " neukázaná: " + DK.poslednyStav);
                    Signal.daj(this, Signal.Stav.POZOR);
                    PrednyDisplej.karta(this);
                    KartaVysledok.ukaz(this, null, null, null, PAUZA_PROBLEM_MS);
                } else {
                    new CheckProjection(this).execute(code, Boolean.toString(!_isMulti)); }
            });
            return;
        }
        // A 16-character code goes straight to the server; the second argument is "true" in single
        // mode.
        new CheckProjection(this).execute(code, Boolean.toString(!_isMulti));
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while a decision is pending; otherwise the activity ends with
        // RESULT_CANCELED.
        if (_scannerEnabled == false)
            return;
        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void odhlasit()
    {
        if (_scannerEnabled == false)
            return;
        // Both dialog buttons report to onClick(DialogInterface, int), which acts only on the
        // positive one.
        new AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.Q_LOGOUT))
            .setPositiveButton(getResources().getString(R.string.ANS_YES), this)
            .setNegativeButton(getResources().getString(R.string.ANS_NO), this)
            .show();
    }

    @Override
    public void onClick(View view)
    {
        // Views without an Integer tag are ignored.
        if (Integer.class.isInstance(view.getTag()) == false)
            return;
        String ticketNumber = "", ticketId = "";
        int buttonId = (int)view.getTag();
        ICoreConnector coreConnector = SingletonStore.Singleton(ICoreConnector.class);
        
        // Without a last result the ids stay empty strings, so SendEntranceAction still receives
        // two arguments.
        if (_lastInfo != null)
        {
            ticketNumber = _lastInfo.ticketNumber != null ? _lastInfo.ticketNumber : "";
            ticketId = _lastInfo.ticketId != null ? _lastInfo.ticketId : "";
        }

        stopSound();
    	
        switch (buttonId)
        {

        case BID_ENTER_TICKET_NUMBER:
			if (_scannerEnabled == false)
				return;
			EnterNumber.startForResult(this, _isMulti);
        	break;
        	
        case BID_MODE:
			if (_scannerEnabled == false)
				return;
			new SelectMode(this).execute();
        	break;

		// Scanning is re-enabled before the decision is sent. _bezZapisu is set in the same
		// handler, before onPostExecute can run on the main thread, so the view after the decision
		// is not recorded a second time.
		case BID_CHECK_ACCESS_ALLOWED:
			_scannerEnabled = true;
			new SendEntranceAction(this).execute("allow", ticketId);
			Historia.rozhodnutie(this, getString(R.string.HIST_povoleny));
			_bezZapisu = true; // výsledok rozhodnutia sa už nezapisuje znova
			break;

		case BID_CHECK_ACCESS_DENIED:
			_scannerEnabled = true;
			new SendEntranceAction(this).execute("deni", ticketId);
			Historia.rozhodnutie(this, getString(R.string.HIST_zakazany));
			_bezZapisu = true; // výsledok rozhodnutia sa už nezapisuje znova
			break;

		case BID_CHECK_EXIT_ALLOWED:
			_scannerEnabled = true;
			new SendEntranceAction(this).execute("exit", ticketId);
			Historia.rozhodnutie(this, getString(R.string.HIST_vystup));
			_bezZapisu = true; // výsledok rozhodnutia sa už nezapisuje znova
			break;

        case BID_PRIPOJIT_CITACKU:
            // otvor pripojenie čítačky
            startActivity(new Intent(this, PripojitCitacku.class));
            break;

        case BID_LOGOUT:
        case BID_BACK:
            odhlasit();
            break;

		// Both buttons open TicketInfo, which needs a last result; without one a toast appears
		// instead.
		case BID_INFO:
        case BID_ENTRANCE:
			if (_lastInfo != null)
			{
				TicketInfo.startForResult(this);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Error: MISSING TICKET INFO", Toast.LENGTH_SHORT).show();
			}	
			break;
        }        
    }

    @Override
    protected void onDestroy ()
    {
        Baterka.vypni(this);
        Offline.koniec();
        // Unregisters from the application context, matching the registration in onCreate.
        getApplicationContext().unregisterReceiver(_scannerStateReceiver);
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(_citackaListener);
        _soundError.release();
        _soundWarning.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
    // výsledok 2 = návrat domov, posuň ho ďalej
        if (resultCode == KontrolaMenu.DOMOV)
        {
            setResult(KontrolaMenu.DOMOV);
            finish();
            return;
        }
    	
    	if (resultCode != Activity.RESULT_OK)
    		return;

        switch (requestCode)
        {
        // Manual entry returns the code under "TICKET_NUMBER". A non-String value becomes null,
        // which onTicketScanned ignores.
        case EnterNumber.ACT_REQ_ENTER_NUMBER:
        {
        	Bundle sData = data.getExtras();
        	if (sData != null)
        	{
        		Object o = sData.get(EnterNumber.KEY_TICKET_NUMBER);
				onTicketScanned(String.class.isInstance(o) ? (String)o : null);
        	}        	
            break;
        }
        
        case ShowList.ACT_REQ_SHOW_LIST:
        {
        	Bundle sData = data.getExtras();
        	if (sData != null)
        	{
        		Object o = sData.get(ShowList.KEY_MODE_IS_MULTI);
        		// A missing or non-Boolean value falls back to multi mode.
        		boolean isMulti = !Boolean.class.isInstance(o)?true:(boolean)o;
				changeMode(isMulti);
				// Cleared first, so it ends up set only when single mode comes with a valid
				// ShowDetails.
				_singleShowDetails = null;
				if (isMulti == false)
				{
					o = sData.get(ShowList.KEY_SHOW_MOVIE);	
		        	if (ShowDetails.class.isInstance(o))
		        	{
		        		_singleShowDetails = (ShowDetails) o;
		        		String msg = getResources().getString(R.string.TICKET_txtModeSingle) +
		        			"\r\n" + 
		        			getResources().getString(R.string.TICKET_txtSelectedShow) + ": " + 
		        			_singleShowDetails.name +
		        			"\r\n" + 
		        			getResources().getString(R.string.TICKET_txtHall) + ": " + 
		        			_singleShowDetails.hall +
		        			"\r\n" + 
		        			getResources().getString(R.string.TICKET_txtStartTime) + ": " + 
		        			_singleShowDetails.timeStart + 
		        			"\r\n";
		        		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		        		String idPredstavenia = _singleShowDetails.id;
		        		// Off the UI thread, on the executor of the check tasks, so a check started
		        		// next still runs after the show is selected.
		        		AsyncTask.SERIAL_EXECUTOR.execute(() ->
		        			SingletonStore.Singleton(ICoreConnector.class).SelectShow(idPredstavenia));
		    			changeView(ViewScannerState.CreateInstance(getApplicationContext(), this, isScannerConnected(getResources().getConfiguration()),
		    					_singleShowDetails.name, _singleShowDetails.hall + ", " + _singleShowDetails.date + ", " + _singleShowDetails.timeStart
		    					));
		        	}
		        	else
		        	{
		        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.TICKET_txtModeSingle), Toast.LENGTH_LONG).show();
		    			changeView(ViewScannerState.CreateInstance(getApplicationContext(), this,
		    				isScannerConnected(getResources().getConfiguration()), null, null
		    				));
		        	}
				} 
				else 
				{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.TICKET_txtModeMultiple), Toast.LENGTH_LONG).show();
	    			changeView(ViewScannerState.CreateInstance(getApplicationContext(), this,
	    				isScannerConnected(getResources().getConfiguration()), null, null
	    				));					
				}        		
        	}
            break;
        }
        
        default:
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acquires the shared wake lock while visible; onStop releases it, so the two calls stay
     * paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        SingletonStore.Singleton(PowerManager.WakeLock.class).acquire();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SingletonStore.Singleton(PowerManager.WakeLock.class).release();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // Only the positive logout answer finishes with RESULT_OK and "ret" 0; the negative one
        // just closes the dialog.
        if (whichButton == DialogInterface.BUTTON_POSITIVE)
        {
    		Intent intent = new Intent();
    		intent.putExtra("ret", 0);
    		setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Stops and resets both players. They must be non-null, which onCreate guarantees.
     */
    private void stopSound()
    {
        if (_soundError.isPlaying())
            _soundError.stop();
        _soundError.reset();
        if (_soundWarning.isPlaying())
            _soundWarning.stop();
        _soundWarning.reset();
    }

    private void playSoundError()
    {
        // Plays only when the Nastavenia.zvuk setting is on; each call releases the old player and
        // creates a fresh one in the _soundError field.
        if (!Nastavenia.zvuk(this)) return;
        _soundError.release();
        _soundError = MediaPlayer.create(this, R.raw.old_phone);
        _soundError.start();
    }

    private void playSoundWarning()
    {
        if (!Nastavenia.zvuk(this)) return;
        _soundWarning.release();
        _soundWarning = MediaPlayer.create(this, R.raw.tug_boat_horn);
        _soundWarning.start();
    }

    /**
     * Returns '\0' for any character not in the table, which dispatchKeyEvent then leaves out of
     * the code.
     */
    private char translateKeyboard(char c)
    {
    // slovenská klávesnica: horný rad kláves dáva namiesto číslic tieto znaky
        switch (c)
        {
        case 'é':
            return '0';
        case '+':
            return '1';
        case 'ľ':
            return '2';
        case 'š':
            return '3';
        case 'č':
            return '4';
        case 'ť':
            return '5';
        case 'ž':
            return '6';
        case 'ý':
            return '7';
        case 'á':
            return '8';
        case 'í':
            return '9';
        }
        return '\0';
    }
}
