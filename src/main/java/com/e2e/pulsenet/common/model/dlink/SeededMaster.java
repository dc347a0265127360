/*
 * Mutable bean for one seed: ip, port, connection type, discovery flags and credentials, each set
 * through a plain setter that stores null as readily as a value. toString prints only ip, port and
 * connection type, e.g. null/4000/TCP for a new instance, so the user, password and passphrase
 * never appear in it.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;

/**
 * A master named explicitly for discovery (in a discovery request or in the service configuration), with
 * how to reach and discover it. Null flags mean false.
 */
public class SeededMaster implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ipAddress;
    // The service configuration's default DLink port (callers unbox it).
    private Integer port = DlinkServiceConfiguration.DEFAULT_PORT;
    /**
     * Unlike the Boolean.FALSE defaults elsewhere, these two start null, so their getters return
     * null until set and must not be unboxed directly.
     */
    private Boolean passiveDiscovery;
    private Boolean sleepyDiscovery;
    /**
     * Matches the TCP default of the service configuration; setting it to null makes toString
     * print null.
     */
    private DlinkConnectionType connectionType = DlinkConnectionType.TCP;
    private String user;
    private String password;
    private String tlsPassphrase;

    public SeededMaster() {
    }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public Boolean isPassiveDiscovery() { return passiveDiscovery; }
    public void setPassiveDiscovery(Boolean passiveDiscovery) { this.passiveDiscovery = passiveDiscovery; }
    public Boolean isSleepyDiscovery() { return sleepyDiscovery; }
    public void setSleepyDiscovery(Boolean sleepyDiscovery) { this.sleepyDiscovery = sleepyDiscovery; }
    public DlinkConnectionType getConnectionType() { return connectionType; }
    public void setConnectionType(DlinkConnectionType connectionType) { this.connectionType = connectionType; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTlsPassphrase() { return tlsPassphrase; }
    public void setTlsPassphrase(String tlsPassphrase) { this.tlsPassphrase = tlsPassphrase; }

    @Override
    public String toString() {
        return ipAddress + "/" + port + "/" + connectionType;
    }
}
