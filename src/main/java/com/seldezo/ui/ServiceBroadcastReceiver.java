/*
 * Forwards every broadcast it receives to Svc.onCallStateChanged with the call state from
 * DeviceInfo. The intent's action and extras are not read.
 */
package com.seldezo.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.platform.DeviceInfo;

class ServiceBroadcastReceiver extends BroadcastReceiver {

	// constructor

	ServiceBroadcastReceiver(Svc service) {
		super();
		this.service = service;
	}

	// fields

	final Svc service;
	
	// interface

    @Override
	@TargetApi(21)
	public void onReceive(Context context, Intent intent) {
		// The state is read when the broadcast arrives, not taken from the intent.
		Svc.onCallStateChanged(service, DeviceInfo.getCallState());		
	}
	
}
