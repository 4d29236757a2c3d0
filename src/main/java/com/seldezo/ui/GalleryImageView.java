package com.seldezo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.seldezo.ui.photoview.ZoomController;

// GalleryImageView = HistoryImageView + zoom controller.
public class GalleryImageView extends HistoryImageView implements ZoomController.ScaleChangeListener, ZoomController.ViewTapListener {

	public interface Events {
		/**
		 * The user zoomed the content.
		 */
		void onZoomStarted(GalleryImageView view);

		/**
		 * The zoomed content has changed.
		 */
        void onZoomUpdated(GalleryImageView view);

		/**
		 * The content is no longer zoomed.
		 */
		void onZoomEnded(GalleryImageView view);

		/**
		 * Image was tapped by the user.
		 */
		void onTap(GalleryImageView view);

		/**
		 * View's image has changed.
		 * Use {@code view.isReady()} and {@code view.getImageRef()} to acquire the image.
		 * @param imageKey View's image that has been changed.
		 */
		void onImageChanged(GalleryImageView view, String imageKey);
	}

	public GalleryImageView(Context context) {
		super(context);
		// The unzoomed state is FIT_CENTER with no image matrix, the same state releasePhotoView
		// restores.
		this.setScaleType(ScaleType.FIT_CENTER);
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setScaleType(ScaleType.FIT_CENTER);
	}

	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setScaleType(ScaleType.FIT_CENTER);
	}

	private boolean attached;
	private boolean active;
	private ZoomController photoView;
	private boolean scaled;
	private Events events;

	/**
	 * Starts or stops photoView based on current view state.
	 * This method does nothing in case there are no changes.
	 */
	private void updatePhotoView() {
		// The zoom controller exists only while all four flags hold, and any of them turning false
		// disposes it. A second call while it exists does nothing.
		if (this.attached && this.active && this.large && this.ready) {
			if (this.photoView == null) {
				this.setScaleType(ScaleType.FIT_CENTER);
				this.setImageMatrix(null);
				ZoomController p = new ZoomController(this);
				this.photoView = p;
				// The scale range is 1 to 9 with medium 3, and the image starts at the minimum.
				p.setMinimumScale(1.0f);
				p.setMaximumScale(9.0f);
				p.setMediumScale(3.0f);
				p.setScale(1.0f);
				p.setOnScaleChangeListener(this);
				p.setOnViewTapListener(this);
			}
		}
		else
			this.releasePhotoView();
	}

	/**
	 * Checks if the photoView is active and disposes all related resources
	 * in case it is.
	 */
	private void releasePhotoView() {
		ZoomController p = this.photoView;
		if (p == null)
			return;
		p.cleanup();
		this.photoView = null;
		this.setScaleType(ScaleType.FIT_CENTER);
		this.setImageMatrix(null);
		// A zoom in progress is reported as ended, so the host is not left in the zoomed state
		// after the controller is gone.
		if (this.scaled) {
			this.scaled = false;
			if (this.events != null)
				this.events.onZoomEnded(this);
		}
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		if (this.events != null)
			this.events.onTap(this);
	}

	@Override
	public void onScaleChange(float scaleFactor, float focusX, float focusY) {
		// Empty implementation.
	}

	@Override
	public void onScaleStateChanged() {
		// Only transitions are reported: becoming zoomed starts, leaving zoom ends, and staying
		// zoomed sends an update. Nothing is sent while unzoomed.
		boolean scaled = this.photoView != null && this.photoView.isZoomed();
		if (this.scaled != scaled) {
			this.scaled = scaled;
			if (this.events != null) {
				if (scaled)
					this.events.onZoomStarted(this);
				else
					this.events.onZoomEnded(this);
			}
		}
		else if (scaled) {
			if (this.events != null)
				this.events.onZoomUpdated(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.attached = true;
		this.updatePhotoView();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.attached = false;
		this.updatePhotoView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recreate the zoom controller for the new size.
		this.releasePhotoView();
		this.updatePhotoView();
	}

	@Override
	protected void onImageChanged(String imageKey) {
		if (this.events != null)
			this.events.onImageChanged(this, imageKey);
	}

	public void setActive(boolean active) {
		this.active = active;
		this.updatePhotoView();
	}

	public void setEvents(Events events) {
		this.events = events;
	}

	/**
	 * Drops any zoom: the zoom controller is disposed and, if the view still qualifies, made anew
	 * at the minimum scale.
	 */
	public void resetZoom() {
		this.releasePhotoView();
		this.updatePhotoView();
	}

	/**
	 * True when the large image is loaded and shown.
	 */
	public boolean isFullyShown() {
		return this.large && this.ready;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The controller is dropped before the drawable changes and rebuilt after it, so it never
		// works on the old image. setImageRef in the base class also comes through here.
		this.releasePhotoView();
		super.setImageDrawable(drawable);
		this.updatePhotoView();
	}

	@Override
	public void reset() {
		// super.reset() clears the drawable while events is still set, so a pending onZoomEnded is
		// delivered before the listener is dropped.
		super.reset();
		this.active = false;
		this.events = null;
	}
}
