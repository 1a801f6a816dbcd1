// Stand-in for the data binding runtime (not served by any registry): inflates a layout and
// builds its binding through the app's mapper, androidx.databinding.DataBinderMapperImpl.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    /** Nothing in the app installs a default component, so there is none. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Inflates layoutId and returns its binding, or null when no mapper knows the layout. With
     * attachToParent the root is added to parent after it is bound.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        View root = inflater.inflate(layoutId, parent, false);
        T binding = (T) sMapper.getDataBinder(bindingComponent, root, layoutId);
        if (attachToParent) {
            // The root is added only after binding, and a null parent throws here; the library
            // inflates straight into parent and skips attaching when it is null.
            parent.addView(root);
        }
        return binding;
    }
}
