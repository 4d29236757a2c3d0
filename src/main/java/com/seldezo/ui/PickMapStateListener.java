/*
 * History item task for PickMapActivity that acts only while the activity has its dialog and the
 * item is a VideoMessage. It stores the item as the activity's location message, clears loading,
 * resolves the display contact and shows the app chooser. Any other item is ignored.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

import app.history.HistoryManager;
import app.history.ItemTask;
import app.history.MessageItem;
import app.history.VideoMessage;
import app.roster.Contact;
class PickMapStateListener extends ItemTask {

    final PickMapActivity activity;
    final HistoryManager listener;

    PickMapStateListener(PickMapActivity activity, HistoryManager listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void execute(MessageItem item) {
        if (activity.hasDialog()) {
            if (item instanceof VideoMessage) {
                if (activity.locationMessage == null) {
                    // Checked only while no location message is held. An item passes if it is not
                    // muted, has status 1, or has accuracy equal to Integer.MAX_VALUE. It then
                    // goes to the history listeners, and to processMessage if the contact is
                    // listed.
                    if (!item.isMuted() || (item.getStatus() == 1) || (item.getAccuracy() == 0x7FFFFFFF)) {
                        listener.notifyListeners(item);
                        ClientCore client = SeldezoClientHelper.getClient();
                        Contact user = SeldezoClientHelper.getClient().getContacts().findContact(activity.contact);
                        if (user != null) {
                            client.processMessage(user, item);
                        }
                    }
                }
                // Runs even when the filter above rejected the item, so the item is still stored
                // and the screen moves on.
                activity.loading = false;
                activity.locationMessage = (VideoMessage) item;
                activity.resolveDisplayContact();
                activity.showAppChooser();
            }
        }
    }

}
