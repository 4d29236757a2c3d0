/*
 * Draws a round profile picture with a smaller camera button and drop shadow near its bottom-right
 * corner, and opens an image picker when the view is tapped. The constructors set up the paints,
 * seed state and read styled attributes, then updateIcon builds the camera drawable and a
 * placeholder or text-based profile drawable from name, accountName, lightTheme and ringColor.
 * onDraw shows avatarBitmap when one is set and profileIcon otherwise, then the camera button when
 * showProfile is true, and a translucent overlay while pressed. Touch handling tracks the pressed
 * state and, on release inside the view, hands a ProfileImageCallback for this view to
 * ListViews.pickImage; setBitmap crops the picked image into a circle.
 */
package com.seldezo.ui.shareddevicesplugin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.lanrinex.pocid.shared.StyleableIds
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ProfileImageLoader
import com.seldezo.ui.ListViews
import com.seldezo.ui.pickers.ProfileIconColors
import kotlin.math.abs

class StartShiftProfile : View {
    constructor(context: Context?) : super(context) {
        // A software layer is set first so that the BlurMaskFilter shadow that onDraw puts on
        // shadowPaint is rendered; every constructor repeats the same setup.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        basePaint.color = 0x888888
        basePaint.style = Paint.Style.FILL
        basePaint.isAntiAlias = true
        circlePaint.color = 0x3D94F5
        circlePaint.style = Paint.Style.FILL
        circlePaint.isAntiAlias = true
        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true
        // Icons are built here from the property initializer values (lightTheme false, default
        // ringColor). They are built again after readAttributes, once lightTheme and ringColor are final.
        this.updateIcon()
        this.name = ""
        this.accountName = ""
        // These override the property defaults, so a new view starts in the light theme with the
        // camera button shown; readAttributes runs after them and sets only colours and shadow
        // geometry.
        this.lightTheme = true
        this.showProfile = true
        this.readAttributes(context, null, 0)
        this.updateIcon()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        basePaint.color = 0x888888
        basePaint.style = Paint.Style.FILL
        basePaint.isAntiAlias = true
        circlePaint.color = 0x3D94F5
        circlePaint.style = Paint.Style.FILL
        circlePaint.isAntiAlias = true
        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true
        this.updateIcon()
        this.name = ""
        this.accountName = ""
        this.lightTheme = true
        this.showProfile = true
        this.readAttributes(context, attrs, 0)
        this.updateIcon()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        basePaint.color = 0x888888
        basePaint.style = Paint.Style.FILL
        basePaint.isAntiAlias = true
        circlePaint.color = 0x3D94F5
        circlePaint.style = Paint.Style.FILL
        circlePaint.isAntiAlias = true
        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true
        this.updateIcon()
        this.name = ""
        this.accountName = ""
        this.lightTheme = true
        this.showProfile = true
        this.readAttributes(context, attrs, defStyleAttr)
        this.updateIcon()
    }

    /**
     * Rebuilds both drawables from current state, which is why each public setter calls it before
     * invalidate. The camera icon uses the white style in the light theme and the dark style
     * otherwise, tinted with ringColor. A null or empty name gives a placeholder in the theme's
     * light background and foreground colours; any other name gives a text image from name and
     * accountName. If the loader returns no handle, profileIcon becomes null and no profile
     * picture is drawn.
     */
    private fun updateIcon() {
        this.cameraIcon = IconHelper.IconFactory
            .loadDrawable("ic_camera", if ((this.lightTheme)) IconStyle.WHITE else IconStyle.DARK, 0, this.ringColor)
        if (this.name.isNullOrEmpty()) {
            val key = ProfileImageLoader.profileKeyForType(0)
            this.profileIcon = ProfileImageLoader.createPlaceholder(
                ProfileIconColors.getLightBackground(this.lightTheme),
                ProfileIconColors.getLightForeground(this.lightTheme),
                key,
                true
            )
                .handle?.get()
        } else {
            this.profileIcon = ProfileImageLoader.createTextImage(
                this.name, this.accountName, 0, this.lightTheme,
                true
            )
                .handle?.get()
        }
    }

