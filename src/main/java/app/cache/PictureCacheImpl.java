package app.cache;

/**
 * The client's picture cache, whose memory share the application sizes to the screen.
 */
public class PictureCacheImpl extends PictureCache {
	public PictureCacheImpl(int maxCacheCountHint, int maxSizeLimit, int threadLimitHint, boolean preferHiResAvatars) {
		super(maxCacheCountHint, maxSizeLimit, threadLimitHint, preferHiResAvatars);
	}

	/**
	 * Sets how many pictures the memory cache keeps.
	 */
	public void setCapacity(int size) {
		cancel(size);
	}
}
