/*
 * Pipeline command that runs no ping: it sets fixed ICMP parameters on the master context.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class NullICMPCommand  implements Command {

    @Override
    public boolean execute(final Context context) throws Exception {
        final DLinkMasterContext masterContext = (DLinkMasterContext) context;
        masterContext.setIcmpParams(true, 1, null);
        // Returning false lets the chain go on.
        return false;
    }
}
