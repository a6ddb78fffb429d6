/*
 * The launcher screen: name and password (typed, or through the on-screen TextEditor, with a
 * show/hide button on the password), recent names to tap, and a login saved behind the fingerprint.
 * Signing in points the connector at the server-address setting and logs in on a background thread.
 * An online login notifies the offline login, app key, tokens and venues, remembers the name,
 * offers to save the login behind the fingerprint and opens Domov; on a connection failure the
 * offline login is tried. Domov returning "ret" 0 is a logout: the tokens and the offline
 * credentials are dropped and the user stays here. Necinnost bringing this Login forward after an
 * hour without touch (onNewIntent) is the same logout.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ConnectorResult;
import sk.beltaro.core.CoreConnector;
import sk.beltaro.core.ICoreConnector;

public class Login extends Activity {
	private static final int REQ_DOMOV = 1;
	private static final int REQ_MENO = 2;
	private static final int REQ_HESLO = 3;

	private EditText _meno;
	private EditText _heslo;
	private Button _prihlasit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		_meno = findViewById(R.id.login_eEmail);
		_heslo = findViewById(R.id.login_ePassword);
		_prihlasit = findViewById(R.id.login_bSignIn);
		UkazHeslo.pridaj(_heslo);
		Otocenie.prihlasenie(this, getResources().getConfiguration());

		_prihlasit.setOnClickListener(v -> prihlas());
		findViewById(R.id.login_bEditEmail).setOnClickListener(v -> editor(_meno, false, REQ_MENO));
		findViewById(R.id.login_bEditPassword).setOnClickListener(v -> editor(_heslo, true, REQ_HESLO));

		View odtlacok = findViewById(R.id.login_bOdtlacok);
		odtlacok.setOnClickListener(v -> Odtlacok.prihlas(this, (meno, heslo) -> {
			_meno.setText(meno);
			prihlas(meno, heslo);
		}));
		// dlhé stlačenie ponúkne zabudnutie uloženého prihlásenia
		odtlacok.setOnLongClickListener(v -> {
			new AlertDialog.Builder(this)
					.setMessage(R.string.ODTLACOK_zabudnut)
					.setPositiveButton(R.string.ODTLACOK_ano, (d, w) -> {
						Odtlacok.zabudni(this);
						obnov();
					})
					.setNegativeButton(R.string.ODTLACOK_nie, null)
					.show();
			return true;
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		obnov();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Otocenie.prihlasenie(this, newConfig);
	}

	// Tlačidlo odtlačku a zoznam posledných mien podľa uloženého stavu.
	private void obnov() {
		String ulozene = Odtlacok.ulozeneMeno(this);
		findViewById(R.id.login_bOdtlacok).setVisibility(ulozene != null ? View.VISIBLE : View.GONE);
		Posledni.ukaz(this, (LinearLayout) findViewById(R.id.login_posledni), ulozene, meno -> {
			_meno.setText(meno);
			_heslo.requestFocus();
		});
	}

	private void editor(EditText pole, boolean heslo, int poziadavka) {
		startActivityForResult(new Intent(this, TextEditor.class)
				.putExtra("data", pole.getText().toString())
				.putExtra("password", heslo), poziadavka);
	}

	private void prihlas() {
		String meno = _meno.getText().toString().trim();
		String heslo = _heslo.getText().toString();
		if (meno.isEmpty()) {
			_meno.setError(getString(R.string.LOGIN_msg_enter_login));
			_meno.requestFocus();
			return;
		}
		if (heslo.isEmpty()) {
			_heslo.setError(getString(R.string.LOGIN_msg_enter_password));
			_heslo.requestFocus();
			return;
		}
		prihlas(meno, heslo);
	}

	private void prihlas(String meno, String heslo) {
		_prihlasit.setEnabled(false);
		// spojenie vzniká na hlavnom vlákne: jeho konštruktor tu uvoľní StrictMode (SelectShow v Tickete)
		ICoreConnector sdk = SingletonStore.Singleton(ICoreConnector.class);
		new Thread(() -> {
			CoreConnector.HttpLoginResult r = null;
			try {
				sdk.SetServer(this, Nastavenia.server(this));
				r = sdk.LoginToServer(meno, heslo);
			} catch (Exception e) {
				Dennik.zapis("prihlasenie", "server: " + e.getClass().getSimpleName());
			}
			boolean online = r != null && r.result == ConnectorResult.Success;
			String sprava = r != null && r.message != null ? r.message
					: getString(R.string.CORE_msg_ErrorCanNotConnectToServer);
			// pri chybe spojenia sa skúsi prihlásenie bez internetu
			int bezInternetu = online ? 0
					: PrihlasenieBezInternetu.skus(this, meno, heslo, r == null ? null : r.message);
			runOnUiThread(() -> vysledok(meno, heslo, online, bezInternetu, sprava));
		}, "Login").start();
	}

	private void vysledok(String meno, String heslo, boolean online, int bezInternetu, String sprava) {
		_prihlasit.setEnabled(true);
		if (online) {
			PrihlasenieBezInternetu.poPrihlaseni(this, meno, heslo);
			Posledni.pridaj(this, meno);
			if (ponuknutOdtlacok(meno))
				new AlertDialog.Builder(this)
						.setMessage(R.string.ODTLACOK_ponuka)
						.setCancelable(false)
						.setPositiveButton(R.string.ODTLACOK_ano, (d, w) ->
								Odtlacok.uloz(this, meno, heslo, () -> domov(meno)))
						.setNegativeButton(R.string.ODTLACOK_nie, (d, w) -> {
							getSharedPreferences(Odtlacok.PREF_NIE, MODE_PRIVATE).edit().putBoolean(meno, true).apply();
							domov(meno);
						})
						.show();
			else
				domov(meno);
		} else if (bezInternetu == PrihlasenieBezInternetu.OK) {
			Toast.makeText(this, R.string.OFFP_ok, Toast.LENGTH_LONG).show();
			domov(meno);
		} else {
			Toast.makeText(this, bezInternetu == PrihlasenieBezInternetu.SERVER ? sprava
					: getString(bezInternetu), Toast.LENGTH_LONG).show();
		}
	}

	// Ponuka sa, keď je odtlačok k dispozícii, toto meno ešte nie je uložené a ponuku neodmietlo.
	private boolean ponuknutOdtlacok(String meno) {
		return Odtlacok.dostupny(this) && !meno.equals(Odtlacok.ulozeneMeno(this))
				&& !getSharedPreferences(Odtlacok.PREF_NIE, MODE_PRIVATE).getBoolean(meno, false);
	}

	private void domov(String meno) {
		_heslo.setText("");
		startActivityForResult(new Intent(this, Domov.class).putExtra(Domov.EXTRA_MENO, meno), REQ_DOMOV);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_DOMOV) {
			// "ret" 0 z Domova je odhlásenie
			if (resultCode == RESULT_OK && data != null && data.getIntExtra("ret", -1) == 0)
				odhlas();
			return;
		}
		if (resultCode != TextEditor.ACTIVITY_RESULT_OK || data == null)
			return;
		if (requestCode == REQ_MENO)
			_meno.setText(data.getStringExtra("ret"));
		else if (requestCode == REQ_HESLO)
			_heslo.setText(data.getStringExtra("ret"));
	}

	// Necinnost ho po hodine nečinnosti vráti dopredu (SINGLE_TOP, CLEAR_TOP): tiež odhlásenie
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		odhlas();
	}

	private void odhlas() {
		TokenAplikacie.odhlas(this);
		PrihlasenieBezInternetu.odhlasenie();
	}
}
