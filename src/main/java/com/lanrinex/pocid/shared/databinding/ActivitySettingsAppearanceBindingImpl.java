/*
 * Connects the appearance settings layout to its model holder. The constructor has mapBindings
 * collect the layout's views into a ten-slot array, passes nine of them to the superclass and
 * keeps the root LinearLayout itself. Pending work is tracked in one dirty-flag word guarded by
 * this object's lock: invalidateAll sets it, and executeBindings clears it without writing to any
 * view.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrinex.pocid.R;

public class ActivitySettingsAppearanceBindingImpl extends ActivitySettingsAppearanceBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is reserved for the root, so the ids take slots 1 to 9. The size 10 given to
        // mapBindings must stay above the highest slot, or storing a view would overflow the
        // array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appearance_scroll, 1);
        sViewsWithIds.put(R.id.languageTitle, 2);
        sViewsWithIds.put(R.id.languageSpinner, 3);
        sViewsWithIds.put(R.id.themeTitle, 4);
        sViewsWithIds.put(R.id.themeSpinner, 5);
        sViewsWithIds.put(R.id.fontBoostTitle, 6);
        sViewsWithIds.put(R.id.fontBoostGainLabel, 7);
        sViewsWithIds.put(R.id.fontBoostSeekBar, 8);
        sViewsWithIds.put(R.id.fixedOrientationSwitch, 9);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySettingsAppearanceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsAppearanceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the order of the superclass parameters, not in slot order. For
        // example, R.id.themeSpinner maps to slot 5, so bindings[5] is cast to SpinnerEx and
        // passed eighth. A view of another type in a slot throws ClassCastException.
        super(bindingComponent, root, 0
            , (com.seldezo.ui.ScrollViewEx) bindings[1]
            , (com.seldezo.ui.SwitchEx) bindings[9]
            , (android.widget.TextView) bindings[7]
            , (android.widget.SeekBar) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (com.seldezo.ui.SpinnerEx) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (com.seldezo.ui.SpinnerEx) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Only variable id 2 is accepted, and its value is cast to AppearanceViewModel. Null
        // passes the cast and clears the model. Any other id returns false and changes nothing.
        if (2 == variableId) {
            setModel((com.seldezo.ui.settings.appearance.AppearanceViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable com.seldezo.ui.settings.appearance.AppearanceViewModel Model) {
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every pending bit under the lock that invalidateAll also takes. After this,
            // hasPendingBindings returns false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
