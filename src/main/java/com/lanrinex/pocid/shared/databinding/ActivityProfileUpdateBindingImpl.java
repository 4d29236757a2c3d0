/*
 * Binds a ProfileUpdateViewModel's LiveData values to the profile update screen and sends user
 * input back to the model. Each LiveData has one bit in mDirtyFlags. onFieldChange sets that bit
 * when the LiveData changes, setViewModel sets 0x1000, and invalidateAll sets 0x2000.
 * executeBindings takes a snapshot of the flags and clears them under the lock. It re-reads and
 * re-observes only the LiveData whose bit, or a model-wide bit, is set, then pushes those values
 * into the views. Typed text and avatar changes reach the model through the two listener classes,
 * and a button click reaches saveProfile through ClickListener and _internalCallbackOnClick.
 */
package com.lanrinex.pocid.shared.databinding;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.click.ClickListener;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.profileupdate.ProfileUpdateViewModel;
import com.seldezo.ui.shareddevicesplugin.BitmapChangeListener;
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile;

import com.seldezo.ui.binding.BindingAdapters;

/**
 * Implements ClickCallback so that the ClickListener stored in mCallback4 can call back into
 * _internalCallbackOnClick with its source id.
 */
public class ActivityProfileUpdateBindingImpl extends ActivityProfileUpdateBinding implements ClickListener.ClickCallback {

