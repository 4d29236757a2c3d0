/*
 * Binds the settings-history layout. Its constructor maps the inflated view tree into an array of
 * 14 slots, hands the 13 named views to the parent constructor, tags the root and requests a first
 * rebind. Pending work is tracked in one long of dirty bits, read and written while synchronized
 * on the binding. executeBindings only clears those bits and writes nothing to any view, and
 * setModel just stores the model.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;

public class ActivitySettingsHistoryBindingImpl extends ActivitySettingsHistoryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array. Slot 0 is the root LinearLayout, so
        // the 13 ids take slots 1 to 13.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.scroll, 1);
        sViewsWithIds.put(R.id.error, 2);
        sViewsWithIds.put(R.id.errorTitle, 3);
        sViewsWithIds.put(R.id.errorDescription, 4);
        sViewsWithIds.put(R.id.errorLink, 5);
        sViewsWithIds.put(R.id.retentionTitle, 6);
        sViewsWithIds.put(R.id.retention, 7);
        sViewsWithIds.put(R.id.retentionInfo, 8);
        sViewsWithIds.put(R.id.voiceSizeTitle, 9);
        sViewsWithIds.put(R.id.voiceSize, 10);
        sViewsWithIds.put(R.id.imageSizeTitle, 11);
        sViewsWithIds.put(R.id.imageSize, 12);
        sViewsWithIds.put(R.id.clear, 13);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySettingsHistoryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Asks for 14 slots: one for the root plus the 13 ids registered in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsHistoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Declares zero local observable fields. Each cast picks a slot by id to match the
        // parent's alphabetical parameter order; for example, clear comes from slot 13 and scroll
        // from slot 1.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[13]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (com.seldezo.ui.SpinnerEx) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (com.seldezo.ui.SpinnerEx) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (com.seldezo.ui.ScrollViewEx) bindings[1]
            , (com.seldezo.ui.SpinnerEx) bindings[10]
            , (android.widget.TextView) bindings[9]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag; setRootTag then records this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last, so the first rebind is requested only after every view field is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the bit with value 2, replacing the all-ones start value. Any nonzero
                // value makes hasPendingBindings report true until executeBindings runs.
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
        // Only variable id 2 is routed to setModel. A non-null value of another type fails the
        // cast with ClassCastException, and any other id returns false and changes nothing.
        if (2 == variableId) {
            setModel((com.seldezo.ui.settings.history.SettingsHistoryModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable com.seldezo.ui.settings.history.SettingsHistoryModel Model) {
        // Stores the model without touching the dirty bits or requesting a rebind, since
        // executeBindings reads no model value.
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to 0 ends the pending state; nothing else is bound.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
