/*
 * Dialog button handler for an update prompt. It releases and dismisses the dialog, then opens the
 * request's update URL with a VIEW intent.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.seldezo.client.core.packet.UpdateRequest;
import com.seldezo.platform.ImageUtils;

public final class MarketLinkClickListener implements DialogInterface.OnClickListener {
    public final SeldezoActivity activity;
    public final BaseDialog task;
    public final UpdateRequest appInfo;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldezoActivity activity = this.activity;
        BaseDialog task = this.task;
        UpdateRequest appInfo = this.appInfo;
        activity.releaseDialog(task.getDialog());
        task.dismiss();
        String url = appInfo.getUrl();
        // An empty URL falls back to the fixed market details link. startActivity throws
        // ActivityNotFoundException when nothing can handle the link.
        String link = ImageUtils.isEmpty(url) ? "market://details?id=com.example.talkie" : url;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(link));
        activity.startActivity(intent);
    }

    public MarketLinkClickListener(SeldezoActivity activity, BaseDialog task, UpdateRequest appInfo) {
        super();
        this.activity = activity;
        this.task = task;
        this.appInfo = appInfo;
    }
}
