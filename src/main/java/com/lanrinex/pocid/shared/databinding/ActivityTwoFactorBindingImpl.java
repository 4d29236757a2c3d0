/*
 * Keeps the views of a two-factor sign-in screen in step with a TwoFactorViewModel. Each LiveData
 * the model exposes is observed under a local id from 0 to 7, and a change sets the matching bit
 * in mDirtyFlags and schedules a rebind. executeBindings then takes and clears those bits under
 * the lock, re-reads only the LiveData whose own bit, the model bit 0x100 or the full-refresh bit
 * 0x200 is set, and pushes the values into the toolbar, prompt text, code field, error text, main
 * button and resend view. Clicks come back through _internalCallbackOnClick, and typing in the
 * code field reaches the model through OnTextChangedImpl; until a model is set, texts bind as null
 * and flags as false.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrinex.pocid.R;
import com.seldezo.ui.binding.BindingAdapters;

/**
 * Acts as its own click callback, so both listeners route into _internalCallbackOnClick, tagged
 * with the source id they were built with.
 */
public class ActivityTwoFactorBindingImpl extends ActivityTwoFactorBinding implements com.lanrinex.pocid.shared.click.ClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that carry no binding tag are found by id and placed at slots 7, 8 and 9 of the
     * bindings array, which is where the constructor below reads plugInRoot and the two guidelines
     * from.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.plugInRoot, 7);
        sViewsWithIds.put(R.id.left_guideline, 8);
        sViewsWithIds.put(R.id.right_guideline, 9);
    }
    // views
    @NonNull
    private final android.widget.ScrollView scrollView;
    /**
     * Built with source id 2 and attached to the main button, so its clicks reach case 2 of
     * _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Built with source id 1 and attached to the resend view, so its clicks reach case 1 of
     * _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // listeners
    private OnTextChangedImpl textChangedListener;

    public ActivityTwoFactorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots are mapped: indices 0 to 6 come from tagged views in the layout and 7 to 9
        // from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityTwoFactorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 8 is the number of observed LiveData slots and matches the local ids 0 to 7 used by
        // onFieldChange and updateLiveDataRegistration.
        super(bindingComponent, root, 8
            , (com.seldezo.ui.ProgressButton) bindings[6]
            , (android.widget.EditText) bindings[3]
            , (com.seldezo.ui.TextViewEx) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , null
            , null
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (com.seldezo.ui.TextViewEx) bindings[2]
            , (androidx.appcompat.widget.AppCompatButton) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        // Each tag is cleared once its view has been found, so the lookup tags do not stay on the
        // views.
        this.button.setTag(null);
        this.editText.setTag(null);
        this.error.setTag(null);
        // The root ScrollView sits in slot 0 and is kept only here, since the base constructor
        // does not take it.
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.promptBody.setTag(null);
        this.resend.setTag(null);
        this.toolbar.setTag(null);
        // Links the root view to this binding object.
        setRootTag(root);
        // listeners
        mCallback2 = new com.lanrinex.pocid.shared.click.ClickListener(this, 2);
        mCallback1 = new com.lanrinex.pocid.shared.click.ClickListener(this, 1);
        // Requests the first bind, which is the only pass that attaches the click listeners and
        // sets autofocus.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR: 0x200 on its own is enough, because every mask
                // tested in executeBindings includes 0x200, so every block runs on the next pass.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this object's own bits are checked, because sIncludes is null and the layout
            // has no included bindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 3 is the only variable this binding accepts, and it is the same id passed to
        // notifyPropertyChanged in setViewModel; any other id returns false so the caller knows
        // nothing was bound.
        if (3 == variableId) {
            setViewModel((com.seldezo.ui.signin.TwoFactorViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.seldezo.ui.signin.TwoFactorViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x100 is part of every LiveData mask, so the next pass fetches each LiveData
            // again from the new model and moves the observers over to it.
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local id says which registered LiveData fired. A true result makes the base class
        // schedule a rebind, and an unknown id returns false and is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelButton((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelUserError((androidx.lifecycle.LiveData<java.lang.CharSequence>) object, fieldId);
            case 2 :
                return onChangeViewModelUserHint((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelAuthCode((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewModelUserPrompt((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewModelTitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewModelErrorVisible((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 7 :
                return onChangeViewModelConnecting((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelButton(androidx.lifecycle.LiveData<java.lang.String> ViewModelButton, int fieldId) {
        // LiveData changes arrive with fieldId 0; any other fieldId is not treated as a change,
        // and no bit is set.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUserError(androidx.lifecycle.LiveData<java.lang.CharSequence> ViewModelUserError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUserHint(androidx.lifecycle.LiveData<java.lang.String> ViewModelUserHint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelAuthCode(androidx.lifecycle.LiveData<java.lang.String> ViewModelAuthCode, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUserPrompt(androidx.lifecycle.LiveData<java.lang.String> ViewModelUserPrompt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelTitle(androidx.lifecycle.LiveData<java.lang.String> ViewModelTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelErrorVisible(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelErrorVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelConnecting(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelConnecting, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    // click callbacks: 1 is the resend view, 2 the main button
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg) {
        // Each case reads mViewModel once into a local, so the null check and the call see the
        // same model; a click made while no model is set does nothing.
        switch (sourceId) {
            case 1: {
                com.seldezo.ui.signin.TwoFactorViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.resendCode();
                }
                break;
            }
            case 2: {
                com.seldezo.ui.signin.TwoFactorViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.submit();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and reset in one locked step, so a change that arrives during
        // binding sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelButtonGet = null;
        java.lang.CharSequence viewModelUserErrorGet = null;
        java.lang.String viewModelUserHintGet = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue = false;
        java.lang.String viewModelTitleGet = null;
        java.lang.String viewModelUserPromptGet = null;
        java.lang.String viewModelAuthCodeGet = null;
        com.lanrinex.pocid.shared.databinding.ActivityTwoFactorBindingImpl.OnTextChangedImpl viewModelEventChangeAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedTextAttrChanged = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue = false;

        com.seldezo.ui.signin.TwoFactorViewModel viewModel = mViewModel;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelErrorVisible = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelConnecting = null;
        androidx.lifecycle.LiveData<java.lang.CharSequence> viewModelUserError = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserHint = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelButton = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelAuthCode = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserPrompt = null;

        // 0x3ff covers all ten flag bits, so this block is skipped only when nothing is pending.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // 0x301 is the button bit 0x1 plus the model bit 0x100 plus the full bit 0x200. If
            // only the title changed (0x20), then 0x20 & 0x301 is 0, and the button text is
            // neither read nor reset.
            if ((dirtyFlags & 0x301L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.button
                        viewModelButton = viewModel.getButtonTextData();
                    }
                    // This runs even with a null model, so registering null in slot 0 drops any
                    // observer left on an earlier model's LiveData.
                    updateLiveDataRegistration(0, viewModelButton);


                    if (viewModelButton != null) {
                        // read ViewModel.button.getValue()
                        viewModelButtonGet = viewModelButton.getValue();
                    }
            }
            if ((dirtyFlags & 0x302L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userError
                        viewModelUserError = viewModel.getUserErrorData();
                    }
                    updateLiveDataRegistration(1, viewModelUserError);


                    if (viewModelUserError != null) {
                        // read ViewModel.userError.getValue()
                        viewModelUserErrorGet = viewModelUserError.getValue();
                    }
            }
            if ((dirtyFlags & 0x304L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userHint
                        viewModelUserHint = viewModel.getHintData();
                    }
                    updateLiveDataRegistration(2, viewModelUserHint);


                    if (viewModelUserHint != null) {
                        // read ViewModel.userHint.getValue()
                        viewModelUserHintGet = viewModelUserHint.getValue();
                    }
            }
            if ((dirtyFlags & 0x308L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.authCode
                        viewModelAuthCode = viewModel.getCodeData();
                    }
                    updateLiveDataRegistration(3, viewModelAuthCode);


                    if (viewModelAuthCode != null) {
                        // read ViewModel.authCode.getValue()
                        viewModelAuthCodeGet = viewModelAuthCode.getValue();
                    }
            }
            if ((dirtyFlags & 0x310L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userPrompt
                        viewModelUserPrompt = viewModel.getBodyData();
                    }
                    updateLiveDataRegistration(4, viewModelUserPrompt);


                    if (viewModelUserPrompt != null) {
                        // read ViewModel.userPrompt.getValue()
                        viewModelUserPromptGet = viewModelUserPrompt.getValue();
                    }
            }
            // Only the model and full bits matter here, because the text listener depends on the
            // model object and not on any LiveData value.
            if ((dirtyFlags & 0x300L) != 0) {



                    // A single OnTextChangedImpl is created lazily and reused; each pass points it
                    // at the current model.
                    if (viewModel != null) {
                        // read ViewModel::setAuthCode
                        viewModelEventChangeAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedTextAttrChanged = (((textChangedListener == null ? (textChangedListener = new OnTextChangedImpl()) : textChangedListener).setValue(viewModel)));
                    }
            }
            if ((dirtyFlags & 0x320L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.title
                        viewModelTitle = viewModel.getTitle();
                    }
                    updateLiveDataRegistration(5, viewModelTitle);


                    if (viewModelTitle != null) {
                        // read ViewModel.title.getValue()
                        viewModelTitleGet = viewModelTitle.getValue();
                    }
            }
            // safeUnbox turns a null Boolean into false, so with no model or no value yet the
            // error view is hidden.
            if ((dirtyFlags & 0x340L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.errorVisible
                        viewModelErrorVisible = viewModel.getHasUserErrorData();
                    }
                    updateLiveDataRegistration(6, viewModelErrorVisible);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(ViewModel.errorVisible.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelErrorVisible != null ? viewModelErrorVisible.getValue() : null);
            }
            // safeUnbox makes a missing connecting value false, so the controls stay enabled.
            if ((dirtyFlags & 0x380L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.connecting
                        viewModelConnecting = viewModel.getConnectingData();
                    }
                    updateLiveDataRegistration(7, viewModelConnecting);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(ViewModel.connecting.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelConnecting != null ? viewModelConnecting.getValue() : null);
            }
        }
        // Whenever connecting changes, the same value disables the button, the code field and the
        // resend view and shows progress on the button; true locks all three while a request is in
        // flight.
        if ((dirtyFlags & 0x380L) != 0) {

            BindingAdapters.setDisabled(this.button, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setShowProgress(this.button, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setDisabled(this.editText, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
            BindingAdapters.setDisabled(this.resend, androidxDatabindingViewDataBindingSafeUnboxViewModelConnectingGetValue);
        }
        // Listeners and autofocus are applied only on the full-refresh bit, not on a model change,
        // because the callbacks look up mViewModel at click time.
        if ((dirtyFlags & 0x200L) != 0) {

            this.button.setOnClickListener(mCallback2);
            BindingAdapters.setAutoFocus(this.editText, true);
            this.resend.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            // Runs with null when the model or its value is missing, which clears the button text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, viewModelButtonGet);
        }
        if ((dirtyFlags & 0x304L) != 0) {

            this.editText.setHint(viewModelUserHintGet);
        }
        if ((dirtyFlags & 0x308L) != 0) {

            // The code field gets the model's current code. TextViewBindingAdapter.setText skips
            // the write when the content is unchanged, which stops a code just typed from being
            // written straight back.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText, viewModelAuthCodeGet);
        }
        if ((dirtyFlags & 0x300L) != 0) {

            // The watcher is replaced on each model change. With no model the listener stays null,
            // and typing is then not forwarded anywhere.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)viewModelEventChangeAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChangedTextAttrChanged, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, (androidx.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0x340L) != 0) {

            // Visibility is bound separately from the error text below, so the text can change
            // without the view being shown.
            BindingAdapters.setVisible(this.error, androidxDatabindingViewDataBindingSafeUnboxViewModelErrorVisibleGetValue);
        }
        if ((dirtyFlags & 0x302L) != 0) {

            // userError is a CharSequence rather than a String, so styled error text is kept as it
            // is.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.error, viewModelUserErrorGet);
        }
        if ((dirtyFlags & 0x310L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.promptBody, viewModelUserPromptGet);
        }
        if ((dirtyFlags & 0x320L) != 0) {

            // The title is written directly on the Toolbar, and a null value clears it.
            this.toolbar.setTitle(viewModelTitleGet);
        }
    }
    // Listener Stub Implementations
    public static class OnTextChangedImpl implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged{
        /**
         * Holds the model that receives typed text; setValue sets it before the instance is handed
         * to the code field.
         */
        private com.seldezo.ui.signin.TwoFactorViewModel value;
        public OnTextChangedImpl setValue(com.seldezo.ui.signin.TwoFactorViewModel value) {
            this.value = value;
            // Returning null for a null model lets the caller install no watcher instead of one
            // with nothing behind it.
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change to the code field passes its full current text to the model's setCode.
            this.value.setCode(s);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): ViewModel.button
        flag 1 (0x2L): ViewModel.userError
        flag 2 (0x4L): ViewModel.userHint
        flag 3 (0x8L): ViewModel.authCode
        flag 4 (0x10L): ViewModel.userPrompt
        flag 5 (0x20L): ViewModel.title
        flag 6 (0x40L): ViewModel.errorVisible
        flag 7 (0x80L): ViewModel.connecting
        flag 8 (0x100L): ViewModel
        flag 9 (0x200L): null
    flag mapping end*/
}
