/*
 * Turns the state of a running DLink discovery into result objects and hands them to a
 * DataSubmitter. Each run either submits a progress snapshot or, once endTask or cancelTask has
 * set the end flag, submits the final result once and then shuts the DiscoveryRunner down. For the
 * final result it walks every master context: it classifies the master as unreachable, a problem
 * master or eligible, then sorts that master's responding remotes into problem remotes and
 * eligible ones. Authorization state comes from the device service, which is looked up by serial
 * number.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.MdsData;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryResult;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.discovery.DiscoveryRunner;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.util.TopologyUtils;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;
import com.e2e.stingray.core.service.task.Task;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitDiscoveryResultsTask implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(SubmitDiscoveryResultsTask.class);

    /**
     * Model written for masters with no radio type and for ineligible masters.
     */
    public static final String UNKNOWN_MODEL = "-";
    /**
     * Fallback MODEL_NUMBER for a master whose device data has none.
     */
    public static final String DEFAULT_MODEL_NUMBER = "Dlink";

    private final String requestId;
    private final DiscoveryRunner discoveryRunner;
    private final DataSubmitter dataSubmitter;

    /**
     * Written by endTask or cancelTask on another thread and read by run, so it is volatile.
     */
    private volatile boolean endDiscoveryFlag;
    private Task timerServiceTask;
    /**
     * Copied into the final result's cancelled flag.
     */
    private volatile boolean cancelFlag;

    /**
     * Guarded by this object's monitor, so that only the first run after the end flag submits
     * final results.
     */
    private boolean completed;

    public SubmitDiscoveryResultsTask(String requestId, DiscoveryRunner discoveryRunner,
            DataSubmitter dataSubmitter)
    {
        this.requestId = requestId;
        this.discoveryRunner = discoveryRunner;
        this.dataSubmitter = dataSubmitter;
        this.endDiscoveryFlag = false;
        this.completed = false;
    }

    @Override
    public void run()
    {
        logger.debug("BEGIN run()");
        try
        {
            // Without the end flag, each run only reports progress.
            if (endDiscoveryFlag)
            {
                // A timer thread and another caller may both run this after the flag is set. The
                // check and set of completed under the lock make the second one return without
                // submitting.
                synchronized (this)
                {
                    if (completed)
                    {
                        return;
                    }
                    completed = true;
                }
                logger.info("end discovery results task");

                // Null when no timer task was set.
                if (timerServiceTask != null)
                {
                    timerServiceTask.cancel(false);
                }

                // The final result is built before shutdownNow(), because it reads the contexts
                // and timestamps held by the runner's results. The runner is shut down even when
                // building or submitting it fails.
                try
                {
                    submitFinalResults();
                }
                finally
                {
                    discoveryRunner.shutdownNow();
                }
            }
            else
            {
                // Progress snapshot with the runner's current percentages and eligible count. It
                // is never marked complete.
                dataSubmitter.submit(createPnSdDiscoveryResult());
            }
        }
        finally
        {
            logger.debug("END run()");
        }
    }

    /**
     * Builds a partial result for the given request, always marked not cancelled. Start and end
     * times are left for the caller to set.
     */
    public static DlinkDiscoveryResult createPnSdDiscoveryResult(String requestId,
            double icmpProgress, double dlinkProgress, int eligibleDeviceCount)
    {
        DlinkDiscoveryResult result = new DlinkDiscoveryResult(requestId);
        result.setIcmpProgress(icmpProgress);
        result.setDlinkProgress(dlinkProgress);
        result.setEligibleDeviceCount(eligibleDeviceCount);
        result.setCancelled(false);
        return result;
    }

    /**
     * Reads the runner's current results. The ICMP and DLink percentages and the runner's eligible
     * count are passed straight through.
     */
    private DlinkDiscoveryResult createPnSdDiscoveryResult()
    {
        DLinkResults pipelineResults = discoveryRunner.getResults();
        return createPnSdDiscoveryResult(requestId, pipelineResults.getIcmpStats()
                .getPercentComplete(), pipelineResults.getDLinkStats().getPercentComplete(),
                pipelineResults.getEligibleDeviceCount());
    }

    /**
     * Builds and submits the one complete result. The eligible count computed here replaces the
     * one copied from the runner.
     */
    private void submitFinalResults()
    {
        logger.debug("Begin mapping discovery result to the topology");

        Collection<DLinkMasterContext> contexts = discoveryRunner.getResults().getContexts();
        logger.debug("List of discovery result contexts:" + contexts);

        // The progress values taken from the runner are overwritten with 100 before submission.
        DlinkDiscoveryResult dlinkDiscoveryResult = createPnSdDiscoveryResult();
        dlinkDiscoveryResult.setStartTime(discoveryRunner.getResults().getStartTimestamp());
        dlinkDiscoveryResult.setEndTime(discoveryRunner.getResults().getEndTimestamp());
        // Counts each eligible master and each remote that is added as eligible.
        int eligibleDeviceCount = 0;

        for (final DLinkMasterContext context : contexts)
        {
            if (context == null)
            {
                continue;
            }

            // Unreachable masters carry no serial number in their device entry, so they are
            // reported only by host and port.
            if (unreachableMaster(context))
            {
                logger.debug("Failed to connect to the master of the context=" + context);
                Device master = createIneligibleMaster(context);
                dlinkDiscoveryResult.getIneligibleAPs().add(master.getId());
                dlinkDiscoveryResult.getDevices().add(master);
                continue;
            }

            // networkInfoUpdated is only evaluated for authorized masters, because it needs the
            // stored device.
            boolean isAuthorizedMaster = isAuthorizedMaster(context);
            boolean networkInfoUpdated = isAuthorizedMaster && isModifiedAuthorizedMaster(context);
            logger.debug("isAuthorizedMaster=" + isAuthorizedMaster + ", networkInfoUpdated="
                    + networkInfoUpdated);

            Device master = createMaster(context, isAuthorizedMaster, networkInfoUpdated);
            // The master is built before this check so that its problem list is copied into the
            // device entry.
            if (problemMaster(context)) // Master has a problem, don't bother looking at the remotes
            {
                logger.debug("Found a problem master: " + master.getId());
                dlinkDiscoveryResult.getProblemAPs().add(master.getId());
                dlinkDiscoveryResult.getDevices().add(master);
                continue;
            }
            // The master is counted here even when it is later left out of the devices list.
            eligibleDeviceCount++;

            boolean foundUnauthorizedRemote = false;
            final String masterSerialNumber = context.getSerialNumber();

            // Each entry identifies one responder to this master. Its responses are searched for a
            // serial-number register.
            Collection<String> serialNumbers = context.getResponseSerialNumbers();

            // Distinguish problem remotes that has same unit address
            HashMultimap<Integer, Device> unitAddrToDiscoveryRemoteMultimap = HashMultimap.create();

            // Remote under this master that already in authorization.
            Collection<Device> authorizedRemotesUnderMaster = Collections2.filter(
                    context.getAuthorizedDevices(), new Predicate<Device>()
                    {
                        @Override
                        public boolean apply(Device authorizedDevice)
                        {
                            // A stored device counts as under this master when its ACCESS_POINT
                            // data equals the master's serial number. Collections2.filter returns
                            // a lazy view over the authorized devices.
                            return masterSerialNumber.equals(authorizedDevice
                                    .getDataAsString(CoreDeviceData.ACCESS_POINT));
                        }
                    });

            // Remote address to authorized remote map under the same master
            HashMap<String, Device> unitAddrToAuthorizedRemoteMap = Maps.newHashMap(Maps
                    .uniqueIndex(authorizedRemotesUnderMaster, new Function<Device, String>()
                    {
                        @Override
                        public String apply(Device authorizedRemote)
                        {
                            // Keys are UNIT_ID strings. Maps.uniqueIndex throws if two authorized
                            // remotes under this master share one. Copying into a HashMap makes
                            // the index mutable for the put below.
                            return authorizedRemote.getDataAsString(CoreDeviceData.UNIT_ID);
                        }
                    }));

            for (String contextSerialNumber : serialNumbers)
            {
                Collection<DLinkResponseMsg> responses = context.getResponses(contextSerialNumber);

                // Every branch below ends in a break, so at most one serial-number response is
                // used per responder.
                for (DLinkResponseMsg response : responses)
                {
                    // Only the response carrying the unit's serial number is of interest
                    if (response.getRegister() != DLinkConstants.REGISTER_SERIAL_NUMBER)
                        continue;

                    String serialNumber = response.getStringValue();

                    // Ends the scan of this responder's responses, so the master's own answer is
                    // never added as a remote.
                    if (masterSerialNumber.equals(serialNumber)) // skip the master
                        break;

                    // Null means the remote's serial is not yet authorized.
                    Device remoteAuthorizedDevice = findDeviceBySerial(serialNumber);
                    // Depends on createMaster having already set NETWORK_MODE on the master.
                    Device remoteDiscoveryEntry = createRemote(response, master);

                    // A serial already stored as an access point cannot be offered as a remote. It
                    // is flagged with a role problem and reported as a problem remote.
                    if (DLinkUtils.isAccessPoint(remoteAuthorizedDevice))
                    {
                        // The existing list is copied before adding to it, so the device's own
                        // list is not changed in place.
                        List<DiscoveryProblem> problems = new ArrayList<>(
                                remoteDiscoveryEntry
                                        .getDataAsList(CoreDeviceData.DISCOVERY_PROBLEMS));
                        problems.add(DlinkDiscoveryProblem.DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE);
                        remoteDiscoveryEntry.setData(CoreDeviceData.DISCOVERY_PROBLEMS, problems);
                        dlinkDiscoveryResult.getProblemRemotes().add(remoteDiscoveryEntry.getId());
                        dlinkDiscoveryResult.getDevices().add(remoteDiscoveryEntry);
                    }
                    else if (remoteAuthorizedDevice == null)
                    {
                        // New remotes are grouped by unit address; their collisions are decided
                        // after all responders are seen.
                        unitAddrToDiscoveryRemoteMultimap.put(response.getUnitAddr(),
                                remoteDiscoveryEntry);
                    }
                    else
                    {
                        // An authorized remote is offered again only when it is not already known
                        // to this master's connection state. If the master itself is not stored,
                        // or has no connection state, it is always offered.
                        if (isRemoteAuthorizedUnderDifferentMastersAndNotInSameCluster(
                                findDeviceBySerial(masterSerialNumber), remoteAuthorizedDevice))
                        {
                            logger.debug("Found a device with serial number = " + serialNumber);
                            foundUnauthorizedRemote = true;
                            dlinkDiscoveryResult.getDevices().add(remoteDiscoveryEntry);
                            eligibleDeviceCount++;
                            // The remote is recorded under its stored UNIT_ID, so a new remote
                            // with the same address collides with it below.
                            unitAddrToAuthorizedRemoteMap
                                    .put(remoteAuthorizedDevice
                                            .getDataAsString(CoreDeviceData.UNIT_ID),
                                            remoteAuthorizedDevice);
                        }
                    }
                    break;
                }
            }

            // One entry per unit address that was seen on new remotes.
            for (Map.Entry<Integer, Collection<Device>> entry : unitAddrToDiscoveryRemoteMultimap
                    .asMap().entrySet())
            {
                List<Device> discoveryRemotes = Lists.newArrayList(entry.getValue());
                int size = discoveryRemotes.size();
                // Example: two new remotes at address 5 are both flagged. One new remote at
                // address 7 is flagged if an authorized remote of this master has UNIT_ID "7". A
                // lone remote with no match is eligible.
                if (size >= 2
                        || (size == 1 && unitAddrToAuthorizedRemoteMap.containsKey(entry.getKey()
                                .toString())))
                {
                    for (Device remoteDiscoveryEntry : discoveryRemotes)
                    {
                        List<DiscoveryProblem> problems = new ArrayList<>(
                                remoteDiscoveryEntry
                                        .getDataAsList(CoreDeviceData.DISCOVERY_PROBLEMS));
                        problems.add(DlinkDiscoveryProblem.DEVICEHAVESAMEUNITID);
                        remoteDiscoveryEntry.setData(CoreDeviceData.DISCOVERY_PROBLEMS, problems);
                        dlinkDiscoveryResult.getProblemRemotes().add(remoteDiscoveryEntry.getId());
                        dlinkDiscoveryResult.getDevices().add(remoteDiscoveryEntry);
                    }
                }
                else
                {
                    // Exactly one remote remains in this branch, because size is then 1 with no
                    // authorized match.
                    Device remoteDiscoveryEntry = discoveryRemotes.get(0);
                    logger.debug("Found a device with serial number = "
                            + remoteDiscoveryEntry.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
                    foundUnauthorizedRemote = true;
                    dlinkDiscoveryResult.getDevices().add(remoteDiscoveryEntry);
                    eligibleDeviceCount++;
                }
            }

            // An authorized master with unchanged host and port and no new remotes is left out of
            // the devices list.
            if (!isAuthorizedMaster || networkInfoUpdated || foundUnauthorizedRemote)
            {
                logger.debug("Add new master: " + master.getId());
                dlinkDiscoveryResult.getDevices().add(master);
            }
        }
        logger.debug("Number of eligible devices: " + eligibleDeviceCount);
        dlinkDiscoveryResult.setIcmpProgress(100d);
        dlinkDiscoveryResult.setDlinkProgress(100d);
        dlinkDiscoveryResult.setComplete(true);
        // Reflects cancelTask. endTask alone leaves it false.
        dlinkDiscoveryResult.setCancelled(cancelFlag);
        dlinkDiscoveryResult.setEligibleDeviceCount(eligibleDeviceCount);

        logger.debug("End mapping discovery result to the topology & submit the data");
        dataSubmitter.submit(dlinkDiscoveryResult);
    }

    /**
     * Returns true when the remote may be offered under this master. That holds when the master is
     * not stored or has no connection state. Otherwise it holds when the top-level connection
     * state has no master with the remote's stored ACCESS_POINT serial.
     */
    private boolean isRemoteAuthorizedUnderDifferentMastersAndNotInSameCluster(
            Device masterAuthorizedDevice, Device remoteAuthorizedDevice)
    {
        if (masterAuthorizedDevice != null)
        {
            ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService()
                    .getConnectionStateDetails(masterAuthorizedDevice);

            if (connStateDetails != null)
            {
                // Uses the parent connection state when there is one, so the check covers all
                // masters grouped under it, not just this one.
                AbstractPersistentConnectionStateDetails topConnectionStateDetails = ObjectUtils
                        .defaultIfNull(connStateDetails.getParentConnectionStateDetails(),
                                connStateDetails);
                return !topConnectionStateDetails.hasMasterWithSerialNumber(remoteAuthorizedDevice
                        .getDataAsString(CoreDeviceData.ACCESS_POINT));
            }
        }

        return true;
    }

    /**
     * Any discovery problem on the context marks the whole master as a problem.
     */
    private static boolean problemMaster(final DLinkMasterContext context)
    {
        return !context.getDiscoveryProblems().isEmpty();
    }

    /**
     * True when the serial maps to a stored device that DLinkUtils accepts as a DLink master.
     */
    private static boolean isAuthorizedMaster(final DLinkMasterContext context)
    {
        return DLinkUtils.isDLinkMaster(findDeviceBySerial(context.getSerialNumber()));
    }

    private static Device findDeviceBySerial(String serialNumber)
    {
        return DlinkServiceLocator.getDlinkDeviceService().findDeviceBySerial(serialNumber);
    }

    /**
     * Reports whether the stored master's network endpoint differs from the one seen during
     * discovery. Example: same address, context port 20000, stored PORT 20001, gives true.
     */
    private static boolean isModifiedAuthorizedMaster(final DLinkMasterContext context)
    {
        if (!isAuthorizedMaster(context))
        {
            return false; // Should never happen
        }

        // hostAddr is the receiver of equals, so a null stored IP_ADDRESS yields true rather than
        // an exception.
        String hostAddr = context.getHostAddress();
        int hostPort = context.getDLinkTCPPort();
        Device authDev = findDeviceBySerial(context.getSerialNumber());
        String devHostAddr = authDev.getDataAsString(CoreDeviceData.IP_ADDRESS);
        int devPort = authDev.getDataAsInteger(CoreDeviceData.PORT);

        return !hostAddr.equals(devHostAddr) || hostPort != devPort;
    }

    /**
     * Seeded contexts must answer over DLink and report a serial. Unseeded ones are unreachable
     * only when they answer ICMP but not DLink, or have a blank serial. An unseeded context that
     * answers neither, but has a serial, is not treated as unreachable here.
     */
    private static boolean unreachableMaster(final DLinkMasterContext context)
    {
        if (context.isSeeded())
        {
            return !context.isReachableByDLink()
                    || StringUtils.isBlank(context.getSerialNumber());
        }
        else
        {
            if ((context.isReachableByIcmp() && !context.isReachableByDLink())
                    || StringUtils.isBlank(context.getSerialNumber()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an unauthorized access-point entry from host address and DLink port alone, with no
     * serial number or unit address.
     */
    private static Device createIneligibleMaster(final DLinkMasterContext context)
    {
        Device master = TopologyUtils.createPnSdDiscoveryAccessPoint("", "", false,
                context.getHostAddress(), Integer.toString(context.getDLinkTCPPort()));
        master.setData(CoreDeviceData.DISCOVERY_TIME, new Date());
        master.setData(CoreDeviceData.MODEL, UNKNOWN_MODEL);
        return master;
    }

    /**
     * Builds the discovery entry for a reachable master. It carries identity, endpoint, radio
     * details, problems and the credentials used during discovery.
     */
    public static Device createMaster(final DLinkMasterContext context, boolean isAuthorized,
            boolean networkInfoUpdated)
    {
        Device master = TopologyUtils.createPnSdDiscoveryAccessPoint(context.getSerialNumber(),
                context.getUnitAddr(), isAuthorized, context.getHostAddress(),
                Integer.toString(context.getDLinkTCPPort()));

        master.setData(CoreDeviceData.DISCOVERY_TIME, new Date());

        // A null radio type becomes UNKNOWN_MODEL rather than a "null" string.
        String radioType = context.getRadioType() == null ? UNKNOWN_MODEL : context.getRadioType()
                .toString();
        master.setData(CoreDeviceData.MODEL, radioType);
        // Keeps any MODEL_NUMBER that TopologyUtils already set on the new device. Otherwise it
        // uses DEFAULT_MODEL_NUMBER.
        master.setData(
                CoreDeviceData.MODEL_NUMBER,
                Optional.ofNullable(master.getDataAsString(CoreDeviceData.MODEL_NUMBER)).orElse(
                        DEFAULT_MODEL_NUMBER));

        master.setData(CoreDeviceData.DISCOVERY_MODIFIED, networkInfoUpdated);
        // An empty problem list is stored as null instead of an empty list.
        master.setData(
                CoreDeviceData.DISCOVERY_PROBLEMS,
                !context.getDiscoveryProblems().isEmpty() ? context.getDiscoveryProblems() : null);

        // createRemote copies this value into every remote of the master.
        master.setData(MdsData.NETWORK_MODE, getNetworkMode(context));
        master.setData(MdsData.ALARM_SENSE, context.getAlarmSense());
        master.setData(MdsData.DUAL_RADIO_CONFIG, context.getDualRadioConfig());
        master.setData(MdsData.SD_RADIO_MODE, context.getSdRadioMode());

        // Credentials from the context are copied into the device data that goes to the submitter.
        master.setData(CoreDeviceData.TLS_PASSPHRASE, context.getTlsPassphrase());
        master.setData(CoreDeviceData.SSH_USER, context.getUser());
        master.setData(CoreDeviceData.SSH_PASSWORD, context.getPassword());

        return master;
    }

    /**
     * Builds a remote entry from a serial-number response, stamped with the current time and
     * linked to the given master.
     */
    public static Device createRemote(DLinkResponseMsg response, Device master)
    {
        String serialNumber = response.getStringValue();
        // The integer unit address is stored as a decimal string, matching the UNIT_ID keys used
        // for collision checks.
        String unitAddr = Integer.toString(response.getUnitAddr());
        return DLinkUtils.createDiscoveryRemote(serialNumber, unitAddr, new Date(), master,
                master.getDataAsString(MdsData.NETWORK_MODE));
    }

    /**
     * A sleepy discovery maps to SLEEP. Every other context maps to NONE.
     */
    public static String getNetworkMode(final DLinkMasterContext context)
    {
        return context.isSleepyDiscovery() ? NetworkMode.SLEEP.toProperty() : NetworkMode.NONE
                .toProperty();
    }

    /**
     * Only sets the flag. Final results are submitted by the next run, whichever thread calls it.
     */
    public void endTask()
    {
        this.endDiscoveryFlag = true;
    }

    /**
     * cancelFlag is written before the volatile end flag. Any run that sees the end flag therefore
     * also sees the cancellation.
     */
    public void cancelTask()
    {
        this.cancelFlag = true;
        this.endDiscoveryFlag = true;
    }

    /**
     * Cancelled by the ending run, before final results are built.
     */
    public void setTimerServiceTask(Task timerServiceTask)
    {
        this.timerServiceTask = timerServiceTask;
    }
}
