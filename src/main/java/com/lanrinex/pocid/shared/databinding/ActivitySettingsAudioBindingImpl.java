/*
 * Wires the audio settings layout to its abstract binding. mapBindings gathers the root and twelve
 * identified views into a thirteen-slot array, and the constructor hands the twelve views to the
 * superclass. The constructor then requests a first rebind through invalidateAll. A dirty-flag
 * word under this object's lock records whether a rebind is pending. executeBindings clears that
 * word without reading the model, so nothing from the model reaches the views.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrinex.pocid.R;

public class ActivitySettingsAudioBindingImpl extends ActivitySettingsAudioBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is kept for the root LinearLayout, so the ids fill slots 1 to 12. The size 13
        // given to mapBindings must exceed 12, or the last view would not fit.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.playbackTitle, 1);
        sViewsWithIds.put(R.id.playbackGainLabel, 2);
        sViewsWithIds.put(R.id.playbackAgcSwitch, 3);
        sViewsWithIds.put(R.id.playbackGainSeekBar, 4);
        sViewsWithIds.put(R.id.recordingTitle, 5);
        sViewsWithIds.put(R.id.recordingGainLabel, 6);
        sViewsWithIds.put(R.id.recordingAgcSwitch, 7);
        sViewsWithIds.put(R.id.recordingGainSeekBar, 8);
        sViewsWithIds.put(R.id.noiseSuppressionSwitch, 9);
        sViewsWithIds.put(R.id.smartBluetoothSwitch, 10);
        sViewsWithIds.put(R.id.legacyBluetoothTitle, 11);
        sViewsWithIds.put(R.id.legacyBluetoothSpinner, 12);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySettingsAudioBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsAudioBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, which is alphabetical by field name,
        // not slot order. For example, R.id.legacyBluetoothSpinner maps to slot 12, so
        // bindings[12] becomes the first argument and lands in legacyBluetoothSpinner.
        super(bindingComponent, root, 0
            , (com.seldezo.ui.SpinnerEx) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (com.seldezo.ui.SwitchEx) bindings[9]
            , (com.seldezo.ui.SwitchEx) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.SeekBar) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (com.seldezo.ui.SwitchEx) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.SeekBar) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (com.seldezo.ui.SwitchEx) bindings[10]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs after the views are assigned. By then the field initializer has set every bit of
        // mDirtyFlags, and invalidateAll narrows it to 0x2.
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
        // Any id other than 2 returns false so callers can tell the variable was not taken. A
        // value of another type throws ClassCastException.
        if (2 == variableId) {
            setModel((com.seldezo.ui.settings.audio.AudioSettingsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(@Nullable com.seldezo.ui.settings.audio.AudioSettingsViewModel Model) {
        // Only stores the model. No dirty bit is set and no rebind is requested, so
        // hasPendingBindings is unaffected.
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, since the superclass received a count of 0, so no
        // field change ever asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
