/*
 * Shows a list of strings as one comma-joined line in display mode and as a button in edit mode.
 * Each constructor inflates the layout, and setValue in the base class calls format,
 * setEditableValue and updateVisibility in turn. An optional ProfileValueFormatter from setCheckCb
 * rewrites each entry and supplies the text shown when nothing is set.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.platform.StringUtils
import com.seldezo.ui.pickers.ProfileValueFormatter
import com.seldezo.ui.widget.LabeledModeControlledView.Mode

public class LabeledModeControlledButton : LabeledModeControlledView<Array<String>, Button> {

    private var checkCallback: ProfileValueFormatter? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.labeled_mode_controlled_button, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.labeled_mode_controlled_button, this)
    }

    override fun getDisplayText(): TextView {
        return findViewById(ViewIds.displayText)
    }

    override fun getValueView(): View {
        return findViewById(ViewIds.button)
    }

    override fun getLabel(): TextView {
        return findViewById(ViewIds.label)
    }

    override fun isEmpty(value: Array<String>): Boolean = value.isEmpty()

    /**
     * Each entry goes through the formatter when one is set. Blank results are counted and
     * skipped, and the rest are joined with ", ". Example: ["a", "", "b"] gives "a, b". Both ["",
     * ""] and an empty array count every entry as blank, so they return notSetText, which is null
     * when no formatter is set.
     */
    override fun format(value: Array<String>?): CharSequence? = value?.let {
        val sb = StringBuilder()

        var counter = 0
        value.forEach {
            val callback = checkCallback
            val textToAppend = if (callback != null) callback.formatValue(it) else it
            if (!StringUtils.isEmpty(textToAppend)) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(textToAppend)
                return@forEach
            }
            counter++
        }

        if (counter == value.size) {
            return checkCallback?.notSetText
        }

        return@let sb.toString()
    } ?: checkCallback?.notSetText

    override fun getEditor(): Button {
        return findViewById(ViewIds.button)
    }

    public override fun updateVisibility(value: Array<String>?) {
        super.updateVisibility(value)
    }

    /**
     * Replaces the base behaviour without calling it, so only the button's visibility changes.
     */
    override fun applyMode(mode: Mode) {
        when (mode) {
            Mode.EDIT -> getEditor().visibility = View.VISIBLE
            Mode.DISPLAY -> getEditor().visibility = View.GONE
        }
    }

    /**
     * Left empty, so setValue only updates the display text and the row's visibility here.
     */
    public override fun setEditableValue(value: Array<String>?) {
    }

    public fun setCheckCb(checkCb: ProfileValueFormatter?) {
        this.checkCallback = checkCb
    }

    /**
     * Row click listeners go to the button, so they fire only when the button itself is tapped.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        getEditor().setOnClickListener(l)
    }
}
