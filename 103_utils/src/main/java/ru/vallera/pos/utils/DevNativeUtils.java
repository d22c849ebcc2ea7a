/*
 * Windows variant whose fallback IPv4 address is the local host's address, read once at
 * construction, or a fixed literal if that lookup throws.
 */
package ru.vallera.pos.utils;

import java.net.InetAddress;

public class DevNativeUtils extends WinNativeUtils {

    DevNativeUtils() {
        super(() -> {
            try {
                return InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostAddress();
            } catch (Exception ignored) {
                return "172.16.2.126";
            }
        });
    }

}
