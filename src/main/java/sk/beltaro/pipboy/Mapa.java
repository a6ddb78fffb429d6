package sk.beltaro.pipboy;

import android.app.Activity;

public class Mapa extends Activity {
}
