/*
 * Abstract data binding base for the title layout, forwarding the binding component, root and
 * field count to ViewDataBinding.
 */
package com.samsung.android.mediacontroller.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class TitleBinding extends ViewDataBinding {
  protected TitleBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
