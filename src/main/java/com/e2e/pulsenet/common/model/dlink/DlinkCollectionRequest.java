/*
 * Keeps one mutable list of UnitAddresses for all subclasses; the protected constructors mean only
 * subclasses create instances. toString joins the runtime class name to the list, e.g.
 * DlinkPerfCollectionRequest[] for an empty one.
 */
package com.e2e.pulsenet.common.model.dlink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the collection requests sent to the D-Link service: the master networks and units to collect
 * from. The concrete requests are siblings, so a request's class alone selects the service method.
 */
public abstract class DlinkCollectionRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty so a request built with no arguments has a non-null list; the setter may still
     * store null.
     */
    private List<UnitAddresses> unitAddresses = new ArrayList<>();

    protected DlinkCollectionRequest() {
    }

    protected DlinkCollectionRequest(List<UnitAddresses> unitAddresses) {
        setUnitAddresses(unitAddresses);
    }

    public List<UnitAddresses> getUnitAddresses() {
        return unitAddresses;
    }

    public void setUnitAddresses(List<UnitAddresses> unitAddresses) {
        this.unitAddresses = unitAddresses;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + unitAddresses;
    }
}
