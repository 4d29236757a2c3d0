/*
 * Base for buttons identified by an Android key code kept as the decimal text of name. getCode
 * parses that text, matchesCurrentKey compares it with the PTT key and headset hook settings in
 * ConfigStore, and getSortKey turns it into a display label through ButtonFactory with fallbacks.
 * The static helpers classify key codes and fold the play, pause, stop and play-pause keys into
 * one code.
 */
package com.seldezo.platform.buttons;

import android.view.KeyEvent;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonCode;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.input.ButtonFactory;

import com.seldezo.client.core.ConfigStore;
import app.text2.Strings;

/**
 * Represents button based on key code.
 */
public abstract class KeyPttButton extends Contact implements ButtonCode {
    public KeyPttButton(String id, String name, Mode mode, ButtonSourceType type,
                        boolean handleInBackground) {
        super(id, name, mode, type, handleInBackground);
    }

    /**
     * True when this is the headset hook and hook PTT is on, or when the parsed name equals the
     * configured PTT key; a negative configured key means none is set. Example: PTT key 24 with
     * name "24" gives true; name "abc" fails parsing and gives false.
     */
    public boolean matchesCurrentKey() {
        ConfigStore config = AppGlobals.getConfig();
        if (isHeadsetHookKey(getCode()) && config.getHeadsetHookPtt().getValue()) {
            return true;
        }
        int code = config.getPTTKey().getValue();
        if (code < 0) {
            return false;
        }
        try {
            if (Integer.parseInt(name) == code) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public int getCode() {
        // Any parse failure, including a null name, yields -1.
        try {
            return Integer.parseInt(name);
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * The key code, the same as getCode.
     */
    public int getKeyCode() {
        return getCode();
    }

    @Override
    public String getSortKey() {
        String name = this.name;
        // Without a client the raw name is returned and the label lookups below are skipped.
        if (AppGlobals.getClient() == null) {
            return name;
        }

        try {
            name = ButtonFactory.nameForButton(this, normalizeKeyCode(Integer.parseInt(this.name)));
            return name;
        } catch (Throwable ignored) {
        }

        // Reached only when name does not parse or nameForButton throws; Hardware and Media get a
        // localized label, every other type an empty string.
        Strings strings = AppGlobals.getNetworkFactory();
        ButtonSourceType t = type;
        if (t == ButtonSourceType.Hardware) {
            name = strings.getString("advanced_ptt_button_hardware");
        } else if (t == ButtonSourceType.Media) {
            name = strings.getString("advanced_ptt_button_media");
        } else {
            name = "";
        }
        return name;
    }

    public static boolean isHeadsetHookKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    public static boolean isMediaKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
        }
        return false;
    }

    public static boolean isVolumeKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /**
     * Example: KEYCODE_MEDIA_PAUSE and KEYCODE_MEDIA_STOP both return KEYCODE_MEDIA_PLAY, so these
     * keys share one label; other codes pass through unchanged.
     */
    public static int normalizeKeyCode(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        ) ? KeyEvent.KEYCODE_MEDIA_PLAY : keyCode;
    }
}
