/*
 * Shows an integer choice in display mode as its title, or as title plus description, and as a
 * spinner in edit mode. A ChoiceList set through setSpinnerCb maps values to positions, supplies
 * titles and descriptions, and fills the spinner's adapter. Until a list is set, format returns
 * null and setEditableValue does nothing, so setSpinnerCb must come before setValue for the row to
 * show anything.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.platform.StringUtils
import com.seldezo.ui.ListViews
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.TwoLineArrayAdapter
import com.seldezo.ui.pickers.ChoiceList

public class LabeledModeControlledIntSpinner : LabeledModeControlledView<Int?, Spinner> {

    private var spinnerCallback: ChoiceList? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.labeled_mode_controlled_int_spinner, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.labeled_mode_controlled_int_spinner, this)
    }

    override fun getDisplayText(): TextView {
        return findViewById(ViewIds.displayText)
    }

    override fun getValueView(): View {
        return findViewById(ViewIds.adapterView)
    }

    override fun getLabel(): TextView {
        return findViewById(ViewIds.label)
    }

    override fun getEditor(): Spinner {
        return findViewById(ViewIds.adapterView)
    }

    /**
     * Selects the position the list gives for the value. A null value or a missing list leaves the
     * selection unchanged.
     */
    override fun setEditableValue(value: Int?) {
        value?.let { i ->
            spinnerCallback?.let {
                (findViewById<SpinnerEx>(ViewIds.adapterView)).setSelection(
                    it.positionForValue(i)
                )
            }
        }
    }

    /**
     * Looks up the value's position and returns the title alone when the description is empty.
     * Otherwise it returns a combined title and subtitle from ListViews. A null value or a missing
     * list gives null, which hides the row in display mode.
     */
    override fun format(value: Int?): CharSequence? {
        spinnerCallback?.let {
            value?.let { v ->
                val pos = it.positionForValue(v)
                val text = it.getTitle(pos)
                val description = it.getDescription(pos)
                return if (StringUtils.isEmpty(description)) {
                    text
                } else {
                    ListViews.buildTitleSubtitle(null, text, description)
                }
            }
        }
        return null
    }

    public fun setSpinnerCb(value: ChoiceList?) {
        val oldCallback = this.spinnerCallback
        this.spinnerCallback = value
        // Clearing the list also removes the adapter, so the spinner shows no items.
        if (value == null) {
            (findViewById<SpinnerEx>(ViewIds.adapterView)).adapter = null
            return
        }

        val oldAdapter =
            (findViewById<SpinnerEx>(ViewIds.adapterView)).adapter

        // An existing TwoLineArrayAdapter built for the same list is only asked to refresh. Its
        // items are not rebuilt from the list; a different list gets a new adapter.
        if (oldAdapter is TwoLineArrayAdapter && oldCallback === value) {
            oldAdapter.notifyDataSetChanged()
        } else {

            // Adds one title/description pair for each position from 0 to count minus 1. Example:
            // a list of 3 adds positions 0, 1 and 2, and a count of 0 leaves the adapter empty.
            val adapter =
                TwoLineArrayAdapter(context, R.layout.spinner_view_item)
            var i = 0
            val count = value.getCount()
            if (i < count) {
                do {
                    adapter.addPair(value.getTitle(i)?.toString(), value.getDescription(i)?.toString())
                    i += 1
                } while (i < count)
            }
            adapter.setDropDownViewResource(R.layout.spinner_drop_item)
            adapter.setTwoLine(true)
            (findViewById<SpinnerEx>(ViewIds.adapterView)).adapter = adapter
        }
    }
}
