/*
 * In-process stand-in for Google Play services' Nearby Connections (the real service runs on the
 * phone and is not on any registry here).
 * A call's result, already finished when returned: failure listeners run (on the main looper)
 * only if the call failed.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Exception chyba;

    // chyba == null: volanie sa podarilo
    public Task(Exception chyba) { this.chyba = chyba; }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (chyba != null) new Handler(Looper.getMainLooper()).post(() -> l.onFailure(chyba));
        return this;
    }
}
