/*
 * Receives image cache events: a loaded image, saved bytes with their file path, cancellation, and
 * a shouldLoad check.
 */
package app.history;

import com.seldezo.core.cache.IconNode;

public interface ImageCallback {
    public void onLoaded(String hash, IconNode image, boolean retry);

    public void onSaved(String hash, byte[] data, boolean retry, String path);

    public void onCancelled(String hash, boolean sync);

    public boolean shouldLoad(String hash, boolean sync);
}
