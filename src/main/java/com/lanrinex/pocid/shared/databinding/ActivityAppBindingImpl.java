/*
 * Concrete binding for activity_app that finds the layout's views and hands them to the parent
 * constructor. The static sViewsWithIds table maps view ids to slots in the array that mapBindings
 * fills, and the private constructor casts those slots into the typed fields. The model is only
 * stored, so executeBindings only clears the dirty flags.
 */
package com.lanrinex.pocid.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.LinearLayoutEx;

public class ActivityAppBindingImpl extends ActivityAppBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.message_cancel, 3);
    sViewsWithIds.put(R.id.message_signin, 4);
    sViewsWithIds.put(R.id.persistent_notification, 5);
    sViewsWithIds.put(R.id.message, 6);
    sViewsWithIds.put(R.id.message_progress, 7);
    sViewsWithIds.put(R.id.message_icon, 8);
    sViewsWithIds.put(R.id.message_name, 9);
    sViewsWithIds.put(R.id.message_info, 10);
  }
  /**
   * View from slot 2 that has no public field, so the binding keeps it privately.
   */
  @NonNull
  private final LinearLayoutEx mboundView2;

  public ActivityAppBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 11 is the size of the bindings array, covering slots 0 through 10.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private ActivityAppBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A local field count of 0 means nothing is observed, which matches onFieldChange always
    // returning false.
    super(bindingComponent, root, 0
        , (com.seldezo.ui.ViewFlipper) bindings[1]
        , (com.seldezo.ui.SlidingLinearLayout) bindings[6]
        , (android.view.View) bindings[3]
        , (com.seldezo.ui.ImageViewEx) bindings[8]
        , (com.seldezo.ui.TextViewEx) bindings[10]
        , (com.seldezo.ui.TextViewEx) bindings[9]
        , (android.widget.ProgressBar) bindings[7]
        , (android.view.View) bindings[4]
        , (android.view.View) bindings[5]
        , (com.seldezo.ui.LinearLayoutEx) bindings[0]
        );
    this.flipper.setTag(null);
    this.mboundView2 = (com.seldezo.ui.LinearLayoutEx) bindings[2];
    this.mboundView2.setTag(null);
    this.root.setTag(null);
    // Tags the root so this binding can be found again from the view.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This assigns 0x2 rather than OR-ing it in, so any earlier bits are replaced. Any nonzero
        // value counts as a pending rebind.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 2 is the id this binding accepts for the model. Any other id returns false.
    if (2 == variableId) {
      setModel((com.seldezo.ui.StateViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setModel(@Nullable com.seldezo.ui.StateViewModel Model) {
    // Stores the model without setting a dirty bit or requesting a rebind.
    this.mModel = Model;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Nothing is written to views. Resetting the flags to 0 makes hasPendingBindings return
      // false.
      mDirtyFlags = 0;
    }
  }

  /**
   * Starts with every bit set. The constructor's invalidateAll then replaces this value with 0x2.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
