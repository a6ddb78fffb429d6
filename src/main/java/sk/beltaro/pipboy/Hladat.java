package sk.beltaro.pipboy;

import android.app.Activity;

public class Hladat extends Activity {
}
