/*
 * Collects the serial numbers of remotes heard through a master connection and records the new
 * ones in the master context. discover picks one of two strategies. SD radios in a listed mode
 * with suitable firmware first find unit ids by node discovery, then read each serial register
 * directly. All other cases run repeated trending reads of the serial register. Responses gather
 * in a set, and each successful one whose serial number no other master context already claims is
 * stored and counted as eligible.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.stingray.common.net.NetStats;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassiveDiscoveryCommand extends AbstractDLinkDiscoveryCommand {
	private static final Logger		logger					= LoggerFactory.getLogger(PassiveDiscoveryCommand.class);
	/**
	 * Being in this set is not enough on its own; isSdPacketWithMacDiscovery also needs an SD
	 * radio and a firmware revision accepted by revSupportsNodeDiscovery.
	 */
	private static final EnumSet<SdRadioMode> SD_DISCOVERY_MODES = EnumSet.of(SdRadioMode.PACKET, SdRadioMode.PACKETWITHMAC);

	/**
     * Creates a new PassiveDiscoveryCommand object.
     *
     * @param connMgr the connection manager
     */
    PassiveDiscoveryCommand(final ConnectionManager connMgr) {
        super(PassiveDiscoveryCommand.class, connMgr);
    }

    /**
     * All three conditions must hold. For example, an SD radio in PACKET mode with a revision that
     * revSupportsNodeDiscovery rejects falls back to Passive.
     */
    private boolean isSdPacketWithMacDiscovery(final DLinkMasterContext context) {
        return context.getRadioType() == DLinkRadioType.SD && SD_DISCOVERY_MODES.contains(context.getSdRadioMode())
                && revSupportsNodeDiscovery(context.getFirmwareRev());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void discover(final DLinkMasterContext context, final IDLinkConnection connection) {
    	final DiscoveryStrategy discovery = isSdPacketWithMacDiscovery(context) ? new SdPacketWithMacDiscovery() : new Passive();

    	logger.debug("using discovery method: " + discovery);
        final DlinkServiceConfiguration dlinkConfiguration = context.getDlinkServiceConfiguration();
        logger.info(
                "Starting passive discovery ({}:{}) - Master serial/unit ID={}/{}, Timeout={}, Trending Interval={}, Repeats={}",
                new Object[]{
                    context.getHostAddress(),
                    String.valueOf(context.getDLinkTCPPort()),
                    String.valueOf(context.getSerialNumber()),
                    context.getUnitAddr(),
                    String.valueOf(dlinkConfiguration.getPassiveDiscoveryTimeout()),
                    String.valueOf(dlinkConfiguration.getPassiveDiscoveryRepeatInterval()),
                    String.valueOf(dlinkConfiguration.getPassiveDiscoveryRepeats())});

        // The timeout comes from the strategy, not from the logged setting. It is 255 s (255000
        // ms) for node discovery and the configured passive timeout otherwise, so the logged
        // Timeout may differ from the one applied.
        final int passiveDiscoveryTimeout = discovery.getTimeout(context);
        final int passiveRepeatTrendingInterval = dlinkConfiguration.getPassiveDiscoveryRepeatInterval();

        // Both connection settings are applied before the cancellation check, so they stay set
        // even when discovery is then skipped.
        connection.setDiscoveryPassiveRepeatTrendingInterval(passiveRepeatTrendingInterval);
        connection.setMaxTrendingRequestGap(passiveDiscoveryTimeout);

        // A cancelled or interrupted run counts the host as skipped and records no responses.
        if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
            final NetStats dlinkStats = context.getPipeline().getResults().getDLinkStats();
            dlinkStats.incHostsSkipped();
            return;
        }

        // A hash set keeps only one of any responses that are equal under DLinkResponseMsg's
        // equals.
        final Collection<DLinkResponseMsg> responses = Sets.newHashSet();
        try {
        	// The strategy adds to responses as it goes, so anything collected before an exception
        	// is still processed below.
        	discovery.discover(connection, context, responses);
        } catch (final Exception e) {
        	// Don't crash.  We may have good passive packets that we can use
        	logger.error("got exception during discovery. continuing with what was collected so far. ", e);
        }

        final DLinkResults results = context.getPipeline().getResults();
        // The host is counted as responded whenever this point is reached, even if the strategy
        // threw or found nothing.
        results.getDLinkStats().incHostsResponded();
        logger.debug("Passive discovery found: " + responses.size() + " devices");

        for (final DLinkResponseMsg response : responses) {
            if (!response.isSuccess()) {
                continue;
            }

            final String serialNumber = response.getStringValue();
            // A serial number already tied to another master context is left to that master. Only
            // unclaimed ones are added, counted as eligible and stored by serial number.
            final Collection<DLinkMasterContext> masterContexts = context.getExistingMasterContextsAssociatedWithDiscoveredSerialNumber(serialNumber);
            if (CollectionUtils.isEmpty(masterContexts)) {
                context.addDiscoveredSerialNumber(serialNumber);
                results.incEligibleDeviceCount();

                context.addResponse(serialNumber, response);
                logger.debug("Passive discovery found device : " + serialNumber);
            } else {
                logger.info("Remote is already discovered through other discovering master, the serial number of the remote is: {}",
                        serialNumber);
            }
        }
    }

    @Override
    protected Intrusiveness getDiscoveryIntrusiveness() {
        return Intrusiveness.PASSIVE;
    }

    /**
     * discover adds into the collection the caller passes in. getTimeout supplies the value handed
     * to setMaxTrendingRequestGap.
     */
    private interface DiscoveryStrategy {
    	void discover(IDLinkConnection connection, DLinkMasterContext context, Collection<DLinkResponseMsg> responses) throws SocketException, IOException;
    	int getTimeout(DLinkMasterContext context);
    }

    private class SdPacketWithMacDiscovery implements DiscoveryStrategy {
    	@Override public void discover(final IDLinkConnection connection, final DLinkMasterContext context, final Collection<DLinkResponseMsg> responses) throws SocketException, IOException {
    		final Collection<DLinkResponseMsg> unitIdResponses = Sets.newHashSet();

	        // Repeats counts extra passes, so a setting of 2 passes 3 as the discovery count.
	        final int numDiscoveries = context.getDlinkServiceConfiguration().getPassiveDiscoveryRepeats() + 1;
    		logger.debug("Starting SD node discovery (0x71) with " + numDiscoveries + " repeats and max delay of 255 seconds.");
    		// unitIdResponses holds unit-id replies only; serial numbers are read next, one unit
    		// address at a time.
    		connection.getNodeDiscoveryValues(255, numDiscoveries, true, unitIdResponses, context.getCancelFlag());
    		logger.debug("Got SD node discovery (0x71) results with " + unitIdResponses.size() + " responses");

    		logger.debug("Start actively getting serial numbers.");
    		for (final DLinkResponseMsg uid : unitIdResponses) {
    			// Only success messages are kept, so a unit whose read fails adds nothing to
    			// responses.
    			final DLinkResponseMsg sn = connection.getRegisterValue(uid.getUnitAddr(), DLinkConstants.REGISTER_SERIAL_NUMBER, true, null);
    			if (DLinkUtils.isSuccessMsg(sn))
    				responses.add(sn);
    		}
    		logger.debug("Got serial number results with " + responses.size() + "responses");
    	}

    	@Override public int getTimeout(final DLinkMasterContext context) {
    		// 255 seconds as milliseconds, 255000, matching the 255 max delay passed in discover.
    		return (int)TimeUnit.SECONDS.toMillis(255);
    	}

		@Override
		public String toString() {
			return "discover node discovery (0x71)";
		}
    };

    private class Passive implements DiscoveryStrategy {
		@Override
		public void discover(final IDLinkConnection connection, final DLinkMasterContext context,
				final Collection<DLinkResponseMsg> responses) throws SocketException, IOException {

	        final int numDiscoveries = context.getDlinkServiceConfiguration().getPassiveDiscoveryRepeats() + 1;
	        // Cancellation and interrupt are checked only between passes; within a pass the
	        // connection gets the cancel flag.
	        for (int i = 0; i < numDiscoveries && !context.isCancelled() && !Thread.currentThread().isInterrupted(); i++) {
	            logger.debug("Starting a passive discovery pass: " + i + " of " + numDiscoveries);
	            // Every pass adds to the same responses set, so a remote heard in several passes
	            // is kept once when its messages are equal.
	            connection.getTrendingRegisterValues(DLinkConstants.REGISTER_SERIAL_NUMBER, false, responses, context.getCancelFlag());
	        }
	        logger.debug("Passive discovery complete");
		}

    	@Override public int getTimeout(final DLinkMasterContext context) {
    		return context.getDlinkServiceConfiguration().getPassiveDiscoveryTimeout();
    	};

    	@Override
		public String toString() {
			return "passive discovery (0x7E)";
		}
    };
}
