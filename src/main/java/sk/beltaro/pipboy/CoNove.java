package sk.beltaro.pipboy;

import android.app.Activity;

class CoNove {

    static void poAktualizacii(Activity a) {
    }

    static void vsetko(Activity a) {
    }
}
