/*
 * Receiver that shows a nullable text value.
 */
package app.ui

interface TextDisplay {
    fun show(display: String?)
}
