/*
 * Adds a copy that sets fields directly, sharing the same network profile object, and copyFrom,
 * which loads all six contact fields from any ChannelUser through its getters.
 */
package app.roster;

public class ClientContact extends AccountContact {
	@Override
	public ClientContact copy() {
		ClientContact result = new ClientContact();
		result.setName(this.getName());
		result.fullName = this.fullName;
		result.flags = this.flags;
		result.userCount = this.userCount;
		result.networkInfo = this.networkInfo;
		result.className = this.className;
		return result;
	}

	public void copyFrom(ChannelUser user) {
		setName(user.getName());
		fullName = user.getSubtitle();
		flags = user.getRoles();
		userCount = user.getStatus();
		networkInfo = user.getLocation();
		className = user.getDescription();
	}
}
