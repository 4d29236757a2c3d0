/*
 * Produces reference-counted avatar images for contacts. User and channel contacts get one image,
 * an ad-hoc conversation gets a mosaic of its recipients' images, and anything without an
 * available image falls back to an initials or placeholder drawable. resolveImage is the central
 * path. createImage calls it directly, while the asynchronous profile and image callbacks post to
 * the UI runner, update stored state and call it again through refreshImage, which hands the
 * outcome to the ContactImageListener set by prepare. The instance keeps the current contact, its
 * last result in cachedImage, the label and ring style that produced it, and parallel arrays of
 * recipients, their images and request tokens, so later calls can reuse work instead of redrawing.
 * Static helpers crop bitmaps, clip them to a circle and cut a transparent ring corner out of
 * them.
 */
package com.seldezo.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.DrawableSource;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.pickers.ProfileIconColors;

import app.roster.Contact;
import app.contacts.avatar.ContactImageListener;
import app.contacts.avatar.ContactImageProvider;
import app.contacts.avatar.IconSize;
import app.contacts.avatar.InitialsDrawable;
import app.cache.ContactBase;
import app.cache.ImageListener;
import app.cache.ProfileListener;
import app.cache.RefCountedHandle;
import app.roster.AdhocConversation;
import app.roster.ContactList;
import app.roster.NewsBotContact;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.StringUtils;

import java.util.List;

/**
 * Builds profile images for contacts, including mosaics for ad-hoc conversations.
 */
public class ProfileImageLoader implements ProfileListener, ImageListener, ContactImageProvider {
	/**
	 * Receives onImageReady from refreshImage; set by prepare and cleared by release.
	 */
	private ContactImageListener listener;
	/**
	 * Last handle resolveImage produced, or the one onImageLoaded installed; this object owns one
	 * reference to it and releases that reference whenever the handle is replaced.
	 */
	private RefCountedHandle cachedImage;
	/**
	 * Edge length in pixels of every square bitmap rendered here; it comes from prepare, so
	 * prepare must run before images are created.
	 */
	private int imageSize;
	/**
	 * Contact whose image is current; passing a different contact to resolveImage discards all
	 * cached state, and the posted callbacks do nothing while this is null.
	 */
	private Contact item;
	/**
	 * Ad-hoc recipients from the last resolve, index-aligned with itemImages; used to carry
	 * profiles and images over to the next resolve.
	 */
	private Contact[] items;
	private RefCountedHandle[] itemImages;
	/**
	 * Holders handed to requestTileIcon for the current contact: one for a single contact, or one
	 * per recipient.
	 */
	private BooleanHolder[] tokens;
	/**
	 * Style that produced cachedImage; resolveImage reuses the cached image only when the
	 * requested style matches these values within CHANGE_THRESHOLD.
	 */
	private boolean circular;
	private float ringWidth;
	private float ringInset;
	/**
	 * Label of cachedImage, or recipient labels joined by "; "; a change in it is what enables the
	 * caller's token in resolveImage.
	 */
	private String lastLabel;
	
	/**
	 * Stores the listener and size used by later calls; nothing is rendered here.
	 */
	@Override
	public void prepare(ContactImageListener listener, int imageSize) {
		this.listener = listener;
		this.imageSize = imageSize;
	}

	@Override
	public int getImageSize() {
		return imageSize;
	}

	/**
	 * Resolves through the tile cache with this object registered as listener and no token; the
	 * returned handle carries one reference that the caller must release.
	 */
	@Override
	public RefCountedHandle createImage(contact.Contact item, boolean drawFlag, boolean circular, float ringWidth, float ringInset) {
		return resolveImage((Contact)item, null, true, true, drawFlag, circular, ringWidth, ringInset);
	}
	
	/**
	 * Drops every reference this object holds and forgets the contact, so callbacks posted
	 * afterwards return early.
	 */
	@Override
	public void release() {
		// The array is detached from the field first, then each pending holder is enabled and
		// removed from it.
		BooleanHolder[] tokens = this.tokens;
		this.tokens = null;
		if (tokens != null) {
			for (int i = 0; i < tokens.length; i++) {
				BooleanHolder t = tokens[i];
				if (t != null) {
					tokens[i] = null;
					t.setEnabled(true);
				}
			}
		}

		if (cachedImage != null) {
			cachedImage.release();
			cachedImage = null;
		}

		releaseAll(itemImages);
		itemImages = null;
		listener = null;
		item = null;
	}

