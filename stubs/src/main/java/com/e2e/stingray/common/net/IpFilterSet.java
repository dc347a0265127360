// Stand-in for the platform IPv4 filter set: single addresses, ranges (a-b, a-lastOctet) and CIDR blocks; lists the addresses it matches.
package com.e2e.stingray.common.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpFilterSet {
    private static final Logger logger = LoggerFactory.getLogger(IpFilterSet.class);

    /** Disjoint inclusive ranges {first, last} of addresses as unsigned 32-bit values, ascending. */
    private final List<long[]> ranges = new ArrayList<>();

    /** Filters that cannot be parsed are logged and ignored. */
    public IpFilterSet(Collection<String> filters) {
        List<long[]> parsed = new ArrayList<>();
        if (filters != null) {
            for (String filter : filters) {
                long[] range = filter == null ? null : parse(filter.trim());
                if (range == null) {
                    logger.warn("Ignoring invalid IP address filter '{}'", filter);
                } else if (range[0] <= range[1]) {
                    parsed.add(range);
                }
            }
        }
        parsed.sort(Comparator.comparingLong(r -> r[0]));
        for (long[] range : parsed) {
            long[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (last != null && range[0] <= last[1] + 1) {
                last[1] = Math.max(last[1], range[1]);
            } else {
                ranges.add(range);
            }
        }
    }

    /** Every address this set matches, ascending as dotted strings, minus those exclude matches (exclude may be null). */
    public Collection<String> getIpList(IpFilterSet exclude) {
        List<String> ips = new ArrayList<>();
        for (long[] range : ranges) {
            for (long ip = range[0]; ip <= range[1]; ip++) {
                if (exclude == null || !exclude.matches(ip)) {
                    ips.add(toText(ip));
                }
            }
        }
        return ips;
    }

    private boolean matches(long ip) {
        for (long[] range : ranges) {
            if (ip < range[0]) {
                return false;
            }
            if (ip <= range[1]) {
                return true;
            }
        }
        return false;
    }

    private static long[] parse(String filter) {
        int slash = filter.indexOf('/');
        int dash = filter.indexOf('-');
        if (slash >= 0) {
            long address = toNumber(filter.substring(0, slash));
            int prefix = toOctet(filter.substring(slash + 1), 32);
            if (address < 0 || prefix < 0) {
                return null;
            }
            long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            long network = address & mask;
            long broadcast = network | (~mask & 0xFFFFFFFFL);
            return prefix < 31 ? new long[] {network + 1, broadcast - 1} : new long[] {network, broadcast};
        }
        if (dash >= 0) {
            long first = toNumber(filter.substring(0, dash));
            String end = filter.substring(dash + 1).trim();
            long last;
            if (end.indexOf('.') >= 0) {
                last = toNumber(end);
            } else {
                int octet = toOctet(end, 255);
                last = octet < 0 || first < 0 ? -1 : (first & 0xFFFFFF00L) | octet;
            }
            if (first < 0 || last < 0) {
                return null;
            }
            return new long[] {Math.min(first, last), Math.max(first, last)};
        }
        long address = toNumber(filter);
        return address < 0 ? null : new long[] {address, address};
    }

    /** The dotted IPv4 address as an unsigned value, or -1. */
    private static long toNumber(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            int octet = toOctet(part, 255);
            if (octet < 0) {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /** The decimal number 0..max, or -1. */
    private static int toOctet(String text, int max) {
        String digits = text.trim();
        if (digits.isEmpty() || digits.length() > 3 || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1;
        }
        int value = Integer.parseInt(digits);
        return value <= max ? value : -1;
    }

    private static String toText(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    @Override
    public String toString() {
        List<String> text = new ArrayList<>();
        for (long[] range : ranges) {
            text.add(range[0] == range[1] ? toText(range[0]) : toText(range[0]) + "-" + toText(range[1]));
        }
        return "IpFilterSet" + text;
    }
}
