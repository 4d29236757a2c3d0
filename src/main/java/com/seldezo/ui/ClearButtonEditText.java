/*
 * Text field with a clear button at its right end. While the field holds text, an invisible spacer
 * drawable sits in the right compound slot to reserve room. dispatchDraw paints the real clear
 * icon over that space, and a touch listener clears the text when a press lands there. A text
 * watcher reruns updateClearButton after every edit, so the spacer appears and disappears with the
 * text, and a weakly held listener can take keys before the input method sees them.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.lanrinex.pocid.shared.StyleableIds;
import com.seldezo.platform.ImageUtils;

import java.lang.ref.WeakReference;

public class ClearButtonEditText extends AppCompatEditText {
    private Drawable clearButtonDrawable;
    private boolean clearPressed;

    public ClearButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ClearButtonEditText(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ClearButtonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void updateClearButton() {
        BitmapDrawable d = null;
        Drawable clearButton = clearButtonDrawable;
        if (clearButton != null) {
            int width = clearButton.getIntrinsicWidth();
            // The spacer is one pixel high, fully transparent and as wide as the icon plus half
            // the left padding, so a 24-pixel icon with 16 pixels of left padding reserves 32
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(width + getPaddingLeft() / 2, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0);
            d = new BitmapDrawable(getContext().getResources(), bitmap);
            d.setBounds(0, 0, d.getIntrinsicWidth(), 1);
        }

        Drawable[] compoundDrawables = getCompoundDrawables();
        // The other three compound slots are kept, and the right one is filled only while text is
        // present, which is what the touch and draw code test for.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], !ImageUtils.isEmpty(getText()) ? d : null, compoundDrawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initAttributes(Context context, AttributeSet attrs, int style) {
        Drawable d = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ClearButtonEditText, style, 0);
            if (a != null) {
                try {
                    // A missing or unreadable drawable leaves the field without a clear button.
                    d = a.getDrawable(0);
                } catch (Exception ex) {
                    d = null;
                }
                a.recycle();
            }
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });

        // A press to the right of the text area, while the spacer is present, clears the text and
        // is consumed. The matching release is consumed too through clearPressed, so the field
        // itself never sees that gesture.
        setOnTouchListener((v, event) -> {
            boolean ret = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    getCompoundDrawables()[2] != null &&
                    event.getX() > getWidth() - getCompoundPaddingRight()) {
                setText("");
                updateClearButton();
                clearPressed = true;
                ret = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && clearPressed) {
                clearPressed = false;
                ret = true;
            }
            return ret;
        });

        setClearButtonDrawable(d);
    }

    public void setClearButtonDrawable(Drawable drawable) {
        clearButtonDrawable = drawable;
        updateClearButton();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // измеряем без подсказки, ошибки измерения игнорируются
        CharSequence h = getHint();
        // The hint is removed during measurement so its length does not size the field, then it is
        // restored; any error in these steps is swallowed.
        try {
            setHint(null);
        } catch (Throwable ex) {
        }
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable ex) {
        }
        try {
            setHint(h);
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getCompoundDrawables()[2] != null) {
            Drawable drawable = clearButtonDrawable;
            if (drawable != null) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                // Adding getScrollX keeps the icon in place while the text scrolls sideways, and
                // the icon is centred vertically within the padded height.
                int x = getWidth() - getCompoundPaddingRight() + getPaddingLeft() / 2 + getScrollX();
                int y = getPaddingTop() + (getHeight() - height - getPaddingTop() - getPaddingBottom()) / 2;
                drawable.setBounds(x, y, x + width, y + height);
                drawable.draw(canvas);
            }
        }
    }

    private WeakReference<KeyPreImeListener> keyPreImeListener;

    public void setEvents(KeyPreImeListener l) {
        // The listener is held weakly, so the caller must keep its own reference, or it may be
        // collected and stop receiving keys.
        keyPreImeListener = l != null ? new WeakReference<>(l) : null;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        KeyPreImeListener l = keyPreImeListener != null ? keyPreImeListener.get() : null;
        // A listener that returns true consumes the key; otherwise the base handling runs.
        if (l != null && l.onKeyPreIme2(keyCode, event))
            return true;
        return super.onKeyPreIme(keyCode, event);
    }

    public interface KeyPreImeListener {
        boolean onKeyPreIme2(int keyCode, KeyEvent event);
    }
}
