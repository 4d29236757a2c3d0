/*
 * Base activity for the app's screens. It keeps static track of the most recently resumed instance
 * and the time of the last user interaction, applies the configured theme and orientation, and
 * drives a toolbar through an ActionBarController. Static checks report, through BooleanHolder and
 * StringHolder outputs, whether sending an image, text, location or alert is offered for a
 * contact, whether it can be used right now, and the first reason why not. Sign-in runs from a QR
 * result or an ASO credential fetch. It goes through a progress dialog and CredentialsCallback,
 * then either to a confirm dialog or straight to an AdhocContact that follows the client's
 * sign-in. Each instance gets an id that survives recreation, so in-flight callbacks parked in the
 * static dialogStores map can be reattached after a configuration change.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.AccountUtils;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.client.core.CredentialsFetcher;
import com.seldezo.client.core.packet.ContactName;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.client.core.packet.UpdateRequest;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.core.Permissions;
import com.seldezo.core.ProductInfo;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.platform.App;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.EmergencyNotifier;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.overlay.OverlayManager;
import com.seldezo.ui.settings.root.SettingsRootActivity;

import com.seldezo.client.accounts.BaseAccount;
import app.core.audio.AudioRouter;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;
import app.roster.UserAction;
import app.uri.ContactUri;
import app.uri.UriParser;
import app.cache.ChannelInfo;
import app.cache.ContactBase;
import signin.WorkflowType;
import app.events.Event;
import settings.SettingObserver;
import app.text2.Strings;
import app.session.BooleanHolder;
import app.session.LongValue;
import app.session.StringHolder;
import app.session.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SeldezoActivity extends SeldezoActivityBase {

	// === Constants ===

    public static final int NO_VALUE = 0;

	/**
	 * Source of instance ids. Each onCreate without saved state takes the next value, so ids stay
	 * distinct for the life of the process; a recreated activity reuses the id it saved instead of
	 * drawing a new one.
	 */
	private static final AtomicLong instanceIdCounter = new AtomicLong();
    /**
     * Per-instance stores of in-flight sign-in callbacks, keyed by instanceId. The map is static
     * so it outlives an activity that is destroyed and recreated for a configuration change.
     * onDestroy removes an entry only when the activity is finishing.
     */
    private static final Map<Long, DialogStateStore> dialogStores = new ArrayMap<>();

	/**
	 * Key into dialogStores. It is written to the saved Bundle as "instance_id" and read back in
	 * onCreate, so a recreated activity finds the callbacks its predecessor stored.
	 */
	private long instanceId;
	/**
	 * elapsedRealtime deadline maintained by extendPause; it only ever moves later.
	 */
	private long pauseUntil;
	/**
	 * Registered once in onCreate on the fixed-orientation setting so a change reapplies
	 * orientation at once; removed and nulled in onDestroy.
	 */
	private SettingObserver orientationObserver;
	
	/**
	 * Subtracts the current elapsedRealtime from the deadline and clamps at zero. For example,
	 * pauseUntil 11,200 at time 10,000 gives 1,200, and any time past the deadline gives 0.
	 */
	public int getPauseRemaining() {
		return Math.max(0, (int)(pauseUntil - SystemClock.elapsedRealtime()));
	}

    // === Active instance ===

    private static WeakReference<SeldezoActivity> activeInstance;

    /**
     * Returns the instance last set in onResume. The weak reference lets a finished activity be
     * collected, and the result is null when none was resumed yet or the object is gone. onDestroy
     * clears it only if it still points at the destroyed activity.
     */
    public static SeldezoActivity getActive() {
        return activeInstance != null ? activeInstance.get() : null;
    }

    // === Last interaction time ===

	private static long lastInteractionTime;
	
	/**
	 * True once 10,000 ms have passed since the last interaction stamp from onResume or
	 * onUserInteraction. For example, a stamp at 50,000 and a clock at 60,000 gives true because
	 * the comparison is inclusive.
	 */
	public static boolean isIdleLongEnough() {
		return lastInteractionTime + 10000L <= SystemClock.elapsedRealtime();
	}

    public static long getLastInteractionTime() {
        return lastInteractionTime;
    }

    // === Visible instance ===

    public static SeldezoActivity getVisibleActivity() {
        // An active instance counts as visible when resumed, or when merely started while isBusy
        // reports true; every other case returns null, even though activeInstance may still hold
        // it.
        SeldezoActivity aa = activeInstance != null ? activeInstance.get() : null;
        if (aa != null) {
            if (aa.isResumed()) {
                return aa;
            }
            if (aa.isStarted() && aa.isBusy()) {
                return aa;
            }
        }
        return null;
	}

    // === Dialog states ===

    private boolean dialogsEnabled;

    /**
     * Set after the update dialog shows and cleared by its onDismissed, so showUpdateDialog does
     * not stack a second copy while one is open.
     */
    private boolean updateDialogShown;

    /**
     * Writes into this instance's store, where a null value removes the key, and returns the
     * previous value. restoreDialog passes null to take a saved callback out. When the store is
     * missing, nothing is stored and null comes back.
     */
    private Object putDialogValue(String key, Object value) {
	    DialogStateStore store = dialogStores.get(instanceId);
	    if (store == null) {
	        return null;
        }
        return store.setValue(key, value);
    }

	// Returns whether image sending is available; enabled receives whether it can be used right now.
	public static boolean canSendImage(Contact contact, BooleanHolder enabled, StringHolder error, boolean force) {
		// Readiness comes first. Online is ready; offline is ready only with an offline account,
		// and then only for a non-channel or joined channel whose offline image send is permitted,
		// with force skipping that permission check. Availability starts true and is narrowed by
		// the contact checks below.
		ClientCore client = App.getClient();
		boolean isEnabled = false;
		boolean isAvailable = true;
		// A null client or contact skips every check and ends with enabled true and available
		// false.
		if (client != null && contact != null) {
			boolean online = client.isOnline();
			boolean ready;
			if (!online) {
				if (client.hasOfflineAccount()) {
					// Only here, offline with an offline account, does a refusal write the sign-in
					// message unconditionally. Later branches write only when no message is set
					// yet, so this first reason wins.
					if ((!(contact instanceof ChannelWithSettings) || ((ChannelWithSettings) contact).isJoined())
							&& (force || client.canSendImageOffline(contact, false))) {
						ready = true;
					} else {
						if (error != null) {
							error.setValue(App.getNetworkFactory().getString("toast_image_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
						}
						ready = false;
					}
				} else {
					ready = false;
				}
			} else {
				ready = true;
			}
			// For channels the policy is the selected mode, otherwise the contact's image
			// permission. The channel branches consult it only when online with status 2; the user
			// branch checks it for value 1.
			int imagePolicy = (contact instanceof ChannelWithSettings) ? ((ChannelWithSettings) contact).getSelectedMode() : contact.getImagesPermission();
			// A contact that is neither a User nor a ChannelWithSettings ends with enabled equal
			// to readiness and available false.
			if (!(contact instanceof User)) {
				if (contact instanceof ChannelWithSettings) {
					ChannelWithSettings channel = (ChannelWithSettings) contact;
					// In these blocked or restricted branches isAvailable keeps its initial true
					// and isEnabled stays false. The attach option is still offered, shown
					// disabled, with the reason in error.
					if (!channel.areImagesAllowed()) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_channel_images_blocked").replace("%channel%", ContactNames.getContactDisplayName(channel)));
						}
					} else if (channel.isRestricted()) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().formatChannelRestriction(39, channel, null, null, channel.getRestrictionInfo()));
						}
					} else if (!online) {
						// Offline admins may send unless the channel is listen-only. Other users
						// need the profile's image mode to be 1 or 2, and a profile that is not
						// ChannelInfo counts as mode 0 and gets the sign-in message.
						if (client.isCurrentUserAdmin()) {
							if (channel.isListenOnly()) {
								if (error != null && error.getValue() == null) {
									error.setValue(App.getNetworkFactory().getString("toast_channel_cant_send_images").replace("%channel%", ContactNames.getContactDisplayName(channel)));
								}
							} else {
								isEnabled = ready;
							}
						} else {
							ContactBase profile = contact.getProfile();
							int imagesMode;
							if (profile instanceof ChannelInfo) {
								imagesMode = ((ChannelInfo) profile).getImageMode();
							} else {
								imagesMode = 0;
							}
							if (imagesMode != 1 && imagesMode != 2) {
								if (error != null && error.getValue() == null) {
									error.setValue(App.getNetworkFactory().getString("toast_image_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
								}
							} else {
								isEnabled = ready;
							}
						}
					} else if (contact.getStatus() != 2) {
						if ((!channel.isJoined() || !force && !client.canSendImageOffline(contact, false))
								&& error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_image_send_connect_channel").replace("%name%", ContactNames.getContactDisplayName(contact)));
						}
					} else if (client.isCurrentUserAdmin() && channel.isListenOnly()) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_channel_cant_send_images").replace("%channel%", ContactNames.getContactDisplayName(channel)));
						}
					} else if (imagePolicy != 2 && imagePolicy != 3) {
						if (imagePolicy != 4) {
							isEnabled = ready;
							isAvailable = false;
						} else {
							isAvailable = channel.hasAnyUserFlag();
							isEnabled = true;
						}
					} else if (channel.isModeratorOnly()) {
						isAvailable = channel.hasAnyUserFlag();
						isEnabled = true;
					} else if (channel.isTrustedOnly()) {
						if (channel.hasAnyUserFlag() || channel.isTrusted()) {
							isEnabled = true;
						} else if (channel.isRestricted()) {
							if (error != null && error.getValue() == null) {
								error.setValue(App.getNetworkFactory().getString("toast_channel_images_prohibited").replace("%channel%", ContactNames.getContactDisplayName(channel)));
							}
							isEnabled = ready;
						} else if (channel.isTrusted()) {
							isEnabled = true;
						} else {
							if (error != null && error.getValue() == null) {
								error.setValue(App.getNetworkFactory().getString("toast_channel_images_untrusted").replace("%channel%", ContactNames.getContactDisplayName(channel)));
							}
							isEnabled = ready;
						}
					} else if (channel.hasAnyUserFlag() || !channel.isRestricted()) {
						isEnabled = true;
					} else {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_channel_images_prohibited").replace("%channel%", ContactNames.getContactDisplayName(channel)));
						}
						isEnabled = ready;
					}
				} else {
					isEnabled = ready;
					isAvailable = false;
				}
			} else {
				// isEnabled first records eligibility (not blocked, authorized, not our own name)
				// and then moves into isAvailable, with enabled taken from readiness. Image policy
				// 1 also forces readiness false. For example, an authorized online user with
				// policy 1 returns true, enabled false, and the images-disabled message.
				User user = (User) contact;
				if (!user.isBlocked() && user.isAuthorized() && !Contact.namesEqual(user.getName(), client.getOwnUsername())) {
					if (imagePolicy == 1) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_user_images_disabled").replace("%user%", ContactNames.getContactDisplayName(user)));
						}
						isEnabled = true;
						ready = false;
					} else {
						isEnabled = true;
					}
				}
				isAvailable = isEnabled;
				isEnabled = ready;
			}
		} else {
			isEnabled = true;
			isAvailable = false;
		}
		// The holder is optional; the returned availability is computed the same way without it.
		if (enabled != null) {
			enabled.setEnabled(isEnabled);
		}
		return isAvailable;
	}

	// Returns whether location sending is available; enabled receives whether it can be used right now.
	public static boolean canSendLocation(Contact contact, BooleanHolder enabled, StringHolder error, boolean force) {
		// Unlike the image check, enabled carries only readiness. A channel never changes
		// readiness, so its enabled stays true. A null contact returns false before either holder
		// is touched.
		boolean isAvailable = false;
		if (contact == null) {
			return false;
		}
		ClientCore client = SeldezoBaseApplication.getInstance().getClient();
		boolean isChannel = contact instanceof ChannelWithSettings;
		boolean ready = true;
		if (isChannel) {
			boolean admin = client.isCurrentUserAdmin();
			// Listen-only blocks channel locations only for admins; for everyone else the
			// channel's own allow and enable flags decide.
			boolean listenOnly = admin && ((ChannelWithSettings) contact).isListenOnly();
			if (contact.isLocationAllowed(admin) && contact.isLocationEnabled() && !listenOnly) {
				isAvailable = true;
			}
		} else if (contact instanceof User) {
			User user = (User) contact;
			// Offline is not ready without a current account, or when force is false and the
			// client refuses offline location. The message here overwrites any earlier error
			// value.
			if (!client.isOnline() && (client.getCurrentAccount() == null || !force && !client.canSendLocationOffline(contact, false))) {
				if (error != null) {
					error.setValue(App.getNetworkFactory().getString("toast_location_send_sign_in").replace("%name%", contact.getDisplayName()));
				}
				ready = false;
			} else {
				ready = true;
			}
			// User availability ignores readiness: an eligible user is still offered location
			// while offline, shown disabled through the holder.
			if (!user.isBlocked() && user.isAuthorized() && !user.isNamed(client.getOwnUsername())) {
				isAvailable = true;
			}
		}
		if (enabled != null) {
			enabled.setEnabled(ready);
		}
		return isAvailable;
	}

	/**
	 * Takes the profile picture dimension but never more than the shorter screen side. For
	 * example, a dimension of 600 px on a 480×800 screen gives 480.
	 */
	public static int getProfilePictureSize() {
		SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
		return Math.min(ListViews.getDimensionPixelSize(R.dimen.profile_picture_size),
				Math.min(ImageUtils.getScreenWidth(application), ImageUtils.getScreenHeight(application)));
	}

	/**
	 * Same clamp minus the small padding on both sides. For example, 480 with an 8 px padding
	 * gives 480 − 16 = 464.
	 */
	public static int getProfilePictureInnerSize() {
		SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
		return Math.min(ListViews.getDimensionPixelSize(R.dimen.profile_picture_size),
				Math.min(ImageUtils.getScreenWidth(application), ImageUtils.getScreenHeight(application)))
				- ListViews.getDimensionPixelSize(R.dimen.small_padding) * 2;
	}

	// Returns whether text messaging is available; enabled receives whether it can be used right now.
	public static boolean canSendText(Contact contact, BooleanHolder enabled, StringHolder error, boolean force) {
		// Returns false without touching the holders when the contact or client is null, or when
		// text messages are turned off in config. The remaining checks run only for a writable
		// contact that can receive texts while the roster is absent or reports canReconnect(false)
		// false; anything else also returns false.
		boolean isEnabled = false;
		if (contact == null) {
			return false;
		}
		ClientCore client = App.getClient();
		if (client == null) {
			return false;
		}
		if (!App.getConfig().getAllowTextMessage().getValue()) {
			return false;
		}
		MessageEnvironment env = App.getRoster();
		if (!contact.isReadOnly() && contact.canReceiveTexts() && (env == null || !env.canReconnect(false))) {
			boolean online = client.isOnline();
			boolean isAvailable = true;
			boolean ready;
			// Readiness follows the same online and offline-account rule as image sending, with
			// the text-specific offline permission and sign-in message.
			if (!online) {
				if (client.hasOfflineAccount()) {
					if ((!(contact instanceof ChannelWithSettings) || ((ChannelWithSettings) contact).isJoined())
							&& (force || client.canSendTextOffline(contact, false))) {
						ready = true;
					} else {
						if (error != null) {
							error.setValue(App.getNetworkFactory().getString("toast_text_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
						}
						ready = false;
					}
				} else {
					ready = false;
				}
			} else {
				ready = true;
			}
			if (!(contact instanceof User)) {
				if (contact instanceof ChannelWithSettings) {
					ChannelWithSettings channel = (ChannelWithSettings) contact;
					int textsMode;
					// Text mode depends on channel type: type 1 reads the profile's text
					// permission (0 if the profile is not ChannelInfo), type 4 is fixed at 1, and
					// all others are 0.
					if (channel.getType() == 1) {
						ContactBase profile = channel.getProfile();
						if (profile instanceof ChannelInfo) {
							textsMode = ((ChannelInfo) profile).getTextPermission();
						} else {
							textsMode = 0;
						}
					} else if (channel.getType() == 4) {
						textsMode = 1;
					} else {
						textsMode = 0;
					}
					// Blocked or restricted channels leave isAvailable at its local true and
					// isEnabled false, so the option shows disabled with the first reason
					// recorded.
					if (!channel.areTextsAllowed()) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_channel_texts_blocked").replace("%channel%", ContactNames.getContactDisplayName(channel)));
						}
					} else if (channel.isRestricted()) {
						if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().formatChannelRestriction(38, channel, null, null, channel.getRestrictionInfo()));
						}
					} else if (!online) {
						if (client.isCurrentUserAdmin()) {
							if (channel.isListenOnly()) {
								if (error != null && error.getValue() == null) {
									error.setValue(App.getNetworkFactory().getString("toast_channel_cant_send_texts").replace("%channel%", ContactNames.getContactDisplayName(channel)));
								}
							} else {
								isAvailable = true;
								isEnabled = ready;
							}
						} else {
							ContactBase profile = contact.getProfile();
							if ((profile instanceof ChannelInfo ? ((ChannelInfo) profile).getTextPermission() : 0) != 1) {
								if (error != null && error.getValue() == null) {
									error.setValue(App.getNetworkFactory().getString("toast_text_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
								}
							} else {
								isAvailable = true;
								isEnabled = ready;
							}
						}
					} else if (contact.getStatus() != 2) {
						if (channel.isJoined() && (force || client.canSendTextOffline(contact, false))) {
							isAvailable = true;
							isEnabled = ready;
						} else if (error != null && error.getValue() == null) {
							error.setValue(App.getNetworkFactory().getString("toast_text_send_connect_channel").replace("%name%", ContactNames.getContactDisplayName(contact)));
						}
					} else if (client.isCurrentUserAdmin()) {
						isAvailable = channel.isTextMessagingEnabled();
						isEnabled = !channel.isListenOnly();
						if (error != null && error.getValue() == null && isAvailable && !isEnabled) {
							error.setValue(App.getNetworkFactory().getString("toast_channel_cant_send_texts").replace("%channel%", ContactNames.getContactDisplayName(channel)));
						}
					} else if (textsMode == 1) {
						if (channel.isModeratorOnly()) {
							isAvailable = channel.hasAnyUserFlag();
							isEnabled = true;
						} else if (channel.isTrustedOnly()) {
							if (!channel.hasAnyUserFlag() && !channel.isTrusted()) {
								if (channel.isRestricted()) {
									if (error != null && error.getValue() == null) {
										error.setValue(App.getNetworkFactory().getString("toast_channel_texts_prohibited").replace("%channel%", ContactNames.getContactDisplayName(channel)));
									}
									isAvailable = true;
									isEnabled = ready;
								} else if (channel.isTrusted()) {
									isAvailable = true;
									isEnabled = true;
								} else {
									if (error != null && error.getValue() == null) {
										error.setValue(App.getNetworkFactory().getString("toast_channel_texts_untrusted").replace("%channel%", ContactNames.getContactDisplayName(channel)));
									}
									isAvailable = true;
									isEnabled = ready;
								}
							} else {
								isAvailable = true;
								isEnabled = true;
							}
						} else if (!channel.hasAnyUserFlag() && channel.isRestricted()) {
							if (error != null && error.getValue() == null) {
								error.setValue(App.getNetworkFactory().getString("toast_channel_texts_prohibited").replace("%channel%", ContactNames.getContactDisplayName(channel)));
							}
							isAvailable = true;
							isEnabled = ready;
						} else {
							isAvailable = true;
							isEnabled = true;
						}
					} else if (textsMode != 2) {
						isEnabled = ready;
						isAvailable = false;
					} else {
						isAvailable = channel.hasAnyUserFlag();
						isEnabled = true;
					}
				} else {
					isEnabled = ready;
					isAvailable = false;
				}
			} else {
				// Same user rule as images but without a per-user policy, so an eligible user is
				// available and enabled follows readiness.
				User user = (User) contact;
				if (!user.isBlocked() && user.isAuthorized() && !Contact.namesEqual(user.getName(), client.getOwnUsername())) {
					isEnabled = true;
				}
				isAvailable = isEnabled;
				isEnabled = ready;
			}
			if (enabled != null) {
				enabled.setEnabled(isEnabled);
			}
			return isAvailable;
		}
		return false;
	}

	// Returns whether alerts (or locations, when forLocation is set) can be sent; enabled receives whether it can be used right now.
	public static boolean canSendAlert(Contact contact, BooleanHolder enabled, StringHolder error, boolean force, boolean forLocation) {
		// Only users and channels pass; any other type, including null since instanceof is false
		// for it, returns false before the holders are touched.
		boolean isUser = contact instanceof User;
		boolean isAvailable = false;
		if (!isUser && !(contact instanceof ChannelWithSettings)) {
			return false;
		}
		// The global call-alert switch gates availability for both users and channels but does not
		// affect readiness.
		boolean alertsEnabled = App.getConfig().getAllowCallAlertMessage().getValue();
		ClientCore client = SeldezoBaseApplication.getInstance().getClient();
		boolean ready;
		// One readiness rule for users and channels: offline is not ready without a current
		// account, or without force and offline alert permission. forLocation only picks which
		// sign-in message goes into error.
		if (!client.isOnline() && (client.getCurrentAccount() == null || !force && !client.canSendAlertOffline(contact, false))) {
			if (error != null) {
				if (forLocation) {
					error.setValue(App.getNetworkFactory().getString("toast_location_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
				} else {
					error.setValue(App.getNetworkFactory().getString("toast_alert_send_sign_in").replace("%name%", ContactNames.getContactDisplayName(contact)));
				}
			}
			ready = false;
		} else {
			ready = true;
		}
		if (isUser) {
			User user = (User) contact;
			boolean self = user.isNamed(client.getOwnUsername());
			// A user qualifies for messaging only when not blocked and DIRECT_NON_VOICE_MESSAGE is
			// absent from their action list.
			boolean canMessage = !user.isBlocked() && !user.getActions().contains(UserAction.DIRECT_NON_VOICE_MESSAGE);
			if (alertsEnabled && canMessage && user.isAuthorized() && !self) {
				isAvailable = true;
			}
			if (enabled != null) {
				enabled.setEnabled(ready);
			}
			return isAvailable;
		}
		ChannelWithSettings channel = (ChannelWithSettings) contact;
		// Admins are checked with the channel's admin alert permission, everyone else with the
		// regular one; the channel's own alerts flag must also be on.
		boolean allowed = client.isCurrentUserAdmin() ? channel.canSendAlertsAsAdmin() : channel.canSendAlerts();
		if (alertsEnabled && channel.isAlertsEnabled() && allowed) {
			isAvailable = true;
		}
		if (enabled != null) {
			enabled.setEnabled(ready);
		}
		return isAvailable;
	}

	/**
	 * Last badge state applied by setBadgeVisible; onContentChanged copies it onto a newly
	 * inflated badge view.
	 */
	private boolean badgeVisible;
	/**
	 * Size of the default display in pixels from its width and height; an empty rect comes back
	 * when no window manager is available.
	 */
	protected Rect getScreenRect() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return new Rect(0, 0, 0, 0);
		}
		//noinspection deprecation
		Display d = wm.getDefaultDisplay();
		return new Rect(0, 0, d.getWidth(), d.getHeight());
	}
	
	/**
	 * isLightTheme is set from config in setTheme just before this is called, so the style always
	 * matches the current setting.
	 */
	public int getThemeResId() {
		if (isLightTheme()) {
			return R.style.White_NoActionBar;
		}
		return R.style.Black_NoActionBar;
	}
	
	/**
	 * Created once in setupToolbar when a toolbar view exists, hasDialog is true and
	 * shouldShowToolbar allows it; released and nulled in onDestroy. Every user checks it for
	 * null.
	 */
	private ActionBarController toolbarController;
	public ActionBarController getToolbarController() {
		return toolbarController;
	}
	
	/**
	 * Bounds are set to the intrinsic size because a drawable with empty bounds draws nothing
	 * where the caller does not size it.
	 */
	protected Drawable getAlertIcon() {
		Drawable icon = IconHelper.loadDrawable("ic_alert", IconStyle.ORANGE);
		if (icon != null) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
		
		return icon;
	}
	
    /**
     * Identity check against the weakly held active instance; AdhocContact uses it to decide
     * whether to finish the activity after sign-in.
     */
    static boolean isCurrent(SeldezoActivity activity) {
	    return activeInstance != null && activity == activeInstance.get();
    }

    /**
     * The callback is parked under "aso_signin_progress" and attached to the progress dialog
     * before signIn starts. A recreated activity can then take it back in restoreDialog, and a
     * result that arrives finds the dialog to dismiss. Results are delivered through the UI
     * runner.
     */
    private void startSignIn(SignInType signInType, String username, String password, String networkUrl, SignInContext analytics) {
        AdhocContact callback = new AdhocContact(signInType, networkUrl);
        putDialogValue("aso_signin_progress", callback);
        showSignInProgress(callback);
        SeldezoBaseApplication.getInstance().getClient().signIn(networkUrl, username, password, false, false, false, App.getUiRunner(), callback, null, analytics);
    }

    /**
     * Closes popups and the context menu first so the progress dialog stands alone. The request
     * path is the domain followed by /app/aso/, the token and /credentials over https.
     * showLinkProgress stores the callback under "aso_link_progress" for recreation.
     */
    protected void requestAsoCredentials(String domain, String token, SignInContext analytics) {
        dismissPopups();
        closeContextMenu();
        CredentialsCallback callback = new CredentialsCallback(SignInType.ASO, domain, analytics);
        SeldezoBaseApplication context = SeldezoBaseApplication.getInstance();
        CredentialsFetcher fetcher = new CredentialsFetcher(context, callback);
        showLinkProgress(callback);
        String url = new StringBuilder().append("https://").append(domain).append("/app/aso").append("/").append(token).append("/credentials").toString();
        fetcher.fetchCredentials(url);
    }
	
	/**
	 * Hook called from onContentChanged after the toolbar exists; the base version shows the up
	 * arrow and hides the toolbar title.
	 */
	protected void showHomeUp() {
		setHomeAsUp(true);
	}
	
	/**
	 * Reads the bundle written by saveDialog. For the two progress dialogs, putDialogValue with
	 * null removes the stored callback and returns it, and the show method stores it again. It
	 * yields false if the callback is gone or already finished. The confirm dialog is rebuilt
	 * entirely from bundle values.
	 */
	boolean restoreDialog(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return false;
		}
		Bundle dialogState = savedInstanceState.getBundle("shown_dialog");
		if (dialogState == null) {
			return false;
		}

		String activeDialog = dialogState.getString("shown_dialog");
		if (StringUtils.compareNullSafe(activeDialog, "aso_link_progress") == 0) {
            CredentialsCallback callback = (CredentialsCallback)putDialogValue("aso_link_progress", null);
            return showLinkProgress(callback);
		}
		if (StringUtils.compareNullSafe(activeDialog, "aso_signin_confirm") == 0) {
		    // signin_type holds the SignInType ordinal written by showSignInConfirm: 2 maps to QR,
		    // 0 to TRANSFORMERS_ASO, and anything else to ASO. For example, ordinal 1 comes back
		    // as ASO.
		    SignInType signInType = dialogState.getInt("signin_type") == 2
                    ? SignInType.QR
                    : dialogState.getInt("signin_type") == 0
                        ? SignInType.TRANSFORMERS_ASO
                        : SignInType.ASO;
		    String username = dialogState.getString("username");
		    String password = dialogState.getString("password");
		    String domain = dialogState.getString("com.seldezo.networkUrl");
		    String networkName = dialogState.getString("networkName");
		    SignInContext analytics = (SignInContext)dialogState.getSerializable("signin_analytics");
		    return showSignInConfirm(signInType, username, password, domain, networkName, analytics);
		}
		if (StringUtils.compareNullSafe(activeDialog, "aso_signin_progress") == 0) {
            AdhocContact state = (AdhocContact)putDialogValue("aso_signin_progress", null);
            return showSignInProgress(state);
        }
		
		return false;
	}

	/**
	 * Only the three sign-in dialogs are persisted, recognised by the "shown_dialog" key their
	 * savedState carries; any other current dialog is dropped on recreation.
	 */
	void saveDialog(Bundle savedState) {
		if ((savedState == null) || (currentDialog2 == null)) {
			return;
		}
		Bundle dialogState = currentDialog2.onSaveInstanceState();
		String activeDialog = dialogState.getString("shown_dialog");
		if ((StringUtils.compareNullSafe(activeDialog, "aso_link_progress") == 0)
		        || (StringUtils.compareNullSafe(activeDialog, "aso_signin_confirm") == 0)
		        || (StringUtils.compareNullSafe(activeDialog, "aso_signin_progress") == 0)) {
			savedState.putBundle("shown_dialog", dialogState);
		}
	}
	
	/**
	 * Returns true only for the options and exit items so callers can fall through to other
	 * handlers.
	 */
	boolean handleOptionsItem(MenuItem item) {
		final int id = item.getItemId();
        if (id == R.id.menu_options) {
        	openSettings();
           	return true;
        }
        if (id == R.id.menu_exit) {
        	exitApp();
           	return true;
        }
        return false;
	}
	
	/**
	 * Clears the menu first so repeated calls do not duplicate items. An inflation failure is
	 * logged and leaves the menu empty; titles come from the network string table.
	 */
	protected void inflateMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		try {
			inflater.inflate(R.menu.signup, menu);
		}
		catch (Throwable ex) {
			Logger.error("Can't inflate base options menu", ex);
			return;
		}

        Strings nf = App.getNetworkFactory();
        MenuItem options = ListViews.findMenuItem(menu, R.id.menu_options);
        if (options != null) {
            options.setVisible(true);
            options.setTitle(nf.getString("menu_options"));
        }
        MenuItem exit = ListViews.findMenuItem(menu, R.id.menu_exit);
        if (exit != null) {
            exit.setVisible(true);
            exit.setTitle(nf.getString("menu_exit"));
        }
	}
	
	/**
	 * Returns false for a missing or already finished callback, so a restore never shows a stale
	 * spinner. showMessage raises the progress dialog, whose controller is tagged with savedState
	 * for saveDialog. attach gives the callback weak references to this activity and that dialog.
	 */
	private boolean showSignInProgress(final AdhocContact signInState) {
	    if (signInState == null) {
            return false;
        }
        if (signInState.complete()) {
            return false;
        }
        Bundle savedState = new Bundle();
        savedState.putString("shown_dialog", "aso_signin_progress");
        showMessage(App.getNetworkFactory().getString("initial_setup_downloading"));
        ProgressDialogController dialog = getDialog();
        if (dialog != null) {
            dialog.savedState = savedState;
        }
        signInState.attach(this, dialog);
        putDialogValue("aso_signin_progress", signInState);
        return true;
	}
	
	/**
	 * Mirrors showSignInProgress for the credential fetch: a null or completed callback returns
	 * false, otherwise it tags, attaches and stores the callback.
	 */
	private boolean showLinkProgress(final CredentialsCallback credentialsInfo) {
		if (credentialsInfo == null) {
			return false;
		}
		if (credentialsInfo.complete()) {
			return false;
		}
        Bundle savedState = new Bundle();
        savedState.putString("shown_dialog", "aso_link_progress");
        showMessage(App.getNetworkFactory().getString("aso_preparing"));
        ProgressDialogController dialog = getDialog();
        if (dialog != null) {
            dialog.savedState = savedState;
        }
        credentialsInfo.attach(this, dialog);
        putDialogValue("aso_link_progress", credentialsInfo);
        return true;
	}

	/**
	 * Handles only request code 16. It requires a dialog host and a live activity, and turns an
	 * empty password extra into null before asking for confirmation.
	 */
	boolean handleQrResult(int requestCode, Intent intent) {
		switch (requestCode) {
			case 16: {
				if (!hasDialog() || isFinishing()) {
					return false;
				}
				String username = intent.getStringExtra("username");
				String password = ImageUtils.emptyToNull(intent.getStringExtra("password"));
				String callback = intent.getStringExtra("com.seldezo.networkUrl");
				SignInContext analytics = new SignInContext(SignInMethod.QR, null, null);
				showSignInConfirm(SignInType.QR, username, password, callback, null, analytics);
				return true;
			}
		}
		return false;
	}
	
	void setToolbarTitle(CharSequence title) {
		if (toolbarController != null) {
			toolbarController.setTitleDescription(title);
		}
	}
	
	/**
	 * Resolves the contact by name in the client's contact list and selects whatever that lookup
	 * returns.
	 */
	static void selectContact(String contactName) {
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		client.selectContact(client.getContacts().getByName(contactName), false);
	}
	
	/**
	 * Admins return silently, and users who are not signed in get a toast; otherwise the add-user
	 * screen opens with request code 11.
	 */
	public void addUser() {
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		if (client.isCurrentUserAdmin()) {
			return; 
		}
		base = SeldezoBaseApplication.getInstance();
		client = base.getClient();
		if (!client.isSignedIn()) {
			showToast(App.getNetworkFactory().getString("error_not_signed_in"));
			return;
		}

		startActivityForResult(new Intent(this, AddUserActivity.class), 11);
	}

	@Override
	public void setData(Event e) {
		super.setData(e);
		// Calls super first. Event types 7, 25 and 69 refresh the toolbar, 92 finishes the
		// activity, and others are ignored here.
		switch (e.getType2()) {
		    case 7:
		    case 25:
		    case 69: {
			    refreshToolbar();
			    break;
		    }
		    case 92: {
			    finish();
			    break;
		    }
		    case 156: {
			    // A button started the emergency countdown (ButtonEvent): its screen counts down over the started screen.
			    if (isStarted()) {
				    EmergencyNotifier.startSendAlertActivity(this);
			    }
			    break;
		    }
		}
	}

	@Override
	protected void onBeforeStartup() {
		// Refreshes the toolbar before startup so it reflects the current state.
		refreshToolbar();
	}

	public void onUiRefresh() {
		refreshToolbar();
	}

	/**
	 * Does nothing for a null channel, an empty name or our own name. The MenuDialog it builds is
	 * stored as currentDialog2 and computes its items lazily, so refreshItems can rebuild the list
	 * while it is shown.
	 */
	void showBlockMenu(
            final ChannelWithSettings channel,
            final String contactName,
            String userName,
            final Runnable onDone
    ) {
		if (channel == null) {
			return;
		}
        if (ImageUtils.isEmpty(contactName)) {
            return;
        }
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		if (Contact.namesEqual(contactName, client.getOwnUsername())) {
			return;
		}
		
		dismissPopups();
		
		final ArrayList<LongValue> durations = new ArrayList<>();
		
        currentDialog2 = new MenuDialog(true, true) {
			private ClientEventListener itemListener;

			@Override
			public int getItemCount() {
				// Rebuilt on every count so permission changes show up after refreshItems.
				// Durations appear only when we hold any flag in the channel and the target is
				// neither owner nor favourite. They are 300,000 ms (5 min), 3,600,000 ms,
				// 18,000,000 ms, 86,400,000 ms (24 h, still within int range) and 0 for forever.
				durations.clear();
				if (channel.hasAnyUserFlag()) {
                    boolean isOwner = channel.isOwner(contactName);
					boolean isContact = channel.isFavoriteUser(contactName);
					if (!isOwner && !isContact) {
						durations.add(new LongValue(5 * 60 * 1000));
						durations.add(new LongValue(60 * 60 * 1000));
						durations.add(new LongValue(5 * 60 * 60 * 1000));
						durations.add(new LongValue(24 * 60 * 60 * 1000));
						durations.add(new LongValue(0));
					}
				}
				return durations.size();
			}

			@Override
			public void bindItem(View view, int index) {
                Strings nf = App.getNetworkFactory();
                String icon = null;
				ImageView glyphView = (ImageView) view.findViewById(R.id.info_icon);
				TextView nameView = (TextView)view.findViewById(R.id.name_text);
				String text = null;
				if ((index >= 0) && (index < durations.size())) {
					long value = durations.get(index).getValue();
					// A positive duration is formatted as a time span with a clock icon; 0 means
					// forever and uses the block icon and text.
					if (value > 0) {
						text = nf.formatTimeAgo(value, 1, false, true, false);
						icon = "ic_clock";
					}
					else {
						text = nf.getString("menu_block_user_forever");
						icon = "ic_block_user";
                    }
                }
				nameView.setText(text);
				// An index outside the list leaves icon null, which hides the glyph and clears the
				// text.
				glyphView.setVisibility((icon == null) ? View.GONE : View.VISIBLE);
				IconHelper.setIcon(glyphView, icon);
				glyphView.setEnabled(true);
				view.setEnabled(true);
			}

			@Override
			public void onItemSelected(View view, int index) {
                // Sign-in and the index are checked again because the list may have been rebuilt
                // smaller, or the session lost, since the menu was drawn.
                SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
                ClientCore client = base.getClient();
                if (!client.isSignedIn()) {
                    return;
                }
                if ((index < 0) || (index >= durations.size())) {
                    return;
                }
                long duration = durations.get(index).getValue();
                SeldezoActivity.this.blockUserFor(channel, contactName, duration, onDone);
			}
			
			@Override
			public void onDismissed() {
                // Releases the dialog and unregisters the listener added in onShown, so events
                // stop refreshing a closed menu.
                SeldezoActivity.this.releaseDialog(alertDialog);
				SeldezoBaseApplication.removeListener(itemListener);
				itemListener = null;
			}
			
			@Override
			public void onShown() {
				// Registered only while the menu is shown. Types 0, 1, 2, 21–24 and 54 refresh
				// unconditionally, 7 only when the status filter contains this channel, and 50
				// only for this channel's name. 85 refreshes when the event's login names this
				// channel and its getPassword value equals the target name. Other callbacks use
				// the defaults.
				itemListener = new ClientEventListener() {
					@Override
					public void onEvent(Event e) {
						switch (e.getType2()) {
							case 0:
							case 1:
							case 2:
							case 21:
							case 22:
							case 23:
							case 24:
							case 54:
								refreshItems();
								break;
							case 7:
								if (((StatusFilter)e).contains(channel)) {
									refreshItems();
								}
								break;
							case 50:
								if (channel.isNamed(((ContactName)e).getName())) {
									refreshItems();
								}
								break;
							case 85:
								AccountInfo flags = (AccountInfo)e;
								if (channel.isNamed(flags.getLogin()) && Contact.namesEqual(contactName, flags.getPassword())) {
									refreshItems();
								}
								break;
						}
					}

                    @Override
                    public void onNetworkChanged(boolean connected) {
                        ClientEventListenerDefaults.onNetworkChanged(this, connected);
                    }

                    @Override
					public void onContactsLoaded() {
                        ClientEventListenerDefaults.onContactsLoaded(this);
                    }

					@Override
					public void onSignedIn() {
                        ClientEventListenerDefaults.onSignedIn(this);
                    }

                    @Override
					public void onUiRefresh() {
                        ClientEventListenerDefaults.onUiRefresh(this);
                    }

					@Override
					public void onSignedOut() {
                        ClientEventListenerDefaults.onSignedOut(this);
                    }

                    @Override
					public void onStatusMessage(String message) {
                        ClientEventListenerDefaults.onStatusMessage(this, message);
                    }
				};
				SeldezoBaseApplication.addListener(itemListener);
			}
		}.showMenu(this, App.getNetworkFactory().getString("block_title").replace("%user%", userName), R.layout.menu_check);
	}

	/**
	 * Same guards as addUser but silent. It opens the import screen for this channel with request
	 * code 11.
	 */
	void importUsers(final ChannelWithSettings channel) {
        SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
        ClientCore client = base.getClient();
        if (client.isCurrentUserAdmin()) {
            return;
        }
        if (!client.isSignedIn()) {
            return;
        }
        if (channel == null) {
            return;
        }
        startActivityForResult(
                ImportUsersActivity.createIntent(this, false, false, channel.getName()),
                11);
    }

	@SuppressLint("InflateParams")
	void showChannelPassword(String channelName, boolean isChannelInvite) {
		// Compares the main looper's thread id with the caller's because dialogs must be built on
		// the UI thread.
		long mainId = getMainLooper().getThread().getId();
		long currentId = Thread.currentThread().getId();
		if (mainId != currentId) {
			Logger.warn("Can't show channel password dialog from non-ui thread");
			return;
		}
		// dialogsEnabled becomes true in setTheme, so no dialog appears before the theme is
		// applied.
		if (!dialogsEnabled) {
			return;
		}

		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		if (!client.isOnline()) {
			return;
		}
		if (!hasDialog() || isFinishing()) {
			return;
		}

        dismissPopups();
		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(R.layout.dialog_password, null);
		
		final EditText edit = (EditText)content.findViewById(R.id.edit);
		base = SeldezoBaseApplication.getInstance();
		client = base.getClient();
		// The field starts with the account name and is limited to 40 characters.
		edit.setText(client.getAccountName());
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

        Strings nf = App.getNetworkFactory();
        BaseDialog confirm = new BaseDialog(false, true, true);

        Dialog dialog = confirm.createDialogWithView(this, nf.getString("enter_channel_password"), content, false);
        if (dialog == null) {
			return;
		}
		// One listener serves both the OK button and the keyboard's editor action, so either
		// submits the same way; cancel goes through EditTextConfirmListener.
		PasswordDialogClickListener clickListener = new PasswordDialogClickListener(this, edit, isChannelInvite, channelName, dialog, confirm);
		edit.setOnEditorActionListener(new DialogEditorActionListener(clickListener));
		confirm.setPositiveButton(nf.getString("button_ok"), clickListener);
		confirm.setNegativeButton(nf.getString("button_cancel"), new EditTextConfirmListener(edit, confirm));
		
		// Selecting all lets the user type over the prefilled name.
		edit.selectAll();
		dialog.show();
		
		base = SeldezoBaseApplication.getInstance();
		// The keyboard request is posted 50 ms after show() rather than made inline.
		base.submitDelayed(new ShowKeyboardRunnable(edit), 50);
	}

	/**
	 * Same structure as showBlockMenu, with gag strings and icons. Every item reports enabled, and
	 * a selection goes to gagUserFor.
	 */
	void showGagMenu(
            final ChannelWithSettings channel,
            final String contactName,
            String userName,
            final Runnable onDone
    ) {
        if (channel == null) {
			return;
		}
        if (ImageUtils.isEmpty(contactName)) {
			return;
		}
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		if (Contact.namesEqual(contactName, client.getOwnUsername())) {
			return;
		}
		
		dismissPopups();
		
		final ArrayList<LongValue> durations = new ArrayList<>();
		
        currentDialog2 = new MenuDialog(true, true) {
			private ClientEventListener itemListener;

			@Override
			public int getItemCount() {
				durations.clear();
				if (channel.hasAnyUserFlag()) {
                    boolean isOwner = channel.isOwner(contactName);
					boolean isContact = channel.isFavoriteUser(contactName);
					if (!isOwner && !isContact) {
						// Same five durations as the block menu: 5 min, 1 h, 5 h and 24 h in
						// milliseconds, with 0 for forever.
						durations.add(new LongValue(5 * 60 * 1000));
						durations.add(new LongValue(60 * 60 * 1000));
						durations.add(new LongValue(5 * 60 * 60 * 1000));
						durations.add(new LongValue(24 * 60 * 60 * 1000));
						durations.add(new LongValue(0));
					}
				}
				return durations.size();
			}

            @Override
			public boolean isItemEnabled(int index) {
                return true;
            }

			@Override
			public void bindItem(View view, int index) {
                Strings nf = App.getNetworkFactory();
				ImageView glyphView = (ImageView)view.findViewById(R.id.info_icon);
				TextView nameView = (TextView)view.findViewById(R.id.name_text);
                String icon = null;
				String text = null;
				if ((index >= 0) && (index < durations.size())) {
					long value = durations.get(index).getValue();
					if (value > 0) {
						text = nf.formatTimeAgo(value, 1, false, true, false);
						icon = "ic_clock";
					}
					else {
						text = nf.getString("menu_gag_user_forever");
						icon = "ic_gag_user";
                    }
                }
				nameView.setText(text);
				glyphView.setVisibility((icon == null) ? View.GONE : View.VISIBLE);
				IconHelper.setIcon(glyphView, icon);
				glyphView.setEnabled(true);
				view.setEnabled(true);
            }

            @Override
			public void onItemSelected(View view, int index) {
                SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
                ClientCore client = base.getClient();
                if (!client.isSignedIn()) {
                    return;
                }

                if ((index < 0) || (index >= durations.size())) {
                    return;
                }
                long duration = durations.get(index).getValue();
                SeldezoActivity.this.gagUserFor(channel, contactName, duration, onDone);
            }

			@Override
			public void onDismissed() {
                SeldezoActivity.this.releaseDialog(alertDialog);
				SeldezoBaseApplication.removeListener(itemListener);
				itemListener = null;
			}
			
			@Override
			public void onShown() {
				itemListener = new ClientEventListener() {
					@Override
					public void onEvent(Event e) {
						switch (e.getType2()) {
							case 0:
							case 1:
							case 2:
							case 21:
							case 22:
							case 23:
							case 24:
							case 54:
								refreshItems();
								break;
							case 7:
								if (((StatusFilter)e).contains(channel)) {
									refreshItems();
								}
								break;
							case 50:
								if (channel.isNamed(((ContactName)e).getName())) {
									refreshItems();
								}
								break;
							case 85:
								AccountInfo flags = (AccountInfo)e;
								if (channel.isNamed(flags.getLogin()) && Contact.namesEqual(contactName, flags.getPassword())) {
									refreshItems();
								}
								break;
						}
					}

                    @Override
					public void onNetworkChanged(boolean connected) {
                        ClientEventListenerDefaults.onNetworkChanged(this, connected);
                    }

                    @Override
					public void onContactsLoaded() {
                        ClientEventListenerDefaults.onContactsLoaded(this);
                    }

					@Override
					public void onSignedIn() {
                        ClientEventListenerDefaults.onSignedIn(this);
                    }

                    @Override
					public void onUiRefresh() {
                        ClientEventListenerDefaults.onUiRefresh(this);
                    }

					@Override
					public void onSignedOut() {
                        ClientEventListenerDefaults.onSignedOut(this);
                    }

                    @Override
					public void onStatusMessage(String message) {
                        ClientEventListenerDefaults.onStatusMessage(this, message);
                    }
				};
				SeldezoBaseApplication.addListener(itemListener);
			}
		}.showMenu(this, App.getNetworkFactory().getString("gag_title").replace("%user%", userName), R.layout.menu_check);
	}

	protected void applyOrientation() {
		// Only the four fixed orientations are kept; any other configured value becomes
		// SCREEN_ORIENTATION_USER. A failing setRequestedOrientation is ignored, and the observer
		// calls this again on every setting change.
		int orientationKind = App.getConfig().getFixedOrientation().getValue();
		switch (orientationKind) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				break;
			default:
				orientationKind = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;
		}
		try {
			setRequestedOrientation(orientationKind);
		}
		catch (Throwable ignored) {
		}
	}
	
	@Override
	public void setTheme(int resid) {
        // The resid argument is ignored: the theme, window background and style all follow the
        // light-theme setting. A failed drawable load falls back to solid white or black.
        setLightTheme(App.config.getLightTheme().getValue());
        Window wnd = getWindow();

        Drawable background;
        try {
			background = ContextCompat.getDrawable(this, isLightTheme() ? R.drawable.screen_background_light : R.drawable.screen_background_dark);
		} catch (Throwable ignored) {
			background = new ColorDrawable(isLightTheme() ? Color.WHITE : Color.BLACK);
		}
		//noinspection deprecation
		wnd.setBackgroundDrawable(background);
		super.setTheme(getThemeResId());

        // From here on the dialog helpers may show dialogs.
        dialogsEnabled = true;

		Intent intent = getIntent();
		// The "no_animation" extra switches window animations off. pendingNoAnimation tells
		// onResume to restore them later.
		if (intent.getBooleanExtra("no_animation", false)) {
			//noinspection deprecation
			getWindow().setWindowAnimations(R.style.AnimationNone);
			pendingNoAnimation = true;
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// A failing framework setTitle is ignored so the toolbar controller still receives the
		// title.
		try {
			super.setTitle(title);
		} catch (Throwable ignored) {
		}
		if (toolbarController != null) {
			toolbarController.setTitle(title);
		}
	}
	
	@Override
	public void takeKeyEvents(boolean get) {
		try {
			// A failure is logged rather than thrown so the screen keeps working without key
			// capture.
			super.takeKeyEvents(get);
		} catch (Throwable ex) {
			Logger.error("Can't set up ptt key in the main activity", ex);
		}
	}
	
	/**
	 * Hook run in onCreate before orientation is applied and before super.onCreate; empty here.
	 */
	protected void initContent() {
	}

	/**
	 * Tells the running service to recheck battery optimization and overlay permission; skipped
	 * when there is no client or no service instance.
	 */
	protected void startService() {
		if (App.getClient() == null) {
			return;
		}
		Svc svc = Svc.getInstance();
		if (svc == null) {
			return;
		}

		svc.onBatteryOptimizationChanged();
		svc.onOverlayPermissionChanged();
	}

    @Override
    protected boolean shouldRegisterVolumeControl() {
        return true;
    }

	/** The account's phone number was confirmed; screens that show it override this. */
	public void onPhoneVerified(String phone) {
	}

    /**
     * Order matters: lifecycle exit, finish broadcast and finish come first, then client teardown.
     * The remove-on-exit value is read before the account is cleared. When it is true, background
     * mode is switched off first and restoreSession runs last, after contacts and audio routing
     * are reset.
     */
    public void exitApp() {
		AppLifecycle.getInstance().onExit();
		Logger.info("Menu > Exit");
		sendFinishBroadcast();
		finish();
		
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		boolean rs = client.getAccounts().removeOnExitSetting().getValue();
		if (rs) {
			client.setBackgroundMode(false);
		}
		client.resetWorkflow(null, WorkflowType.ResetType.INSTANCE);
		client.disconnect();
		client.clearAccount(null, null, null);
		client.refreshOnUiThread();
		client.checkPendingDeliveries();
		client.getContacts().reset();
		AudioRouter analytics = Analytics.getAudioRouter();
		if (analytics != null) {
			analytics.resetRoute();
		}
		if (rs) {
			client.restoreSession(null);
		}
	}
	
	/**
	 * Without a toolbar view nothing happens. setSupportActionBar runs on every call, but the
	 * controller is created only once and only for a dialog host that shows a toolbar.
	 */
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}

		setSupportActionBar(toolbar);

		if (toolbarController == null) {
			boolean show = hasDialog() && shouldShowToolbar();
			if (show) {
				toolbarController = new ActionBarController(this);
				toolbarController.updateActionBar();
			}
		}
	}
	
	/**
	 * Last action id and time used by isDuplicateAction.
	 */
	private int lastActionId;
	private long lastActionTime;

	// Reports a repeat of the same action within 500 ms; a repeat does not restart the interval.
    public boolean isDuplicateAction(int action) {
		// For example, action 5 at 1,000 ms and again at 1,300 is a duplicate, because 1,500 >
		// 1,300. At 1,600 it is accepted and becomes the new start, since the duplicate did not
		// move lastActionTime. A different action id is never a duplicate.
		long time = SystemClock.elapsedRealtime();
		if ((action == lastActionId) && (lastActionTime + 500 > time)) {
			return true;
		}
		lastActionTime = time;
		lastActionId = action;
		return false;
	}

    /**
     * Values below 1 are ignored, and 50 ms is added as margin. For example, at 10,000 a duration
     * of 2,000 gives 12,050; a later call at 10,100 with 500 gives 10,650 and leaves the deadline
     * unchanged.
     */
    public void extendPause(long duration) {
		if (duration < 1L) {
			return;
		}
		long until = SystemClock.elapsedRealtime() + duration + 50L;
		if (until > pauseUntil) {
			pauseUntil = until;
		}
	}

    /**
     * Subclass hook read by setupToolbar; returning false means no toolbar controller is created.
     */
    protected boolean shouldShowToolbar() {
		return true;
	}
	
	public boolean isTopLevel() {
		return true;
	}

    /**
     * The up arrow and the toolbar title are exclusive: enabling up hides the controller's title.
     */
    public void setHomeAsUp(boolean enable) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(enable);
        }
        if (toolbarController != null) {
            toolbarController.setTitleHidden(enable);
        }
    }

    /**
     * Settings open with request code 25.
     */
    void openSettings() {
        startActivityForResult(new Intent(this, SettingsRootActivity.class), 25);
    }

    /**
     * Set by setTheme for "no_animation" launches, consumed by onResume, and cleared in onPause
     * and onDestroy.
     */
    private boolean pendingNoAnimation;

    @SuppressLint("InflateParams")
    void sendLocation(Contact contact) {
        // Skips sending while the roster reports canReconnect(true). With location services off, a
        // toast explains and nothing is sent. With fine location permission, the location is sent
        // at once.
        MessageEnvironment env = App.getRoster();
        if ((env != null) && env.canReconnect(true)) {
            return;
        }
        dismissDialogs();
        if (!DeviceInfo.isLocationEnabled()) {
            showToastWithIcon(App.getNetworkFactory().getString("send_location_disabled_error"), null);
            return;
        }
        if (Permissions.hasFineLocationPermission()) {
            ListViews.sendLocation(this, contact, new SendLocationActivityProvider(this));
            return;
        }
        if (Permissions.hasFineLocationPermission()) {
            ListViews.sendLocation(this, contact, new SeldezoActivityProvider(this));
            return;
        }
        // Without permission, the rationale flag is captured now and handed to the callback, which
        // runs after the request with code 128.
        boolean shouldShowRequestPermissionRationale = Permissions.shouldShowFineLocationRationale(this);
        requestUserAuthentication(false, 128, new LocationPermissionCallback(this, contact, shouldShowRequestPermissionRationale));
    }

	/**
	 * Hook that lets subclasses skip startService in onResume while they restore state.
	 */
	boolean isRestoringState() {
		return false;
	}

    /**
     * No-op without a toolbar controller.
     */
    public void setToolbarProgress(boolean progress) {
		if (toolbarController == null) {
			return;
		}
		toolbarController.setProgressVisible(progress);
	}

    /**
     * Ignores a call that matches the current state or arrives while not resumed, so a change
     * requested while paused is dropped. The badge fades over 500 ms when animated, and INVISIBLE
     * keeps its layout space.
     */
    public void setBadgeVisible(boolean visible, boolean animated) {
		if (badgeVisible == visible) {
			return;
		}

		if (!isResumed()) {
			return;
		}

		badgeVisible = visible;

		Animation animation = null;
		if (animated) {
			if (visible) {
				animation = new AlphaAnimation(0, 1);
			}
			else {
				animation = new AlphaAnimation(1, 0);
			}

			animation.setDuration(500);
		}

		View badge = findViewById(R.id.toolbar_badge);
		badge.setAnimation(animation);
		badge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

    /**
     * Drives the same toolbar progress indicator as setToolbarProgress.
     */
    protected void setToolbarCancel(boolean progress) {
        if (toolbarController != null) {
            toolbarController.setProgressVisible(progress);
        }
    }

    /**
     * Proceeds only when canSendImage (without force) reports the option both available and
     * enabled; otherwise it shows the first error, if any. For example, an authorized user while
     * offline with no offline account is available but not ready, and no message is set, so
     * nothing appears.
     */
    void sendImage(
            Contact contact,
            ListViews.ImageSource source,
            String path,
            ChannelUser user
    ) {
        if (contact == null) {
            return;
        }
        ClientCore client = App.getClient();
        if (client == null) {
            return;
        }
        MessageEnvironment env = App.getRoster();
        if ((env != null) && env.canReconnect(true)) {
            return;
        }
        dismissDialogs();
        BooleanHolder sending = new BooleanHolder();
        StringHolder error = new StringHolder();
        if (canSendImage(contact, sending, error, false) && sending.isEnabled()) {
            // The client checks offline sending first: the runnable continues with the chosen
            // image, and the toast callback explains that sign-in is needed.
            client.checkOfflineImage(contact, App.getUiRunner(), new AccountSetupRunnable(this, client, contact, source, path, user), new ImageSendSignInToast(this, contact));
            return;
        }
        if (error.getValue() != null) {
            showToast(error.getValue());
        }
    }

    /**
     * Hands the block to the client's deferred channel update with the chosen duration (0 for
     * forever). onDone runs immediately, not when the server confirms.
     */
    void blockUserFor(ChannelWithSettings channel, String contactName, long duration, Runnable onDone) {
		if (channel == null) {
			return;
		}
        if (ImageUtils.isEmpty(contactName)) {
			return;
		}
		
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		client.updateChannelLater(channel.getName(), contactName, duration);
		if (onDone != null) {
			onDone.run();
		}
	}

	/**
	 * Updates only when a controller exists and the activity hosts dialogs.
	 */
	void refreshToolbar() {
		if (hasDialog() && (toolbarController != null)) {
            toolbarController.updateActionBar();
        }
	}

	/**
	 * The channel name is read now and the mute runs when the client is ready. onDone runs at
	 * once, before that.
	 */
	void gagUserFor(final ChannelWithSettings channel, final String contactName, final long duration, final Runnable onDone) {
		if (channel == null) {
			return;
		}
        if (ImageUtils.isEmpty(contactName)) {
			return;
		}
		
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		final ClientCore client = base.getClient();
		final String channelName = channel.getName();
		client.runWhenReady(() -> client.muteUser(channelName, contactName, duration));
		if (onDone != null) {
			onDone.run();
		}
	}

    /**
     * channel_name is added only when a kind-1 contact of that name exists and supports voice; the
     * reputation value is always passed.
     */
    void openReputation(String contactName, String channelName, int repValue) {
		Intent intent = new Intent(this, ReputationActivity.class);
		intent.putExtra("contact_name", contactName);
		if (!ImageUtils.isEmpty(channelName)) {
			SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
			ClientCore client = base.getClient();
			ChannelWithSettings channel = (ChannelWithSettings)client.getContacts().getByName(channelName, 1);
			if ((channel != null) && channel.isVoiceSupported()) {
				intent.putExtra("channel_name", channelName);
			}
		}
		intent.putExtra("rep", repValue);
		startActivity(intent);
	}

    @SuppressLint("InflateParams")
    boolean showUpdateDialog() {
		// Returns false only when dialogs cannot be shown; no pending update, or a dialog already
		// open, still returns true.
		if (!dialogsEnabled || !hasDialog() || isFinishing()) {
			return false;
		}
		if (updateDialogShown) {
			return true;
		}
		SeldezoBaseApplication base = SeldezoBaseApplication.getInstance();
		ClientCore client = base.getClient();
		UpdateRequest update = client.getPendingUpdate();
		if (update == null) {
			return true;
		}

		dismissPopups();
		closeContextMenu();
		
		ProductInfo product = client.getProductInfo();
        Strings nf = App.getNetworkFactory();
        String title = nf.formatAppVersion(product.getProductName(), update.getVersion());
        BaseDialog confirm = new BaseDialog(true, true, true) {
			@Override
			public void onDismissed() {
				updateDialogShown = false;
			}
		};
		String notes = update.getNotes();
		// Inline lists in the notes become one item per line. For example, "Fixes: - a; - b"
		// becomes "Fixes:" then "- a;" then "- b", each on its own line.
		notes = StringUtils.replaceAll(notes, "; - ", ";\n- ");
		notes = StringUtils.replaceAll(notes, ": - ", ":\n- ");
		// Ranges that UriParser finds are turned into clickable links in the message.
		confirm.setMessage(Clickify.clickifyRanges(notes, UriParser.parse(notes, 3)));

		Drawable icon = IconHelper.loadDrawable("ic_flag", IconStyle.BLUE);
		confirm.setIcon(icon);
        currentDialog2 = confirm.createDialogWithView(this, title, null, false);
        confirm.setPositiveButton(nf.getString("update_now"), new MarketLinkClickListener(this, confirm, update));
		confirm.setNegativeButton(nf.getString("remind_later"), new AccountDeleteClickListener(confirm, update));
		// The flag is set only if the dialog actually showed, so a failed show lets a later call
		// retry.
		if (confirm.showDialog() != null) {
			updateDialogShown = true;
		}
		ListViews.tagDialogView(confirm.alertDialog, true);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes straight through; subclasses handle their own request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// The toolbar's badge follows badgeVisible (false at first), which setBadgeVisible changes.
		View badge = findViewById(R.id.toolbar_badge);
		if (badge != null) {
			badge.setVisibility(badgeVisible ? View.VISIBLE : View.INVISIBLE);
		}
		// The toolbar is set up only after content exists because it is looked up in the layout;
		// showHomeUp then runs against the new controller.
		setupToolbar();
		showHomeUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A recreated activity reuses its saved id, and with it the store left in dialogStores; a
		// fresh one draws a new id and creates an empty store.
		if (savedInstanceState != null) {
			instanceId = savedInstanceState.getLong("instance_id");
		} else {
			instanceId = instanceIdCounter.getAndIncrement();
			dialogStores.put(instanceId, new DialogStateStore());
		}
		initContent();
		applyOrientation();
		// The null check keeps the observer from being registered twice.
		if (orientationObserver == null) {
			orientationObserver = this::applyOrientation;
			App.config.getFixedOrientation().addObserver(orientationObserver);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cleared only when it still points here, so a newer resumed activity is not forgotten.
		if (activeInstance != null && this == activeInstance.get()) {
			activeInstance = null;
		}
		if (orientationObserver != null) {
			App.config.getFixedOrientation().removeObserver(orientationObserver);
			orientationObserver = null;
		}
		dismissPopups();
		if (toolbarController != null) {
			toolbarController.release();
			toolbarController = null;
		}
		super.onDestroy();
		pendingNoAnimation = false;
		ListViews.releaseActivityViews(this);
		// The store is dropped only when finishing. A configuration-change destroy keeps it for
		// the recreated instance.
		if (isFinishing()) {
			DialogStateStore store = dialogStores.remove(instanceId);
			if (store != null) {
				store.clear();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are consumed when there is no dialog host, and also when the framework handler
		// throws.
		if (hasDialog()) {
			try {
				return super.onKeyDown(keyCode, event);
			} catch (Throwable ignored) {
				return true;
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		pendingNoAnimation = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes the enter transition for launches flagged "no_animation".
		if (getIntent().getBooleanExtra("no_animation", false)) {
			overridePendingTransition(0, 0);
		}
		activeInstance = new WeakReference<>(this);
		lastInteractionTime = SystemClock.elapsedRealtime();
		// After a no-animation start, default window animations come back 500 ms later through
		// RestoreAnimationRunnable; otherwise they are set at once.
		if (pendingNoAnimation) {
			SeldezoBaseApplication.getInstance().postDelayedRunnable(new RestoreAnimationRunnable(this), 500L);
			pendingNoAnimation = false;
		} else {
			getWindow().setWindowAnimations(R.style.AnimationDefault);
		}
		if (!isRestoringState()) {
			startService();
		}
		OverlayManager.Companion.getInstance().onActivityResumed(this);
		ClientCore client = App.getClient();
		// An emergency already active when the screen resumes brings up the alert-sending screen
		// again.
		if (client != null && client.getEmergency().isActive()) {
			EmergencyNotifier.startSendAlertActivity(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to find this instance's dialog store.
		outState.putLong("instance_id", instanceId);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		lastInteractionTime = SystemClock.elapsedRealtime();
	}

    /**
     * Ordinals are persisted by showSignInConfirm and mapped back in restoreDialog (0
     * TRANSFORMERS_ASO, 2 QR, anything else ASO). Reordering these constants would change which
     * type a restored dialog uses.
     */
    public enum SignInType {
		TRANSFORMERS_ASO,
		ASO,
		QR
	}

	/**
	 * PROGRESS until a result arrives; the other two values make complete() act.
	 */
	enum CallbackState {
		PROGRESS,
		FAILED,
		SUCCEEDED
	}
	
	/**
	 * Stores the fetch result so complete() can be rerun later, for example when showLinkProgress
	 * checks a callback restored after recreation. The weak references let the activity and dialog
	 * be collected meanwhile.
	 */
	private static class CredentialsCallback implements CredentialsFetcher.CredentialsListener {
		private final SignInType signInType;
		private final String networkUrl;
		private final SignInContext analytics;

		private String networkName;
		private String username;
		private String password;
		/**
		 * Error code 1 gives the invalid-sign-in toast; any other code gives the generic failure
		 * toast.
		 */
		private int errorCode;
		private WeakReference<SeldezoActivity> activityRef;
		private WeakReference<ProgressDialogController> dialogRef;
		private CallbackState state = CallbackState.PROGRESS;

		CredentialsCallback(SignInType _signInType, String _networkUrl, SignInContext _analytics) {
			signInType = _signInType;
			networkUrl = _networkUrl;
			analytics = _analytics;
		}
		
		@Override
		public void onCredentials(String network, String user, String pw) {
			state = CallbackState.SUCCEEDED;
			username = user;
			password = pw;
			networkName = network;
			complete();
		}
		
		@Override
		public void onError(int error) {
			state = CallbackState.FAILED;
			errorCode = error;
			complete();
		}
		
		/**
		 * Returns false while in progress and true once finished, but acts only when a live
		 * activity hosting dialogs is attached. Failure shows a toast only while resumed. Success
		 * either signs in directly or asks for confirmation.
		 */
		boolean complete() {
            if ((state != CallbackState.SUCCEEDED) && (state != CallbackState.FAILED)) {
				return false;
			}
			SeldezoActivity activity = (activityRef != null) ? activityRef.get() : null;
			if ((activity == null) || !activity.hasDialog()) {
				return true;
			}
			ProgressDialogController progress = (dialogRef != null) ? dialogRef.get() : null;
			activity.dismissDialog(progress);

			if (state == CallbackState.FAILED) {
				if (activity.isResumed()) {
					if (errorCode == 1) {
						activity.showToast(App.getNetworkFactory().getString("qr_capture_invalid_signin"));
					}
					else {
						activity.showToast(App.getNetworkFactory().getString("qr_capture_failed_signin"));
					}
				}
				return true;
			}
		
			ClientCore currentClient = SeldezoBaseApplication.getInstance().getClient();
			ClientCore newClient = SeldezoBaseApplication.getInstance().getClient();
			boolean sameAccount = false;
			BaseAccount accounts = newClient.getAccount();

            // The fetched account counts as current only when the account allows calls. When the
            // app is ready, the active network must match and the login must fit this username;
            // before that, the login check also receives the network.
            if (accounts.isEnabledForCalls()) {
				if (AppInfo.isAppReady()) {
					if (AccountUtils.sameNetwork(newClient.getActiveAccount().getNetworkUrl(), networkUrl)) {
						sameAccount = accounts.canLogin(null, username);
					}
				}
				else {
					sameAccount = accounts.canLogin(networkUrl, username);
				}
			}
			// For the current account, sign-in starts only if the client is not already signed in;
			// otherwise nothing more happens.
			if (sameAccount) {
				if (!currentClient.isSignedIn()) {
					activity.startSignIn(signInType, username, password, networkUrl, analytics);
				}
				return true;
			}

			// A sign-in still in progress is replaced without confirmation; in every other case
			// the user confirms first.
			if (currentClient.isSigningIn() && !currentClient.isReady()) {
				activity.startSignIn(signInType, username, password, networkUrl, analytics);
			}
			else {
				activity.showSignInConfirm(signInType, username, password, networkUrl, networkName, analytics);
			}

			return true;
		}
		
		void attach(
                SeldezoActivity activity,
                ProgressDialogController progress
        ) {
			// Weak references so a late result neither keeps a destroyed activity alive nor
			// touches a dismissed dialog.
			activityRef = new WeakReference<>(activity);
			dialogRef = new WeakReference<>(progress);
		}
	}
	
	/**
	 * Builds the "sign in as" prompt, adding the network name when known, and saves every argument
	 * into savedState so restoreDialog can rebuild it. The button with the "button_ok" label
	 * dismisses and starts sign-in; the one labelled "button_cancel" uses ActivityDialogClick.
	 * currentDialog2 ends as the shown Dialog.
	 */
	@SuppressLint("InflateParams")
    private boolean showSignInConfirm(
            SignInType signInType,
            final String name,
            final String token,
            final String domain,
            final String network,
            SignInContext analytics
    ) {
        dismissPopups();
		closeOptionsMenu();
		Strings nf = App.getNetworkFactory();
		String title = nf.getString("login_sign_in");
		String formatKey = (network != null) ? "login_sign_in_as_with_network" : "login_sign_in_as";
		String message = nf.getString(formatKey);
		message = StringUtils.replaceAll(message, "%username%", name);
		if (network != null) {
			message = StringUtils.replaceAll(message, "%network%", network);
		}

		Bundle savedState = new Bundle();
		savedState.putString("shown_dialog", "aso_signin_confirm");
		savedState.putInt("signin_type", signInType.ordinal());
		savedState.putSerializable("signin_analytics", analytics);
		savedState.putString("username", name);
		savedState.putString("password", token);
		savedState.putString("com.seldezo.networkUrl", domain);
		savedState.putString("networkName", network);

        BaseDialog confirm = new BaseDialog(true, true, true);
		confirm.savedState = savedState;
        confirm.setMessage(message);
        currentDialog2 = confirm.createDialogWithView(this, title, null, false);
		confirm.setPositiveButton(nf.getString("button_cancel"), new ActivityDialogClick(this, confirm));
		confirm.setNegativeButton(nf.getString("button_ok"), (dialog1, which) -> {
            dismissDialog(confirm);
            startSignIn(signInType, name, token, domain, analytics);
        });
		Dialog dialog = confirm.showDialog();
		ListViews.tagDialogView(dialog, true);
		this.currentDialog2 = dialog;
		return true;
	}
	
	/**
	 * ConnectCallback for a running sign-in. It reports the network URL as its name and keeps its
	 * outcome so complete() can be rerun after re-attachment.
	 */
	private static class AdhocContact extends ConnectCallback {
        private final SignInType signInType;
		private final String networkUrl;
		private WeakReference<SeldezoActivity> activityRef;
		private WeakReference<ProgressDialogController> dialogRef;
		private CallbackState state = CallbackState.PROGRESS;
		private ConnectCallback.ErrorReason errorReason;

		AdhocContact(SignInType _signInType, String _networkUrl) {
			signInType = _signInType;
			networkUrl = _networkUrl;
		}

		@Override
		public String getName() {
			return networkUrl;
		}

		// A cancelled sign-in only closes the progress dialog; nothing is shown.
		@Override
		public void onCancel() {
			// Only closes the progress dialog; nothing is shown.
			SeldezoActivity activity = (activityRef != null) ? activityRef.get() : null;
			if ((activity != null) && activity.hasDialog()) {
				activity.dismissDialog((dialogRef != null) ? dialogRef.get() : null);
			}
		}

		public void onSuccess() {
			state = CallbackState.SUCCEEDED;
			complete();
		}

		@Override
		public void onError(ConnectCallback.ErrorReason reason) {
			state = CallbackState.FAILED;
			errorReason = reason;
			complete();
		}
		
        /**
         * Returns false while in progress and true otherwise. Failure toasts only while resumed:
         * reason ordinal 3 gives the network message and any other the invalid message, chosen for
         * QR and ASO, while TRANSFORMERS_ASO has no case and shows nothing. On success, an
         * activity that is no longer the active instance is finished.
         */
        boolean complete() {
            if ((state == CallbackState.SUCCEEDED) || (state == CallbackState.FAILED)) {
                SeldezoActivity activity = (activityRef != null) ? activityRef.get() : null;
                if ((activity != null) && activity.hasDialog()) {
                    ProgressDialogController progress = (dialogRef != null) ? dialogRef.get() : null;
                    activity.dismissDialog(progress);
                    if (state == CallbackState.FAILED) {
                        if (!activity.isResumed()) {
                            return true;
                        }
                        if (errorReason.ordinal() == 3) {
                            switch (signInType) {
                                case QR:
                                    activity.showToast(App.getNetworkFactory().getString("qr_capture_network_error"));
                                    break;
                                case ASO:
                                    activity.showToast(App.getNetworkFactory().getString("aso_network_error"));
                                    break;
                            }
                        } else {
                            switch (signInType) {
                                case QR:
                                    activity.showToast(App.getNetworkFactory().getString("qr_capture_invalid_signin"));
                                    break;
                                case ASO:
                                    activity.showToast(App.getNetworkFactory().getString("aso_invalid_link"));
                                    break;
                            }
                        }
                        return true;
                    }
                    if (!isCurrent(activity)) {
                        activity.finish();
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
	        
            return true;
		}

		void attach(SeldezoActivity activity, ProgressDialogController progress) {
            activityRef = new WeakReference<>(activity);
            dialogRef = new WeakReference<>(progress);
        }


    }
	
	/**
	 * Holds one activity's in-flight dialog callbacks by key.
	 */
	private static class DialogStateStore {
        private final Map<String, Object> values;

        private DialogStateStore() {
            values = new ArrayMap<>();
        }

        void clear() {
            values.clear();
        }

        // A null value removes the entry; returns the previous value.
        Object setValue(String name, Object value) {
            return value != null ? values.put(name, value) : values.remove(name);
        }
    }

    /**
     * Ignores null or empty lists and cases where dialogs cannot be shown. currentDialog2 becomes
     * the menu's dialog, or null when the menu could not be built.
     */
    public void showMultiSelect(Context context, List<ContactUri> links) {
		if ((links == null) || links.isEmpty()) {
			return;
		}
		if (!dialogsEnabled || !hasDialog() || isFinishing()) {
			return;
		}

        dismissPopups();
		closeContextMenu();
		BaseDialog confirm = new LinksMenu(this, links).createMenu(context);
		currentDialog2 = (confirm != null) ? confirm.alertDialog : null;
	}

	/**
	 * Link menu of this activity, which releases the menu's dialog when it closes.
	 */
	static class LinksMenu extends LinkMenuHelper {
		final SeldezoActivity activity;

		/**
		 * Keeps the owning activity alongside the links given to the helper.
		 */
		LinksMenu(SeldezoActivity activity, List<ContactUri> links) {
			super(links);
			this.activity = activity;
		}
	}
}
