package com.seldezo.platform.location

/**
 * The location provider that hands fixes to its registered listeners, under the name the client
 * setup uses.
 */
typealias ObserverRegistry = TransformEnvironment
