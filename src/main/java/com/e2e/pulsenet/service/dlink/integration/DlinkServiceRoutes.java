/*
 * Camel routes that hand messages from two sjms sources, the dlinkService queue and the db topic,
 * to the same injected DlinkService bean.
 */
package com.e2e.pulsenet.service.dlink.integration;

import com.e2e.pulsenet.common.service.dlink.DlinkService;
import com.e2e.pulsenet.common.service.dlink.DlinkServiceRoute;
import com.e2e.stingray.core.integration.StingrayRouteBuilder;

import javax.inject.Inject;
import javax.inject.Named;

@DlinkServiceRoute
public class DlinkServiceRoutes extends StingrayRouteBuilder {

    private final static String ROUTE_ID = "dlinkService";

    @Inject
    @Named(ROUTE_ID)
    private DlinkService dlinkservice;

    @Override
    public void configure() {
        // With synchronous=false, Camel may process exchanges from this queue asynchronously
        // rather than strictly synchronously.
        from("sjms:" + ROUTE_ID + "?synchronous=false").routeId(ROUTE_ID).bean(dlinkservice);       
        /*
         * Messages published on the db topic are also handled by the dlink service.
         */
        from("sjms:topic:db?")
                .routeId(ROUTE_ID + ":db")
                .bean(dlinkservice);
    }

    /**
     * The ids passed here must match those set in configure, so renaming a route means changing it
     * in both places.
     */
    public void start() {
        start(new String[] { ROUTE_ID, ROUTE_ID + ":db" });
    }
}
