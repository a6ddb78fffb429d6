/*
 * Switches two layouts between portrait and landscape by rewriting layout params in code, with
 * sizes given in dp or sp and converted through the display density. uvadzac rearranges the
 * children of the first group with more than one child, all of which must carry RelativeLayout
 * params; prihlasenie reorients the LinearLayout holding the login logo and form.
 */
package sk.beltaro.pipboy;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

/** Prispôsobí rozloženie obrazoviek podľa orientácie displeja. */
class Otocenie {

	static boolean naVysku(Configuration konf) {
		return konf.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/* Zostúpi k prvej skupine s viac ako jedným potomkom a rozloží jej potomkov podľa orientácie. */
	static void uvadzac(View korene, Configuration konf) {
		// The root must be a ViewGroup; single-child wrappers are skipped, and a group with no
		// children also ends the loop.
		ViewGroup g = (ViewGroup)korene;
		while (g.getChildCount() == 1)
			g = (ViewGroup)g.getChildAt(0);
		boolean p = naVysku(konf);
		float d = g.getResources().getDisplayMetrics().density;
		float sc = g.getResources().getDisplayMetrics().scaledDensity;
		for (int i = 0; i < g.getChildCount(); ++i) {
			View sub = g.getChildAt(i);
			// Every child of the found group must carry RelativeLayout params, or the cast throws
			// ClassCastException.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sub.getLayoutParams();
			if (sub instanceof TableRow) {
				// Table rows are 90 dp tall in portrait and 60 dp in landscape, e.g. 180 or 120 px
				// at density 2.
				lp.height = (int)((p ? 90 : 60) * d);
				for (int j = 0; j < ((ViewGroup)sub).getChildCount(); ++j) {
					View podsub = ((ViewGroup)sub).getChildAt(j);
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)podsub.getLayoutParams();
					// Every cell in a row gets 4 dp side margins and no vertical margin.
					mlp.setMargins((int)(4 * d), 0, (int)(4 * d), 0);
					podsub.requestLayout();
				}
			} else if (i == 0) {
				// The first non-row child is centred and 320 dp tall in portrait; in landscape,
				// passing 0 removes the centring and it fills the height.
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, p ? RelativeLayout.TRUE : 0);
				lp.height = p ? (int)(320 * d) : RelativeLayout.LayoutParams.MATCH_PARENT;
			} else {
				// Other children move right by 200 sp in landscape, scaled by font size through
				// scaledDensity, and down by 262 dp in portrait.
				lp.leftMargin = p ? 0 : (int)(200 * sc);
				lp.topMargin = p ? (int)(262 * d) : 0;
			}
			// Setting the params back makes the view lay itself out again.
			sub.setLayoutParams(lp);
		}
	}

	static void prihlasenie(Activity akt, Configuration konf) {
		boolean na_vysku = naVysku(konf);
		View logo = akt.findViewById(R.id.login_iwLogo);
		View formular = akt.findViewById(R.id.email_login_form);
		float density = akt.getResources().getDisplayMetrics().density;

		((LinearLayout)logo.getParent()).setOrientation(na_vysku ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		// In landscape both widths are 0, so weights 2 and 3 split the width, the logo taking 2/5
		// and the form 3/5; in portrait both fill the width with no weight.
		LinearLayout.LayoutParams logo_lp = new LinearLayout.LayoutParams(na_vysku ? ViewGroup.LayoutParams.MATCH_PARENT : 0, (int)(90 * density), na_vysku ? 0 : 2);
		// The logo gets a 28 dp gap to the form in landscape and a 40 dp gap below it in portrait.
		logo_lp.setMargins(0, 0, na_vysku ? 0 : (int)(28 * density), na_vysku ? (int)(40 * density) : 0);
		logo.setLayoutParams(logo_lp);

		LinearLayout.LayoutParams formular_lp = new LinearLayout.LayoutParams(na_vysku ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, na_vysku ? 0 : 3);
		formular.setLayoutParams(formular_lp);
	}
}
