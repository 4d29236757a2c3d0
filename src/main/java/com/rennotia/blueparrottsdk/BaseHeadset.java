package com.rennotia.blueparrottsdk;

/**
 * The <code>BaseHeadset</code> interface declares the methods common to all headsets.
 *
 * It is extended by {@link BPHeadset}.
 */
public interface BaseHeadset {
    /**
     * Disconnects from the headset.
     */
    void disconnect();

    /**
     * Returns the connection state of the headset.
     */
    boolean isConnected();

    /**
     * Returns whether voice is active.
     */
    public boolean isVoiceActive();

    /**
     * Adds a listener to this object, thereby receiving events from it.
     *
     * @param l the HeadsetListener to add.
     */
    public void addListener(HeadsetListener l);

    /**
     * Removes an event listener from this object.
     *
     * @param l the HeadsetListener to remove.
     */
    public void removeListener(HeadsetListener l);

    /**
     * Starts a session.
     */
    void startSession();

    /**
     * Ends a session.
     */
    void endSession();

    /**
     * Connects to the headset.
     */
    public void connect();

    /**
     * Set the mode the headset uses.
     *
     * @param mode the new mode.
     */
    public void setMode(int mode);
}