	/**
	 * Returns a handle with one reference owned by the caller and keeps a second reference in
	 * cachedImage. token, when given, is enabled only if the resulting label differs from
	 * lastLabel. addListener decides whether this object receives the asynchronous callbacks.
	 * useTileCache false skips requestTileIcon and goes straight to the cached or previous images.
	 */
	private RefCountedHandle resolveImage(Contact contact,
			BooleanHolder token, boolean addListener, boolean useTileCache, boolean drawFlag,
			boolean circular, float ringWidth, float ringInset) {
		// No contact: fall back to a generic image
		if (contact == null) {
			RefCountedHandle result = loadItemImage(null, drawFlag);
			// Either style needs a rendered copy; the text image's reference is released once the
			// copy holds its own.
			if (circular || ringWidth > 0f) {
				Bitmap bmp = renderImage(result, imageSize, circular, ringWidth, ringInset);
				BitmapHolder holder = new BitmapHolder(bmp);
				RefCountedHandle temp = new RefCountedHandle(holder, result.getName(), result.getSize());
				temp.retain();
				result.release();
				result = temp;
			}
			return result;
		}
		
		// Switching to another contact drops everything cached for the previous one, so none of it
		// can be reused or matched below.
		if ((item != null) && !item.equals(contact)) {
			lastLabel = null;
			if (cachedImage != null) {
				cachedImage.release();
				cachedImage = null;
			}
			items = null;
			releaseAll(itemImages);
			itemImages = null;
		}
		
		item = contact;
		int type = contact.getType();
		// Compared with a tolerance, so tiny float differences don't force a redraw.
		boolean styleChanged = isDifferent(ringWidth, this.ringWidth) || isDifferent(ringInset, this.ringInset);
		
		RefCountedHandle result = null;
		String label = null;
		RefCountedHandle[] newItemImages = null;
		Contact[] newItems = null;
		BooleanHolder[] newTokens = null;
		
		// Types 0, 1 and 3 get a single image and type 4 a mosaic; any other type leaves result
		// null, so the cache is cleared and null is returned.
		switch (type) {
		case 0: // User
		case 1: // Channel
		case 3: {
			newTokens = new BooleanHolder[] { new BooleanHolder() };
			// requestTileIcon receives tt, and an enabled tt together with a null result allows
			// cachedImage to be reused. Without the tile cache, tt is enabled directly so that
			// check still runs.
			BooleanHolder tt = new BooleanHolder();
			if (useTileCache) {
				result = ContactNames.requestTileIcon(contact, newTokens[0],
						addListener ? this : null,
						new ImageOptions(drawFlag, circular, ringWidth, ringInset),
						this, false, tt, drawFlag);
			} else {
				tt.setEnabled(true);
			}

			// Reuse needs the same circle setting and ring style as the cached image, since both
			// are baked into its pixels.
			if ((result == null) && tt.isEnabled() && 
					(cachedImage != null) && cachedImage.isLoaded() &&
					(circular == this.circular) && (!styleChanged)) {
				result = cachedImage;
				result.retain();
				// The label stays the same, so the caller's token will not be enabled.
				label = lastLabel;
			} else {
				if (result == null) {
					result = loadItemImage(contact, drawFlag);
				}

				label = result.getLabel();
				BitmapHolder holder = result.getHandle();
				Drawable drawable = (holder == null ? null : holder.get());
				int width = drawable == null ? 0 : drawable.getIntrinsicWidth();
				int height = drawable == null ? 0 : drawable.getIntrinsicHeight();
				// A rendered copy is made when a circle or ring is requested, or when the source
				// is not exactly imageSize square. Example: a 96x96 drawable with imageSize 64 is
				// rendered to 64x64.
				if (circular || (ringWidth > 0) || (imageSize != width) || (imageSize != height)) {
					Bitmap bmp = renderImage(result, imageSize, circular, ringWidth, ringInset);
					BitmapHolder holder2 = new BitmapHolder(bmp);
					RefCountedHandle temp = new RefCountedHandle(holder2, result.getName(), result.getSize());
					temp.retain();
					result.release();
					result = temp;
				}
			}
			break;
		}
		case 4: { // Ad-hoc
			AdhocConversation ad = (AdhocConversation)contact;
			AdhocContactProvider ap = AppGlobals.getMainScreen();
			// Without a main screen or recipients, the mosaic is skipped and the avatar fallback
			// below is used.
			List<User> recipients = (ap == null ? null : ap.findContacts(ad));
			if (recipients != null && !recipients.isEmpty()) {
				newTokens = new BooleanHolder[recipients.size()];
				newItemImages = new RefCountedHandle[recipients.size()];
				newItems = new Contact[recipients.size()];
				
				// Labels of the recipient images, used to detect changes
				StringBuilder contacts = new StringBuilder();

				for (int i = 0; i < newTokens.length; i++) {
					// Get image for item
					newTokens[i] = new BooleanHolder();
					User u = recipients.get(i);
					// The local user is marked online and awaiting auth and takes the local
					// profile; other recipients take the profile of the matching previous
					// recipient, or none.
					if (u.matchesName(ap.getLocalName())) {
						u.setOnline(true);
						u.setAwaitingAuth(true);
						u.updateProfile((ContactBase)ap.getProfile());
					} else {
						// Reuse the profile from the previously known recipients
						ContactBase p = null;
						if (items != null) {
							for (final Contact c : items) {
								if ((c != null) && c.matchesUser(u)) {
									p = c.getBase();
									break;
								}
							}
						}
						u.updateProfile(p);
					}
					newItems[i] = u;
					RefCountedHandle itemResult = null;
					// Images are requested only for visible recipients or while online; other
					// recipients go straight to a text image.
					if (u.isVisible() || ap.isOnline()) {
						BooleanHolder tt = new BooleanHolder();
						if (useTileCache) {
							itemResult = ContactNames.requestTileIcon(u, newTokens[i], addListener ? this : null,
								new ImageOptions(drawFlag, circular, ringWidth, ringInset), this, false, tt, drawFlag);
						}
						// If there is no icon and we are loading the image ...
						if ((itemResult == null) && (!useTileCache || tt.isEnabled())) {
							// Use existing icon
							if (items != null && itemImages != null) {
								// Reuses the previous image of the same recipient with an extra
								// reference, because the old array is released at the end of this
								// resolve.
								for (int j = 0; j < items.length; j++) {
									Contact c = items[j];
									if ((c != null) && c.matchesUser(u)) {
										if (j < itemImages.length) {
											itemResult = itemImages[j];
											if (itemResult != null) {
												// Add a ref so the image doesn't go away
												itemResult.retain();
											}
											break;
										}
									}
								}
							}
						}
					}
					if (itemResult == null) {
						// Create icon from contact for user ...
						itemResult = loadItemImage(u, drawFlag);
					}
					newItemImages[i] = itemResult;
					if (i > 0) {
						contacts.append("; ");
					}
					// Example: recipients labelled "AL" and "B" give "AL; B", which is then
					// compared case-insensitively with lastLabel.
					contacts.append(itemResult.getLabel());
				}

				String contactNames = contacts.toString();
				label = contactNames;
				
				if ((cachedImage != null) && cachedImage.isLoaded() && (StringUtils.compareIgnoreCaseNullSafe(contactNames, lastLabel) == 0) &&  
					(circular == this.circular) && (!styleChanged)) {
					// We already have an image and its metadata hasn't changed, so reuse the old image
					result = cachedImage;
					result.retain();
				} else {
					// Create mosaic bitmap
					Bitmap bmp = createBitmap(imageSize);
					if (bmp != null) {
						Canvas c = new Canvas(bmp);
						int w = imageSize;
						int h = imageSize;
						// s is the gap between cells; each cell stops s/2 short of the centre
						// line.
						float s = (float)ListViews.getDimensionPixelSize(R.dimen.contact_profile_tile_spacing);
						int x = 0, y = 0;
						w -= 0 + 0;
						h -= 0 + 0;
	
						// A single picture fills the whole space; otherwise the area is made square
						ImageView.ScaleType scale = ImageView.ScaleType.CENTER_CROP;
						// With scale fixed to CENTER_CROP, this squares the area whenever there is
						// more than one recipient; the bitmap is already square, so x and y stay
						// 0.
						if (recipients.size() != 1 || scale != ImageView.ScaleType.CENTER_CROP) {
							int d = Math.min(w, h);
							x = (w - d) / 2;
							y = (h - d) / 2;
							w = d;
							h = d;
						}
						
						if ((w >= 1) && (h >= 1)) {
							float wf = (float)w;
							float hf = (float)h;
							float hhf = hf / 2f;
							float wwf = wf / 2f;
							float hs = s / 2f;
	
							int save = c.save();
							c.translate(x, y);
							RectF r = new RectF();
	
							// Draw contacts
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							paint.setDither(true);
							paint.setAntiAlias(true);
							IconSize iconSize = null;
							boolean smallToLarge = false;
							// Two recipients split the area into left and right at full height.
							// With three, index 0 takes the full-height left and 1 and 2 stack on
							// the right. With four, the cells are top-left, top-right, bottom-left
							// and bottom-right. Example: w=100 and s=4 give left cells ending at
							// 48 and right cells starting at 52.
							for (int i = 0; i < recipients.size(); i++) {
								float cl = 0, ct = 0, cr = 0, cb = 0;
								
								Rect src = null;
								int dx = 0, dy = 0;
								// dx and dy are offsets for InitialsDrawable in circular mode, and
								// their signs point toward the centre. With four recipients, index
								// 0 gets (10,10) and index 3 gets (-10,-10); full-height cells
								// keep dy 0, and with two recipients dx is halved to ±5.
								int margin = 10;
	
								// Calculate the relative bounds of the image (related to the center-cropped rectangle)
								if (recipients.size() == 1) {
									cl = 0 + 0f;
									ct = 0 + 0f;
									cr = cl + w;
									cb = ct + h;
								} else {
									if (i == 1 || i == 3 || (i == 2 && recipients.size() == 3)) {
										cl = 0 + wwf + hs;
										cr = 0 + w;
										if (recipients.size() > 2) {
											dx = -margin;
										} else {
											dx = -margin / 2;
										}
									} else {
										cl = 0;
										cr = 0 + wwf - hs;
										if (recipients.size() > 3) {
											dx = margin;
										} else {
											dx = margin / 2;
										}
									}
									if (i == 0) {
										ct = 0;
										if (recipients.size() > 3) {
											cb = ct + hhf - hs;
											dy = margin;
										} else {
											cb = 0 + h;
										}
									} else if (i == 1) {
										ct = 0;
										if (recipients.size() > 2) {
											cb = ct + hhf - hs;
											dy = margin;
										} else {
											cb = 0 + h;
										}
									} else {
										ct = 0 + hhf + hs;
										cb = 0 + h;
										dy = -margin;
									}
								}
								r.set(cl, ct, cr, cb);
								RefCountedHandle ih = newItemImages[i];
								Drawable icon = null;
								// Only the descriptor is read; the handle's reference stays owned
								// by newItemImages.
								if (ih != null) {
									DrawableSource source = ih.getDescriptor();
									if (source != null) {
										icon = ((BitmapHolder)source).get();
									}
								}
								if (icon != null) {
									float rw = r.width();
									float rh = r.height();

									if (icon instanceof BitmapDrawable) {
										Bitmap b = ((BitmapDrawable)icon).getBitmap();
										if ((b != null) && !b.isRecycled()) {
											int bw = b.getWidth();
											int bh = b.getHeight();
											if ((bw > 0) && (bh > 0) && (w > 0) && (h > 0)) {
												float bwf = (float)bw;
												float bhf = (float)bh;
										
												src = new Rect();
												if (scale == ImageView.ScaleType.FIT_CENTER) {
													float factor = Math.min(rw / bwf, rh / bhf);
													int ix = (int) (factor * bwf);
													int iy = (int) (factor * bhf);
													int dxi = (int)((rw - ix) / 2f);
													int dyi = (int)((rh - iy) / 2f);
													r.inset(dxi, dyi);
													src.set(0, 0, bw, bh);
												} else {
													// Builds a centre-crop source rect in bitmap pixels.
													// Example: a 48x100 cell and a 200x200 bitmap give
													// factor 0.5, so src is (52,0)-(148,200), a 96x200
													// strip with the cell's aspect.
													float factor = Math.max(rw / bwf, rh / bhf);
													int ix = (int) (factor * bwf);
													int iy = (int) (factor * bhf);
													int dxi = (int)((ix - rw) / 2f / factor);
													int dyi = (int)((iy - rh) / 2f / factor);
													int rwi = (int)(rw / factor);
													int rhi = (int)(rh / factor);
													src.set(dxi, dyi, dxi + rwi, dyi + rhi);
												}
												
												// Drawing may fail when memory is low
												try {
													c.drawBitmap(b, src, r, paint);
												} catch (Throwable e) {
													// ignore
												}
											}
										}
									} else if (icon instanceof InitialsDrawable) {
										// The size class is computed once per mosaic from the
										// whole area, so every initials tile uses the same one.
										if (iconSize == null) {
											iconSize = IconSize.sizeOf(wf, hf);
											smallToLarge = IconSize.isSmallToLarge(iconSize);
										}
										((InitialsDrawable)icon).drawInBounds(c, r.left, r.top, r.right, r.bottom, smallToLarge, circular ? dx : 0, circular ? dy : 0);
									} else {
										// Other drawables are scaled to cover the cell, clipped to
										// it and centred, and the canvas state is restored
										// afterwards.
										int iw = icon.getIntrinsicWidth();
										int ih2 = icon.getIntrinsicHeight();
										int save2 = c.save();
										float iwf = 0f;
										float ihf = 0f;
										if ((iw < 1) || (ih2 < 1)) {
											// no idea what the icon wants to be, stretch it to fit r
											iwf = rw;
											ihf = rh;
										} else {
											float factor;
											if (scale == ImageView.ScaleType.FIT_CENTER) {
												factor = Math.min(rw / iw, rh / ih2);
											} else {
												// clip to r
												c.clipRect(r);
												factor = Math.max(rw / iw, rh / ih2);
											}
											iwf = iw * factor;
											ihf = ih2 * factor;
										}
										icon.setBounds(0, 0, (int) iwf, (int) ihf);
										c.translate(r.left + (rw - iwf) / 2f, r.top + (rh - ihf) / 2f);
										icon.draw(c);
										c.restoreToCount(save2);
									}
								}
							}
	
							c.restoreToCount(save);
						}
	
						// Detaches the canvas from the bitmap before the bitmap is wrapped or
						// recycled.
						c.setBitmap(null);
						// The key depends on the conversation name; the third argument is the
						// current uptime.
						String key = "adhoc " + contact.getName();
						if (circular) {
							// The circular copy is a new bitmap, so the square mosaic is recycled;
							// without the circle, the ring corner is cut into the mosaic itself.
							Bitmap bmp2 = makeCircularBitmap(bmp, imageSize, true, ringWidth, ringInset);
							BitmapHolder holder = new BitmapHolder(bmp2);
							result = new RefCountedHandle(holder, key, SystemClock.elapsedRealtime());
							result.retain();
							recycleBitmap(bmp);
						} else {
							drawRingCutout(bmp, ringWidth, ringInset);
							BitmapHolder holder = new BitmapHolder(bmp);
							result = new RefCountedHandle(holder, key, SystemClock.elapsedRealtime());
							result.retain();
						}
					}
				}
				
				// result is null if the mosaic image render failed for any reason: memory, etc
			}
			
			// Render avatar image if ad-hoc image render fails or if there no available recipients
			if (result == null) {
				result = loadItemImage(contact, drawFlag);
				label = result.getLabel();
				
				// Apply the circle and the ring cutout when requested
				if (circular || ringWidth > 0f) {
					Bitmap bmp = renderImage(result, imageSize, circular, ringWidth, ringInset);
					BitmapHolder holder = new BitmapHolder(bmp);
					RefCountedHandle not = new RefCountedHandle(holder, result.getName(), result.getSize());
					not.retain();
					result.release();
					result = not;
				}
			}
			break;
		}
		}

		// The previous recipient images are released only here, after any reused ones took their
		// own extra reference above.
		releaseAll(itemImages);
		itemImages = newItemImages;
		items = newItems;
		tokens = newTokens;
		// Only a label change enables the token, so a token-passing caller such as refreshImage
		// notifies only when the label differs.
		if (StringUtils.compareIgnoreCaseNullSafe(label, lastLabel) != 0) {
			lastLabel = label;
			if (token != null) {
				// Signal that the image has changed
				token.setEnabled(true);
			}
		}
		// The cache's old reference is dropped and result takes its place. The retain below gives
		// the caller its own reference, so a reused cachedImage ends with one more reference than
		// before.
		if (cachedImage != null) {
			cachedImage.release();
		}
		cachedImage = result;
		this.circular = circular;
		this.ringWidth = ringWidth;
		this.ringInset = ringInset;
		
		if (result != null) {
			result.retain();
		}
		
		return result;
	}

