/*
 * Callback pair reporting whether a confirmation was accepted or cancelled.
 */
package app.text2

interface ConfirmCallbacks {
    fun onConfirm()
    fun onCancel()
}
