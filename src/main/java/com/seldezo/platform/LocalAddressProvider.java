/*
 * Builds the list of addresses at which the relay server can be reached locally. That is the
 * configured address when it is valid; otherwise it is the first non-loopback IPv4 address found
 * on this device, paired with the relay's listen port.
 */
package com.seldezo.platform;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.ServerAddress;

import app.expiry.RelayServer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class LocalAddressProvider {
    public static List<ServerAddress> getLocalAddresses() {
        List<ServerAddress> res = new ArrayList<ServerAddress>();

        ServerAddress desired = RelayServer.getInstance().getServerAddress();

        // Without a configured address, the result is an empty list and no interfaces are probed.
        if (desired == null)
            return res;

        if (desired.isValid()) {
            res.add(desired);

            LogKt.logVerbose("Local address: " + desired);
        } else {
            String host = null;

            try {
                // The labeled break stops both loops at the first match, so interface enumeration
                // order decides which address wins. getNetworkInterfaces may return null, hence
                // the null check.
                outer:
                for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements(); ) {
                    for (Enumeration<InetAddress> ips = nis.nextElement().getInetAddresses(); ips.hasMoreElements(); ) {
                        InetAddress ip = ips.nextElement();
                        if (ip.isLoopbackAddress())
                            continue;
                        if (ip instanceof Inet6Address)
                            continue;

                        host = ip.getHostAddress();
                        break outer;
                    }
                }
            } catch (Throwable ex) {
                // A failure is logged and leaves host null, so no address is added.
                LogKt.logError("Error enumerating network interfaces", ex);
            }

            if (host != null) {
                ServerAddress sa = new ServerAddress(host, RelayServer.getInstance().getListenPort());

                res.add(sa);

                LogKt.logVerbose("Local address: " + sa);
            }
        }

        Collections.sort(res, ServerAddress.getHostComparator());

        return res;
    }
}
