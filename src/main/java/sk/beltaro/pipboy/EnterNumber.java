/*
 * Numeric keypad screen for typing a ticket number and returning it to the caller. startForResult
 * opens it with request code 7, and on OK the typed digits come back under TICKET_NUMBER with
 * RESULT_OK; Back returns RESULT_CANCELED with an empty intent. Every button carries an Integer
 * tag: the digit buttons are tagged 0–9 with their digit, and the other keys use codes from 10 up,
 * which onClick uses to tell a digit from a command. A wake lock taken from SingletonStore is
 * acquired in onStart and released in onStop, so it is held only while the keypad is visible.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import sk.beltaro.common.SingletonStore;

public class EnterNumber extends Activity implements View.OnClickListener {
    /**
     * Request code that callers match in onActivityResult.
     */
    public static final int ACT_REQ_ENTER_NUMBER = 7;
    public static final String KEY_TICKET_NUMBER = "TICKET_NUMBER";
    /**
     * Stored into the start intent by startForResult; this class does not read it back itself.
     */
    public static final String KEY_TOP_BAR_MODE = "TOP_BAR_MODE";
    private static final int BID_1 = 1;
    private static final int BID_2 = 2;
    private static final int BID_3 = 3;
    private static final int BID_4 = 4;
    private static final int BID_5 = 5;
    private static final int BID_6 = 6;
    private static final int BID_7 = 7;
    private static final int BID_8 = 8;
    private static final int BID_9 = 9;
    private static final int BID_0 = 0;
    /**
     * Command codes start at 10 so they can never clash with the digit tags 0–9.
     */
    private static final int BID_REMOVE = 10;
    private static final int BID_CLEAR = 11;
    private static final int BID_OK = 20;
    private static final int BID_BACK = 21;
    private static final int BID_LOGOUT = 22;
    private static final int BID_INFO = 23;
    private EditText _etNumber;
    /**
     * Index equals the digit on the button, and each button's tag holds the same number.
     */
    private final Button[] _buttons = new Button[10];

    public static void startForResult(Activity activity, boolean topBarMode) {
        Intent intent = new Intent(activity, EnterNumber.class);
        intent.putExtra(KEY_TOP_BAR_MODE, topBarMode);
        activity.startActivityForResult(intent, ACT_REQ_ENTER_NUMBER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_numerical);

        InitComponents();
        // Hides the system keyboard so input comes only from the on-screen keypad.
        hideKeyboard();
    }

    private void InitComponents() {
        Button b = (Button) findViewById(R.id.KEY_bOk);
        b.setTag(BID_OK);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.KEY_bRemove);
        b.setTag(BID_REMOVE);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.KEY_bClear);
        b.setTag(BID_CLEAR);
        b.setOnClickListener(this);
        _etNumber = (EditText) findViewById(R.id.KEY_etNumber);
        _buttons[0] = (Button) findViewById(R.id.KEY_b0);
        _buttons[0].setTag(BID_0);
        _buttons[1] = (Button) findViewById(R.id.KEY_b1);
        _buttons[1].setTag(BID_1);
        _buttons[2] = (Button) findViewById(R.id.KEY_b2);
        _buttons[2].setTag(BID_2);
        _buttons[3] = (Button) findViewById(R.id.KEY_b3);
        _buttons[3].setTag(BID_3);
        _buttons[4] = (Button) findViewById(R.id.KEY_b4);
        _buttons[4].setTag(BID_4);
        _buttons[5] = (Button) findViewById(R.id.KEY_b5);
        _buttons[5].setTag(BID_5);
        _buttons[6] = (Button) findViewById(R.id.KEY_b6);
        _buttons[6].setTag(BID_6);
        _buttons[7] = (Button) findViewById(R.id.KEY_b7);
        _buttons[7].setTag(BID_7);
        _buttons[8] = (Button) findViewById(R.id.KEY_b8);
        _buttons[8].setTag(BID_8);
        _buttons[9] = (Button) findViewById(R.id.KEY_b9);
        _buttons[9].setTag(BID_9);
        for (Button b2 : _buttons) {
            b2.setOnClickListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hidden again after rotation, since the focused field could otherwise bring the system
        // keyboard back.
        hideKeyboard();
        super.onConfigurationChanged(newConfig);
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        int btnId;
        // Views without an Integer tag are ignored.
        if (!(view.getTag() instanceof Integer)) {
            return;
        }
        btnId = ((Integer) view.getTag());
        if ((btnId >= 0) && (btnId <= 9)) {
            // A digit is added only while the number is shorter than 22 characters, so at most 22
            // digits can be entered; past that only a toast is shown.
            if (_etNumber.getText().length() < 22) {
                addNumber(btnId);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.CORE_msg_MaxTicketNumberLength), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        switch (btnId) {
            case BID_REMOVE:
                Editable text = _etNumber.getText();
                // Both branches remove the last character; an empty field simply stays empty.
                if (text.length() > 1) {
                    text.delete(text.length() - 1, text.length());
                } else {
                    text.clear();
                }
                // The edited Editable is set back on the field so the view shows the new text.
                _etNumber.setText(text);
                return;
            case BID_CLEAR:
                _etNumber.setText("");
                return;
            case BID_BACK:
                onBackPressed();
                return;
            case BID_OK:
                // OK does nothing on an empty field, so the caller never receives an empty number.
                if (_etNumber.getText().length() <= 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_TICKET_NUMBER, _etNumber.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                return;
            case BID_LOGOUT:
            case BID_INFO:
            default:
                // Logout, info and any unknown code fall through here and do nothing.
                return;
        }
    }

    private void addNumber(int num) {
        Editable text = _etNumber.getText();
        text.append(Integer.toString(num));
        _etNumber.setText(text);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The intent has no extras, so the caller sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PowerManager.WakeLock wakeLock = SingletonStore.Singleton(PowerManager.WakeLock.class);
        // Every acquire here is paired with the release in onStop.
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PowerManager.WakeLock wakeLock = SingletonStore.Singleton(PowerManager.WakeLock.class);
        wakeLock.release();
    }
}
