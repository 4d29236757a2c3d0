/*
 * Passes each telephony call-state change to the static Svc.onCallStateChanged handler with the
 * Svc instance given at construction; the incoming number is not used.
 */
package com.seldezo.ui;

import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener
{
	CallStateListener(Svc service)
	{
		this.service = service;
	}
	
	final Svc service;

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		Svc.onCallStateChanged(service, state);
	}
}
