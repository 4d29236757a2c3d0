package com.seldezo.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.seldezo.platform.AppGlobals;

import app.chat.item.ChatItem;
import app.roster.Contact;

import org.json.JSONObject;

public final class OpenImageClickListener implements View.OnClickListener {

    public static final OpenImageClickListener INSTANCE = new OpenImageClickListener();

    private OpenImageClickListener() {}

    /**
     * The clicked view's tag must be a ChatItem or null, or the cast throws. The gallery opens
     * only with a target, the gallery setting enabled and a non-null JSON form; request code 39
     * comes back in onActivityResult.
     */
    @Override
    public final void onClick(View view) {
        ChatItem tag = (ChatItem) view.getTag();
        if (tag != null) {
            Activity activity = ListViews.getActivity(view);
            if (activity != null) {
                Contact target = tag.getTarget();
                if ((target != null) && AppGlobals.getConfig().getAllowImageMessage().getValue().booleanValue()) {
                    JSONObject json = tag.toJson();
                    if (json != null) {
                        Intent intent = new Intent(activity, GalleryActivity.class);
                        intent.putExtra("recent", json.toString());
                        intent.putExtra("contact", target.toJson().toString());
                        activity.startActivityForResult(intent, 39);
                    }
                }
            }
        }
    }

}
