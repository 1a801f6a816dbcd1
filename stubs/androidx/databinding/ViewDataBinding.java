// Stand-in for the data binding runtime (not served by any registry): the base of the generated
// *Binding classes. It finds the bound views of an inflated layout (mapBindings) and runs the
// subclass's executeBindings on the UI thread after requestRebind.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;
    private final Handler mUIThreadHandler;
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            // Runs at once here; the library, from API 19 on, holds the rebind while the root is
            // not attached to a window and runs it when the root attaches.
            executePendingBindings();
        }
    };

    /**
     * The app's layouts register no observable fields (localFieldCount is 0), and the component
     * only matters to binding adapters, which the app has none of.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("DataBinding must be created in view's UI Thread");
        }
        mRoot = root;
        mUIThreadHandler = new Handler(Looper.myLooper());
    }

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /** Schedules one executePendingBindings on the UI thread; repeated requests collapse. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // This posts to a Handler; the library, on current API levels, posts a Choreographer frame
        // callback instead, so the rebind waits for the next frame.
        mUIThreadHandler.post(mRebindRunnable);
    }

    /** Runs executeBindings now if anything is pending. */
    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            mIsExecutingPendingBindings = false;
        }
    }

    /** Marks the root as bound by this binding (its plain tag, which the subclass just cleared). */
    protected void setRootTag(View view) {
        // The binding is stored as the plain tag here; the library stores it under its own keyed
        // tag id, R.id.dataBinding, and leaves the plain tag free.
        view.setTag(this);
    }

    /** Describes included bound layouts; the app's layouts include none. */
    protected static class IncludedLayouts {
    }

    /**
     * Walks the view tree under root and returns the bound views by index: a root tagged
     * "layout/NAME_N" goes to N, a view tagged "binding_N" to N, and any other view whose id is in
     * viewsWithIds to the index mapped there. Views already bound by another binding, and the views
     * under them, are skipped. includes is not read (the app's layouts include no bound layouts).
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
            boolean isRoot) {
        Object tag = view.getTag();
        if (tag instanceof ViewDataBinding) {
            return;
        }
        boolean isBound = false;
        if (tag instanceof String) {
            String tagString = (String) tag;
            if (isRoot && tagString.startsWith("layout")) {
                int index = Integer.parseInt(tagString.substring(tagString.lastIndexOf('_') + 1));
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
                isBound = true;
            } else if (tagString.startsWith("binding_")) {
                bindings[Integer.parseInt(tagString.substring("binding_".length()))] = view;
                isBound = true;
            }
        }
        if (!isBound && viewsWithIds != null) {
            int id = view.getId();
            if (id > 0) {
                int index = viewsWithIds.get(id, -1);
                if (index >= 0 && bindings[index] == null) {
                    bindings[index] = view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    /** Inflates layoutId through DataBindingUtil; used by the generated inflate methods. */
    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater,
            int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }
}
