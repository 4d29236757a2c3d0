/*
 * Refreshes an ActiveCallView when observed data changes, calling the static refreshName for
 * selector 0 or refreshChannel for selector 1; the new value itself is not passed on.
 */
package app.dispatch.call.ui;

import androidx.lifecycle.Observer;

public final class IndexedObserver implements Observer {
    public final int transportProtocolId;
    public final Object transportName;

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        switch (this.transportProtocolId) {
            case 0:
                ActiveCallView.refreshName((ActiveCallView) this.transportName);
                return;
            case 1:
                ActiveCallView.refreshChannel((ActiveCallView) this.transportName);
                return;
            default:
                // Other selectors throw NullPointerException on the first change.
                throw null;
        }
    }

    public IndexedObserver(int transportProtocolId, Object transportName) {
        this.transportProtocolId = transportProtocolId;
        this.transportName = transportName;
    }
}
