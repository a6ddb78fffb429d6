/*
 * Stand-in for the device's biometric prompt (android.hardware.biometrics.BiometricPrompt) under
 * Robolectric, whose own shadow drops the CryptoObject the app passes in. This shadow keeps the
 * prompt's CryptoObject, callback and executor; prilozPrst() then reports a recognised finger with
 * that same CryptoObject (so the app's Cipher is used as on a phone).
 * Registered with @Config(shadows = ShadowBiometricPromptKrypto.class).
 */
package sk.beltaro.stub.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = BiometricPrompt.class, minSdk = 30)
public class ShadowBiometricPromptKrypto {

    private static BiometricPrompt.CryptoObject _krypto;
    private static BiometricPrompt.AuthenticationCallback _spatne;
    private static Executor _vykonavatel;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject krypto, CancellationSignal zrusenie,
            Executor vykonavatel, BiometricPrompt.AuthenticationCallback spatne) {
        _krypto = krypto;
        _spatne = spatne;
        _vykonavatel = vykonavatel;
    }

    /** Prst rozpoznaný: výsledok nesie CryptoObject výzvy. */
    public static void prilozPrst() {
        if (_spatne == null) throw new IllegalStateException("žiadna výzva na odtlačok");
        BiometricPrompt.AuthenticationCallback s = _spatne;
        _spatne = null;
        BiometricPrompt.AuthenticationResult r = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, _krypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        _vykonavatel.execute(() -> s.onAuthenticationSucceeded(r));
    }

    @Resetter
    public static void reset() {
        _krypto = null;
        _spatne = null;
        _vykonavatel = null;
    }
}
