package com.rennotia.blueparrottsdk;

/**
 * Listens to the bluetooth headset.
 *
 */
public interface HeadsetListener {

    /**
     * called whenever the call state changes
     * @param mode the new call state
     *
     */
    public void onCallStateChanged(int mode);

    /**
     * called whenever the connection state changes
     * @param state the new connection state
     *
     */
    public void onConnectionStateChanged(int state);

    /**
     * called whenever the volume changes
     * @param value the new volume
     *
     */
    public void onVolumeChanged(int value);

    /**
     * called whenever the mute changes
     * @param value the new mute value
     *
     */
    public void onMuteChanged(int value);

    /**
     * This method will be called when calling mode events appear
     *
     * @param mode Value to indicate mode
     */
    public void onCallEvent(int mode);

    /**
     * called whenever the mode changes
     *
     * @param newmode The new mode.
     *
     */
    public void onStatusChanged(int newmode);

    /**
     * Called by LeConnectedNotifier, which runs on the headset's handler.
     */
    public void onConnected();

    /**
     * Called by LeDisconnectedNotifier through the headset's handler.
     */
    public void onDisconnected();

    /**
     * called whenever error occured
     *
     * @param errorCode The error code.
     *
     */
    public void onErrorReceived(int errorCode);

    /**
     * called whenever button event comes from headset
     *
     * @param buttonPressed The pressesd button.
     *
     */
    public void onButtonPressed(int buttonPressed);

    /**
     * Called by LeReadyNotifier; errors 5, 7 and 9 come through onErrorReceived instead.
     */
    public void onReady();

}
