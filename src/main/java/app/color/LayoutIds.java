package app.color;

import com.lanrinex.pocid.R;

/**
 * Layout ids of the dispatch screens.
 */
public final class LayoutIds {
    public static final int banner_talk_screen = R.layout.banner_talk_screen;
    public static final int dispatch_active_call = R.layout.dispatch_active_call;
    public static final int dispatch_queue = R.layout.dispatch_queue;
    public static final int dispatch_queue_item = R.layout.dispatch_queue_item;

    private LayoutIds() {
    }
}
