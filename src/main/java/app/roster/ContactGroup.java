/*
 * Models a group contact that keeps its members in an internally locked list handled with the
 * contact id comparator, and reports its member count and online count from that list. Profiles,
 * voice, talking, security, flags and a settable subscriber count are all switched off by the
 * overrides.
 */
package app.roster;

import app.cache.ContactBase;
import app.session.ObjectArrayList;
import app.text.TextBuilders;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.ButtonList;

public class ContactGroup extends ChannelWithSettings {

    /**
     * Passes null, false and 3 to the parent along with the name and editedProfile, then sets
     * permissions to 1.
     */
    public ContactGroup(String name, boolean editedProfile) {
        super(name, null, false, editedProfile, 3);
        permissions = 1;
    }

	/**
	 * Channel users.
	 */
	private final ObjectArrayList items = new ButtonList();

	@Override
	public ContactBase createProfile() {
		return null;
	}
	
	@Override
	public Contact clone() {
		// The connected state is passed as the editedProfile argument; member references are then
		// copied into the new group's list, so both groups share the same Contact objects.
		ContactGroup result = new ContactGroup(name, connected);
		copyBaseTo(result);
		copyStateTo(result);
		// Locks the source list before the copy's list.
		synchronized (items) {
			synchronized (result.items) {
				for (int i = 0; i < items.size(); i++) {
					result.items.add(items.get(i));
				}
			}
		}
		
		return result;
	}

	@Override
	public void setSubscribers(int value) {
	}

	/**
	 * Adding and containsItem both use the id comparator, so the two agree on what counts as the
	 * same member.
	 */
	public void addItem(Contact item) {
		synchronized (items) {
			AudioUtils.insertIfAbsent(ContactList.getIdComparator(), items, item);
		}
	}

	public boolean containsItem(Contact item) {
		synchronized (items) {
		    return (item != null) && (AudioUtils.findSortedWith(ContactList.getIdComparator(), items, item) != null);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the live list, which the other methods guard by locking on it.
	 */
	public ObjectArrayList getItems() {
		return items;
	}

	public void clearItems() {
		synchronized (items) {
			items.reset();
		}
	}

	@Override
	public String getTypeName() {
		return "Group";
	}
	
	@Override
	public void setDescription(String value) {
		description = value;
	}

	@Override
	public int getOnlineCount() {
		int result = 0;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				int status = ((Contact) items.get(i)).getStatus();
				// Counts members whose status is neither 0 nor 1, then adds one: statuses 0, 2 and
				// 3 give 3, and an empty group gives 1.
				if (!((status == 0) || (status == 1))) {
					result++;
				}
			}
			result++;
		}
		return result;
	}

	@Override
	public int getSubscribers() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	public void setFlags(int flags) {
		// No flags
	}
	
	@Override
	public String toString() {
		return TextBuilders.newBuilderWith("group ").append(name).toString();
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public boolean isVoiceSupported() {
		return false;
	}
	
	@Override
	public boolean canTalk() {
		return false;
	}
	
	@Override
	public void reset() {
		super.reset();
		synchronized (items) {
			items.reset();
		}
	}
}
