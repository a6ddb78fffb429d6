/*
 * Shared test setup for the app's tests under Robolectric (main looper PAUSED). priprav() starts the
 * ticket-server stand-in once per sandbox on a free port, points the app's server-address setting at
 * it, installs the host stand-in for the Android Keystore and reports no fingerprint hardware (tests
 * that use the fingerprint turn it on and register ShadowBiometricPromptKrypto through @Config); the
 * rule VlastnyServer gives each test a fresh stand-in of its own, stopped after it, and registers the
 * media info of the raw sounds. prihlas() logs in from Login's screen as a user does and returns the
 * Domov it opened; domov(), menu() and ticket() walk Login → Domov → KontrolaMenu → Ticket as the app
 * opens them; otvorena() starts the activity of a class that the app started last; vrat() hands a
 * finished activity's result to its caller; cakaj() idles the main looper until a condition holds,
 * for work on other threads. The rest are small helpers the test classes share (scanner keys, camera
 * frames, Ticket's main view, texts, dialogs, files).
 */
package sk.beltaro.pipboy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.beltaro.common.SingletonStore;
import sk.beltaro.core.ErrorLog;
import sk.beltaro.core.ICoreConnector;
import sk.beltaro.stub.host.AndroidKeyStoreProvider;
import sk.beltaro.stub.server.TicketServer;

public final class Prostredie {

    /** Používateľ zo stubs/server/data.json, ktorý kontroluje vstupenky. */
    public static final String MENO = "uvadzac", HESLO = "heslo123";

    private static TicketServer _server;
    /** Login z posledného prihlas(meno, heslo); naň sa vracajú výsledky z Domova. */
    public static Login login;
    /** Ovládač aktivity z posledného otvorena (napr. na otočenie). */
    public static ActivityController<?> ovladac;

    private Prostredie() { }

    /** Spustí server (raz), nasmeruje naň aplikáciu a zapne náhradu Android Keystore. */
    public static TicketServer priprav() {
        if (_server == null) _server = spusti();
        nastavServer("http://127.0.0.1:" + _server.port());
        AndroidKeyStoreProvider.zapni();
        // Robolectric hlási odtlačok ako dostupný; predvolene mobil bez odtlačku (bez ponuky po prihlásení)
        ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        return _server;
    }

    /**
     * Vlastný server testu ako @Rule: pred testom nový (vstupenky použité iným testom sú zas čerstvé),
     * naň nasmerovaná aplikácia a údaje zvukov Ticketu; po teste zastavený.
     */
    public static final class VlastnyServer extends ExternalResource {
        private final boolean _teraz;
        public TicketServer s;
        public String adresa;

        /** teraz: hodiny Robolectricu najprv na skutočný čas (triedy s instrumentedPackages). */
        public VlastnyServer(boolean teraz) {
            _teraz = teraz;
        }

