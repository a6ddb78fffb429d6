/*
 * Full-screen text entry driven by a TextKeyboard: the caller passes the initial text in extra
 * "data" and a "password" flag, key events edit _text, and the activity returns the text in extra
 * "ret". OK and the enter key finish with ACTIVITY_RESULT_OK, and the back button finishes with
 * RESULT_OK, so callers tell them apart only by result code. In password mode a show/hide toggle
 * from UkazHeslo is inserted before OK, and the text is shown as asterisks unless the toggle
 * reveals it.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.beltaro.pipboy.views.TextKeyboard;

public class TextEditor extends Activity implements TextKeyboard.KeyboardClickListener {

    /**
     * A custom code, distinct from RESULT_OK, which the OK button and the enter key return.
     */
    public static final int ACTIVITY_RESULT_OK = 10;

    private TextKeyboard keyboard;
    private TextView textView;
    private String _text = "";
    private Boolean _isPassword;
    /**
     * Starts false, so a password is masked until the toggle is used.
     */
    private boolean _ukaz; // ci sa heslo zobrazuje odkryte

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        textView = findViewById(R.id._eText);
        keyboard = findViewById(R.id._keyboard);
        keyboard.setOnClickListener(this);

        ((ImageButton) findViewById(R.id._bTextEditBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back still returns the edited text, but under RESULT_OK rather than
                // ACTIVITY_RESULT_OK.
                endWithResult(RESULT_OK);
            }
        });

        Button _bOk = findViewById(R.id._bTextEditOk);
        _bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endWithResult(ACTIVITY_RESULT_OK);
            }
        });

        // With the extra missing, the editor defaults to password mode.
        _isPassword = getIntent().getBooleanExtra("password", true);
        if (_isPassword) {
            ViewGroup riadok = (ViewGroup) _bOk.getParent();
            ((LinearLayout) riadok).setBaselineAligned(false);
            // The toggle callback stores the new state and redraws right away.
            TextView toggle = UkazHeslo.tlacidloKlavesnica(this, ukaz -> {
                _ukaz = ukaz;
                // Reuses onClick with shift, which leaves _text unchanged, only to redraw with or
                // without the mask.
                onClick(TextKeyboard.KeyType.shift, null); // shift neprida znak, len prekresli text
            });
            // 50 dp converted to pixels, e.g. 100 px at density 2.0.
            toggle.setMinHeight((int) (50f * getResources().getDisplayMetrics().density));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            lp.rightMargin = (int) (8f * getResources().getDisplayMetrics().density); // odstup od OK
            // Inserted at OK's index, so the toggle sits directly before the OK button.
            riadok.addView(toggle, riadok.indexOfChild(_bOk), lp);
        }

        _text = getIntent().getStringExtra("data");
        // A missing "data" extra starts the editor empty.
        if (_text == null) _text = "";

        // Shows one asterisk per character, e.g. "abc" as "***".
        if (_isPassword && !_ukaz) {
            String s = "";
            for (int i=0; i < _text.length(); i++)
                s += "*";
            textView.setText(s);
        } else {
            textView.setText(_text);
        }
    }

    @Override
    public void onClick(TextKeyboard.KeyType keyType, Character text) {
        switch (keyType) {
            case backSpace:
                // Backspace on empty text does nothing.
                if (_text.length() > 0)
                    _text = _text.substring(0, _text.length() - 1);
                break;

            case shift:
                // text sa nemeni, nizsie sa len prekresli
                break;

            case enter:
                endWithResult(ACTIVITY_RESULT_OK);
                break;

            case space:
                _text += " ";
                break;

            case key:
                // A key event without a character adds nothing.
                if (text != null)
                    _text += text.toString();
                break;

            case clear:
                _text = "";
                break;
        }

        // The mask is rebuilt from the whole text after every key, so its length always matches
        // _text.
        if (_isPassword && !_ukaz) {
            String s = "";
            for (int i=0; i < _text.length(); i++)
                s += "*";
            textView.setText(s);
        } else {
            textView.setText(_text);
        }
    }

    private void endWithResult(int result) {
        Intent i = new Intent();
        i.putExtra("ret", _text);
        setResult(result, i);
        finish();
    }
}
