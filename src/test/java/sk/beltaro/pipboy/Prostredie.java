/*
 * Shared test setup for the app's tests under Robolectric (main looper PAUSED). priprav() starts the
 * ticket-server stand-in once per sandbox on a free port, points the app's server-address setting at
 * it, installs the host stand-in for the Android Keystore and reports no fingerprint hardware (tests
 * that use the fingerprint turn it on and register ShadowBiometricPromptKrypto through @Config).
 * prihlas() logs in from Login's screen as a user does (name, password, sign-in), waits for the
 * background login and returns the Domov it opened; vrat() hands a finished activity's result to
 * its caller; cakaj() idles the main looper until a condition holds, for work on other threads.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import sk.beltaro.stub.host.AndroidKeyStoreProvider;
import sk.beltaro.stub.server.TicketServer;

public final class Prostredie {

    /** Používateľ zo stubs/server/data.json, ktorý kontroluje vstupenky. */
    public static final String MENO = "uvadzac", HESLO = "heslo123";

    private static TicketServer _server;
    /** Login z posledného prihlas(meno, heslo); naň sa vracajú výsledky z Domova. */
    public static Login login;

    private Prostredie() { }

    /** Spustí server (raz), nasmeruje naň aplikáciu a zapne náhradu Android Keystore. */
    public static TicketServer priprav() {
        try {
            if (_server == null) _server = TicketServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        nastavServer("http://127.0.0.1:" + _server.port());
        AndroidKeyStoreProvider.zapni();
        // Robolectric hlási odtlačok ako dostupný; predvolene mobil bez odtlačku (bez ponuky po prihlásení)
        ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        return _server;
    }

    /** Adresa servera v nastaveniach aplikácie (súbor nastavení Nastavenia). */
    public static void nastavServer(String adresa) {
        RuntimeEnvironment.getApplication().getSharedPreferences("kontrola_nastavenia", Context.MODE_PRIVATE)
                .edit().putString(Nastavenia.SERVER, adresa).commit();
    }

    /** Otvorí Login ako spúšťač, prihlási sa a vráti otvorený Domov. */
    public static Domov prihlas(String meno, String heslo) {
        login = Robolectric.buildActivity(Login.class).setup().get();
        return prihlas(login, meno, heslo);
    }

    /** Prihlási sa z obrazovky login a vráti Domov, ktorý Login otvoril. */
    public static Domov prihlas(Login login, String meno, String heslo) {
        odosli(login, meno, heslo);
        Intent dalsia = dalsia(login);
        assertTrue("Login neotvoril Domov", dalsia != null);
        assertEquals(Domov.class.getName(), dalsia.getComponent().getClassName());
        return Robolectric.buildActivity(Domov.class, dalsia).setup().get();
    }

    /** Ďalšia aktivita, ktorú aktivita otvorila (vyberie ju zo zoznamov Robolectricu), alebo null. */
    public static Intent dalsia(Activity a) {
        shadowOf(a).getNextStartedActivityForResult();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Vyplní meno a heslo, stlačí Prihlásiť a počká na koniec prihlasovania. */
    public static void odosli(Login login, String meno, String heslo) {
        ((EditText) login.findViewById(R.id.login_eEmail)).setText(meno);
        ((EditText) login.findViewById(R.id.login_ePassword)).setText(heslo);
        login.findViewById(R.id.login_bSignIn).performClick();
        cakajNaPrihlasenie(login);
    }

    /** Počká, kým prihlasovanie na pozadí neskončí (tlačidlo Prihlásiť je zas povolené). */
    public static void cakajNaPrihlasenie(Login login) {
        cakaj(() -> login.findViewById(R.id.login_bSignIn).isEnabled());
    }

    /** Vráti výsledok skončenej aktivity tej, ktorá ju otvorila (ako systém). */
    public static void vrat(Activity skoncena, Activity rodic) {
        shadowOf(rodic).receiveResult(skoncena.getIntent(), shadowOf(skoncena).getResultCode(),
                shadowOf(skoncena).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Spracúva hlavné vlákno, kým podmienka neplatí (najviac 10 s). */
    public static void cakaj(BooleanSupplier podmienka) {
        // počítadlo, nie hodiny: čas aplikácie v Robolectricu stojí
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (podmienka.getAsBoolean()) return;
            assertTrue("nedočkali sme sa", i < 500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
