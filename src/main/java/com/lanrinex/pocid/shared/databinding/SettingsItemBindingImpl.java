/*
 * Fills a settings row from a SettingsItem: it sets the title and description text, copies the
 * title into the icon's content description, and makes a tap anywhere on the row launch the item.
 * No LiveData is watched, so only setItem (bit 0x1) and full invalidation (bit 0x2) cause
 * executeBindings to run. Each pass rewrites all three views from the current item. With a null
 * item both texts are set to null and taps do nothing.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.shared.click.ClickListener;
import com.seldezo.ui.settings.root.SettingsItem;

public class SettingsItemBindingImpl extends SettingsItemBinding implements ClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // There are no id-only views, since all four views are reached through layout tags.
        sViewsWithIds = null;
    }

    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // View Listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback11;
    // Bit 0x1 marks the item, 0x2 the one-time bindings
    private long mDirtyFlags = -1L;

    public SettingsItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills 4 slots: 0 is the root LinearLayout, 1 the title, 2 the description
        // and 3 the icon.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private SettingsItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable fields are watched, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[2]
                , (android.widget.ImageView) bindings[3]
                , (android.widget.TextView) bindings[1]
        );
        this.description.setTag(null);
        this.icon.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback11 = new ClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 alone is enough, because both 0x3 masks in executeBindings include it.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
        // Variable id 1 is the only id accepted. Any other id returns false.
        if (1 == variableId) {
            setItem((SettingsItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable SettingsItem Item) {
        this.mItem = Item;
        synchronized (this) {
            // One bit covers the whole item, so any new item, null included, rewrites all three
            // views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemTitle = null;
        com.seldezo.ui.settings.root.SettingsItem item = mItem;
        java.lang.String itemDescription = null;

        // Title and description are read together. With a null item both stay null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (item != null) {
                    // read item.title
                    itemTitle = item.getTitle();
                    // read item.description
                    itemDescription = item.getDescription();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, itemDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, itemTitle);
            // The icon's content description mirrors the title. The build SDK level check gates
            // the call.
            if (getBuildSdkInt() >= 4) {
                this.icon.setContentDescription(itemTitle);
            }
        }
        // The row listener is attached only on full invalidation. It reads mItem at tap time, so a
        // new item needs no new listener.
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView0.setOnClickListener(mCallback11);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is not checked because this binding creates a single listener, with id 1.
        com.seldezo.ui.settings.root.SettingsItem item = mItem;
        // item != null
        boolean itemJavaLangObjectNull = false;



        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {


            // The item receives the Context of this binding's root view.
            item.launch(getRoot().getContext());
        }
    }
}
