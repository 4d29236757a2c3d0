/*
 * Maps the activity_invite layout to its InviteBindingImpl binding for Android data binding: a
 * layout resource id is turned into a local constant, the root view's tag is checked, and the
 * binding is built. Binding ids and tags resolve through the nested name and tag tables, and
 * collectDependencies adds the base adapters mapper and the core mapper.
 */
package com.seldezo.plugininvite;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.plugininvite.databinding.InviteBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for unknown keys, which
   * getDataBinder treats as not handled.
   */
  private static final int LAYOUT_ACTIVITYINVITE = 1;

  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.activity_invite, LAYOUT_ACTIVITYINVITE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.seldezo.core.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return BrNames.namesById.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYINVITE: {
          // Only the tag layout/activity_invite_0 is accepted; any other tag throws instead of
          // returning null.
          if ("layout/activity_invite_0".equals(tag)) {
            return new InviteBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_invite is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags map to 0, the same not-found value used for layout ids.
    Integer tmpVal = LayoutIds.idsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Multi-view roots still get a tag check, but this mapper builds no multi-view binding, so
    // every path returns null.
    if(layoutIds.get(layoutId) > 0) {
      Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private static class BrNames {
    static final SparseArray<String> namesById = new SparseArray<String>(2);
    static {
      // Id 0 is _all and id 1 is viewModel; convertBrIdToString returns null for any other id.
      namesById.put(0, "_all");
      namesById.put(1, "viewModel");
    }
  }

  private static class LayoutIds {
    static final HashMap<String, Integer> idsByTag = new HashMap<String, Integer>(1);
    static {
      idsByTag.put("layout/activity_invite_0", R.layout.activity_invite);
    }
  }
}
