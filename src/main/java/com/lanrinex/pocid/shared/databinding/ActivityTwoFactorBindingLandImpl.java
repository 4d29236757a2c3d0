/*
 * Binds a code-entry screen to a TwoFactorViewModel. It pushes the model's LiveData values into
 * the toolbar title, prompt text, code field, error view and submit button, and sends typing,
 * resend taps and submit taps back to the model. Each observed LiveData owns one bit of
 * mDirtyFlags, the view model owns 0x100 and full invalidation owns 0x200. Change callbacks only
 * set bits and request a rebind. executeBindings later reads and clears the bits and refreshes
 * only the views whose masks they hit. Until setViewModel (or setVariable with id 3) is called,
 * every value binds as null or false.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.click.ClickListener;
import com.seldezo.ui.signin.TwoFactorViewModel;

import com.seldezo.ui.binding.BindingAdapters;

/**
 * Implements ClickCallback so the two ClickListener instances can hand clicks back here, told
 * apart by the source id each was built with.
 */
public class ActivityTwoFactorBindingLandImpl extends ActivityTwoFactorBinding implements ClickListener.ClickCallback {

    /**
     * No included layouts, so mapBindings has nothing nested to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views without binding expressions are found by resource id rather than by tag. This table
     * puts them at slots 7 to 11 of the array mapBindings fills, after the tagged views at slots 0
     * to 6.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.plugInRoot, 7);
        sViewsWithIds.put(R.id.left_left_guideline, 8);
        sViewsWithIds.put(R.id.middle_guideline, 9);
        sViewsWithIds.put(R.id.left_guideline, 10);
        sViewsWithIds.put(R.id.right_guideline, 11);
    }

    /**
     * Root ScrollView, taken from slot 0 of the bindings array.
     */
    @NonNull
    private final android.widget.ScrollView mboundView0;
    // View Listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    // Listeners
    private OnTextChangedImpl textChangedListener;
    /**
     * Submit-button listener, while mCallback2 serves the resend view. Both are created once in
     * the constructor and attached only when bit 0x200 is set.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // Bits 0x1-0x80 mark the LiveData fields, 0x100 the view model, 0x200 the one-time bindings
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks root and fills a 12-slot array: tagged views go in by their tag index, and
     * id-only views go in through sViewsWithIds. The private constructor then casts each slot to
     * its view type.
     */
    public ActivityTwoFactorBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    /**
     * Forwards each text change in the code field to the current view model's setCode.
     * executeBindings keeps a single instance in textChangedListener and re-points it at a new
     * model instead of creating a listener on every rebind.
     */
    public static class OnTextChangedImpl implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged {
        private TwoFactorViewModel value;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.value.setCode(s);
        }

