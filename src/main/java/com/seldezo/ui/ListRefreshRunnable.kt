/*
 * Runs a deferred history refresh only if the controller still shows the contact channel and the
 * history manager it was created for. Otherwise it exits, so a stale post cannot refresh another
 * conversation.
 */
package com.seldezo.ui

import app.history.HistoryManager
import app.history.LoadState
import app.roster.Contact
import kotlin.jvm.internal.Ref

internal class ListRefreshRunnable(
    val contact: Contact,
    val owner: DetailsHistoryController,
    val history: HistoryManager,
    val reason: DetailsHistoryController.RefreshReason,
    val lastState: Ref.ObjectRef<LoadState?>,
    val items: List<HistoryListItem>,
    val fve: Int,
    val csc: Ref.BooleanRef,
    val lfve: Ref.BooleanRef
) : Runnable {

    override fun run() {
        val channel = owner.contact
        if (!contact.matchesChannel(channel)) {
            return
        }
        if (history != owner.history.historyManager) {
            return
        }
        // The Ref holders are read now, at run time, so updates made after posting are used.
        owner.refreshHistory(
            reason,
            lastState.element,
            items,
            fve,
            csc.element, lfve.element
        )
    }
}
