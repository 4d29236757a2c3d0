package com.seldezo.ui.photoview;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch, drag and double-tap zoom for an ImageView. The image is fitted to the view at scale 1;
 * the zoom, between the minimum and maximum scale, is applied on top of that fit and the image is
 * kept from leaving the view. Double tap steps minimum -> medium -> maximum -> minimum.
 */
public class ZoomController implements View.OnTouchListener {

	public interface ScaleChangeListener {
		/**
		 * A pinch changed the scale by scaleFactor around the focus point.
		 */
		void onScaleChange(float scaleFactor, float focusX, float focusY);

		/**
		 * The shown part of the image changed (scale or position).
		 */
		void onScaleStateChanged();
	}

	public interface ViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float minScale = 1.0f;
	private float mediumScale = 1.75f;
	private float maxScale = 3.0f;
	private ScaleChangeListener scaleListener;
	private ViewTapListener tapListener;

	@SuppressLint("ClickableViewAccessibility")
	public ZoomController(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				if (Float.isNaN(factor) || Float.isInfinite(factor))
					return false;
				float scale = getScale();
				// The factor is limited so the scale stays in range.
				factor = Math.max(minScale / scale, Math.min(maxScale / scale, factor));
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				if (scaleListener != null)
					scaleListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scaleDetector.isInProgress())
					return false;
				zoomMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null)
					tapListener.onViewTap(ZoomController.this.imageView, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float next = scale < mediumScale ? mediumScale : (scale < maxScale ? maxScale : minScale);
				setScale(next, e.getX(), e.getY());
				return true;
			}
		});
		updateBaseMatrix();
	}

	public void setMinimumScale(float value) {
		minScale = value;
	}

	public void setMediumScale(float value) {
		mediumScale = value;
	}

	public void setMaximumScale(float value) {
		maxScale = value;
	}

	public void setScale(float scale) {
		setScale(scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
	}

	public void setScale(float scale, float focusX, float focusY) {
		scale = Math.max(minScale, Math.min(maxScale, scale));
		zoomMatrix.setScale(scale, scale, focusX, focusY);
		apply();
	}

	public float getScale() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * True while the image is shown larger than its fitted size.
	 */
	public boolean isZoomed() {
		return getScale() > minScale + 0.01f;
	}

	public void setOnScaleChangeListener(ScaleChangeListener listener) {
		scaleListener = listener;
	}

	public void setOnViewTapListener(ViewTapListener listener) {
		tapListener = listener;
	}

	/**
	 * Detaches from the view; the owner restores its scale type and matrix.
	 */
	public void cleanup() {
		imageView.setOnTouchListener(null);
		scaleListener = null;
		tapListener = null;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (imageView.getDrawable() == null)
			return false;
		boolean handled = scaleDetector.onTouchEvent(event);
		handled |= gestureDetector.onTouchEvent(event);
		// While zoomed the parent (a pager) must not take the drag.
		if (v.getParent() != null)
			v.getParent().requestDisallowInterceptTouchEvent(isZoomed());
		return handled || isZoomed();
	}

	/**
	 * Fits the drawable into the view, centered (the FIT_CENTER the owner uses unzoomed).
	 */
	private void updateBaseMatrix() {
		Drawable d = imageView.getDrawable();
		baseMatrix.reset();
		int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	/**
	 * Keeps the zoomed image inside the view (centered when smaller) and shows it.
	 */
	private void apply() {
		Drawable d = imageView.getDrawable();
		if (d != null) {
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float vw = imageView.getWidth(), vh = imageView.getHeight();
			float dx = rect.width() <= vw ? (vw - rect.width()) / 2 - rect.left
				: (rect.left > 0 ? -rect.left : (rect.right < vw ? vw - rect.right : 0));
			float dy = rect.height() <= vh ? (vh - rect.height()) / 2 - rect.top
				: (rect.top > 0 ? -rect.top : (rect.bottom < vh ? vh - rect.bottom : 0));
			zoomMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
			imageView.setImageMatrix(drawMatrix);
		}
		if (scaleListener != null)
			scaleListener.onScaleStateChanged();
	}
}