    @SuppressLint("Recycle")
    private fun readAttributes(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        // With a null context nothing is read: the method returns early, leaving the colour and
        // shadow fields at their property defaults and blurFilter null.
        val typedArray = context?.obtainStyledAttributes(
            attrs,
            StyleableIds.StartShiftProfile, defStyle, 0
        ) ?: return

        // Each value falls back to the given default when the attribute is absent; dimensions are
        // truncated to whole pixels, so 2.7px becomes 2.
        this.ringColor = typedArray.getColor(1, -0xff01)
        this.fillColor = typedArray.getColor(0, 0xFF3D94F5.toInt())
        this.shadowColor = typedArray.getColor(3, 0xFF3D94F5.toInt())
        this.shadowOffsetX = typedArray.getDimension(5, 0f).toInt()
        this.shadowOffsetY = typedArray.getDimension(6, 0f).toInt()
        this.blurRadius = typedArray.getDimension(2, 0f).toInt()
        this.shadowSpread = typedArray.getDimension(4, 0f).toInt()

        typedArray.recycle()

        // A blur radius of 0, the default, makes the BlurMaskFilter constructor throw
        // IllegalArgumentException; the error is logged, blurFilter stays null and onDraw draws
        // the shadow without blur.
        try {
            blurFilter = BlurMaskFilter(
                blurRadius.toFloat(),
                BlurMaskFilter.Blur.NORMAL
            )
        } catch (ex: IllegalArgumentException) {
            AppGlobals.getInstance().logError("failed to create BlurMaskFilter", ex)
        }
    }

    /**
     * Detaching from the window empties this list, so listeners must be added again after the view
     * is reattached.
     */
    private val listeners: ArrayList<BitmapChangeListener> = ArrayList<BitmapChangeListener>()

    fun getListeners(): List<BitmapChangeListener> = listeners

    fun getBitmap(): Bitmap? = avatarBitmap

    /** Drops the shown picture without redrawing; ProfileImageCallback recycles it first. */
    fun clearBitmap(bitmap: Bitmap?) {
        avatarBitmap = bitmap
    }

    fun addListener(listener: BitmapChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BitmapChangeListener) {
        listeners.remove(listener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listeners.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        viewBounds.set(0, 0, width, height)
        // The camera button takes the last third of each side: in a 300x300 view it starts as
        // (198, 198, 300, 300).
        circleBounds.set(
            (viewBounds.width() * 0.66f).toInt(), (viewBounds.height() * 0.66f).toInt(),
            viewBounds.width(), viewBounds.height()
        )
        // Move the camera button inwards so that its shadow stays inside the view
        val blur: Int = (Math.max(abs(shadowOffsetX), abs(shadowOffsetY)) + shadowSpread + blurRadius)
        // Example: offsets 4 and 6, spread 2 and blur radius 8 give blur = 6 + 2 + 8 = 16, moving
        // the button by 32 pixels to (166, 166, 268, 268).
        circleBounds.offset(-blur * 2, -blur * 2)
        // clipPath collects the whole-view oval and the camera-button oval; it is used only for
        // the pressed overlay below.
        clipPath.reset()
        clipPath.addArc(RectF(viewBounds), 0f, 360f)
        clipPath.addArc(RectF(circleBounds), 0f, 360f)
        clipPath.close()
        canvas.drawPath(circlePath, shadowPaint)
        val bitmap: Bitmap? = avatarBitmap
        if (bitmap != null) {
            bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight())
            canvas.drawBitmap(bitmap, bitmapBounds, viewBounds, null)
        } else {
            profileIcon?.setBounds(viewBounds)
            profileIcon?.draw(canvas)
        }
        if (showProfile) {
            // The shadow oval copies the button bounds before the icon inset, then moves by the
            // shadow offset and grows by shadowSpread on each side.
            shadowBounds.left = circleBounds.left
            shadowBounds.right = circleBounds.right
            shadowBounds.top = circleBounds.top
            shadowBounds.bottom = circleBounds.bottom
            shadowBounds.offset(shadowOffsetX, shadowOffsetY)
            shadowBounds.inset(-shadowSpread, -shadowSpread)
            shadowPaint.color = this.shadowColor
            if (blurFilter != null) {
                shadowPaint.setMaskFilter(blurFilter)
            }
            canvas.drawOval(RectF(shadowBounds), shadowPaint)
            circlePaint.color = this.fillColor
            canvas.drawOval(RectF(circleBounds), circlePaint)
            // The camera icon sits 20% inside the button on each side: a 102-pixel button gives an
            // inset of 20, so (166, 166, 268, 268) becomes (186, 186, 248, 248).
            val inset = (circleBounds.width() * 0.2f).toInt()
            circleBounds.inset(inset, inset)
            cameraIcon?.setBounds(circleBounds.left, circleBounds.top, circleBounds.right, circleBounds.bottom)
            cameraIcon?.draw(canvas)
        }
        if (pressed) {
            pressPaint.color = -0x1000000
            pressPaint.setAlpha(128)
            canvas.drawPath(clipPath, pressPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With the camera button hidden, every touch is still consumed but never sets the pressed
        // state or opens the picker.
        if (!showProfile) {
            return true
        }
        val action: Int = event.getAction()
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                invalidate()
                // touchBounds is captured on the down event, so MOVE and UP compare the pointer
                // against the view's size at the moment of the press.
                this.touchBounds = Rect(0, 0, width, height)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Sliding off the view clears the pressed overlay and sliding back restores it;
                // before any down event touchBounds is null and pressed stays false.
                pressed = this.touchBounds != null && (this.touchBounds?.contains(
                    event.getX()
                    .toInt(), event.getY().toInt()
                ) == true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                pressed = false
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                pressed = false
                invalidate()
                // The picker opens only if the finger lifts inside the view; a release outside, or
                // a cancel, just clears the pressed state.
                if (this.touchBounds != null && (this.touchBounds?.contains(
                        event.getX()
                        .toInt(), event.getY().toInt()
                    ) == true)
                ) {
                    ListViews.pickImage(context, ProfileImageCallback(this), null, true)
                }
                return true
            }
        }
        return true
    }

    fun setAccountName(name: String?) {
        if (name != this.accountName) {
            this.accountName = name
            this.updateIcon()
            invalidate()
        }
    }

    fun setBitmap(bitmap: Bitmap?) {
        // Cut the bitmap into a circle
        this.avatarBitmap = if (bitmap == null) null else {
            val config = Bitmap.Config.ARGB_8888
            val maskPaint = Paint()
            maskPaint.isAntiAlias = true
            // The mask radius is half the shorter side: a 200x100 bitmap gets a circle of radius
            // 50 centred at (100, 50), so its left and right ends become transparent.
            val radius = Math.min(bitmap.width, bitmap.height) / 2.0f
            val imagePaint = Paint(maskPaint)
            // SRC_IN keeps image pixels only where the mask circle already has coverage, so the
            // circle has to be drawn before the bitmap.
            imagePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            val bounds = Rect(0, 0, bitmap.width, bitmap.height)
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, config)
            val outputCanvas = Canvas(output)
            outputCanvas.drawCircle(bitmap.width / 2.0f, bitmap.height / 2.0f, radius, maskPaint)
            outputCanvas.drawBitmap(bitmap, bounds, bounds, imagePaint)
            output
        }
        // invalidate is posted to the view's message queue rather than called directly, so the
        // redraw runs on the UI thread after this method returns.
        post(
            Runnable {
                invalidate()
            }
        )
    }

