/*
 * A dialog that listens to application events while it is on screen. onShown builds an ItemActions
 * listener and registers it with SeldezoBaseApplication. onDismissed marks the application
 * inactive and unregisters that listener, so the two calls must pair. On connection-related event
 * types the listener sets setPositiveEnabled from engine.isOnline(). On event 100 it hides
 * textField's keyboard and closes the dialog when multi-login is enabled.
 */
package com.seldezo.ui;

import app.events.Event;

import com.seldezo.client.core.ClientCore;

class ContactSearchMenu extends BaseDialog {
    ContactSearchMenu(MainActivity activity, boolean safeAreaTop,
        boolean safeAreaBottom, boolean background,
        ClientCore engine, ClearButtonEditText textField) {
        super(safeAreaTop, safeAreaBottom, background);
        this.engine = engine;
        this.textField = textField;
    }

    @Override
    public void onDismissed() {
        // Marks the application inactive, then removes the listener added in onShown.
        SeldezoBaseApplication.getInstance().markInactive();
        SeldezoBaseApplication.removeListener(listener);
        // Nulling the field after removal means a second onDismissed passes null to removeListener
        // instead of the old listener again.
        listener = null;
    }

    @Override
    public void onShown() {
        // A new listener is built on every show. Each callback except setData delegates to
        // ItemActionsHelper with the listener itself.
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
                // These event types share one branch that re-reads engine.isOnline(), so the
                // positive action follows the current connection state.
                case 0:
                case 1:
                case 54:
                case 21:
                case 22:
                case 23:
                case 24:
                    setPositiveEnabled(engine.isOnline());
                    break;
                case 100:
                    // Event 100 closes the dialog only when multi-login is enabled. The keyboard
                    // is hidden first, so it does not stay up after the dialog is gone. Event
                    // types not listed are ignored.
                    if (engine.isMultiLoginEnabled()) {
                        KeyboardUtils.hideKeyboard(textField);
                        dismissAndClear();
                    }
                    break;
                }
            }
        };
        // Until onShown runs, listener is null, and onDismissed unregisters whatever is stored
        // here.
        SeldezoBaseApplication.addListener(listener);
    }

    private ItemActions listener;
    final ClearButtonEditText textField;
    final ClientCore engine;
}
