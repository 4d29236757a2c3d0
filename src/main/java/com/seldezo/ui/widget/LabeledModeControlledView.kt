/*
 * Base for labeled form rows that switch between read-only text and an editor. Subclasses supply
 * the label, display text, value view and editor, and decide how a value is formatted and pushed
 * into the editor. setValue writes the formatted text, hands the value to the editor, then
 * recomputes the row's visibility. The mode setter reapplies view visibility through applyMode.
 * Only the mode survives saving and restoring instance state, so values must be set again.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * NOTICE: T refers to the field type and V refers to the field view type (e.g. Spinner, Button, etc).
 */
public abstract class LabeledModeControlledView<T, V : View> : LinearLayout, ValueFormatter<T> {

    public enum class Mode {
        EDIT,
        DISPLAY
    }

    /**
     * Edit mode for the corresponding field; setting it shows or hides
     * the field's views accordingly
     */
    var mode = Mode.DISPLAY
        set(value) {
            // The backing field is set before applyMode, so subclass code that reads mode during
            // applyMode sees the new value.
            field = value
            applyMode(value)
            if (value == Mode.EDIT) {
                visibility = View.VISIBLE
            }
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public abstract fun getDisplayText(): TextView

    protected abstract fun getValueView(): View

    public abstract fun getEditor(): V

    public abstract fun getLabel(): TextView

    /**
     * A value is empty when its formatted text is null or has length 0, so the result depends on
     * each subclass's format.
     */
    override fun isEmpty(value: T): Boolean {
        val text = format(value)
        return text == null || text.isEmpty()
    }

    /**
     * Null stays null, text is returned unchanged, and anything else uses toString. For example,
     * Int 5 becomes "5".
     */
    override fun format(value: T?): CharSequence? {
        return when (value) {
            null -> null
            is CharSequence -> value
            else -> value.toString()
        }
    }

    /**
     * DISPLAY only hides the value view and leaves the editor's own visibility as it is. Switching
     * to EDIT always shows the row; otherwise the row's own visibility is refreshed only by
     * setValue.
     */
    protected open fun applyMode(mode: Mode) {
        when (mode) {
            Mode.EDIT -> {
                getEditor().visibility = View.VISIBLE
                getValueView().visibility = View.VISIBLE
                getDisplayText().visibility = View.GONE
            }
            Mode.DISPLAY -> {
                getDisplayText().visibility = View.VISIBLE
                getValueView().visibility = View.GONE
            }
        }
    }

    /**
     * In DISPLAY, a null or empty value hides the whole row. Every other case shows it, so in EDIT
     * the row is visible even when empty.
     */
    protected open fun updateVisibility(value: T?) {
        if (mode == Mode.DISPLAY && (value == null || isEmpty(value))) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }
    }

    fun setLabelText(text: CharSequence?) {
        getLabel().text = text
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        // Restoring assigns mode through its setter, so applyMode runs and the views match the
        // saved mode.
        super.onRestoreInstanceState(state.superState)
        mode = state.mode
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        val savedState = SavedState(superState)
        savedState.mode = this.mode
        return savedState
    }

    /**
     * Runs in this order: display text, then editor, then visibility. The visibility step uses the
     * mode current at call time.
     */
    fun setValue(value: T) {
        getDisplayText().text = format(value)
        setEditableValue(value)
        updateVisibility(value)
    }

    protected abstract fun setEditableValue(value: T?)

    /**
     * Writes the mode after the parent's state, and the Parcel constructor reads it back in the
     * same order.
     */
    class SavedState : BaseSavedState {
        var mode = Mode.DISPLAY

        constructor(superState: Parcelable?) : super(superState)
        constructor(parcel: Parcel) : super(parcel) {
            mode = parcel.readSerializable() as Mode
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeSerializable(mode)
        }

        companion object {
            /**
             * Exposed as a static field so the Parcelable framework can find the creator.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel) = SavedState(parcel)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
