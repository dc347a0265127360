/*
 * Adds one NETCONF configuration field to the platform ChangeRequest, stored and returned by
 * reference through plain accessors; the fixed serialVersionUID keeps serialized forms matching
 * while the fields stay the same.
 */
package com.e2e.pulsenet.common.model.dlink;

import com.e2e.stingray.core.data.model.changemanagement.ChangeRequest;
import com.e2e.stingray.core.data.model.configuration.NetconfConfiguration;

/**
 * A change request on D-Link radios that also carries the NETCONF settings (firmware push).
 */
public class DlinkChangeRequest extends ChangeRequest {
    private static final long serialVersionUID = 1L;

    private NetconfConfiguration netconfConfiguration;

    public NetconfConfiguration getNetconfConfiguration() { return netconfConfiguration; }
    public void setNetconfConfiguration(NetconfConfiguration netconfConfiguration) {
        this.netconfConfiguration = netconfConfiguration;
    }
}
