/*
 * Single shared HistoryButtonType instance with no members of its own.
 */
package com.seldezo.ui.contacts

object EmptyContactItem : HistoryButtonType()
