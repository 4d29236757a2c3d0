package app.color;

import com.lanrinex.pocid.R;

/**
 * Dimension resource ids.
 */
public final class StringRes {
    public static final int dispatch_queue_profile_image_size = R.dimen.dispatch_queue_profile_image_size;
    public static final int grid27 = R.dimen.grid27;

    private StringRes() {
    }
}
