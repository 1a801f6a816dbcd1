// Stand-in for the vendor UI widget library (not served by any registry): the rounded-corner
// mask for list subheader rows, drawn like SeslwRoundedCorner.
package androidx.appcompat.util;

import android.content.Context;

public class SeslwSubheaderRoundedCorner extends SeslwRoundedCorner {
    public SeslwSubheaderRoundedCorner(Context context) {
        super(context);
    }
}
