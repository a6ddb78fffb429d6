package sk.beltaro.pipboy;

import android.content.Context;

public class Signal {

    public enum Stav { PLATNA, NEPLATNA, POZOR }

    static void daj(Context ctx, Stav stav) {
    }
}
