package sk.beltaro.pipboy.views;

/**
 * Rozhranie urcene pre View-y, ktore potrebuju byt informovane o stave snimaca QR kodu.
 *
 */
public interface IScannerStateListener {

    /** Callback pre Activity o zmene stavu detektora QR kodu */
    void onScannerStateChanged(boolean enabled);
}