        /**
         * Returns null for a null model, so executeBindings hands null to setTextWatcher and no
         * forwarding listener stays on the field. The instance itself still stores the null value.
         */
        public OnTextChangedImpl setValue(TwoFactorViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    /**
     * Passes 8 as the local field count, one for each LiveData slot handled in onFieldChange. The
     * slot-to-view order given to super follows the layout tags, so slot 6 is the submit button
     * and slot 3 the code field.
     */
    private ActivityTwoFactorBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 8
                , (com.seldezo.ui.ProgressButton) bindings[6]
                , (android.widget.EditText) bindings[3]
                , (com.seldezo.ui.TextViewEx) bindings[5]
                , (androidx.constraintlayout.widget.Guideline) bindings[10]
                , (androidx.constraintlayout.widget.Guideline) bindings[8]
                , (androidx.constraintlayout.widget.Guideline) bindings[9]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
                , (com.seldezo.ui.TextViewEx) bindings[2]
                , (androidx.appcompat.widget.AppCompatButton) bindings[4]
                , (androidx.constraintlayout.widget.Guideline) bindings[11]
                , (androidx.appcompat.widget.Toolbar) bindings[1]
        );
        // Clears the binding tags now that mapBindings has read them, which leaves the views' tags
        // free for other use.
        this.button.setTag(null);
        this.editText.setTag(null);
        this.error.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.promptBody.setTag(null);
        this.resend.setTag(null);
        this.toolbar.setTag(null);
        // Stores this binding on the root view, so DataBindingUtil.getBinding on that view returns
        // this instance.
        setRootTag(root);
        // listeners
        mCallback2 = new ClickListener(this, 1);
        // mCallback2 carries source id 1 and mCallback3 carries source id 2, the values
        // _internalCallbackOnClick switches on.
        mCallback3 = new ClickListener(this, 2);
        // Marks everything dirty, so the first executeBindings attaches listeners, sets autofocus
        // and writes all text even before a view model exists.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than OR-ed, because 0x200 alone already matches every mask in
            // executeBindings. Each mask includes 0x200 through 0x300, 0x3ff or 0x200 itself, so
            // older bits would add nothing.
            mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit means executeBindings still has work to do. The flags are read under the
        // same lock the setters use.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only variable id 3 is accepted, and it is routed to setViewModel. Any other id returns
        // false and changes nothing. An object of another type under id 3 fails the cast.
        if (3 == variableId) {
            setViewModel((TwoFactorViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable TwoFactorViewModel ViewModel) {
        // Bit 0x100 is part of every read block in executeBindings, so a new model re-reads all
        // eight LiveData and moves the observers onto them.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings, so
        // slot 3 is the code LiveData and slot 7 the connecting flag. A true return makes the base
        // class schedule a rebind.
        switch (localFieldId) {
            case 0:
                return onChangeViewModelButton((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1:
                return onChangeViewModelUserError((androidx.lifecycle.LiveData<java.lang.CharSequence>) object, fieldId);
            case 2:
                return onChangeViewModelUserHint((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 3:
                return onChangeViewModelAuthCode((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 4:
                return onChangeViewModelUserPrompt((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 5:
                return onChangeViewModelTitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 6:
                return onChangeViewModelErrorVisible((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 7:
                return onChangeViewModelConnecting((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModelButton(androidx.lifecycle.LiveData<java.lang.String> ViewModelButton, int fieldId) {
        // Only fieldId 0, a change in the LiveData's value, marks bit 0x1. Other ids return false
        // and schedule nothing. The seven handlers below follow the same pattern with bits 0x2
        // through 0x80 for slots 1 through 7.
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserError(androidx.lifecycle.LiveData<java.lang.CharSequence> ViewModelUserError, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserHint(androidx.lifecycle.LiveData<java.lang.String> ViewModelUserHint, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelAuthCode(androidx.lifecycle.LiveData<java.lang.String> ViewModelAuthCode, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUserPrompt(androidx.lifecycle.LiveData<java.lang.String> ViewModelUserPrompt, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelTitle(androidx.lifecycle.LiveData<java.lang.String> ViewModelTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelErrorVisible(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelErrorVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelConnecting(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelConnecting, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under one lock. A change that arrives while views are
        // being updated sets fresh bits and leads to another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelButton = null;
        java.lang.CharSequence viewModelUserError = null;
        java.lang.String viewModelUserHint = null;
        java.lang.String viewModelAuthCode = null;
        java.lang.String viewModelUserPrompt = null;
        boolean viewModelErrorVisible = false;
        OnTextChangedImpl viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = null;
        boolean viewModelConnecting = false;
        java.lang.String viewModelTitle = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelButton1 = null;
        androidx.lifecycle.LiveData<java.lang.CharSequence> viewModelUserError1 = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserHint1 = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelConnecting1 = null;
        // The model is read once, so every block in this pass works against the same instance.
        TwoFactorViewModel viewModel = mViewModel;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTitle1 = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelErrorVisible1 = null;
        OnTextChangedImpl viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged1 = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelAuthCode1 = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelUserPrompt1 = null;

        // Example: the code LiveData emits, and onFieldChange sets 0x8. Here only the 0x308 block
        // matches, so only getCodeData is re-read, and below only the code field's text is set.
        if ((dirtyFlags & 0x3ffL) != 0) {
            if ((dirtyFlags & 0x301L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.button
                        viewModelButton1 = viewModel.getButtonTextData();
                    }

                    // Registering even a null LiveData matters, because it drops the observer on
                    // the previous model's LiveData so the old model can no longer mark this
                    // binding dirty.
                    updateLiveDataRegistration(0, viewModelButton1);


                    // With no model or no value the text stays null, and the button is given null
                    // text below.
                    if (viewModelButton1 != null) {
                        // read ViewModel.button.getValue()
                        viewModelButton = viewModelButton1.getValue();
                    }
            }
            if ((dirtyFlags & 0x302L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userError
                        viewModelUserError1 = viewModel.getUserErrorData();
                    }

                    updateLiveDataRegistration(1, viewModelUserError1);


                    if (viewModelUserError1 != null) {
                        // read ViewModel.userError.getValue()
                        viewModelUserError = viewModelUserError1.getValue();
                    }
            }
            if ((dirtyFlags & 0x304L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userHint
                        viewModelUserHint1 = viewModel.getHintData();
                    }

                    updateLiveDataRegistration(2, viewModelUserHint1);


                    if (viewModelUserHint1 != null) {
                        // read ViewModel.userHint.getValue()
                        viewModelUserHint = viewModelUserHint1.getValue();
                    }
            }
            if ((dirtyFlags & 0x308L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.authCode
                        viewModelAuthCode1 = viewModel.getCodeData();
                    }

                    updateLiveDataRegistration(3, viewModelAuthCode1);


                    if (viewModelAuthCode1 != null) {
                        // read ViewModel.authCode.getValue()
                        viewModelAuthCode = viewModelAuthCode1.getValue();
                    }
            }
            if ((dirtyFlags & 0x310L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.userPrompt
                        viewModelUserPrompt1 = viewModel.getBodyData();
                    }

                    updateLiveDataRegistration(4, viewModelUserPrompt1);


                    if (viewModelUserPrompt1 != null) {
                        // read ViewModel.userPrompt.getValue()
                        viewModelUserPrompt = viewModelUserPrompt1.getValue();
                    }
            }
            // The text listener depends only on the model itself and not on any LiveData, so it is
            // rebuilt only for bit 0x100 or 0x200.
            if ((dirtyFlags & 0x300L) != 0) {

                    if (viewModel != null) {
                        if (this.textChangedListener == null) {
                            this.textChangedListener = new OnTextChangedImpl();
                        }
                        viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged1 = this.textChangedListener.setValue(viewModel);
                    }

                viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged1;
            }
            if ((dirtyFlags & 0x320L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.title
                        viewModelTitle1 = viewModel.getTitle();
                    }

                    updateLiveDataRegistration(5, viewModelTitle1);


                    if (viewModelTitle1 != null) {
                        // read ViewModel.title.getValue()
                        viewModelTitle = viewModelTitle1.getValue();
                    }
            }
            if ((dirtyFlags & 0x340L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.errorVisible
                        viewModelErrorVisible1 = viewModel.getHasUserErrorData();
                    }

                    updateLiveDataRegistration(6, viewModelErrorVisible1);


                    // safeUnbox turns a null Boolean into false, so an unset errorVisible value
                    // binds as false.
                    if (viewModelErrorVisible1 != null) {
                        // read ViewModel.errorVisible.getValue()
                        viewModelErrorVisible = androidx.databinding.ViewDataBinding.safeUnbox(viewModelErrorVisible1.getValue());
                    }
            }
            if ((dirtyFlags & 0x380L) != 0) {

                    if (viewModel != null) {
                        // read ViewModel.connecting
                        viewModelConnecting1 = viewModel.getConnectingData();
                    }

                    updateLiveDataRegistration(7, viewModelConnecting1);


                    if (viewModelConnecting1 != null) {
                        // read ViewModel.connecting.getValue()
                        viewModelConnecting = androidx.databinding.ViewDataBinding.safeUnbox(viewModelConnecting1.getValue());
                    }
            }
        }
        // One flag drives four adapter calls: the disabled state of the button, code field and
        // resend view, and the progress state of the button.
        if ((dirtyFlags & 0x380L) != 0) {
            BindingAdapters.setDisabled(this.button, viewModelConnecting);
            BindingAdapters.setShowProgress(this.button, viewModelConnecting);
            BindingAdapters.setDisabled(this.editText, viewModelConnecting);
            BindingAdapters.setDisabled(this.resend, viewModelConnecting);
        }
        // Only full invalidation reaches this block, not a new view model. The click callbacks
        // read mViewModel at click time, so attaching them once is enough.
        if ((dirtyFlags & 0x200L) != 0) {
            this.button.setOnClickListener(mCallback3);
            BindingAdapters.setAutoFocus(this.editText, true);
            this.resend.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, viewModelButton);
        }
        if ((dirtyFlags & 0x304L) != 0) {
            this.editText.setHint(viewModelUserHint);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            // TextViewBindingAdapter.setText does nothing when the field already holds the same
            // characters, so writing back the text the field already shows does not reset it.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText, viewModelAuthCode);
        }
        if ((dirtyFlags & 0x300L) != 0) {
            // Only onTextChanged is supplied. When there is no model the listener is null, and the
            // adapter removes the watcher it installed earlier.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)viewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, (androidx.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0x340L) != 0) {
            // Visibility and text of the error view come from separate LiveData and separate bits,
            // 0x40 and 0x2, so either can change without touching the other.
            BindingAdapters.setVisible(this.error, viewModelErrorVisible);
        }
        if ((dirtyFlags & 0x302L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.error, viewModelUserError);
        }
        if ((dirtyFlags & 0x310L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.promptBody, viewModelUserPrompt);
        }
        if ((dirtyFlags & 0x320L) != 0) {
            // The title is re-read and set only when bit 0x20, the view model or full invalidation
            // is set.
            this.toolbar.setTitle(viewModelTitle);
        }
    }
    // callback impls: source 1 is the resend view, source 2 the submit button
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch (sourceId) {
            // The model is read at click time, so a tap after setViewModel reaches the new model,
            // and a tap with no model does nothing.
            case 1: {
                boolean viewModelNotNull = false;
                TwoFactorViewModel viewModel = mViewModel;


                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {


                    viewModel.resendCode();
                }
                break;
            }
            // Submit follows the same rule: with no model the tap is ignored.
            case 2: {
                boolean viewModelNotNull = false;
                TwoFactorViewModel viewModel = mViewModel;


                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {


                    viewModel.submit();
                }
                break;
            }
        }
    }
}
