/*
 * Tests of the app's start: Login against the ticket-server stand-in, from its screen. Online login
 * to Domov's greeting, tiles, offline status line and privacy link, and the logout back to Login;
 * the wrong password, empty fields and a server that is down; the offline login after an online one with the network off; recent names; the
 * login saved behind the fingerprint (host stand-ins for the keystore and the prompt); the name
 * typed through TextEditor's keyboard and the password shown; and Aplikacia's crash handler writing
 * the diary.
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import sk.beltaro.stub.host.ShadowBiometricPromptKrypto;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBiometricPromptKrypto.class)
public class LoginTest {

    /**
     * Application context used for expected strings, preferences and system services; it is only
     * set once priprav has run.
     */
    private Context _app;

    @Before
    public void priprav() {
        // Runs before the context is read and before any activity is built, so every test starts
        // after Prostredie.priprav.
        Prostredie.priprav();
        _app = RuntimeEnvironment.getApplication();
    }

    private Login login() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test clicks them; each call returns a new Login.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    @Test
    public void prihlasenieOnlineOtvoriDomovAOdhlasenieVratiNaLogin() {
        Domov domov = Prostredie.domov();
        // The Login used for this login is read from Prostredie.login, because the test later
        // checks that the same instance survives the logout.
        Login login = Prostredie.login;
        // The expected greeting is the DOMOV_prihlaseny template filled with the name, so changing
        // the template's placeholder changes this expectation too.
        assertEquals(_app.getString(R.string.DOMOV_prihlaseny, Prostredie.MENO),
                ((TextView) domov.findViewById(R.id.domov_twMeno)).getText().toString());
        // After one successful login the logged-in name is expected to be the only recent name.
        assertEquals(Arrays.asList(Prostredie.MENO), Posledni.zoznam(_app));
        // The password field must be empty after the login, so going back to Login does not show
        // the last password.
        assertEquals("", ((EditText) login.findViewById(R.id.login_ePassword)).getText().toString());

        // dlaždice otvárajú svoje obrazovky, odkaz na súkromie svoju adresu
        int[] dlazdice = {R.id.domov_kontrola, R.id.domov_dk, R.id.domov_oAplikacii, R.id.domov_nahlasit};
        // Parallel to dlazdice: index i pairs a tile id with the activity class that tile must
        // start, so both keep the same order and length.
        List<Class<? extends Activity>> obrazovky = Arrays.asList(KontrolaMenu.class, DK.class, OAplikacii.class, Nahlasit.class);
        for (int i = 0; i < dlazdice.length; i++) {
            domov.findViewById(dlazdice[i]).performClick();
            assertNotNull(Prostredie.spustena(obrazovky.get(i)));
        }
        domov.findViewById(R.id.domov_sukromie).performClick();
        // The privacy link must start an ACTION_VIEW intent whose data is the SUKROMIE_adresa
        // string, checked on the next intent Domov recorded.
        Intent web = shadowOf(domov).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(_app.getString(R.string.SUKROMIE_adresa), web.getDataString());

        // riadok stavu ukáže stiahnutý zoznam na kontrolu bez internetu
        TextView zoznam = domov.findViewById(R.id.domov_twZoznam);
        // Moves the main looper forward by one Offline interval so the periodic download round is
        // due; without it the list would not be fetched during the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Offline.INTERVAL_MS));
        // Polls for both conditions because the download ends off the main thread: the list must
        // exist and the status line must already show Offline.stav's current text.
        Prostredie.cakaj(() -> Offline.maZoznam() && zoznam.getText().toString().equals(Offline.stav(_app)));
        // Compares only the part of OFF_stav before its first comma, formatted with an empty
        // string and 0, because the values after it vary.
        assertTrue(zoznam.getText().toString().startsWith(_app.getString(R.string.OFF_stav, "", 0).split(",")[0]));

        Prostredie.odhlas(domov);
        // The logout must leave this earlier Login alive and must not make it start another
        // screen.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void zleHesloPrazdnePoliaAServerMimo() {
        Login login = login();
        Prostredie.odosli(login, Prostredie.MENO, "zle");
        // A wrong password gives this toast and no screen opens.
        assertEquals("Nesprávne meno alebo heslo.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        EditText meno = login.findViewById(R.id.login_eEmail), heslo = login.findViewById(R.id.login_ePassword);
        // A name of only spaces counts as empty: the name field gets the error although the
        // password is correct.
        Prostredie.odosli(login, "  ", Prostredie.HESLO);
        assertEquals(_app.getString(R.string.LOGIN_msg_enter_login), meno.getError().toString());
        // With the name valid, an empty password puts the error on the password field instead.
        Prostredie.odosli(login, Prostredie.MENO, "");
        assertEquals(_app.getString(R.string.LOGIN_msg_enter_password), heslo.getError().toString());

        // server nedostupný a tu sa ešte nikto neprihlásil: ani bez internetu
        Prostredie.nastavServer("http://127.0.0.1:1");
        // Port 1 on the loopback address refuses the connection; with no earlier login stored, the
        // expected toast is OFFP_nikdy and nothing starts.
        Prostredie.odosli(login, Prostredie.MENO, Prostredie.HESLO);
        assertEquals(_app.getString(R.string.OFFP_nikdy), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void bezInternetuPoPrihlaseniOnline() {
        Domov domov = Prostredie.domov();
        // zoznam vstupeniek sa stiahne (kolo Offline) a heslo sa uloží na prihlásenie bez internetu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Offline.INTERVAL_MS));
        // Waits for both the downloaded list and the "odtlacok" key in the
        // "prihlasenie_bez_internetu" preferences. The offline login below depends on both, so
        // logging out earlier would make it fail.
        Prostredie.cakaj(() -> Offline.maZoznam() && _app.getSharedPreferences("prihlasenie_bez_internetu",
                Context.MODE_PRIVATE).contains("odtlacok"));
        Prostredie.odhlas(domov);

        ConnectivityManager cm = _app.getSystemService(ConnectivityManager.class);
        // Reports the active network as disconnected Wi-Fi, so the app sees no internet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The server address is also made unreachable, so an attempt to connect fails as well.
        Prostredie.nastavServer("http://127.0.0.1:1");
        Login login = login();
        Prostredie.odosli(login, Prostredie.MENO, "ine");
        // Offline, a wrong password for the stored name gives OFFP_heslo rather than OFFP_nikdy,
        // because a login was stored.
        assertEquals(_app.getString(R.string.OFFP_heslo), ShadowToast.getTextOfLatestToast());

        Prostredie.prihlas(login, Prostredie.MENO, Prostredie.HESLO);
        // The correct password is then accepted without a server and reports OFFP_ok.
        assertEquals(_app.getString(R.string.OFFP_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void posledneMenaKlepnutieVyplniDlheStlacenieOdoberie() {
        Posledni.pridaj(_app, "eva");
        Posledni.pridaj(_app, Prostredie.MENO);
        Login login = login();
        LinearLayout panel = login.findViewById(R.id.login_posledni);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Two names were added, so the panel holds a heading plus one view per name: 1 + 2 = 3.
        assertEquals(3, panel.getChildCount()); // nadpis a dve mená

        // Child 2 is the name added first; MENO, added last, sits at index 1, so the list shows
        // the newest name first.
        panel.getChildAt(2).performClick();
        assertEquals("eva", ((EditText) login.findViewById(R.id.login_eEmail)).getText().toString());

        // A long click on the newest name asks for confirmation; after it only the older name
        // remains and the panel drops to heading plus one.
        panel.getChildAt(1).performLongClick();
        Prostredie.ano();
        assertEquals(Arrays.asList("eva"), Posledni.zoznam(_app));
        assertEquals(2, panel.getChildCount());
    }

    @Test
    public void odtlacokUlozitPrihlasitAZabudnut() {
        ((ShadowBiometricManager) Shadow.extract(_app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Login login = login();
        Prostredie.odosli(login, Prostredie.MENO, Prostredie.HESLO);
        Prostredie.ano(); // ponuka uložiť prihlásenie
        ShadowBiometricPromptKrypto.prilozPrst();
        // Runs the callback that prilozPrst posted, so the ODTLACOK_ulozene toast is already shown
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(_app.getString(R.string.ODTLACOK_ulozene), ShadowToast.getTextOfLatestToast());
        assertEquals(Prostredie.MENO, Odtlacok.ulozeneMeno(_app));
        assertNotNull(Prostredie.spustena(Domov.class));

        // nová obrazovka prihlásenia: prihlásenie odtlačkom bez písania
        login = login();
        View tlacidlo = login.findViewById(R.id.login_bOdtlacok);
        // A Login built after the save shows the fingerprint button.
        assertEquals(View.VISIBLE, tlacidlo.getVisibility());
        tlacidlo.performClick();
        ShadowBiometricPromptKrypto.prilozPrst();
        Prostredie.cakajNaPrihlasenie(login);
        // The Domov that starts carries the saved name in EXTRA_MENO, though no name was typed.
        assertEquals(Prostredie.MENO, Prostredie.spustena(Domov.class).getStringExtra(Domov.EXTRA_MENO));

        // iný používateľ prijme ponuku, ale prst nepriloží: staré uložené sa už rozšifrovať nedá
        Prostredie.odosli(login(), "uvadzac2", "heslo456");
        Prostredie.ano();
        // A newly built Login is checked, so the button state reflects what is stored after the
        // other user's accepted offer.
        assertEquals(View.GONE, login().findViewById(R.id.login_bOdtlacok).getVisibility());

        // Uses the earlier Login instance to save MENO again, then long-clicks that instance's
        // button; confirming clears the saved name and hides the button in place.
        Prostredie.odosli(login, Prostredie.MENO, Prostredie.HESLO);
        Prostredie.ano();
        ShadowBiometricPromptKrypto.prilozPrst();
        shadowOf(Looper.getMainLooper()).idle();
        tlacidlo.performLongClick();
        Prostredie.ano();
        assertNull(Odtlacok.ulozeneMeno(_app));
        assertEquals(View.GONE, tlacidlo.getVisibility());
    }

    @Test
    public void menoCezTextEditorAUkazanieHesla() {
        Login login = login();
        login.findViewById(R.id.login_bEditEmail).performClick();
        TextEditor editor = Prostredie.otvorena(TextEditor.class);
        // The default true makes the assertion fail if the "password" extra is missing, not only
        // if it is true.
        assertFalse(editor.getIntent().getBooleanExtra("password", true));
        for (int id : new int[]{R.id._b35, R.id._b29}) // n, l
            editor.findViewById(id).performClick();
        // Shift affects the next key, so after two lowercase letters _b21 types a capital and the
        // field ends up "nlA".
        editor.findViewById(R.id._bShift).performClick();
        editor.findViewById(R.id._b21).performClick(); // A
        editor.findViewById(R.id._bTextEditOk).performClick();
        // Prostredie.vrat passes the editor's result back to Login; without it the name field
        // stays empty.
        Prostredie.vrat(editor, login);
        assertEquals("nlA", ((EditText) login.findViewById(R.id.login_eEmail)).getText().toString());

        EditText heslo = login.findViewById(R.id.login_ePassword);
        ((ViewGroup) heslo.getParent()).getChildAt(1).performClick(); // Ukázať
        // Show switches the field to TYPE_CLASS_TEXT combined with
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, heslo.getInputType());
    }

    @Test
    public void padAplikacieIdeDoDennika() {
        // Calls the process's default handler directly with a made-up exception instead of
        // throwing it, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("skúšobný pád"));
        // The diary entry is the PAD tag, a tab, then the exception's toString (class name, colon,
        // message).
        assertTrue(Dennik.posledne(4000).contains("PAD\tjava.lang.IllegalStateException: skúšobný pád"));
    }
}
