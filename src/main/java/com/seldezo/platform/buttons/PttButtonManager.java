/*
 * Keeps the app's push-to-talk buttons in memory and mirrors them to the settings key
 * "pttButtons". That value is a one-element JSON array whose object maps each button kind to an
 * array of button objects. The constructor writes a default layout when nothing is stored, then
 * calls reset, which rebuilds the in-memory lists from storage. Single changes go through
 * isButtonAllowed, isButtonAssigned or removeButton: each changes the list under its lock, calls
 * saveButtons to write the whole layout back, then passes the change to applyChange. Removed
 * buttons go to a separate blacklist, which isButtonAllowed can check and which a later add of the
 * same button clears.
 */
package com.seldezo.platform.buttons;

import android.view.KeyEvent;
import com.seldezo.client.accounts.BaseAccount;
import app.roster.ContactList;
import app.session.CrashReporter;
import app.session.ObjectArrayList;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientService;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.Contact;
import com.seldezo.core.LogWriter;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.ButtonBridge;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.input.ButtonFactory;
import com.seldezo.pttbuttons.BleConnectionMonitor;
import com.seldezo.pttbuttons.ButtonHolder;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.pttbuttons.ConnectionProvider;
import com.seldezo.ui.ClientButtonHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, and it casts itself to ClientButtonHandler to call applyChange after each saved
 * change, so a concrete subclass must also implement ClientButtonHandler or those calls throw
 * ClassCastException.
 */
public abstract class PttButtonManager implements com.seldezo.client.core.PttButtonManager {
	/**
	 * Every stored button. Reads and writes lock on this list, and it is re-sorted with
	 * Contact.comparator after each add and after each reload, so an index is only valid inside
	 * one locked block.
	 */
	private final ObjectArrayList buttons = new ButtonList();

	/**
	 * Holds buttons removed by isButtonAssigned and is guarded by its own lock. isButtonSupported
	 * reports membership, and adding a new matching button through isButtonAllowed removes every
	 * matching entry again.
	 */
	private final List<Contact> blacklist = new ArrayList<Contact>();

	/**
	 * True if and only if the button manager is in button addition mode
	 */
	private boolean adding;
	
	/**
	 * Settings
	 */
	private final ConfigStore settings;

