package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

public class Kamera extends Activity {

    static void skenuj(Activity a, Consumer<String> hotovo) {
    }

    static boolean sunmiKamera(Context c) {
        return false;
    }

    static boolean neoverene() {
        return false;
    }

    static void darcekova(Activity a, Consumer<String> hotovo, int dlzka) {
    }

    static boolean vezmiReset() {
        return false;
    }

    static void zabudniBaterku() {
    }
}
