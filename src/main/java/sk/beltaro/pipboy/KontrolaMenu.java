/*
 * Serves as the check-mode menu, launching each screen for a result and using shared request codes
 * to decide what comes back. Any child returning the result code DOMOV closes the menu too. A
 * successful scan is passed on to this activity's caller. A code found by search starts a scan
 * with that code. Offline work started in onResume is stopped in onPause.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.TextView;

/** Menu režimu kontroly. */
public class KontrolaMenu extends Activity {

    private TextView _prevadzka;

    private static final int REQ_SKENOVANIE = 1;
    private static final int REQ_PODOBRAZOVKA = 2;
    /**
     * Used as a result code, not a request. RESULT_OK (−1) and RESULT_CANCELED (0) never equal 2,
     * so it cannot be mistaken for either.
     */
    static final int DOMOV = REQ_PODOBRAZOVKA;
    private static final int REQ_HLADAT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontrola);
        Lista.nastav(this, R.string.title_check_taker);
        findViewById(R.id.kmenu_skenovat).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Ticket.class), REQ_SKENOVANIE));
        findViewById(R.id.kmenu_prehlad).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Prehlad.class), REQ_PODOBRAZOVKA));
        findViewById(R.id.kmenu_historia).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Historia.class), REQ_PODOBRAZOVKA));
        findViewById(R.id.kmenu_nastavenia).setOnClickListener(v -> Nastavenia.ukaz(this, REQ_PODOBRAZOVKA));
        findViewById(R.id.kmenu_mapa).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Mapa.class), REQ_PODOBRAZOVKA));
        findViewById(R.id.kmenu_hladat).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Hladat.class), REQ_HLADAT));
        findViewById(R.id.kmenu_nahlasit).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Nahlasit.class), REQ_PODOBRAZOVKA));
        stlpce(getResources().getConfiguration());
        // The returned row is kept so onResume can refresh it every time the menu comes back.
        _prevadzka = Prevadzky.pridajRiadok(this, (TextView) findViewById(R.id.kmenu_twZoznam));
    }

    @Override
    public void onConfigurationChanged(Configuration n) {
        super.onConfigurationChanged(n);
        stlpce(n);
    }

    private void stlpce(Configuration c) {
        // skenovanie zaberá dva stĺpce; na šírku má mriežka štyri stĺpce, inak dva
        GridLayout g = findViewById(R.id.kmenu_mriezka);
        for (int i = 0; i < g.getChildCount(); i++) {
            GridLayout.LayoutParams p = (GridLayout.LayoutParams) g.getChildAt(i).getLayoutParams();
            // Positions are reset to UNDEFINED on every child so the grid can lay them out again
            // after the column count changes.
            p.columnSpec = g.getChildAt(i).getId() == R.id.kmenu_skenovat
                    ? GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL)
                    : GridLayout.spec(GridLayout.UNDEFINED);
            p.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            g.getChildAt(i).setLayoutParams(p);
        }
        g.setColumnCount(c.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Checked before the request code, so a home press from any child, a scan included, closes
        // the menu as well.
        if (res == DOMOV) {
            finish();
            return;
        }
        // Starting the scan under REQ_SKENOVANIE lets its result follow the same path as a scan
        // started from the menu.
        if (req == REQ_HLADAT && res == RESULT_OK && data != null && data.getStringExtra("kod") != null) {
            startActivityForResult(new Intent(this, Ticket.class).putExtra("kod", data.getStringExtra("kod")),
                    REQ_SKENOVANIE);
            return;
        }
        // úspešné skenovanie sa posunie ďalej a menu sa zavrie
        if (req != REQ_SKENOVANIE) {
            return;
        }
        // A cancelled or failed scan leaves the menu open.
        if (res == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume and paired with zastav in onPause.
        Offline.stahuj(this);
        Offline.ukazStav((TextView) findViewById(R.id.kmenu_twZoznam));
        Prevadzky.obnovRiadok(this, _prevadzka);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Offline.zastav();
    }
}
