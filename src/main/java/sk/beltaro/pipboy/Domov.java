/*
 * Home screen shown after login: a grid of tiles that open the check menu, DK, app info, reporting
 * and the privacy page, plus a confirmed logout. A successful check result is passed straight back
 * to this screen's caller, and a confirmed logout returns RESULT_OK with "ret" set to 0, so the
 * caller tells them apart by the extras. Each time the screen becomes visible it starts the
 * offline download, shows its state and checks for updates; leaving the screen stops the download.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Domov extends Activity {
    private static final int REQ_KONTROLA = 1;
    static final String EXTRA_MENO = "meno";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domov);

        String meno = getIntent().getStringExtra(EXTRA_MENO);
        TextView twMeno = (TextView) findViewById(R.id.domov_twMeno);
        if (meno != null && !meno.isEmpty())
            twMeno.setText(getString(R.string.DOMOV_prihlaseny, meno));

        findViewById(R.id.domov_kontrola).setOnClickListener(v ->
                startActivityForResult(new Intent(this, KontrolaMenu.class), REQ_KONTROLA));
        findViewById(R.id.domov_dk).setOnClickListener(v ->
                startActivity(new Intent(this, DK.class)));
        // The logout action on the top bar goes through the same confirmation dialog as the Back
        // button.
        Lista.odhlasenie(this, R.string.DOMOV_nadpis, this::odhlasit);
        findViewById(R.id.domov_oAplikacii).setOnClickListener(v ->
                startActivity(new Intent(this, OAplikacii.class)));
        findViewById(R.id.domov_nahlasit).setOnClickListener(v ->
                startActivity(new Intent(this, Nahlasit.class)));
        findViewById(R.id.domov_sukromie).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.SUKROMIE_adresa))));
            } catch (ActivityNotFoundException e) {
                // bez prehliadača aspoň ukážeme adresu
                Toast.makeText(this, R.string.SUKROMIE_adresa, Toast.LENGTH_LONG).show();
            }
        });

        // Applies the column count and tile size for the current orientation on first layout;
        // later changes come through onConfigurationChanged.
        stlpce(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached only when the Activity handles the configuration change itself instead of being
        // recreated, so the tiles are re-sized here.
        stlpce(newConfig);
    }

    // Na šírku štyri stĺpce, na výšku dva; dlaždice majú pevnú veľkosť.
    private void stlpce(Configuration konfig) {
        boolean sirka = konfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        GridLayout mriezka = (GridLayout) findViewById(R.id.domov_mriezka);
        mriezka.setColumnCount(sirka ? 4 : 2);
        float m = getResources().getDisplayMetrics().density;
        int sirkaDp = sirka ? 190 : 156;
        int vyskaDp = sirka ? 128 : 156;
        // Converts dp to pixels with the screen density. For example, at density 2.0 a portrait
        // tile is 156 × 156 dp, which is 312 × 312 px.
        int sirkaPx = Math.round(sirkaDp * m), vyskaPx = Math.round(vyskaDp * m);
        for (int i = 0; i < mriezka.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = mriezka.getChildAt(i).getLayoutParams();
            lp.width = sirkaPx;
            lp.height = vyskaPx;
            // The LayoutParams are set back on the child so the new size triggers a new layout
            // pass.
            mriezka.getChildAt(i).setLayoutParams(lp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_KONTROLA && resultCode == RESULT_OK) {
            // Forwards the check result unchanged and closes the home screen, so the caller
            // receives the check outcome directly.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // tlačidlo Späť odhlasuje
        odhlasit();
    }

    private void odhlasit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.Q_LOGOUT)
                .setPositiveButton(R.string.ANS_YES, (d, w) -> {
                    // Logout also reports RESULT_OK; the caller tells it apart from a check result
                    // by the "ret" extra.
                    setResult(RESULT_OK, new Intent().putExtra("ret", 0));
                    finish();
                })
                .setNegativeButton(R.string.ANS_NO, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download is started on every resume and stopped in onPause, so it runs only while
        // the screen is in front.
        Offline.stahuj(this);
        Offline.ukazStav((TextView) findViewById(R.id.domov_twZoznam));
        Aktualizacia.skontroluj(this);
        CoNove.poAktualizacii(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Offline.zastav();
    }
}
