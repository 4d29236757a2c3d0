/*
 * Forwards view clicks to a DispatchQueueViewModel held as a plain Object: selector 0 calls
 * selectPrevious, selector 1 calls selectNext, and the clicked view is not used.
 */
package app.dispatch.call.ui;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int transportProtocolId;
    public final Object transportName;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.transportProtocolId) {
            case 0:
                ((DispatchQueueViewModel) this.transportName).selectPrevious();
                return;
            case 1:
                ((DispatchQueueViewModel) this.transportName).selectNext();
                return;
            default:
                // Other selectors throw NullPointerException when the view is clicked.
                throw null;
        }
    }

    public ClickDispatcher(int transportProtocolId, Object transportName) {
        this.transportProtocolId = transportProtocolId;
        this.transportName = transportName;
    }
}
