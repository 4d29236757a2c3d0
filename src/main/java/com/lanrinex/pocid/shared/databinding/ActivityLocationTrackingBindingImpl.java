/*
 * Concrete binding for activity_location_tracking that shows four LiveData strings from
 * LocationTrackingViewModel and sends button clicks to the model. Pending work is tracked as bits
 * in mDirtyFlags. Each LiveData has its own bit, set by its onChange method; setViewModel sets
 * 0x10 and invalidateAll sets 0x20. executeBindings takes and clears the flags under the lock,
 * then re-reads, re-registers and writes only the values whose masks match. A ClickListener
 * created once in the constructor routes taps back through _internalCallbackOnClick.
 */
package com.lanrinex.pocid.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.click.ClickListener;

public class ActivityLocationTrackingBindingImpl extends ActivityLocationTrackingBinding implements ClickListener.ClickCallback {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Slots 5 to 9 are found by view id. Slots 0 to 4 come from tagged views, whose tags the
    // constructor clears after mapping.
    sViewsWithIds.put(R.id.scrollview, 5);
    sViewsWithIds.put(R.id.plugInRoot, 6);
    sViewsWithIds.put(R.id.illustration, 7);
    sViewsWithIds.put(R.id.left_guideline, 8);
    sViewsWithIds.put(R.id.right_guideline, 9);
  }
  @NonNull
  private final LinearLayout mboundView0;
  /**
   * Click callback for the button, created with source id 1. It calls back into
   * _internalCallbackOnClick on this binding.
   */
  @Nullable
  private final android.view.View.OnClickListener mCallback10;

  public ActivityLocationTrackingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 10 is the bindings array size, covering slots 0 through 9.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ActivityLocationTrackingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A local field count of 4 reserves registration slots 0 to 3. These hold the button, message,
    // title and description LiveData that executeBindings registers.
    super(bindingComponent, root, 4
        , (android.widget.Button) bindings[4]
        , (com.seldezo.ui.TextViewEx) bindings[3]
        , (com.airbnb.lottie.LottieAnimationView) bindings[7]
        , (androidx.constraintlayout.widget.Guideline) bindings[8]
        , (com.seldezo.ui.TextViewEx) bindings[2]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
        , (androidx.constraintlayout.widget.Guideline) bindings[9]
        , (android.widget.ScrollView) bindings[5]
        , (com.seldezo.ui.TextViewEx) bindings[1]
        );
    this.button.setTag(null);
    this.description.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.message.setTag(null);
    this.title.setTag(null);
    setRootTag(root);
    // Created once here. Only the 0x20 bit, which invalidateAll sets, attaches it to the button in
    // executeBindings.
    mCallback10 = new ClickListener(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only 0x20 is set, but every text block still runs because each of the masks 0x31, 0x32,
        // 0x34 and 0x38 includes 0x20.
        mDirtyFlags = 0x20L;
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
    // 3 is the id for viewModel; setViewModel passes the same id to notifyPropertyChanged.
    if (3 == variableId) {
      setViewModel((com.seldezo.ui.locationtracking.LocationTrackingViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable com.seldezo.ui.locationtracking.LocationTrackingViewModel ViewModel) {
    // Bit 0x10 matches all four text masks. The next pass therefore reads every LiveData from the
    // new model and moves the registrations to it, but leaves the click listener as is.
    this.mViewModel = ViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateLiveDataRegistration: 0 for button, 1 for message, 2
    // for title, 3 for description. Any other id returns false, so no rebind follows.
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelButton(((androidx.lifecycle.LiveData<java.lang.String>) object), fieldId);
      case 1 :
        return onChangeViewModelMessage(((androidx.lifecycle.LiveData<java.lang.String>) object), fieldId);
      case 2 :
        return onChangeViewModelTitle(((androidx.lifecycle.LiveData<java.lang.String>) object), fieldId);
      case 3 :
        return onChangeViewModelDescription(((androidx.lifecycle.LiveData<java.lang.String>) object), fieldId);
    }
    return false;
  }
  private boolean onChangeViewModelButton(androidx.lifecycle.LiveData<java.lang.String> ViewModelButton, int fieldId) {
    // Slot n uses bit 1 << n; here slot 0 sets 0x1. Returning true lets the base schedule a
    // rebind.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeViewModelMessage(androidx.lifecycle.LiveData<java.lang.String> ViewModelMessage, int fieldId) {
    // Message uses slot 1 and bit 0x2, following the same rule as the button.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeViewModelTitle(androidx.lifecycle.LiveData<java.lang.String> ViewModelTitle, int fieldId) {
    // Title uses slot 2 and bit 0x4.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeViewModelDescription(androidx.lifecycle.LiveData<java.lang.String> ViewModelDescription, int fieldId) {
    // Description uses slot 3 and bit 0x8.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized(this) {
      // The flags are copied and zeroed in one locked step. A change that arrives during this pass
      // sets a fresh bit for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String viewModelButtonGetValue = null;
    androidx.lifecycle.LiveData<java.lang.String> viewModelMessage = null;
    androidx.lifecycle.LiveData<java.lang.String> viewModelDescription = null;
    java.lang.String viewModelDescriptionGetValue = null;
    androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;
    java.lang.String viewModelMessageGetValue = null;
    // The model is read once into a local, so the whole pass uses the same model even if
    // setViewModel runs meanwhile.
    com.seldezo.ui.locationtracking.LocationTrackingViewModel viewModel = mViewModel;
    java.lang.String viewModelTitleGetValue = null;
    androidx.lifecycle.LiveData<java.lang.String> viewModelButton = null;

    // 0x3f covers bits 0 to 5, so any pending change enters this block.
    if ((dirtyFlags & 0x3fL) != 0) {
      // For example, a button LiveData change sets only 0x1. That matches 0x31, but not 0x32, 0x34
      // or 0x38, so only the button text is re-read.
      if ((dirtyFlags & 0x31L) != 0) {
        // read viewModel != null ? viewModel.button : null
        if (viewModel != null) {
          viewModelButton = viewModel.getButton();
        }

        // This runs even when the model or the LiveData is null. A cleared model therefore drops
        // the old observer in slot 0, and the text passed on stays null.
        updateLiveDataRegistration(0, viewModelButton);


        if (viewModelButton != null) {
          // read viewModel.button.getValue()
          viewModelButtonGetValue = viewModelButton.getValue();
        }
      }
      if ((dirtyFlags & 0x32L) != 0) {
        // read viewModel != null ? viewModel.message : null
        if (viewModel != null) {
          viewModelMessage = viewModel.getMessage();
        }

        // Slot 1 must match case 1 in onFieldChange, so that later message changes set 0x2.
        updateLiveDataRegistration(1, viewModelMessage);


        if (viewModelMessage != null) {
          // read viewModel.message.getValue()
          viewModelMessageGetValue = viewModelMessage.getValue();
        }
      }
      if ((dirtyFlags & 0x38L) != 0) {
        // read viewModel != null ? viewModel.description : null
        if (viewModel != null) {
          viewModelDescription = viewModel.getDescription();
        }

        // Registers in slot 3 so that description changes reach case 3 and set 0x8.
        updateLiveDataRegistration(3, viewModelDescription);


        if (viewModelDescription != null) {
          // read viewModel.description.getValue()
          viewModelDescriptionGetValue = viewModelDescription.getValue();
        }
      }
      if ((dirtyFlags & 0x34L) != 0) {
        // read viewModel != null ? viewModel.title : null
        if (viewModel != null) {
          viewModelTitle = viewModel.getTitle();
        }

        // Registers in slot 2 so that title changes reach case 2 and set 0x4.
        updateLiveDataRegistration(2, viewModelTitle);


        if (viewModelTitle != null) {
          // read viewModel.title.getValue()
          viewModelTitleGetValue = viewModelTitle.getValue();
        }
      }
    }
    // Only the invalidate bit reattaches the listener. A model swap needs no reattach, because the
    // click handler reads mViewModel at click time.
    if ((dirtyFlags & 0x20L) != 0) {

      this.button.setOnClickListener(mCallback10);
    }
    if ((dirtyFlags & 0x31L) != 0) {

      // Uses the same masks as the reads above, so a view is written only when its value was
      // actually re-read.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, viewModelButtonGetValue);
    }
    if ((dirtyFlags & 0x38L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, viewModelDescriptionGetValue);
    }
    if ((dirtyFlags & 0x32L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.message, viewModelMessageGetValue);
    }
    if ((dirtyFlags & 0x34L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, viewModelTitleGetValue);
    }
  }
  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // localize variables for thread safety
    com.seldezo.ui.locationtracking.LocationTrackingViewModel viewModel = mViewModel;
    boolean viewModelJavaLangObjectNull = (viewModel) != (null);
    if (viewModelJavaLangObjectNull) {




      viewModel.onContinueClicked();
    }
  }
  /**
   * Starts with every bit set. The constructor's invalidateAll then replaces this value with 0x20.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): viewModel.button
      flag 1 (0x2L): viewModel.message
      flag 2 (0x4L): viewModel.title
      flag 3 (0x8L): viewModel.description
      flag 4 (0x10L): viewModel
      flag 5 (0x20L): null
    flag mapping end*/
}