    /**
     * Null because the layout includes no other layouts, so mapBindings has no nested bindings to
     * create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps views that have an id but no binding expression to their slot in the bindings array:
     * plugInRoot to 7, left_guideline to 8, right_guideline to 9. The constructor casts those same
     * indices.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.plugInRoot, 7);
        sViewsWithIds.put(R.id.left_guideline, 8);
        sViewsWithIds.put(R.id.right_guideline, 9);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    /**
     * Created once in the constructor with source id 1 and attached to the button on the first
     * full bind.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    // listeners
    private OnBitmapChangeListenerImpl mBitmapChangeListener;
    /**
     * Reused across model changes; setValue points it at whichever model is current.
     */
    private OnTextChangedImpl mTextChangedListener;
    /**
     * Holds the bitmap listener passed in the previous bind, so the adapter can detach it when a
     * new one arrives.
     */
    private BitmapChangeListener mOldBitmapChangeListener;
    // dirty flag
    private long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): viewModel.button
        flag 1 (0x2L): viewModel.accountName
        flag 2 (0x4L): viewModel.userError
        flag 3 (0x8L): viewModel.userHint
        flag 4 (0x10L): viewModel.lightTheme
        flag 5 (0x20L): viewModel.userPrompt
        flag 6 (0x40L): viewModel.validUserName
        flag 7 (0x80L): viewModel.userName
        flag 8 (0x100L): viewModel.title
        flag 9 (0x200L): viewModel.errorVisible
        flag 10 (0x400L): viewModel.userBitmap
        flag 11 (0x800L): viewModel.connecting
        flag 12 (0x1000L): viewModel
        flag 13 (0x2000L): null
    flag mapping end*/

    public ActivityProfileUpdateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree and fills an array of 10 slots, indices 0 to 9,
        // with the tagged views and the id views listed in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private ActivityProfileUpdateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 12 is the number of observable slots, matching LiveData slots 0 to 11 in onFieldChange.
        // The casts hand slots 1 to 9 to the base class's view fields by position.
        super(bindingComponent, root, 12, (ProgressButton) bindings[6], (EditText) bindings[3], (TextViewEx) bindings[5], (TextViewEx) bindings[4],
                (Guideline) bindings[8], (ConstraintLayout) bindings[7], (StartShiftProfile) bindings[2], (Guideline) bindings[9],
                (Toolbar) bindings[1]);
        // Clears the tag that mapBindings used to find this view, leaving the view's tag free.
        this.button.setTag(null);
        this.editText.setTag(null);
        this.error.setTag(null);
        this.label.setTag(null);
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.profile.setTag(null);
        this.toolbar.setTag(null);
        // Links this binding to the root view so it can be found again from that view.
        setRootTag(root);
        // listeners
        mCallback4 = new ClickListener(this, 1);
        // Forces the first executeBindings to run every block, including the one-time click
        // listener and autofocus.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns 0x2000 instead of OR-ing, which drops any pending bits. This loses nothing
            // because every mask tested in executeBindings includes 0x2000 (for example 0x3001).
            mDirtyFlags = 0x2000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still pending. There are no child bindings to ask,
            // since sIncludes is null.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 3 is the id of the viewModel variable and is the same id notified in setViewModel. Any
        // other id returns false, telling the caller that this layout has no such variable.
        if (3 == variableId) {
            setViewModel((ProfileUpdateViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ProfileUpdateViewModel viewModel) {
        // The field is written before the flag, so the rebind that the flag triggers reads the new
        // model.
        this.mViewModel = viewModel;
        synchronized(this) {
            // Every per-value mask has the form 0x3xxx and so includes 0x1000. A new model
            // therefore re-reads and re-registers all twelve LiveData.
            mDirtyFlags |= 0x1000L;
        }
        // Notifies observers of this binding's bindable viewModel property.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration, and slot N sets bit 1<<N.
        // For example, slot 10 (avatar) sets 0x400. Unknown slots return false and no rebind is
        // requested.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelButton((LiveData) object, fieldId);
            case 1 :
                return onChangeViewModelAccountName((LiveData) object, fieldId);
            case 2 :
                return onChangeViewModelUserError((LiveData) object, fieldId);
            case 3 :
                return onChangeViewModelUserHint((LiveData) object, fieldId);
            case 4 :
                return onChangeViewModelLightTheme((LiveData) object, fieldId);
            case 5 :
                return onChangeViewModelUserPrompt((LiveData) object, fieldId);
            case 6 :
                return onChangeViewModelValidUserName((LiveData) object, fieldId);
            case 7 :
                return onChangeViewModelUserName((LiveData) object, fieldId);
            case 8 :
                return onChangeViewModelTitle((LiveData) object, fieldId);
            case 9 :
                return onChangeViewModelErrorVisible((LiveData) object, fieldId);
            case 10 :
                return onChangeViewModelUserBitmap((LiveData) object, fieldId);
            case 11 :
                return onChangeViewModelConnecting((LiveData) object, fieldId);
        }
        return false;
    }

    /**
     * Only fieldId 0 sets the bit and returns true, which makes the base class schedule a rebind.
     * Any other id is ignored. The eleven methods below repeat this pattern for slots 1 to 11.
     */
    private boolean onChangeViewModelButton(LiveData<String> viewModelButton, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelAccountName(LiveData<String> viewModelAccountName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserError(LiveData<CharSequence> viewModelUserError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserHint(LiveData<String> viewModelUserHint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelLightTheme(LiveData<Boolean> viewModelLightTheme, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserPrompt(LiveData<String> viewModelUserPrompt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelValidUserName(LiveData<String> viewModelValidUserName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserName(LiveData<String> viewModelUserName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelTitle(LiveData<String> viewModelTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelErrorVisible(LiveData<Boolean> viewModelErrorVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 10 sets 0x400, which is picked up by mask 0x3400 and sent to the profile view with
     * BindingAdapters.setBitmap.
     */
    private boolean onChangeViewModelUserBitmap(LiveData<Bitmap> viewModelUserBitmap, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelConnecting(LiveData<Boolean> viewModelConnecting, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reading and clearing under the lock means a change that arrives while binding sets a
        // fresh bit and causes another pass, instead of being wiped out.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The model is read once into a local, so one pass never mixes two models even if
        // setViewModel runs meanwhile.
        ProfileUpdateViewModel viewModel = mViewModel;
        // These defaults (false and null) are what the views receive when the model or its
        // LiveData is null, which clears text and turns off flags.
        boolean viewModelIsSignOnLinkEnabled = false;
        OnBitmapChangeListenerImpl viewModelBitmapChangeListener = null;
        OnTextChangedImpl viewModelTextChangedListener = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelButton = null;
        java.lang.String viewModelButtonGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelAccountName = null;
        java.lang.String viewModelAccountNameGetValue = null;
        androidx.lifecycle.LiveData<java.lang.CharSequence> viewModelUserError = null;
        CharSequence viewModelUserErrorGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserHint = null;
        java.lang.String viewModelUserHintGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLightTheme = null;
        java.lang.Boolean viewModelLightThemeGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelLightThemeGetValue = false;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserPrompt = null;
        java.lang.String viewModelUserPromptGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelValidUserName = null;
        java.lang.String viewModelValidUserNameGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserName = null;
        java.lang.String viewModelUserNameGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;
        java.lang.String viewModelTitleGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelErrorVisible = null;
        java.lang.Boolean viewModelErrorVisibleGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue = false;
        androidx.lifecycle.LiveData<android.graphics.Bitmap> viewModelUserBitmap = null;
        android.graphics.Bitmap viewModelUserBitmapGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelConnecting = null;
        java.lang.Boolean viewModelConnectingGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue = false;

        // 0x3fff covers all 14 bits. If none is set, none of the blocks below can match either.
        if ((dirtyFlags & 0x3fffL) != 0) {


            // 0x3000 means either a new model or a full invalidate. The values read here are plain
            // fields or method references, not LiveData, so only model identity matters. With a
            // null model both listeners stay null, and that null is passed on to remove them.
            if ((dirtyFlags & 0x3000L) != 0 && viewModel != null) {
                    // read viewModel.getSignOnLinkEnabled()
                    viewModelIsSignOnLinkEnabled = viewModel.getSignOnLinkEnabled();


                    // read viewModel::onBitmapChanged
                    if (mBitmapChangeListener == null) {
                        // Created lazily on the first non-null model and kept from then on.
                        mBitmapChangeListener = new OnBitmapChangeListenerImpl();
                    }
                    // Returns the same instance repointed at viewModel. Because the 0x3000 branch
                    // runs only for a non-null model, the result here is never null.
                    viewModelBitmapChangeListener = mBitmapChangeListener.setValue(viewModel);


                    // read viewModel::onTextChanged
                    if (mTextChangedListener == null) {
                        mTextChangedListener = new OnTextChangedImpl();
                    }
                    viewModelTextChangedListener = mTextChangedListener.setValue(viewModel);
            }
            // Example: the button title LiveData fires, bit 0x1 is set, and 0x3001 matches, so
            // only this block and the matching view block below run.
            if ((dirtyFlags & 0x3001L) != 0) {


                    // read viewModel.getButtonTitle()
                    viewModelButton = null;
                    if (viewModel != null) {
                        viewModelButton = viewModel.getButtonTitle();
                    }
                    // Moves slot 0's observer from the previous LiveData to this one, or
                    // unregisters it when null, so later changes arrive at onFieldChange case 0.
                    updateLiveDataRegistration(0, viewModelButton);


                    // A null LiveData leaves the value null, so the button text is cleared below.
                    if (viewModelButton != null) {
                        // read viewModel.getButtonTitle().getValue()
                        viewModelButtonGetValue = viewModelButton.getValue();
                    }
            }
            if ((dirtyFlags & 0x3002L) != 0) {


                    // read viewModel.getUsername()
                    viewModelAccountName = null;
                    if (viewModel != null) {
                        // getUsername fills slot 1 and ends up in the profile view's
                        // setAccountName. It is separate from the editable name in slot 7.
                        viewModelAccountName = viewModel.getUsername();
                    }
                    updateLiveDataRegistration(1, viewModelAccountName);


                    if (viewModelAccountName != null) {
                        // read viewModel.getUsername().getValue()
                        viewModelAccountNameGetValue = viewModelAccountName.getValue();
                    }
            }
            if ((dirtyFlags & 0x3004L) != 0) {


                    // read viewModel.getUserError()
                    viewModelUserError = null;
                    if (viewModel != null) {
                        viewModelUserError = viewModel.getUserError();
                    }
                    // The CharSequence from getUserError becomes the error view's text. Its
                    // visibility comes from slot 9 (getHasUserError).
                    updateLiveDataRegistration(2, viewModelUserError);


                    if (viewModelUserError != null) {
                        // read viewModel.getUserError().getValue()
                        viewModelUserErrorGetValue = viewModelUserError.getValue();
                    }
            }
            if ((dirtyFlags & 0x3008L) != 0) {


                    // read viewModel.getNameHint()
                    viewModelUserHint = null;
                    if (viewModel != null) {
                        viewModelUserHint = viewModel.getNameHint();
                    }
                    // The hint is applied with setHint directly, not through an adapter.
                    updateLiveDataRegistration(3, viewModelUserHint);


                    if (viewModelUserHint != null) {
                        // read viewModel.getNameHint().getValue()
                        viewModelUserHintGetValue = viewModelUserHint.getValue();
                    }
            }
            if ((dirtyFlags & 0x3010L) != 0) {


                    // read viewModel.getLightTheme()
                    viewModelLightTheme = null;
                    if (viewModel != null) {
                        viewModelLightTheme = viewModel.getLightTheme();
                    }
                    updateLiveDataRegistration(4, viewModelLightTheme);


                    if (viewModelLightTheme != null) {
                        // read viewModel.getLightTheme().getValue()
                        viewModelLightThemeGetValue = viewModelLightTheme.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.getLightTheme().getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelLightThemeGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLightThemeGetValue);
            }
            if ((dirtyFlags & 0x3020L) != 0) {


                    // read viewModel.getTip()
                    viewModelUserPrompt = null;
                    if (viewModel != null) {
                        viewModelUserPrompt = viewModel.getTip();
                    }
                    // getTip provides the label text in slot 5.
                    updateLiveDataRegistration(5, viewModelUserPrompt);


                    if (viewModelUserPrompt != null) {
                        // read viewModel.getTip().getValue()
                        viewModelUserPromptGetValue = viewModelUserPrompt.getValue();
                    }
            }
            if ((dirtyFlags & 0x3040L) != 0) {


                    // read viewModel.getTrimmedName()
                    viewModelValidUserName = null;
                    if (viewModel != null) {
                        // getTrimmedName (slot 6) feeds the profile view's name, while
                        // getNameValue (slot 7) feeds the EditText.
                        viewModelValidUserName = viewModel.getTrimmedName();
                    }
                    updateLiveDataRegistration(6, viewModelValidUserName);


                    if (viewModelValidUserName != null) {
                        // read viewModel.getTrimmedName().getValue()
                        viewModelValidUserNameGetValue = viewModelValidUserName.getValue();
                    }
            }
            if ((dirtyFlags & 0x3080L) != 0) {


                    // read viewModel.getNameValue()
                    viewModelUserName = null;
                    if (viewModel != null) {
                        viewModelUserName = viewModel.getNameValue();
                    }
                    // Slot 7 drives the EditText text, which the user also edits through the
                    // onTextChanged watcher.
                    updateLiveDataRegistration(7, viewModelUserName);


                    if (viewModelUserName != null) {
                        // read viewModel.getNameValue().getValue()
                        viewModelUserNameGetValue = viewModelUserName.getValue();
                    }
            }
            if ((dirtyFlags & 0x3100L) != 0) {


                    // read viewModel.getTitle()
                    viewModelTitle = null;
                    if (viewModel != null) {
                        viewModelTitle = viewModel.getTitle();
                    }
                    // The toolbar title is slot 8, bit 0x100.
                    updateLiveDataRegistration(8, viewModelTitle);


                    if (viewModelTitle != null) {
                        // read viewModel.getTitle().getValue()
                        viewModelTitleGetValue = viewModelTitle.getValue();
                    }
            }
            if ((dirtyFlags & 0x3200L) != 0) {


                    // read viewModel.getHasUserError()
                    viewModelErrorVisible = null;
                    if (viewModel != null) {
                        viewModelErrorVisible = viewModel.getHasUserError();
                    }
                    updateLiveDataRegistration(9, viewModelErrorVisible);


                    if (viewModelErrorVisible != null) {
                        // read viewModel.getHasUserError().getValue()
                        viewModelErrorVisibleGetValue = viewModelErrorVisible.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.getHasUserError().getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelErrorVisibleGetValue);
            }
            if ((dirtyFlags & 0x3400L) != 0) {


                    // read viewModel.getAvatar()
                    viewModelUserBitmap = null;
                    if (viewModel != null) {
                        viewModelUserBitmap = viewModel.getAvatar();
                    }
                    // A null bitmap, from a null LiveData or an empty value, is still passed on to
                    // setBitmap below.
                    updateLiveDataRegistration(10, viewModelUserBitmap);


                    if (viewModelUserBitmap != null) {
                        // read viewModel.getAvatar().getValue()
                        viewModelUserBitmapGetValue = viewModelUserBitmap.getValue();
                    }
            }
            if ((dirtyFlags & 0x3800L) != 0) {


                    // read viewModel.getConnecting()
                    viewModelConnecting = null;
                    if (viewModel != null) {
                        viewModelConnecting = viewModel.getConnecting();
                    }
                    updateLiveDataRegistration(11, viewModelConnecting);


                    if (viewModelConnecting != null) {
                        // read viewModel.getConnecting().getValue()
                        viewModelConnectingGetValue = viewModelConnecting.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.getConnecting().getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelConnectingGetValue);
            }
        }
        // While connecting is true, the button, EditText and profile view are disabled and the
        // button shows progress, so the user cannot edit or resubmit mid-request.
        if ((dirtyFlags & 0x3800L) != 0) {

            BindingAdapters.setDisabled(this.button, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setShowProgress(this.button, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setDisabled(this.editText, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setDisabled(this.profile, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
        }
        // Runs only on a full invalidate (0x2000), not on a model change, so the click listener
        // and autofocus are applied once.
        if ((dirtyFlags & 0x2000L) != 0) {

            this.button.setOnClickListener(mCallback4);
            BindingAdapters.setAutoFocus(this.editText, true);
        }
        if ((dirtyFlags & 0x3001L) != 0) {

            // TextViewBindingAdapter.setText skips the update when the text is unchanged.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, viewModelButtonGetValue);
        }
        if ((dirtyFlags & 0x3008L) != 0) {

            // The hint is set even when its value is null, which clears any hint from the layout.
            this.editText.setHint(viewModelUserHintGetValue);
        }
        if ((dirtyFlags & 0x3080L) != 0) {

            // Because the adapter skips identical text, echoing back the same name does not reset
            // the EditText's content or cursor.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText, viewModelUserNameGetValue);
        }
        if ((dirtyFlags & 0x3000L) != 0) {

            // Only onTextChanged is supplied. The adapter replaces any watcher it installed
            // earlier, and a null listener leaves no forwarding watcher.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, viewModelTextChangedListener, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, null);
            // The sign-on link flag decides whether the profile view is shown.
            this.profile.setShowProfile(viewModelIsSignOnLinkEnabled);
            // Receives both the previous and the new listener so the old one can be removed before
            // the new one is set.
            BindingAdapters.setOnBitmapChangeListener(this.profile, mOldBitmapChangeListener, viewModelBitmapChangeListener);
        }
        if ((dirtyFlags & 0x3200L) != 0) {

            BindingAdapters.setVisible(this.error, androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue);
        }
        if ((dirtyFlags & 0x3004L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.error, viewModelUserErrorGetValue);
        }
        if ((dirtyFlags & 0x3020L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.label, viewModelUserPromptGetValue);
        }
        if ((dirtyFlags & 0x3010L) != 0) {

            // A true unboxed value selects the light theme on the profile view.
            BindingAdapters.setLightTheme(this.profile, androidxDatabindingViewDataBindingSafeUnboxViewModelLightThemeGetValue);
        }
        if ((dirtyFlags & 0x3400L) != 0) {

            BindingAdapters.setBitmap(this.profile, viewModelUserBitmapGetValue);
        }
        if ((dirtyFlags & 0x3002L) != 0) {

                this.profile.setAccountName(viewModelAccountNameGetValue);
        }
        if ((dirtyFlags & 0x3040L) != 0) {

                this.profile.setName(viewModelValidUserNameGetValue);
        }
        if ((dirtyFlags & 0x3100L) != 0) {

            // The title comes from slot 8 and can be null when the model or its LiveData is null.
            this.toolbar.setTitle(viewModelTitleGetValue);
        }
        // Updated only after the adapter call above, so that call received the previous listener
        // as its old value.
        if ((dirtyFlags & 0x3000L) != 0) {
            // remember the listener so the next binding can replace it
            mOldBitmapChangeListener = viewModelBitmapChangeListener;
        }
    }
    // Listener Stub Implementations
    public static class OnBitmapChangeListenerImpl implements BitmapChangeListener{
        /**
         * The model that calls are forwarded to. setValue returns null for a null model, so the
         * binding passes no listener rather than one with no target.
         */
        private ProfileUpdateViewModel value;
        public OnBitmapChangeListenerImpl setValue(ProfileUpdateViewModel viewModel) {
            this.value = viewModel;
            return this.value == null ? null : this;
        }

        /**
         * Passes the new bitmap and the clicked flag from the profile view straight to setAvatar.
         */
        @Override
        public void onBitmapChanged(android.graphics.Bitmap b, boolean isAvatarClicked){
            this.value.setAvatar(b, isAvatarClicked);
        }
    }
    /**
     * Adapts the EditText watcher to the model's onNameChanged.
     */
    public static class OnTextChangedImpl implements TextViewBindingAdapter.OnTextChanged{
        private ProfileUpdateViewModel value;
        public OnTextChangedImpl setValue(ProfileUpdateViewModel viewModel) {
            this.value = viewModel;
            return this.value == null ? null : this;
        }

        /**
         * Only the new text is forwarded. start, before and count are dropped.
         */
        @Override
        public void onTextChanged(CharSequence name, int start, int before, int count){
            this.value.onNameChanged(name);
        }
    }
    // callbacks
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        ProfileUpdateViewModel viewModel = mViewModel;



        // sourceId is not checked because mCallback4, with id 1, is the only click source. If no
        // model is bound, the click does nothing.
        viewModelJavaLangObjectNull = (viewModel) != null;
        if (viewModelJavaLangObjectNull) {




            // saveProfile is the only action the button triggers.
            viewModel.saveProfile();
        }
    }
}
