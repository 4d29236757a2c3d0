/*
 * On API 21 and up, holds a MediaSession so that hardware media buttons reach the app. start
 * points the session's button broadcasts at MediaButtonReceiver, activates the session and sets a
 * playback state. On API 26 and up, start also installs a callback that forwards key down and up
 * events to the key input handler from Analytics. stop undoes both, and the registered flag makes
 * repeated start or stop calls do nothing. prepare restarts the session only while it is
 * registered.
 */
package com.seldezo.platform

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import app.core.audio.Playback
import com.seldezo.client.core.Analytics
import com.seldezo.ui.MediaButtonReceiver

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
open class MediaButtonHandler : Playback {
    private var registered = false
    private var mediaSession: MediaSession? = null

    /**
     * If the session cannot be created it stays null, and start, stop and prepare do nothing.
     */
    init {
        try {
            mediaSession = MediaSession(App.appContext, "media buttons")
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Re-registers only when already registered, by a full stop followed by start.
     */
    override fun prepare() {
        if (!registered) return
        stop()
        start()
    }

    override fun start() {
        if (mediaSession == null || registered) return
        val i = Intent(App.appContext, MediaButtonReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse and update the same
        // PendingIntent.
        val intent = PendingIntent.getBroadcast(App.appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            mediaSession!!.setMediaButtonReceiver(intent)
            mediaSession!!.isActive = true
            // Two playback states are set in turn with the same actions, playing and then stopped;
            // the session is left with the stopped one.
            mediaSession!!.setPlaybackState(PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1f, SystemClock.elapsedRealtime())
                    .build())

            mediaSession!!.setPlaybackState(PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_STOPPED, 0, 1f, SystemClock.elapsedRealtime())
                    .build())

            // Reached only if every call above succeeded. After a failure registered stays false,
            // so the next start tries again.
            registered = true
            App.getCoreSettings().logWarning("(AUDIO) Registered media button event receiver")
        } catch (t: Throwable) {
            App.getCoreSettings().logError("(AUDIO) Failed to register media button event receiver", t)
        }
        // On API 26 and up the callback is installed whenever a session exists, even if the
        // registration above failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                mediaSession!!.setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(intent: Intent): Boolean {
                        var handled = false
                        // Intents that are not media button actions, or that carry no KeyEvent, go
                        // to the default handling.
                        val event = if (Intent.ACTION_MEDIA_BUTTON == intent.action) intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) else null
                        if (event != null) {
                            // Any key event is reported as handled, but only down and up actions
                            // are forwarded. Other actions are consumed and dropped, as are all
                            // events when no key input handler exists.
                            handled = true

                            // debug
                            App.getCoreSettings().logWarning("(MEDIA KEY) Headset key raw event $event")

                            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
                                Analytics.getKeyInputHandler()?.onKeyEvent(event)
                            }
                        }
                        return if (!handled) super.onMediaButtonEvent(intent) else true
                    }

                }, Handler(Looper.getMainLooper()))
            } catch (t: Throwable) {
                App.getCoreSettings().logError("(AUDIO) Failed to unregister media session callback", t)
            }
        }
    }

    override fun stop() {
        val session = mediaSession
        if (session == null || !registered) return
        // Cleared before the calls that may throw, so a failed teardown still lets start register
        // again.
        registered = false
        try {
            session.isActive = false
            session.setMediaButtonReceiver(null)
            App.getCoreSettings().logWarning("(AUDIO) Unregistered media button event receiver")
        } catch (t: Throwable) {
            App.getCoreSettings().logError("(AUDIO) Failed to unregister media button event receiver", t)
        }
        // Removes the callback that start installs on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                session.setCallback(null)
            } catch (t: Throwable) {
                App.getCoreSettings().logError("(AUDIO) Failed to unregister media session callback", t)
            }
        }
    }
}
