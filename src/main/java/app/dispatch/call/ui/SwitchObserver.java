/*
 * Dispatches LiveData changes to three static DispatchBannerPresenter handlers by selector:
 * onPrimaryTextChanged for 0, onSecondaryTextChanged for 1 and onEndCallChanged for 2, casting the
 * stored Object each time and dropping the value.
 */
package app.dispatch.call.ui;

import androidx.lifecycle.Observer;

public final class SwitchObserver implements Observer {
    public final int transportProtocolId;
    public final Object transportName;

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        switch (this.transportProtocolId) {
            case 0:
                DispatchBannerPresenter.onPrimaryTextChanged((DispatchBannerPresenter) this.transportName);
                return;
            case 1:
                DispatchBannerPresenter.onSecondaryTextChanged((DispatchBannerPresenter) this.transportName);
                return;
            case 2:
                // Same handler as selector 0 of BooleanObserver, so both observer types can drive
                // the same end-call update.
                DispatchBannerPresenter.onEndCallChanged((DispatchBannerPresenter) this.transportName);
                return;
            default:
                // Selectors outside 0 to 2 throw NullPointerException.
                throw null;
        }
    }

    public SwitchObserver(int transportProtocolId, Object transportName) {
        this.transportProtocolId = transportProtocolId;
        this.transportName = transportName;
    }
}
