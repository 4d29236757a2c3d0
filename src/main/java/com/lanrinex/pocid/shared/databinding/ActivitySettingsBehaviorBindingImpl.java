/*
 * Wires the behavior settings layout to its abstract binding. mapBindings gathers views into a
 * twenty-three-slot array: slots 0 and 1 hold two LinearLayouts kept privately, and slots 2 to 22
 * are passed to the superclass. After the tags are cleared, invalidateAll marks a rebind as
 * pending. executeBindings later clears the flag under the same lock without writing to any view.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrinex.pocid.R;

public class ActivitySettingsBehaviorBindingImpl extends ActivitySettingsBehaviorBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Ids begin at slot 2 because slots 0 and 1 are the two LinearLayouts this class keeps.
        // The highest slot, 22, fits only because mapBindings gets a size of 23.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.pushNotificationsGroup, 2);
        sViewsWithIds.put(R.id.workingInBackgroundGroup, 3);
        sViewsWithIds.put(R.id.autoStartSwitch, 4);
        sViewsWithIds.put(R.id.activateContactTitle, 5);
        sViewsWithIds.put(R.id.activateContactSpinner, 6);
        sViewsWithIds.put(R.id.showOnIncomingGroup, 7);
        sViewsWithIds.put(R.id.showOnIncomingSwitch, 8);
        sViewsWithIds.put(R.id.wakeOnIncomingSwitch, 9);
        sViewsWithIds.put(R.id.autoBusyOnSilentSwitch, 10);
        sViewsWithIds.put(R.id.autoAvailableOnSendSwitch, 11);
        sViewsWithIds.put(R.id.saveCameraPhotosSwitch, 12);
        sViewsWithIds.put(R.id.useSystemCameraSwitch, 13);
        sViewsWithIds.put(R.id.pushNotificationsSwitch, 14);
        sViewsWithIds.put(R.id.startOnIncomingAudioSwitch, 15);
        sViewsWithIds.put(R.id.batteryOptimizationsGroup, 16);
        sViewsWithIds.put(R.id.batteryOptimizationsWarning, 17);
        sViewsWithIds.put(R.id.batteryOptimizationsButton, 18);
        sViewsWithIds.put(R.id.drawOverlaysGroup, 19);
        sViewsWithIds.put(R.id.drawOverlaysWarning, 20);
        sViewsWithIds.put(R.id.drawOverlaysButton, 21);
        sViewsWithIds.put(R.id.alwaysOn, 22);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public ActivitySettingsBehaviorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsBehaviorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order. For example,
        // R.id.alwaysOn maps to slot 22, so bindings[22] is cast to SwitchEx and passed third,
        // into alwaysOn. Slots 2 and 3 are cast only to View, matching those two fields.
        super(bindingComponent, root, 0
            , (com.seldezo.ui.SpinnerEx) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (com.seldezo.ui.SwitchEx) bindings[22]
            , (com.seldezo.ui.SwitchEx) bindings[11]
            , (com.seldezo.ui.SwitchEx) bindings[10]
            , (com.seldezo.ui.SwitchEx) bindings[4]
            , (android.widget.Button) bindings[18]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.Button) bindings[21]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.view.View) bindings[2]
            , (com.seldezo.ui.SwitchEx) bindings[14]
            , (com.seldezo.ui.SwitchEx) bindings[12]
            , (android.widget.LinearLayout) bindings[7]
            , (com.seldezo.ui.SwitchEx) bindings[8]
            , (com.seldezo.ui.SwitchEx) bindings[15]
            , (com.seldezo.ui.SwitchEx) bindings[13]
            , (com.seldezo.ui.SwitchEx) bindings[9]
            , (android.view.View) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Slot 1 has no entry in the id table, yet it is read and cast like the root. Its tag is
        // then cleared in the same way.
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Comes last so every view field is assigned before a rebind is requested. It replaces the
        // all-ones initial flags with 0x2.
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
            // Any nonzero bit counts as pending, so this stays true from construction until
            // executeBindings runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 2 is handled, and it is cast to BehaviorViewModel. Null passes the cast and
        // clears the model. Any other id returns false.
        if (2 == variableId) {
            setModel((com.seldezo.ui.settings.behavior.BehaviorViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable com.seldezo.ui.settings.behavior.BehaviorViewModel Model) {
        // Stores the model without touching mDirtyFlags, so a new model alone does not make
        // hasPendingBindings true.
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change, because the superclass was given zero observable fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets all pending bits. No view is updated from the model, so running bindings only
            // clears the pending state.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
