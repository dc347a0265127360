/*
 * Adds no state and, unlike its siblings, has only the no-argument constructor; units go in
 * through setUnitAddresses.
 */
package com.e2e.pulsenet.common.model.dlink;

/**
 * The initial configuration collection of newly authorised networks.
 */
public class DlinkInitialConfigRequest extends DlinkCollectionRequest {
    private static final long serialVersionUID = 1L;

    public DlinkInitialConfigRequest() {
    }
}
