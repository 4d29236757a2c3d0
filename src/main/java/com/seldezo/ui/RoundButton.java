/*
 * Draws a round or pill-shaped push button with a drop shadow, a status ring, a microphone icon
 * and an optional pair of level-meter bar rows along the bottom edge, and turns touch and key
 * input into press and release callbacks. onDraw computes radius, flatWidth and bounds, and
 * hitTest and angleOf read those same fields, so touch geometry always follows the last drawn
 * frame. A touch drag that is not a press can enter knob mode, where the angle around the center
 * becomes a position clamped to [-2, 2] and reported through KnobListener. setState picks the ring
 * colors and starts a 20 ms loop in run() that either shifts the dash phase or samples voice
 * levels from the client's message manager.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.IncomingMessage;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.MessageManager;
import com.seldezo.client.core.OutgoingVoiceMessage;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;

import java.util.Vector;

/**
 * Implements Runnable so the view can post itself with postDelayed as its own animation tick.
 */
public class RoundButton extends View implements Runnable
{
	public RoundButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public RoundButton(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Callbacks fire only when the view is clickable and enabled, or when actionDisabled is set.
	 */
	interface ButtonListener
	{
		void onButtonPressed(RoundButton sender);

		void onButtonReleased(RoundButton sender, boolean isCancel);
	}

	/**
	 * canEnterKnobMode is asked once per gesture, when tracking begins.
	 */
	interface KnobListener
	{
		boolean canEnterKnobMode();

		void onKnobPositionChanged(double value);

		void onKnobReleased();
	}

	private ButtonListener listener;
	private KnobListener knobListener;
	private Object data;
	private Resources resources;
	/**
	 * Needs displayMetrics, which init sets before its first call.
	 */
	private float dpToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	private DisplayMetrics displayMetrics;
	private boolean engaged;
	private boolean tracking;
	private float radius;
	private float ringWidth;
	private float flatWidth;
	private int maxSize;
	private float ringStroke;
	private final Paint facePaint = new Paint();
	private int focusedColor;
	private final Paint shadowPaint = new Paint();
	private BlurMaskFilter shadowBlur;
	private BlurMaskFilter pressedShadowBlur;
	private final Paint ringPaint = new Paint();
	private final Paint dashPaint = new Paint();
	private final Paint signalPaint = new Paint();
	private final Paint sendingPaint = new Paint();
	private final Paint textPaint = new Paint();
	private boolean lightTheme = false;
	private float tickSize;
	private float tickMargin;
	private float tickGap;
	private boolean actionDisabled;
	private final RectF bounds = new RectF();
	private final RectF drawRect = new RectF();
	private final Rect textBounds = new Rect();
	/**
	 * 101 and 102 both give the ready ring color, 102 adds a running dashed ring, 103 is sending
	 * and 104 is receiving; only 103 and 104 show the meter.
	 */
	private int state = 101;
	private int dashIndex;
	private boolean animating;
	/**
	 * Thirty dash phases built in setState and cycled by run().
	 */
	private final Vector<DashPathEffect> dashEffects = new Vector<DashPathEffect>();
	private IconStyle colorScheme;
	private Drawable micIcon;
	private Drawable micRecordingIcon;
	private boolean knobMode;
	/**
	 * Position committed at the end of the previous gesture segment; the live value is knobBase
	 * plus the turns since knobStartAngle plus knobWraps.
	 */
	private double knobBase;
	/**
	 * Start and last angles use -3π as a marker for "no valid angle", a value angleOf never
	 * returns otherwise.
	 */
	private double knobStartAngle;
	private double knobLastAngle;
	private int knobWraps;
	private double knobPosition;
	/**
	 * One full turn of position equals this many label units; with 20, position -0.5 is shown as
	 * "10 dB".
	 */
	private int unitsPerRevolution = 20;
	private float level;
	/**
	 * Scaled 0 to 100, since onDraw lights peakLevel * maxTicks / 100 bars.
	 */
	private float peakLevel;
	private boolean meterEnabled = true;
	private boolean touchEnabled = true;
	private boolean ignoreTopPadding = true;
	private boolean cancelOnMoveOut;
	private boolean clickCancelled;

	private void init(Context context)
	{
		engaged = false;
		tracking = false;
		level = 0;
		peakLevel = 0;

		setFocusable(true);
		// A software layer is used so the BlurMaskFilter shadows are drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Placeholder geometry until the first onDraw replaces it.
		radius = 1;
		ringWidth = 1;
		flatWidth = 0;

		resources = context.getResources();
		displayMetrics = resources.getDisplayMetrics();
		focusedColor = resources.getColor(R.color.ptt_button_face_focused);
		tickSize = Math.max(1, Math.round(dpToPx(20)));
		tickMargin = Math.max(1, Math.round(dpToPx(6)));
		tickGap = Math.max(1, Math.round(dpToPx(3)));
		ringStroke = (int)dpToPx(4);
		maxSize = (int)dpToPx(600);

		facePaint.setColor(resources.getColor(R.color.ptt_button_face_dark));
		facePaint.setStyle(Paint.Style.FILL);
		facePaint.setAntiAlias(true);
		facePaint.setStrokeWidth(dpToPx(0.5f));

		shadowBlur = new BlurMaskFilter(dpToPx(6), BlurMaskFilter.Blur.OUTER);
		pressedShadowBlur = new BlurMaskFilter(dpToPx(16), BlurMaskFilter.Blur.OUTER);

		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);

		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(ringStroke);
		ringPaint.setAntiAlias(true);
		ringPaint.setFilterBitmap(true);

		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(dpToPx(40));

		// Copies must come after ringPaint and facePaint are configured, so dashPaint inherits the
		// stroke style and width and the fill paints inherit fill and anti-aliasing.
		dashPaint.set(ringPaint);
		signalPaint.set(facePaint);
		sendingPaint.set(facePaint);
		lightTheme = false;

		invalidate();
	}