    fun setLightTheme(flag: Boolean) {
        if (flag != this.lightTheme) {
            this.lightTheme = flag
            this.updateIcon()
            invalidate()
        }
    }

    fun setName(name: String?) {
        if (name != this.name) {
            this.name = name
            this.updateIcon()
            invalidate()
        }
    }

    /**
     * Hiding the camera button also makes onTouchEvent ignore presses, so the picker can't be
     * opened.
     */
    fun setShowProfile(flag: Boolean) {
        if (flag != this.showProfile) {
            this.showProfile = flag
            this.updateIcon()
            invalidate()
        }
    }

    /**
     * When set, onDraw draws this instead of profileIcon; setBitmap stores a circular copy, while
     * clearBitmap stores whatever it is given.
     */
    private var avatarBitmap: Bitmap? = null
    private var cameraIcon: Drawable? = null
    private var profileIcon: Drawable? = null
    private var blurFilter: BlurMaskFilter? = null
    private var shadowOffsetX = 0
    private var shadowOffsetY = 0
    private var blurRadius = 0
    private var shadowSpread = 0
    private var basePaint: Paint = Paint()
    private var circlePaint: Paint = Paint()
    private var shadowPaint: Paint = Paint()
    private var pressPaint: Paint = Paint()
    private var viewBounds: Rect = Rect()
    private var circleBounds: Rect = Rect()
    private var shadowBounds: Rect = Rect()
    private val circlePath: Path = Path()
    private val clipPath: Path = Path()
    private var bitmapBounds: Rect = Rect()
    private var ringColor: Int = -0xff01
    private var fillColor: Int = 0x3D94F5
    private var shadowColor: Int = 0x3D94F5
    private var name: String?
    private var accountName: String?
    private var lightTheme: Boolean = false
    private var showProfile: Boolean = false
    private var pressed: Boolean = false
    /**
     * Null until the first ACTION_DOWN, then the view's bounds at that press.
     */
    private var touchBounds: Rect?

    init {
        this.name = ""
        this.accountName = ""
        this.pressed = false
        this.touchBounds = null
    }
}
