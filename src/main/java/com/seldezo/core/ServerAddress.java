package com.seldezo.core;

import app.device.IntCompare;
import app.device.ObjectComparator;
import app.device.StringHelpers;

import java.util.List;
import java.util.Locale;

/**
 * Server address. Contains host name, port and priority flag.
 */
public class ServerAddress {
	// Host name or IP address.
	private String host = "";

	public String getHost() {
		return host;
	}

	// Port. It is always in valid ranges, or <code>0</code> if port is not specified.
	private int port = 0;

	public int getPort() {
		return port;
	}

	/**
	 * Sets port value.
	 * @param port Port.
	 */
	public void setPort(int port) {
		// Out-of-range values, including 0, negatives and 65536 or more, are stored as 0, which
		// means no port.
		this.port = port > 0 && port < 65536 ? port : 0;
	}

	// Priority value.
	private int priority = 0;

	public int getPriority() {
		return this.priority;
	}

	/**
	 * Sets priority value.
	 * @param priority Priority.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	// Tells if this server is primary.
	private boolean primary;

	public boolean isPrimary() {
		return primary;
	}

	// Optional tag.
	private String tag;

	public String getTag() {
		return tag;
	}

	/**
	 * Creates a copy of existing server address.
	 * @param copy Address to copy from.
	 */
	public ServerAddress(ServerAddress copy)
	{
		// A null source leaves the defaults: empty host, port 0, priority 0, not primary and no
		// tag.
		if (copy != null)
		{
			this.host = copy.host;
			this.port = copy.port;
			this.priority = copy.priority;
			this.primary = copy.primary;
			this.tag = copy.tag;
		}
	}

	/**
	 * Create server address by parsing string.
	 * @param string String.
	 */
	public ServerAddress(String string)
	{
		parse(string, false);
	}

	/**
	 * Create server address by parsing string.
	 * @param string String.
	 */
	public ServerAddress(String string, boolean isPrimary, String tag)
	{
		parse(string, false);
		// parse resets primary and tag, so both must be assigned after it.
		this.primary = isPrimary;
		this.tag = tag;
	}

	/**
	 * Creates server address.
	 * @param original Address to copy from.
	 * @param isPrimary Specifies if this address is primary.
	 * @param tag Tag.
	 */
	public ServerAddress(ServerAddress original, boolean isPrimary, String tag)
	{
		this(original);
		this.primary = isPrimary;
		this.tag = tag;
	}

	/**
	 * Create server address by parsing string.
	 * @param string String.
	 * @param ignorePort If true, port is ignored.
	 */
	public ServerAddress(String string, boolean ignorePort)
	{
		parse(string, ignorePort);
	}

	/**
	 * Create server address by parsing string.
	 * @param string String.
	 * @param defPort Default port.
	 */
	public ServerAddress(String string, int defPort)
	{
		parse(string, false);
		// Replaces any port parsed from the string, so "h:80" with defPort 443 ends with 443; an
		// out-of-range defPort leaves 0.
		setPort(defPort);
	}

	private boolean parse(String string, boolean ignorePort)
	{
		this.host = "";
		this.port = 0;
		this.priority = 0;
		this.primary = false;
		this.tag = null;
		if ((string == null) || (string.length() < 1))
			return false;

		int potentialEnd = string.length();
		int portIndex = -1;
		int priorityIndex = -1;

		int index = string.startsWith("TCP ") ? 4 : string.startsWith("UDP ") ? 4 : 0;
		int schemeIndex = string.indexOf("://", index);
		int start = schemeIndex >= 0 ? schemeIndex + 3 : index;

		if (!ignorePort)
		{
			// The first colon after the host start ends the host, so a host written with colons is
			// split at its first one.
			portIndex = string.indexOf(":", start);
			int portEnd = string.length();
			// The priority separator is the first space after the colon, or after the host start
			// when there is no colon.
			priorityIndex = string.indexOf(" ", Math.max(portIndex, start));
			if (priorityIndex >= 0)
			{
				potentialEnd = priorityIndex;
				portEnd = priorityIndex;
				try
				{
					String priorityString = string.substring(priorityIndex + 1);
					int priority;
					// Empty or non-numeric priority text yields 0 instead of failing the parse.
					if ((priorityString != null) && (priorityString.length() > 0))
					{
						try
						{
							priority = Integer.parseInt(priorityString);
						}
						catch (NumberFormatException e)
						{
							priority = 0;
						}
					}
					else
					{
						priority = 0;
					}
					this.priority = priority;
				}
				catch (Exception ex)
				{
				}
			}

			// A colon at index 0 is not taken as a port separator and stays in the host.
			if (portIndex > 0)
			{
				String portString = string.substring(portIndex + 1, portEnd);
				int port;
				try
				{
					port = Integer.parseInt(portString);
				}
				catch (NumberFormatException e)
				{
					port = 0;
				}
				this.port = (port > 0) && (port < 65536) ? port : 0;
				// The host is cut at the colon even when the port text fails to parse and the port
				// falls back to 0.
				potentialEnd = portIndex;
			}
		}

		String host = string.substring(start, potentialEnd);
		this.host = host;
		return true;
	}

	static private ObjectComparator priorityComparator = null;

	static public ObjectComparator getPriorityComparator()
	{
		if (priorityComparator == null)
		{
			priorityComparator = new ObjectComparator()
				{
					@Override
					public int compare(Object lhs, Object rhs)
					{
						// Nulls and objects that are not ServerAddress rank as priority 0, level
						// with addresses that have no priority.
						int lhsp = lhs != null ? ((lhs instanceof ServerAddress) ? ((ServerAddress)lhs).priority : 0) : 0;
						int rhsp = rhs != null ? ((rhs instanceof ServerAddress) ? ((ServerAddress)rhs).priority : 0) : 0;
						return IntCompare.INSTANCE.compareInts(lhsp, rhsp);
					}
				};
		}
		return priorityComparator;
	}

