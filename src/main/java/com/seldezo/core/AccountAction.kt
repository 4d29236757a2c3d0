package com.seldezo.core

/**
 * The sign-in action of a StateEvent, under the name the plug-ins use.
 */
typealias AccountAction = SessionInfo
