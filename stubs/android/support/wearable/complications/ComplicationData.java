// Stand-in for the watch's complication library: the data a provider sends for one complication.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_ICON = 6;

    private final int type;
    private final ComplicationText longText;
    private final Icon icon;
    private final ComplicationText contentDescription;
    private final PendingIntent tapAction;

    private ComplicationData(Builder b) {
        type = b.type;
        longText = b.longText;
        icon = b.icon;
        contentDescription = b.contentDescription;
        tapAction = b.tapAction;
    }

    public int getType() {
        return type;
    }

    public ComplicationText getLongText() {
        return longText;
    }

    public Icon getIcon() {
        return icon;
    }

    public ComplicationText getContentDescription() {
        return contentDescription;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    public static class Builder {
        private final int type;
        private ComplicationText longText;
        private Icon icon;
        private ComplicationText contentDescription;
        private PendingIntent tapAction;

        public Builder(int type) {
            this.type = type;
        }

        /** Long text. */
        public Builder i(ComplicationText text) {
            longText = text;
            return this;
        }

        /** Icon. */
        public Builder f(Icon icon) {
            this.icon = icon;
            return this;
        }

        /** Content description. */
        public Builder g(ComplicationText text) {
            contentDescription = text;
            return this;
        }

        public Builder setTapAction(PendingIntent action) {
            tapAction = action;
            return this;
        }

        public ComplicationData build() {
            // build here never checks the fields the type needs, unlike the watch's complication
            // library, whose build throws IllegalStateException when one is missing, such as the
            // long text of TYPE_LONG_TEXT.
            return new ComplicationData(this);
        }
    }
}
