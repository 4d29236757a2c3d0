/*
 * Meets the NotificationHandler contract without showing, clearing or tracking anything. Calls
 * from onStart through onPause have no effect, and the count stays fixed however many items are
 * passed in.
 */
package com.seldezo.client.core

import com.seldezo.ui.notifications.NotificationItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * No-op handler: every method does nothing and count is always 0. The count stream gets 0
 * once at creation.
 */
class NullNotifications : NotificationHandler {
    override val count: Int get() = 0
    /**
     * A BehaviorSubject replays its latest item, so every subscriber, early or late, receives this
     * 0 at once. Nothing calls onNext again, so no further counts arrive.
     */
    private val counts: Observable<Int> = BehaviorSubject.createDefault(0)
    override fun countChanges(): Observable<Int> = counts
    override fun onStart() { }
    override fun onStop() { }
    override fun onResume() { }
    override fun onPause() { }
    override fun reset() { }
    override fun showContactNotification(item: NotificationItem, text: String?) { }
    override fun showNotification(item: NotificationItem, contactName: String?, accountId: String?) { }
    override fun showAlert(item: NotificationItem, contactName: String?, accountId: String?) { }
    override fun clearNotifications(accountId: String?) { }
    override fun showChannelAlert(contactName: String?, isCritical: Boolean, accountId: String?) { }
}
