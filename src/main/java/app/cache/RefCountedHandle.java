/*
 * Wraps a bitmap holder with a name, an id and a reference count, exposed through IconNode. When
 * release takes the count from one to zero, it calls the holder's update and drops the holder,
 * after which getHandle and getDescriptor return null. getParent and getFirstChild act as retain
 * and release, and getSize returns the id.
 */
package app.cache;

import app.session.StringUtils;

import com.seldezo.core.cache.DrawableSource;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.BitmapHolder;

public class RefCountedHandle implements IconNode {

	private String name;
	private BitmapHolder handle;
	private long id;
	private String label;
	private int refCount;

	public RefCountedHandle () {
	}
	
	public RefCountedHandle(BitmapHolder handle, String name, long id) {
		this.handle = handle;
		this.name = name;
		this.id = id;
	}

	public synchronized RefCountedHandle retain() {
		refCount++;
		return this;
	}

	// Frees the handle when the last reference is released
	public synchronized RefCountedHandle release() {
		// Does nothing at zero. From 2 the count drops to 1 and the holder is kept; from 1 it
		// reaches 0 and the holder is cleared.
		if (refCount > 0) {
			refCount --;
			if (refCount == 0) {
				if (handle != null) {
					handle.update();
					handle = null;
				}
			}
		}
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public BitmapHolder getHandle() {
		return this.handle;
	}

	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof RefCountedHandle)) {
			return false;
		}
		RefCountedHandle other = (RefCountedHandle)obj;
		// Equality uses only the name, compared null-safely, and the id; the count and holder are
		// ignored.
		return ((StringUtils.compareNullSafe(name, other.name) == 0) && (id == other.id));
	}

	@Override
	public String toString() {
		return refCount + "@" + name;
	}

	// IconNode implementation

	@Override
	public long getSize() {
		return this.id;
	}

	// Adds a reference
	@Override
	public IconNode getParent() {
		return retain();
	}

	// Drops a reference
	@Override
	public IconNode getFirstChild() {
		return release();
	}

	@Override
	public boolean isLoaded() {
		// Needs at least one reference and a holder that reports itself available.
		synchronized (this) {
			if (refCount < 1) {
				return false;
			}
			if ((handle == null) || (!handle.isAvailable())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public DrawableSource getDescriptor() {
		return this.handle;
	}

	@Override
	public String getLabel() {
		return this.name + " " + this.id;
	}

	@Override
	public String getPath() {
		return this.label;
	}

	@Override
	public void setPath(String path) {
		this.label = path;
	}
}