	/**
	 * Runs on the UI runner, so state is read and changed there; item is checked at run time
	 * because release may have cleared it after posting.
	 */
	@Override
	public void onProfileLoaded(java.lang.Object tag, String contactName,
			int type, ContactBase profile) {
		AppGlobals.getUiRunner().postDelayed(() -> {
			if (item == null) {
				return;
			}
			boolean drawFlag = false;
			boolean circular = false;
			float ringWidth = 0;
			float ringInset = 0;
			// When tag is an ImageOptions, its style is reused for the redraw; any other tag means
			// plain defaults.
			if (tag instanceof ImageOptions) {
				drawFlag = ((ImageOptions)tag).getDrawFlag();
				circular = ((ImageOptions)tag).getCircular();
				ringWidth = ((ImageOptions)tag).getRadius();
				ringInset = ((ImageOptions)tag).getOffset();
			}
			int t = item.getType();
			switch (t) {
			case 0: // User
			case 1: { // Channel
				// Only a profile for this exact name and type counts, and only an actual profile
				// change triggers a redraw.
				if (item.matchesName(contactName) && (t == type)) {
					boolean profileChanged = item.updateProfile(profile);
					if (profileChanged) {
						refreshImage(true, drawFlag, circular, ringWidth, ringInset, false);
					}
				}
				break;
			}
			case 4: { // Ad-hoc
				// Only user profiles (type 0) can belong to recipients; just the first recipient
				// with that name is updated.
				if ((items == null) || (type != 0)) {
					return;
				}
				for (Contact c : items) {
					if (c.matchesName(contactName) && (c.getType() == type)) {
						boolean profileChanged = c.updateProfile(profile);
						if (profileChanged) {
							refreshImage(true, drawFlag, circular, ringWidth, ringInset, false);
						}
						break;
					}
				}
				break;
			}
			}
		}, 0);
	}

