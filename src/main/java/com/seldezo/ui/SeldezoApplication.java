/*
 * Application subclass that sets up platform extras and routes app-wide events. initPlatform
 * installs a consumer upsell manager and the transform add-ons, but only when remote config
 * enables each one. handleEvent turns client events into widget refreshes, toasts or a platform
 * service refresh. The remaining overrides return the brand name, two fixed activity intents and a
 * non-tablet flag.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.content.Intent;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.packet.ChatEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.PlatformService;
import com.seldezo.platform.RemoteConfig;
import com.seldezo.platform.SignInSource;
import com.seldezo.platform.UpsellManager;
import com.seldezo.ui.addons.AddOnEnvironmentImpl;
import com.seldezo.ui.addons.AddOnType;
import com.seldezo.ui.addons.transform.AccountTransformSettings;
import com.seldezo.ui.addons.transform.TransformAdminItem;
import com.seldezo.ui.addons.transform.TransformAdminNotification;
import com.seldezo.ui.addons.transform.TransformSettingsItem;

import app.events.Event;

public class SeldezoApplication extends SeldezoBaseApplication {
	@Override
	public String getBrandName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	protected void initPlatform() {
		if (RemoteConfig.getDefault().isWhatIsWorkEnabled()) {
			// The upsell manager builds an intent for ConsumerUpsellActivity and marks which
			// sign-in source it came from with one boolean extra; a source whose ordinal is
			// outside 0 to 3 gets no extra.
			AppGlobals.setContactView(new UpsellManager() {
				@Override
				public Intent getUpsellIntent(SignInSource flow) {
					Intent intent = new Intent(AppGlobals.getAppContext(), ConsumerUpsellActivity.class);
					switch (flow.ordinal()) {
						case 0:
							intent.putExtra("fromAddAccount", true);
							break;
						case 1:
							intent.putExtra("fromOptions", true);
							break;
						case 2:
							intent.putExtra("fromSeldezoWorkSignIn", true);
							break;
						case 3:
							intent.putExtra("fromConsumerSignInSeldezoWorkToggled", true);
							break;
					}
					return intent;
				}

			});
		}
		if (RemoteConfig.getDefault().isTransformersEnabled()) {
			// All four transform add-ons share one AddOnEnvironmentImpl. The admin item is
			// registered twice, once as a settings item and once for auto launch. The
			// notification's settings read the config through a getConfig method reference.
			AddOnEnvironmentImpl config = new AddOnEnvironmentImpl();
			AppGlobals.getAddOnRegistry().addAddOn(new TransformSettingsItem(config));
			AppGlobals.getAddOnRegistry().addAddOn(new TransformAdminItem(config, AddOnType.SettingsItem));
			AppGlobals.getAddOnRegistry().addAddOn(new TransformAdminItem(config, AddOnType.AutoLaunch));
			AppGlobals.getAddOnRegistry().addAddOn(new TransformAdminNotification(config, new AccountTransformSettings(config::getConfig)));
		}
	}

	@Override
	public Intent getActivityIntent(Activity activity) {
		return new Intent(activity, AllowAnonymousListenersInfoActivity.class);
	}

	@Override
	public Intent getMainIntent(Activity activity) {
		return new Intent(activity, WelcomeActivity.class);
	}
	
	@Override
	public void onLocaleUpdated() {
		// A locale change refreshes the installed platform service, if any, with the same false
		// argument used for event 128.
		PlatformService platformService = AppGlobals.getContactView();
		if (platformService != null) {
			platformService.refresh(false);
		}
	}

	@Override
	public void handleEvent(Event e) {
		switch (e.getType2()) {
			// The home-screen widgets follow the sign-in and sign-out (1, 22), the contacts (7) and the
			// outgoing message's start and end (25).
			case 1:
			case 22:
			case 25:
				WidgetManager.getInstance(this).refreshAll(this);
				break;
			case 7:
				// The cast assumes every type 7 event is a StatusFilter; any other class would
				// throw ClassCastException.
				WidgetManager.getInstance(this).onContactsChanged(this, (StatusFilter) e);
				break;
			// A notice (ChatEvent: blocked, kicked, a closed channel, the overlay's hint, a new verification
			// code) shows as a toast in the words of its type.
			case 45:
				// The same assumption holds here, so a type 45 event must be a ChatEvent. The
				// network factory formats the toast text from the notice's type, contact, name,
				// text and time.
				ChatEvent notice = (ChatEvent) e;
				Svc.showToast(AppGlobals.getNetworkFactory().formatToast(notice.getType(), notice.getContact(),
						notice.getContactName(), notice.getText(), notice.getTime()), null);
				break;
			// Event type 128 refreshes the installed platform service, if any, in the background.
			case 128:
				PlatformService platformService = AppGlobals.getContactView();
				if (platformService != null) {
					platformService.refresh(false);
				}
				break;
		}
	}

	@Override
	public boolean isTablet() {
		// Always reports a phone layout, never a tablet.
		return false;
	}
}
