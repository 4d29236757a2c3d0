/*
 * A four-row context menu for choosing the user's status. Rows 0 to 2 send statusCodes[position]
 * to engine.scheduleUpdate, with row 1 also setting the solo flag, and row 3 takes the client
 * offline; every choice is logged to Analytics. bindItem draws each row's icon, title and radio,
 * and checks the row that matches the engine's current state. The event listener is built and
 * registered in onCancelled and unregistered in onDismissed. It rebinds rows and sets the shared
 * enabled flag on connection events, updates the activity menu on event 164, and dismisses the
 * menu on event 100 when multi-login is enabled.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.events.Event;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.analytics.AppEvent;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.App;

class MainStatusMenu extends ContextMenu {

    /**
     * statusCodes must have at least three entries, because rows 0 to 2 index into it directly.
     */
    MainStatusMenu(MainActivity activity, boolean safeAreaTop,
                          boolean safeAreaLeft, boolean safeAreaRight,
                          boolean background, ClientCore engine, int[] statusCodes) {
        super(safeAreaTop, safeAreaLeft, safeAreaRight, background);
        this.activity = activity;
        this.engine = engine;
        this.statusCodes = statusCodes;
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    @Override
    public void onItemSelected(View view, int position) {
        // Negative positions are ignored here and in bindItem.
        if (position < 0) {
            return;
        }
        if (position < 3) {
            // For example, position 1 schedules statusCodes[1] with the second argument true, and
            // the analytics event records the same pair.
            int status = statusCodes[position];

            engine.scheduleUpdate(status, position == 1);
            Analytics.getInstance().logEvent(
                    AppEvent.AppEventFactory.INSTANCE.statusMenu(status, position == 1));
            // Picking an online status while not signed in also starts a connection.
            if (!engine.isSignedIn()) {
                engine.connect();
            }
        } else {
            // The offline row is logged as status 0. The disconnect, refresh and goOffline steps
            // run only when signed in, so choosing it while already signed out only logs.
            App.getCoreSettings().log("Menu > Status > Offline");
            Analytics.getInstance().logEvent(
                    AppEvent.AppEventFactory.INSTANCE.statusMenu(0, false));
            if (engine.isSignedIn()) {
                engine.disconnect();
                engine.refreshOnUiThread();
                engine.goOffline(true);
            }
        }
    }

    @Override
    public void bindItem(View view, int position) {
        if (position < 0) {
            return;
        }

        ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
        TextView text = (TextView)view.findViewById(R.id.name_text);

        View radioGroup = view.findViewById(R.id.radio_parent);
        // The radio is looked up inside radio_parent, which is made visible at the end of the
        // bind.
        RadioButton radio = (RadioButton)radioGroup.findViewById(R.id.radio);
        boolean checked = false;
        // 0: offline, 2: available or solo, 3: busy
        int connectionState = engine.isBusy()
                ? 0
                : ((engine.isStarting() || engine.isSignedIn())
                    ? engine.getConnectionState()
                    : 0);

        CharSequence title;
        IconStyle style;
        String iconKey;

        // Trace: not busy, signed in, getConnectionState() 2 and solo mode off gives
        // connectionState 2, so row 0 is checked and row 1 is not. If the engine is busy, or is
        // neither starting nor signed in, connectionState is forced to 0 and only the offline row
        // is checked.
        if (position == 0) {
            title = App.getNetworkFactory().getString("status_available");
            checked = connectionState == 2 && !engine.isSoloMode();
            style = IconStyle.GREEN;
            iconKey = "ic_status_user_online";
        } else if (position == 1) {
            title = App.getNetworkFactory().getString("details_solo");
            checked = connectionState == 2 && engine.isSoloMode();
            style = IconStyle.TEAL;
            iconKey = "ic_status_user_solo";
        } else if (position == 2) {
            title = App.getNetworkFactory().getString("status_busy");
            checked = connectionState == 3;
            style = IconStyle.ORANGE;
            iconKey = "ic_status_user_busy";
        } else {
            title = App.getNetworkFactory().getString("status_offline");
            checked = connectionState == 0;
            style = IconStyle.GREY;
            iconKey = "ic_status_user_offline";
        }

        IconHelper.setIcon(icon, iconKey, style);
        // The icon and the radio parent are set visible on every bind, whatever their visibility
        // was before.
        icon.setVisibility(View.VISIBLE);
        radio.setChecked(checked);
        radioGroup.setVisibility(View.VISIBLE);
        text.setText(title);
    }

    @Override
    public void onDismissed() {
        // This undoes the registration made in onCancelled. Nulling the field drops the menu's
        // reference to the listener.
        SeldezoBaseApplication.removeListener(listener);
        listener = null;
    }

    @Override
    public void onCancelled() {
        listener = new ItemActions() {
            @Override
            public void setText2(String text) {
                ItemActionsHelper.setItemText(this, text);
            }

            @Override
            public void setActive2(boolean value) {
                ItemActionsHelper.setItemFlag(this, value);
            }

            @Override
            public void close2() {
                ItemActionsHelper.clickItem(this);
            }

            @Override
            public void reset() {
                ItemActionsHelper.selectItem(this);
            }

            @Override
            public void refresh() {
                ItemActionsHelper.refreshItem(this);
            }

            @Override
            public void onShown() {
                ItemActionsHelper.resetItem(this);
            }

            @Override
            public void setData(Event evt) {
                int id = evt.getType2();
                switch (id) {
                case 0:
                case 1:
                case 54:
                case 21:
                case 22:
                case 23:
                case 24:
                    // All rows are rebound so the radios follow the new state. Then every row is
                    // disabled when the engine is offline or busy.
                    refreshItems();
                    boolean isBusy = !engine.isOnline() || engine.isBusy();
                    setEnabled(!isBusy);
                    break;
                case 164:
                    activity.updateMenu();
                    break;
                case 100:
                    if (engine.isMultiLoginEnabled()) {
                        dismissAndClear();
                    }
                    break;
                }
            }
        };
        SeldezoBaseApplication.addListener(listener);
    }

    private ItemActions listener;

    private boolean enabled = true;

    /**
     * The listener disables every row while the client is offline or busy; the rows are rebound
     * to show it.
     */
    void setEnabled(boolean value) {
        // refreshList runs only on a real change. For example, two busy events in a row disable
        // the rows once, and the second call returns without refreshing.
        if (enabled != value) {
            enabled = value;
            refreshList();
        }
    }

    @Override
    public boolean isItemEnabled(int position) {
        // One shared flag answers every position, so all rows are enabled or disabled together.
        return enabled;
    }

    final MainActivity activity;
    final ClientCore engine;
    final int[] statusCodes;
}
