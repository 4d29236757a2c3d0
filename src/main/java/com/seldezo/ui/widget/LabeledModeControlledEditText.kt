/*
 * Shows a text value as a plain label in display mode and as an editable field in edit mode. The
 * field is built in code from the row's attributes and added to the inflated container. Focus in
 * edit mode opens the soft keyboard, and leaving edit mode closes it. getValue returns the live
 * field text while editing and the last displayed text otherwise. An optional prefix label can be
 * shown or hidden.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.widget.LabeledModeControlledView.Mode

public class LabeledModeControlledEditText : LabeledModeControlledView<CharSequence?, EditText> {

    /**
     * Assigned in init, which both constructors call; reading it before then would throw.
     */
    private lateinit var editText: EditText

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.labeled_mode_controlled_edittext, this)
        // The row's AttributeSet is passed on, so attributes written on the row in XML also apply
        // to the field, styled by editTextStyle.
        editText = AppCompatEditText(
            context, attrs,
            R.attr.editTextStyle
        )
        editText.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            if (hasFocus && mode == Mode.EDIT) {
                KeyboardUtils.showKeyboard(v)
            }
        }
        // Without an id the framework does not save or restore the EditText's text. Each row's
        // editor takes its own id, so rows on one screen don't restore each other's text; a
        // recreated screen sets each row's value again.
        editText.id = View.generateViewId()
        // Zero width with weight 1 lets the field take the container's remaining width.
        val params = LayoutParams(0, LayoutParams.WRAP_CONTENT)
        params.weight = 1.0f
        findViewById<LinearLayout>(ViewIds.editableContainer).addView(
            editText,
            params
        )
    }

    override fun getDisplayText(): TextView {
        return findViewById(ViewIds.text)
    }

    override fun getValueView(): View {
        return findViewById(ViewIds.editableContainer)
    }

    override fun getLabel(): TextView {
        return findViewById(ViewIds.label)
    }

    override fun applyMode(mode: Mode) {
        super.applyMode(mode)
        if (mode != Mode.EDIT) {
            KeyboardUtils.hideKeyboard(this)
        }
    }

    public override fun updateVisibility(value: CharSequence?) {
        super.updateVisibility(value)
        if (isEmpty(value) && mode == Mode.DISPLAY) {
            visibility = View.GONE
        }
    }

    override fun getEditor(): EditText {
        return editText
    }

    public override fun setEditableValue(value: CharSequence?) {
        getEditor().setText(value)
    }

    /**
     * In edit mode this is the field's Editable, which changes as the user types. In display mode
     * it is the text that format produced at the last setValue.
     */
    public fun getValue(): CharSequence? = when (mode) {
        Mode.EDIT -> {
            editText.text
        }
        Mode.DISPLAY -> {
            (findViewById<TextView>(ViewIds.text)).text
        }
    }

    public fun setOptionalPrefixText(value: CharSequence?) {
        (findViewById<TextView>(ViewIds.optionalPrefix)).text = value

        // A null value hides the prefix, while an empty string still shows it.
        if (value != null) {
            findViewById<TextView>(ViewIds.optionalPrefix).visibility =
                View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.optionalPrefix).visibility =
                View.GONE
        }
    }
}
