/*
 * Do-nothing ImageCallback: every event is ignored, and shouldLoad returns true, so no load is
 * ever refused.
 */
package app.history;

import com.seldezo.core.cache.IconNode;

public class EmptyImageCallback implements ImageCallback {
    public EmptyImageCallback() {
    }

    public void onLoaded(String hash, IconNode image, boolean sync) {
    }

    public void onSaved(String hash, byte[] data, boolean retry, String path) {
    }

    public void onCancelled(String hash, boolean sync) {
    }

    public boolean shouldLoad(String hash, boolean sync) {
        return true;
    }
}
