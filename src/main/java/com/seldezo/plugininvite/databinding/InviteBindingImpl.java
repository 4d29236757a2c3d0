/*
 * Keeps the invite screen's views in step with an InviteViewModel and sends user input back to it.
 * Eleven LiveData values of the view model are observed in numbered slots 0 to 10. A change in
 * slot n sets bit 1<<n in dirtyFlags, a new view model sets 0x800 and a full refresh sets 0x1000.
 * executeBindings then takes and clears those bits, re-reads only the LiveData whose bit (or the
 * view-model or full-refresh bit) is set, and writes the values into the matching views. In the
 * other direction, text watchers pass typing to setName and setDestination, and four numbered
 * click listeners route taps to clearError, sendInvite and pickContact.
 */
package com.seldezo.plugininvite.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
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

import com.seldezo.plugininvite.InviteViewModel;
import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.plugininvite.click.IndexedClickListener;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;

import com.seldezo.ui.binding.BindingAdapters;

/**
 * Implements ClickCallback so that the four IndexedClickListener instances can call back into
 * _internalCallbackOnClick with the number each one was built with.
 */
public class InviteBindingImpl extends InviteBinding implements IndexedClickListener.ClickCallback {
    /**
     * Created on the first rebind that has a view model and reused afterwards; withViewModel only
     * repoints it, so later rebinds create no new watcher.
     */
    private @Nullable InputTextWatcher inputWatcher;
    private @Nullable HandleTextWatcher handleWatcher;
    /**
     * Bit map of pending work: 0x1 to 0x400 are LiveData slots 0 to 10, 0x800 is the view model
     * variable and 0x1000 means refresh everything. It is read and written only under
     * synchronized(this), and the constructor replaces the initial value with 0x1000 before the
     * first rebind.
     */
    private long dirtyFlags = -1L;

    /**
     * Lists views that carry no binding expression but must still be found by id; mapBindings
     * stores them at indices 8, 9 and 10 of its array, after the tagged views at 0 to 7.
     */
    @Nullable
    private static final SparseIntArray viewIds = new SparseIntArray();
    @NonNull
    private final ScrollView scrollView;
    private final @Nullable View.OnClickListener addressClickListener;
    private final @Nullable View.OnClickListener actionClickListener;
    private final @Nullable View.OnClickListener nameClickListener;
    private final @Nullable View.OnClickListener sendClickListener;

    static {
        viewIds.put(ViewIds.plugInRoot, 8);
        viewIds.put(ViewIds.left_guideline, 9);
        viewIds.put(ViewIds.right_guideline, 10);
    }

