/*
 * Defines a connection transport with a start and stop lifecycle, a four-value connection State
 * and an AUTO, ON or OFF Mode. Its listeners hear of readiness, of state changes along with the
 * previous state, of enabling, and of errors and messages.
 */
package com.seldezo.core.bluetooth;

public interface Transport {
    public enum State {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public enum Mode {
        AUTO,
        ON,
        OFF;

        /**
         * Maps modes to integer codes: AUTO is 0, ON is 1 and OFF is 2. A null mode throws
         * NullPointerException at the switch.
         */
        public static int toCode(Mode mode) {
            switch (mode) {
                case ON:
                    return 1;
                case OFF:
                    return 2;
                default:
                    return 0;
            }
        }
    }

    public interface Listener {
        void onReady();
        void onStateChanged(String device, State state, State oldState);
        void onEnabledChanged(boolean enabled);
        void onError(boolean transport, String error);
        void onMessage(boolean low, String message);
    }

    String getName();

    void addListener(Listener listener);
    void removeListener(Listener listener);

    boolean isRunning();
    boolean isReady();

    State getState();

    void connect();
    void setMode(Mode mode);

    boolean matchesDevice(String device);

    void start();
    void stop();
}
