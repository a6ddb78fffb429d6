/*
 * The app's start here, with Robolectric as its host in place of an Android device: starts the
 * ticket-server stand-in on 127.0.0.1 (port from -Dport, else a free one), points the app's server
 * setting at it, installs the host stand-ins (Android Keystore, biometric prompt), opens the launcher
 * activity the manifest names, draws its window with Robolectric's native graphics into a PNG
 * (-Dobrazok, default target/spustenie.png) and prints the texts on screen.
 * Run: mvn -B test -Dtest=Spustenie -Dsurefire.failIfNoSpecifiedTests=false
 */
package sk.beltaro.pipboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sk.beltaro.stub.host.AndroidKeyStoreProvider;
import sk.beltaro.stub.host.ShadowBiometricPromptKrypto;
import sk.beltaro.stub.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBiometricPromptKrypto.class)
public class Spustenie {

    @Test
    public void spusti() throws Exception {
        TicketServer server = TicketServer.start(Integer.getInteger("port", 0));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("kontrola_nastavenia", Context.MODE_PRIVATE).edit()
                .putString(Nastavenia.SERVER, "http://127.0.0.1:" + server.port()).commit();
        AndroidKeyStoreProvider.zapni();

        Intent spustac = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(spustac.getComponent().getClassName())
                .asSubclass(Activity.class), spustac).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View okno = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(okno.getWidth(), okno.getHeight(), Bitmap.Config.ARGB_8888);
        okno.draw(new Canvas(b));
        String subor = System.getProperty("obrazok", "target/spustenie.png");
        try (FileOutputStream o = new FileOutputStream(subor)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        StringBuilder texty = new StringBuilder();
        vypis(okno, texty);
        System.out.println(a.getClass().getSimpleName() + " proti " + Nastavenia.server(app) + ", obrázok " + subor
                + "\n" + texty);
        server.stop();
    }

    private static void vypis(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("  [").append(((TextView) v).getText()).append("]\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vypis(((ViewGroup) v).getChildAt(i), sb);
    }
}
