/*
 * Sealed root of the kinds of action button a history row can carry.
 */
package com.seldezo.ui.contacts

sealed class HistoryButtonType
