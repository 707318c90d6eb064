package com.mivovel.apps.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class MobileInformation {

    private MobileInformation() {
    }

    /**
     * The MAC address of the named network interface as "AA:BB:CC:DD:EE:FF", or "" when the
     * interface does not exist or has no hardware address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) builder.append(':');
                    builder.append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (SocketException ignored) {
        }
        return "";
    }
}
