package sk.beltaro.pipboy;

import android.app.Activity;

public class PripojitCitacku extends Activity {

    static boolean jePripojena() {
        return false;
    }
}
