/*
 * Mutable request bean: the three list fields start empty so callers can add to them without a
 * null check, while unitIds starts null. Every setter replaces a list wholesale and may store
 * null. toString prints all five fields, e.g. DlinkDiscoveryRequest[null, include=[], exclude=[],
 * seeds=[], unitIds=null] for a new request.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to discover D-Link networks: IP filters to scan (include minus exclude), seeded masters, and
 * the unit ids to probe on each master ("n" or "min-max"; null means the master only).
 */
public class DlinkDiscoveryRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * Entries are kept as strings; nothing here parses or checks them.
     */
    private List<String> includeIps = new ArrayList<>();
    private List<String> excludeIps = new ArrayList<>();
    private List<SeededMaster> seededMasters = new ArrayList<>();
    private List<String> unitIds;

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public List<String> getIncludeIps() { return includeIps; }
    public void setIncludeIps(List<String> includeIps) { this.includeIps = includeIps; }
    /** Mutable: the service adds the seeds that use the default port. */
    public List<String> getExcludeIps() { return excludeIps; }
    /**
     * A replacement list must accept additions, since the service adds to this one; an immutable
     * list would throw UnsupportedOperationException there.
     */
    public void setExcludeIps(List<String> excludeIps) { this.excludeIps = excludeIps; }
    public List<SeededMaster> getSeededMasters() { return seededMasters; }
    public void setSeededMasters(List<SeededMaster> seededMasters) { this.seededMasters = seededMasters; }
    public List<String> getUnitIds() { return unitIds; }
    public void setUnitIds(List<String> unitIds) { this.unitIds = unitIds; }

    @Override
    public String toString() {
        return "DlinkDiscoveryRequest[" + requestId + ", include=" + includeIps + ", exclude=" + excludeIps
                + ", seeds=" + seededMasters + ", unitIds=" + unitIds + "]";
    }
}
