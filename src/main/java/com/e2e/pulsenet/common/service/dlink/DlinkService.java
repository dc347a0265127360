/*
 * Contract of the D-Link service: start and stop bound its life, and between them each request
 * body type is handled by exactly one method, with a separate hook for database events.
 */
package com.e2e.pulsenet.common.service.dlink;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkInitialConfigRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkPerfCollectionRequest;
import com.e2e.stingray.core.data.model.db.DbEvent;
import com.e2e.stingray.core.data.model.discovery.CancelDiscoveryRequest;

/**
 * The D-Link service: discovery, collections, configuration changes and change requests. Messages reach
 * it by body type, so each request type has exactly one method.
 */
public interface DlinkService {

    void start();

    void stop();

    /**
     * A discovery is cancelled through the platform's cancel request type, not a D-Link type, so
     * cancellation goes through the shared platform request.
     */
    void discoverDevices(DlinkDiscoveryRequest request);

    void cancelDiscovery(CancelDiscoveryRequest request);

    /**
     * Initial configuration collection has its own request type and method, apart from the regular
     * configuration collection below.
     */
    void runInitialConfigCollection(DlinkInitialConfigRequest request);

    void runConfigCollection(DlinkConfigCollectionRequest request);

    void runPerformanceCollection(DlinkPerfCollectionRequest request);

    void changeConfiguration(DlinkConfigurationRequest request);

    /** Runs the change request of that name. */
    void runChangeRequest(String changeRequestName);

    /**
     * Receives platform database events; the interface fixes only the signature, not which events
     * matter.
     */
    void onDbEvent(DbEvent event);
}
