/*
 * Builds a banner row from an inflated content layout holding an icon, text, a spacer and two
 * buttons, and rearranges it for portrait or landscape. Styled attributes supply the icon color
 * and foreground at construction. The color is kept and applied again as a tiled background
 * whenever the view detaches. Button setters show or blank a button and then rerun updateLayout,
 * whose spacer rule depends on those visibilities. A weakly held Events listener is told when the
 * banner attaches to a window.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.StyleableIds
import com.lanrinex.pocid.shared.ViewIds
import com.vanniktech.emoji.EmojiTextView
import app.cache.RefCountedHandle
import com.seldezo.platform.BitmapHolder
import java.lang.ref.WeakReference

class BannerLayout : SlidingLinearLayout {

    interface Events {
        fun onAttached(banner: BannerLayout)
    }

    constructor(context: Context) : super(context) {
        readAttributes(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs, defStyle)
    }

    @SuppressLint("InflateParams")
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs == null) {
            return
        }
        val inflater = LayoutInflater.from(context)
        val v1 = inflater.inflate(R.layout.banner_content, null)
        val v2 = if (v1 is LinearLayout) v1 as LinearLayout else null
        if (v2 != null) {
            addView(v2, -1, -2)
            findViewById<View>(R.id.bannerButton1)?.visibility = View.GONE
            findViewById<Button>(ViewIds.bannerButton1)?.visibility = View.GONE
            findViewById<Button>(ViewIds.bannerButton2)?.visibility = View.GONE
        }
        // The drawable comes from index 0 and the color from index 1, defaulting to 0. Both are
        // read before recycle, after which the TypedArray must not be used.
        val a = context.obtainStyledAttributes(attrs, StyleableIds.BannerLayout, defStyle, 0)
        val iconColor = a.getColor(1, 0)
        val iconForeground = a.getDrawable(0)
        a.recycle()
        this.iconColor = iconColor
        updateIconBackground()
        setIcon(iconForeground)
        updateLayout()
    }

    private fun updateIconBackground() {
        // The retain and release bracket the hand-off, so this method's own reference is dropped
        // once the icon view has been given the holder.
        val holder = RefCountedHandle(BitmapHolder(ColorDrawable(iconColor)), null, 0L)
        holder.retain()
        findViewById<ProfileImageView>(ViewIds.bannerIcon)?.setOnlyTileIcon(holder, null)
        holder.release()
    }

    private fun updateLayout() {
        val v1 = findViewById<LinearLayout>(ViewIds.bannerContent)
        findViewById<LinearLayoutEx>(ViewIds.bannerRoot)?.orientation =
            if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Portrait passes -1 and 0, landscape 0 and 1, so in landscape the content shares the row
        // by weight.
        ListViews.setLinearWeightAndWidth(v1, if (portrait) -1 else 0, if (portrait) 0 else 1)
        // In portrait mode the spacer is only shown while both buttons are hidden
        findViewById<View>(ViewIds.bannerSpacer)?.visibility =
            if (!portrait || findViewById<Button>(ViewIds.bannerButton1)?.visibility == View.GONE && findViewById<Button>(ViewIds.bannerButton2)?.visibility == View.GONE) View.VISIBLE else View.GONE
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        events?.get()?.onAttached(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Rebuilds the tile background from the stored iconColor, handing a fresh holder to the
        // icon view.
        updateIconBackground()
    }

    fun setButton1OnClick(value: View.OnClickListener?) {
        findViewById<Button>(ViewIds.bannerButton1)?.setOnClickListener(value)
        // A null listener makes the button INVISIBLE, not GONE, so it keeps its space. After any
        // call here, the portrait spacer therefore stays hidden.
        findViewById<Button>(ViewIds.bannerButton1)?.visibility = if (value != null) View.VISIBLE else View.INVISIBLE
        updateLayout()
    }

    fun setButton1Text(value: CharSequence?) {
        findViewById<Button>(ViewIds.bannerButton1)?.text = value
    }

    fun setButton2OnClick(value: View.OnClickListener?) {
        findViewById<Button>(ViewIds.bannerButton2)?.setOnClickListener(value)
        findViewById<Button>(ViewIds.bannerButton2)?.visibility = if (value != null) View.VISIBLE else View.INVISIBLE
        updateLayout()
    }

    fun setButton2Text(value: CharSequence?) {
        findViewById<Button>(ViewIds.bannerButton2)?.text = value
    }

    fun setEvents(value: Events?) {
        // The listener is held weakly, so the caller must keep its own reference, or onAttached
        // calls stop once the listener is collected.
        events = if (value != null) WeakReference(value) else null
    }

    fun setIcon(value: Drawable?) {
        findViewById<ProfileImageView>(ViewIds.bannerIcon)?.setForegroundDrawable(value)
    }

    fun setPortrait(value: Boolean) {
        portrait = value
        updateLayout()
    }

    fun setText(value: CharSequence?) {
        findViewById<EmojiTextView>(ViewIds.bannerText)?.setText(value)
    }

    private var events: WeakReference<Events>? = null
    private var portrait = true
    private var iconColor: Int = 0
}
