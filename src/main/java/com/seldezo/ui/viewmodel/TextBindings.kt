package com.seldezo.ui.viewmodel

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.session.StringUtils
import com.lanrinex.pocid.R
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.Clickify

// Helper object to handle text binding
class TextBindings {

    /**
     * Helper object to manage CharSequence binding.
     */
    companion object TextBinder {

        /**
         * Creates text watcher observing CharSequence changes.
         */
        fun createWatcher(cb: (String) -> Unit): TextWatcher {
            // The returned watcher starts from an empty string and forwards only text that differs
            // from the last text it forwarded.
            return TextChangeWatcher(cb)
        }

        /**
         * Highlights a range in a CharSequence.
         */
        fun highlightRange(text: CharSequence, range: Pair<Int, Int>?): CharSequence {
            // range.first is the start index and range.second the length. The text comes back
            // unchanged when there is no range, the start lies outside the text, or the length is
            // below one.
            if ((range == null) || (range.first < 0) ||
                (range.first >= text.length) || (range.second < 1)) {
                return text
            }
            // The length is clamped to the end of the text: for text of length 10, range (7, 5)
            // bolds indices 7 to 9.
            val helper = Math.min(range.second, text.length - range.first)
            val spannable = SpannableStringBuilder(text)
            spannable.setSpan(TextAppearanceSpan(AppGlobals.getAppContext(), R.style.TextView_Bold),
                range.first, range.first + helper, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Returns the whole builder as a CharSequence with the bold span included.
            return spannable.subSequence(0, spannable.length)
        }

        /**
         * Binds a view to a CharSequence live data,
         * optionally synchronizes enabled and visibility states.
         * @param view Must be TextView or one of its descendants.
         */
        fun bindText(owner: LifecycleOwner, view: View,
                     title: LiveData<out CharSequence>,
                     enabledData: LiveData<Boolean>? = null,
                     visibleData: LiveData<Boolean>? = null,
                     transform: ((CharSequence) -> CharSequence)? = null) {

            // Update text on LiveData data change
            bindTextView(owner, view, title, enabledData, visibleData, transform) { str ->
                (view as? TextView)?.text = str
            }
        }

        /**
         * Binds a view to a label live data and makes the link text in it clickable
         */
        fun bindLink(owner: LifecycleOwner, view: View,
                         title: LiveData<out CharSequence>,
                         enabledData: LiveData<Boolean>? = null,
                         visibleData: LiveData<Boolean>? = null,
                         transform: ((CharSequence) -> CharSequence)? = null,
                         linkText: CharSequence? = null,
                         linkUrl: String) {
            // Each text change is handed to Clickify instead of being set directly, so the link
            // span is built again on every update. Without a link text the whole text is the link.
            bindTextView(owner, view, title, enabledData, visibleData,
                transform) { str ->
                (view as? TextView)?.run {
                    Clickify.setClickifiedTextWithUrl(this, str.toString(),
                        linkText?.toString(),
                        linkText?.toString(),
                        linkUrl)
                }
            }
        }

        /**
         * Binds a view to a CharSequence live data,
         * optionally synchronizes enabled and visibility states.
         * @param view Must be TextView or one of its descendants.
         */
        private fun bindTextView(owner: LifecycleOwner, view: View,
                                 data: LiveData<out CharSequence>,
                                 enabledData: LiveData<Boolean>?,
                                 visibleData: LiveData<Boolean>?,
                                 transform: ((CharSequence) -> CharSequence)?,
                                 notifyViewUpdated: (CharSequence) -> Unit) {

            // Check if a view is a TextView-compatible
            if (view !is TextView) {
                // A view that is not a TextView gets no observers at all, including the enabled
                // and visible ones.
                return
            }

            // Update text on LiveData data change
            data.observe(owner, TextUpdateObserver(transform, view, notifyViewUpdated))

            // Sync "enabled" state
            if (enabledData != null) {
                // Mode 0 of TextViewStateObserver drives isEnabled.
                enabledData.observe(owner, TextViewStateObserver(0, view))
            }

            // Sync "visible" state
            if (visibleData != null) {
                // Mode 1 uses GONE, so a hidden view takes no layout space.
                visibleData.observe(owner, TextViewStateObserver(1, view))
            }

        }

        // TextWatcher implementation
        private class TextChangeWatcher(private val callback: (String) -> Unit) : TextWatcher {
            private var previousText = ""
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Text equal to the last forwarded value is skipped, so the callback never runs
                // twice in a row for the same text.
                if (StringUtils.compareNullSafe(previousText, sequence) == 0) {
                    return
                }
                // A null sequence is forwarded as an empty string.
                val text = sequence?.toString() ?: ""
                previousText = text
                callback.invoke(text)
            }
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(edit: Editable?) {}
        }

        // Text update
        private class TextUpdateObserver(
            private val transform: ((CharSequence) -> CharSequence)?,
            private val view: TextView,
            private val update: (CharSequence) -> Unit) : Observer<CharSequence> {
            override fun onChanged(text: CharSequence) {
                val newText = transform?.invoke(text) ?: text
                // The view is updated only when the transformed text differs from what it shows,
                // so a re-emitted equal value leaves the view untouched.
                if (StringUtils.compareNullSafe(view.text, newText) != 0) {
                    update.invoke(newText)
                }
            }
        }

        // Enabled and visibility state update implementation
        private class TextViewStateObserver(
            private val mode: Int, private val target: View) : Observer<Boolean> {
            override fun onChanged(state: Boolean) {
                // Mode 0 sets enabled and mode 1 sets visibility. Any other mode throws.
                when(mode) {
                    0 -> target.isEnabled = state
                    1 -> target.visibility = if (state) View.VISIBLE else View.GONE
                    else -> throw NullPointerException()
                }
            }
        }
    }
}
