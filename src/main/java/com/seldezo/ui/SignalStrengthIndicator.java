/*
 * Toast content describing connection quality for MainActivity. Both the icon and the text switch
 * on the ordinal of the state's quality enum. Ordinals 3 to 7 run from the lowest to the highest
 * bar level and carry the measured delay. Ordinals 1 and 2 have no delay, and any other ordinal
 * gives no icon and no quality words. The toast reports a duration of 0, does nothing on dismiss
 * or retry, and treats only events with code 112 as handled.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;

import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.events.Event;
import app.expiry.ConnectionQuality;
import app.text2.Strings;

class SignalStrengthIndicator
implements SeldezoActivityBase.ToastCallback {
    final ConnectionQuality state;

    SignalStrengthIndicator(MainActivity mainActivity, ConnectionQuality connectionQuality) {
        this.state = connectionQuality;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public Drawable getIcon() {
        String string2;
        switch (this.state.getQuality().ordinal()) {
            default: {
                string2 = null;
                break;
            }
            // Ordinal 7 gets four bars, and each lower ordinal gets one bar fewer, down to zero
            // bars at 3.
            case 7: {
                string2 = "ic_cellular_signal_4_bar";
                break;
            }
            case 6: {
                string2 = "ic_cellular_signal_3_bar";
                break;
            }
            case 5: {
                string2 = "ic_cellular_signal_2_bar";
                break;
            }
            case 4: {
                string2 = "ic_cellular_signal_1_bar";
                break;
            }
            case 3: {
                string2 = "ic_cellular_signal_0_bar";
                break;
            }
            // Ordinals 1 and 2 both show the no-internet icon. Any other unlisted ordinal passes
            // null to IconHelper.loadDrawable.
            case 2: 
            case 1: {
                string2 = "ic_cellular_signal_no_internet";
            }
        }
        return IconHelper.loadDrawable(string2);
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public boolean onEventHandled(Event event) {
        return event.getCode() == 112;
    }

    @Override
    public void setRetryListener(SeldezoActivityBase.ToastRetryListener toastRetryListener) {
    }

    @Override
    public CharSequence getText() {
        long l10;
        StringBuilder stringBuilder = new StringBuilder();
        Strings strings = AppGlobals.getNetworkFactory();
        int n10 = this.state.getQuality().ordinal();
        // Ordinal 1 shows the reconnecting text and ordinal 2 the error text, both with a delay of
        // 0, so no delay line follows.
        if (n10 == 1) {
            stringBuilder.append(strings.getString("conn_reconnecting"));
            l10 = 0L;
        } else {
            if (n10 != 2) {
                // For ordinals 3 to 7, the quality word is followed by the state's delay. An
                // unlisted ordinal leaves the builder empty.
                switch (n10) {
                    default: {
                        l10 = 0L;
                        break;
                    }
                    case 7: {
                        stringBuilder.append(strings.getString("conn_excellent"));
                        l10 = this.state.getDelay();
                        break;
                    }
                    case 6: {
                        stringBuilder.append(strings.getString("conn_good"));
                        l10 = this.state.getDelay();
                        break;
                    }
                    case 5: {
                        stringBuilder.append(strings.getString("conn_medium"));
                        l10 = this.state.getDelay();
                        break;
                    }
                    case 4: {
                        stringBuilder.append(strings.getString("conn_poor"));
                        l10 = this.state.getDelay();
                        break;
                    }
                    case 3: {
                        stringBuilder.append(strings.getString("conn_bad"));
                        l10 = this.state.getDelay();
                    }
                }
            } else {
                stringBuilder.append(strings.getString("conn_error"));
                l10 = 0L;
            }
        }
        // The delay line is added only for a positive delay. A delay below 1000 goes through
        // formatTimestamp and a larger one through formatElapsed, and the result fills %time% in
        // the conn_speed text after a newline. For example, a delay of 250 uses
        // formatTimestamp(250).
        if (l10 > 0L) {
            String string2 = l10 < 1000L ? strings.formatTimestamp(l10) : strings.formatElapsed(l10);
            stringBuilder.append("\n");
            stringBuilder.append(strings.getString("conn_speed").replace("%time%", string2));
        }
        return stringBuilder.toString();
    }
}
