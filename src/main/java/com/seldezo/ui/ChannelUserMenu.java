package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.ContactName;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.Counter;
import app.text.TextBuilders;
import app.text2.Strings;

import java.util.ArrayList;

/**
 * Context menu of actions on one contact. Each row is a Counter holding a menu resource id; rows
 * are rebuilt in getItemCount and dispatched by id in onItemSelected.
 */
class ChannelUserMenu extends MenuDialog {
	ChannelUserMenu(DetailsView presenter, boolean hideOnSelect, boolean hideOnTouchOutside, ArrayList items, Contact contact, int mode, MainActivity activity) {
		super(hideOnSelect, hideOnTouchOutside);
		this.presenter = presenter;
		this.items = items;
		this.contact = contact;
		this.mode = mode;
		this.activity = activity;
		
	}
	
	final DetailsView presenter;
	final ArrayList items;
	final Contact contact;
	final int mode;
	final MainActivity activity;
	
	@Override
	public void onItemSelected(View view, int pos) {
		// Taps do nothing unless signed in, so a menu left open after sign-out runs no action.
		if(!presenter.client.isSignedIn())
		{
			return;
		}
		
		// Drops a position that no longer exists after getItemCount rebuilt a shorter list.
		if (pos < 0 || pos >= items.size())
			return;
		// Dispatch goes by resource id rather than position, so rows can change order without
		// touching these branches.
		int id = ((Counter)items.get(pos)).getValue();
		if (id == R.id.menu_add_to_contacts) {
			DetailsView.addUserToContacts(presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_open_talk) {
			activity.openContact(contact, null, null, DetailsView.ContactMenuMode.NORMAL);
			return;
		}
		if (id == R.id.menu_block_user) {
			this.presenter.blockUser(this.contact.getName(), 0L);
			return;
		}
		if (id == R.id.menu_add_gag) {
			this.presenter.gagUser(this.contact.getName(), 0L);
			return;
		}
		if (id == R.id.menu_rem_gag) {
			this.presenter.ungagUser(this.contact.getName());
			return;
		}
		if (id == R.id.menu_kick_user) {
			this.presenter.kickUser(this.contact.getName());
			return;
		}
		if (id == R.id.menu_add_trust) {
			this.presenter.trustUser(this.contact.getName());
			return;
		}
		if (id == R.id.menu_rem_trust) {
			DetailsView.removeUserTrust(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_add_moder) {
			DetailsView.addUserModerator(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_rem_moder) {
			DetailsView.removeUserModerator(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_add_admin) {
			DetailsView.addUserAdmin(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_rem_admin) {
			DetailsView.removeUserAdmin(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_report_user) {
			DetailsView.reportUser(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_mute_user) {
			DetailsView.muteUserAudio(this.presenter, this.contact.getName());
			return;
		}
		if (id == R.id.menu_unmute_user) {
			DetailsView.unmuteUserAudio(this.presenter, this.contact.getName());
			return;
		}
	}

	@Override
	public boolean isItemEnabled(int pos) {
		return true;
	}

	@Override
	public int getItemCount() {
		// The list is cleared and rebuilt on every call, so the count follows current client and
		// channel state. With no client it is always zero.
		items.clear();
		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			Contact chatContact = client.getContacts().getContact(contact);
			if (chatContact == null) {
				// Offered only to non-admins who are online, and only when adding contacts is not
				// restricted (getRestrictAddContacts reads true when allowed). That value must be a non-null Boolean or the unboxing
				// throws.
				if (!client.isCurrentUserAdmin() && AppGlobals.getConfig().getRestrictAddContacts().getValue() && client.isOnline()) {
					TextBuilders.addWrappedInt(R.id.menu_add_to_contacts, items);
				}
			} else {
				TextBuilders.addWrappedInt(R.id.menu_open_talk, items);
			}

			if (client.isOnline() && this.presenter.contact != null)
			{
				int presenterContactType = this.presenter.contact.getType();
				// Moderation rows appear only for non-admins viewing a contact of type 1, which is
				// then treated as a ChannelWithSettings.
				if (!client.isCurrentUserAdmin() && presenterContactType == 1) {
					ChannelWithSettings channel = (ChannelWithSettings) this.presenter.contact;
					// Without any user flag on the channel, only the report row is offered.
					if (channel.hasAnyUserFlag()) {
						String contactName = contact.getName();
						boolean isOwner = channel.isOwner(contactName);
						boolean isAllowedForList = channel.isAllowedForList(contactName);
						boolean isFavoriteUser = channel.isFavoriteUser(contactName);
						// Owners and users for whom isFavoriteUser or isAllowedForList holds get
						// no block, gag, kick or silence rows.
						if (!isFavoriteUser && !isAllowedForList && !isOwner) {
							TextBuilders.addWrappedInt(R.id.menu_block_user, items);
							// A muted user gets the remove-gag row, otherwise the add-gag row.
							items.add(new Counter(channel.isMutedUser(this.contact.getName()) ? R.id.menu_rem_gag : R.id.menu_add_gag));
							// Kick is offered only when the user is found in the channel by name.
							if (channel.getUserByName(this.contact.getName()) != null) {
								TextBuilders.addWrappedInt(R.id.menu_kick_user, items);
							}
							if (channel.isModeTwoOrThree()) {
								items.add(new Counter(channel.isSilenced(this.contact.getName()) ? R.id.menu_rem_trust : R.id.menu_add_trust));
							}
						}
						// The moderator toggle follows isFavoriteUser and is skipped for owners
						// and users allowed for list.
						if (!isOwner && !isAllowedForList && channel.isUserFlagSet()) {
							items.add(new Counter(isFavoriteUser ? R.id.menu_rem_moder : R.id.menu_add_moder));
						}
						if (channel.hasUserFlagOne()) {
							items.add(new Counter(isAllowedForList ? R.id.menu_rem_admin : R.id.menu_add_admin));
						}
					} else {
						TextBuilders.addWrappedInt(R.id.menu_report_user, items);
					}
				}
				// Applies to any ChannelWithSettings presenter contact, admin or not, and only while audio is
				// disabled.
				if (this.presenter.contact instanceof ChannelWithSettings && !client.isAudioEnabled()) {
					items.add(new Counter(client.isContactOnline(this.contact.getName()) ? R.id.menu_unmute_user : R.id.menu_mute_user));
				}
			}
		}
		return items.size();
	}

	@Override
	public void bindItem(View view, int pos) {
		Strings strings = AppGlobals.getNetworkFactory();
		ImageView infoIcon = (ImageView) view.findViewById(R.id.info_icon);
		TextView nameText = (TextView) view.findViewById(R.id.name_text);
		View separator = view.findViewById(R.id.separator1);
		ImageButton button = (ImageButton) view.findViewById(R.id.button1);

		String label = null;
		String description = "";
		View.OnClickListener buttonListener = null;
		String infoIconName = null;
		String buttonIconName = null;

		// An out-of-range position leaves the label null and hides both icons and the button
		// instead of throwing.
		if (pos >= 0 && pos < items.size()) {
			int id = ((Counter)items.get(pos)).getValue();
			if (id == R.id.menu_add_to_contacts) {
				label = strings.getString("menu_add_to_contacts");
				infoIconName = "ic_add_user";
			} else if (id == R.id.menu_open_talk) {
				label = strings.getString("menu_talk");
				infoIconName = "ic_microphone";
			} else if (id == R.id.menu_block_user) {
				label = strings.getString("menu_block_user");
				description = strings.getString("block_temp");
				// Only the block and add-gag rows get a clock button; a non-null listener is what
				// shows the separator and button below.
				buttonListener = new TimedBlockClickListener(this, mode);
				infoIconName = "ic_block_user";
				buttonIconName = "ic_clock";
			} else if (id == R.id.menu_add_gag) {
				label = strings.getString("menu_add_gagged");
				description = strings.getString("gag_temp");
				buttonListener = new TimedGagClickListener(this, mode);
				infoIconName = "ic_gag_user";
				buttonIconName = "ic_clock";
			} else if (id == R.id.menu_rem_gag) {
				label = strings.getString("menu_remove_gagged");
				infoIconName = "ic_ungag_user";
			} else if (id == R.id.menu_kick_user) {
				label = strings.getString("menu_kick_user");
				infoIconName = "ic_kick_user";
			} else if (id == R.id.menu_add_trust) {
				label = strings.getString("menu_add_trusted");
				infoIconName = "ic_trust_user";
			} else if (id == R.id.menu_rem_trust) {
				label = strings.getString("menu_remove_trusted");
				infoIconName = "ic_untrust_user";
			} else if (id == R.id.menu_add_moder) {
				label = strings.getString("menu_add_moderator");
				infoIconName = "ic_add_moderator";
			} else if (id == R.id.menu_rem_moder) {
				label = strings.getString("menu_remove_moderator");
				infoIconName = "ic_remove_moderator";
			} else if (id == R.id.menu_add_admin) {
				label = strings.getString("menu_add_admin");
				infoIconName = "ic_add_administrator";
			} else if (id == R.id.menu_rem_admin) {
				label = strings.getString("menu_remove_admin");
				infoIconName = "ic_remove_administrator";
			} else if (id == R.id.menu_report_user) {
				label = strings.getString("menu_report_user");
				infoIconName = "ic_flag";
			} else if (id == R.id.menu_mute_user) {
				label = ContactNames.getMuteMenuText(this.contact, true);
				infoIconName = "ic_mute_contact";
			} else if (id == R.id.menu_unmute_user) {
				label = ContactNames.getMuteMenuText(this.contact, false);
				infoIconName = "ic_speaker_audio";
			}
		}

		nameText.setText(label);
		nameText.setContentDescription(description);

		infoIcon.setVisibility(infoIconName != null ? View.VISIBLE : View.GONE);
		IconHelper.setIcon(infoIcon, infoIconName);

		separator.setVisibility((buttonListener != null) ? View.VISIBLE : View.GONE);
		button.setVisibility((buttonListener != null) ? View.VISIBLE : View.GONE);
		button.setOnClickListener(buttonListener);
		// Kept unfocusable so the button does not take focus from the row.
		button.setFocusable(false);
		IconHelper.setIcon(button, buttonIconName);

		infoIcon.setEnabled(true);
		view.setEnabled(true);
	}

	@Override
	public void onDismissed() {
		// Unregisters the listener added in onCancelled and clears it, so later events no longer
		// rebuild this menu.
		presenter.dismissDialog(alertDialog);
		SeldezoBaseApplication.removeListener(menuListener);
		menuListener = null;
	}

	@Override
	public void onCancelled() {
		// Registers a listener that rebuilds rows on client events until onDismissed removes it.
		menuListener = new ItemActions() {
			@Override
			public void setData(Event notify) {
				switch(notify.getType2()) {
				// Types 0 to 2 refresh the presenter's contact, then fall through to refreshItems.
				case 0:
				case 1:
				case 2:
					presenter.refreshContactAfterChange();
				case 21:
				case 23:
				case 24:
				case 54:
					refreshItems();
					break;
				case 7:
					// Type 7 events are cast to StatusFilter; rows refresh only if they include
					// the presenter's contact.
					if ((presenter.contact != null) && ((StatusFilter)notify).contains(presenter.contact))
					{
						refreshItems();
					}
					break;
				case 50:
					// Type 50 events are cast to ContactName; rows refresh only when the named
					// member belongs to a type 1 presenter contact.
					if ((presenter.contact != null) && (presenter.contact.getType() == 1))
					{
						if (((ChannelWithSettings)presenter.contact).getUserList().findUser(((ContactName)notify).getName()) != null) {
							refreshItems();
						}
					}
					break;
				case 22:
					refreshItems();
					// Type 22 also updates the alert button after the rows are rebuilt.
					presenter.alertButton();
					break;
				case 100:
					refreshItems();
					break;
				default:
					break;
				}
			}

			@Override
			public void setActive2(boolean isActive) {
				ItemActionsHelper.setItemFlag(this, isActive);
			}

			@Override
			public void refresh() {
				ItemActionsHelper.refreshItem(this);
			}

			@Override
			public void close2() {
				ItemActionsHelper.clickItem(this);
			}

			@Override
			public void onShown() {
				ItemActionsHelper.resetItem(this);
			}

			@Override
			public void reset() {
				ItemActionsHelper.selectItem(this);
			}

			@Override
			public void setText2(String text) {
				ItemActionsHelper.setItemText(this, text);
			}
		};
		SeldezoBaseApplication.addListener(menuListener);
	}
	
	private ItemActions menuListener = null;
}
