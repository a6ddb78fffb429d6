/*
 * Gives the operator a short signal for a check result: a sound when Nastavenia.zvuk is on and a
 * vibration when Nastavenia.vibracie is on, each with its own pattern per state. A valid ticket
 * plays R.raw.beep13; attention and invalid results get short generated tones (Ticket adds its
 * own longer sounds for those), and so does a valid one when the clip cannot be played.
 */
package sk.beltaro.pipboy;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Signal {

    public enum Stav { PLATNA, NEPLATNA, POZOR }

    // vibrácie: pauza, zapnuté, pauza, zapnuté … (ms)
    static final long[] VZOR_PLATNA   = {0, 80};
    static final long[] VZOR_POZOR    = {0, 200, 120, 200};
    static final long[] VZOR_NEPLATNA = {0, 450, 150, 450};

    private static ToneGenerator _ton;

    static void daj(Context ctx, Stav stav) {
        if (Nastavenia.zvuk(ctx)) zvuk(ctx, stav);
        if (Nastavenia.vibracie(ctx)) vibruj(ctx, stav);
    }

    private static void zvuk(Context ctx, Stav stav) {
        if (stav == Stav.PLATNA) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.beep13);
            if (mp != null) {
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
                return;
            }
        }
        // jeden generátor tónov pre celú aplikáciu
        if (_ton == null) _ton = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        _ton.startTone(stav == Stav.PLATNA ? ToneGenerator.TONE_PROP_ACK
            : stav == Stav.POZOR ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_SUP_ERROR,
            stav == Stav.NEPLATNA ? 600 : 250);
    }

    private static void vibruj(Context ctx, Stav stav) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        v.vibrate(VibrationEffect.createWaveform(stav == Stav.PLATNA ? VZOR_PLATNA
            : stav == Stav.POZOR ? VZOR_POZOR : VZOR_NEPLATNA, -1));
    }
}
