/*
 * Mutable bean whose unit ids sit in a final TreeSet, where they stay unique and sorted in String
 * order, never numeric. setUnitIds copies into that set rather than replacing it, while getUnitIds
 * returns the live set. equals and hashCode cover all five fields, so changing an instance that
 * sits in a HashSet or is a HashMap key loses it there.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The units of one master network to collect from: the network's address (ip and port), the master's unit
 * address and the remote unit ids (empty means the master only), and whether it is an initial collection.
 */
public class UnitAddresses implements Serializable {
    private static final long serialVersionUID = 1L;

    private String masterUnitAddress;
    private String ipAddress;
    private int port;
    /**
     * Natural String ordering rejects null elements, so adding a null id throws
     * NullPointerException.
     */
    private final Set<String> unitIds = new TreeSet<>();
    private boolean initialConfig;

    public UnitAddresses() {
    }

    public UnitAddresses(String masterUnitAddress, String ipAddress, int port) {
        this.masterUnitAddress = masterUnitAddress;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public void addUnitIds(Collection<String> ids) {
        // A null collection throws NullPointerException here, unlike setUnitIds, which treats null
        // as empty.
        unitIds.addAll(ids);
    }

    public String getMasterUnitAddress() { return masterUnitAddress; }
    public void setMasterUnitAddress(String masterUnitAddress) { this.masterUnitAddress = masterUnitAddress; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public Set<String> getUnitIds() { return unitIds; }
    public void setUnitIds(Collection<String> ids) { unitIds.clear(); if (ids != null) unitIds.addAll(ids); }
    public boolean isInitialConfig() { return initialConfig; }
    public void setInitialConfig(boolean initialConfig) { this.initialConfig = initialConfig; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnitAddresses)) return false;
        UnitAddresses other = (UnitAddresses) o;
        return port == other.port && initialConfig == other.initialConfig
                && Objects.equals(masterUnitAddress, other.masterUnitAddress)
                && Objects.equals(ipAddress, other.ipAddress) && unitIds.equals(other.unitIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(masterUnitAddress, ipAddress, port, unitIds, initialConfig);
    }

    @Override
    public String toString() {
        // Ids print in set order: ids 9 and 10 on master 1 give host:4000 master=1 units=[10, 9]
        // initial, since "10" sorts before "9".
        return ipAddress + ":" + port + " master=" + masterUnitAddress + " units=" + unitIds
                + (initialConfig ? " initial" : "");
    }
}
