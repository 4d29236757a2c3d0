/*
 * Routes LiveData change notifications to one of two static DispatchBannerPresenter handlers,
 * chosen by the integer given at construction. The changed value is not passed on, and the stored
 * object is cast to the presenter on each call.
 */
package app.dispatch.call.ui;

import androidx.lifecycle.Observer;

public final class BooleanObserver implements Observer {
    public final int transportProtocolId;
    public final Object transportName;

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        switch (this.transportProtocolId) {
            case 0:
                DispatchBannerPresenter.onEndCallChanged((DispatchBannerPresenter) this.transportName);
                return;
            case 1:
                DispatchBannerPresenter.onExpandChanged((DispatchBannerPresenter) this.transportName);
                return;
            default:
                // Any selector other than 0 or 1 throws NullPointerException on the first
                // notification, since throwing null does so.
                throw null;
        }
    }

    public BooleanObserver(int transportProtocolId, Object transportName) {
        this.transportProtocolId = transportProtocolId;
        this.transportName = transportName;
    }
}
