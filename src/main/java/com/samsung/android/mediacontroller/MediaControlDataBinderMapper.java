/*
 * Resolves data-binding layouts in two steps. LAYOUT_IDS turns a layout resource id into a local
 * code, where 0 means the layout is not handled here. The root view's tag must then match the
 * expected "layout/<name>_0" string before a binding class is built. getLayoutId goes the other
 * way, from tag to resource id, through InnerLayoutIdLookup. convertBrIdToString knows only id 0.
 * collectDependencies adds the library's base-adapter mapper so its bindings are resolved too.
 */
package com.samsung.android.mediacontroller;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.samsung.android.mediacontroller.databinding.SelectDeviceBindingImpl;
import com.samsung.android.mediacontroller.databinding.TitleBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the app's data-binding layouts to their binding classes.
 */
public class MediaControlDataBinderMapper extends DataBinderMapper {
  /**
   * Codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is kept for
   * unknown layouts.
   */
  private static final int LAYOUT_SELECTDEVICE = 1;

  private static final int LAYOUT_SELECTDEVICEITEMTITLE = 2;

  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(2);

  static {
    LAYOUT_IDS.put(R.layout.activity_select_device, LAYOUT_SELECTDEVICE);
    LAYOUT_IDS.put(R.layout.select_device_item_title, LAYOUT_SELECTDEVICEITEMTITLE);
  }

  public MediaControlDataBinderMapper() {
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lets the data-binding framework also consult the library's mapper for layouts and ids this
    // class does not know.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    // An unknown layout gives 0 and falls through to return null.
    if(localizedLayoutId > 0) {
      // A null tag throws a RuntimeException and a wrong tag throws an IllegalArgumentException.
      // For example, activity_select_device with the tag "layout/activity_select_device_0" yields
      // a SelectDeviceBindingImpl.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case LAYOUT_SELECTDEVICE: {
          if ("layout/activity_select_device_0".equals(tag)) {
            return new SelectDeviceBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_select_device is invalid. Received: " + tag);
        }
        case  LAYOUT_SELECTDEVICEITEMTITLE: {
          if ("layout/select_device_item_title_0".equals(tag)) {
            return new TitleBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for select_device_item_title is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Handles multiple root views. No layout here is mapped for several roots, so after the tag
    // check this always returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is stored, as "_all"; SparseArray.get returns null for every other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      // These keys are the same tag strings that getDataBinder checks, so getLayoutId(tag) maps
      // them back to their resource ids.
      sKeys.put("layout/activity_select_device_0", com.samsung.android.mediacontroller.R.layout.activity_select_device);
      sKeys.put("layout/select_device_item_title_0", com.samsung.android.mediacontroller.R.layout.select_device_item_title);
    }
  }
}
