/*
 * Emoji-capable, multi-line, sentence-capitalised text field with a Done action, whose maximum
 * length depends on a Mode and which turns the call key into a send action. While a SendListener
 * is set, the call key's down event is consumed and its up event calls onSend; without a listener
 * both events go to the base class.
 */
package com.seldezo.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.vanniktech.emoji.EmojiEditText;
import com.seldezo.platform.AppGlobals;

public class TextingEditText extends EmojiEditText {
    public enum Mode {
        TEXT,
        ALERT
    }

    public TextingEditText(Context context) {
        super(context);
        // Both constructors run the same setup; setMode installs the default TEXT length limit.
        setGravity(Gravity.CENTER_VERTICAL);
        setMode(Mode.TEXT);
        setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public TextingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setMode(Mode.TEXT);
        setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setMode(Mode value) {
        int maxLength = 4096;
        if (value == Mode.ALERT) {
            // Example: if the upgrade string is 30 characters long, the ALERT limit is 140 - 31 =
            // 109.
            maxLength = 140 - (AppGlobals.getNetworkFactory().getString("text_message_upgrade").length() + 1);  // leave room for the upgrade text plus one character
        }
        // setFilters replaces the whole filter array, so any input filter set earlier is dropped.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    private SendListener sendListener;

    public void setSendListener(SendListener sendListener) {
        this.sendListener = sendListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SendListener sl = sendListener;
        if (sl != null) {
            // Consuming the down event keeps the base class from acting on the call key; the send
            // itself waits for the key to come up.
            if (keyCode == KeyEvent.KEYCODE_CALL) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        SendListener sl = sendListener;
        if (sl != null && keyCode == KeyEvent.KEYCODE_CALL) {
            sl.onSend(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Package-private, so only classes in this package can supply a send handler.
     */
    interface SendListener {
        void onSend(TextingEditText sender);
    }
}
