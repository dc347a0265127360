package com.e2e.pulsenet.common.model.dlink;

import java.util.List;

/**
 * The initial configuration collection of newly authorised networks.
 */
public class DlinkInitialConfigRequest extends DlinkCollectionRequest {
    private static final long serialVersionUID = 1L;

    public DlinkInitialConfigRequest() {
    }

    public DlinkInitialConfigRequest(List<UnitAddresses> unitAddresses) {
        super(unitAddresses);
    }
}
