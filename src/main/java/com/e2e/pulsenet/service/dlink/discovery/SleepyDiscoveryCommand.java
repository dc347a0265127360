package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.util.UnitIdIterator;
import com.e2e.pulsenet.service.dlink.util.UnitIdRange;
import com.e2e.stingray.common.net.NetStats;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active discovery of sleepy remotes. It keeps them awake with periodic wakeup sequences while
 * reading register 104 from each configured unit ID.
 */
public class SleepyDiscoveryCommand extends AbstractDLinkDiscoveryCommand {
    private static final Logger logger = LoggerFactory.getLogger(SleepyDiscoveryCommand.class);

    /**
     * Creates a new SleepyDiscoveryCommand object. This object is
     * responsible for doing the sleepy remote discovery.
     *
     * @param connMgr the connection manager
     */
    protected SleepyDiscoveryCommand(final ConnectionManager connMgr) {
        super(SleepyDiscoveryCommand.class, connMgr);
    }

    /**
     * Run a discovery using sleepy discovery methods. If the
     * discovery is cancelled, the remaining discovery skipped. In the
     * event of an exception, the exception is swallowed, and the
     * discovery command is assumed to be completed.
     *
     * @param context the discovery context.
     * @param connection the DLinkConnection to use.
     *
     * @see AbstractDLinkDiscoveryCommand#discover( DLinkMasterContext,
     * IDLinkConnection )
     */
    @Override
    protected void discover(final DLinkMasterContext context, final IDLinkConnection connection) {
        final Collection<DLinkResponseMsg> responses = Lists.newArrayList();

        if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
            final NetStats dlinkStats = context.getPipeline().getResults().getDLinkStats();
            dlinkStats.incHostsSkipped();
            return;
        } else {
        	try {
        		logger.debug("Starting sleepy active discovery for: Master SerialNumber "
                        + context.getSerialNumber() + ", Master UnitID " + context.getUnitAddr() + ", Master Port "
                        + context.getDLinkTCPPort() + ", SleepInhibitDiscoveryTimeout "
                        + context.getDlinkServiceConfiguration().getSleepyDiscoverySleepInhibit()
                        + ", SleepyDiscoveryTimeout "
                        + context.getDlinkServiceConfiguration().getSleepyDiscoveryTimeout() + ", WakeUpIterations "
                        + context.getDlinkServiceConfiguration().getSleepyDiscoveryWakeupIterations() + ", WakeUpGap "
                        + context.getDlinkServiceConfiguration().getSleepyDiscoveryWakeupInterval() + ", unitIds "
                        + context.getUnitIds());

        		final int numWakeups = context.getDlinkServiceConfiguration().getSleepyDiscoveryWakeupIterations();
        		final int wakeupGap = context.getDlinkServiceConfiguration().getSleepyDiscoveryWakeupInterval();

        		// The same configured value serves as both the directed request timeout and the
        		// minimum gap between directed requests.
        		connection.setDirectedRequestTimeout(context.getDlinkServiceConfiguration().getSleepyDiscoveryTimeout());
        		connection.setMinDirectedRequestGap(context.getDlinkServiceConfiguration().getSleepyDiscoveryTimeout());

        		final int sleepInhibitTimeout = context.getDlinkServiceConfiguration().getSleepyDiscoverySleepInhibit();
        		// The timer starts already done (target time 0), so a wakeup is sent before the
        		// first unit ID.
        		final SleepInhibitTimer timer = new SleepInhibitTimer("DLink Sleep Inhibit Timer " + context.getHostAddress() + "/"
        						+ context.getDLinkTCPPort(),
        						sleepInhibitTimeout);

        		for (final Iterator<UnitIdRange> iter = new UnitIdIterator(context.getUnitIds()); iter.hasNext();) {
        			final UnitIdRange r = iter.next();

        			for (int unitId = r.getMinUnitId(); unitId <= r.getMaxUnitId(); unitId++) {
        				// wake up the transceivers once the sleep inhibit period has elapsed
        				if (timer.isDone()) {
        					timer.start();
        					// 65024 is the same address later passed to sendCancelWakeup.
        					connection.sendWakeupSequence(65024, true, numWakeups, wakeupGap, sleepInhibitTimeout);
        				}

        				// Break leaves only the current range. Later ranges still reach this
        				// check, so one more wakeup may be sent after cancellation.
        				if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
        					break;
        				}

        				final DLinkResponseMsg response =
        						DLinkUtils.getRegisterValue(connection, unitId, DLinkConstants.REGISTER_SERIAL_NUMBER, context.getDlinkServiceConfiguration().getActiveDiscoveryRetryCount(),
        								null);

        				// Null results are skipped. Unsuccessful ones are kept here but filtered
        				// out below.
        				if (response != null) {
        					responses.add(response);
        				}
        			}
        		}
        	} catch (final Exception e) {
        		logger.debug("Ignoring exception in sleepy discovery", e);
        	} finally {
        		try {
        			// The wakeup is always cancelled, and a failure to cancel is ignored.
        			connection.sendCancelWakeup(65024, true);
        		}
        		catch (final Exception e) {
        		}
        	}

        	final DLinkResults results = context.getPipeline().getResults();
        	// Counted as responded even if the scan threw or found nothing.
        	results.getDLinkStats().incHostsResponded();

        	for (final DLinkResponseMsg response : responses) {
        		if (!response.isSuccess())
        			continue;

        		// Every successful response is counted and recorded. Serial numbers are not
        		// checked against other masters here.
        		results.incEligibleDeviceCount();
        		final String serialNumber = response.getStringValue();
        		context.addResponse(serialNumber, response);
        	}
        }
    }

    @Override
    protected Intrusiveness getDiscoveryIntrusiveness() {
        return Intrusiveness.ACTIVE;
    }

    private static class SleepInhibitTimer {
        private final long millis;
        private long targetTime = 0;

        /**
         * Creates a new SleepInhibitTimer object.
         *
         * @param name the name
         * @param millis the millis
         */
        public SleepInhibitTimer(final String name, final long millis) {
            // The period ends 1 s early, e.g. 30000 ms gives 29000 ms. Below 1000 the period is
            // negative, so isDone is always true and every unit ID gets a wakeup.
            this.millis = millis - 1000; // Allow a 1s fudge factor
        }

        /**
         * Starts a new inhibit period if the previous one has elapsed.
         */
        public void start() {
            // Calling this during a running period is a no-op and does not extend it.
            if (!isDone())
                return;
            targetTime = System.currentTimeMillis() + millis;
        }

        /**
         * @return true if the current inhibit period has elapsed
         */
        public boolean isDone() {
            return System.currentTimeMillis() >= targetTime;
        }
    }
}
