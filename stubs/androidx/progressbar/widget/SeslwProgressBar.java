// Stand-in for the vendor UI widget library (not served by any registry): its progress bar, here
// a plain ProgressBar usable from XML (the layout chooses its style).
package androidx.progressbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SeslwProgressBar extends ProgressBar {
    public SeslwProgressBar(Context context) {
        super(context);
    }

    public SeslwProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeslwProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeslwProgressBar(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
