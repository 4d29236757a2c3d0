/*
 * Turns headset and Bluetooth button broadcasts into simulated push-to-talk presses and releases
 * for the key input handler, and handles emergency and playback buttons directly. onReceive first
 * sets defaults for the button's type, address, name and mode, then overrides the address and name
 * from the intent extras. For the two handled actions it reads a status code. When that code is
 * zero, it decodes the vendor headset event arguments into a press, a release or a direct action.
 * It then builds a button object of the chosen type and dispatches a press for code 1 or a release
 * for code 2; any other code dispatches nothing.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.IncomingMessage;
import com.seldezo.client.core.Contact.Mode;
import com.seldezo.client.core.emergency.ButtonSource;
import com.seldezo.client.core.emergency.EmergencyManager;
import com.seldezo.client.core.emergency.EnterReason;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.App;
import com.seldezo.platform.buttons.AudioPttButton;
import com.seldezo.platform.buttons.CodaWheelPttButton;
import com.seldezo.platform.buttons.DellkingPttButton;
import com.seldezo.platform.buttons.PlantronicsPttButton;
import com.seldezo.platform.input.KeyInputHandler;
import com.seldezo.platform.input.SimulatedPttButton;
import com.seldezo.pttbuttons.ButtonEvent;
import com.seldezo.pttbuttons.ButtonSourceType;

public class HeadsetButtonReceiver extends BroadcastReceiver
{
	@SuppressLint({"InlinedApi", "MissingPermission"})
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The client and the input handler are both required; if either is missing, the broadcast
		// is logged and dropped.
		ClientCore c = App.getClient();
		if (c == null)
		{
			App.getLogger().logError(new StringBuilder().append("(PTT RECEIVER) No instance of ").append(ClientCore.class.getName()).append(" present to handle button press").toString());
			return;
		}

		KeyInputHandler inputHandler = Analytics.getKeyInputHandler();
		if (inputHandler == null)
		{
			App.getLogger().logError(new StringBuilder().append("(PTT RECEIVER) No instance of ").append(KeyInputHandler.class.getName()).append(" present to handle button press").toString());
			return;
		}

		String a = intent.getAction();

		// These defaults hold when no vendor arguments change them: the default source type,
		// hold-to-talk mode and event code 0, which dispatches nothing.
		ButtonSourceType sourceType = ButtonSourceType.CodaWheel;
		// A fresh id stands in until the intent gives an address; such a button is matched by name.
		String address = Analytics.getIdGenerator().generate();
		String name = new StringBuilder().append("CODA ").append(App.getLocalizer().getString("advanced_ptt_button")).toString();
		Mode mode = Mode.HOLD_TO_TALK;
		int event = 0;

		boolean addressFromIntent = false;
		String deviceName = null;
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// A non-empty string under this extra wins over both the generated id and the
			// Bluetooth device address.
			Object pttAddress = extras.get("extra_address");
			if (pttAddress instanceof String)
			{
				String aa = (String)pttAddress;
				if (!ImageUtils.isEmpty(aa))
				{
					address = aa;
					addressFromIntent = true;
				}
			}
			String addressReal = null;
			if (!addressFromIntent)
			{
				// The device address replaces the generated id only when it is non-empty, but the
				// device name is kept either way and later replaces the button name.
				Object deviceObject = extras.get(BluetoothDevice.EXTRA_DEVICE);
				if (deviceObject instanceof BluetoothDevice)
				{
					BluetoothDevice device = (BluetoothDevice)deviceObject;
					addressReal = device.getAddress();
					if (!ImageUtils.isEmpty(addressReal))
					{
						address = addressReal;
						addressFromIntent = true;
					}
					deviceName = device.getName();
				}
			}
		}

		if ("kr.co.enus.android.button.DEVICE".equals(a) || BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(a))
		{
			// Code 1 is a press and 2 a release; a missing extra reads as 0, which leaves the
			// vendor arguments below to decide.
			event = intent.getIntExtra("extra_status", 0);
			if (event == 0 && extras != null)
			{
				Object eventData = extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
				if (eventData instanceof Object[])
				{
					Object[] array = (Object[])eventData;
					// The arguments must start with a command string and an integer value, for
					// example TALK and 1 for a press or TALK and 0 for a release; any other shape
					// leaves event at 0.
					if (array.length > 1 && array[0] instanceof String && array[1] instanceof Integer )
					{
						int k = (Integer)array[1];
						sourceType = ButtonSourceType.Dellking;
						name = "Dellking";
						if ("TALK".equals(array[0]))
						{
							if (k == 1)
							{
								event = 1;
							}
							else if (k == 0)
							{
								event = 2;
							}
						}
						else if ("SOS".equals(array[0]))
						{
							// SOS value 1 is a press. While the emergency store is active, both
							// press and release go to it; otherwise only a press starts an
							// emergency and a release is ignored.
							boolean pressed = k == 1;
							EmergencyManager store = c.getStatusStore();
							if (store.isActive())
							{
								if (pressed)
								{
									store.onHardwarePress(ButtonSource.HARDWARE);
								}
								else
								{
									store.cancelHardwarePress();
								}
							}
							else if (pressed)
							{
								c.getEmergency().startEmergency(EnterReason.SEND);
							}
						}
						else
						{
							// Other commands are only logged, except BUTTON with value 2 or 3.
							App.getLogger().logInfo(new StringBuilder().append("(PTT RECEIVER) Bluetooth event ").append(array[0]).append(" ").append(k).toString());
							if ("BUTTON".equals(array[0]))
							{
								// During a call BUTTON is ignored, so event stays 0.
								if (Svc.isInCall())
								{
									App.getLogger().logInfo("(PTT RECEIVER) Ignoring plantronics button #" + k + " (in a call)");
								}
								else if (k == 2)
								{
									sourceType = ButtonSourceType.Plantronics;
									// Value 2 yields only a release, in toggle mode, not a press
									// and release pair.
									mode = Mode.TOGGLE;
									name = "Plantronics";
									event = 2;
								}
								else if (k == 3)
								{
									// Value 3 stops the message now playing, if there is one, and
									// leaves event at 0.
									IncomingMessage playing = c.getAudio().getCurrentMessage();
									if (playing != null)
									{
										c.getAudio().onMessageStopped(playing);
									}
								}
							}
						}
					}
				}
			}

			// A known device name replaces the default button name.
			if (!ImageUtils.isEmpty(deviceName))
			{
				name = deviceName;
			}

			// The button is built even when event is 0, for instance after an SOS or value-3
			// command, but it is then not dispatched.
			AudioPttButton button = null;
			if (sourceType == ButtonSourceType.CodaWheel)
			{
				// The last argument is true when the address is the generated id rather than one
				// taken from the intent.
				button = new CodaWheelPttButton(address, name, mode, true, !addressFromIntent);
			}
			else if (sourceType == ButtonSourceType.Dellking)
			{
				button = new DellkingPttButton(address, name, mode, true, !addressFromIntent);
			}
			else
			{
				button = new PlantronicsPttButton(address, name, mode, true, !addressFromIntent);
			}

			// The button is wrapped in a simulated press or release with 0 as its last argument
			// and sent to the key input handler.
			if (event == 1)
			{
				inputHandler.dispatchButtonEvent(new SimulatedPttButton(button, ButtonEvent.State.PRESSED, 0), null);
			}
			else if (event == 2)
			{
				inputHandler.dispatchButtonEvent(new SimulatedPttButton(button, ButtonEvent.State.RELEASED, 0), null);
			}
		}
	}
}
