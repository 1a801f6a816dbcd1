// Stand-in for the watch's complication library: a complication's text (plain text only here).
package android.support.wearable.complications;

public class ComplicationText {
    private final CharSequence text;

    private ComplicationText(CharSequence text) {
        this.text = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
