// Stand-in for the platform address mapper: identity unless system property stingray.addressMap names a file of "ip:port=ip[:port]" lines, reloaded when it changes.
package com.e2e.stingray.common.util;

import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AddressMapper {
    private static final Logger logger = LoggerFactory.getLogger(AddressMapper.class);
    static final String MAP_PROPERTY = "stingray.addressMap";
    private static final AddressMapper INSTANCE = new AddressMapper();

    /** "ip:port" of the device -> target host and port. */
    private volatile Map<String, HostAndPort> mappings = Collections.emptyMap();
    private String loadedPath;
    private long loadedModified;

    private AddressMapper() {
        reload();
    }

    public static AddressMapper getInstance() {
        return INSTANCE;
    }

    /** Reloads the mapping file if the property names another file or the file was modified. */
    public static void checkCacheUpdate() {
        INSTANCE.reload();
    }

    public InetSocketAddress getSocketAddress(InetAddress address, int port) throws UnknownHostException {
        HostAndPort target = mappings.get(address.getHostAddress() + ":" + port);
        if (target == null) {
            return new InetSocketAddress(address, port);
        }
        return new InetSocketAddress(InetAddress.getByName(target.getHost()), target.getPortOrDefault(port));
    }

    private synchronized void reload() {
        String path = System.getProperty(MAP_PROPERTY);
        File file = path == null ? null : new File(path);
        long modified = file == null ? 0 : file.lastModified();
        if (Objects.equals(path, loadedPath) && modified == loadedModified) {
            return;
        }
        loadedPath = path;
        loadedModified = modified;
        Map<String, HostAndPort> loaded = new HashMap<>();
        if (file != null) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String entry = line.trim();
                    int equals = entry.indexOf('=');
                    if (entry.isEmpty() || entry.startsWith("#")) {
                        continue;
                    }
                    if (equals < 0) {
                        logger.warn("Ignoring address mapping '{}' in {}: no '='", entry, path);
                        continue;
                    }
                    try {
                        HostAndPort from = HostAndPort.fromString(entry.substring(0, equals).trim());
                        HostAndPort to = HostAndPort.fromString(entry.substring(equals + 1).trim());
                        loaded.put(InetAddress.getByName(from.getHost()).getHostAddress() + ":" + from.getPort(), to);
                    } catch (RuntimeException | UnknownHostException e) {
                        logger.warn("Ignoring address mapping '{}' in {}: {}", entry, path, e.toString());
                    }
                }
            } catch (IOException e) {
                logger.warn("Cannot read address mappings from {}: {}", path, e.toString());
            }
            logger.info("Loaded {} address mappings from {}", loaded.size(), path);
        }
        mappings = loaded;
    }
}
