/*
 * Static getters hand out four injected services held by a CDI-managed Services instance, which
 * stores itself in a static field once injection finishes. Callers must wait until that
 * @PostConstruct method has run; before then the field is null and every getter throws
 * NullPointerException.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.service.dlink.datasource.DLinkMasterStateRegistry;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.stingray.common.cdi.Initializer;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * The gateway class to access the object of some useful services, such as DlinkDeviceService, MasterStateRegistry, etc. 
 */
public class DlinkServiceLocator {

    /**
     * Set only by Services.init; each getter reads it directly.
     */
    private static Services services;

    public static DlinkDeviceService getDlinkDeviceService() {
        return services.dlinkDeviceService;
    }
    
    public static DLinkMasterStateRegistry getMasterStateRegistry() {
        return services.dLinkMasterStateRegistry;
    }
    
    public static DataSubmitter getDataSubmitter() {
        return services.dataSubmitter;
    }
    
    public static ConnectionManager getConnectionManager() {
        return services.connectionManager;
    }

    @Initializer
    @ApplicationScoped
    public static class Services {

        @Inject
        private DlinkDeviceService dlinkDeviceService;
        
        @Inject
        private DLinkMasterStateRegistry dLinkMasterStateRegistry;
        
        @Inject
        private DataSubmitter dataSubmitter;
        
        @Inject
        private ConnectionManager connectionManager;

        @PostConstruct
        private void init() {
            // This runs after all four fields are injected, so the instance that getters see
            // already carries its services.
            services = this;
        }
    }
}
