/*
 * Shows a yes/no value as localized text in display mode and as a checkbox in edit mode. The value
 * is held in two places. The checked field is refreshed by updateVisibility during setValue, and
 * the checkbox is set by setEditableValue. getValue reads the field outside edit mode and the
 * checkbox in edit mode. An optional info icon is shown only when an icon name is given.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.App
import com.seldezo.ui.widget.LabeledModeControlledView.Mode

public class LabeledModeControlledCompoundButton : LabeledModeControlledView<Boolean?, CompoundButton> {

    /**
     * Last value passed to setValue, with null stored as false. getValue returns it outside edit
     * mode.
     */
    private var checked = false

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.labeled_mode_controlled_compound_button, this)
        // Reads android:checked from the row's XML so a layout can preset the checkbox. Without
        // attrs, the checkbox keeps its layout default.
        attrs?.let {
            val checked =
                it.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false)

            (findViewById<AppCompatCheckBox>(
                ViewIds.checkbox
            )).isChecked = checked
        }
    }

    override fun getDisplayText(): TextView {
        return findViewById(ViewIds.displayText)
    }

    override fun getValueView(): View {
        return findViewById(ViewIds.checkboxContainer)
    }

    override fun getLabel(): TextView {
        return findViewById(ViewIds.label)
    }

    /**
     * Both false and null map to the no text, and a missing string becomes "". Because the base
     * updateVisibility checks for null first, null still hides the row in display mode, while
     * false keeps it visible.
     */
    override fun format(value: Boolean?): CharSequence {
        val txtManager =
            App.getTextManager()

        return if (value == true) {
            txtManager.getString("button_yes") ?: ""
        } else {
            txtManager.getString("button_no") ?: ""
        }
    }

    /**
     * Runs the base switch first, then hides the separate label in edit mode and shows it in
     * display mode.
     */
    override fun applyMode(mode: Mode) {
        super.applyMode(mode)
        when (mode) {
            Mode.EDIT -> findViewById<TextView>(ViewIds.label).visibility = GONE
            Mode.DISPLAY -> findViewById<TextView>(ViewIds.label).visibility = VISIBLE
        }
    }

    public override fun updateVisibility(value: Boolean?) {
        super.updateVisibility(value)

        if (value == null) {
            checked = false
        } else {
            checked = value
        }
    }

    override fun getEditor(): CompoundButton {
        return findViewById(ViewIds.checkbox)
    }

    /**
     * A null value leaves the checkbox as it was.
     */
    public override fun setEditableValue(value: Boolean?) {
        value?.let {
            (findViewById<AppCompatCheckBox>(ViewIds.checkbox)).isChecked = it
        }
    }

    public fun getValue() = if (mode != Mode.EDIT) {
        this.checked
    } else {
        (findViewById<AppCompatCheckBox>(ViewIds.checkbox)).isChecked
    }

    /**
     * The icon is set before the visibility check, so a null name is also passed to IconHelper and
     * the button is then hidden.
     */
    public fun setInfoButtonImage(name: String?, type: IconStyle) {
        IconHelper.setIcon(findViewById(ViewIds.infoButton), name, type)

        if (name != null) {
            findViewById<ImageView>(ViewIds.infoButton).visibility =
                VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.infoButton).visibility =
                GONE
        }
    }


    public fun setInfoButtonClickListener(listener: OnClickListener?) {
        findViewById<ImageView>(ViewIds.infoButton).setOnClickListener(listener)
    }
}
