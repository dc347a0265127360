/*
 * Mutable bean for one network: the LinkedHashSet drops duplicate serials and keeps
 * first-insertion order, so adding B2, A1, B2 prints host:4000 [B2, A1]. equals and hashCode are
 * not overridden, so two instances with the same content compare unequal.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The serial numbers of the devices of one master network, named by the network's address (ip and port).
 */
public class NetworkSerialNumbers implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ipAddress;
    private int port;
    private Set<String> serialNumbers = new LinkedHashSet<>();

    public NetworkSerialNumbers() {
    }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public Set<String> getSerialNumbers() { return serialNumbers; }
    /**
     * Stores the given set as is, so that set's own type decides order and duplicate handling.
     */
    public void setSerialNumbers(Set<String> serialNumbers) { this.serialNumbers = serialNumbers; }

    @Override
    public String toString() {
        return ipAddress + ":" + port + " " + serialNumbers;
    }
}
