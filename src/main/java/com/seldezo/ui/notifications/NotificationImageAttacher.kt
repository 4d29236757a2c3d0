/*
 * Contract for adding image icons to a notification builder and for cancelling that work.
 */
package com.seldezo.ui.notifications

import androidx.core.app.NotificationCompat
import com.seldezo.core.cache.IconNode

interface NotificationImageAttacher {
    fun attachImages(builder: NotificationCompat.Builder, images: MutableList<IconNode>)
    fun cancel()
}
