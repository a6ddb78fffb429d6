package sk.beltaro.pipboy;

import android.app.Activity;

public class Login extends Activity {
}
