package com.seldezo.platform;

import android.content.ComponentName;
import android.media.AudioManager;

import com.seldezo.client.core.LogKt;
import com.seldezo.ui.MediaButtonReceiver;
import com.seldezo.ui.SeldezoBaseApplication;

import app.core.audio.Playback;

/**
 * MediaButton helper class that handle registering/unregistering.
 */
public class MediaButtonRegistrar implements Playback {

    /**
     * registered becomes true only after a successful registration, so a failed start() can simply
     * be called again.
     */
    private final AudioManager audioManager;
    private final ComponentName receiver;
    private boolean registered;

    /**
     * Creates new media button helper.
     */
    MediaButtonRegistrar(AudioManager audioManager) {
        this.audioManager = audioManager;
        this.receiver = new ComponentName(SeldezoBaseApplication.getInstance(), MediaButtonReceiver.class);
    }

    /**
     * Registers the receiver again if it is currently registered.
     */
    @Override    // app.core.audio.Playback
    public void prepare() {
        // Does nothing unless registered. Otherwise the receiver is unregistered and then
        // registered again.
        if (!registered)
            return;

        // Unregister and register again
        stop();
        start();
    }

    /**
     * Registers the media button receiver.
     */
    @Override    // app.core.audio.Playback
    public void start() {
        if (registered)
            return;

        // Register, reporting any failure
        try {
            audioManager.registerMediaButtonEventReceiver(receiver);
            registered = true;
        } catch (Throwable ex) {
            LogKt.logError("(AUDIO) Failed to register media button event receiver", ex);
        }
    }

    /**
     * Unregisters the media button receiver.
     */
    @Override    // app.core.audio.Playback
    public void stop() {
        // The flag is cleared before unregistering, so even if unregistering throws, start() will
        // try registering again.
        if (!registered)
            return;
        // Unregister receiver
        registered = false;
        try {
            audioManager.unregisterMediaButtonEventReceiver(receiver);
        } catch (Throwable ex) {
            LogKt.logError("(AUDIO) Failed to unregister media button event receiver", ex);
        }
    }

}