	public PttButtonManager(ConfigStore settings) {
		this.settings = settings;

		try {
			// Only an absent list triggers the default build; a stored list, even one with missing
			// keys, is left as is and handled by reset.
			if (settings.getJsonArrayValue("pttButtons") == null) {
				LogWriter lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Attempting to build initial button list");

				// Built as text: a one-element array holding one object, with every kind key
				// mapped to an array of button objects in the format appendButtonJson writes.
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				{
					sb.append('{');

					sb.append('"').append("screen").append('"').append(':').append('[');
					// hasEntry only tests that the key exists, so any stored value for
					// pttScreenKeyToggle selects TOGGLE; without it the screen button starts as
					// HOLD_TO_TALK.
					int startKey = settings.hasEntry("pttScreenKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
					appendButtonJson(sb, "screen", startKey, true);
					sb.append(']');

					sb.append(',').append('"').append("vox").append('"').append(':').append('[');
					appendButtonJson(sb, "vox", Contact.Mode.TOGGLE.toValue(), true);
					sb.append(']');

					// The PTT key from settings decides which list receives the bound button: a
					// headset-hook code goes under "headset", another media key code under
					// "media", anything else under "hardware". A negative code leaves that list
					// empty.
					int bindingKey = settings.getPTTKey().getValue();

					sb.append(',').append('"');
					if (KeyPttButton.isMediaKeyCode(bindingKey)) {
						if (KeyPttButton.isHeadsetHookKey(bindingKey)) {
							sb.append("headset");
						}
						else {
							sb.append("media");
						}
					}
					else {
						sb.append("hardware");
					}
					sb.append('"').append(':').append('[');
					if (bindingKey >= 0) {
						int key = settings.hasEntry("pttKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
						// The key code is passed as the name, so appendButtonJson writes it as a
						// quoted string of digits: 24 becomes "24". handleInBackground follows the
						// background remote control setting.
						appendButtonJson(sb, bindingKey, key, settings.getBackgroundRemoteControl().getValue());
					}
					sb.append(']');

					// Writes the two keys not chosen above, so each of "hardware", "media" and
					// "headset" appears exactly once whatever the key type.
					sb.append(',').append('"');
					if (KeyPttButton.isMediaKeyCode(bindingKey)) {
						if (KeyPttButton.isHeadsetHookKey(bindingKey)) {
							sb.append("media").append('"').append(':').append("[]");
						}
						else {
							sb.append("headset").append('"').append(':').append("[]");
						}
						sb.append(',').append('"').append("hardware").append('"').append(':').append("[]");
					}
					else {
						sb.append("media").append('"').append(':').append("[]");
						sb.append(',').append('"').append("headset").append('"').append(':').append("[]");
					}

					// Device lists and the blacklist start empty; only the screen, vox and
					// key-bound lists can hold a button at first.
					sb.append(',').append('"').append("bluetoothspp").append('"').append(':').append("[]");
					sb.append(',').append('"').append("bluetoothle").append('"').append(':').append("[]");
					sb.append(',').append('"').append("codawheel").append('"').append(':').append("[]");
					sb.append(',').append('"').append("plantronics").append('"').append(':').append("[]");
					sb.append(',').append('"').append("dellking").append('"').append(':').append("[]");
					sb.append(',').append('"').append("rennoTia").append('"').append(':').append("[]");
					sb.append(',').append('"').append("blacklist").append('"').append(':').append("[]");

					sb.append('}');
				}
				sb.append(']');

				// Parsing the built text gives the value to store. If the text is not valid JSON,
				// or any step above throws, control moves to the fallback below and this branch
				// stores nothing.
				JSONArray config = new JSONArray(sb.toString());
				settings.setJsonArrayValue("pttButtons", config);

				lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Built initial button list");
			}
		} catch (Throwable t) {
			// Catches any Throwable, not just JSONException, so a failure while reading the key
			// settings also lands here.
			LogWriter lw = AppGlobals.getCoreSettings();
			lw.logDebug("(BUTTONS) Button migration failure #1");
			CrashReporter.recordException2(t);
			try {
				// The fallback writes only the screen and vox buttons and never reads the PTT key,
				// so a failure tied to that setting does not repeat; every other list starts
				// empty.
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				{
					sb.append('{');

					sb.append('"').append("screen").append('"').append(':').append('[');
					int key = this.settings.hasEntry("pttScreenKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
					appendButtonJson(sb, "screen", key, true);
					sb.append(']');

					sb.append(',').append('"').append("vox").append('"').append(':').append('[');
					appendButtonJson(sb, "vox", Contact.Mode.TOGGLE.toValue(), true);
					sb.append(']');

					sb.append(',').append('"').append("hardware").append('"').append(':').append("[]");
					sb.append(',').append('"').append("media").append('"').append(':').append("[]");
					sb.append(',').append('"').append("bluetoothspp").append('"').append(':').append("[]");
					sb.append(',').append('"').append("headset").append('"').append(':').append("[]");
					sb.append(',').append('"').append("bluetoothle").append('"').append(':').append("[]");
					sb.append(',').append('"').append("codawheel").append('"').append(':').append("[]");
					sb.append(',').append('"').append("plantronics").append('"').append(':').append("[]");
					sb.append(',').append('"').append("dellking").append('"').append(':').append("[]");
					sb.append(',').append('"').append("rennoTia").append('"').append(':').append("[]");
					sb.append(',').append('"').append("blacklist").append('"').append(':').append("[]");

					sb.append('}');
				}
				sb.append(']');

				JSONArray config = new JSONArray(sb.toString());
				this.settings.setJsonArrayValue("pttButtons", config);

				lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Built failure initial button list");
			}
			catch (Throwable t2) {
				// If the fallback fails as well, the error is only logged and nothing is written,
				// so reset below may find no list; in that case it clears both in-memory lists.
				lw = AppGlobals.getCoreSettings();
				lw.logDebug("(BUTTONS) Button migration failure #2");
				CrashReporter.recordException2(t2);
			}
		}

		// Runs whether or not a default was built, so the in-memory lists reflect storage once
		// construction ends.
		reset();
	}

	/**
	 * Writes one button object. The name goes between quotes without escaping; the callers here
	 * pass only fixed words or key codes. Each call draws a fresh id from the analytics id
	 * generator. handleInBackground is written as the string "true" or "false", which the org.json
	 * getBoolean used by the loaders accepts.
	 */
	private void appendButtonJson(StringBuilder sb, Object name, int mode, boolean shouldHandleInBackground) {
		sb.append('{').append('"').append("name").append('"').append(':').append('"').append(name).append('"');
		sb.append(',').append('"').append("mode").append('"').append(':').append(mode);
		sb.append(',').append('"').append("id").append('"').append(':').append('"').append(Analytics.getIdGenerator().generate()).append('"');
		sb.append(',').append('"').append("handleInBackground").append('"').append(':').append('"').append(shouldHandleInBackground).append('"');
		sb.append('}');
	}

	/**
	 * Creates a TOGGLE vox button with a fresh id and adds it without the blacklist check;
	 * isButtonAllowed also saves and notifies. The button is returned even when the add is
	 * refused. From reset it runs while the buttons lock is held, which works because Java
	 * monitors are reentrant.
	 */
	private VoxPttButton createVoxButton() {
		VoxPttButton v = new VoxPttButton(Analytics.getIdGenerator().generate(), "vox", Contact.Mode.TOGGLE, true, false);
		isButtonAllowed(v, false);
		return v;
	}

	/**
	 * Returns a button index by reference or -1.
	 */
	private int indexOfButton(Contact b, boolean checkEquals) {
		// Matches first by equals through indexOf. It then scans using either isSameAs or id
		// equality, with null ids read as empty strings, so in id mode two buttons with null ids
		// match each other. It takes no lock; isButtonAssigned and removeButton call it while
		// holding the buttons lock.
		int ix = buttons.indexOf(b);
		if (ix >= 0) {
			return ix;
		}
		for (int i = 0; i < buttons.size(); i++) {
			Contact b2 = (Contact) buttons.get(i);
			if (checkEquals) {
				if (b.isSameAs(b2)) {
					return i;
				}
			}
			else {
				String defaultId = b2.getId();
				if (defaultId == null) {
					defaultId = "";
				}
				String id = b.getId();
				if (id == null) {
					id = "";
				}
				if (defaultId.equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns a list of buttons of the selected type.
	 */
	private <T extends Contact> List<T> findByType(ButtonSourceType type) {
		// Returns a new list of the matches in list order, or null rather than an empty list when
		// nothing matches, so every caller checks for null. Because of the unchecked cast, T must
		// match the class stored for that type, or the caller fails with ClassCastException when
		// it uses the element.
		List<T> result = null;
		synchronized (buttons) {
			for (int i = 0; i < buttons.size(); i++) {
				Contact b = (Contact) buttons.get(i);
				if (b.getType() == type) {
					if (result == null) {
						result = new ArrayList<T>();
					}
					@SuppressWarnings("unchecked")
					T t = (T)b;
					result.add(t);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the currently configured screen button or null.
	 */
	private ScreenPttButton findScreenButton() {
		// Takes the first screen button in sorted order; saveButtons stores only this one, so any
		// further screen buttons are dropped on the next save.
		List<ScreenPttButton> list = findByType(ButtonSourceType.Screen);
		return ((list != null) && (list.size() > 0)) ? list.get(0) : null;
	}

	/**
	 * Returns the currently configured vox button or null.
	 */
	private VoxPttButton findVoxButton() {
		// As with the screen button, only this first vox button is written by saveButtons.
		List<VoxPttButton> list = findByType(ButtonSourceType.Vox);
		return ((list != null) && (list.size() > 0)) ? list.get(0) : null;
	}

	
	// PttButtonManager overrides


	@Override
	public HardwarePttButton getKeyAssignment(int keyCode) {
		// Compares raw key codes exactly among hardware buttons, unlike getMapping, which
		// normalizes both sides.
		List<HardwarePttButton> list = getBindings();
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			HardwarePttButton b = list.get(i);
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		return null;
	}

	@Override
	public List<MediaButton> getAssignments() {
		return findByType(ButtonSourceType.Media);
	}

	@Override
	public boolean isEnabled() {
		// Reports the adding flag; while it is true, addButton, registerDevice and connectDevice
		// return without acting.
		return this.adding;
	}

	@Override
	public ScreenPttButton getDefaultKey() {
		// With no screen button stored, a new one is made with a fresh id, its mode taken from
		// pttScreenKeyToggle as at first build. It is added without the blacklist check and saved.
		// The new object is returned even if isButtonAllowed refused it.
		ScreenPttButton b = findScreenButton();
		if (b != null) {
			return b;
		}
		AppGlobals.getCoreSettings().logWarning("(BUTTONS) Restoring screen button");
		b = new ScreenPttButton(Analytics.getIdGenerator().generate(), "screen", settings.hasEntry("pttScreenKeyToggle") ? Contact.Mode.TOGGLE : Contact.Mode.HOLD_TO_TALK, true);
		isButtonAllowed(b, false);
		return b;
	}

	@Override
	public void setEnabled(boolean newvalue) {
		this.adding = newvalue;
	}

	@Override
	public void addButton(Contact b) {
		if (this.adding) {
			return;
		}
		// Notifies the SPP or the BLE manager, depending on the ordinal of the button type
		switch (b.getType().ordinal()) {
		// The switch uses the ordinal, so the branch depends on the declaration order of
		// ButtonSourceType: inserting or reordering constants changes which type reaches each
		// case. Ordinal 8 sends the id through the client from getSppClient, which is not
		// null-checked; ordinal 13 passes it to selectDevice only when a ButtonManager is
		// available. Other ordinals do nothing.
		case 8:
			ButtonBridge spp = AppGlobals.getSppClient();
			spp.sendCommand(b.getId());
			break;
		case 13:
			ButtonManager bm = AppGlobals.getAnalyticsTracker();
			if (bm != null) {
				bm.selectDevice(b.getId());
			}
			break;
		}
	}

	@Override
	public void registerDevice(String deviceId) {
		// The client is fetched before the adding check and handed to SppRefreshTask, which runs
		// later on the UI runner, so the adding flag is checked only at submit time.
		ButtonBridge spp = AppGlobals.getSppClient();
		if (this.adding) {
			AppGlobals.getCoreSettings().logWarning("(BUTTONS) Not looking for a known SPP button to auto add (adding a button is in progress)");
			return;
		}
		AppGlobals.getCoreSettings().logWarning("(BUTTONS) Looking for a known SPP button to auto add");
		AppGlobals.getUiRunner().submit(new SppRefreshTask(this, spp, deviceId));
	}

	public void saveButtons() {
		// Writes a new object holding every kind key rather than patching the stored one, so any
		// other key in the stored object is lost. Each section joins the buttons' toJson text into
		// an array literal and parses it back.
		LogWriter lw = AppGlobals.getCoreSettings();
		lw.logWarning("(BUTTONS) Saving buttons");
		try {
			JSONArray array = new JSONArray();
			JSONObject o = new JSONObject();
			array.put(o);
			
			{
				// Screen button

				StringBuilder sb = new StringBuilder();
				sb.append('[');
				ScreenPttButton b = findScreenButton();
				if (b != null) {
					sb.append(b.toJson().toString());
				}
				sb.append(']');
	
				JSONArray list = new JSONArray(sb.toString());
				o.put("screen", list);
			}
			
			{
				// Hardware buttons
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				// Each list section follows this pattern: a comma before every element but the
				// first, and an empty array when the list is null.
				List<HardwarePttButton> list = getBindings();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray list2 = new JSONArray(sb.toString());
				o.put("hardware", list2);
			}
			
			{
				// Bluetooth SPP
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<BluetoothSppButton> list = getDevices();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray list2 = new JSONArray(sb.toString());
				o.put("bluetoothspp", list2);
			}

			{
				// Media session

				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<MediaButton> list = getAssignments();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');

				JSONArray list2 = new JSONArray(sb.toString());
				o.put("media", list2);
			}

			{
				// Headset media session

				StringBuilder sb = new StringBuilder();
				sb.append('[');
				// Only the button chosen by getController is written. When several headset buttons
				// exist, one is kept in Headset1, Headset2, Headset3 order and the others are lost
				// on this save.
				HeadsetButton b = getController();
				if (b != null) {
					sb.append(b.toJson().toString());
				}
				sb.append(']');

				JSONArray list = new JSONArray(sb.toString());
				o.put("headset", list);
			}

			{
				// Bluetooth LE
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<BluetoothLePttButton> list = getKnownDevices();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray array2 = new JSONArray(sb.toString());
				o.put("bluetoothle", array2);
			}
			
			{
				// Coda Wheel
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<CodaWheelPttButton> list = findByType(ButtonSourceType.CodaWheel);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray array2 = new JSONArray(sb.toString());
				o.put("codawheel", array2);
			}
			
			{
				// Plantronics 
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<PlantronicsPttButton> list = findByType(ButtonSourceType.Plantronics);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray array2 = new JSONArray(sb.toString());
				o.put("plantronics", array2);
			}
			
			{
				// Dellking
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<DellkingPttButton> list = findByType(ButtonSourceType.Dellking);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray array2 = new JSONArray(sb.toString());
				o.put("dellking", array2);
			}
			
			{
				// RennoTia
	
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				List<RennoTiaButton> list = getGroups();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).toJson().toString());
					}
				}
				sb.append(']');
	
				JSONArray array2 = new JSONArray(sb.toString());
				o.put("rennoTia", array2);
			}
			
			{
				// Blacklist
				
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				// The blacklist is copied under its lock and serialized outside it, so the toJson
				// calls run without holding that lock.
				List<Contact> list = null;
				synchronized (this.blacklist) {
					list = new ArrayList<Contact>(this.blacklist);
				}
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(list.get(i).toJson().toString());
				}
				sb.append(']');
	
				JSONArray list2 = new JSONArray(sb.toString());
				o.put("blacklist", list2);
			}
			
			{
				// Voice activation

				StringBuilder sb = new StringBuilder();
				sb.append('[');
				VoxPttButton b = findVoxButton();
				if (b != null) {
					sb.append(b.toJson().toString());
				}
				sb.append(']');

				JSONArray list = new JSONArray(sb.toString());
				o.put("vox", list);
			}

			// Storing happens only after every section succeeds; any throw above skips it and
			// leaves the previously stored list untouched.
			settings.setJsonArrayValue("pttButtons", array);
		}
		catch (Throwable t) {
			LogWriter lw2 = AppGlobals.getCoreSettings();
			lw2.logDebug("(BUTTONS) Button save failure");
			CrashReporter.recordException2(t);
		}
	}

	@Override
	public boolean isButtonSupported(Contact b) {
		// Returns true when b is on the blacklist, matched by equals or isSameAs; isButtonAllowed
		// uses it as its blacklist test.
		synchronized (this.blacklist) {
			if (this.blacklist.contains(b)) {
				return true;
			}
			for (int i = 0; i < this.blacklist.size(); i++) {
				if (b.isSameAs(this.blacklist.get(i))) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean isButtonAssigned(Contact b) {
		// Removes b from the list and blacklists it. It returns false without changes for null,
		// for a button that is not available now, or when no stored button has b's id.
		if ((b == null) || !b.isAvailableNow()) {
			return false;
		}

		// Tries to remove this button
		LogWriter lw = AppGlobals.getCoreSettings();
		lw.logWarning("(BUTTONS) Attempting to remove a button " + b.getDisplayName());
		synchronized (this.buttons) {
			// Matches by id only, so a different object with the same id removes the stored one,
			// while b itself, not the removed object, goes on the blacklist.
			int ix = indexOfButton(b, false);
			if (ix < 0) {
				return false;
			}
			lw.logWarning("(BUTTONS) Removed button " + b.getDisplayName());
			this.buttons.remove(ix);
		}

		// Entries are appended without a duplicate check; isButtonAllowed's loop removes every
		// matching entry when the button is added again.
		synchronized (this.blacklist) {
			lw.logWarning("(BUTTONS) Blacklisted button " + b.getDisplayName());
			this.blacklist.add(b);
		}

		// Save and notify run after both locks are released; applyChange receives null here, as it
		// does for updates in isButtonAllowed.
		saveButtons();
		((ClientButtonHandler) this).applyChange(null);
		// A removed button that holds a connection is disconnected only after storage and
		// listeners reflect the removal.
		if (b instanceof ConnectionProvider) {
			((ConnectionProvider)b).disconnect();
		}

		// Clears the client service when no other RennoTia button is left
		if (b.getType() == ButtonSourceType.RennoTia) {
			ClientService cs = Analytics.getClientService();
			if (cs != null) {
				List<RennoTiaButton> list = getGroups();
				// getGroups runs after the removal, so this clears the client service when no
				// RennoTia button remains, or when the only one left is b itself.
				if ((list == null) || list.isEmpty() || ((list.size() == 1) && (list.get(0)) == b)) {
					cs.clear();
				}
			}
		}
		return true;
	}

	@Override
	public List<BluetoothSppButton> getDevices() {
		return findByType(ButtonSourceType.BluetoothSpp);
	}

	@Override
	public boolean isSupported() {
		// True as soon as any BLE button reports not connected. getConnection must return a
		// BleConnectionMonitor or the cast throws.
		synchronized (this.buttons) {
			for (int i = 0; i < this.buttons.size(); i++) {
				Contact b = (Contact) this.buttons.get(i);
				if ((b instanceof BluetoothLePttButton) && !((BleConnectionMonitor) ((BluetoothLePttButton) b).getConnection()).isConnected()) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public List<HardwarePttButton> getBindings() {
		return findByType(ButtonSourceType.Hardware);
	}

	@Override
	public void loadConfig(JSONObject json, int existingKey) {
		// Key assignment

		int configKey = json.optInt("pttKey", -1);
		// If there is an old existing key code, make sure it has been removed
		if (existingKey != configKey) {
			// Runs only when the server key differs from existingKey. Example: existingKey 5 and
			// pttKey 6 add a button named "6", then remove and blacklist the button the matching
			// lookup finds for 5. With pttKey absent it reads as -1, so only the removal runs.
			if (configKey >= 0) {
				LogWriter lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Adding new server config button");
				// The new button's kind follows the key class as in the constructor, and its mode
				// comes from ButtonFactory.modeForType. The blacklist is not checked, so a
				// blacklisted key button is re-added and unblacklisted.
				if (KeyPttButton.isMediaKeyCode(configKey)) {
					if (KeyPttButton.isHeadsetHookKey(configKey)) {
						isButtonAllowed(new HeadsetButton(Analytics.getIdGenerator().generate(), Integer.toString(configKey), ButtonFactory.modeForType(ButtonSourceType.Headset1), ButtonSourceType.Headset1, true), false);
					}
					else {
						isButtonAllowed(new MediaButton(Analytics.getIdGenerator().generate(), Integer.toString(configKey), ButtonFactory.modeForType(ButtonSourceType.Media), true), false);
					}
				}
				else {
					isButtonAllowed(new HardwarePttButton(Analytics.getIdGenerator().generate(), Integer.toString(configKey), ButtonFactory.modeForType(ButtonSourceType.Hardware), true), false);
				}
			}
			if (existingKey >= 0) {
				KeyPttButton b;
				// The old button is found by the lookup for its kind: getController returns the
				// first headset button whatever its key, getMapping compares normalized codes and
				// getKeyAssignment compares exact codes.
				if (KeyPttButton.isMediaKeyCode(existingKey)) {
					if (KeyPttButton.isHeadsetHookKey(existingKey)) {
						b = this.getController();
					}
					else {
						b = this.getMapping(existingKey);
					}
				}
				else {
					b = this.getKeyAssignment(existingKey);
				}
				// Removal goes through isButtonAssigned, so the old button also lands on the
				// blacklist.
				if (b != null) {
					LogWriter lw = AppGlobals.getCoreSettings();
					lw.logWarning("(BUTTONS) Removing old server config button");
					isButtonAssigned(b);
				}
			}
		}

		// Headset media session
		
		ButtonSourceType headsetType = null;
		// headsetMode 0, 1 and 2 pick Headset1, Headset2 and Headset3; any other value, including
		// the -1 default, picks none.
		switch (json.optInt("headsetMode", -1)) {
			case 0:
				headsetType = ButtonSourceType.Headset1;
				break;
			case 1:
				headsetType = ButtonSourceType.Headset2;
				break;
			case 2:
				headsetType = ButtonSourceType.Headset3;
				break;
		}
		// simulateToggleMode lifts none or Headset1 to Headset2 and leaves Headset3 alone.
		// headsetMode 0 with the flag gives Headset2, headsetMode 2 stays Headset3, and no
		// headsetMode gives Headset2.
		if (json.optBoolean("simulateToggleMode")) {
			if ((headsetType == null) || (headsetType == ButtonSourceType.Headset1)) {
				headsetType = ButtonSourceType.Headset2;
			}
		}
		if (headsetType != null) {
			// The name is the headset-hook key code as digits. If isButtonAllowed finds an entry
			// of the same class by equals or isSameAs, it replaces that entry with b rather than
			// adding a second one.
			HeadsetButton b = new HeadsetButton(Analytics.getIdGenerator().generate(), Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK), ButtonFactory.modeForType(headsetType), headsetType, true);
			isButtonAllowed(b, false);
			// Re-applies the mode after isButtonAllowed, whose update path calls copyTo between
			// the old entry and b. The save inside isButtonAllowed has already run, so this mode
			// reaches storage only at the next saveButtons.
			b.setMode(ButtonFactory.modeForType(headsetType));
		}
	}

	@Override
	public List<BluetoothLePttButton> getKnownDevices() {
		return findByType(ButtonSourceType.BluetoothLe);
	}

	@Override
	public void removeButton(Contact b) {
		// Replaces the stored button that has b's id with b and saves. A null b or an unknown id
		// returns without saving or notifying.
		if (b == null) {
			return;
		}
		
		synchronized (this.buttons) {
			int ix = indexOfButton(b, false);
			if (ix < 0) {
				return;
			}
			
			LogWriter lw = AppGlobals.getCoreSettings();
			lw.logWarning("(BUTTONS) Saved a button " + b.getDisplayName());
			this.buttons.set(ix, b);
		}

		saveButtons();
		((ClientButtonHandler) this).applyChange(null);
	}

	@Override
	public BluetoothLePttButton getDevice(String deviceId) {
		// Matches ids exactly, with a null stored id read as empty. A null deviceId never matches,
		// because equals(null) is false.
		List<BluetoothLePttButton> list = getKnownDevices();
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			BluetoothLePttButton b = list.get(i);
			String id = b.getId();
			if (id == null) {
				id = "";
			}
			if (id.equals(deviceId)) {
				return b;
			}
		}
		return null;
	}

	@Override
	public boolean isButtonAllowed(Contact b, boolean checkBlacklist) {
		// Refuses a button before taking any lock when it is null or its id or name is empty per
		// ImageUtils.isEmpty. The blacklist is checked only when checkBlacklist is true. Each
		// refusal returns false without saving.
		if (b == null) {
			AppGlobals.getCoreSettings().logDebug("(BUTTONS) Add failed (null button)");
			return false;
		}
		String id = b.getId();
		if (ImageUtils.isEmpty(id)) {
			AppGlobals.getCoreSettings().logDebug("(BUTTONS) Add failed (tried to add button with null id)");
			return false;
		}
		String name = b.getName();
		if (ImageUtils.isEmpty(name)) {
			AppGlobals.getCoreSettings().logDebug("(BUTTONS) Add failed (tried to add button with null name)");
			return false;
		}
		if (checkBlacklist) {
			if (isButtonSupported(b)) {
				AppGlobals.getCoreSettings().logDebug("(BUTTONS) Add failed (tried to add blacklisted button)");
				return false;
			}
		}
		
		// Tries to add a new button
		boolean added = false;
		int ix = -1;
		ButtonHolder buttonHolder = null;
		synchronized (this.buttons) {
			// Finds an existing entry by equals first, then by isSameAs; id equality alone does
			// not count here, unlike indexOfButton in id mode.
			ix = this.buttons.indexOf(b);
			if (ix < 0) {
				for (int i = 0; i < this.buttons.size(); i++) {
					if (b.isSameAs((Contact) this.buttons.get(i))) {
						ix = i;
						break;
					}
				}
			}
			if (ix >= 0) {
				Contact b2 = (Contact) this.buttons.get(ix);
				// An existing match of a different class refuses the change. getClass equality
				// means even a subclass counts as different, and this return skips the save and
				// notification.
				if (!b2.getClass().equals(b.getClass())) {
					AppGlobals.getCoreSettings().logDebug("(BUTTONS) Add failed (found match of different class)");
					return false;
				}
				// On a match, b takes over the stored slot after copyTo runs between the stored
				// entry and b. The method still returns false because nothing was added.
				b2.copyTo(b);
				LogWriter lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Updated button " + b.getDisplayName());
				this.buttons.set(ix, b);
			}
			else {
				LogWriter lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Added button " + b.getDisplayName());
				this.buttons.add(b);
				// A new button is sorted into place at once. Only this path builds the
				// ButtonHolder that applyChange receives; updates pass null.
				this.buttons.sort(Contact.comparator());
				buttonHolder = new ButtonHolder(b);
				added = true;
			}
		}

		// Only newly added buttons leave the blacklist. The loop repeats until no entry matches by
		// equals or isSameAs, since the blacklist may hold several matching entries.
		if (ix < 0) {
			// Removes this button from the blacklist
			LogWriter lw = AppGlobals.getCoreSettings();
			lw.logWarning("(BUTTONS) Attempting to unblacklist button " + b.getDisplayName());
			synchronized (this.blacklist) {
				while (true) {
					int listIx = this.blacklist.indexOf(b);
					if (listIx < 0) {
						for (int i = 0; i < this.blacklist.size(); i++) {
							if (b.isSameAs(this.blacklist.get(i))) {
								listIx = i;
								break;
							}
						}
					}
					if (listIx < 0) {
						break;
					}
					LogWriter lw2 = AppGlobals.getCoreSettings();
					lw2.logWarning("(BUTTONS) Unblacklisted button " + b.getDisplayName());
					this.blacklist.remove(listIx);
				}
			}
		}
		
		// Saves and notifies on every path that reaches here, update or add, outside both locks.
		saveButtons();
		((ClientButtonHandler) this).applyChange(buttonHolder);
		return added;
	}

	@Override
	public List<Contact> getButtons() {
		// Copies references under the lock into a new list, so callers can iterate without the
		// lock; the button objects themselves are shared.
		ArrayList<Contact> clones = new ArrayList<Contact>();
		synchronized (this.buttons) {
			Iterator iterator = this.buttons.iterator();
			while (iterator.hasNext()) {
				clones.add((Contact) iterator.next());
			}
		}
		return clones;
	}

	@Override
	public HeadsetButton getController() {
		// Checks Headset1, then Headset2, then Headset3, and returns the first button of the first
		// non-empty kind.
		List<HeadsetButton> list = findByType(ButtonSourceType.Headset1);
		if ((list != null) && !list.isEmpty()) {
			return list.get(0);
		}
		list = findByType(ButtonSourceType.Headset2);
		if ((list != null) && !list.isEmpty()) {
			return list.get(0);
		}
		list = findByType(ButtonSourceType.Headset3);
		if ((list != null) && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public BluetoothSppButton getDeviceConfig(String deviceId) {
		// Same id matching as getDevice, over the SPP buttons.
		List<BluetoothSppButton> list = getDevices();
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			BluetoothSppButton b = list.get(i);
			String id = b.getId();
			if (id == null) {
				id = "";
			}
			if (id.equals(deviceId)) {
				return b;
			}
		}
		return null;
	}

	@Override
	public boolean isListening() {
		// True if any media button or the headset button is handled in background
		boolean result = false;
		List<MediaButton> bindings = getAssignments();
		if (bindings != null) {
			// The loop stops at the first media button that handles in background; the headset
			// button is checked only when none does.
			for (int i = 0; (i < bindings.size()) && !result; i++) {
				result = bindings.get(i).shouldHandleInBackground();
			}
		}
		if (!result) {
			HeadsetButton b = getController();
			result = ((b != null) && b.shouldHandleInBackground());
		}
		return result;
	}

	@Override
	public List<PlantronicsPttButton> getMappings() {
		return findByType(ButtonSourceType.Plantronics);
	}

	@Override
	public void reset() {
		boolean wasModified = false;
		// Rebuilds both in-memory lists from the stored layout; a key absent from the object
		// simply loads nothing.
		JSONArray array = settings.getJsonArrayValue("pttButtons");
		
		LogWriter lw = AppGlobals.getCoreSettings();
		lw.logWarning("(BUTTONS) Attempting to update buttons");
		
		// optJSONObject(0) gives null for an empty array or a non-object first element. In that
		// case both lists are cleared and no vox button is created, unlike the path below.
		JSONObject o = array != null ? array.optJSONObject(0) : null;
		if (o == null) {
			synchronized (this.blacklist) {
				this.blacklist.clear();
			}
			synchronized (this.buttons) {
				this.buttons.reset();
			}
			return;
		}
		
		synchronized (this.buttons) {
			// All loading below happens inside this single buttons lock, so callers that lock the
			// list never see it half loaded.
			this.buttons.reset();
			
			// Screen button
			{
				JSONArray list = o.optJSONArray("screen");
				// Only the first screen entry is read; further ones in storage are ignored.
				JSONObject button = (list == null) || (list.length() <= 0) ? null : list.optJSONObject(0);
				if (button != null) {
					ScreenPttButton b = ScreenPttButton.fromJson(button);
					if (b != null) {
						this.buttons.add(b);
					}
					else {
						LogWriter lw2 = AppGlobals.getCoreSettings();
						lw2.logDebug("(BUTTONS) Can't load the screen button " + button);
						CrashReporter.log2("can't load the screen button " + button);
					}
				}
			}
			
			// Hardware buttons
			{
				JSONArray list = o.optJSONArray("hardware");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						// fromJson returning null marks an entry that cannot be loaded; it is
						// logged and skipped, so one bad entry does not stop the rest.
						HardwarePttButton b = HardwarePttButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a hardware button " + button);
							CrashReporter.log2("can't load a hardware button " + button);
						}
					}
				}
			}

			// Bluetooth SPP
			{
				JSONArray list = o.optJSONArray("bluetoothspp");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						BluetoothSppButton b = BluetoothSppButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load an spp button " + button);
							CrashReporter.log2("can't load an spp button " + button);
						}
					}
				}
			}

			// Media session
			{
				JSONArray list = o.optJSONArray("media");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						MediaButton b = null;
						JSONObject button = list.optJSONObject(i);
						if (button != null) {
							try {
								// Media entries are built directly and need id, name, mode and
								// handleInBackground. A missing or mistyped field throws
								// JSONException, and the entry is skipped like a null one.
								b = new MediaButton(button.getString("id"),
									button.getString("name"),
									Contact.Mode.fromValue(button.getInt("mode")),
									button.getBoolean("handleInBackground"));
								MediaButton.loadFromJson(b, button);
							}
							catch (JSONException exception) { b = null; }
						}
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a media button " + button);
							CrashReporter.log2("can't load a media button " + button);
						}
					}
				}
			}

			// Headset controller
			{
				JSONArray list = o.optJSONArray("headset");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						HeadsetButton b = HeadsetButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a headset button " + button);
							CrashReporter.log2("can't load a headset button " + button);
						}
					}
				}
			}

			// Bluetooth LE
			{
				JSONArray list = o.optJSONArray("bluetoothle");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						BluetoothLePttButton b = BluetoothLePttButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a ble button " + button);
							CrashReporter.log2("can't load a ble button " + button);
						}
					}
				}
			}
			
			// Coda Wheel
			{
				JSONArray list = o.optJSONArray("codawheel");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						CodaWheelPttButton b = CodaWheelPttButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a codawheel button " + button);
							CrashReporter.log2("can't load a codawheel button " + button);
						}
					}
				}
			}
			
			// Plantronics
			{
				JSONArray list = o.optJSONArray("plantronics");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						PlantronicsPttButton b = PlantronicsPttButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a plantronics button " + button);
							CrashReporter.log2("can't load a plantronics button " + button);
						}
					}
				}
			}
			
			// Dellking
			{
				JSONArray list = o.optJSONArray("dellking");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject button = list.optJSONObject(i);
						DellkingPttButton b = DellkingPttButton.fromJson(button);
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a dellking button " + button);
							CrashReporter.log2("can't load a dellking button " + button);
						}
					}
				}
			}
			
			// RennoTia
			{
				JSONArray list = o.optJSONArray("rennoTia");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						RennoTiaButton b = null;
						JSONObject button = list.optJSONObject(i);
						if (button != null) {
							try {
								// Same pattern as the media entries, but no mode field is read.
								b = new RennoTiaButton(button.getString("id"),
									button.getString("name"),
									button.getBoolean("handleInBackground"));
								RennoTiaButton.loadFromJson(b, button);
							}
							catch (JSONException exception) { b = null; }
						}
						if (b != null) {
							this.buttons.add(b);
						}
						else {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Can't load a blueparrot button " + button);
							CrashReporter.log2("can't load a blueparrot button " + button);
						}
					}
				}
			}
			
			// Voice activation

			{
				JSONArray list = o.optJSONArray("vox");
				// An absent or empty vox list, or an entry that cannot be loaded, ends with
				// createVoxButton. That gives the vox button a fresh id and saves at once.
				if ((list != null) && (list.length() > 0)) {
					JSONObject button = list.optJSONObject(0);
					VoxPttButton b = VoxPttButton.fromJson(button);
					if (b != null) {
						this.buttons.add(b);
					}
					else {
						LogWriter lw2 = AppGlobals.getCoreSettings();
						lw2.logDebug("(BUTTONS) Can't load a vox button " + button);
						CrashReporter.log2("can't load a vox button " + button);
						createVoxButton();
					}
				}
				else {
					createVoxButton();
				}
			}

			// One sort at the end orders everything loaded, whatever order the kinds were read in.
			this.buttons.sort(Contact.comparator());
		}
		
		synchronized (this.blacklist) {
			// The blacklist is rebuilt after the buttons, so each entry can be checked against the
			// freshly loaded list.
			this.blacklist.clear();
			
			JSONArray list = o.optJSONArray("blacklist");
			if (list != null) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject button = list.optJSONObject(i);
					BlacklistPttButton b = null;
					
					if (button != null) {
						try {
							// A blacklist entry may lack a mode, which then reads as
							// Contact.Mode.NONE; id, name and handleInBackground are still
							// required.
							b = new BlacklistPttButton(
								button.getString("id"),
								button.getString("name"),
								button.has("mode") ? Contact.Mode.fromValue(button.getInt("mode")) : Contact.Mode.NONE,
								button.getBoolean("handleInBackground"));
						}
						catch (JSONException ex) {
							b = null;
						}
					}

					if (b != null) {
						// An entry matching a loaded button by equals or isSameAs is dropped
						// instead of kept, and the shortened blacklist is written back below. This
						// call runs under the blacklist lock only.
						if (indexOfButton(b, true) < 0) {
							this.blacklist.add(b);
						}
						else  {
							LogWriter lw2 = AppGlobals.getCoreSettings();
							lw2.logDebug("(BUTTONS) Unblacklisting an incorrectly blacklisted " + b.getDisplayName());
							wasModified = true;
						}
					}
					else {
						CrashReporter.log2("can't load a blacklisted button " + button);
					}
				}
			}
		}

		// Saves only when entries were dropped; apart from createVoxButton above, loading alone
		// never writes.
		if (wasModified) {
			saveButtons();
		}
		
		lw = AppGlobals.getCoreSettings();
		lw.logWarning("(BUTTONS) Updated buttons");
	}

	@Override
	public Contact getButtonById(String id) {
		// Empty ids return null at once. Otherwise it returns the first button whose id equals id
		// exactly, with null stored ids read as empty.
		if (ImageUtils.isEmpty(id)) {
			return null;
		}
		synchronized (this.buttons) {
			for (int i = 0; i < this.buttons.size(); i++) {
				Contact b = (Contact) this.buttons.get(i);
				String s = b.getId();
				if (s == null) {
					s = "";
				}
				if (s.equals(id)) {
					return b;
				}
			}
			return null;
		}
	}

	@Override
	public boolean isScanning() {
		// True when any stored button reports isDefaultSort.
		synchronized (this.buttons) {
			for (int i = 0; i < this.buttons.size(); i++) {
				if (((Contact) this.buttons.get(i)).isDefaultSort()) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void startScan() {
		// Builds the initial button list when none is stored yet
		try {
			// Returns at once when any list is stored, so this only ever writes defaults, using
			// the same layout and fallback as the constructor.
			if (this.settings.getJsonArrayValue("pttButtons") != null) {
				return;
			}

			LogWriter lw = AppGlobals.getCoreSettings();
			lw.logWarning("(BUTTONS) Attempting to build initial button list");

			StringBuilder sb = new StringBuilder();
			sb.append('[');
			{
				sb.append('{');

				sb.append('"').append("screen").append('"').append(':').append('[');
				int key = this.settings.hasEntry("pttScreenKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
				appendButtonJson(sb, "screen", key, true);
				sb.append(']');

				sb.append(',').append('"').append("vox").append('"').append(':').append('[');
				appendButtonJson(sb, "vox", Contact.Mode.TOGGLE.toValue(), true);
				sb.append(']');

				int bindingKey = this.settings.getPTTKey().getValue();

				sb.append(',').append('"');
				if (KeyPttButton.isMediaKeyCode(bindingKey)) {
					if (KeyPttButton.isHeadsetHookKey(bindingKey)) {
						sb.append("headset");
					}
					else {
						sb.append("media");
					}
				}
				else {
					sb.append("hardware");
				}
				sb.append('"').append(':').append('[');
				if (bindingKey >= 0) {
					int key2 = this.settings.hasEntry("pttKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
					appendButtonJson(sb, bindingKey, key2, this.settings.getBackgroundRemoteControl().getValue());
				}
				sb.append(']');

				sb.append(',').append('"');
				if (KeyPttButton.isMediaKeyCode(bindingKey)) {
					if (KeyPttButton.isHeadsetHookKey(bindingKey)) {
						sb.append("media").append('"').append(':').append("[]");
					}
					else {
						sb.append("headset").append('"').append(':').append("[]");
					}
					sb.append(',').append('"').append("hardware").append('"').append(':').append("[]");
				}
				else {
					sb.append("media").append('"').append(':').append("[]");
					sb.append(',').append('"').append("headset").append('"').append(':').append("[]");
				}

				sb.append(',').append('"').append("bluetoothspp").append('"').append(':').append("[]");
				sb.append(',').append('"').append("bluetoothle").append('"').append(':').append("[]");
				sb.append(',').append('"').append("codawheel").append('"').append(':').append("[]");
				sb.append(',').append('"').append("plantronics").append('"').append(':').append("[]");
				sb.append(',').append('"').append("dellking").append('"').append(':').append("[]");
				sb.append(',').append('"').append("rennoTia").append('"').append(':').append("[]");
				sb.append(',').append('"').append("blacklist").append('"').append(':').append("[]");

				sb.append('}');
			}
			sb.append(']');

			JSONArray config = new JSONArray(sb.toString());
			// Unlike the constructor, no reset follows, so the in-memory lists keep their old
			// content until reset runs.
			this.settings.setJsonArrayValue("pttButtons", config);

			lw = AppGlobals.getCoreSettings();
			lw.logWarning("(BUTTONS) Built initial button list");
		} catch (Throwable t) {
			LogWriter lw = AppGlobals.getCoreSettings();
			lw.logDebug("(BUTTONS) Button migration failure #1");
			CrashReporter.recordException2(t);
			try {
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				{
					sb.append('{');

					sb.append('"').append("screen").append('"').append(':').append('[');
					int key = this.settings.hasEntry("pttScreenKeyToggle") ? Contact.Mode.TOGGLE.toValue() : Contact.Mode.HOLD_TO_TALK.toValue();
					appendButtonJson(sb, "screen", key, true);
					sb.append(']');

					sb.append(',').append('"').append("vox").append('"').append(':').append('[');
					appendButtonJson(sb, "vox", Contact.Mode.TOGGLE.toValue(), true);
					sb.append(']');

					sb.append(',').append('"').append("hardware").append('"').append(':').append("[]");
					sb.append(',').append('"').append("media").append('"').append(':').append("[]");
					sb.append(',').append('"').append("bluetoothspp").append('"').append(':').append("[]");
					sb.append(',').append('"').append("headset").append('"').append(':').append("[]");
					sb.append(',').append('"').append("bluetoothle").append('"').append(':').append("[]");
					sb.append(',').append('"').append("codawheel").append('"').append(':').append("[]");
					sb.append(',').append('"').append("plantronics").append('"').append(':').append("[]");
					sb.append(',').append('"').append("dellking").append('"').append(':').append("[]");
					sb.append(',').append('"').append("rennoTia").append('"').append(':').append("[]");
					sb.append(',').append('"').append("blacklist").append('"').append(':').append("[]");

					sb.append('}');
				}
				sb.append(']');

				JSONArray config = new JSONArray(sb.toString());
				this.settings.setJsonArrayValue("pttButtons", config);

				lw = AppGlobals.getCoreSettings();
				lw.logWarning("(BUTTONS) Built failure initial button list");
			}
			catch (Throwable t2) {
				lw = AppGlobals.getCoreSettings();
				lw.logDebug("(BUTTONS) Button migration failure #2");
				CrashReporter.recordException2(t2);
			}
		}
	}
	
	@Override
	public void bindAccount(BaseAccount account, ContactList contactList) {
		// Invalid accounts change nothing. Otherwise removeUnsupportedContacts runs on each button
		// with the account id and contactList under the buttons lock; nothing is saved here.
		if (!account.isValid()) {
			return;
		}
		synchronized (this.buttons) {
			for (int i = 0; i < this.buttons.size(); i++) {
				Contact c = (Contact) this.buttons.get(i);
				c.removeUnsupportedContacts(account.getId(), contactList);
			}
		}
	}

	@Override
	public MediaButton getMapping(int key) {
		List<MediaButton> list = getAssignments();
		if (list == null) {
			return null;
		}
		// Both the requested code and each button's code are normalized, so raw codes that
		// normalize alike find the same button.
		int normalizedKey = KeyPttButton.normalizeKeyCode(key);
		for (int i = 0; i < list.size(); i++) {
			MediaButton b = list.get(i);
			if (KeyPttButton.normalizeKeyCode(b.getKeyCode()) == normalizedKey) {
				return b;
			}
		}
		return null;
	}
	
	@Override
	public void connectDevice(String deviceId) {
		// With no ButtonManager it returns without logging. The adding flag is checked next, and
		// BleRefreshTask runs later on the UI runner.
		ButtonManager bm = AppGlobals.getAnalyticsTracker();
		if (bm == null) {
			return;
		}
		if (this.adding) {
			AppGlobals.getCoreSettings().logWarning("(BUTTONS) Not looking for a known BLE button to auto add (adding a button is in progress)");
			return;
		}
		AppGlobals.getCoreSettings().logWarning("(BUTTONS) Looking for a known BLE button to auto add");
		AppGlobals.getUiRunner().submit(new BleRefreshTask(this, bm, deviceId));
	}

	@Override
	public List<RennoTiaButton> getGroups() {
		return findByType(ButtonSourceType.RennoTia);
	}

	@Override
	public VoxPttButton getState() {
		// Returns the first vox button, or a new one that createVoxButton adds and saves.
		VoxPttButton b = findVoxButton();
		return (b != null) ? b : createVoxButton();
	}

	@Override
	public boolean canBeAssigned(Contact button) {
		// Adds or updates without the blacklist check; returns true only for a newly added button,
		// and false for an update or a refusal.
		return this.isButtonAllowed(button, false);
	}

}
