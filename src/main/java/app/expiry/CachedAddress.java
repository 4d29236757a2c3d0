/*
 * Remembers a name and address pair with its creation time, so a lookup result can be reused for
 * 30 seconds and matched without regard to case.
 */
package app.expiry;

import android.os.SystemClock;

class CachedAddress {
    private String address;
    private long createdAt = SystemClock.elapsedRealtime();
    private String name;

    public CachedAddress(String name, String address) {
        this.name = name;
        this.address = address == null ? "" : address;
    }

    boolean isExpired() {
        return SystemClock.elapsedRealtime() - this.createdAt > 30000;
    }

    boolean matches(String name, String address) {
        // Names match ignoring case or when both are empty; a stored empty address matches a null
        // or empty one.
        return ((this.name.length() == 0 && name.length() == 0) || this.name.equalsIgnoreCase(name)) && ((this.address.length() == 0 && (address == null || address.length() == 0)) || this.address.equalsIgnoreCase(address));
    }
}
