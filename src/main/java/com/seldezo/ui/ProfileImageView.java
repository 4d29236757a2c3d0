/*
 * A custom image view that draws a contact avatar from one to four tiles, as a single image or a
 * split grid, with optional back color, spacer lines, foreground overlay and a status badge. Tile
 * setters fill the synchronized tiles and tileKeys arrays, mark the cache invalid and call
 * refresh. onDraw either paints the tiles directly through drawTiles or renders them once into a
 * square cache bitmap that is shown through a shader as a circle or rectangle. The cache is
 * rebuilt on the next draw whenever cacheValid has been cleared, and detaching from the window
 * drops it unless retainCaches was set.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import com.seldezo.core.Styleables;
import com.seldezo.core.cache.DrawableSource;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconNode;
import app.cache.RefCountedHandle;
import app.contacts.avatar.IconSize;
import app.contacts.avatar.InitialsDrawable;
import app.device.StringHelpers;

/**
 * Tile state is guarded by the view's own monitor, while drawing takes a retained snapshot of it,
 * so tiles may be changed from other threads.
 */
public class ProfileImageView extends AppCompatImageView {
	public final static int DEFAULT_INDEX = 0;

	// ---------------------------------------------------------------------------
	// Initialization
	// ---------------------------------------------------------------------------

	public ProfileImageView(Context context) {
		this(context, null, 0);
	}

