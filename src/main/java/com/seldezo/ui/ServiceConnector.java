/*
 * Starts and binds the service Svc and exposes its PttRemote interface. bind raises the binding
 * flag, tries bindService and clears the flag if that fails, notifying the listener before and
 * after. The connection callbacks later set or clear the service and notify again. start launches
 * Svc as a foreground service, optionally telling it not to sign in automatically.
 */
package com.seldezo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.seldezo.client.core.LogKt;

import app.ptt.PttRemote;

public class ServiceConnector {
    private boolean binding = false;
    private boolean connected = false;
    /**
     * Both callbacks clear binding, so isBinding falls back to false once the system connects or
     * loses the service.
     */
    protected final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceConnector.this.service = PttRemote.Stub.asInterface(iBinder);
            ServiceConnector.this.binding = false;
            ServiceConnector.this.notifyListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ServiceConnector.this.service = null;
            ServiceConnector.this.binding = false;
            ServiceConnector.this.notifyListener();
        }
    };
    protected StateListener listener;
    private Intent serviceIntent;
    private PttRemote service = null;

    public interface StateListener {
        void onStateChanged(ServiceConnector serviceConnector);
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onStateChanged(this);
        }
    }

    /**
     * Ignored while already connected, so repeated calls don't bind twice.
     */
    public void bind(Context context) {
        if (context != null && !this.connected) {
            this.binding = true;
            notifyListener();
            try {
                // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it isn't
                // running. A false result or an exception leaves connected false.
                this.connected = context.bindService(new Intent(context, Svc.class), this.connection, 1);
            } catch (Throwable th) {
                this.binding = false;
                LogKt.logError("Failed to bind the service", th);
            }
            if (!this.connected) {
                this.binding = false;
            }
            notifyListener();
        }
    }

    public PttRemote getService() {
        return this.service;
    }

    public boolean isBinding() {
        return this.binding;
    }

    public void start(Context context, boolean disableAutoSignIn) {
        this.serviceIntent = new Intent(context, Svc.class);
        if (disableAutoSignIn) {
            this.serviceIntent.putExtra("disableAutoSignIn", true);
        }
        try {
            ContextCompat.startForegroundService(context, this.serviceIntent);
        } catch (Throwable th) {
            // On failure serviceIntent is cleared, the listener is told and the error is logged.
            this.serviceIntent = null;
            notifyListener();
            LogKt.logError("Failed to start foreground service", th);
        }
    }

    /**
     * unbindService runs only after a bind that succeeded, and connected is cleared first.
     */
    public void unbind(Context context) {
        if (context != null && this.connected) {
            this.connected = false;
            context.unbindService(this.connection);
        }
    }
}
