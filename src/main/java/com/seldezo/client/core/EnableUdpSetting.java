/*
 * Defines a request that always passes the fixed command "enable_udp", with the given ClientCore,
 * to RawCommandRequest.
 */
package com.seldezo.client.core;

class EnableUdpSetting extends RawCommandRequest {
    public EnableUdpSetting(ClientCore clientCore) {
        super(clientCore, "enable_udp");
    }
}
