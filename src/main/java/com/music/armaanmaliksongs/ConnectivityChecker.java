/*
 * Tells whether the device seems to have a usable network address by scanning the network
 * interfaces directly. It keeps no state. Each call to isConnected rescans every interface and
 * stops at the first address that qualifies.
 */
package com.music.armaanmaliksongs;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /** True when a network interface other than loopback is up with an address that is not link-local. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces gives null when the machine has no interfaces at all, so that
            // counts as no connection.
            if (interfaces == null) {
                return false;
            }
            List<NetworkInterface> networkInterfaces = Collections.list(interfaces);
            for (int i = 0; i < networkInterfaces.size(); i++) {
                NetworkInterface networkInterface = networkInterfaces.get(i);
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                    for (int j = 0; j < addresses.size(); j++) {
                        InetAddress address = addresses.get(j);
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to be had counts as no connection
        }
        return false;
    }
}
