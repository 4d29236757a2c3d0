/*
 * Concrete binding for the activity_transform layout. The public constructor walks the inflated
 * tree once and collects 21 views into an array by index. The private constructor then casts each
 * slot to the field type that ActivityTransformBinding expects. A single long of dirty flags,
 * guarded by synchronized blocks on this, tracks whether a rebind is pending: invalidateAll sets
 * it, hasPendingBindings reads it, and executeBindings clears it without touching any view.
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

public class ActivityTransformBindingImpl extends ActivityTransformBinding {

    /**
     * There are no included layouts, so null is passed to mapBindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 0 and 1 are absent, so
        // mapBindings locates the root LinearLayout and the flipper through their view tags
        // instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.page1Subtitle, 2);
        sViewsWithIds.put(R.id.page1NameTitle, 3);
        sViewsWithIds.put(R.id.page1Name, 4);
        sViewsWithIds.put(R.id.page1EmailTitle, 5);
        sViewsWithIds.put(R.id.page1Email, 6);
        sViewsWithIds.put(R.id.page1CompanyTitle, 7);
        sViewsWithIds.put(R.id.page1Company, 8);
        sViewsWithIds.put(R.id.page1NetworkTitle, 9);
        sViewsWithIds.put(R.id.page1Network, 10);
        sViewsWithIds.put(R.id.page1NetworkDomain, 11);
        sViewsWithIds.put(R.id.page1Button, 12);
        sViewsWithIds.put(R.id.page2Users, 13);
        sViewsWithIds.put(R.id.page2EmptyText, 14);
        sViewsWithIds.put(R.id.page2Button, 15);
        sViewsWithIds.put(R.id.page3Logo, 16);
        sViewsWithIds.put(R.id.page3Subtitle, 17);
        sViewsWithIds.put(R.id.page3Info, 18);
        sViewsWithIds.put(R.id.page3ButtonSignIn, 19);
        sViewsWithIds.put(R.id.page3ButtonClose, 20);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public ActivityTransformBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 21 is the array size, slots 0 through 20. For example, R.id.page1Button maps to 12, so
        // that button lands in bindings[12] and is passed on as page1Button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    private ActivityTransformBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable fields are tracked, which matches
        // onFieldChange returning false.
        super(bindingComponent, root, 0
            , (com.seldezo.ui.ViewFlipper) bindings[1]
            , (com.seldezo.ui.ConstrainedButton) bindings[12]
            , (android.widget.EditText) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.EditText) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.EditText) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.EditText) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (com.seldezo.ui.ConstrainedButton) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (com.seldezo.ui.ListViewEx) bindings[13]
            , (com.seldezo.ui.ConstrainedButton) bindings[20]
            , (com.seldezo.ui.ConstrainedButton) bindings[19]
            , (android.widget.TextView) bindings[18]
            , (com.seldezo.ui.ImageViewEx) bindings[16]
            , (android.widget.TextView) bindings[17]
            );
        // The flipper and root were found through their tags, and clearing them leaves both views
        // untagged once mapping is done.
        this.flipper.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root with this binding so a later bind on the same view can find it.
        setRootTag(root);
        // Runs only after every field is assigned, so a rebind never sees unset views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones initial value with 0x2. Because that is nonzero,
                // hasPendingBindings reports true until executeBindings runs.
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
        // Id 2 is the only variable id accepted. setVariable(2, model) forwards to setModel and
        // returns true, while any other id changes nothing and returns false. A value of another
        // type makes the cast throw ClassCastException.
        if (2 == variableId) {
            setModel((com.seldezo.ui.addons.transform.TransformFlowViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable com.seldezo.ui.addons.transform.TransformFlowViewModel Model) {
        // Only stores the reference; no dirty flag is set and requestRebind is not called here.
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole of the rebind, and no view property is written.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
