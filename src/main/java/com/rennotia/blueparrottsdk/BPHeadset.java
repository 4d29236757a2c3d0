/*
 * Declares the headset operations added on top of BaseHeadset's connect, session and listener
 * methods: state handling through int codes, a configure step taking three security key strings,
 * reset and pairing commands, volume, and getters and setters for identity strings such as
 * firmware version, serial number, name, address and vendor.
 */
package com.rennotia.blueparrottsdk;

/**
 * The <code>BPHeadset</code> class provides methods to manage the
 * connection to a Bluetooth Headset.
 *
 *
 */
public interface BPHeadset extends BaseHeadset {

    /**
     * Returns the battery level.
     */
    public int getBatteryLevel();

    public void setConnectionState(int state);

    public void configure(String securityKey, String submitSecurityKey, String compareSecurityKey);

    public int getState();

    public void resetDevice();

    public void startPairing();

    public String getFirmwareVersion();

    public String getSerialNumber();

    public void setVolume(final int volume);

    public String getDeviceName();

    public String getAddress2();

    public void setDeviceName(String _name);

    public String getHardwareVersion();

    public String getProductId();

    public String getVendorName();

    public void setSecurityKey(String key);

    public String getSecurityKey();

}
