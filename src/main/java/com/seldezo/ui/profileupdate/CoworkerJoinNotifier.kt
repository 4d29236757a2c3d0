package com.seldezo.ui.profileupdate

/** The plug-ins' environment hands on the coworker-join notice under this name. */
typealias CoworkerJoinNotifier = CoworkerJoinNotificationImpl