	public ProfileImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	/**
	 * The XML attributes are read only when an AttributeSet is given, so views built in code keep
	 * transparent colors, a zero spacer and a non-circular shape until the setters change them.
	 */
	public ProfileImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);

		setWillNotDraw(false);
		setWillNotCacheDrawing(false);

		// The creating thread is recorded so that refresh can tell whether it may invalidate
		// directly or must post to the view.
		threadId = Thread.currentThread().getId();

		if (attributeSet != null) {
			TypedArray a = context.obtainStyledAttributes(attributeSet, Styleables.ProfileImageView, defStyle, 0);
			if (a != null) {
				backColor = a.getColor(Styleables.ProfileImageView_profileImageViewBackColor, Color.TRANSPARENT);
				spacerColor = a.getColor(Styleables.ProfileImageView_profileImageViewSpacerColor, Color.TRANSPARENT);
				spacerWidth = a.getDimension(Styleables.ProfileImageView_profileImageViewSpacerWidth, 0.0f);
				circular = a.getBoolean(Styleables.ProfileImageView_profileImageViewCircular, false);
				retainCaches = a.getBoolean(Styleables.ProfileImageView_retainCaches, false);

				a.recycle();
			}
		}

		// A negative spacer width from XML is clamped to zero, because drawTiles uses half of it
		// to shrink tile rectangles.
		if (spacerWidth < 0.0f) {
			spacerWidth = 0.0f;
		}
	}

	// ---------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;

		// With retainCaches set, the bitmap cache, tiles and drawables outlive detachment so a
		// reattached view can draw without reloading.
		if (retainCaches) {
			return;
		}

		// Everything the view holds is dropped here, so after a detach the owner has to set tiles
		// and the status and foreground drawables again.
		cacheValid = false;
		recycleCache();
		clearTiles();
		statusDrawable = null;
		foregroundDrawable = null;
	}

	/**
	 * The status icon size is the larger intrinsic side, e.g. a 24x16 drawable gives 24; a null
	 * drawable gives 0 and disables the badge.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int statusIconWidth = 0;
		int statusIconHeight = 0;
		if (statusDrawable != null) {
			statusIconWidth = statusDrawable.getIntrinsicWidth();
			statusIconHeight = statusDrawable.getIntrinsicHeight();
		}
		int statusIconSize = Math.max(statusIconWidth, statusIconHeight);

		// Only the plain rectangular case without a badge draws straight to the canvas each frame;
		// the circular or badge case goes through the cached bitmap.
		if (!circular && (statusIconSize < 1)) {
			if (!drawTiles(
					canvas,
					getWidth(),
					getHeight(),
					getPaddingLeft(),
					getPaddingTop(),
					getPaddingRight(),
					getPaddingBottom())) {
				super.onDraw(canvas);
			}
		}
		else {
			final int paddingLeft = getPaddingLeft();
			final int paddingTop = getPaddingTop();
			final int maxWidth = getWidth() - paddingLeft - getPaddingRight();
			final int maxHeight = getHeight() - paddingTop - getPaddingBottom();
			final int size = Math.min(maxWidth, maxHeight);
			if (size < 1) {
				return;
			}

			// A stale cache is recycled first, so the null check below rebuilds it at the current
			// size.
			if (!cacheValid) {
				recycleCache();
			}

			if (paint == null) {
				paint = new Paint();
				paint.setAntiAlias(true);
			}

			// The cache is a square whose side is the smaller content dimension, e.g. 120x80
			// content with no padding gives an 80x80 bitmap.
			if (cacheBitmap == null) {
				cacheBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(cacheBitmap);
				// Tiles are drawn into the cache with zero padding because the padding is applied
				// later by translating the real canvas.
				if (!drawTiles(c, size, size, 0, 0, 0, 0)) {
					super.onDraw(c);
				}
				// Detaching the bitmap from the temporary canvas ends drawing into it before the
				// shader is created from the same bitmap.
				c.setBitmap(null);

				// Cut a hole for the status icon in the bottom right corner
				Bitmap b = cacheBitmap;
				float statusIconSizeF = statusIconSize;
				float insetF = statusInset;
				if ((b != null) && !b.isRecycled() && !(statusIconSizeF < 1.0f)) {
					c = new Canvas(b);
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					// The hole center is one half icon in from each corner edge, e.g. an 80 pixel
					// cache with a 24 pixel icon gives center (68, 68) and radius 12 plus the
					// inset.
					float x = b.getWidth() - statusIconSizeF + statusIconSizeF / 2f;
					float y = b.getHeight() - statusIconSizeF + statusIconSizeF / 2f;
					c.drawCircle(x, y, statusIconSizeF / 2 + insetF, p);
					c.setBitmap(null);
				}

				// CLAMP repeats the edge pixels, so a rectangle wider than the square cache shows
				// stretched edges rather than tiled copies.
				cacheShader = new BitmapShader(cacheBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(cacheShader);
				cacheValid = true;
			}

			int c = canvas.save();

			canvas.translate(paddingLeft, paddingTop);
			if (circular) {
				canvas.drawCircle(maxWidth / 2.0f, maxHeight / 2.0f, size / 2.0f, paint);
			}
			else {
				canvas.drawRect(0, 0, maxWidth, maxHeight, paint);
			}
			if (statusIconSize > 0) {
				float statusIconSizeF = statusIconSize;
				// The badge is placed against the bottom right of the content area, using the
				// difference between its larger side and each actual side, so the icon stays
				// centered inside the area where the hole was cut.
				canvas.translate(maxWidth - statusIconSizeF / 2 - statusIconWidth / 2f, maxHeight - statusIconSizeF / 2 - statusIconHeight / 2f);
				statusDrawable.draw(canvas);
			}

			canvas.restoreToCount(c);
		}
	}

	/**
	 * Clipping to the view's own size keeps anything drawn by the superclass or by the overrides
	 * inside the view's rectangle.
	 */
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		super.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (IconHelper.isPendingIcon(drawable)) {
			IconHelper.unbindView(this);
		}
		// The image drawable is what super.onDraw paints when no tiles are drawn, so a new one
		// must force a cache rebuild.
		cacheValid = false;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		cacheValid = false;
		super.setBackgroundDrawable(drawable);
	}

	@Override
	public void setBackgroundColor(int color) {
		cacheValid = false;
		super.setBackgroundColor(color);
	}

	/**
	 * Unlike detaching, reset clears everything regardless of retainCaches.
	 */
	public void reset() {
		cacheValid = false;
		recycleCache();
		clearTiles();
		statusDrawable = null;
		foregroundDrawable = null;
	}

	// ---------------------------------------------------------------------------
	// Tags
	// ---------------------------------------------------------------------------

	@Override
	public Object getTag(int key) {
		// For an index inside the current tile count this returns that tile's key, so tag lookups
		// mirror the tile keys; it never consults tags stored by the superclass, and any other
		// index yields null.
		if (key >= 0) {
			synchronized (this) {
				if ((tiles != null) && (key < tiles.length)) {
					return tileKeys[key];
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------
	// Other
	// ---------------------------------------------------------------------------

	public boolean isAttached() {
		return attached;
	}

	// Invalidates the view and its parent, posting to the view's thread when called from another one
	public void refresh() {
		if (threadId == Thread.currentThread().getId()) {
			invalidate();
			ViewParent parent = getParent();
			if (parent instanceof View) {
				((View) parent).invalidate();
			}
		}
		else {
			post(this::refresh);
		}
	}

	// ---------------------------------------------------------------------------
	// Tiles
	// ---------------------------------------------------------------------------

	public void clearTiles() {
		// The instanceof test skips null slots, since instanceof is false for null.
		boolean found = false;
		synchronized (this) {
			if (tiles != null) {
				for (IconNode t : tiles) {
					if (t instanceof IconNode) {
						t.release();
					}
				}
				tiles = null;
				for (int i = 0; i < tileKeys.length; i++) {
					tileKeys[i] = null;
				}
				found = true;
			}
		}
		if (found) {
			cacheValid = false;
			refresh();
		}
	}

	/**
	 * Null entries never match, so a null key returns -1 without scanning.
	 */
	public int indexOfKey(String key) {
		if (key == null) {
			return -1;
		}
		synchronized (this) {
			if ((tileKeys != null)) {
				for (int i = 0; i < tileKeys.length; i++) {
					String k = tileKeys[i];
					if ((k != null) && k.equals(key)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * The index must lie within the current tile count and its key must equal the given key; an
	 * index beyond the tile count returns false even if a key were stored there.
	 */
	public boolean hasTileAt(String key, int index) {
		if ((key == null) || (index < 0)) {
			return false;
		}
		synchronized (this) {
			if ((tiles != null) && (index < tiles.length) &&
				(tileKeys[index] != null) && tileKeys[index].equals(key)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTiles() {
		synchronized (this) {
			return tiles != null;
		}
	}

	/**
	 * Unlike indexOfKey, a null key matches the first tile whose key is null; the match is
	 * retained before return, so the caller holds its own reference to release, as elsewhere in
	 * this class.
	 */
	public IconNode findTile(String key) {
		synchronized (this) {
			if ((tiles != null)) {
				for (int i = 0; i < tiles.length; i++) {
					IconNode ic = tiles[i];
					String k = tileKeys[i];
					// Slots holding no node are skipped even when their key matches.
					if ((ic != null) && ((k == null) && (key == null) || ((k != null) && k.equals(key)))) {
						ic.retain();
						return ic;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The old node is released before the new one is stored and retained, keeping one reference
	 * per occupied slot; the key at that index is left unchanged.
	 */
	public void replaceTile(int index, IconNode icon) {
		boolean found = false;
		synchronized (this) {
			if ((tiles != null) && (index >= 0) && (index < tiles.length)) {
				IconNode ic = tiles[index];
				if (ic != null) {
					ic.release();
				}
				tiles[index] = icon;
				((RefCountedHandle) icon).retain();
				found = true;
			}
		}
		if (found) {
			cacheValid = false;
			refresh();
		}
	}

	/**
	 * Every key is cleared first, so after this call only slot 0 has a key and indexOfKey finds
	 * nothing else.
	 */
	public void setOnlyTileIcon(IconNode newIcon, String key) {
		synchronized (this) {
			for (int i = 0; i < tileKeys.length; i++) {
				tileKeys[i] = null;
			}
			if(tiles != null) {
				for (IconNode t : tiles) {
					if (t instanceof IconNode) {
						t.release();
					}
				}
				// An existing one-element array is reused rather than reallocated.
				if (tiles.length != 1) {
					tiles = new IconNode[1];
				}
			}
			else {
				tiles = new IconNode[1];
			}
			if (newIcon != null) {
				newIcon.retain();
			}
			tiles[0] = newIcon;
			tileKeys[0] = key;
		}

		cacheValid = false;
		refresh();
	}

	/**
	 * When tiles is null or the index is out of range nothing is stored, but the cache is still
	 * invalidated and the view refreshed.
	 */
	public void setTileIcon(int index, IconNode newIcon, String key) {
		synchronized (this) {
			if ((tiles != null) && (index >= 0) && (index < tiles.length)) {
				IconNode oldIcon = tiles[index];

				if (oldIcon != null) {
					oldIcon.release();
				}

				if (newIcon != null) {
					newIcon.retain();
				}

				tiles[index] = newIcon;
				tileKeys[index] = key;
			}
		}

		cacheValid = false;
		refresh();
	}

	/**
	 * Null and empty keys are rejected before locking, since no slot can be addressed by them.
	 */
	public int setTileForKey(String key, IconNode newIcon)
	{
		if(StringHelpers.INSTANCE.isNullOrEmpty(key))
		{
			return -1;
		}
		int tileIndex = -1;

		synchronized (this)
		{
			if (tiles != null)
			{
				// The loop stops after the first slot whose key matches, so with duplicate keys
				// only the lowest index is replaced, and that index is returned.
				for (int i = 0; ((i < tileKeys.length) && (tileIndex < 0)); i++)
				{
					String k = tileKeys[i];
					if((k != null ) && k.equals(key))
					{
						IconNode oldIcon = tiles[i];
						if(oldIcon!=null)
						{
							oldIcon.release();
						}
						tiles[i] = newIcon;
						if(newIcon != null)
						{
							((RefCountedHandle) newIcon).retain();
						}
						tileIndex = i;
					}
				}
			}

		}

		if(tileIndex >= 0)
		{
			cacheValid = false;
			refresh();
		}

		return tileIndex;
	}

	/**
	 * The count is clamped to the range 1 to 4 that drawTiles can lay out, e.g. 0 becomes 1 and 7
	 * becomes 4.
	 */
	public void setTileCount(int count) {
		if (count < 1) {
			count = 1;
		}

		if (count > 4) {
			count = 4;
		}

		synchronized (this) {
			// A fresh array starts with empty slots, while an existing one has every node released
			// and every key cleared before any resize.
			if (tiles == null) {
				tiles = new IconNode[count];
			}
			else {
				for (int i = 0; i < tiles.length; i++) {
					IconNode oldIcon = tiles[i];
					if (oldIcon != null) {
						oldIcon.release();
					}
					tiles[i] = null;
				}
				if (tiles.length != count) {
					tiles = new IconNode[count];
				}
				for (int i = 0; i < tileKeys.length; i++) {
					tileKeys[i] = null;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Other properties
	// ---------------------------------------------------------------------------

	public void setForegroundDrawable(Drawable d) {
		if (d == foregroundDrawable) {
			return;
		}

		foregroundDrawable = d;
		cacheValid = false;
		invalidate();
	}

	public void setCircular(boolean value) {
		if (value == circular) {
			return;
		}

		circular = value;
		cacheValid = false;
		refresh();
	}

	/**
	 * Passing the same drawable again returns early, so a changed inset alone does not apply
	 * unless the drawable also changes.
	 */
	public void setStatusDrawable(Drawable drawable, float inset) {
		if (drawable == statusDrawable) {
			return;
		}

		int oldSize = 0;
		if (statusDrawable != null) {
			oldSize = Math.max(statusDrawable.getIntrinsicWidth(), statusDrawable.getIntrinsicHeight());
		}

		int newSize = 0;
		if (drawable != null) {
			newSize = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		statusDrawable = drawable;
		// The cut hole depends only on icon size and inset, so a same-size replacement just
		// redraws over the existing cache; inset changes of 0.01 or less are ignored.
		if (oldSize != newSize || Math.abs(statusInset - inset) > 0.01) {
			cacheValid = false;
		}

		statusInset = inset;
		invalidate();
	}

	// ---------------------------------------------------------------------------
	// Implementation
	// ---------------------------------------------------------------------------

	private final String[] tileKeys = new String[4];
	/**
	 * Holds one to four nodes whose slot index matches the index in tileKeys; null while no tile
	 * count has been set.
	 */
	private IconNode[] tiles;
	/**
	 * Identifies the thread that constructed the view, compared in refresh.
	 */
	private long threadId;
	private boolean circular;
	private boolean attached;
	private boolean retainCaches;
	private int backColor;
	private int spacerColor;
	private float spacerWidth;
	private Drawable foregroundDrawable;
	/**
	 * Cleared by every setter that affects the picture; onDraw rebuilds the cache bitmap when it
	 * is false.
	 */
	private boolean cacheValid;
	private Bitmap cacheBitmap;
	private BitmapShader cacheShader;
	private Drawable statusDrawable;
	private float statusInset;
	private Paint paint;

	/**
	 * The recycle call is wrapped because the bitmap may still be in use by a shader, and any
	 * failure only means it is left to the garbage collector.
	 */
	private void recycleCache() {
		Bitmap b = cacheBitmap;
		if (b != null) {
			if (!b.isRecycled()) {
				try {
					b.recycle();
				}
				catch (Throwable ignored) {
				}
			}
			cacheBitmap = null;
		}
		cacheShader = null;
	}

	/**
	 * Returns whether anything was painted, so callers can fall back to the superclass drawing
	 * when it returns false.
	 */
	private boolean drawTiles(Canvas canvas,
		int width,
		int height,
		int paddingLeft,
		int paddingTop,
		int paddingRight,
		int paddingBottom) {
		boolean handled = false;

		// Take a retained copy of the tiles
		IconNode[] icons = null;
		// Each non-null tile is retained while the lock is held and released at the end, so a
		// concurrent setter releasing a slot cannot free a node still being drawn.
		synchronized (this) {
			if (tiles != null) {
				icons = new IconNode[tiles.length];
				for (int i = 0; i < tiles.length; i++) {
					IconNode t = tiles[i];
					if (t instanceof IconNode) {
						t.retain();
					}
					icons[i] = t;
				}
			}
		}

		// Prepare settings
		ScaleType scaleType = getScaleType();
		int backColor = this.backColor;
		float spacerSize = spacerWidth;
		int spacerColor = this.spacerColor;
		boolean circular = this.circular;

		// Start drawing
		int ctx = canvas.save();

		// Draw tiles
		if ((icons != null)) {
			int c = canvas.save();

			// Calculate the outer rectangle
			int layoutWidth = width - paddingLeft - paddingRight;
			int layoutHeight = height - paddingTop - paddingBottom;
			int outerWidth;
			int outerHeight;
			int ax;
			int ay;
			// A single center-cropped tile fills the full content area; every other case uses a
			// centered square, e.g. 120x80 content gives an 80x80 square offset by (20, 0).
			if ((icons.length == 1) && (scaleType == ScaleType.CENTER_CROP)) {
				// Single image filling the whole layout
				outerWidth = layoutWidth;
				outerHeight = layoutHeight;
				ax = 0;
				ay = 0;
			}
			else {
				// Split image
				outerWidth = Math.min(layoutWidth, layoutHeight);
				outerHeight = Math.min(layoutWidth, layoutHeight);

				// Center
				ax = (layoutWidth - outerWidth) / 2;
				ay = (layoutHeight - outerHeight) / 2;
			}
			if ((outerWidth >= 1) && (outerHeight >= 1)) {
				// Get overall tile size
				float outerWidthF = (float)outerWidth;
				float outerHeightF = (float)outerHeight;
				float tileWidthF = outerWidthF / 2;
				float tileHeightF = outerHeightF / 2;

				// Start drawing
				canvas.translate(ax, ay);
				int count = icons.length;
				// Each tile gives up half the spacer on its inner side, e.g. a 100 pixel square
				// with a 4 pixel spacer gives a first column 0 to 48 and a second 52 to 100.
				float spacerSize2 = spacerSize / 2;
				RectF tileRect = new RectF();
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setDither(true);
				paint.setAntiAlias(true);
				boolean icLoaded = false;
				IconSize iconSize = null;
				boolean iconSmallToLarge = false;
				for (int i = 0; i < count; i++) {
					// Draw background, full size for single icon or split for multiple icons
					int iconOffsetX = 0;
					int iconOffsetY = 0;
					if (icons.length == 1) {
						// Single icon
						tileRect.set(paddingLeft, paddingTop, paddingLeft + outerWidth, paddingTop + outerHeight);
					}
					else {
						// Split icons

						// Horizontal offset
						float tileStartX;
						float tileEndX;
						// With three tiles index 2 goes to the right column, giving one tall left
						// tile and two stacked right tiles; with four tiles indexes 1 and 3 form
						// the right column of a 2x2 grid.
						if ((i == 1) || (i == 3) || (i == 2) && (icons.length == 3)) {
							// Second
							tileStartX = paddingLeft + tileWidthF + spacerSize2;
							tileEndX = paddingLeft + outerWidth;
							if(icons.length > 2) {
								iconOffsetX = (icons.length > 2) ? -10 : -5;
							}
						}
						else {
							// First
							tileStartX = paddingLeft;
							tileEndX = paddingLeft + tileWidthF - spacerSize2;
							iconOffsetX = (icons.length > 3) ? 10 : 5;
						}

						// Vertical offset
						float tileStartY;
						float tileEndY;
						// Index 0 spans the full height unless there are four tiles, and index 1
						// spans it only when there are two, so two tiles become left and right
						// halves.
						if (i == 0) {
							// First
							tileStartY = paddingTop;
							if (icons.length > 3) {
								tileEndY = paddingTop + tileHeightF - spacerSize2;
								iconOffsetY = 10;
							}
							else {
								tileEndY = paddingTop + outerHeight;
							}
						}
						else if (i == 1) {
							// Second
							tileStartY = paddingTop;
							if (icons.length > 2) {
								tileEndY = paddingTop + tileHeightF - spacerSize2;
								iconOffsetY = 10;
							}
							else {
								tileEndY = paddingTop + outerHeight;
							}
						}
						else {
							// Third or fourth
							tileStartY = paddingTop + tileHeightF + spacerSize2;
							tileEndY = paddingTop + outerHeight;
							iconOffsetY = -10;
						}

						tileRect.set(tileStartX, tileStartY, tileEndX, tileEndY);
					}
					// In circular mode the back color is painted once per tile as one circle over
					// the whole area instead of per-tile rectangles.
					if (backColor != Color.TRANSPARENT) {
						paint.setColor(backColor);
						if (circular) {
							canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
						}
						else {
							canvas.drawRect(tileRect, paint);
						}
						icLoaded = true;
					}

					// Draw icon
					Drawable icon = null;
					IconNode tile = icons[i];
					if (tile != null) {
						DrawableSource d = tile.getDescriptor();
						if (d != null) {
							icon = d.get();
						}
					}
					if (icon != null) {
						float tileWidth = tileRect.width();
						float tileHeight = tileRect.height();
						if (icon instanceof BitmapDrawable) {
							// Draw bitmap
							BitmapDrawable bd = (BitmapDrawable) icon;
							Bitmap bm = bd.getBitmap();
							if ((bm != null) && !bm.isRecycled()) {
								int bmWidth = bm.getWidth();
								int bmHeight = bm.getHeight();
								if ((bmWidth > 0) && (bmHeight > 0) && (outerWidth > 0) && (outerHeight > 0)) {
									Rect rf = new Rect();
									// Fit-center shrinks the destination rectangle to the scaled
									// bitmap, e.g. a 200x100 bitmap in a 50x50 tile scales by 0.25
									// to 50x25 and is inset by 12 pixels vertically.
									if (scaleType == ScaleType.FIT_CENTER) {
										float scale = Math.min(tileWidth / bmWidth, tileHeight / bmHeight);
										int resizedBitmapWidth = (int)(bmWidth * scale);
										int resizedBitmapHeight = (int)(bmHeight * scale);
										tileRect.inset((int)((tileWidth - resizedBitmapWidth) / 2f), (int)((tileHeight- resizedBitmapHeight) / 2f));
										rf.set(0, 0, bmWidth, bmHeight);
									}
									else {
										// Otherwise the bitmap is center-cropped by choosing a
										// source rectangle, e.g. 200x100 into 50x50 scales by 0.5
										// and takes the source region from x 50 to 150 over the
										// full height.
										float scale = Math.max(tileWidth / bmWidth, tileHeight / bmHeight);
										int resizedBitmapWidth = (int)(bmWidth * scale);
										int resizedBitmapHeight = (int)(bmHeight * scale);
										int left = (int)((resizedBitmapWidth - tileWidth) / 2f / scale);
										int top = (int)((resizedBitmapHeight - tileHeight) / 2 / scale);
										rf.set(left, top, (int)(tileWidth / scale) + left, (int)(tileHeight / scale) + top);
									}
									try {
										canvas.drawBitmap(bm, rf, tileRect, paint);
									}
									catch (Throwable ignored) {
									}
									icLoaded = true;
								}
							}
						}
						else if (icon instanceof InitialsDrawable) {
							// Preload icon size
							if (iconSize == null) {
								// The icon size is derived once per call from the outer square and
								// reused for every initials tile; offsets are passed only in
								// circular mode.
								iconSize = IconSize.sizeOf(outerWidthF, outerHeightF);
								iconSmallToLarge = IconSize.isSmallToLarge(iconSize);
							}

							// Draw vector icon using pre-defined bounds rather then
							// letting the drawable scale itself to parent bounds
							((InitialsDrawable)icon).drawInBounds(canvas,
									tileRect.left,
									tileRect.top,
									tileRect.right,
									tileRect.bottom,
									iconSmallToLarge,
									circular ? iconOffsetX : 0,
									circular ? iconOffsetY : 0);
							icLoaded = true;
						}
						else {
							// Draw as a regular drawable
							int iconWidth = icon.getIntrinsicWidth();
							int iconHeight = icon.getIntrinsicHeight();
							int d = canvas.save();
							float iconWidthF;
							float iconHeightF;
							// Both intrinsic sides must be at least 1, since dividing by a zero or
							// negative size would give unusable scales.
							if ((iconWidth >= 1) && (iconHeight >= 1)) {
								if (scaleType == ScaleType.FIT_CENTER) {
									float scale = Math.min(tileWidth / iconWidth, tileHeight / iconHeight);
									iconWidthF = scale * iconWidth;
									iconHeightF = scale * iconHeight;
								}
								else {
									canvas.clipRect(tileRect);
									float scale = Math.max(tileWidth / iconWidth, tileHeight / iconHeight);
									iconWidthF = scale * iconWidth;
									iconHeightF = scale * iconHeight;
								}
							}
							else {
								iconWidthF = tileWidth;
								iconHeightF = tileHeight;
							}
							icon.setBounds(0, 0, (int)iconWidthF, (int)iconHeightF);
							canvas.translate((tileWidth - iconWidthF) / 2f + tileRect.left, (tileHeight - iconHeightF) / 2f + tileRect.top);
							icon.draw(canvas);
							canvas.restoreToCount(d);
							icLoaded = true;
						}
					}
				}

				// Draw spacer
				if ((spacerColor != Color.TRANSPARENT) && (count > 1)) {
					paint.setColor(spacerColor);
					paint.setStrokeWidth(spacerSize);
					canvas.drawLine(paddingLeft + tileWidthF, paddingTop, paddingLeft + tileWidthF, paddingTop + outerHeight, paint);
					if ((count > 2)) {
						// The horizontal line spans the full width for four tiles but starts at
						// the middle for three, matching the single tall left tile.
						canvas.drawLine((count >= 4) ? paddingLeft : (paddingLeft + tileWidthF), paddingTop + tileHeightF, paddingLeft + outerWidth, paddingTop + tileHeightF, paint);
					}
					handled = true;
				}
				else {
					// With no spacer, the result depends on whether any back color or icon was
					// actually painted.
					handled = icLoaded;
				}
			}

			canvas.restoreToCount(c);
		}

		// Draw foreground
		if ((handled) && (foregroundDrawable != null)) {
			// The foreground is drawn only over painted tiles, centered at its intrinsic size, or
			// stretched over the padded area when it reports no size.
			int iconWidth = foregroundDrawable.getIntrinsicWidth();
			int iconHeight = foregroundDrawable.getIntrinsicHeight();
			if ((iconWidth > 0) && (iconHeight > 0)) {
				// Centering uses integer division, e.g. 100 pixels of content and a 24 pixel icon
				// give a left edge 38 past the padding.
				int iconL = paddingLeft + (width - paddingLeft - paddingRight - iconWidth) / 2;
				int iconT = paddingTop + (height - paddingTop - paddingBottom - iconHeight) / 2;
				foregroundDrawable.setBounds(iconL, iconT, iconL + iconWidth, iconT + iconHeight);
			}
			else {
				foregroundDrawable.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
			}
			foregroundDrawable.draw(canvas);
		}

		// Release the copied tiles
		if(icons != null) {
			// Releases the references taken in the snapshot, one per retained node, after all
			// drawing is done.
			for (IconNode t : icons) {
				if (t instanceof IconNode) {
					t.release();
				}
			}
		}

		canvas.restoreToCount(ctx);

		// False here makes onDraw fall back to drawing the image drawable through the superclass.
		return handled;
	}
}
