/*
 * In-app camera scanner. skenuj keeps the caller's callback, reads the front/back choice once
 * through Nastavenia.prednaPreSken and opens this screen: the legacy android.hardware.Camera
 * preview with a hint line, a torch button and a close button. Each preview frame (NV21, whose
 * first width x height bytes are the luminance) goes to one worker thread, which decodes it with
 * zxing's MultiFormatReader, and once more turned a quarter when the plain frame holds no code.
 * A read code becomes digits: those after the last "k=" of an address (at least 8, otherwise
 * KAMERA_neuplny and scanning goes on), or the whole text when it is only digits; any other text
 * shows KAMERA_bezCisla and scanning goes on. With digits the screen closes and the callback gets
 * them on the UI thread; closing by hand calls nothing. Static state between scans: the pending
 * callback, the torch set on this screen (until zabudniBaterku), the last unconfirmed 1D code
 * for neoverene and the reset request that vezmiReset hands out once.
 */
package sk.beltaro.pipboy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Kamera extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String EXTRA_PREDNA = "predna";

    // čaká na naskenovaný kód
    private static Consumer<String> _hotovo;
    // baterka zvolená na tejto obrazovke; null = podľa nastavení
    private static Boolean _baterka;
    // posledný čiarový (1D) kód, ktorý ešte nebol prečítaný druhýkrát
    private static String _predosly1D;
    private static boolean _neoverene, _reset;

    Camera _kamera;
    private int _sirka, _vyska;
    private boolean _plocha, _dekodujem, _koniec, _svieti;
    private SurfaceHolder _holder;
    private TextView _hlaska;
    private Button _bBaterka;
    private ExecutorService _dekoder;
    private final MultiFormatReader _citac = new MultiFormatReader();

    static void skenuj(Activity a, Consumer<String> hotovo) {
        _hotovo = hotovo;
        a.startActivity(new Intent(a, Kamera.class)
            .putExtra(EXTRA_PREDNA, Nastavenia.prednaPreSken(a)));
    }

    // rovnaká kontrola ako v nastaveniach: je v zariadení skener Sunmi?
    static boolean sunmiKamera(Context c) {
        return new Intent("com.sunmi.scanner.qrscanner").resolveActivity(c.getPackageManager()) != null;
    }

    /** Posledný kód bol čiarový a prečítaný len raz (čiarové kódy nemajú opravu chýb). */
    static boolean neoverene() {
        return _neoverene;
    }

    /** Vysvetlí, že kód patrí darčekovej karte, a skenuje znova. */
    static void darcekova(Activity a, Consumer<String> hotovo, int dlzka) {
        new AlertDialog.Builder(a)
            .setMessage(a.getString(R.string.KAMERA_darcekova, dlzka))
            .setPositiveButton(R.string.KAMERA_skenovat, (d, w) -> skenuj(a, hotovo))
            .setNegativeButton(R.string.KAMERA_zavriet, null)
            .show();
    }

    /** Či naskenovaný kód žiadal reset (ukážkovej karty); prečíta sa len raz. */
    static boolean vezmiReset() {
        boolean r = _reset;
        _reset = false;
        return r;
    }

    static void zabudniBaterku() {
        _baterka = null;
    }

    @Override
    protected void onCreate(Bundle stav) {
        super.onCreate(stav);
        Map<DecodeHintType, Object> hinty = new EnumMap<>(DecodeHintType.class);
        hinty.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.ITF));
        _citac.setHints(hinty);
        _dekoder = Executors.newSingleThreadExecutor();

        float d = getResources().getDisplayMetrics().density;
        FrameLayout koren = new FrameLayout(this);
        koren.setBackgroundColor(Color.BLACK);
        SurfaceView nahlad = new SurfaceView(this);
        _holder = nahlad.getHolder();
        _holder.addCallback(this);
        koren.addView(nahlad, new FrameLayout.LayoutParams(-1, -1));

        _hlaska = new TextView(this);
        _hlaska.setText(R.string.KAMERA_navod);
        _hlaska.setTextColor(Color.WHITE);
        _hlaska.setBackgroundColor(0x99000000);
        _hlaska.setTextSize(18);
        _hlaska.setGravity(Gravity.CENTER);
        int p = Math.round(12 * d);
        _hlaska.setPadding(p, p, p, p);
        koren.addView(_hlaska, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout dole = new LinearLayout(this);
        dole.setOrientation(LinearLayout.HORIZONTAL);
        dole.setPadding(p, p, p, p);
        _bBaterka = new Button(this);
        _bBaterka.setText(R.string.KAMERA_baterka_zap);
        _bBaterka.setOnClickListener(v -> {
            _baterka = !_svieti;
            svieti(_baterka);
        });
        Button zavriet = new Button(this);
        zavriet.setText(R.string.KAMERA_zavriet);
        zavriet.setOnClickListener(v -> zavri());
        dole.addView(_bBaterka, new LinearLayout.LayoutParams(0, Math.round(56 * d), 1f));
        dole.addView(zavriet, new LinearLayout.LayoutParams(0, Math.round(56 * d), 1f));
        koren.addView(dole, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(koren);

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] povolenia, int[] vysledky) {
        if (vysledky.length > 0 && vysledky[0] == PackageManager.PERMISSION_GRANTED) otvor();
        else chyba();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            otvor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        zatvorKameru();
    }

    @Override
    protected void onDestroy() {
        _dekoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        zavri();
    }

    // zavretie bez kódu: volajúci sa nič nedozvie
    private void zavri() {
        _hotovo = null;
        _koniec = true;
        finish();
    }

    private void chyba() {
        Toast.makeText(this, R.string.KAMERA_chyba, Toast.LENGTH_LONG).show();
        zavri();
    }

    private void otvor() {
        if (_kamera != null || _koniec) return;
        // kamera na požadovanej strane, inak prvá
        int chcem = getIntent().getBooleanExtra(EXTRA_PREDNA, false)
            ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int pocet = Camera.getNumberOfCameras();
        if (pocet == 0) { chyba(); return; }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < pocet; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == chcem) { id = i; break; }
        }
        Camera.getCameraInfo(id, info);
        try {
            _kamera = Camera.open(id);
        } catch (RuntimeException e) {
            chyba();
            return;
        }
        Camera.Parameters par = _kamera.getParameters();
        if (par.getSupportedFocusModes() != null && par.getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            par.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            _kamera.setParameters(par);
        }
        Camera.Size s = _kamera.getParameters().getPreviewSize();
        _sirka = s.width;
        _vyska = s.height;
        _kamera.setDisplayOrientation(otocenie(info));
        svieti(_baterka != null ? _baterka : Nastavenia.baterka(this));
        _kamera.setPreviewCallback(this);
        if (_plocha) nahlad();
    }

    // otočenie náhľadu podľa displeja a uloženia snímača
    private int otocenie(Camera.CameraInfo info) {
        int r = getWindowManager().getDefaultDisplay().getRotation();
        int stupne = r == Surface.ROTATION_90 ? 90 : r == Surface.ROTATION_180 ? 180
            : r == Surface.ROTATION_270 ? 270 : 0;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            ? (360 - (info.orientation + stupne) % 360) % 360
            : (info.orientation - stupne + 360) % 360;
    }

    private void svieti(boolean zap) {
        _svieti = false;
        if (_kamera != null) {
            Camera.Parameters par = _kamera.getParameters();
            if (par.getSupportedFlashModes() != null
                    && par.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                par.setFlashMode(zap ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                _kamera.setParameters(par);
                _svieti = zap;
            }
        }
        _bBaterka.setText(_svieti ? R.string.KAMERA_baterka_vyp : R.string.KAMERA_baterka_zap);
    }

    private void nahlad() {
        try {
            _kamera.setPreviewDisplay(_holder);
            _kamera.startPreview();
        } catch (Exception e) {
            chyba();
        }
    }

    private void zatvorKameru() {
        if (_kamera == null) return;
        _kamera.setPreviewCallback(null);
        _kamera.stopPreview();
        _kamera.release();
        _kamera = null;
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        _plocha = true;
        if (_kamera != null) nahlad();
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int v) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        _plocha = false;
    }

    @Override
    public void onPreviewFrame(byte[] snimka, Camera c) {
        // kým sa dekóduje jedna snímka, ďalšie sa zahodia
        if (_dekodujem || _koniec) return;
        _dekodujem = true;
        final int w = _sirka, h = _vyska;
        _dekoder.execute(() -> {
            final Result r = dekoduj(snimka, w, h);
            runOnUiThread(() -> {
                _dekodujem = false;
                if (r != null && !_koniec) precitane(r);
            });
        });
    }

    private Result dekoduj(byte[] nv21, int w, int h) {
        Result r = citaj(new PlanarYUVLuminanceSource(nv21, w, h, 0, 0, w, h, false));
        if (r != null) return r;
        // čiarový kód na výšku: jas otočený o štvrť obrátky
        byte[] ot = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                ot[x * h + (h - 1 - y)] = nv21[y * w + x];
        return citaj(new PlanarYUVLuminanceSource(ot, h, w, 0, 0, h, w, false));
    }

    private Result citaj(LuminanceSource zdroj) {
        try {
            return _citac.decodeWithState(new BinaryBitmap(new HybridBinarizer(zdroj)));
        } catch (ReaderException e) {
            return null;
        } finally {
            _citac.reset();
        }
    }

    private void precitane(Result r) {
        String text = r.getText();
        String kod;
        int k = text.lastIndexOf("k=");
        if (k >= 0) {
            // číslice hneď za posledným „k=“
            int j = k + 2;
            while (j < text.length() && Character.isDigit(text.charAt(j))) j++;
            kod = text.substring(k + 2, j);
            if (kod.length() < 8) { _hlaska.setText(R.string.KAMERA_neuplny); return; }
        } else if (text.trim().matches("[0-9]+")) {
            kod = text.trim();
        } else {
            _hlaska.setText(R.string.KAMERA_bezCisla);
            return;
        }
        // QR kód má opravu chýb; čiarový kód platí, až keď sa prečíta druhýkrát rovnako
        boolean ciarovy = r.getBarcodeFormat() != BarcodeFormat.QR_CODE;
        _neoverene = ciarovy && !kod.equals(_predosly1D);
        _predosly1D = _neoverene ? kod : null;
        _reset = text.matches("(?s).*[?&]reset(=1)?(&.*)?");
        Dennik.zapis(this, "kamera", r.getBarcodeFormat() + ", " + kod.length() + " číslic"
            + (_neoverene ? ", neoverený" : ""));
        Consumer<String> hotovo = _hotovo;
        _hotovo = null;
        _koniec = true;
        finish();
        if (hotovo != null) hotovo.accept(kod);
    }
}
