/*
 * Creates plugin notifications and tracks the ones currently shown, which add themselves on
 * showing and remove themselves on hiding or dismissal. Each add or remove pushes the recomputed
 * count into a BehaviorSubject seeded with 0, so a new subscriber gets the latest count at once.
 * playSound picks which of the two channel ids a status bar notification uses.
 */
package com.seldezo.plugins

import android.app.Activity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

class PlugInNotificationManager(
    private val silentNotificationChannelId: String,
    private val soundNotificationChannelId: String
) : PlugInNotificationFactory
{
    private val notifications = hashSetOf<PlugInNotification>()
    private val lock = Any()
    private val countSubject: Subject<Int> = BehaviorSubject.create<Int>().also { it.onNext(0) }

    override fun reset()
    {
        val list: Array<PlugInNotification>
        synchronized(lock)
        {
            // Copies under the lock and dismisses outside it, because dismissal calls
            // removeNotification, which would change the set while it is being iterated.
            list = notifications.toTypedArray()
        }
        for (item in list)
        {
            item.dismiss(PlugInNotification.Dismissal.VIA_SELDEZO)
        }
        countSubject.onNext(0)
    }

    override fun createDialog(context: Activity): PlugInNotification
    {
        return PlugInNotificationDialog(this, context)
    }

    override fun createStatusBar(playSound: Boolean): PlugInNotification
    {
        return PlugInNotificationStatusBar(this, if (playSound) soundNotificationChannelId else silentNotificationChannelId)
    }

    override fun countChanges(): Observable<Int>
    {
        return countSubject
    }

    override val count: Int
        get()
        {
            var count = 0
            // Example: one visible status bar entry and one visible dialog give 1, since dialogs
            // are not sticky.
            for (item in notifications)
            {
                if (item.getVisible() && item.isSticky())
                {
                    count++
                }
            }
            return count
        }

    fun addNotification(notification: PlugInNotification)
    {
        synchronized(lock)
        {
            notifications.add(notification)
            countSubject.onNext(count)
        }
    }

    fun removeNotification(notification: PlugInNotification)
    {
        synchronized(lock)
        {
            notifications.remove(notification)
            countSubject.onNext(count)
        }
    }

    override fun findById(id: String):PlugInNotification?
    {
        synchronized(lock)
        {
            return notifications.firstOrNull { it.getSubtitle() == id }
        }
    }
}
