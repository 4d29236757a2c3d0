/*
 * Caption editor that is centred and capped at 280 characters, and shows the Done action on the
 * keyboard. Making it visible focuses it and shows the keyboard; any other visibility hides the
 * keyboard. A back key release is reported to the registered listener before the input method
 * handles it, and the event is still passed on.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.vanniktech.emoji.EmojiEditText;
import com.seldezo.ui.KeyboardUtils;

public class CaptionView extends EmojiEditText {

	private ImeBackListener imeBackListener;

	public CaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CaptionView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// setFilters replaces the whole filter list, so the 280-character limit is the only
		// filter.
		InputFilter[] lengthFilter = new InputFilter[] { new InputFilter.LengthFilter(280) };
		setFilters(lengthFilter);
		setGravity(Gravity.CENTER);
		setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
				InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
				InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		setSingleLine(true);
		// Coming after setSingleLine, this raises the line limit from one to ten. With horizontal
		// scrolling off, long captions wrap instead of scrolling.
		setMaxLines(10);
		setHorizontallyScrolling(false);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up reports, so one back press notifies the listener once. The event still
		// goes to super and is not consumed.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			event.getAction() == KeyEvent.ACTION_UP) {
			if(imeBackListener != null) {
				imeBackListener.onImeBack();
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(ImeBackListener listener) {
		imeBackListener = listener;
	}

	public interface ImeBackListener {
		void onImeBack();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == VISIBLE) {
			requestFocus();
			KeyboardUtils.showKeyboard(this);
		} else {
			KeyboardUtils.hideKeyboard(this);
		}
	}
}
