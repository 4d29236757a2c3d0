/*
 * Mutable holder for one String value, null until setValue is called.
 */
package app.session;

public class StringHolder {
    private String value;

    public StringHolder() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
