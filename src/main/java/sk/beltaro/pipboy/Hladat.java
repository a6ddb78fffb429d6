/*
 * Ticket search. The typed text (a ticket code or at least four of its digits) goes to
 * POST /ajax_hladat_vstupenku.php (hladat) on a background thread; each hit is drawn as a box with
 * the show, its time and hall, the seat and whether the ticket passed, did not pass or was
 * refunded. "Overiť" on a hit finishes with RESULT_OK and the code in the extra "kod", and
 * KontrolaMenu then starts Ticket with it. No hit, bad input and missing rights give their
 * messages in the status line.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ICoreConnector;

/** Obrazovka "Hľadať vstupenku". */
public class Hladat extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hladat);
        Lista.nastav(this, R.string.HLAD_nadpis);
        findViewById(R.id.hlad_bHladat).setOnClickListener(v -> hladaj());
        ((EditText) findViewById(R.id.hlad_text)).setOnEditorActionListener((v, akcia, e) -> {
            if (akcia != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            hladaj();
            return true;
        });
    }

    private void hladaj() {
        final Map<String, String> pole = new HashMap<>();
        pole.put("hladat", ((EditText) findViewById(R.id.hlad_text)).getText().toString().trim());
        ((TextView) findViewById(R.id.hlad_twStav)).setText(R.string.PREH_nacitavam);
        ((LinearLayout) findViewById(R.id.hlad_zoznam)).removeAllViews();
        new Thread(() -> {
            final String odpoved = SingletonStore.Singleton(ICoreConnector.class)
                    .PosliFormular("/ajax_hladat_vstupenku.php", pole);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    ukaz(odpoved);
                }
            });
        }, "Hladat").start();
    }

    private void ukaz(String json) {
        TextView stav = (TextView) findViewById(R.id.hlad_twStav);
        LinearLayout zoznam = (LinearLayout) findViewById(R.id.hlad_zoznam);
        zoznam.removeAllViews();
        // bez odpovede servera
        if (json == null) {
            stav.setText(R.string.CORE_msg_ErrorCanNotConnectToServer);
            return;
        }
        JSONArray vys;
        try {
            JSONObject data = new JSONObject(json);
            String s = data.optString("stav");
            if ("zly_vstup".equals(s)) {
                stav.setText(R.string.HLAD_zly_vstup);
                return;
            }
            if ("bez_prav".equals(s)) {
                stav.setText(R.string.HLAD_bez_prav);
                return;
            }
            vys = data.optJSONArray("vysledky");
            if (!"ok".equals(s) || vys == null) {
                stav.setText(R.string.CORE_msg_ErrorUnknown);
                return;
            }
        } catch (Exception e) {
            stav.setText(R.string.CORE_msg_ErrorUnknown);
            return;
        }
        if (vys.length() == 0) {
            stav.setText(R.string.HLAD_nic);
            return;
        }
        stav.setText(getString(R.string.HLAD_najdene, vys.length()));
        float h = getResources().getDisplayMetrics().density;
        for (int i = 0; i < vys.length(); i++) {
            JSONObject v = vys.optJSONObject(i);
            if (v != null) {
                zoznam.addView(polozka(v, h));
            }
        }
    }

    /** Rámček jednej nájdenej vstupenky s tlačidlom "Overiť". */
    private LinearLayout polozka(JSONObject v, float h) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_btn_biele);
        int pad = (int) (12 * h);
        box.setPadding(pad, pad, pad, pad);
        String st = v.optString("stav");
        int stavText = "preslo".equals(st) ? R.string.HLAD_preslo
                : "vratena".equals(st) ? R.string.HLAD_vratena : R.string.HLAD_nepreslo;
        TextView t = new TextView(this);
        t.setText(v.optString("kod") + "\n" + v.optString("nazov") + "\n"
                + v.optString("datum") + "  " + v.optString("cas") + "   " + v.optString("sala") + "\n"
                + getString(R.string.HLAD_miesto, v.optString("rad"), v.optString("sedadlo")) + "\n"
                + getString(stavText));
        t.setTextColor(0xFF222222);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        box.addView(t);
        Button over = new Button(this);
        over.setText(R.string.HLAD_overit);
        String kod = v.optString("kod");
        over.setOnClickListener(b -> {
            setResult(RESULT_OK, new Intent().putExtra("kod", kod));
            finish();
        });
        box.addView(over);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (10 * h);
        box.setLayoutParams(lp);
        return box;
    }
}
