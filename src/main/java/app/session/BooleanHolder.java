/*
 * Mutable holder for one boolean flag; false unless a value is passed to the constructor or
 * setEnabled.
 */
package app.session;

public class BooleanHolder {
    private boolean enabled;

    public BooleanHolder() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BooleanHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
