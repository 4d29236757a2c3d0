/*
 * Shows a Toast while keeping exceptions in its internal message handling from escaping. On the
 * first show, reflection replaces the handler inside Toast's private mTN object with a
 * HandlerTimer built on this toast and saves the original. handleMessage and postToUi run the work
 * inside try/catch, log failures, and restore the original handler once mTN has no view. If the
 * swap fails, the toast shows normally and handleMessage does nothing.
 */
package com.seldezo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerTimer;

import java.lang.reflect.Field;

public class SafeToast extends Toast implements BleEventSink {
    public SafeToast(Context context) {
        super(context);
    }

    private Handler handler;

    private HandlerTimer proxy;

    // Reverses the hijack once the toast no longer has a view.
    private void restoreIfHidden() {
        // If any reflection step fails, view stays null, and the original handler is restored as
        // well.
        View view = null;
        try {
            Field toastField = Toast.class.getDeclaredField("mTN");
            toastField.setAccessible(true);
            Object toastView = toastField.get(this);
            Field viewField = toastView.getClass().getDeclaredField("mView");
            viewField.setAccessible(true);
            view = (View) viewField.get(toastView);
        } catch (Throwable ignored) {
        }

        if (view == null) {
            reverseHijack();
        }
    }

    // Swaps the toast's internal handler and returns the previous one.
    private static Handler hijack(Toast toast, Handler proxy) {
        // Returns null and sets nothing when a field lookup or read fails; reverseHijack calls it
        // with the saved handler to put that handler back.
        try {
            Field toastField = Toast.class.getDeclaredField("mTN");
            toastField.setAccessible(true);
            Object toastView = toastField.get(toast);
            Field handlerField = toastView.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handlerObj = (Handler) handlerField.get(toastView);
            handlerField.set(toastView, proxy);
            return handlerObj;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        try {
            handler.handleMessage(msg);
        } catch (Throwable t) {
            LogKt.logError("(TOAST) Failed to show a toast", t);
        }
        this.restoreIfHidden();
    }

    @Override
    public void show() {
        // A non-null handler means the swap is already in place, so it is done once; after
        // reverseHijack the next show swaps again.
        if (this.handler == null) {
            this.proxy = new HandlerTimer(this, true);
            this.handler = SafeToast.hijack(this, this.proxy);
            if (this.handler != null) {
                LogKt.logInfo("(TOAST) Hijacked a toast");
            } else {
                LogKt.logWarning("(TOAST) Failed to hijack a toast");
            }

        }

        try {
            super.show();
        } catch (Throwable t) {
            LogKt.logError("(TOAST) Can't show a toast", t);
            // A failing show puts the original handler back, so the toast is not left holding the
            // proxy.
            this.reverseHijack();
        }

    }

    @Override
    public void postToUi(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LogKt.logError("(TOAST) Failed to show a toast", t);
        }
        this.restoreIfHidden();
    }

    private void reverseHijack() {
        // Has no effect when no swap is active, so repeated calls change nothing.
        if (this.handler == null) {
            return;
        }
        LogKt.logInfo("(TOAST) Reversing toast hijack");
        SafeToast.hijack(this, this.handler);
        this.handler = null;
        this.proxy = null;
    }
}
