package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.InvitationSender;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

public final class InviteEmailClickListener implements View.OnClickListener {

    public final AddUserActivity activity;

    public InviteEmailClickListener(AddUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AddUserActivity activity = this.activity;
        String email = activity.lastQuery;
        // An invitation is sent only when the address has an '@' after its first character; null
        // or empty input does nothing.
        if ((email != null) && (email.indexOf("@") > 0) && !ImageUtils.isEmpty(email)) {
            InvitationSender listener = new AddUserLookupListener(activity);
            ButtonList list = new ButtonList();
            list.add(email);
            listener.sendInvitations(SeldezoClientHelper.getClient().getOwnUsername(), list, null, null, true);
        }
    }

}
