package sk.beltaro.pipboy;

import android.app.Activity;

class Aktualizacia {

    static void skontroluj(Activity a) {
    }
}
