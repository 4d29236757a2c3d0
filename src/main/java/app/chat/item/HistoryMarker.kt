/*
 * Empty interface: it declares no members for implementers.
 */
package app.chat.item

interface HistoryMarker
