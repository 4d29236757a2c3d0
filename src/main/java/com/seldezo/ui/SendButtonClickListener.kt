/*
 * Turns the text field's send action into a click on the owner's send button, if there is one.
 */
package com.seldezo.ui

internal class SendButtonClickListener(private val owner: DetailsHistoryController) : TextingEditText.SendListener {
    override fun onSend(editText: TextingEditText) {
        DetailsHistoryController.getSendButton(owner)?.performClick()
    }
}
