/*
 * Shows an about screen with the version name and code, a title bar set through Lista.nastav, and
 * buttons that open addresses from string resources, compose an email, or list news through
 * CoNove.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class OAplikacii extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_o_aplikacii);

		try {
			// Any failure while reading package info leaves the version text empty instead of
			// breaking the screen.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView)findViewById(R.id.oapl_twVerzia)).setText(
					getString(R.string.OAPL_verzia, info.versionName + " (" + info.versionCode + ")"));
		} catch (Exception e) {
			((TextView)findViewById(R.id.oapl_twVerzia)).setText("");
		}
		Lista.nastav(this, R.string.OAPL_nadpis);

		findViewById(R.id.oapl_bSukromie).setOnClickListener((v) -> otvor(getString(R.string.SUKROMIE_adresa)));
		findViewById(R.id.oapl_bGdpr).setOnClickListener((v) -> otvor(getString(R.string.OAPL_gdpr_adresa)));
		findViewById(R.id.oapl_bWeb).setOnClickListener((v) -> otvor(getString(R.string.OAPL_web_adresa)));
		findViewById(R.id.oapl_bCoNove).setOnClickListener((v) -> CoNove.vsetko(this));
		// The mailto: prefix makes ACTION_VIEW open an email app addressed from the resource
		// string.
		findViewById(R.id.oapl_bNapisat).setOnClickListener((v) -> otvor("mailto:" + getString(R.string.OAPL_email)));
	}

	/**
	 * When no app can handle the address, the address itself is shown in a long toast so the user
	 * can still read it.
	 */
	private void otvor(String adresa) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adresa)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, adresa, Toast.LENGTH_LONG).show();
		}
	}
}
