package com.seldezo.ui.camera.cropping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop window over it. The window can be moved and,
 * unless locked, resized by touch or by the step methods; getCroppedImage cuts the window's part
 * out of the picture.
 */
public class CropImageView extends View {

	public enum Guidelines { OFF, ON_TOUCH, ON }

	public enum ScaleType { FIT_CENTER, CENTER_INSIDE }

	private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint maskPaint = new Paint();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	/** Where the picture is drawn and where the crop window is, both in view coordinates. */
	private final RectF imageRect = new RectF();
	private final RectF cropRect = new RectF();

	private Bitmap bitmap;
	private ScaleType scaleType = ScaleType.FIT_CENTER;
	private Guidelines guidelines = Guidelines.ON_TOUCH;
	private boolean locked;
	private int aspectX, aspectY;
	private int snapRadius;
	private int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
	private int minResultWidth, minResultHeight, maxResultWidth, maxResultHeight;
	private int touchMode = NONE;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		snapRadius = (int) (10 * density);
		maskPaint.setColor(0x99000000);
		borderPaint.setColor(0xffffffff);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * density);
		guidePaint.setColor(0x80ffffff);
		guidePaint.setStrokeWidth(density);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		layoutImage();
		resetCropWindow();
		invalidate();
	}

	public boolean hasImage() {
		return bitmap != null;
	}

	/** Drops the picture; the view shows nothing until the next setImageBitmap. */
	public void clearImage() {
		bitmap = null;
		imageRect.setEmpty();
		cropRect.setEmpty();
		invalidate();
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		layoutImage();
		resetCropWindow();
		invalidate();
	}

	public void setGuidelines(Guidelines guidelines) {
		this.guidelines = guidelines;
		invalidate();
	}

	/** A locked window keeps its size: it has no handles and only moves. */
	public void setLocked(boolean locked) {
		this.locked = locked;
		invalidate();
	}

	public void setSnapRadius(int snapRadius) {
		this.snapRadius = snapRadius;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		requestLayout();
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		requestLayout();
	}

	/** Fixes the window's width to height ratio, e.g. 1, 1 for a square. */
	public void setAspectRatio(int aspectX, int aspectY) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		resetCropWindow();
		invalidate();
	}

	/** The cropped picture is scaled down to fit this size. */
	public void setMaxCropResultSize(int width, int height) {
		maxResultWidth = width;
		maxResultHeight = height;
	}

	/** The window is not made smaller than this size of the picture. */
	public void setMinCropResultSize(int width, int height) {
		minResultWidth = width;
		minResultHeight = height;
	}

	/** Turns the picture by the degrees (clockwise) and starts a new window. */
	public void rotateImage(int degrees) {
		if (bitmap == null) {
			return;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
	}

	public void moveCropWindow(float dx, float dy) {
		cropRect.offset(dx, dy);
		keepInside(true);
		invalidate();
	}

	/** Zooms into the picture by the factor: the window shrinks (factor above 1) or grows about its centre. */
	public void zoomCropWindow(float factor) {
		if (factor <= 0) {
			return;
		}
		float cx = cropRect.centerX(), cy = cropRect.centerY();
		float w = cropRect.width() / factor, h = cropRect.height() / factor;
		float scale = Math.min(1f, Math.min(imageRect.width() / w, imageRect.height() / h));
		w *= scale;
		h *= scale;
		cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
		keepMinimum();
		keepInside(true);
		invalidate();
	}

	/** The height and width steps leave a locked window, or one of a fixed aspect ratio, as it is. */
	public void changeCropHeight(int delta) {
		if (locked || aspectX > 0 && aspectY > 0) {
			return;
		}
		cropRect.inset(0, -delta / 2f);
		keepMinimum();
		keepInside(false);
		invalidate();
	}

	public void changeCropWidth(int delta) {
		if (locked || aspectX > 0 && aspectY > 0) {
			return;
		}
		cropRect.inset(-delta / 2f, 0);
		keepMinimum();
		keepInside(false);
		invalidate();
	}

	/** The part of the shown picture under the window, scaled down to the maximum result size. */
	public Bitmap getCroppedImage() {
		return bitmap == null ? null : getCroppedImage(bitmap, this);
	}

	/**
	 * Cuts the window's part out of source, a picture of the same content as the one shown (it may
	 * be larger). view is the view whose window is used.
	 */
	public Bitmap getCroppedImage(Bitmap source, CropImageView view) {
		RectF image = view.imageRect;
		RectF crop = view.cropRect;
		if (source == null || image.width() <= 0 || image.height() <= 0) {
			return null;
		}
		float sx = source.getWidth() / image.width();
		float sy = source.getHeight() / image.height();
		int left = clamp(Math.round((crop.left - image.left) * sx), 0, source.getWidth() - 1);
		int top = clamp(Math.round((crop.top - image.top) * sy), 0, source.getHeight() - 1);
		int width = clamp(Math.round(crop.width() * sx), 1, source.getWidth() - left);
		int height = clamp(Math.round(crop.height() * sy), 1, source.getHeight() - top);
		Bitmap result = Bitmap.createBitmap(source, left, top, width, height);
		int maxW = view.maxResultWidth, maxH = view.maxResultHeight;
		if (maxW > 0 && maxH > 0 && (width > maxW || height > maxH)) {
			float scale = Math.min((float) maxW / width, (float) maxH / height);
			result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		}
		return result;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(Math.min(getMeasuredWidth(), maxWidth), Math.min(getMeasuredHeight(), maxHeight));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutImage();
		resetCropWindow();
	}

	private void layoutImage() {
		matrix.reset();
		imageRect.setEmpty();
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		if (scaleType == ScaleType.CENTER_INSIDE) {
			scale = Math.min(scale, 1f);
		}
		float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
		float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		matrix.postScale(scale, scale);
		matrix.postTranslate(left, top);
		imageRect.set(left, top, left + w, top + h);
	}

	/** The largest window of the aspect ratio (or the whole picture) centred on the picture. */
	private void resetCropWindow() {
		if (imageRect.isEmpty()) {
			cropRect.setEmpty();
			return;
		}
		float w = imageRect.width(), h = imageRect.height();
		if (aspectX > 0 && aspectY > 0) {
			if (w * aspectY > h * aspectX) {
				w = h * aspectX / aspectY;
			} else {
				h = w * aspectY / aspectX;
			}
		}
		cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
	}

	/** The smallest window size in view coordinates that the minimum result size allows. */
	private void keepMinimum() {
		if (bitmap == null || imageRect.isEmpty()) {
			return;
		}
		float minW = Math.max(2f * snapRadius, minResultWidth * imageRect.width() / bitmap.getWidth());
		float minH = Math.max(2f * snapRadius, minResultHeight * imageRect.height() / bitmap.getHeight());
		if (cropRect.width() < minW) {
			cropRect.inset((cropRect.width() - Math.min(minW, imageRect.width())) / 2, 0);
		}
		if (cropRect.height() < minH) {
			cropRect.inset(0, (cropRect.height() - Math.min(minH, imageRect.height())) / 2);
		}
	}

	/** Brings the window back over the picture, by moving it or by cutting it at the picture's edges. */
	private void keepInside(boolean move) {
		if (move) {
			float dx = Math.max(0, imageRect.left - cropRect.left) - Math.max(0, cropRect.right - imageRect.right);
			float dy = Math.max(0, imageRect.top - cropRect.top) - Math.max(0, cropRect.bottom - imageRect.bottom);
			cropRect.offset(dx, dy);
		}
		if (!cropRect.intersect(imageRect)) {
			resetCropWindow();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, matrix, bitmapPaint);
		RectF c = cropRect;
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, c.top, maskPaint);
		canvas.drawRect(imageRect.left, c.bottom, imageRect.right, imageRect.bottom, maskPaint);
		canvas.drawRect(imageRect.left, c.top, c.left, c.bottom, maskPaint);
		canvas.drawRect(c.right, c.top, imageRect.right, c.bottom, maskPaint);
		if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touchMode != NONE)) {
			for (int i = 1; i < 3; i++) {
				float x = c.left + c.width() * i / 3, y = c.top + c.height() * i / 3;
				canvas.drawLine(x, c.top, x, c.bottom, guidePaint);
				canvas.drawLine(c.left, y, c.right, y, guidePaint);
			}
		}
		canvas.drawRect(c, borderPaint);
		if (!locked) {
			float r = borderPaint.getStrokeWidth() * 3;
			canvas.drawCircle(c.left, c.top, r, borderPaint);
			canvas.drawCircle(c.right, c.top, r, borderPaint);
			canvas.drawCircle(c.left, c.bottom, r, borderPaint);
			canvas.drawCircle(c.right, c.bottom, r, borderPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || bitmap == null) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchMode = hitTest(x, y);
				lastX = x;
				lastY = y;
				invalidate();
				return touchMode != NONE;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == NONE) {
					return false;
				}
				drag(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchMode = NONE;
				invalidate();
				return true;
			default:
				return false;
		}
	}

	/** Which edges a touch takes: those within the snap radius, or the whole window when inside it. */
	private int hitTest(float x, float y) {
		int mode = NONE;
		if (!locked && y >= cropRect.top - snapRadius && y <= cropRect.bottom + snapRadius
				&& x >= cropRect.left - snapRadius && x <= cropRect.right + snapRadius) {
			if (Math.abs(x - cropRect.left) <= snapRadius) mode |= LEFT;
			if (Math.abs(x - cropRect.right) <= snapRadius) mode |= RIGHT;
			if (Math.abs(y - cropRect.top) <= snapRadius) mode |= TOP;
			if (Math.abs(y - cropRect.bottom) <= snapRadius) mode |= BOTTOM;
		}
		if (mode == NONE && cropRect.contains(x, y)) {
			mode = MOVE;
		}
		return mode;
	}

	private void drag(float dx, float dy) {
		if (touchMode == MOVE) {
			moveCropWindow(dx, dy);
			return;
		}
		RectF r = new RectF(cropRect);
		if ((touchMode & LEFT) != 0) r.left += dx;
		if ((touchMode & RIGHT) != 0) r.right += dx;
		if ((touchMode & TOP) != 0) r.top += dy;
		if ((touchMode & BOTTOM) != 0) r.bottom += dy;
		if (aspectX > 0 && aspectY > 0) {
			// The height follows the width, growing away from the dragged top or bottom edge.
			float h = r.width() * aspectY / aspectX;
			if ((touchMode & TOP) != 0) r.top = r.bottom - h; else r.bottom = r.top + h;
		}
		if (r.width() > 0 && r.height() > 0 && imageRect.contains(r)) {
			cropRect.set(r);
			keepMinimum();
		}
	}
}
