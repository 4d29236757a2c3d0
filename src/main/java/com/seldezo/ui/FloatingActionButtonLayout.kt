/*
 * A LinearLayoutEx that remembers its padding and drops all of it while the vertical padding would
 * not fit in its height. init records the padding in place at construction. setPadding updates the
 * saved values but applies them only while padding is enabled. onSizeChanged posts a check that
 * switches between the saved padding and zero.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet

class FloatingActionButtonLayout : LinearLayoutEx {
  private var initialized = false
  private var savedPaddingLeft: Int = 0
  private var savedPaddingTop: Int = 0
  private var savedPaddingRight: Int = 0
  private var savedPaddingBottom: Int = 0
  private var paddingEnabled = true

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    init()
  }

  private fun init() {
    initialized = true
    savedPaddingLeft = paddingLeft
    savedPaddingTop = paddingTop
    savedPaddingRight = paddingRight
    savedPaddingBottom = paddingBottom
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Posting defers the padding change until after the current size-change callback.
    post {
      val padding = savedPaddingTop + savedPaddingBottom
      // Example: top 24 plus bottom 24 is 48; h = 40 or 48 removes the padding, and h = 60
      // restores it.
      val expectedLayoutHeight = padding < h

      // Drop the padding while it doesn't fit in the height, restore it once it does
      if (expectedLayoutHeight && !paddingEnabled) {
        paddingEnabled = true
        super.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom)
      } else if (paddingEnabled && !expectedLayoutHeight) {
        paddingEnabled = false
        // Calling super bypasses the override, so the saved values are not overwritten with zeros.
        super.setPadding(0, 0, 0, 0)
      }
    }
  }

  override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    savedPaddingLeft = left
    savedPaddingTop = top
    savedPaddingRight = right
    savedPaddingBottom = bottom
    // During the superclass constructor, property initializers have not run yet, so paddingEnabled
    // still reads false; the !initialized check lets that padding through. While padding is
    // disabled, new values are only stored, and the next size change that fits applies them.
    if (!initialized || paddingEnabled) {
      super.setPadding(left, top, right, bottom)
    }
  }
}
