package sk.beltaro.pipboy;

import android.app.Activity;

class Baterka {

    static void prepni(Activity a) {
    }

    static void obnov(Activity a) {
    }

    static boolean zapnuta() {
        return false;
    }

    static void vypni(Activity a) {
    }
}
