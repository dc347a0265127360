/*
 * Adds no state; only its type tells it apart from DlinkConfigCollectionRequest, whose
 * constructors it mirrors.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.util.List;

/**
 * An on-demand performance collection.
 */
public class DlinkPerfCollectionRequest extends DlinkCollectionRequest {
    private static final long serialVersionUID = 1L;

    public DlinkPerfCollectionRequest() {
    }

    public DlinkPerfCollectionRequest(List<UnitAddresses> unitAddresses) {
        super(unitAddresses);
    }
}