	static private ObjectComparator hostComparator = null;

	static public ObjectComparator getHostComparator()
	{
		if (hostComparator == null)
		{
			hostComparator = new ObjectComparator()
				{
					@Override
					public int compare(Object lhs, Object rhs)
					{
						String lhss = "";
						String rhss = "";
						int lhsp = 0;
						int rhsp = 0;
						if (lhs != null)
						{
							if (lhs instanceof ServerAddress)
							{
								lhss = ((ServerAddress)lhs).host;
								lhsp = ((ServerAddress)lhs).port;
							}
						}

						if (rhs != null)
						{
							if (rhs instanceof ServerAddress)
							{
								rhss = ((ServerAddress)rhs).host;
								rhsp = ((ServerAddress)rhs).port;
							}
						}

						// Hosts compare case-insensitively, then the port breaks ties; nulls and
						// other types compare as an empty host with port 0.
						int m = StringHelpers.compareIgnoreCase(lhss, rhss);
						if (m != 0)
							return m;

						m = IntCompare.INSTANCE.compareInts(lhsp, rhsp);
						return m;
					}
				};
		}
		return hostComparator;
	}

    public static boolean sameAddresses(List<ServerAddress> a, List<ServerAddress> b)
    {
        // Null lists count as empty, so null and an empty list are the same.
        int c1 = (a != null) ? a.size() : 0;
        int c2 = (b != null) ? b.size() : 0;
        if (c1 != c2)
        {
            return false;
        }

        if (c1 > 0)
        {
			//noinspection ForLoopReplaceableByForEach
			for (int i = 0; i < a.size(); i++)
			{
				// Order is ignored and only entries of a are looked up in b, so with duplicates
				// [x, x] and [x, y] still count as the same.
				ServerAddress ai = a.get(i);
				boolean found = false;
				if (b != null)
				{
					for (int j = 0; j < b.size(); j++)
					{
						ServerAddress bj = b.get(j);
						if (getHostComparator().compare(bj, ai) == 0)
						{
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					return false;
				}
			}
        }

        return true;
    }

	/**
	 * Used to compare address with another object.
	 * @param object Object to compare this object with.
	 * @return <code>true</code> if object represents same address (take port into consideration),
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object object)
	{
		// Same rule as matches: host compared case-insensitively, plus port; priority, primary
		// flag and tag are ignored.
		return (object instanceof ServerAddress) && matches((ServerAddress)object);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: the host lowercased as the host comparator does, plus port.
		return 31 * host.toLowerCase(Locale.ROOT).hashCode() + port;
	}

	/**
	 * Compare two objects using only host name and port. Priority is ignored.
	 * @param address Address to compare this object with.
	 * @return <code>true</code> if objects represent same host name and port, <code>false</code> otherwise.
	 */
	public boolean matches(ServerAddress address)
	{
		// A null argument compares as an empty host with port 0, so it matches only an address
		// with no host and no port.
		return (getHostComparator().compare(this, address) == 0);
	}

	/**
	 * Compare only host name (ignoring port in the comparison).
	 * @param address Another address.
	 * @return <code>true</code> if hosts are same, <code>false</code> otherwise.
	 */
	public boolean sameHost(ServerAddress address)
	{
		return (address != null) && host.equalsIgnoreCase(address.host);
	}

	/**
	 * Checks if address address is valid.
	 * @return <code>true</code> if address is a valid address, <code>false</code> otherwise.
	 */
	public boolean isValid()
	{
		// Check IP and port values.
		boolean result = hasHost() && hasValidPort();
		if (result) {
			// Check IPv4 and IPv6 address of 0.0.0.0:xxx.
			result = !"0.0.0.0".equals(host) && !"::".equals(host);
		}
		return result;
	}

	/**
	 * Checks if host value exists.
	 * @return <code>true</code> if host exists, <code>false</code> otherwise.
	 */
	public boolean hasHost()
	{
		return host.length() > 0;
	}

	/**
	 * Checks if port value is valid.
	 * @return <code>true</code> if port is valid, <code>false</code> otherwise.
	 */
	public boolean hasValidPort()
	{
		return (this.port > 0) && (this.port < 65536);
	}

	/**
	 * Returns string representation of the address.
	 * @return String representation of the address.
	 */
	@Override
	public String toString()
	{
		return format(true);
	}

	/**
	 * Returns string representation of the address.
	 * @param brief Specifies if priority is included or not.
	 * @return String representation of the address.
	 */
	public String format(boolean brief)
	{
		String a = "";
		// An empty host formats as an empty string even when port or priority are set.
		if (this.host.length() > 0)
		{
			a = "" + this.host;
			// Port 0 is left out; with brief false, host h, port 80 and priority 3 give "h:80 3",
			// the form parse reads.
			if (this.port > 0)
			{
				a = a + ":" + Integer.toString(this.port);
			}

			if (!brief)
			{
				a = a + " " + Integer.toString(priority);
			}
		}

		return a;
	}

	public static boolean containsAddress(ServerAddress address, ServerAddress[] list)
	{
		if ((address != null) && (list != null))
		{
			for (ServerAddress adr : list)
			{
				// Only hosts are compared, case-insensitively; ports are ignored, unlike matches.
				if ((adr != null) && address.host.equalsIgnoreCase(adr.host))
				{
					return true;
				}
			}
		}
		return false;
	}
}
