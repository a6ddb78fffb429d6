/*
 * Abstract RelativeLayout base for screen views that must also react to scanner state; it only
 * forwards the three standard view constructors and leaves onScannerStateChanged to subclasses.
 */
package sk.beltaro.pipboy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ABaseView extends RelativeLayout implements IScannerStateListener {

    protected ABaseView(Context context) {
        super(context);
    }

    protected ABaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected ABaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
