/*
 * Text view whose setText(CharSequence, BufferType) passes the text through
 * ImageUtils.toUpperChars before the base class stores it, so text set this way is always
 * converted.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seldezo.platform.ImageUtils;

public class TextViewUpperCase extends TextView {

    public TextViewUpperCase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewUpperCase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewUpperCase(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence s, BufferType b) {
        super.setText(ImageUtils.toUpperChars(s), b);
    }
}
