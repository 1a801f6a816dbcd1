// Stand-in for the vendor UI widget library (not served by any registry): what an adapter tells
// the list about each row, read by seslwSetFishEyeViewItemInterface (SeslwFishEye.kt).
package androidx.wear.widget;

public interface SeslwWearableRecyclerViewItemInterface {
    /** How the row at position sticks while scrolling (not used by the stand-in's list). */
    int seslwGetStickyType(int position);

    /** Whether the row at position shrinks toward the list's top and bottom edges. */
    boolean seslwIsResizeEnabled(int position);
}