    public InviteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns an array of 11 views, which the private
        // constructor casts slot by slot to their view types.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, viewIds));
    }

    private InviteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The array indices must match the layout tags and viewIds. Index 0 is the root
        // ScrollView, which the base class does not keep, so this class holds it in its own field.
        super(bindingComponent, root, 11, (ProgressButton) bindings[6], (EditText) bindings[4], (TextViewEx) bindings[5],
            (Guideline) bindings[9], (EditText) bindings[3], (Button) bindings[7], (ConstraintLayout) bindings[8],
            (TextViewEx) bindings[2], (Guideline) bindings[10], (Toolbar) bindings[1]);
        // The tags were only needed so that mapBindings could find these views, so they are
        // cleared once the references are held.
        this.sendButton.setTag(null);
        this.nameEditText.setTag(null);
        this.descriptionView.setTag(null);
        scrollView = (ScrollView) bindings[0];
        scrollView.setTag(null);
        this.addressEditText.setTag(null);
        this.actionButton.setTag(null);
        this.footerView.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Each listener gets the number that _internalCallbackOnClick switches on: 1 for the
        // address field, 2 for the name field, 3 for the send button and 4 for the action button.
        actionClickListener = new IndexedClickListener(this, 4);
        nameClickListener = new IndexedClickListener(this, 2);
        sendClickListener = new IndexedClickListener(this, 3);
        addressClickListener = new IndexedClickListener(this, 1);
        synchronized(this) {
            // Only the full-refresh bit is set; because every mask in executeBindings includes
            // 0x1000, the first pass binds all views, including the click listeners and autofocus
            // that are set only on a full refresh.
            dirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    // field id 0 reports a change of the whole observed value
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot n maps to bit 1<<n; for example, slot 9 (hasError) sets 0x200. Returning true asks
        // the base class to schedule a rebind, while unknown slots and non-zero field ids return
        // false and leave dirtyFlags unchanged.
        switch (localFieldId) {
            case 0:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x1L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 1:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x2L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 2:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x4L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 3:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x8L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 4:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x10L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 5:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x20L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 6:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x40L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 7:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x80L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 8:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x100L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 9:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x200L;
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 10:
                if (0 == fieldId) {
                    synchronized(this) {
                        dirtyFlags |= 0x400L;
                    }
                    return true;
                }
                else {
                    return false;
                }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock means bits set while the views are being updated
        // stay pending for the next pass and are not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String viewModelButtonTextGetValue = null;
        LiveData<String> viewModelButtonText = null;
        boolean viewModelHasErrorGetValue = false;
        LiveData<Boolean> viewModelHasError = null;
        CharSequence viewModelErrorTextGetValue = null;
        LiveData<CharSequence> viewModelErrorText = null;
        String viewModelPromptGetValue = null;
        LiveData<String> viewModelPrompt = null;
        String viewModelPickerTextGetValue = null;
        LiveData<String> viewModelPickerText = null;
        boolean viewModelBusyGetValue = false;
        String viewModelNameInputGetValue = null;
        LiveData<String> viewModelNameInput = null;
        LiveData<String> viewModelNameHint = null;
        String viewModelNameHintGetValue = null;
        LiveData<String> viewModelDestinationHint = null;
        LiveData<String> viewModelDestinationInput = null;
        String viewModelDestinationHintGetValue = null;
        View.OnFocusChangeListener viewModelCreateFocusListener = null;
        String viewModelDestinationInputGetValue = null;
        String viewModelTitleGetValue = null;
        // The view model is read once, so every block in this pass uses the same instance even if
        // setVariable replaces it in the meantime.
        com.seldezo.plugininvite.InviteViewModel viewModel = this.viewModel;
        com.seldezo.plugininvite.databinding.InviteBindingImpl.InputTextWatcher inputTextWatcher = null;
        HandleTextWatcher handleTextWatcher = null;
        LiveData<String> viewModelTitle = null;
        LiveData<Boolean> viewModelBusy = null;

        // 0x1fff covers every bit, so a pass with nothing dirty reads no LiveData.
        if ((dirtyFlags & 0x1fffL) != 0) {
            // Each slot block runs when its own bit, the view-model bit 0x800 or the full-refresh
            // bit 0x1000 is set. For example, a change in busy sets 0x400: that passes 0x1c00 at
            // the busy block but fails 0x1801 here, so only busy is re-read.
            // updateLiveDataRegistration ties slot n to the current LiveData, or to none when the
            // view model is null, so that later changes arrive in onFieldChange as localFieldId n.
            if ((dirtyFlags & 0x1801L) != 0) {
                viewModelButtonText = ((viewModel) != (null)) ? viewModel.getButtonText() : null;
                updateLiveDataRegistration(0, viewModelButtonText);
                viewModelButtonTextGetValue = ((viewModelButtonText) != (null)) ? viewModelButtonText.getValue() : null;
            }
            if ((dirtyFlags & 0x1802L) != 0) {
                viewModelDestinationHint = ((viewModel) != (null)) ? viewModel.getDestinationHint() : null;
                updateLiveDataRegistration(1, viewModelDestinationHint);
                viewModelDestinationHintGetValue = ((viewModelDestinationHint) != (null)) ? viewModelDestinationHint.getValue() : null;
            }
            if ((dirtyFlags & 0x1804L) != 0) {
                viewModelErrorText = ((viewModel) != (null)) ? viewModel.getErrorText() : null;
                updateLiveDataRegistration(2, viewModelErrorText);
                viewModelErrorTextGetValue = ((viewModelErrorText) != (null)) ? viewModelErrorText.getValue() : null;
            }
            if ((dirtyFlags & 0x1808L) != 0) {
                viewModelNameHint = ((viewModel) != (null)) ? viewModel.getNameHint() : null;
                updateLiveDataRegistration(3, viewModelNameHint);
                viewModelNameHintGetValue = ((viewModelNameHint) != (null)) ? viewModelNameHint.getValue() : null;
            }
            // Runs only with a non-null view model. Otherwise the focus listener and both watchers
            // stay null, and the block at the 0x1800 test installs null, which replaces any
            // earlier listeners.
            if ((dirtyFlags & 0x1800L) != 0 && (viewModel) != (null)) {
                viewModelCreateFocusListener = viewModel.createFocusListener();

                if (inputWatcher == null) {
                    inputWatcher = new InputTextWatcher();
                }
                inputTextWatcher = inputWatcher.withViewModel((viewModel));

                if (handleWatcher == null) {
                    handleWatcher = new HandleTextWatcher();
                }
                handleTextWatcher = handleWatcher.withViewModel((viewModel));
            }
            if ((dirtyFlags & 0x1810L) != 0) {
                viewModelPickerText = ((viewModel) != (null)) ? viewModel.getPickerText() : null;
                updateLiveDataRegistration(4, viewModelPickerText);
                viewModelPickerTextGetValue = ((viewModelPickerText) != (null)) ? viewModelPickerText.getValue() : null;
            }
            if ((dirtyFlags & 0x1820L) != 0) {
                viewModelPrompt = ((viewModel) != (null)) ? viewModel.getPrompt() : null;
                updateLiveDataRegistration(5, viewModelPrompt);
                viewModelPromptGetValue = ((viewModelPrompt) != (null)) ? viewModelPrompt.getValue() : null;
            }
            if ((dirtyFlags & 0x1840L) != 0) {
                viewModelDestinationInput = ((viewModel) != (null)) ? viewModel.getDestinationInput() : null;
                updateLiveDataRegistration(6, viewModelDestinationInput);
                viewModelDestinationInputGetValue = ((viewModelDestinationInput) != (null)) ? viewModelDestinationInput.getValue() : null;
            }
            if ((dirtyFlags & 0x1880L) != 0) {
                viewModelNameInput = ((viewModel) != (null)) ? viewModel.getNameInput() : null;
                updateLiveDataRegistration(7, viewModelNameInput);
                viewModelNameInputGetValue = ((viewModelNameInput) != (null)) ? viewModelNameInput.getValue() : null;
            }
            if ((dirtyFlags & 0x1900L) != 0) {
                viewModelTitle = ((viewModel) != (null)) ? viewModel.getTitle() : null;
                updateLiveDataRegistration(8, viewModelTitle);
                viewModelTitleGetValue = ((viewModelTitle) != (null)) ? viewModelTitle.getValue() : null;
            }
            if ((dirtyFlags & 0x1a00L) != 0) {
                viewModelHasError = ((viewModel) != (null)) ? viewModel.getHasError() : null;
                updateLiveDataRegistration(9, viewModelHasError);
                // safeUnbox turns a null Boolean into false, so a missing view model or an unset
                // value passes false to the adapters below.
                viewModelHasErrorGetValue = ViewDataBinding.safeUnbox(((viewModelHasError) != (null)) ? viewModelHasError.getValue() : null);
            }
            if ((dirtyFlags & 0x1c00L) != 0) {
                viewModelBusy = ((viewModel) != (null)) ? viewModel.getBusy() : null;
                updateLiveDataRegistration(10, viewModelBusy);
                viewModelBusyGetValue = ViewDataBinding.safeUnbox(((viewModelBusy) != (null)) ? viewModelBusy.getValue() : null);
            }
        }
        // The mask 0x1c00 limits this to changes of busy, of the view model, or a full refresh;
        // the same value goes to all four input controls.
        if ((dirtyFlags & 0x1c00L) != 0) {
            BindingAdapters.setDisabled(sendButton, viewModelBusyGetValue);
            BindingAdapters.setDisabled(nameEditText, viewModelBusyGetValue);
            BindingAdapters.setDisabled(addressEditText, viewModelBusyGetValue);
            BindingAdapters.setDisabled(actionButton, viewModelBusyGetValue);
        }
        // Runs only on a full refresh. The click listeners read this.viewModel when tapped, so
        // they do not need reattaching when only the view model changes.
        if ((dirtyFlags & 0x1000L) != 0) {
            this.sendButton.setOnClickListener(sendClickListener);
            this.nameEditText.setOnClickListener(nameClickListener);
            BindingAdapters.setAutoFocus(addressEditText, true);
            this.addressEditText.setOnClickListener(addressClickListener);
            this.actionButton.setOnClickListener(actionClickListener);
        }
        if ((dirtyFlags & 0x1801L) != 0) {
            TextViewBindingAdapter.setText(this.sendButton, viewModelButtonTextGetValue);
        }
        if ((dirtyFlags & 0x1802L) != 0) {
            this.nameEditText.setHint(viewModelDestinationHintGetValue);
        }
        // Focus listener and watchers depend only on the view model, so they are rebound on 0x800
        // or 0x1000. nameEditText gets the watcher that calls setDestination and addressEditText
        // the one that calls setName, matching the destination hint and input on nameEditText and
        // the name hint and input on addressEditText.
        if ((dirtyFlags & 0x1800L) != 0) {
            this.nameEditText.setOnFocusChangeListener(viewModelCreateFocusListener);
            TextViewBindingAdapter.setTextWatcher(this.nameEditText, null, handleTextWatcher, null, null);
            this.addressEditText.setOnFocusChangeListener(viewModelCreateFocusListener);
            TextViewBindingAdapter.setTextWatcher(this.addressEditText, null, inputTextWatcher, null, null);
        }
        if ((dirtyFlags & 0x1840L) != 0) {
            // The field text comes from destinationInput, while the toolbar title uses the
            // separate title slot (bit 0x100).
            TextViewBindingAdapter.setText(this.nameEditText, viewModelDestinationInputGetValue);
        }
        // Bit 0x200 (hasError) controls whether descriptionView is visible, while its text comes
        // separately from errorText on bit 0x4.
        if ((dirtyFlags & 0x1a00L) != 0) {
            BindingAdapters.setVisible(descriptionView, viewModelHasErrorGetValue);
        }
        if ((dirtyFlags & 0x1804L) != 0) {
            TextViewBindingAdapter.setText(this.descriptionView, viewModelErrorTextGetValue);
        }
        if ((dirtyFlags & 0x1808L) != 0) {
            this.addressEditText.setHint(viewModelNameHintGetValue);
        }
        if ((dirtyFlags & 0x1880L) != 0) {
            TextViewBindingAdapter.setText(this.addressEditText, viewModelNameInputGetValue);
        }
        if ((dirtyFlags & 0x1810L) != 0) {
            TextViewBindingAdapter.setText(this.actionButton, viewModelPickerTextGetValue);
        }
        if ((dirtyFlags & 0x1820L) != 0) {
            TextViewBindingAdapter.setText(this.footerView, viewModelPromptGetValue);
        }
        if ((dirtyFlags & 0x1900L) != 0) {
            this.toolbar.setTitle(viewModelTitleGetValue);
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Cases 1 and 2 (the two text fields) both clear the error, case 3 sends the invite and
        // case 4 picks a contact; each does nothing while no view model is set.
        switch(sourceId) {
            case 2: {
                // localize variables for thread safety
                com.seldezo.plugininvite.InviteViewModel viewModel = this.viewModel;
                if ((viewModel) != (null)) {
                    (viewModel).clearError();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                com.seldezo.plugininvite.InviteViewModel viewModel = this.viewModel;
                if ((viewModel) != (null)) {
                    (viewModel).sendInvite();
                }
                break;
            }
            case 1: {
                // localize variables for thread safety
                com.seldezo.plugininvite.InviteViewModel viewModel = this.viewModel;
                if ((viewModel) != (null)) {
                    (viewModel).clearError();
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                com.seldezo.plugininvite.InviteViewModel viewModel = this.viewModel;
                if ((viewModel) != (null)) {
                    viewModel.pickContact();
                }
                break;
            }
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any other variable id, so the caller can tell that this binding does
        // not accept that variable.
        boolean variableSet = true;
        // 3 is the binding id of the view model variable
        if (3 == variableId) {
            this.viewModel = (com.seldezo.plugininvite.InviteViewModel) variable;
            synchronized(this) {
                // Only 0x800 is set, so the next pass re-reads every LiveData and rebinds the
                // watchers, but leaves the click listeners and autofocus from the full-refresh
                // block in place.
                dirtyFlags |= 0x800L;
            }
            notifyPropertyChanged(3);
            super.requestRebind();
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Forwards every text change of addressEditText to setName. mValue must already be set through
     * withViewModel, which executeBindings does before it installs the watcher.
     */
    public static class InputTextWatcher implements TextViewBindingAdapter.OnTextChanged {
        private com.seldezo.plugininvite.InviteViewModel mValue;
        public InputTextWatcher withViewModel(com.seldezo.plugininvite.InviteViewModel value) {
            mValue = value;
            return this;
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mValue.setName(charSequence);
        }
    }
    /**
     * Follows the same pattern for nameEditText and forwards its text to setDestination; it is
     * also only installed after withViewModel has set mValue.
     */
    public static class HandleTextWatcher implements TextViewBindingAdapter.OnTextChanged {
        private com.seldezo.plugininvite.InviteViewModel mValue;
        public HandleTextWatcher withViewModel(com.seldezo.plugininvite.InviteViewModel value) {
            mValue = value;
            return this;
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            mValue.setDestination(charSequence);
        }
    }
}
