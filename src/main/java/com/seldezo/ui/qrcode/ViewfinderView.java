package com.seldezo.ui.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview outside the frame that the scanner decodes and outlines the frame.
 */
public class ViewfinderView extends View {
	private final Paint maskPaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect frame;
	private Point frameSize;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(0x60000000);
		framePaint.setColor(0xffffffff);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * @param frame       the decoded frame, in the coordinates of a view of frameSize
	 * @param frameSize   the size the frame coordinates refer to
	 * @param previewSize the camera preview size (the frame keeps its place whatever it is)
	 */
	public void setFrameMetrics(Rect frame, Point frameSize, Point previewSize) {
		this.frame = frame;
		this.frameSize = frameSize;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = frame;
		if (f == null || frameSize == null || frameSize.x <= 0 || frameSize.y <= 0) {
			return;
		}
		float sx = (float) getWidth() / frameSize.x;
		float sy = (float) getHeight() / frameSize.y;
		float left = f.left * sx, top = f.top * sy, right = f.right * sx, bottom = f.bottom * sy;
		int width = getWidth();
		int height = getHeight();
		canvas.drawRect(0, 0, width, top, maskPaint);
		canvas.drawRect(0, top, left, bottom, maskPaint);
		canvas.drawRect(right, top, width, bottom, maskPaint);
		canvas.drawRect(0, bottom, width, height, maskPaint);
		canvas.drawRect(left, top, right, bottom, framePaint);
	}
}
