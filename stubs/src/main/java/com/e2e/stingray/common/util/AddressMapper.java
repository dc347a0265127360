// Stand-in for the platform address mapper: every device address maps to itself.
package com.e2e.stingray.common.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class AddressMapper {
    private static final AddressMapper INSTANCE = new AddressMapper();

    private AddressMapper() {
    }

    public static AddressMapper getInstance() {
        return INSTANCE;
    }

    /** Reloads the mappings; the plain address is the mapping, so there is nothing to reload. */
    public static void checkCacheUpdate() {
    }

    public InetSocketAddress getSocketAddress(InetAddress address, int port) {
        return new InetSocketAddress(address, port);
    }
}
