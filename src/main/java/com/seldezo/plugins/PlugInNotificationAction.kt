package com.seldezo.plugins

/** Action button that can be added to PlugInNotification instances  */
class PlugInNotificationAction(
    val id: CharSequence,
    val displayText: CharSequence,
    val dismissOnClick: Boolean,
    val clickAction: () -> Unit)
