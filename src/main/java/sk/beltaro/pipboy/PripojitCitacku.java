/*
 * Pairs a Bluetooth barcode scanner that types like a keyboard. Step 1 shows a setup barcode drawn
 * by KodCitacky (code set B, led by FNC3, so the scanner reads it as a programming command that
 * switches it to Bluetooth keyboard mode). Step 2 checks that Bluetooth is on and, from Android 12,
 * that nearby-device permissions are granted, starts discovery and lists each found device as a
 * button; a tap starts bonding. When the bond state broadcast reports the device bonded, its
 * address and name are remembered in private preferences, and the screen then offers to forget
 * it (unpair and drop it) or to pair another. jePripojena, read by Ticket for its scanner state,
 * is true when an external non-virtual keyboard input device is present or a bonded Bluetooth
 * peripheral (the paired scanner) is connected.
 */
package sk.beltaro.pipboy;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class PripojitCitacku extends Activity {

    /**
     * A remembered MENO is what makes uvod show the paired scanner instead of step 1. ADRESA is
     * needed later to unpair it.
     */
    private static final String PREF = "citacka";
    private static final String ADRESA = "adresa", MENO = "meno";
    // programovací príkaz čítačky: režim Bluetooth klávesnice (HID)
    static final String PRIKAZ_HID = "BT HID";

    private BluetoothAdapter _bt;
    private LinearLayout _obsah;
    /**
     * Non-null while bonding is in progress. It stops new devices being listed and limits bond
     * broadcasts to this one device.
     */
    private BluetoothDevice _parujem;
    /**
     * Holds the addresses already shown, so repeated ACTION_FOUND broadcasts for one device add
     * only one button.
     */
    private final Set<String> _najdene = new HashSet<>();

    /**
     * Bond broadcasts for other devices, or any that arrive when nothing is being paired, are
     * ignored. So are intermediate states such as BOND_BONDING; only BONDED and NONE end the wait.
     */
    private final BroadcastReceiver _prijimac = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d == null) return;
            if (BluetoothDevice.ACTION_FOUND.equals(i.getAction())) najdene(d);
            else if (_parujem != null && d.getAddress().equals(_parujem.getAddress())) {
                int stav = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (stav == BluetoothDevice.BOND_BONDED) sparovana(d);
                else if (stav == BluetoothDevice.BOND_NONE) zlyhalo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle stav) {
        super.onCreate(stav);
        // The adapter is null on a device without Bluetooth. krok2, onDestroy and zabudni check
        // for this before using it.
        _bt = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        _obsah = new LinearLayout(this);
        _obsah.setOrientation(LinearLayout.VERTICAL);
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        _obsah.setPadding(p, p, p, p);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.tw_pozadie);
        sv.addView(_obsah);
        setContentView(sv);
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver lives from onCreate to onDestroy, so a bond that finishes while the screen
        // is stopped is still recorded.
        registerReceiver(_prijimac, f);
        uvod();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(_prijimac);
        // Discovery is cancelled only when permissions are held, because from API 31 this call
        // needs BLUETOOTH_SCAN.
        if (_bt != null && maPovolenia()) _bt.cancelDiscovery();
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREF, MODE_PRIVATE);
    }

    // zapamätaná čítačka, alebo rovno krok 1
    private void uvod() {
        String meno = prefs().getString(MENO, null);
        if (meno == null) { krok1(); return; }
        vycisti();
        text(getString(R.string.CITACKA_sparovana, meno), 20);
        tlacidlo(R.string.CITACKA_zabudnut, this::zabudni);
        tlacidlo(R.string.CITACKA_znova, this::krok1);
        tlacidlo(R.string.CITACKA_hotovo, this::finish);
    }

    private void krok1() {
        vycisti();
        text(getString(R.string.CITACKA_krok1), 20);
        KodCitacky kod = new KodCitacky(this);
        kod.nastav(PRIKAZ_HID, KodCitacky.SADA_B);
        // -1 is MATCH_PARENT, so the barcode spans the full width at a fixed height of 120 dp.
        _obsah.addView(kod, new LinearLayout.LayoutParams(-1,
            Math.round(120 * getResources().getDisplayMetrics().density)));
        text(getString(R.string.CITACKA_navod1), 16);
        tlacidlo(R.string.CITACKA_dalej, this::krok2);
        tlacidlo(R.string.CITACKA_zrusit, this::finish);
    }

    private void krok2() {
        vycisti();
        text(getString(R.string.CITACKA_krok2), 20);
        // The retry button reruns the whole step, so turning Bluetooth on and tapping it continues
        // to the search.
        if (_bt == null || !_bt.isEnabled()) {
            text(getString(R.string.CITACKA_bluetooth), 16);
            tlacidlo(R.string.CITACKA_znova, this::krok2);
            return;
        }
        if (!maPovolenia()) {
            // The request ends in onRequestPermissionsResult, which checks the permissions again
            // instead of reading the result arrays.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, 1);
            return;
        }
        text(getString(R.string.CITACKA_hladam), 16);
        _najdene.clear();
        _bt.startDiscovery();
        // Found devices are added as buttons below this cancel button, as they arrive.
        tlacidlo(R.string.CITACKA_zrusit, this::finish);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] povolenia, int[] vysledky) {
        // If permissions are still missing, the message and the retry button are appended under
        // the step-2 heading that krok2 already drew.
        if (maPovolenia()) { krok2(); return; }
        text(getString(R.string.CITACKA_povolenie), 16);
        tlacidlo(R.string.CITACKA_znova, this::krok2);
    }

    private boolean maPovolenia() {
        // Below API 31 these runtime permissions do not exist, so the check passes.
        return Build.VERSION.SDK_INT < 31
            || (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    // každé nájdené zariadenie je tlačidlo; ťuk spustí párovanie
    private void najdene(BluetoothDevice d) {
        // HashSet.add returns false for an address already seen, which skips duplicates.
        if (_parujem != null || !_najdene.add(d.getAddress())) return;
        String meno = meno(d);
        // Passing 0 leaves the button without a string resource, so the device name can be set as
        // its text.
        Button b = tlacidlo(0, () -> paruj(d));
        b.setText(meno);
    }

    private void paruj(BluetoothDevice d) {
        _bt.cancelDiscovery();
        _parujem = d;
        vycisti();
        text(getString(R.string.CITACKA_parujem, meno(d)), 18);
        text(getString(R.string.CITACKA_cakajte), 16);
        // An already bonded device produces no bond-state broadcast, so it is recorded at once. If
        // createBond returns false, no broadcast will follow either, so this fails at once.
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) sparovana(d);
        else if (!d.createBond()) zlyhalo();
    }

    private void sparovana(BluetoothDevice d) {
        _parujem = null;
        prefs().edit().putString(ADRESA, d.getAddress()).putString(MENO, meno(d)).apply();
        Dennik.zapis(this, "citacka", "spárovaná " + meno(d));
        vycisti();
        text(getString(R.string.CITACKA_sparovana, meno(d)), 20);
        text(getString(R.string.CITACKA_skenujte), 16);
        tlacidlo(R.string.CITACKA_hotovo, this::finish);
    }

    private void zlyhalo() {
        _parujem = null;
        vycisti();
        text(getString(R.string.CITACKA_zlyhalo), 20);
        tlacidlo(R.string.CITACKA_znova, this::krok2);
        tlacidlo(R.string.CITACKA_zrusit, this::finish);
    }

    // zruší spárovanie zapamätanej čítačky a zabudne ju
    private void zabudni() {
        String adresa = prefs().getString(ADRESA, null);
        if (adresa != null && _bt != null && maPovolenia()) {
            try {
                BluetoothDevice d = _bt.getRemoteDevice(adresa);
                // removeBond is reached through reflection. A failure is only logged, and the
                // preferences below are cleared either way.
                BluetoothDevice.class.getMethod("removeBond").invoke(d);
            } catch (ReflectiveOperationException e) {
                Dennik.zapis(this, "citacka", "zrušenie párovania zlyhalo");
            }
        }
        prefs().edit().clear().apply();
        Dennik.zapis(this, "citacka", "zabudnutá");
        uvod();
    }

    private String meno(BluetoothDevice d) {
        String m = d.getName();
        // Falls back to the address when the name is null or empty, so a button label and the
        // stored MENO are never empty.
        return m != null && !m.isEmpty() ? m : d.getAddress();
    }

    private void vycisti() {
        _obsah.removeAllViews();
    }

    private void text(String s, int velkost) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(velkost);
        // Padding and the button's top margin are raw pixels, while text size is in sp.
        t.setPadding(0, 12, 0, 12);
        _obsah.addView(t);
    }

    private Button tlacidlo(int text, Runnable akcia) {
        Button b = new Button(this);
        if (text != 0) b.setText(text);
        b.setBackgroundResource(R.drawable.bg_btn_biele);
        b.setTextColor(getResources().getColor(R.color.znacka));
        b.setOnClickListener(v -> akcia.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = 12;
        _obsah.addView(b, lp);
        return b;
    }

    /** Je pripojená čítačka: externá klávesnica alebo spárované Bluetooth periférne zariadenie. */
    static boolean jePripojena() {
        // A match needs every SOURCE_KEYBOARD bit set, and only on an external, non-virtual
        // device.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d != null && !d.isVirtual() && d.isExternal()
                    && (d.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                return true;
        }
        // Any bonded, connected device of the peripheral major class counts, not only the address
        // stored in preferences. isConnected is called through reflection.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) return false;
        try {
            if (!bt.isEnabled()) return false;
            for (BluetoothDevice d : bt.getBondedDevices()) {
                BluetoothClass k = d.getBluetoothClass();
                if (k != null && k.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL
                        && (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(d))
                    return true;
            }
        } catch (SecurityException | ReflectiveOperationException e) {
            // bez povolenia Bluetooth sa pripojenie nedá zistiť
        }
        return false;
    }
}
