/*
 * Adds no state; only its type sets it apart from DlinkPerfCollectionRequest, and the list
 * constructor passes the units through the base setter.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.util.List;

/**
 * An on-demand configuration collection.
 */
public class DlinkConfigCollectionRequest extends DlinkCollectionRequest {
    private static final long serialVersionUID = 1L;

    public DlinkConfigCollectionRequest() {
    }

    public DlinkConfigCollectionRequest(List<UnitAddresses> unitAddresses) {
        super(unitAddresses);
    }
}