	private boolean hitTest(float x, float y, float r, float w)
	{
		// Moves the point to be relative to the center of bounds; with w > 0 the shape is a
		// central rectangle w wide and 2r tall with half-circle caps. Example: r 100, w 50, point
		// (60, 0) gives dx 35, and 35² < 100², so it hits.
		x -= bounds.width() / 2;
		x -= bounds.left;
		y -= bounds.height() / 2;
		y -= bounds.top;
		if (w > 0)
		{
			if (Math.abs(y) < r && Math.abs(x) < r + w / 2)
			{
				if (Math.abs(x) <= w / 2)
					return true;
				float dx = Math.abs(x) - w / 2;
				return dx * dx + y * y < r * r;
			}
			return false;
		}
		return x * x + y * y < r * r;
	}

	private void endKnobDrag()
	{
		// Commits the rotation before notifying the listener so knobBase already holds the final
		// value.
		if (!tracking)
			return;
		tracking = false;
		if (knobMode)
		{
			commitKnobRotation();
			if (knobListener != null)
				knobListener.onKnobReleased();
			knobMode = false;
			invalidate();
		}
	}

	private void dispatchPress()
	{
		// Reads as (clickable and enabled) or actionDisabled, so setting actionDisabled still lets
		// the callback through.
		boolean h = isClickable() && isEnabled() || actionDisabled;
		if (listener != null && h)
			listener.onButtonPressed(this);
		invalidate();
	}

	private void dispatchRelease(boolean isCancel)
	{
		boolean h = isClickable() && isEnabled() || actionDisabled;
		if (listener != null && h)
			listener.onButtonReleased(this, isCancel);
		invalidate();
	}

	// Returns the angle around the button center, or -3*PI when the point is too close to the center
	private double angleOf(float x, float y)
	{
		// Angle runs from 0 pointing down, to π/2 right, π up and 3π/2 left, in [0, 2π). Points
		// within 0.3 radius of the center (0.09 = 0.3²) return the marker. Example: offset (10,
		// 10) takes the second branch, π/2 - atan(1) = π/4.
		x -= bounds.width() / 2f;
		x -= bounds.left;
		y -= bounds.height() / 2;
		y -= bounds.top;
		if (x * x + y * y > 0.09f * radius * radius)
		{
			if (Math.abs(y) > Math.abs(x))
			{
				double a = Math.atan(x / y);
				if (y > 0)
					return a < 0 ? a + Math.PI * 2 : a;
				return a + Math.PI;
			}
			double a = Math.PI / 2 - Math.atan(y / x);
			return x > 0 ? a : a + Math.PI;
		}
		return -Math.PI * 3;
	}

