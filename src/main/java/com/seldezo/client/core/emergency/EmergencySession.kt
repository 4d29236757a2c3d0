/*
 * Sends one start or end emergency message for a channel and reports the outcome exactly once
 * through the callback given to start. A sendable channel is tried at once. Otherwise a timer and
 * a channel change listener each trigger a try. A failed send retries, with up to three sends in
 * total. All state is read and written under lock.
 */
package com.seldezo.client.core.emergency

import contact.ContactChangeListener
import app.roster.ChannelWithSettings
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.EmergencyMessage
import com.seldezo.core.Session
import com.seldezo.platform.App

class EmergencySession(
    private val client: ClientCore,
    private val starting: Boolean,
    private val channel: ChannelWithSettings,
    private val emergencyId: String
) {
    /**
     * Cleared by complete, so later complete calls invoke nothing.
     */
    private var onResult: ((Boolean) -> Unit)? = null
    private var pendingCommand: EmergencyMessage? = null
    private val lock = Any()
    /**
     * Sends run for counts 1 to 3, and the next call completes with false.
     */
    private var attempts = 0
    /**
     * -1 means no timer is pending; onTimeout checks this.
     */
    private var timerId = -1L

    fun start(onResult: (Boolean) -> Unit) {
        synchronized(lock) {
            this.onResult = onResult
            if (channel.isSendable) {
                attempt()
                return
            }
            timerId = App.powerManagerFactory.get().scheduleTask(5000L, 0L,
                object : Session.Listener {
                    override fun onTimerDone(id: Long) {
                        onTimeout()
                    }
                },
                "emergency channel locations diaper"
            )
            channel.addListener(object : ContactChangeListener {
                override fun onContactChanged(updatedContact: contact.Contact) {
                    synchronized(lock) {
                        // The session's own onResult: the start parameter of that name is never null.
                        if (this@EmergencySession.onResult != null) {
                            // Every change notification counts as an attempt while the session is
                            // unfinished, even if the channel is still not sendable.
                            attempt()
                        }
                    }
                }

                override val isVisible: Boolean = true
            })
        }
    }

    fun cancel() {
        synchronized(lock) {
            cancelTimer()
            pendingCommand?.cancel()
            // Past the retry limit, so no further attempts are made
            attempts = 4
            // A cancelled session reports true; a retry callback that arrives later finds attempts
            // past the limit and onResult already null.
            complete(true)
        }
    }

    private fun cancelTimer() {
        if (timerId < 0L) {
            return
        }
        val powerManager = App.powerManagerFactory.get()
        powerManager.isPending(timerId)
        // Resetting timerId makes a timer that fires later return early in onTimeout.
        timerId = -1L
    }

    private fun complete(result: Boolean) {
        cancelTimer()
        onResult?.invoke(result)
        onResult = null
    }

    /**
     * Every caller holds lock. The send callback runs later and takes lock again before completing
     * or retrying.
     */
    private fun attempt() {
        attempts++
        if (attempts <= 3) {
            val command = EmergencyMessage(client, channel, emergencyId, starting)
            command.execute(null, Runnable {
                val success = command.getSent()
                if (success) {
                    App.coreSettings.info(
                        StringBuilder("(EMERGENCY) Sent ")
                            .append(this@EmergencySession)
                            .append(" command")
                            .toString()
                    )
                    synchronized(lock) {
                        complete(true)
                    }
                } else {
                    App.coreSettings.warning(
                        StringBuilder("(EMERGENCY) Failed to send ")
                            .append(this@EmergencySession)
                            .append(" command")
                            .toString()
                    )
                    synchronized(lock) {
                        attempt()
                    }
                }
            })
            pendingCommand = command
        } else {
            complete(false)
        }
    }

    private fun onTimeout() {
        synchronized(lock) {
            if (timerId < 0L) {
                return
            }
            timerId = -1L
            // The timer firing while the channel is still unsendable ends the session with false.
            if (!channel.isSendable) {
                complete(false)
            } else {
                attempt()
            }
        }
    }

    /**
     * Gives "start emergency" or "end emergency" for the log lines.
     */
    override fun toString(): String {
        return (if (starting) {
            "start"
        } else {
            "end"
        }) + " emergency"
    }
}
