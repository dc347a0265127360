package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.common.net.NetStats;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.configuration.PingServiceConfiguration;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.e2e.stingray.core.service.icmp.ICMPHandler;
import com.e2e.stingray.core.service.icmp.ICMPParameters;
import com.e2e.stingray.core.service.icmp.ICMPResponseQueueInterface;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.InetAddress;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * Special handling for SD IP. We rely on 'ping' for determining
 * reachability. If the target cannot be reached, the pipeline is stopped.
 */
public class SdICMPCommand  implements Command {
	private final ICMPExecutor icmpExecutor;

    /**
     * The executor is required, so a null fails at construction rather than at the first ping.
     */
    public SdICMPCommand(final ICMPExecutor icmpExecutor) {
        Preconditions.checkNotNull(icmpExecutor);
        this.icmpExecutor = icmpExecutor;
    }

    @Override
    public boolean execute(final Context context) throws Exception {
        final DLinkMasterContext icmpContext = (DLinkMasterContext) context;
        // When cancelled before pinging, ICMP, HTTP and DLink stats all count the host as skipped,
        // and the chain stops.
        if (!icmpContext.isCancelled() && !Thread.currentThread().isInterrupted()) {
            final IcmpConfiguration icmpConfiguration = ServiceLocator.getConfigurationService().retrieveConfiguration(
                    IcmpConfiguration.class);
            final PingServiceConfiguration pingServiceConfiguration = ServiceLocator.getConfigurationService().retrieveConfiguration(
                    PingServiceConfiguration.class);

            // send ICMP ping to target
            final ICMPResponseQueueInterface queue = icmpExecutor.pingHosts(Lists.newArrayList(icmpContext.getHostAddress()),
            		new ICMPParameters(icmpContext.getIcmpTimeout(),
                                       icmpContext.getIcmpPingDelay(),
                                       icmpContext.getIcmpRetryTimeout(),
                                       icmpContext.getIcmpRetryInterval(),
                                       icmpContext.getIcmpRetryAttempts(),
                                       pingServiceConfiguration.getNumThreads(),
                                       icmpConfiguration.getPingTime()));

            // wait for target to respond
            while (queue.mightHaveNext()) {
                icmpContext.updatePingResult(queue.next());
            }

            // process response appropriately
            final InetAddress host = icmpContext.getHost();
            final Exception exception = icmpContext.getException();
            final ICMPHandler icmpHandler = icmpContext.getIcmpHandler();
            // An exception takes precedence over reachability, so the handler gets exactly one
            // callback.
            if (exception != null) {
                icmpHandler.onException(host, exception);
            } else if (icmpContext.isReachableByIcmp()) {
                icmpHandler.onResponse(host, icmpContext.getIcmpResponseTime());
            } else {
                icmpHandler.onTimeout(host);
            }

            // A reachable host still stops the chain if cancelled during the ping. Only HTTP and
            // DLink stats are marked skipped here, since the ping itself ran; the DLink stats count
            // the master and each of its unit ids, so all of them are skipped.
            if (icmpContext.isReachableByIcmp() && !icmpContext.isCancelled() && !Thread.currentThread().isInterrupted()) {
                return false; // Continue
            } else {
                // Stop and increment stats
                final NetStats httpStats = icmpContext.getPipeline().getResults().getHttpStats();
                final NetStats dlinkStats = icmpContext.getPipeline().getResults().getDLinkStats();
                httpStats.incHostsSkipped();
                dlinkStats.incHostsSkipped(icmpContext.getNumHosts());
                return true; // Stop
            }
        } else {
            final NetStats icmpStats = icmpContext.getPipeline().getResults().getIcmpStats();
            final NetStats httpStats = icmpContext.getPipeline().getResults().getHttpStats();
            final NetStats dlinkStats = icmpContext.getPipeline().getResults().getDLinkStats();
            icmpStats.incHostsSkipped();
            httpStats.incHostsSkipped();
            dlinkStats.incHostsSkipped();
            return true; // Stop
        }
    }
}