	private void commitKnobRotation()
	{
		// Example: base 0, start π/2, last π and no wraps gives 0.25 turn. Resetting both angles
		// to the marker makes the next valid angle the new start.
		double p = knobBase + (knobLastAngle - knobStartAngle) / (Math.PI * 2) + knobWraps;
		if (p > 2)
			p = 2;
		else if (p < -2)
			p = -2;
		knobBase = p;
		knobLastAngle = knobStartAngle = -Math.PI * 3;
		knobWraps = 0;
	}

	public void setLightTheme(boolean v)
	{
		lightTheme = v;
		invalidate();
	}

	public void setTouchEnabled(boolean v)
	{
		touchEnabled = v;
	}

	public double getKnobPosition()
	{
		return knobPosition;
	}

	public Object getData()
	{
		return data;
	}

	public void setMeterEnabled(boolean v)
	{
		meterEnabled = v;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Stops the dash or meter loop and clears the dash effect; the second removeCallbacks also
		// drops a tick still pending when animating is already false.
		if (animating)
		{
			animating = false;
			removeCallbacks(this);
			dashPaint.setPathEffect(null);
		}
		removeCallbacks(this);

		// Clears listeners and cached icons; the icons reload lazily in onDraw.
		colorScheme = null;
		micRecordingIcon = null;
		micIcon = null;
		listener = null;
		knobListener = null;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();

		int topInset = (int)dpToPx(24);
		int bottomInset = (int)dpToPx(24);
		int leftInset = (int)dpToPx(24);
		int designWidth = getWidth();
		int designHeight = getHeight();
		int designRange = designWidth - leftInset * 2;
		// Diameter is the smallest of the width less the side insets, the height less the top and
		// bottom insets, and maxSize. Example at density 1: width 400 and height 500 give min(352,
		// 452) = 352.
		int designRangeOversized = Math.min(designRange, designHeight - topInset - bottomInset);
		int diameter = Math.min(maxSize, designRangeOversized);
		boolean isCenteredVertically = ListViews.isTablet() && !ListViews.isLandscape();

		radius = diameter / 2f;

		// In landscape, except the centered tablet layout, the shape stretches into a pill whose
		// flat part is at most one diameter; a flat part no wider than half the radius is dropped.
		// Example: designRange 700 and diameter 300 give flatWidth 300.
		if (designRange > diameter - topInset - bottomInset && !isCenteredVertically && ListViews.isLandscape())
		{
			flatWidth = Math.min(designRange - radius * 2f, radius * 2f);
			if (flatWidth <= radius / 2)
				flatWidth = 0;
		}
		else
			flatWidth = 0;

		dashPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_sending_light : R.color.ptt_button_ring_sending_dark));
		signalPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_signal_level_light : R.color.ptt_button_signal_level_dark));
		sendingPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_sending_light : R.color.ptt_button_ring_sending_dark));

		// Bounds span the full width; horizontal centering comes later from designWidth / 2.
		bounds.set(0, 0,
			designWidth,
			diameter);

		boolean overflow = bounds.height() + topInset + bottomInset + getPaddingTop() > designHeight;
		if (overflow && ignoreTopPadding)
			bounds.offset(0, topInset);
		else if (isCenteredVertically)
			bounds.offset(0, (designHeight - bounds.height()) / 2);
		else
		{
			bounds.offset(0, getPaddingTop() + topInset);
			if (overflow && !ignoreTopPadding)
			{
				// Shrinks the shape by the top inset so it fits below the padding, and reverts to
				// a plain circle.
				bounds.bottom -= topInset;
				diameter = (int)bounds.height();
				radius = diameter / 2f;
				flatWidth = 0;
			}
		}

		// Bars grow outward from the center in mirrored pairs. Example: width 400, tickSize 20 and
		// tickGap 3 give step 26 and 7 bars per side; peakLevel 50 lights i < 3.5, so 4 pairs.
		// Bars at i ≥ 7*7/8 = 6 use sendingPaint.
		if (meterEnabled && (state == 104 || state == 103))
		{
			float half = designWidth / 2.0f;
			float step = tickSize + tickGap * 2;
			int maxTicks = (int)(half / step);
			float top = designHeight - tickMargin;
			float bottom = designHeight - tickGap;
			float barWidth = (half - tickGap / 2) / ((float)maxTicks);
			for (int i = 0; i < maxTicks; i++)
			{
				if (i < peakLevel * maxTicks / 100.0)
				{
					Paint p = i < maxTicks * 7 / 8 ? signalPaint : sendingPaint;
					canvas.drawRect(half + tickGap / 2 + barWidth * i, top, half + tickGap / 2 + barWidth * (i + 1) - tickGap, bottom, p);
					canvas.drawRect(half - tickGap / 2 - barWidth * (i + 1) + tickGap, top, half - tickGap / 2 - barWidth * i, bottom, p);
				}
			}
		}

		// The pressed look needs engagement while the action is enabled.
		boolean e = engaged && !actionDisabled && isEnabled();
		if (!actionDisabled && isEnabled())
		{
			int color = lightTheme ? resources.getColor(e ? R.color.ptt_button_shadow_pressed_light : R.color.ptt_button_shadow_normal_light)
				: resources.getColor(e ? R.color.ptt_button_shadow_pressed_dark : R.color.ptt_button_shadow_normal_dark);
			// A color value of 0 skips the shadow.
			if (color != 0)
			{
				shadowPaint.setColor(color);
				shadowPaint.setMaskFilter(e ? pressedShadowBlur : shadowBlur);
				float w = dpToPx(e ? 16 : 6);
				// The shadow rect is pulled in by the blur width at the top and sides so the outer
				// blur spreads around the face.
				drawRect.set(designWidth / 2f - flatWidth / 2 - radius + w / 2, w + bounds.top,
					designWidth / 2f + flatWidth / 2 + radius - w / 2, bounds.top + diameter);
				canvas.drawRoundRect(drawRect, radius + w / 2, radius + w / 2, shadowPaint);
			}
		}
		drawRect.set(designWidth / 2f - flatWidth / 2 - radius, bounds.top,
			designWidth / 2f + flatWidth / 2 + radius, bounds.top + diameter);
		if (e)
			facePaint.setColor(lightTheme ? resources.getColor(R.color.ptt_button_pressed_light) : resources.getColor(R.color.ptt_button_pressed_dark));
		else
			facePaint.setColor(lightTheme ? resources.getColor(R.color.ptt_button_face_light) : resources.getColor(R.color.ptt_button_face_dark));
		facePaint.setStyle(Paint.Style.FILL);
		facePaint.setShader(null);
		canvas.drawRoundRect(drawRect, radius, radius, facePaint);

		// Focus tint is painted over the face fill, not instead of it.
		if (isFocused())
		{
			facePaint.setColor(focusedColor);
			canvas.drawRoundRect(drawRect, radius, radius, facePaint);
		}

		{
			// Reuses facePaint as a stroke for the edge; the fill setup above resets it on the
			// next draw.
			int color = lightTheme ? resources.getColor(e ? R.color.ptt_button_edge_pressed_light : R.color.ptt_button_edge_normal_light)
				: resources.getColor(e ? R.color.ptt_button_edge_pressed_dark : R.color.ptt_button_edge_normal_dark);
			if (color != 0)
			{
				facePaint.setColor(color);
				facePaint.setStyle(Paint.Style.STROKE);
				facePaint.setShader(null);
				canvas.drawRoundRect(drawRect, radius, radius, facePaint);
			}
		}

		if (isEnabled())
		{
			// Knob tracking overrides the state color; states outside 101 to 104 keep the previous
			// ring color.
			if (tracking && knobMode)
				ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_volume_ring_light : R.color.ptt_button_volume_ring_dark));
			else
			{
				switch (state)
				{
					case 101:
						ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_ready_light : R.color.ptt_button_ring_ready_dark));
						break;
					case 102:
						ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_ready_light : R.color.ptt_button_ring_ready_dark));
						break;
					case 104:
						ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_receiving_light : R.color.ptt_button_ring_receiving_dark));
						break;
					case 103:
						ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_sending_light : R.color.ptt_button_ring_sending_dark));
						break;
				}
			}
		}
		else
			ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_ring_disabled_light : R.color.ptt_button_ring_disabled_dark));

		float ringDefaultSize = dpToPx(20);
		ringWidth = ringDefaultSize;
		// The ring is 20 dp wide, halved on small buttons. Example at density 1: radius 50 ≤ 60
		// gives ringWidth 10 and ring radius 40.
		if (radius <= (int)(ringDefaultSize * 3))
			ringWidth = ringDefaultSize / 2;
		float r = radius - ringWidth;

		if (tracking && knobMode)
		{
			// Skips the ring when the face is thinner than the ring width.
			if (drawRect.height() >= radius - r)
			{
				canvas.drawCircle(designWidth / 2f, bounds.top + diameter / 2f, r, ringPaint);

				ringPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_volume_indicator_light : R.color.ptt_button_volume_indicator_dark));
				// Position is negated for display. The arc is 16° wide and centered on the rounded
				// unit step, measured from the top. Example: 20 units and position -0.25 give d
				// 0.25 and 5 steps, so 90° - 98° = -8°, an arc pointing right, labelled "5 dB".
				double d = -knobPosition;
				float a1 = 360f / unitsPerRevolution * (float)Math.round(unitsPerRevolution * d) - 90 - 8;
				drawRect.set(designWidth / 2f - r, bounds.top + diameter / 2f - r,
					designWidth / 2f + r, bounds.top + diameter / 2f + r);
				canvas.drawArc(drawRect, a1, 16, false, ringPaint);

				textPaint.setColor(resources.getColor(lightTheme ? R.color.ptt_button_volume_text_light : R.color.ptt_button_volume_text_dark));
				float textSize = Math.min(dpToPx(40), diameter / 6f);
				textPaint.setTextSize(textSize);
				String message = Math.round(unitsPerRevolution * d) + " dB";
				textPaint.getTextBounds(message, 0, message.length(), textBounds);
				// textBounds.top is negative, so subtracting it and half the height centers the
				// text on the button's middle.
				canvas.drawText(message, designWidth / 2f, bounds.top + diameter / 2f - textBounds.top - textBounds.height() / 2f, textPaint);
			}
		}
		else
		{
			drawRect.set(designWidth / 2f - r - flatWidth / 2, bounds.top + diameter / 2f - r,
				designWidth / 2f + r + flatWidth / 2, bounds.top + diameter / 2f + r);

			if (drawRect.height() >= radius - r)
			{
				canvas.drawRoundRect(drawRect, r, r, ringPaint);

				if (state == 102)
					canvas.drawRoundRect(drawRect, r, r, dashPaint);
			}

			SeldezoBaseApplication.getInstance();
			// The icon shows recording whenever an outgoing message exists, whatever the state
			// value.
			boolean isRecording = (SeldezoClientHelper.getClient().getMessageManager().getOutgoingMessage() != null);

			IconStyle colors;
			if (lightTheme)
				colors = IconStyle.LIGHT;
			else
				colors = IconStyle.DARK;
			// A theme change drops both cached icons so they reload in the new style.
			if (colorScheme != colors)
			{
				micIcon = null;
				micRecordingIcon = null;
			}
			colorScheme = colors;

			Drawable i;
			if (isRecording)
			{
				if (micRecordingIcon == null)
					micRecordingIcon = IconHelper.loadDrawable("ic_microphone_recording", colors, (int)dpToPx(48));
				i = micRecordingIcon;
			}
			else
			{
				if (micIcon == null)
					micIcon = IconHelper.loadDrawable("ic_microphone", colors, (int)dpToPx(48));
				i = micIcon;
			}
			if (i != null)
			{
				int w = i.getIntrinsicWidth();
				int h = i.getIntrinsicHeight();
				// The icon is drawn only when it fits inside the ring, r > ringStroke + h / 2.5.
				if (w > 0 && h > 0 && r > ringStroke + h / 2.5f)
				{
					// Restarts from the saved state so the translation starts clean, and the final
					// restore stays balanced with this save.
					canvas.restore();
					canvas.save();
					i.setBounds(0, 0, w, h);

					canvas.translate(designWidth / 2f - w / 2f, bounds.top + diameter / 2f - h / 2f);
					i.draw(canvas);
				}
			}
		}

		canvas.restore();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == 23 || keyCode == 66)
		{
			// Repeat count 0 and the engaged check keep a held key from pressing again.
			if (event.getRepeatCount() == 0 && !engaged)
			{
				engaged = true;
				dispatchPress();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == 23 || keyCode == 66)
		{
			if (engaged)
			{
				engaged = false;
				dispatchRelease(false);
				// Consumes the key up only when it ended a press.
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base handling runs first, but its result is not used.
		super.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A down outside the shape or during tracking does not press; it keeps the gesture
				// only when y is below a quarter of the bounds height, which lets later moves
				// start knob tracking.
				if (!hitTest(x, y, radius, flatWidth) || tracking)
					return y > bounds.height() / 4f;
				if (!engaged)
				{
					engaged = true;
					dispatchPress();
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				if (touchEnabled && (hitTest(x, y, radius, flatWidth) || tracking))
				{
					// Knob tracking needs a gesture that is not engaged and was not cancelled by
					// moving out.
					if (!engaged && !clickCancelled)
					{
						if (!tracking)
						{
							tracking = true;
							// If the touch starts inside the dead zone, the start stays the marker
							// and the first valid angle becomes the start.
							knobLastAngle = knobStartAngle = angleOf(x, y);
							if (knobListener != null && knobListener.canEnterKnobMode())
							{
								knobMode = true;
								Logger.logVerbose("Enter knob mode at " + (knobStartAngle * 180 / Math.PI));
								invalidate();
							}
						}
						else if (knobMode)
						{
							double a = angleOf(x, y);
							if (a == -Math.PI * 3)
							{
								// Entering the dead zone commits the turns made so far, so leaving
								// it again resumes from the new base.
								if (knobLastAngle != -Math.PI * 3)
									commitKnobRotation();
							}
							else
							{
								// Count full turns when the angle wraps around zero
								if (knobLastAngle != -Math.PI * 3)
								{
									// Crossing zero adds or removes a full turn. Example: last 6.1
									// rad and new 0.17 rad gives wraps 1, and (0.17 - 6.1) / 2π +
									// 1 ≈ 0.056 turn.
									if (a < Math.PI / 2 && knobLastAngle > Math.PI * 3 / 2)
										knobWraps++;
									else if (knobLastAngle < Math.PI / 2 && a > Math.PI * 3 / 2)
										knobWraps--;
								}
								else
									knobStartAngle = a;
								knobLastAngle = a;
							}
							double p = knobBase + (knobLastAngle - knobStartAngle) / (Math.PI * 2) + knobWraps;
							if (p > 2)
								p = 2;
							else if (p < -2)
								p = -2;
							// Changes under 0.005 turn are not reported, which limits listener
							// calls during small jitters.
							if (Math.abs(p - knobPosition) > 0.005)
							{
								knobPosition = p;
								if (knobListener != null)
									knobListener.onKnobPositionChanged(p);
							}
							invalidate();
						}
					}
				}
				else
				{
					// Leaving the shape while not tracking ends any knob gesture; with
					// cancelOnMoveOut the press ends as a cancel, and clickCancelled blocks
					// tracking until the finger lifts.
					endKnobDrag();
					if (cancelOnMoveOut && engaged && !hitTest(x, y, radius, flatWidth))
					{
						engaged = false;
						dispatchRelease(true);
						clickCancelled = true;
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// An engaged gesture returns right after the release, skipping endKnobDrag and the
				// clickCancelled reset; a release with no press clears both.
				boolean isCancel = event.getAction() == MotionEvent.ACTION_CANCEL;
				if (engaged)
				{
					engaged = false;
					dispatchRelease(isCancel);
					return true;
				}
				endKnobDrag();
				clickCancelled = false;
				break;
		}
		return false;
	}

	@Override
	public void run()
	{
		// State 102 steps to the next dash phase every 20 ms and reposts itself.
		if (state == 102)
		{
			dashIndex++;
			if (dashIndex >= dashEffects.size())
				dashIndex = 0;
			if (!dashEffects.isEmpty())
				dashPaint.setPathEffect(dashEffects.get(dashIndex));
			invalidate();
			removeCallbacks(this);
			postDelayed(this, 20);
		}
		else
		{
			// Other states end the loop by not reposting.
			if (state != 104 && state != 103)
				return;
			SeldezoBaseApplication.getInstance();
			MessageManager mm = SeldezoClientHelper.getClient().getMessageManager();
			IncomingMessage im = mm.getActiveMessage();
			OutgoingVoiceMessage om = mm.getOutgoingMessage();
			if (im != null)
				level = im.getKind();
			else if (om != null)
				level = om.getLevel();
			else
			{
				// With no active message, level and peak decay by 10% per tick.
				level *= 0.9;
				peakLevel *= 0.9;
			}
			// Peak jumps up to the level and otherwise decays. Example: level 80 over peak 50 sets
			// 80; a next level of 40 leaves peak 72.
			if (level > peakLevel)
				peakLevel = level;
			else
				peakLevel *= 0.9;
			int h = getHeight();
			// Redraws only the bottom strip, tickMargin tall, where the meter is.
			invalidate(0, h - (int)tickMargin, getWidth(), h);
			removeCallbacks(this);
			postDelayed(this, 20);
		}
	}

	public void setActionDisabled(boolean disabled)
	{
		actionDisabled = disabled;
	}

	public void setAllowToIgnoreTopPadding(boolean allow)
	{
		if (ignoreTopPadding == allow)
			return;

		ignoreTopPadding = allow;
		// Placement in onDraw depends on this flag, so layout and drawing are both redone.
		requestLayout();
		invalidate();
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public void setKnobListener(KnobListener knobListener)
	{
		this.knobListener = knobListener;
	}

	public void setKnobPosition(double value)
	{
		// While dragging with a valid angle, the start moves to the current angle so the gesture's
		// earlier turns are not added on top of the new value.
		if (tracking && knobLastAngle != -Math.PI * 3)
		{
			knobStartAngle = knobLastAngle;
			knobWraps = 0;
		}
		if (value > 2)
			value = 2;
		else if (value < -2)
			value = -2;
		// Sets both the shown and the committed position, so the next gesture starts from this
		// value.
		knobPosition = knobBase = value;
		if (tracking)
			invalidate();
	}

	public void setListener(ButtonListener listener)
	{
		this.listener = listener;
	}

	public void setMovingOutsideBoundsCancelsClick(boolean v)
	{
		cancelOnMoveOut = v;
	}

	public void setPlateFocusedColor(int c)
	{
		this.focusedColor = c;
	}

	public void setState(int state)
	{
		if (state == this.state)
			return;
		this.state = state;

		// Stops any running loop first; animating is false after this, so the check below only
		// tests the state.
		if (animating)
		{
			animating = false;
			removeCallbacks(this);
			dashPaint.setPathEffect(null);
		}
		if ((this.state == 102 || this.state == 104 || this.state == 103)
			&& !animating)
		{
			// 102 always animates; 103 and 104 animate only when the meter is enabled.
			if (this.state == 102 || (this.state == 104 || this.state == 103) && meterEnabled)
			{
				animating = true;
				dashIndex = 0;
				level = 0;
				peakLevel = 0;
				if (this.state == 102)
				{
					// Precompute dash phases for the running ring animation
					float f = flatWidth * 2f + (float)((radius - this.ringWidth) * (Math.PI * 2));
					final int dotsHalf = (int)(f / (dpToPx(40) * 2f));
					float dashLength = f / (dotsHalf * 2f);
					dashLength = Math.max(dashLength, dpToPx(5));
					dashEffects.clear();
					dashEffects.ensureCapacity(30);
					float[] intervals = {dashLength, dashLength};
					// Each phase shifts by 1/30 of a dash period, so 30 ticks of 20 ms move the
					// pattern one full period in 600 ms.
					for (int i = 0; i < 30; i++)
						dashEffects.add(new DashPathEffect(intervals, -i * dashLength * 2f / 30));
					if (!dashEffects.isEmpty())
						dashPaint.setPathEffect(dashEffects.get(dashIndex % dashEffects.size()));
				}
				removeCallbacks(this);
				postDelayed(this, 20);
			}
		}
		invalidate();
	}

	public void setUnitsPerRevolution(int u)
	{
		// Sets the step size for both the indicator arc and the label.
		unitsPerRevolution = u;
	}
}
