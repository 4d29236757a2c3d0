package com.seldezo.client.core;

import androidx.annotation.CallSuper;

import com.seldezo.core.AppState;
import com.seldezo.core.LogSink;
import com.seldezo.pttbuttons.ButtonData;
import com.seldezo.pttbuttons.ButtonSourceType;

import contact.ContactStore;
import app.roster.ContactList;
import app.device.ObjectComparator;
import app.device.StringHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button source whose per-id button contacts map a decimal index string to a contact name.
 */
public abstract class Contact implements ButtonData {

	public Contact(String data, String name, Mode type, ButtonSourceType sourceType, boolean handleInBackgroundMode) {
		this.id = data;
		this.name = name;
		this.mode = type;
		this.type = sourceType;
		this.handleInBackground = handleInBackgroundMode;
	}
	
	protected String id;
	protected String name;
	protected Mode mode;
	protected ButtonSourceType type;
	protected boolean handleInBackground;
    private final HashMap<String, HashMap<String, String>> buttonContacts = new HashMap<String, HashMap<String, String>>();

	public abstract boolean compareNameAsId();

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact))
			return false;
		// Only this side's null id and name are treated as empty.
		return (StringHelpers.nullToEmpty(id).equals(((Contact)o).id)
				&& StringHelpers.nullToEmpty(name).equals(((Contact)o).name)
				&& (mode == ((Contact)o).mode)
				&& (type == ((Contact)o).type)
				&& (handleInBackground == ((Contact)o).handleInBackground));
	}

	@Override
	public abstract Contact clone();

	public boolean isSameAs(Contact item) {
		if (item == null)
			return false;
		// Two null ids count as the same. The name fallback depends only on this object's
		// compareNameAsId().
		String id1 = StringHelpers.nullToEmpty(id);
		String id2 = StringHelpers.nullToEmpty(item.id);
		if (id1.equals(id2))
			return true;
		else if (compareNameAsId()) {
			String n1 = StringHelpers.nullToEmpty(name);
			String n2 = StringHelpers.nullToEmpty(item.name);
			if (n1.equals(n2))
				return true;
		}
		return false;
	}

	private static ObjectComparator _comparator = null;
	public static ObjectComparator comparator() {
		// Built lazily without locking. The comparator has no fields, so an extra instance created
		// by a race is harmless.
		if (_comparator != null)
			return _comparator;
		_comparator = new ObjectComparator() {
			@Override
			public int compare(Object left, Object right) {
				int order1 = 0;
				String t1 = "";
				if (left instanceof Contact) {
                    final Contact c1 = (Contact)left;
					// Sorting is by source type ordinal first, then by sort key. Non-Contact
					// objects sort as ordinal 0 with an empty key. getSortKey() must not return
					// null.
					order1 = c1.type.ordinal();
					t1 = c1.getSortKey();
				}
				int order2 = 0;
				String t2 = "";
				if (right instanceof Contact) {
                    final Contact c2 = (Contact)right;
					order2 = c2.type.ordinal();
					t2 = c2.getSortKey();
				}
				return (order1 == order2) ? t1.compareTo(t2) : ((order1 < order2) ? -1 : 1);
			}
		};
		return _comparator;
	}

	/**
	 * The index is stored as a decimal string, so each index keeps one contact and a later call
	 * replaces it.
	 */
	public void addContact(int index, String id, String contact) {
		if (!supportsContacts())
			return;

		if (StringHelpers.isNullOrEmpty(id) || StringHelpers.isNullOrEmpty(contact))
			return;

		synchronized (buttonContacts) {
			HashMap<String, String> buttonList = buttonContacts.get(id);
			if (buttonList == null)
				buttonList = new HashMap<String, String>();
			buttonList.put(Integer.toString(index), contact);
			// This put is needed to register a map that was just created.
			buttonContacts.put(id, buttonList);
		}
	}

	public void removeContact(int index, String id) {
		if (!supportsContacts())
			return;

		if (StringHelpers.isNullOrEmpty(id))
			return;

		synchronized (buttonContacts) {
			HashMap<String, String> buttonList = buttonContacts.get(id);
			if (buttonList == null)
				return;
			buttonList.remove(Integer.toString(index));
			buttonContacts.put(id, buttonList);
		}
	}

	@CallSuper
	protected void writeJson(JSONObject json) throws JSONException {
        try {
            json.put("name", name);
            json.put("type", getType().name());
            if (mode != null)
                json.put("mode", mode.toValue());
            json.put("compareNameAsId", compareNameAsId());
            json.put("id", id);
            json.put("handleInBackground", handleInBackground);

            if (supportsContacts()) {
                synchronized (buttonContacts) {
                    JSONObject temp = new JSONObject();
                    try {
                        // The output shape is {"id": {"index": "contact"}}.
                        for (Map.Entry<String, HashMap<String, String>> entry : buttonContacts.entrySet()) {
                            HashMap<String, String> buttonList = entry.getValue();
                            if (buttonList == null)
                                continue;
                            JSONObject button = new JSONObject();
                            for (Map.Entry<String, String> contact : buttonList.entrySet()) {
                                button.put(contact.getKey(), contact.getValue());
                            }
                            temp.put(entry.getKey(), button);
                        }
                    } catch (Throwable ignored) {
                    }
                    json.put("buttonContacts", temp);
                }
            }
        }
        catch (JSONException e)
        {

        }
	}

    public void setButtonContacts(HashMap<String, HashMap<String, String>> list) {
		// Without this guard, clearing would also empty the source before putAll copied it.
		if (buttonContacts == list)
			return;

        // Only the outer map is copied, so inner maps stay shared with the caller.
        synchronized (buttonContacts) {
            buttonContacts.clear();
            if (list != null)
                buttonContacts.putAll(list);
        }
    }

	public void setHandleInBackground(boolean handleInBackground) {
		this.handleInBackground = handleInBackground;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setType(ButtonSourceType type) {
		this.type = type;
	}

	public boolean shouldHandleInBackground() {
		return isEnabled() && handleInBackground;
	}

	/**
	 * A mapper returning null drops that id. When two ids map to one key, the one iterated last
	 * wins.
	 */
	public void remapContacts(Function1<String, String> mapper) {
		HashMap<String, HashMap<String, String>> list = new HashMap<>();
		synchronized (buttonContacts) {
			for (Map.Entry<String, HashMap<String, String>> button : buttonContacts.entrySet()) {
				String key = mapper.invoke(button.getKey());
				if (key != null)
					list.put(key, button.getValue());
			}
		}
		setButtonContacts(list);
	}

	/**
     * Clears the list of contacts then assigns a new list.
     * @param json Source JSON.
     */
    protected void readButtonContacts(JSONObject json) {
		try {
            // A value that is not a JSONObject throws and is caught below. Because
            // setButtonContacts runs only at the end, any failure leaves the current contacts
            // unchanged.
            JSONObject btns = (JSONObject) json.opt("buttonContacts");
            if (btns == null)
                return;

            HashMap<String, HashMap<String, String>> list = new HashMap<>();
			{
                Iterator<String> buttons = btns.keys();
				while (buttons.hasNext()) {
                    String button = buttons.next();
                    JSONObject btn = (JSONObject) btns.opt(button);
                    if (btn == null)
                        continue;
                    HashMap<String, String> contacts = new HashMap<>();
					{
                        Iterator<String> buttonsList = btn.keys();
						while(buttonsList.hasNext())
                        {
                            String index = buttonsList.next();
                            contacts.put(index, btn.getString(index));
                        }
                    }
                    list.put(button, contacts);
                }
            }
            setButtonContacts(list);
        }catch (Throwable t)
        {
            AppState.getActiveLogger().debug("(BUTTONS) Button contacts failure");
            LogSink logSink = AppState.getLogSink();
            if(logSink != null)
                logSink.error(t);
        }
    }

    /**
     * Converts this button to its JSON equivalent.
     *
     * @return JSON object.
     * @throws JSONException
     */
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

    /**
     * Drops indexes whose contact the store cannot find. The store must be a ContactList.
     */
    public void removeUnsupportedContacts(String id, ContactStore contacts) {
        synchronized (buttonContacts) {
            HashMap<String, String> list = buttonContacts.get(id);
            if (list == null || list.isEmpty())
                return;

            HashSet<String> toRemove = new HashSet<>();
            for (String button : list.keySet()) {
                String contact = list.get(button);
                if (contact != null && ((ContactList)contacts).getContact(contact) == null) {
                    toRemove.add(button);
                }
            }

            for (String button : toRemove) {
                list.remove(button);
            }
            buttonContacts.put(id, list);
        }
    }

	/**
	 * Name and type are not copied.
	 */
	public void copyTo(Contact button) {
		if (this == button)
			return;
		button.mode = mode;
		button.handleInBackground = handleInBackground;
		button.id = id;
		synchronized (buttonContacts) {
			button.setButtonContacts(buttonContacts);
		}
	}

	public abstract String getSortKey();

	public String getContact(int index, String id) {
		if (StringHelpers.isNullOrEmpty(id))
			return null;
		synchronized (buttonContacts) {
			HashMap<String, String> buttonList = buttonContacts.get(id);
			if (buttonList == null)
				return null;

			return buttonList.get(Integer.toString(index));
		}
	}

    public HashMap<String, HashMap<String, String>> getButtonContacts() {
		synchronized (buttonContacts) {
			// This is a shallow copy, so the inner maps are the live ones.
			return new HashMap<>(buttonContacts);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public boolean isHandleInBackground() {
		return handleInBackground;
	}

	public int getContactLimit() {
		// A button holds at most one contact when it supports contacts, and none otherwise.
		return supportsContacts() ? 1 : 0;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public ButtonSourceType getType() {
		return type;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return id + " " + name;
	}

	protected abstract boolean isEnabled();

	public boolean isDefaultSort() {
		return false;
	}

	public boolean isDisabled() {
		return (mode == Mode.DISABLED);
	}

	public abstract boolean isAvailable();

	public boolean isHidden(int index) {
		// Buttons are never hidden
		return false;
	}

	public abstract boolean isAvailableNow();

	public boolean isToggle() {
		return mode == Mode.TOGGLE;
	}

    /**
     * Returns true if contacts can be assigned to this button.
     * @return true if this button supports contacts.
     */
	public abstract boolean supportsContacts();

	public enum Mode{
		NONE, HOLD_TO_TALK, TOGGLE, SPECIAL, DISABLED;

		/**
		 * The stored values differ from ordinals; HOLD_TO_TALK is 0 but has ordinal 1. Persist
		 * with toValue(). Any unknown value, including -1, reads back as NONE.
		 */
		public static Mode fromValue(int type) {
			switch (type) {
			case 0 :
				return HOLD_TO_TALK;
			case 1 :
				return TOGGLE;
			case 2 :
				return SPECIAL;
			case 3 :
				return DISABLED;
			default :
				return NONE;
			}
		}

		public int toValue() {
			switch (this) {
			case HOLD_TO_TALK:
				return 0;
			case TOGGLE:
				return 1;
			case SPECIAL:
				return 2;
			case DISABLED:
				return 3;
			case NONE :
				break;
			}
			return -1;
		}
	}
}
