/*
 * Keeps the message composer sized to its text and the history list steady as the composer grows
 * or shrinks. beforeTextChanged records the container height. onTextChanged then adjusts maxLines
 * and, when the line count changes, waits for the next layout to scroll the list by the height
 * difference.
 */
package com.seldezo.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class ComposerTextWatcher(val owner: DetailsHistoryController): TextWatcher {
    private var previousHeight = 0
    private var lastLineCount = 1

    override fun afterTextChanged(s: Editable) {
        owner.updateComposerHeight()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        previousHeight = owner.composerContainer?.height ?: 0
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Only one line while empty, otherwise as many lines as the text currently has.
        val lineCount = owner.textingEditText?.lineCount ?: 0
        owner.textingEditText?.maxLines = if (s.length > 0) lineCount else 1

        // Fix the scroll position after a resize
        if (lineCount <= 0 || lastLineCount == lineCount) return
        lastLineCount = lineCount
        owner.composerContainer?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself, so it acts on just one layout pass.
                owner.composerContainer?.removeOnLayoutChangeListener(this)
                owner.listView?.post {
                    val height = owner.composerContainer?.height ?: return@post
                    val newHeight = height
                    owner.listView?.scrollBy(0, newHeight - previousHeight)
                }
            }
        })
    }
}
