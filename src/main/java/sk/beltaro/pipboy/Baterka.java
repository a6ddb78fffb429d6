/*
 * Switches the phone's torch for the ticket bar through CameraManager's torch mode, using the
 * first camera that has a flash. The state is kept in static fields, so the bar cell and its icon
 * read the same value. obnov runs on every resume of Ticket: until the operator switches the
 * torch by hand it applies the Nastavenia.baterka choice, afterwards it restores the operator's
 * state (the camera screen may have turned the torch off meanwhile). vypni turns the torch off and
 * forgets the hand switch. Without a flash, or when the camera is busy, the torch stays off.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

class Baterka {

    private static boolean _zapnuta;
    private static boolean _rucne; // obsluha prepla baterku sama

    static void prepni(Activity a) {
        _rucne = true;
        nastav(a, !_zapnuta);
    }

    static void obnov(Activity a) {
        nastav(a, _rucne ? _zapnuta : Nastavenia.baterka(a));
    }

    static boolean zapnuta() {
        return _zapnuta;
    }

    static void vypni(Activity a) {
        _rucne = false;
        nastav(a, false);
    }

    private static void nastav(Activity a, boolean zapnut) {
        CameraManager cm = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        try {
            // prvá kamera s bleskom
            for (String id : cm.getCameraIdList()) {
                if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cm.setTorchMode(id, zapnut);
                    _zapnuta = zapnut;
                    return;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Dennik.zapis(a, "baterka", "nedá sa prepnúť: " + e.getClass().getSimpleName());
        }
        _zapnuta = false;
    }
}
