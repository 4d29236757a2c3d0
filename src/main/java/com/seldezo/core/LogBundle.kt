/*
 * Holds a timestamp together with an array of log lines.
 */
package com.seldezo.core

class LogBundle(
        val timestamp: Long,
        val logs: Array<String>)