	/**
	 * With fallbackAllowed, the listener is told unconditionally. Otherwise a fresh token is
	 * passed, and the listener is told only if resolveImage enabled it because the label changed.
	 * The reference resolveImage returned is released after notifying.
	 */
	private void refreshImage(boolean useTileCache, boolean drawFlag,
			boolean circular, float ringWidth, float ringInset, boolean fallbackAllowed) {
		BooleanHolder token;
		if (fallbackAllowed) {
			token = null;
		} else {
			token = new BooleanHolder();
		}
		RefCountedHandle ph = resolveImage(item, token, false, useTileCache, drawFlag, circular, ringWidth, ringInset);
		if (ph == null) {
			return;
		}

		if ((token == null) || token.isEnabled()) {
			ContactImageListener ll = listener;
			if (ll != null) {
				ll.onImageReady(ph, item);
			}
		}
		ph.release();
	}

	@Override
	public void onProfileMissing(java.lang.Object tag, String contactName, int type) {
		// ignore
	}

	@Override
	public void onNoImage(java.lang.Object tag, int util, String iconUrl) {
		// ignore
	}

	/**
	 * The reference taken here keeps the handle alive until onImageLoaded runs on the UI runner,
	 * which releases it on every path.
	 */
	@Override
	public void onImage(java.lang.Object tag, int util, String iconUrl,	final RefCountedHandle handle) {
		handle.retain();
		AppGlobals.getUiRunner().postDelayed(() -> {
			onImageLoaded(handle, tag, iconUrl, util);
		}, 0);
	}