        @Override
        public void before() {
            if (_teraz) SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            priprav();
            s = spusti();
            adresa = "http://127.0.0.1:" + s.port();
            nastavServer(adresa);
            // Robolectric prehrá zvuk, len keď pozná jeho údaje
            Application app = RuntimeEnvironment.getApplication();
            for (int zvuk : new int[]{R.raw.beep13, R.raw.old_phone, R.raw.tug_boat_horn})
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + app.getPackageName() + "/" + zvuk), new ShadowMediaPlayer.MediaInfo(200, 0));
        }

        @Override
        public void after() {
            s.stop();
        }
    }

    private static TicketServer spusti() {
        try {
            return TicketServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adresa servera v nastaveniach aplikácie (súbor nastavení Nastavenia). */
    public static void nastavServer(String adresa) {
        RuntimeEnvironment.getApplication().getSharedPreferences("kontrola_nastavenia", Context.MODE_PRIVATE)
                .edit().putString(Nastavenia.SERVER, adresa).commit();
    }

    /** Prihlásený klient aplikácie na adresu, alebo (null) na adresu, kde nikto neodpovedá. */
    public static void spojenie(String adresa) throws Exception {
        SingletonStore.Singleton(ICoreConnector.class).SetServer(RuntimeEnvironment.getApplication(),
                adresa == null ? "http://127.0.0.1:1" : adresa);
    }

    /** Otvorí Login ako spúšťač, prihlási sa a vráti otvorený Domov. */
    public static Domov prihlas(String meno, String heslo) {
        login = Robolectric.buildActivity(Login.class).setup().get();
        return prihlas(login, meno, heslo);
    }

    /** Prihlási sa z obrazovky login a vráti Domov, ktorý Login otvoril. */
    public static Domov prihlas(Login login, String meno, String heslo) {
        odosli(login, meno, heslo);
        return otvorena(Domov.class);
    }

    /** Pomalá sieť: server ms milisekúnd nevybaví nič (vlákno drží jeho zámok). */
    public static void pomalyServer(TicketServer s, long ms) throws InterruptedException {
        CountDownLatch drzi = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (s) {
                drzi.countDown();
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) { }
            }
        }).start();
        drzi.await();
    }

    /** Login → Domov testovacieho používateľa. */
    public static Domov domov() {
        return prihlas(MENO, HESLO);
    }

    /** Login → Domov → KontrolaMenu. */
    public static KontrolaMenu menu() {
        return otvor(domov(), R.id.domov_kontrola, KontrolaMenu.class);
    }

    /** Riadok prevádzok v KontrolaMenu (stojí nad stavom zoznamu). */
    public static TextView riadokPrevadzky(KontrolaMenu menu) {
        TextView stav = menu.findViewById(R.id.kmenu_twZoznam);
        ViewGroup rodic = (ViewGroup) stav.getParent();
        return (TextView) rodic.getChildAt(rodic.indexOfChild(stav) - 1);
    }

    /** Login → Domov → KontrolaMenu → Ticket. */
    public static Ticket ticket() {
        return otvor(menu(), R.id.kmenu_skenovat, Ticket.class);
    }

    /** Odhlásenie z lišty Domova s potvrdením; výsledok ide Loginu. */
    public static void odhlas(Domov domov) {
        domov.findViewById(R.id.lista_bunkaOdhlasit).performClick();
        ano();
        assertTrue(domov.isFinishing());
        vrat(domov, login);
    }

    /** Klik na tlačidlo a obrazovka danej triedy, ktorú tým aplikácia otvorila. */
    public static <T extends Activity> T otvor(Activity z, int tlacidlo, Class<T> trieda) {
        z.findViewById(tlacidlo).performClick();
        return otvorena(trieda);
    }

    /** Aktivita danej triedy, ktorú aplikácia otvorila naposledy (iné otvorené sa zahodia), spustená. */
    public static <T extends Activity> T otvorena(Class<T> trieda) {
        ActivityController<T> c = Robolectric.buildActivity(trieda, spustena(trieda)).setup();
        ovladac = c;
        return c.get();
    }

    /** Zámer, ktorým aplikácia naposledy spustila aktivitu danej triedy (počká naň). */
    public static Intent spustena(Class<? extends Activity> trieda) {
        Intent[] najdeny = new Intent[1];
        cakaj(() -> {
            for (Intent i; najdeny[0] == null
                    && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && trieda.getName().equals(i.getComponent().getClassName()))
                    najdeny[0] = i;
            return najdeny[0] != null;
        });
        return najdeny[0];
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

    /** Čítačka ako klávesnica: číslice kódu a Enter. */
    public static void citacka(Activity a, String kod) {
        for (char c : (kod + "\n").toCharArray()) {
            int k = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
    }

    /** Hlavný pohľad Ticketu (výsledok alebo stav čítačky). */
    public static View hlavny(Ticket t) {
        ViewGroup g = t.findViewById(R.id.mainLayout);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i).getClass().getPackage().getName().endsWith(".views")) return g.getChildAt(i);
        return null;
    }

    /** Počká, kým je hlavný pohľad Ticketu danej triedy, a vráti ho. */
    public static View cakajNa(Ticket t, Class<?> trieda) {
        cakaj(() -> trieda.isInstance(hlavny(t)));
        return hlavny(t);
    }

    /** Dve kamery (zadná 0, čelná 1) a povolenie kamery. */
    public static void kamery() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** Snímka náhľadu NV21 640 × 480 (predvolená v Robolectricu) s kódom 500 × 300 v strede. */
    public static byte[] snimka(String text, BarcodeFormat druh) throws Exception {
        int w = 640, h = 480;
        BitMatrix kod = new MultiFormatWriter().encode(text, druh, 500, 300);
        int x0 = (w - kod.getWidth()) / 2, y0 = (h - kod.getHeight()) / 2;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128); // farebná časť: šedá
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = x >= x0 && x < x0 + kod.getWidth() && y >= y0 && y < y0 + kod.getHeight()
                    && kod.get(x - x0, y - y0) ? 0 : (byte) 255;
        return nv21;
    }

    /** Kamera aplikácie dostane snímku náhľadu; počká, kým sa zavrie. */
    public static void snimaj(Kamera k, byte[] snimka) {
        shadowOf(k._kamera).invokePreviewCallback(snimka);
        cakaj(k::isFinishing);
    }

    /** Text TextView s daným id. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Prvý TextView (alebo tlačidlo) v strome s daným textom či nápovedou, alebo null. */
    public static TextView najdi(View v, String text) {
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint()))))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = najdi(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Kladné tlačidlo posledného dialógu. */
    public static void ano() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ukázaný dialóg s daným nadpisom, alebo null. */
    public static AlertDialog dialog(int nadpis) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && RuntimeEnvironment.getApplication().getString(nadpis)
                    .contentEquals(shadowOf((AlertDialog) d).getTitle()))
                return (AlertDialog) d;
        return null;
    }

    /** Záznamy histórie kontrol (JSON), ako ich ukladá Historia. */
    public static String historia() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("historia_kontrol", Context.MODE_PRIVATE)
                .getString("zaznamy", "[]");
    }

    /** Obsah súboru aplikácie, alebo "[]", keď nie je. */
    public static String subor(String nazov) {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), nazov);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "[]";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** ErrorLog ako v novom procese (jeho stav je statický a Robolectric ho medzi testami drží). */
    public static void novyErrorLog() throws Exception {
        for (String[] p : new String[][]{{"_ctx", null}, {"_flushing", "false"}, {"_lastFlush", "0"},
                {"_minuteStart", "0"}, {"_inMinute", "0"}}) {
            Field f = ErrorLog.class.getDeclaredField(p[0]);
            f.setAccessible(true);
            f.set(null, p[1] == null ? null : f.getType() == boolean.class ? (Object) false
                    : f.getType() == long.class ? (Object) 0L : (Object) 0);
        }
        Field q = ErrorLog.class.getDeclaredField("_queue");
        q.setAccessible(true);
        ((List<?>) q.get(null)).clear();
        ErrorLog.init(RuntimeEnvironment.getApplication());
    }
}
