/*
 * Typed data binding for the device selection layout, exposing its recycler view and progress bar
 * as fields that the generated subclass fills from the inflated view tree.
 */
package com.samsung.android.mediacontroller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.wear.widget.WearableRecyclerView;

import com.samsung.android.mediacontroller.R;

public abstract class SelectDeviceBinding extends ViewDataBinding {
  @NonNull
  public final WearableRecyclerView recyclerView;

  @NonNull
  public final ProgressBar progressBar;

  protected SelectDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WearableRecyclerView recyclerView, ProgressBar progressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.progressBar = progressBar;
  }

  @NonNull
  public static SelectDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the globally set default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates activity_select_device with no parent and without attaching, so the caller adds the
    // root view itself.
    return ViewDataBinding.<SelectDeviceBinding>inflateInternal(inflater, R.layout.activity_select_device, null, false, component);
  }
}
