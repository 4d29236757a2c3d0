/*
 * Base for a flyout menu tied to an anchor view and one or more toggle buttons. A click on a
 * button opens or closes a full-width popup below (or above) the anchor, over a separate backdrop
 * window. Opening captures the current item and its related channel users into fields, which
 * subclasses use through loadData, onMenuAction and the other abstract hooks. Those fields last
 * until the next opening, a reset, or destroy. Anchor layout changes move both windows, account
 * events update the cached users' flags while open, and button icons are swapped, optionally
 * rotating, each time the expanded state is set.
 */
package com.seldezo.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.events.Event;
import app.history.PendingMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.roster.User;
import app.text2.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Flyout menus.
 */
abstract public class PopupMenuBase implements
                View.OnClickListener,
                AdapterView.OnItemSelectedListener,
                SeekBar.OnSeekBarChangeListener,
                ViewTreeObserver.OnGlobalLayoutListener,
                PanelController {
                
    /**
     * Each listed button has this object as its click listener. A click from one toggles the menu
     * instead of running an action.
     */
    final protected List<ImageButton> buttons = new ArrayList<ImageButton>();
	protected View anchorView;
	protected PopupWindow popup;
	protected PopupWindow backdropPopup;
	protected ScrollViewEx scrollView;
	protected View contentView;
	protected Contact item;
	protected String contactName;
	protected ChannelUser mainContact;
	protected boolean buttonsVisible = true;
    protected ChannelUser secondaryContact;
    protected ChannelUser defaultContact;
    protected ChannelUser fallbackContact;
	protected boolean animated;
	protected PendingMessage extraContact;
	
	public PopupMenuBase(View anchor, View content, ImageButton button) {
		// With a null anchor or content, the views stay null and no button is attached, so
		// setExpanded later returns without doing anything.
		if (anchor == null || content == null)
			return;
		
		this.anchorView = anchor;
		this.contentView = content;
		
		if (button != null) {
            buttons.add(button);
            button.setOnClickListener(this);
        }
	}

	/**
	 * Resolution order is the user's location display name, then the alias of a matching roster
	 * contact, then the user's own display name.
	 */
	public static String getContactName(ChannelUser user) {
		if (user == null)
			return null;
		
		NetworkProfile channel = user.getLocation();
		if (channel != null)
			return channel.getDisplayName();
		
		User contact = SeldezoClientHelper.getClient().getContacts().findUser(user.getName());
		if (contact != null)
			return ContactNames.getAlias(contact);
		return user.getDisplayName();
	}
	
	/**
	 * Builds the localized volume title with "%username%" replaced by the user's label as a link.
	 * A dark theme picks the white link style and a light theme the black one.
	 */
	public static CharSequence getVolumeTitle(String user) {
		if (user == null)
			return null;
		
		int style = !AppGlobals.config.getLightTheme().getValue() ? 
				R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link;
		return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("profile_user_volume_name"), "%username%", 
				ContactNames.getUserLabel(user), style);
	}
	
    /**
     * Same as getVolumeTitle, but the user is named through getContactName.
     */
    public static CharSequence getVolumeTitleFor(ChannelUser user) {
        if (user == null)
            return null;
        
        int style = !AppGlobals.config.getLightTheme().getValue() ? 
                R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link;
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("profile_user_volume_name"), "%username%", 
                PopupMenuBase.getContactName(user), style);
    }
	
	/**
	 * Returns null when there is no item or when a main contact is already known. Otherwise a type
	 * 0 item yields a plain user built from its name, and any other type yields the alternate
	 * contact.
	 */
	public static ChannelUser pickContact(Contact item, ChannelUser mainContact, ChannelUser alternateContact) {
		if (item == null)
			return null;
		
		if (mainContact != null)
			return null;
		
		if (item.getType() == 0)
			return ChannelUser.Companion.createPlain(item.getName());
		
		return alternateContact;
	}
	
	/**
	 * Priority is default, then main, then alternate. For example, with no default but a main
	 * contact, the main contact wins even if an alternate exists.
	 */
	public static ChannelUser chooseContact(ChannelUser mainContact, ChannelUser defaultContact, ChannelUser alternateContact) {
		if (defaultContact != null)
			return defaultContact;
		if (mainContact != null)
			return mainContact;
		return alternateContact;
	}
	
	protected abstract Contact getItem();
	protected abstract void loadData();
	protected abstract ChannelUser getDefaultContact();
	protected abstract boolean canShow();
	protected abstract boolean hasButtons();
	protected abstract void onShown();
	protected abstract void onDismiss();
	protected abstract void handleOtherEvent(Event e);
	protected abstract boolean canShowPopup();

	/**
	 * Subclasses return the button icon for the expanded or collapsed state. A null icon leaves
	 * the buttons' images unchanged.
	 */
	protected Drawable getIcon(boolean expanded) {
		return null;
	}
	
	@Override
	public boolean isExpanded() {
		// Expanded means the menu window object exists. dismissPopups nulls it on every close.
		return popup != null;
	}

	@Override
	public void setExpanded(boolean expanded, boolean animate, boolean animateDialog) {
		// For an instance built without views, or when the subclass forbids a popup, the call does
		// nothing, including the icon update.
		if (contentView == null || anchorView == null)
			return;
		
		if (!this.canShowPopup())
			return;
		
		// Only on a fresh opening, every cached user is cleared and recomputed from the current
		// item, so nothing from a previous opening carries over.
		if (expanded && popup == null) {
			animated = animateDialog;
			item = getItem();
			contactName = null;
			mainContact = null;
			defaultContact = null;
			secondaryContact = null;
			fallbackContact = null;
			extraContact = null;
			// A type 1 channel item takes the title and contact of the client's current selection.
			// The current speaker is looked up only when neither was found.
			if (item instanceof ChannelWithSettings) {
				if (item.getType() == 1) {
					ChannelRef channel = SeldezoClientHelper.getClient().getSelection();
					contactName = ImageUtils.emptyToNull(channel.getTitle());
					mainContact = channel.getContactInfo();
				}
				// The active stream is kept only for voice-capable items that got no selection
				// title or contact.
				if (contactName == null && mainContact == null && item.isVoiceSupported()) {
					extraContact = ((ChannelWithSettings)item).getActiveStream();
				}
				
				defaultContact = getDefaultContact();
				secondaryContact = ((ChannelWithSettings)item).getCurrentUser();
				if (contactName == null && mainContact == null) {
					fallbackContact = ((ChannelWithSettings)item).getCurrentSpeaker();
				}
			}
			
			// loadData runs before canShow so the subclass can decide visibility from freshly
			// loaded data.
			loadData();
		}

		// A request to open that the subclass rejects becomes a close, which then runs the dismiss
		// path below.
		if (expanded && !canShow())
			expanded = false;

		// Computed before any window is created, so it tells whether this call flips the state. It
		// is used only to decide whether icons animate.
		boolean changed = expanded != isExpanded();

		if (expanded && popup == null) {
			int[] loc = new int[2];
			ListViews.measureView(contentView);
			anchorView.getLocationOnScreen(loc);
			
			FrameLayout backdrop = new FrameLayout(anchorView.getContext());
			backdrop.setBackgroundDrawable(new ColorDrawable(backdrop.getResources().getColor(R.color.menu_backdrop)));
			// For a drop-down, the backdrop starts at the anchor's bottom edge, leaving the anchor
			// and everything above it uncovered. Otherwise it starts at the top.
			int backdropHeight = 0;
			if (isDropDown()) {
				backdropHeight = loc[1] + anchorView.getHeight();
			}
			backdrop.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The backdrop height is the short screen side minus its top offset. For example, a
			// short side of 1080 with the anchor bottom at 200 gives 880.
			backdropPopup = new PopupWindow(backdrop, LayoutParams.MATCH_PARENT, 
					ImageUtils.getShortScreenSide(anchorView.getContext()) - backdropHeight);
			backdropPopup.setFocusable(false);
			backdropPopup.setOutsideTouchable(false);
			backdropPopup.setAnimationStyle(R.style.AnimationFade);
			
			// Content that would reach the short screen side is clamped to the space below the
			// offset, and shorter content wraps. For example, 1000 measured plus a 200 offset
			// reaches 1080, so the popup gets 880.
			if (contentView.getMeasuredHeight() + backdropHeight >= ImageUtils.getShortScreenSide(contentView.getContext())) {
				popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, 
						ImageUtils.getShortScreenSide(contentView.getContext()) - backdropHeight);
			} else {
			popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			// A non-null background lets outside touches and Back dismiss a PopupWindow on older
			// Android versions; the theme's menu colour keeps the page from showing through the rows.
			popup.setBackgroundDrawable(new ColorDrawable(contentView.getResources().getColor(AppGlobals.config.getLightTheme().getValue()
					? R.color.menu_background_light : R.color.menu_background_dark)));
			popup.setOnDismissListener(new PopupDismissListener(this));
			popup.setAnimationStyle(isDropDown() ? R.style.AnimationDropDownDown : R.style.AnimationDropDownUp);
			
			// listen to layout changes to re-position the popups
			anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			// onShown runs before either window is shown on screen.
			onShown();
			
		    try {
	            backdropPopup.showAtLocation(anchorView, Gravity.TOP, 0, backdropHeight);
	            // A drop-down sits at the anchor's bottom edge. Otherwise the content is shifted
	            // up by its measured height so that it ends at that edge.
	            popup.showAtLocation(anchorView, Gravity.TOP, 0, 
	                    isDropDown() ? loc[1] + anchorView.getHeight() : loc[1] + anchorView.getHeight() - contentView.getMeasuredHeight());
	        } catch (Throwable t) {
	            Logger.error("Failed to show a popup", t);
	            // A failed show is treated as a close, so both windows are torn down and onDismiss
	            // still runs.
	            expanded = false;
	        }
		}
		
		// This runs on every close request, even when nothing was open, so onDismiss can be called
		// without a matching onShown.
		if (!expanded) {
			animated = false;
			dismissPopups();
			onDismiss();
		}

		for (ImageButton button : buttons) {
            Drawable icon = getIcon(expanded);
            if (icon != null) {
                // Once one button is hidden, or the state did not change, animate stays false for
                // this and every later button in the loop.
                if (animate && (!changed || button.getVisibility() != View.VISIBLE))
                    animate = false;
                if (animate) {
                    // Rotates the icon by half a turn, in opposite directions for opening and
                    // closing.
                    RotatingDrawable rd = new RotatingDrawable(icon, 
                            expanded ? -180f : 180f, 
                            0f, 
                            10, 
                            250);
                    button.setImageDrawable(rd);
                    rd.start();
                } else {
                    button.setImageDrawable(icon);
                }
            }
		}
	}
	
	/**
	 * Subclasses return false to open the menu upward, ending at the anchor's bottom edge.
	 */
	protected boolean isDropDown() {
		return true;
	}

	@Override
	public void refresh() {
        buttonsVisible = true;
	}
    
    /**
     * Re-runs loadData and closes the menu, with icon animation, once canShow turns false.
     */
    protected void reload() {
		loadData();
		if (!canShow())
			setExpanded(false, true, false);
	}
	
	/**
	 * Visibility is left alone while the menu is open, so a toggle button does not vanish under an
	 * open popup.
	 */
	public void updateButtonVisibility() {
		if (isExpanded()) {
			return;
		}
		
        for (ImageButton button : buttons) {
            button.setVisibility(hasButtons() ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Hides all buttons but leaves an open popup in place.
	 */
	@Override
	public void collapse() {
        buttonsVisible = false;
        
        for (ImageButton button : buttons) {
            button.setVisibility(View.GONE);
        }
	}

    public void updateDescriptions() {
        Strings strings = AppGlobals.getNetworkFactory();

        for (ImageButton button : buttons) {
            button.setContentDescription(strings.getString("details_channel_menu"));
        }
    }
	
	/**
	 * Dismiss failures are ignored and the fields are nulled anyway, so isExpanded reports closed
	 * afterwards. The layout listener is removed together with the menu window.
	 */
	private void dismissPopups() {
		if (popup != null) {
			try {
				popup.dismiss();
			} catch (Throwable t) {
			}
			popup = null;
			if (anchorView != null)
				anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		if (backdropPopup != null) {
		    try {
		        backdropPopup.dismiss();
            } catch (Throwable ignored) {
            }

		    backdropPopup = null;
		}
	}

    /**
     * After this, both views are null, so setExpanded and onGlobalLayout do nothing, and the
     * button list is empty.
     */
    public void destroy() {
		dismissPopups();
		ListViews.releaseView(contentView);
		if (anchorView != null) {
			anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			anchorView = null;
		}
		contentView = null;
		scrollView = null;
		buttons.clear();
		item = null;
		contactName = null;
		mainContact = null;
		secondaryContact = null;
		defaultContact = null;
		fallbackContact = null;
		extraContact = null;
	}
	
    @Override
    public void detachButton(ImageButton button) {
        buttons.remove(button);
        if (button != null) {
            button.setOnClickListener(null);
        }
    }
    
    @Override
    public void attachButton(ImageButton button) {
        if (button != null) {
            buttons.add(button);
            button.setOnClickListener(this);
        }
    }

    @Override
	public void onClick(View v) {
		if (v == null) {
			setExpanded(false, true, false);
			return;
		}
		
        if (buttons.contains(v)) {
			setExpanded(!isExpanded(), true, false);
			return;
		}
		
		onMenuAction(v.getId(), item, contactName, getCurrentContact(), secondaryContact, fallbackContact, extraContact);
	}

	@Override
	public void onGlobalLayout() {
		// Moves both windows to the anchor's new position, using the same offsets as when they
		// were shown. Update failures are ignored.
		if (popup != null && anchorView != null) {
		    int[] loc = new int[2];
			anchorView.getLocationOnScreen(loc);
			if (popup.getContentView() != null) {
				try {
	                popup.update(0, 
	                        isDropDown() ? loc[1] + anchorView.getHeight() : loc[1] + anchorView.getHeight() - contentView.getMeasuredHeight(), 
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
                } catch (Throwable ignored) {
                }
			}
			if (backdropPopup != null && backdropPopup.getContentView() != null) {
				int backdropHeight = 0;
				if (isDropDown()) {
					backdropHeight = loc[1] + anchorView.getHeight();
				}
					
				try {
	                backdropPopup.update(0, backdropHeight, LayoutParams.MATCH_PARENT, 
	                        ImageUtils.getShortScreenSide(anchorView.getContext()) - backdropHeight, true);
	            } catch (Throwable ignored) {
	            }
			}
		}
	}
	
	/**
	 * Only channel items have a current contact. It follows chooseContact's order, with the item's
	 * current user as the last fallback.
	 */
	protected ChannelUser getCurrentContact() {
		if (item instanceof ChannelWithSettings == false)
			return null;
		
		return chooseContact(mainContact, defaultContact, secondaryContact);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Ignored while closed or without an item. Otherwise types 7 and 85 are handled first, and
	 * every event is then passed to handleOtherEvent.
	 */
	public void handleEvent(Event e) {
		if (!isExpanded())
			return;
		
		Contact item = this.item;
		if (item == null)
			return;
		
		switch (e.getType2()) {
		// Type 7: a status update that includes the type 1 item clears the cached users, unless
		// the item's status is 2.
		case 7:
			if (item.getType() == 1) {
                StatusFilter p = (StatusFilter)e;
                if (p.contains(item)) {
                    if (this.item.getType() == 1) {
                        if (this.item.getStatus() != 2) {
                            reset();
                        }
                    }
                }
			}
			break;
		// Type 85: an account change matching the type 1 item's login. Its id is the change code,
		// and the name in its password field is matched against each cached user. Code 1 is
		// ignored.
		case 85:
			AccountInfo r = (AccountInfo)e;
			if (item.getType() == 1 && Contact.namesEqual(r.getLogin(), item.getName())) {
				int change = r.getId();
				String roles = r.getPassword();
				if (change != 1) {
					boolean changed = applyRestriction(change, roles, mainContact);
					// Uses |= rather than || so all three cached users are updated, and
					// onStateChanged fires once if any of them changed.
					changed |= applyRestriction(change, roles, secondaryContact);
					changed |= applyRestriction(change, roles, fallbackContact);
					if (changed)
						onStateChanged();
				}
			}
			break;
		default:
			break;
		}
		handleOtherEvent(e);
	}
	
	protected void onStateChanged() {
	}
	
	/**
	 * Clears the cached users but keeps the item and the open popup, then lets the subclass
	 * redraw.
	 */
	private void reset() {
		contactName = null;
		mainContact = null;
		secondaryContact = null;
		defaultContact = null;
		fallbackContact = null;
		extraContact = null;
		onStateChanged();
	}
	
	protected abstract void onMenuAction(int actionId, Contact item, String alias,
			ChannelUser currentContact, ChannelUser mainContact, ChannelUser alternateContact, PendingMessage currentStream);
	
	/**
	 * For a user whose name matches, 3/4 use flag 4, 5/6 use flag 2, 7/8 use flag 128 and 9/10 use
	 * flag 64. For example, code 6 revokes flag 2. Any other code, a null user or a name mismatch
	 * returns false.
	 */
	private static boolean applyRestriction(int change, String roles, ChannelUser user) {
		if (user == null)
			return false;
		
		if (user.isSameName(roles)) {
			// odd codes grant the flag, even codes revoke it
			int flag = 64;
			boolean allow = true;
			switch (change) {
			case 3:
				flag = 4;
				break;
			case 4:
				allow = false;
				flag = 4;
				break;
			case 5:
				flag = 2;
				break;
			case 6:
				allow = false;
				flag = 2;
				break;
			case 7:
				flag = 128;
				break;
			case 8:
				allow = false;
				flag = 128;
				break;
			case 9:
				break;
			case 10:
				allow = false;
				break;
			default:
				allow = false;
				flag = 0;
				break;
			}
					
			if (flag != 0)
				return user.updateFlags(flag, allow);
	    }
		
		return false;
	}
	
}
