/*
 * Adds a show/hide button to a password field by wrapping the field in a FrameLayout and
 * overlaying a text button on its right edge. The button keeps its own state in a Boolean tag,
 * flips it and its label on each click, and reports the new state through Zmena. pridaj's Zmena
 * switches the field between visible and hidden password input types and puts the cursor back.
 */
package sk.beltaro.pipboy;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Ovládací prvok pre pridanie prepínača viditeľnosti hesla do vstupného poľa. */
class UkazHeslo {
    /** Oznámi zmenu viditeľnosti hesla. */
    interface Zmena { void ukazat(boolean ukazat); }

    /** Vytvorí textové tlačidlo; samotnú zmenu vstupného poľa robí volajúci cez Zmena. */
    static TextView tlacidlo(Context ctx, final Zmena zmena) {
        TextView btn = new TextView(ctx);
        // Sizes are given in dp and converted with density: on a 2.0 screen the 12 dp padding
        // becomes 24 px and the 48 dp minimum width becomes 96 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        btn.setText(R.string.HESLO_ukaz);
        btn.setTextColor(ctx.getResources().getColor(R.color.znacka));
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setGravity(Gravity.CENTER);
        int pad = (int)(12 * density); btn.setPadding(pad, 0, pad, 0);
        btn.setMinWidth((int)(48 * density));
        // Tag true znamená, že heslo je zobrazené a klik ho zakrýva späť.
        btn.setTag(Boolean.FALSE);
        btn.setOnClickListener(v -> {
            // The tag starts FALSE, so the first click yields true: the label changes to the hide
            // text and Zmena receives true.
            boolean odhalene = !(Boolean)btn.getTag();
            btn.setTag(odhalene);
            btn.setText(odhalene ? R.string.HESLO_skry : R.string.HESLO_ukaz);
            zmena.ukazat(odhalene);
        });
        return btn;
    }

    /** Variant tlačidla so vzhľadom textovej klávesnice. */
    static TextView tlacidloKlavesnica(Context ctx, Zmena zmena) {
        // Same click behaviour as tlacidlo; only the background and text colour are replaced.
        TextView btn = tlacidlo(ctx, zmena);
        btn.setBackgroundResource(R.drawable.bg_btn_text_keyboard);
        btn.setTextColor(ctx.getResources().getColor(R.color.BUTTON_text_keyboard));
        return btn;
    }

    /** Vloží existujúce pole do rámu s pravým okrajom, kde je tlačidlo zobrazenia. */
    static void pridaj(EditText heslo) {
        // A field that is not attached to a parent is left unchanged.
        ViewGroup rodic = (ViewGroup)heslo.getParent(); if (rodic == null) return;
        // Index and layout params are read before removal so the frame can take the field's exact
        // slot and size.
        int poradie = rodic.indexOfChild(heslo);
        ViewGroup.LayoutParams params = heslo.getLayoutParams();
        rodic.removeView(heslo);
        FrameLayout ram = new FrameLayout(heslo.getContext());
        // The field fills the frame's width and keeps its original height.
        ram.addView(heslo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, params.height));
        float density = heslo.getResources().getDisplayMetrics().density;
        // 90 dp of right padding stops typed text from running under the overlaid button.
        heslo.setPadding(heslo.getPaddingLeft(), heslo.getPaddingTop(), (int)(90 * density), heslo.getPaddingBottom());
        ram.addView(tlacidlo(heslo.getContext(), ukazat -> {
            // Changing the input type moves the cursor, so the selection end is saved here and
            // restored afterwards when it still lies within the text.
            int pozicia = heslo.getSelectionEnd();
            heslo.setInputType((ukazat ?
                    (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT)
                    : (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)));
            // The typeface is set after every switch so both states show the same sans-serif font.
            heslo.setTypeface(Typeface.SANS_SERIF);
            if (pozicia >= 0 && pozicia <= heslo.length()) heslo.setSelection(pozicia);
        }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        // The frame goes into the parent at the field's old index with the field's original
        // params, so the surrounding layout does not shift.
        rodic.addView(ram, poradie, params);
    }
}
