/*
 * Draws a Code 128 barcode as black bars on a white view. nastav turns the value into a string of
 * width digits: start, symbol 96, one symbol per character, a check symbol and the stop pattern.
 * It also totals the widths in modules. onDraw picks a module width that fits the view, centres
 * the code and paints every even-indexed width as a bar, with the odd ones left as gaps.
 */
package sk.beltaro.pipboy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Kreslí čiarový kód Code 128.
 */
class KodCitacky extends View {
    static final int SADA_A = 103;
    static final int SADA_B = 104;

    /**
     * Indexed by symbol value. Each entry is a string of element widths in modules, alternating
     * bar and space.
     */
    private static final String[] SYMBOLY = (
        "212222 222122 222221 121223 121322 131222 122213 122312 132212 221213" +
        " 221312 231212 112232 122132 122231 113222 123122 123221 223211 221132" +
        " 221231 213212 223112 312131 311222 321122 321221 312212 322112 322211" +
        " 212123 212321 232121 111323 131123 131321 112313 132113 132311 211313" +
        " 231113 231311 112133 112331 132131 113123 113321 133121 313121 211331" +
        " 231131 213113 213311 213131 311123 311321 331121 312113 312311 332111" +
        " 314111 221411 431111 111224 111422 121124 121421 141122 141221 112214" +
        " 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111" +
        " 111242 121142 121241 114212 124112 124211 411212 421112 421211 212141" +
        " 214121 412121 111143 111341 131141 114113 114311 411113 411311 113141" +
        " 114131 311141 411131 211412 211214 211232").split(" ");

    private final Paint cierna = new Paint();
    private String ciary = "";
    private int modulov;

    KodCitacky(Context ctx) {
        super(ctx);
        cierna.setColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }

    void nastav(String hodnota, int kodovaSada) {
        // štart, symbol 96 na prvej pozícii, dáta od váhy 2, kontrolný súčet a stop
        StringBuilder s = new StringBuilder(SYMBOLY[kodovaSada]).append(SYMBOLY[96]);
        int suma = kodovaSada + 96;
        int vaha = 2;
        for (char c : hodnota.toCharArray()) {
            // Printable characters map to c - 32. Control characters below 32 map to c + 64, for
            // example a tab (9) becomes 73.
            int v = c >= 32 ? c - 32 : c + 64;
            s.append(SYMBOLY[v]);
            suma += v * vaha++;
        }
        // The check symbol is the weighted sum modulo 103. Example: set 104 with "A" (value 33)
        // gives 104 + 96 + 33·2 = 266, and 266 % 103 = 60.
        ciary = s.append(SYMBOLY[suma % 103]).append("2331112").toString();
        modulov = 0;
        for (char m : ciary.toCharArray()) modulov += m - '0';
        invalidate();
    }

    @Override
    protected void onDraw(Canvas plat) {
        if (modulov == 0) return;
        // Aims for a 0.45 mm module, for example at 420 dpi 420·0.45/25.4 ≈ 7.44, which rounds to
        // 7 px.
        int idealnyModul = Math.max(2, Math.round(getResources().getDisplayMetrics().densityDpi * 0.45f / 25.4f)); // modul 0,45 mm, aspoň 2 px
        // Adds 20 modules of margin before fitting. For example, a width of 1080 with 79 modules
        // gives 1080/99 = 10, capped at 7, and the code starts at (1080 − 553)/2 = 263.
        int mod = Math.max(1, Math.min(getWidth() / (modulov + 20), idealnyModul));
        int x = (getWidth() - modulov * mod) / 2;
        for (int i = 0; i < ciary.length(); i++) {
            int s = (ciary.charAt(i) - '0') * mod;
            if (i % 2 == 0) plat.drawRect(x, 0, x + s, getHeight(), cierna);
            x += s;
        }
    }
}