	/**
	 * Consumes one reference to handle: it is released on the early return or at the end, and any
	 * stored copy takes its own reference.
	 */
	public void onImageLoaded(RefCountedHandle handle, Object tag, String iconUrl, int util) {
		if (item == null) {
			handle.release();
			return;
		}

		boolean drawFlag = false;
		boolean circular = false;
		float ringWidth = 0;
		float ringInset = 0;
		
		if (tag instanceof ImageOptions) {
			drawFlag = ((ImageOptions)tag).getDrawFlag();
			circular = ((ImageOptions)tag).getCircular();
			ringWidth = ((ImageOptions)tag).getRadius();
			ringInset = ((ImageOptions)tag).getOffset();
		}

		int type = item.getType();
		switch (type) {
		case 0: // User
		case 1: { // Channel
			// iconUrl must match the item's name and util its type.
			if ((item.matchesName(iconUrl)) && (type == util)) {
				if (cachedImage != null) {
					cachedImage.release();
				}
				// A circle or ring needs a rendered copy; otherwise the handle itself becomes the
				// cache, with its own reference.
				if (circular || (ringWidth > 0)) {
					BitmapHolder holder = new BitmapHolder(renderImage(handle, imageSize, circular, ringWidth, ringInset));
					cachedImage = new RefCountedHandle(holder, handle.getName(), handle.getSize());
				} else {
					// Use image
					cachedImage = handle;
				}
				cachedImage.retain();
				lastLabel = handle.getLabel();
				// lastLabel already equals the handle's label, and with the tile cache off
				// resolveImage can reuse the new cachedImage; no token is passed, so the listener
				// is always told.
				refreshImage(false, drawFlag, circular, ringWidth, ringInset, true);
			}
			break;
		}
		case 4: { // Ad-hoc
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					Contact c = items[i];
					if (c.matchesName(iconUrl) && (c.getType() == util)) {
						if (i >= 0) {
							// The new image replaces the recipient's entry with its own reference,
							// so the redraw below picks it up through the reuse path.
							if ((itemImages != null) && (itemImages.length > i)) {
								if (itemImages[i] != null) {
									itemImages[i].release();
								}
								handle.retain();
								itemImages[i] = handle;
							}
						}
						// A token is passed here, so the listener hears only of a changed label.
						refreshImage(false, drawFlag, circular, ringWidth, ringInset, false);
						break;
					}
				}
			}
			break;
		}
		}
		handle.release();
	}

	/**
	 * Example: 2.000 and 2.005 count as equal.
	 */
	private boolean isDifferent(float f1, float f2) {
		return Math.abs(f1 - f2) > CHANGE_THRESHOLD;
	}

	/**
	 * Null-safe; entries are released but the array is left as is, so callers clear or replace it.
	 */
	private static void releaseAll(RefCountedHandle[] handles) {
		if (handles == null) {
			return;
		}
		for (RefCountedHandle handle : handles) {
			if (handle != null) {
				handle.release();
			}
		}
	}

	/** Cuts a transparent circle out of the bottom-right corner of the bitmap; its radius is ringWidth / 2 + ringInset */
	public static void drawRingCutout(Bitmap bitmap, float ringWidth, float ringInset) {
		// Nothing is cut for rings under one pixel. Example: a 100px bitmap with ringWidth 20 and
		// ringInset 4 clears a circle of radius 14 centred at (90,90).
		if (bitmap.isRecycled() || (ringWidth < 1)) {
			return;
		}

		Canvas canvas = new Canvas(bitmap);
		Paint transparentPaint = new Paint();
		float w = ringWidth;
		transparentPaint.setAntiAlias(true);
		// CLEAR makes the covered pixels transparent instead of painting over them.
		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		float hhw = w / 2f;
		float x = bitmap.getWidth() - w + hhw;
		float y = bitmap.getHeight() - w + hhw;
		canvas.drawCircle(x, y, hhw + ringInset, transparentPaint);
		canvas.setBitmap(null);
	}

	/**
	 * Returns a centred square source rect that scales to targetSize, or null when any size is
	 * below 1. Example: 200x100 into 100 gives scale 1 and rect (50,0)-(150,100).
	 */
	private static Rect centerCropRect(int targetSize, int w, int h) {
		if ((targetSize < 1) || (w < 1) || (h < 1)) {
			return null;
		}
		float imageScale = Math.max((float)targetSize / w, (float)targetSize / h);
		int dstSize = (int)(targetSize / imageScale);
		int left = (w - dstSize) / 2;
		int top = (h - dstSize) / 2;
		return new Rect(left, top, left + dstSize, top + dstSize);
	}	

	/** Draws the bitmap center-cropped into a square of targetSize, optionally clipped to a circle, then cuts out the ring corner */
	public static Bitmap makeCircularBitmap(Bitmap scaledBitmap, int targetSize, boolean circular, float ringWidth, float ringInset) {
		// Returns null for a missing or recycled source, a size below 1 or a failed allocation;
		// the caller's source bitmap is not recycled here, only the temporary square.
		if (scaledBitmap == null || scaledBitmap.isRecycled() || (targetSize < 1)) {
			return null;
		}
		Bitmap circularBitmap = createBitmap(targetSize);
		if (circularBitmap == null) {
			return null;
		}
		Canvas c = new Canvas(circularBitmap);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);

		if (!circular) {
			// Crop to square while maintaining aspect ratio
			c.drawBitmap(scaledBitmap, centerCropRect(targetSize, scaledBitmap.getWidth(), scaledBitmap.getHeight()), new Rect(0, 0, targetSize, targetSize), paint);
			c.setBitmap(null);
			drawRingCutout(circularBitmap, ringWidth, ringInset);
			return circularBitmap;
		}

		Bitmap square = null;
		if ((scaledBitmap.getWidth() != targetSize) || (scaledBitmap.getHeight() != targetSize)) {
			// Crop the bitmap to square first so that the circular shader doesn't distort non-square bitmaps
			square = createBitmap(targetSize);
			if (square == null) {
				return null;
			}
			Canvas tmp = new Canvas(square);
			tmp.drawBitmap(scaledBitmap, centerCropRect(targetSize, scaledBitmap.getWidth(), scaledBitmap.getHeight()), new Rect(0, 0, targetSize, targetSize), paint);
			tmp.setBitmap(null);
			scaledBitmap = square;
		}

		float r = targetSize / 2f;
		// The shader maps the cropped square's pixels onto canvas coordinates, so the circle of
		// radius targetSize/2 shows the image with its corners cut away.
		paint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		c.drawCircle(r, r, r, paint);
		paint.setShader(null);

		c.setBitmap(null);

		recycleBitmap(square);
		
		drawRingCutout(circularBitmap, ringWidth, ringInset);
		return circularBitmap;
	}

	/**
	 * Returns null when the handle is missing, not loaded or holds no drawable; otherwise
	 * delegates to renderDrawable.
	 */
	public static Bitmap renderImage(RefCountedHandle handle, int imageSize, boolean circular, float ringWidth, float ringInset) {
		if ((handle == null) || !handle.isLoaded()) {
			return null;
		}
		BitmapHolder holder = handle.getHandle();
		if (holder == null) {
			return null;
		}
		Drawable image = holder.get();
		if (image == null) {
			return null;
		}
		return renderDrawable(image, imageSize, circular, ringWidth, ringInset);
	}
	
	/**
	 * Bitmap drawables go straight to makeCircularBitmap; other drawables are first drawn into a
	 * temporary imageSize square, which is recycled after the copy.
	 */
	public static Bitmap renderDrawable(Drawable image, int imageSize, boolean circular, float ringWidth, float ringInset) {
		if (image == null) {
			return null;
		}
		if (image instanceof BitmapDrawable) {
			return makeCircularBitmap(((BitmapDrawable)image).getBitmap(), imageSize, circular, ringWidth, ringInset);
		}
		Bitmap tmp = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tmp);
		// Sets the anti-alias flag on every paint used while the drawable draws.
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
		int iw = image.getIntrinsicWidth();
		int ih = image.getIntrinsicHeight();
		if ((iw > 0) && (ih > 0)) {
			Rect r;
			if (imageSize >= 1 && iw >= 1 && ih >= 1) {
				// Scale so that the shorter side fills the square, centered
				int min = Math.min(iw, ih);
				int dw = iw * imageSize / min;
				int dh = ih * imageSize / min;
				int dx = (imageSize - dw) / 2;
				int dy = (imageSize - dh) / 2;
				r = new Rect(dx, dy, dx + dw, dy + dh);
			} else {
				r = new Rect(0, 0, imageSize, imageSize);
			}
			image.setBounds(r);
		} else {
			image.setBounds(0, 0, imageSize,imageSize);
		}
		image.draw(c);
		c.setBitmap(null);
		Bitmap circularBitmap = makeCircularBitmap(tmp, imageSize, circular, ringWidth, ringInset);
		recycleBitmap(tmp);
		return circularBitmap;
	}

	/**
	 * Null-safe and tolerant of bitmaps that are already recycled; any error from recycle is
	 * swallowed.
	 */
	private static void recycleBitmap(Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		try {
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		} catch (Throwable ex) {
			// ignore
		}
	}

	/**
	 * Returns null for sizes below 1 or when allocation throws, such as on out of memory; callers
	 * treat null as a failed render.
	 */
	private static Bitmap createBitmap(int imageSize) {
		try {
			if (imageSize < 1) {
				return null;
			}
			return Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
		} catch (Throwable ex) {
			// Out of memory
			return null;
		}
	}

	/**
	 * For a valid contact or null, returns a fallback image (E.g. alphanumeric
	 * icon text) and identifier (separate of the image)
	 */
	public static RefCountedHandle loadItemImage(Contact contact, boolean drawFlag) {
		// The contact name, not the display name, seeds the colours; a null contact gives a null
		// seed and type 0.
		String displayName = ContactNames.getContactDisplayNameOrEmpty(contact);
		String name = (contact == null ? null : contact.getName());
		int type = (contact == null ? 0 : contact.getType());
		return createTextImage(displayName, name, type, drawFlag, false);
	}

	/**
	 * The same string serves as both the text source and the colour seed.
	 */
	public static RefCountedHandle loadImageByName(String contactDisplayName, int type, boolean drawFlag) {
		return createTextImage(contactDisplayName, contactDisplayName, type, drawFlag, false);
	}
	
	//********************************************************************
	// 	Text-based images ("a", "b", etc)
	//********************************************************************/

	public static RefCountedHandle createTextImage(String displayName, String seed, int type, boolean isLight, boolean circular) {
		// Initials are built only for type 0 with a non-empty name; every other case, including a
		// name with no word starting with a letter, falls through to a type placeholder.
		String initials = null;

		if (!ImageUtils.isEmpty(displayName) && (type == 0)) {
			if (ImageUtils.isEmpty(displayName)) {
				initials = null;
			} else {
				char c0 = 0;
				char c1 = 0;
				displayName = displayName.trim();
				if (displayName.length() >= 1) {
					boolean box = true;
					// Takes the first letter of up to two words and skips words that start with
					// anything else. Example: "ada lovelace" gives "AL" and " 42 bob" gives "B".
					for (int i = 0; i < displayName.length(); i++) {
						if (c0 != 0) {
							break;
						}
						char c = displayName.charAt(i);
						if (Character.isWhitespace(c)) {
							box = true;
						} else {
							if (Character.isLetter(c) && box) {
								if (c1 == 0) {
									c1 = Character.toUpperCase(c);
								} else {
									c0 = Character.toUpperCase(c);
								}
							}
							box = false;
						}
					}
					if (c1 != 0) {
						if (c0 == 0) {
							initials = String.valueOf(c1);
						} else {
							initials = String.valueOf(new char[] { c1, Character.toUpperCase(c0) });
						}
					} else {
						initials = null;
					}
				}
			}
		}

		InitialsDrawable drawable = null;
		if (initials != null) {
			drawable = new InitialsDrawable();
			drawable.setCircular(circular);
			drawable.setTextColor(ProfileIconColors.getForegroundFor(seed, isLight));
			drawable.setBackgroundColor(ProfileIconColors.getBackgroundFor(seed, isLight));
			drawable.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			drawable.setText(initials);
		}

		if (drawable != null) {
			BitmapHolder holder = new BitmapHolder(drawable);
			// The initials double as the handle's name, and its one reference belongs to the
			// caller.
			RefCountedHandle handle = new RefCountedHandle(holder, initials, SystemClock.elapsedRealtime());
			handle.retain();
			return handle;
		}

		// Placeholders carry a key chosen by type instead of text.
		String id = profileKeyForType(type);
		return createPlaceholder(ProfileIconColors.getBackgroundFor(seed, isLight), ProfileIconColors.getForegroundFor(seed, isLight), id, circular);
	}

	/**
	 * Types 1 and 3 share the channel key, 4 gets the ad-hoc key, and every other value, including
	 * 0, maps to the user key.
	 */
	public static String profileKeyForType(int type) {
		switch (type) {
		default: return "profile_user";
		case 4: return "profile_adhoc";
		case 1:
		case 3: return "profile_channel";
		}
	}
	
	/**
	 * The news bot's name gets the "profile_seldezo" key and the second palette; every other name,
	 * special or not, gets "profile_echo" with the light palette.
	 */
	public static RefCountedHandle createProfileImage(boolean isLight, Contact contact) {
		final String contactName = (contact == null ? null : contact.getName());
		final Placeholder p;
		if (ContactList.isSpecialContact(contactName)) {
			p = new Placeholder("profile_echo", ProfileIconColors.getLightBackground(isLight), ProfileIconColors.getLightForeground(isLight));
		} else if ((contactName != null) && contactName.equals(NewsBotContact.INSTANCE.getName())) {
			p = new Placeholder("profile_seldezo", ProfileIconColors.getBackground2(isLight), ProfileIconColors.getForeground2(isLight));
		} else {
			p = new Placeholder("profile_echo", ProfileIconColors.getLightBackground(isLight), ProfileIconColors.getLightForeground(isLight));
		}
		return createPlaceholder(p.fillColor, p.textColor, p.key, false);
	}

	/**
	 * The drawable shows the image key rather than text; the handle is named by the key and
	 * returned with one reference for the caller.
	 */
	public static RefCountedHandle createPlaceholder(int backgroundColor, int textColor, String key, boolean circular) {
		InitialsDrawable drawable = new InitialsDrawable();
		drawable.setCircular(circular);
		drawable.setTextColor(textColor);
		drawable.setBackgroundColor(backgroundColor);
		drawable.setImageKey(key);
		BitmapHolder holder = new BitmapHolder(drawable);
		RefCountedHandle handle = new RefCountedHandle(holder, key, SystemClock.elapsedRealtime());
		handle.retain();
		return handle;
	}

	//********************************************************************
	// 	Constants
	//********************************************************************/

	private static final double CHANGE_THRESHOLD = 0.01;

	//********************************************************************
	// 	ImageOptions
	//********************************************************************/

	private static class ImageOptions {
		/**
		 * Created for each requestTileIcon call, and the callbacks read their tag as this type to
		 * redraw with the same style; getRadius returns ringWidth and getOffset returns ringInset.
		 */
		public ImageOptions(boolean drawFlag, boolean circular, float ringWidth, float ringInset) {
			this.drawFlag = drawFlag;
			this.circular = circular;
			this.ringWidth = ringWidth;
			this.ringInset = ringInset;
		}

		public boolean getDrawFlag() {
			return drawFlag;
		}

		public boolean getCircular() {
			return circular;
		}

		public float getRadius() {
			return ringWidth;
		}

		public float getOffset() {
			return ringInset;
		}

		private boolean drawFlag;
		private boolean circular;
		private float ringWidth;
		private float ringInset;
	}

	private static class Placeholder {
		int fillColor;
		int textColor;
		String key;

		/**
		 * Holds the key and colours that createProfileImage passes to createPlaceholder.
		 */
		Placeholder(String key, int fillColor, int textColor) {
			this.key = key;
			this.fillColor = fillColor;
			this.textColor = textColor;
		}
	}
}
