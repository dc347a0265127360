package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.model.dlink.CollectionSize;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.util.CollectionDefinition;
import com.e2e.pulsenet.service.dlink.util.CollectionDefinitionFactory;
import com.e2e.pulsenet.service.dlink.util.DlinkSchedule;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Atomics;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will be used to store the information on the connection between the dLinkProxy and its
 * clients.
 *
 */
public abstract class AbstractPersistentConnectionStateDetails
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractPersistentConnectionStateDetails.class);

    /** Register used for continuous discovery polls. */
    private static final int DISCOVERY_REGISTER = 104;

    protected ConnectionDetailKey connectionDetailKey;

    abstract public Collection<? extends AbstractPersistentConnectionStateDetails> getSerialNumberMatchedMembers();

    abstract public Collection<? extends AbstractPersistentConnectionStateDetails> getSerialNumberUnmatchedMembers();

    abstract public void updateMasterReportingUnexpectedSerialNumber(Set<String> serialNumbers);

    public boolean isHRC() {
        return this instanceof HRCConnectionStateDetails;
    }

    /** Parent HRCConnectionStateDetails */
    private HRCConnectionStateDetails parentConnectionStateDetails;

    public final static int CONTINUOUS_COLLECTION_TIMER = 0;
    public final static int CONTINUOUS_POLL_TIMER = 1;

    /**
     * Serial number to device map with a response counter per remote; the master itself is not
     * kept here. One instance may be shared by several connection details, so every method
     * touching the map takes this object's lock.
     */
    private class AuthorizedRemoteDeviceDetails implements Mergeable<AuthorizedRemoteDeviceDetails>
    {
        private class AuthorizedDeviceBag
        {
            private final Device authorizedDevice;
            private final DeviceResponseCounter responseCounter;

            public AuthorizedDeviceBag(Device authorizedDevice)
            {
                Preconditions.checkArgument(authorizedDevice != null, "Authorized device must not be null");
                this.authorizedDevice = authorizedDevice;
                responseCounter = new DeviceResponseCounter(authorizedDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
            }

            /**
             * The Device is shared with the source bag. The counter is a new object built from the
             * source's counter.
             */
            public AuthorizedDeviceBag(AuthorizedDeviceBag authorizedDeviceBag)
            {
                this.authorizedDevice = authorizedDeviceBag.authorizedDevice;
                responseCounter = new DeviceResponseCounter(authorizedDeviceBag.responseCounter);
            }

            public Device getAuthorizedDevice()
            {
                return authorizedDevice;
            }

            public DeviceResponseCounter getResponseCounter()
            {
                return responseCounter;
            }

            /**
             * Uses the forgive count in force at the time of the call, not the one at
             * construction.
             */
            public void resetDeviceCounter()
            {
                responseCounter.resetCounter(getForgiveMissedResponses());
            }

            public void resetDeviceCounter(int count)
            {
                responseCounter.resetCounter(count);
            }
        }

        /**
         * Map of authorized remote device serial numbers and authorized device object.
         */
        private final Map<String, AuthorizedDeviceBag> serialNumberToAuthorizedDeviceBag;

        public AuthorizedRemoteDeviceDetails()
        {
            serialNumberToAuthorizedDeviceBag = Maps.newHashMap();
        }

        public AuthorizedRemoteDeviceDetails(final AuthorizedRemoteDeviceDetails authorizedRemoteDeviceDetail)
        {
            Preconditions.checkArgument(authorizedRemoteDeviceDetail != null, "Athorized remote device detail must not be null");
            serialNumberToAuthorizedDeviceBag = Maps.newHashMap();
            for (Map.Entry<String, AuthorizedDeviceBag> entry : authorizedRemoteDeviceDetail.serialNumberToAuthorizedDeviceBag.entrySet())
            {
                serialNumberToAuthorizedDeviceBag.put(entry.getKey(), new AuthorizedDeviceBag(entry.getValue()));
            }
        }

        /**
         * Reset the response counter of the device with the given serial number to flag it is available.
         */
        public void resetRemoteAvailability(String serialNumber)
        {
            synchronized (this)
            {
                AuthorizedDeviceBag authorizedDeviceBag = serialNumberToAuthorizedDeviceBag.get(serialNumber);
                if (authorizedDeviceBag != null)
                {
                    authorizedDeviceBag.resetDeviceCounter();
                }
            }
        }

        /**
         * Get the available device count. It is the number of remotes plus one, since the master
         * device is not included in the map.
         *
         * @return number of devices that are available for the master
         */
        public int getAvailableDeviceCount()
        {
            synchronized (this)
            {
                // Example: three remotes give 4.
                return serialNumberToAuthorizedDeviceBag.size() + 1;
            }
        }

        /**
         * Reset all devices in availability map with the given count.
         */
        public void resetAvailabilityMap(int resetCount)
        {
            synchronized (this)
            {
                for (AuthorizedDeviceBag authorizedDeviceBag : serialNumberToAuthorizedDeviceBag.values())
                {
                    authorizedDeviceBag.resetDeviceCounter(resetCount);
                }
            }
        }

        /**
         * Get copy of remote availability map.
         */
        public Map<String, DeviceResponseCounter> getRemoteAvailabilityMap()
        {
            synchronized (this)
            {
                // The map is a new copy, but its values are the live counter objects, so changes
                // made through them reach the stored state.
                return Maps.newHashMap(Maps.transformValues(serialNumberToAuthorizedDeviceBag, new Function<AuthorizedDeviceBag, DeviceResponseCounter>()
                {
                    @Override
                    public DeviceResponseCounter apply(AuthorizedDeviceBag input)
                    {
                        return input.getResponseCounter();
                    }
                }));
            }
        }

        /**
         * Add the given remote devices, keyed by their serial numbers.
         */
        public void addDownstreamDevices(Collection<Device> authorizedRemote)
        {
            if (authorizedRemote != null)
            {
                synchronized (this)
                {
                    for (Device device : authorizedRemote)
                    {
                        AuthorizedDeviceBag authorizedDeviceBag = new AuthorizedDeviceBag(device);
                        // A second device with the same serial number replaces the earlier bag, so
                        // it starts with a new counter; only first-time serial numbers are logged.
                        // A null collection is ignored, and a null element fails the bag's
                        // precondition.
                        if (serialNumberToAuthorizedDeviceBag.put(device.getDataAsString(CoreDeviceData.SERIAL_NUMBER),
                                authorizedDeviceBag) == null)
                        {
                            logger.debug("Added downstream device {} for master {}",
                                    device.getDataAsString(CoreDeviceData.SERIAL_NUMBER),
                                    device.getDataAsString(CoreDeviceData.ACCESS_POINT));
                        }
                    }
                }
            }
        }

        public void clearDownstreamDevices()
        {
            synchronized (this)
            {
                serialNumberToAuthorizedDeviceBag.clear();
            }
        }

        /**
         * Get a copy of the list of downstream devices.
         */
        public Collection<Device> getDownstreamDevices()
        {
            synchronized (this)
            {
                // A new list, but the Device objects are the stored ones.
                return Lists.newArrayList(Collections2.transform(serialNumberToAuthorizedDeviceBag.values(), new Function<AuthorizedDeviceBag, Device>()
                {
                    @Override
                    public Device apply(AuthorizedDeviceBag input)
                    {
                        return input.getAuthorizedDevice();
                    }
                }));
            }
        }

        @Override
        public AuthorizedRemoteDeviceDetails merge(AuthorizedRemoteDeviceDetails  anotherAuthorizedRemoteDeviceDetails)
        {
            Preconditions.checkArgument(anotherAuthorizedRemoteDeviceDetails != null, "Can't merge with null authorized remote device details");
            // bail out if we try to merge to ourselves
            if (this == anotherAuthorizedRemoteDeviceDetails)
            {
                return this;
            }
            synchronized(this)
            {
                // For a serial number present in both maps, the other side's bag wins. The bag
                // objects themselves move over, not copies of them.
                serialNumberToAuthorizedDeviceBag.putAll(anotherAuthorizedRemoteDeviceDetails.serialNumberToAuthorizedDeviceBag);
            }
            return this;
        }
    }

    /**
     * Per-cycle progress: config index, perf iterator, last register, timer deadlines, and what
     * has been seen so far. It is shared between connections the same way as the authorized
     * details.
     */
    private class ContinuousCollectionDetails implements Mergeable<ContinuousCollectionDetails>
    {
        private long nextPassiveResponseTimeoutTime = 0;
        private long nextPassivePollTimeoutTime = 0;
        private boolean isLastPerfRegister = false;
        private boolean isLastConfRegister = false;
        private boolean isLastDiscoveryRegister = false;
        private long lastPollTime = 0;
        private long lastConfigPollTime = 0;
        private int lastRegister = 0;

        private Iterator<Integer> perfIter;

        private final Set<String> seenUnitIds;
        private final Set<String> seenSerialNumbers;
        /**
         * -1 means no config pass has started. Values from 0 up to the config list size track
         * progress through a pass.
         */
        private int configIdx = - 1;
        private int collectionTimedOutCount = 0;

        private final PnSdRadioCache remotesToSubmit;

        /**
         * this() must run first so the sets and the cache exist before update fills them.
         */
        public ContinuousCollectionDetails (ContinuousCollectionDetails anotherContinuousCollectionDetails)
        {
            this();
            update(anotherContinuousCollectionDetails);
        }

        public ContinuousCollectionDetails()
        {
            seenUnitIds = Sets.newHashSet();
            seenSerialNumbers = Sets.newHashSet();
            remotesToSubmit = new PnSdRadioCache();
        }

        /**
         * Copies every scalar field from the other object, then adds its seen sets and queued
         * remotes to this one's. The perf iterator is rebuilt from this object's definition and
         * lined up with the other's position, not shared.
         */
        public void update(ContinuousCollectionDetails anotherContinuousCollectionDetails)
        {
            // bail out if we try to update ourselves
            if (this == anotherContinuousCollectionDetails)
            {
                return;
            }
            synchronized (this)
            {
                collectionTimedOutCount = anotherContinuousCollectionDetails.collectionTimedOutCount;
                configIdx = anotherContinuousCollectionDetails.configIdx;
                isLastConfRegister = anotherContinuousCollectionDetails.isLastConfRegister;
                isLastDiscoveryRegister = anotherContinuousCollectionDetails.isLastDiscoveryRegister;
                isLastPerfRegister = anotherContinuousCollectionDetails.isLastPerfRegister;
                lastConfigPollTime = anotherContinuousCollectionDetails.lastConfigPollTime;
                lastPollTime = anotherContinuousCollectionDetails.lastPollTime;
                lastRegister = anotherContinuousCollectionDetails.lastRegister;
                nextPassivePollTimeoutTime = anotherContinuousCollectionDetails.nextPassivePollTimeoutTime;
                nextPassiveResponseTimeoutTime = anotherContinuousCollectionDetails.nextPassiveResponseTimeoutTime;
                syncPerfIter(anotherContinuousCollectionDetails);
                // no cache merge here.
                remotesToSubmit.addAll(anotherContinuousCollectionDetails.remotesToSubmit.getAll());
                seenUnitIds.addAll(anotherContinuousCollectionDetails.seenUnitIds);
                seenSerialNumbers.addAll(anotherContinuousCollectionDetails.seenSerialNumbers);
            }
        }

        /**
         * Add the next set for unit addresses in it.
         */
        public boolean addSeenUnitId(String unitAddress)
        {
            synchronized(this)
            {
                if (seenUnitIds.add(unitAddress))
                {
                    logger.debug("Found new unit address {}", unitAddress);
                    return true;
                }
                return false;
            }
        }


        /**
         * Reset the set of seen unit addresses.
         */
        public void resetSeenUnitIds()
        {
            synchronized(this)
            {
                seenUnitIds.clear();
            }
        }

        /**
         * Return the Set of unit addresses this connection has seen.
         */
        public Set<String> getAlreadySeenUID()
        {
            synchronized(this)
            {
                return Sets.newHashSet(seenUnitIds);
            }
        }

        /**
         * Add the given serial number to the list of serial numbers we have seen.
         */
        public boolean addSeenSerialNumber(String serialNumber)
        {
            synchronized(this)
            {
                if (seenSerialNumbers.add(serialNumber))
                {
                    logger.debug("Found new serial number {}", serialNumber);
                    return true;
                }
                return false;
            }
        }

        /**
         * Reset the set of seen serial numbers.
         */
        public void resetSeenSerialNumbers()
        {
            synchronized(this)
            {
                seenSerialNumbers.clear();
            } 
        }

        /**
         * Return a Set of the serial numbers this connection has seen
         */
        public Set<String> getAlreadySeenSerialNumbers()
        {
            synchronized(this)
            {
                return Sets.newHashSet(seenSerialNumbers);
            }
        }

        /**
         * Return the cache of PnSdRadios to submit.
         */
        public PnSdRadioCache getRemotesToSubmit()
        {
            return remotesToSubmit;
        }

        /**
         * Unlike update, merge only unions the seen sets and hands the other cache to shareCache.
         * This object's counters, indexes and timer deadlines stay as they are.
         */
        @Override
        public ContinuousCollectionDetails merge(ContinuousCollectionDetails anotherContinuousRemoteDeviceDetails)
        {
            Preconditions.checkArgument(anotherContinuousRemoteDeviceDetails != null, "Can't merge with null continuous remote device details");
            // bail out if we try to merge to ourselves
            if (this == anotherContinuousRemoteDeviceDetails)
            {
                return this;
            }
            synchronized(this)
            {
                seenUnitIds.addAll(anotherContinuousRemoteDeviceDetails.seenUnitIds);
                seenSerialNumbers.addAll(anotherContinuousRemoteDeviceDetails.seenSerialNumbers);
                remotesToSubmit.shareCache(anotherContinuousRemoteDeviceDetails.remotesToSubmit);
            }
            return this;
        }

        /**
         * Set the next passive response timeout time.
         */
        public void setNextPassiveResponseTimeoutTime(long nextPassiveResponseTimeoutTime)
        {
            synchronized (this)
            {
                this.nextPassiveResponseTimeoutTime = nextPassiveResponseTimeoutTime;
            }
        }

        /**
         * Set the next passive poll timeout time.
         */
        public void setNextPassivePollTimeoutTime(long nextPassivePollTimeoutTime)
        {
            synchronized (this)
            {
                this.nextPassivePollTimeoutTime = nextPassivePollTimeoutTime;
            }
        }

        public long getNextPassiveResponseTimeoutTime()
        {
            return nextPassiveResponseTimeoutTime;
        }

        public long getNextPassivePollTimeoutTime()
        {
            return nextPassivePollTimeoutTime;
        }

        public boolean getIsLastPerfRegister()
        {
            return isLastPerfRegister;
        }

        public long getLastPollTime()
        {
            return lastPollTime;
        }

        public long getLastConfigPollTime()
        {
            return lastConfigPollTime;
        }

        public void setLastRegister(int lastRegister)
        {
            synchronized (this)
            {
                this.lastRegister = lastRegister;
            }
        }

        public int getLastRegister()
        {
            return lastRegister;
        }

        /**
         * Get the next register using the following logic.
         *
         * If more config polls need to be sent OR (CONFIG polls have not started yet), the next poll must be a
         * CONFIG poll. Else, the next command will be a PERF poll.
         *
         * If a PERF poll is to be sent, the iterator for PERF polls will be used to grab the next element.
         * @param now current time
         * @return the register
         */
        protected int getNextRegister(long now)
        {
            // The whole decision runs under this object's lock. Connections that share it
            // therefore hand out registers one at a time and never reuse a config index.
            synchronized (this)
            {
                int nextReg;

                String serialNumber = getMasterSerialNumbers().toString();

                logger.debug("configSchedule for {}; next time={}; configIdx={}", serialNumber,
                        configSchedule.getNextRunTime(), configIdx);
                boolean wasLastPerfRegisterLocal = false;

                // The "last" flags describe the register handed out on the previous call; they are
                // logged as ended and cleared before the next one is picked. Only the perf flag is
                // kept in a local, because it decides whether a discovery poll follows.
                if (isLastPerfRegister)
                {
                    logger.info("END PERFORMANCE_COLLECTION (PASSIVE) for serial={}", serialNumber);
                    wasLastPerfRegisterLocal = true;
                    isLastPerfRegister = false;
                }
                if (isLastConfRegister)
                {
                    logger.info("END CONFIG_COLLECTION (PASSIVE) for serial={}", serialNumber);
                    isLastConfRegister = false;
                }
                if (isLastDiscoveryRegister)
                {
                    logger.info("END CONTINUOUS_DISCOVERY (PASSIVE) for serial={}", serialNumber);
                    isLastDiscoveryRegister = false;
                }

                // When the schedule is due and no pass is running, the index is set to 0, which
                // starts a pass and makes isConfigPollFinished false, so config registers are
                // handed out from this call on. When a pass is still running, the last run time is
                // left as it is and no second pass starts over it.
                if (configSchedule.isReady(now))
                {
                    // check if the previous config poll has finished
                    if (isConfigPollFinished())
                    {
                        // start another config poll
                        configIdx = 0;
                        configSchedule.updateLastRunTime(now);
                        logger.info("BEGIN CONFIG_COLLECTION (PASSIVE) for serial={}", serialNumber);
                    }
                    else
                    {
                        logger.info("It is time to start a new config poll, but the previous one is not yet finished for serial={} [{}]",
                                serialNumber, collectionSize);
                    }
                }

                // FIXME: The LAST_CONFIG_TIME/LAST_PERF_TIME is updated during collection, rather than
                // when it finishes
                long collectionTime = System.currentTimeMillis();
                // The time stamp goes to whichever list holds lastRegister. Perf is checked first,
                // so a register in both lists only moves lastPollTime. The discovery register
                // never moves lastConfigPollTime.
                List<Integer> configRegisters = collectionDefinition.getConfig();
                List<Integer> perfRegisters = collectionDefinition.getPerf();

                // update the timestamp of the last poll
                if (perfRegisters.contains(lastRegister))
                {
                    lastPollTime = collectionTime;
                    logger.debug("update the lastPollTime: {}", lastPollTime);
                }
                else if (configRegisters.contains(lastRegister) && lastRegister != DISCOVERY_REGISTER)
                {
                    lastConfigPollTime = collectionTime;
                    logger.debug("update the lastConfigPollTime: {}", lastConfigPollTime);
                }

                // Config registers take priority: perf and discovery registers are handed out only
                // while no config pass is running. The config index is post-incremented. With
                // three config registers the calls return entries 0, 1 and 2 and leave configIdx
                // at 3, which isConfigPollFinished reports as done.
                if (isConfigPollFinished())
                {
                    // Discovery is slotted in exactly once, on the call right after the last perf
                    // register was handed out, and only when auto discovery is on. The perf cycle
                    // resumes on the following call.
                    if (wasLastPerfRegisterLocal && isContinousDiscoveryOn)
                    {
                        logger.info("BEGIN CONTINUOUS_DISCOVERY (PASSIVE) for serial=" + serialNumber);
                        isLastDiscoveryRegister = true;
                        nextReg = DISCOVERY_REGISTER;
                    }
                    else
                    {
                        // perfIter is an endless cycle over the perf list and must have been set
                        // up by initializePerfIter before the first call. On an empty perf list
                        // next throws NoSuchElementException.
                        nextReg = perfIter.next();
                        isLastPerfRegister = isLastRegister(perfRegisters, nextReg);
                        // The comparison unboxes to int values. A register that appears more than
                        // once in the list triggers the begin log, or the last flag, at each
                        // occurrence.
                        if (perfRegisters.get(0) == nextReg)
                        {
                            logger.info("BEGIN PERFORMANCE_COLLECTION (PASSIVE) for serial={}", serialNumber);
                        }
                        logger.debug("getNextRegister: perf register for serial={}; reg={}; isLastPerfRegister={}",
                                serialNumber, nextReg, isLastPerfRegister);
                    }
                }
                else
                {
                    // hand out the next config poll register
                    nextReg = configRegisters.get(configIdx++);
                    isLastConfRegister = isLastRegister(configRegisters, nextReg);
                    logger.debug("getNextRegister: config register for serial={}; reg={}; configIdx={} [{}]",
                            serialNumber, nextReg, configIdx, configRegisters.size());
                }

                logger.debug("get next register {}; reset timeout", nextReg);
                // Every register handed out restarts the passive poll timer.
                resetTimedOutTime(AbstractPersistentConnectionStateDetails.CONTINUOUS_POLL_TIMER);
                return nextReg;
            }
        }

        /**
         * Throws IndexOutOfBoundsException on an empty list. The element is unboxed before the
         * comparison.
         */
        private boolean isLastRegister(List<Integer> registers, int reg)
        {
            return registers.get(registers.size() - 1) == reg;
        }

        public Iterator<Integer> initializePerfIter()
        {
            synchronized(this)
            {
                perfIter = Iterators.cycle(collectionDefinition.getPerf());
                return perfIter;
            }
        }

        private void syncPerfIter(ContinuousCollectionDetails another)
        {
            synchronized (this)
            {
                // Always restarts from the first perf register of this object's definition before
                // lining up with the other object.
                initializePerfIter();
                // advance the perf iterator
                if (another.perfIter != null)
                {
                    // The other object keeps the peeking iterator, so the register peeked here is
                    // still handed out there. On an empty cycle peek throws NoSuchElementException.
                    PeekingIterator<Integer> anotherPerfIter = Iterators.peekingIterator(another.perfIter);
                    another.perfIter = anotherPerfIter;
                    Integer currentPerfRegister = anotherPerfIter.peek();
                    // indexOf finds the first match, so a register listed twice always lines up
                    // with its first position. Example with perf [10, 20, 30]: if the other
                    // iterator would hand out 20, position is 1, the fresh cycle is advanced by
                    // one, and its next call also yields 20.
                    int position = collectionDefinition.getPerf().indexOf(currentPerfRegister);
                    // A register missing from this definition leaves the iterator at the start of
                    // the list.
                    if (position != -1)
                    {
                        Iterators.advance(perfIter, position);
                    }
                }
            }
        }

        public int getConfigIdx()
        {
            return configIdx;
        }

        public void setConfigIdx(int configIdx)
        {
            synchronized(this)
            {
                this.configIdx = configIdx;
            }
        }

        public int getCollectionTimedOutCount()
        {
            return collectionTimedOutCount;
        }

        public void setCollectionTimedOutCount(int collectionTimedOutCount)
        {
            this.collectionTimedOutCount = collectionTimedOutCount;
        }

        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Collection timeout count: ").append(collectionTimedOutCount).append("\n")
                .append("Config index: ").append(configIdx).append("\n")
                .append("Is last config register: ").append(isLastConfRegister).append("\n")
                .append("Is last performance register: ").append(isLastPerfRegister).append("\n")
                .append("Last config poll time: ").append(lastConfigPollTime).append("\n")
                .append("Last poll time: ").append(lastPollTime).append("\n")
                .append("Last register: ").append(lastRegister).append("\n")
                .append("Next passive poll timeout time: ").append(nextPassivePollTimeoutTime).append("\n")
                .append("Next passive response timeout time: ").append(nextPassiveResponseTimeoutTime).append("\n")
                .append("Performance index: ").append(perfIter).append("\n")
                .append("Remotes to submit: ").append(remotesToSubmit).append("\n")
                .append("Seen unitIds: ").append(seenUnitIds).append("\n")
                .append("Seen serialNumbers: ").append(seenSerialNumbers);
            return stringBuilder.toString();
        }
    } // end ContinuousCollectionDetails

    /**
     * These references may point at the same object as another connection's. doShare and the
     * unshare methods swap what they hold, so always go through get() instead of keeping the
     * object.
     */
    private final AtomicReference<AuthorizedRemoteDeviceDetails> authorizedRemoteDeviceDetailRef =
            Atomics.newReference(new AuthorizedRemoteDeviceDetails());
    private final AtomicReference<ContinuousCollectionDetails> continuousRemoteDeviceDetailRef =
            Atomics.newReference(new ContinuousCollectionDetails());

    public int getConfigIdx4log(){
        return continuousRemoteDeviceDetailRef.get().getConfigIdx();
    }

    public boolean isLastPerfRegister4log(){
        return continuousRemoteDeviceDetailRef.get().isLastPerfRegister;
    }

    /**
     * Config schedule for the config poll.
     */
    private DlinkSchedule configSchedule;

    private CollectionDefinition collectionDefinition;

    /**
     * The passive response gap between 2 responses.
     */
    private long passiveResponseGap;

    /** Passive poll timeout for the auto-discovery mode. */
    private long backgroundDiscoveryTimeout = 0;

    /** Passive poll timeout for the continuous collection mode. */
    private long passivePollTimeout = 0;

    /** Radio type for this connection detail. */
    private final DLinkRadioType radioType;

    public boolean isContinousDiscoveryOn()
    {
        return isContinousDiscoveryOn;
    }

    /** Whether continuous discovery is enabled. */
    private boolean isContinousDiscoveryOn = false;

    /**
     * The number of missed responses to forgive.
     */
    private int forgiveMissedResponses = 0;

    /**
     * The gap in between two consequetive collections.
     * */
    private long collectionPassiveRepeatTrendingInterval = 0;

    /**
     * The gap in between two consequetive discoveries.
     * */
    private long discoveryPassiveRepeatTrendingInterval = 0;

    /**
     * The continuous collection size.
     * */
    private CollectionSize collectionSize;

    /** Flag to indicate whether the client will be doing continvous monitoring. */
    private boolean isContinuousCollection = false;

    /** Status to flag whether this client is suspended or not. */
    private boolean isSuspended = false;

    /**
     * radioType is assigned first because setProperties passes it to CollectionDefinitionFactory.
     */
    public AbstractPersistentConnectionStateDetails(DlinkDeviceConfiguration dlinkDeviceConfiguration, MasterSchedule masterSchedule, DLinkRadioType radioType)
    {
        this.radioType = radioType;
        setSchedule(masterSchedule);
        setProperties(dlinkDeviceConfiguration);
    }

    public HRCConnectionStateDetails getParentConnectionStateDetails()
    {
        return parentConnectionStateDetails;
    }

    /**
     * Adds this object to the new parent's children. Passing null only drops the link here and
     * tells no parent.
     */
    public void setParentConnectionStateDetails(HRCConnectionStateDetails parentConnectionStateDetails)
    {
        this.parentConnectionStateDetails = parentConnectionStateDetails;
        if (parentConnectionStateDetails != null)
        {
            parentConnectionStateDetails.addChildConnectionStateDetails(this);
        }
    }

    /**
     * Does the client have persistent connections.
     */
    abstract public boolean hasPersistentConnections();

    /**
     * Stop the current trending session, if one exists
     */
    abstract public void stopTrendingSenderThreadAndWaitForCompletion();

    /**
     * Is the trending sender thread still running?
     * @return true if trending sender is still running
     */
    abstract public boolean isTrendingSenderThreadAlive();

    /**
     * Stop the current trending sender thread
     */
    abstract public void stopTrendingSenderThread();

    /**
     * Send the subnet continuous trending.
     */
    abstract public void sendContinuousTrending(int reg) throws IOException;

    /**
     * Retrieve the master serial number or group of master serial numbers associated with this connection.
     */
    abstract public Set<String> getActualMasterSerialNumbers();

    /**
     * Retrieve the individual ConnectionId associated with this ConnectionStateDetails.
     * @return the Collection of ConnectionIds
     */
    abstract public Collection<ConnectionId> getConnectionIds();

    /**
     * Get the active IDs associated with a Connection State Detail.
     * @return the Collection of ConnectionIds
     */
    abstract public Collection<ConnectionId> getActiveConnectionIds();

    /**
     * Get the connection detail key associated with this connection state detail.
     */
    public ConnectionDetailKey getConnectionDetailKey()
    {
        return connectionDetailKey;
    }

    /**
     * Set the connection detail key associated with this connection state detail.
     */
    public void setConnectionDetailKey(ConnectionDetailKey connectionDetailKey)
    {
        this.connectionDetailKey = connectionDetailKey;
    }

    /**
     * Checks if a connection state is valid or not.
     */
    public abstract boolean isValid();

    /**
     * Get the config polling schedule.
     * @return schedule
     */
    public DlinkSchedule getConfigSchedule()
    {
        return configSchedule;
    }

    public void setSchedule(MasterSchedule schedule)
    {
        // A fresh schedule is built on every call. If the config schedule cannot be parsed, the
        // error is logged and the empty schedule is kept.
        DlinkSchedule configSchedule = new DlinkSchedule();

        if (schedule != null)
        {
            // A null schedule leaves isContinuousCollection unchanged.
            isContinuousCollection = schedule.isContinuous();
            if (schedule.getConfigSchedule() != null)
            {
                try
                {
                    // schedule the next config poll
                    configSchedule.setSchedule(schedule.getConfigSchedule());
                }
                catch (ParseException e)
                {
                    logger.error("Couldn't parse schedule: " + schedule.getConfigSchedule().getName() + ". Skipping...", e);
                }
            }
        }
        // The last run time is stamped with the current time even when no schedule was given or
        // parsing failed.
        this.configSchedule = configSchedule;

        // set the initial config poll time to now.
        this.configSchedule.updateLastRunTime(System.currentTimeMillis());
    }

    /**
     * A null configuration leaves every earlier value in place. The collection definition has to
     * be assigned before initializePerfIter, which builds its cycle from it.
     */
    public void setProperties(DlinkDeviceConfiguration dlinkDeviceConfiguration)
    {
        if (dlinkDeviceConfiguration != null)
        {
            passiveResponseGap  = dlinkDeviceConfiguration.getPassiveCollectionResponseInterval();
            collectionDefinition = CollectionDefinitionFactory.get(radioType, dlinkDeviceConfiguration.getCollectionSize());
            collectionSize = dlinkDeviceConfiguration.getCollectionSize();

            isContinousDiscoveryOn = BooleanUtils.isTrue(dlinkDeviceConfiguration.isAutoDiscovery());
            forgiveMissedResponses = dlinkDeviceConfiguration.getPassiveCollectionForgiveMissedPolls();
            collectionPassiveRepeatTrendingInterval = dlinkDeviceConfiguration.getPassiveCollectionRepeatInterval();
            // Always reset to 0 here, whatever the configuration holds.
            discoveryPassiveRepeatTrendingInterval = 0;

            passivePollTimeout = dlinkDeviceConfiguration.getPassiveCollectionPollTimeout();
            backgroundDiscoveryTimeout = dlinkDeviceConfiguration.getPassiveAutoDiscoveryTimeout();

            continuousRemoteDeviceDetailRef.get().initializePerfIter();
        }
    }

    /**
     * Check if the client is a continuous client.
     * @return true if this client is a continuous client otherwise false.
     */
    public boolean isContinuousCollection()
    {
        return isContinuousCollection;
    }

    /**
     * This will return the master serial number associated with this connectionStateDetail (one master)
     * or the group of master serial numbers associated with this connectionStateDetail for High
     * Radio Count (multiple masters)
     */
    abstract public Set<String> getMasterSerialNumbers();

    abstract public Set<Device> getActiveMasters();

    /**
     * This will return the master unit id associated with this connectionStateDetail (one master)
     * or the group of master unit ids associated with this connectionStateDetail for High
     * Radio Count (multiple masters)
     */
    abstract public Set<Integer> getMasterUnitIds();

    /**
     * Checks whether this device has the given serial number associated with it or not.
     */
    abstract public boolean hasMasterWithSerialNumber(String serialNumber);

    /**
     * Find the child connection state details object for the given connection detail key.
     */
    abstract public AbstractPersistentConnectionStateDetails findChildConnectionStateDetailsByKey(
        ConnectionDetailKey connectionDetailKey);

    /**
     * Get the radio type.
     */
    public DLinkRadioType getRadioType()
    {
        return radioType;
    }

    public int getNextRegister(long now)
    {
        return continuousRemoteDeviceDetailRef.get().getNextRegister(now);
    }

    public long getPassiveResponseGap()
    {
        return passiveResponseGap;
    }

    /**
     * Gets the status of this client.
     * @return true if suspended otherwise false
     */
    public boolean isSuspended()
    {
        return isSuspended;
    }

    /**
     * Set the status for this client.
     * @param isSuspended flag for this client
     */
    public void setSuspended(boolean isSuspended)
    {
        this.isSuspended = isSuspended;
    }

    /** Returns the repeat interval of the passive continuous collection. */
    public long getCollectionPassiveRepeatTrendingInterval()
    {
        return collectionPassiveRepeatTrendingInterval;
    }

    /** Returns true if the first poll was received or false. */
    abstract public boolean isPollReceivedFromFirstRemote();

    /**Add the next set for unit addresses in it.*/
    protected boolean addSeenUnitId(String unitAddress)
    {
        return  continuousRemoteDeviceDetailRef.get().addSeenUnitId(unitAddress);
    }

    /**Reset the set of unit addresses we have seen. */
    public void resetSeenUnitIds()
    {
        continuousRemoteDeviceDetailRef.get().resetSeenUnitIds();
    }

    /**Return the Set of unit addresses this connection has seen */
    public Set<String> getAlreadySeenUID()
    {
        return continuousRemoteDeviceDetailRef.get().getAlreadySeenUID();
    }

    /**
     * Add the given serial number to the list of serial numbers we have seen.
     */
    public boolean addSeenSerialNumber(String serialNumber)
    {
        return continuousRemoteDeviceDetailRef.get().addSeenSerialNumber(serialNumber);
    }

    /**
     * Reset the set of seen serial numbers.
     */
    public void resetSeenSerialNumbers()
    {
        continuousRemoteDeviceDetailRef.get().resetSeenSerialNumbers();
    }

    /**
     * Return a Set of the serial numbers this connection has seen
     */
    public Set<String> getAlreadySeenSerialNumbers()
    {
        return continuousRemoteDeviceDetailRef.get().getAlreadySeenSerialNumbers();
    }

    /**
     * Mark the next timeout time for collection response or the next passive poll time.
     */
    public void resetTimedOutTime(int whichTimer)
    {
        // Any value other than CONTINUOUS_COLLECTION_TIMER selects the poll timer. Example: at
        // time 5000 with passivePollTimeout 3000, the poll deadline becomes 8000.
        if (CONTINUOUS_COLLECTION_TIMER == whichTimer)
        {
            // The response deadline uses the discovery timeout when the last register was the
            // discovery register, and passiveResponseGap otherwise.
            long timeout = getLastRegister() == DISCOVERY_REGISTER ?
                              backgroundDiscoveryTimeout : passiveResponseGap;
            continuousRemoteDeviceDetailRef.get().setNextPassiveResponseTimeoutTime(System.currentTimeMillis() + timeout);
        }
        else
        {
            continuousRemoteDeviceDetailRef.get().setNextPassivePollTimeoutTime(System.currentTimeMillis() + passivePollTimeout);
        }
    }

    public int getLastRegister()
    {
        return continuousRemoteDeviceDetailRef.get().getLastRegister();
    }

    /**
     * Get the available device count: the number of authorized remote devices plus the master.
     *
     * @return number of devices that are available for the master.
     */
    public int getAvailableDeviceCount()
    {
        // Remotes plus one for the master.
        return authorizedRemoteDeviceDetailRef.get().getAvailableDeviceCount();
    }

    public int getCollectionTimedOutCount()
    {
        return continuousRemoteDeviceDetailRef.get().getCollectionTimedOutCount();
    }

    public boolean isPassivePollerTimedOut(long now)
    {
        return isTimedOut(AbstractPersistentConnectionStateDetails.CONTINUOUS_POLL_TIMER, getNextPassivePollTimeoutTime(), now);
    }

    public boolean isContinousCollectionTimedOut(long now)
    {
        return isTimedOut(AbstractPersistentConnectionStateDetails.CONTINUOUS_COLLECTION_TIMER,
            continuousRemoteDeviceDetailRef.get().getNextPassiveResponseTimeoutTime(), now);
    }

    public long getNextPassivePollTimeoutTime()
    {
        return continuousRemoteDeviceDetailRef.get().getNextPassivePollTimeoutTime();
    }

    /**
     * A stored time of 0 means the timer was never armed, so the first check arms it and reports
     * no timeout. Otherwise it is timed out only strictly after the stored time: stored 1000 gives
     * false at now 1000 and true at 1001.
     */
    private boolean isTimedOut(int timer, long responseTimeoutTime, long now)
    {
        if (responseTimeoutTime == 0)
        {
            // then first message occurred and needs to set the timer
            resetTimedOutTime(timer);
            return false;
        }
        return now > responseTimeoutTime;
    }

    // flag for a master reporting an unexpected serial number
    abstract public void setMasterReportingUnexpectedSerialNumber(boolean masterReportingUnexpectedSerialNumber);

    abstract public boolean isMasterReportingUnexpectedSerialNumber();

    public void setCollectionTimedOutCount(int collectionTimedOutCount)
    {
        continuousRemoteDeviceDetailRef.get().setCollectionTimedOutCount(collectionTimedOutCount);
    }

    public void setLastRegister(int lastRegister)
    {
        continuousRemoteDeviceDetailRef.get().setLastRegister(lastRegister);
    }

    public int getForgiveMissedResponses()
    {
        return forgiveMissedResponses;
    }

    public void setForgiveMissedResponses(int forgiveMissedResponses)
    {
        this.forgiveMissedResponses = forgiveMissedResponses;
    }

    /**
     * Mark subnet unavailable in the authorized remote device details.
     */
    public void markSubNetworkAsUnavailable()
    {
        logger.debug("Marking {} and all Remotes as down", getMasterSerialNumbers());
        // Sets the counter of every remote to 0. The master is not in this map, so its state is
        // not touched here.
        authorizedRemoteDeviceDetailRef.get().resetAvailabilityMap(0);
    }

    public void resetAvailabilityMap(int resetCount)
    {
        authorizedRemoteDeviceDetailRef.get().resetAvailabilityMap(resetCount);
    }

    abstract public void resetMasterAvailability();

    abstract public boolean isMasterAvailable();

    /**
     * Retrieve a copy of the map of remote device serial numbers to their response counters.
     *
     * @return the remote availability map
     */
    public Map<String, DeviceResponseCounter> getRemoteAvailabilityMap()
    {
        return authorizedRemoteDeviceDetailRef.get().getRemoteAvailabilityMap();
    }

    public long getLastPollTime()
    {
        return continuousRemoteDeviceDetailRef.get().getLastPollTime();
    }

    public boolean isLimited()
    {
        return this.collectionSize == CollectionSize.LIMITED;
    }

    public long getLastConfigPollTime()
    {
        return continuousRemoteDeviceDetailRef.get().getLastConfigPollTime();
    }

    public long getDiscoveryPassiveRepeatTrendingInterval()
    {
        return discoveryPassiveRepeatTrendingInterval;
    }

    /** Returns passive poll timeout time. */
    public long getPassivePollTimeout()
    {
        return passivePollTimeout;
    }

    /** Returns true if the config poll started. */
    public boolean hasConfigPollStarted()
    {
        // configIdx starts at -1, so this is false until the first pass begins.
        return continuousRemoteDeviceDetailRef.get().getConfigIdx() >= 0;
    }

    /**
     * Returns true if the config poll has not started or all of its registers have been handed out.
     */
    public boolean isConfigPollFinished()
    {
        if (!hasConfigPollStarted())
        {
            return true;
        }
        // Example: with five config registers, configIdx 5 means all of them were handed out.
        return continuousRemoteDeviceDetailRef.get().getConfigIdx() >= collectionDefinition.getConfig().size();
    }

    /**
     * Add downstream devices to the authorized remote device details.
     */
    public void addDownstreamDevices(Collection<Device> remotes)
    {
        authorizedRemoteDeviceDetailRef.get().addDownstreamDevices(remotes);
    }

    public void clearDownstreamDevices()
    {
        authorizedRemoteDeviceDetailRef.get().clearDownstreamDevices();
    }

    /**
     * Get the downstream devices.
     */
    public Collection<Device> getDownstreamDevices()
    {
        return authorizedRemoteDeviceDetailRef.get().getDownstreamDevices();
    }

    public int getNumDownstreamDevices()
    {
        return getDownstreamDevices().size();
    }

    @Override
    public int hashCode()
    {
        // Hash and equality rest only on the connection detail key. The key must be set before the
        // object goes into a hash collection and must not change while it is there. A null key
        // makes both methods throw NullPointerException.
        return getConnectionDetailKey().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so details of different subclasses are never
        // equal, even with equal keys.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        AbstractPersistentConnectionStateDetails otherConnectionStateDetails = (AbstractPersistentConnectionStateDetails) obj;
        return getConnectionDetailKey().equals(otherConnectionStateDetails.getConnectionDetailKey());
    }

    /** Returns the passive poll timeout time for a discovery poll. */
    public long getBackgroundDiscoveryTimeout()
    {
        return backgroundDiscoveryTimeout;
    }

    @Override
    public String toString()
    {
        return "isContinuousCollection=" + isContinuousCollection
                + ", collectionSize=" + collectionSize
                + ", configSchedule=" + configSchedule
                + ", configIdx=" + continuousRemoteDeviceDetailRef.get().getConfigIdx()
                + ", radioType=" + radioType
                + ", isContinousDiscoveryOn=" + isContinousDiscoveryOn
                + ", isLastPerfRegister=" + continuousRemoteDeviceDetailRef.get().getIsLastPerfRegister()
                + ", lastPollTime=" + continuousRemoteDeviceDetailRef.get().getLastPollTime()
                + ", lastConfigPollTime=" + continuousRemoteDeviceDetailRef.get().getLastConfigPollTime()
                + ", forgiveMissedResponses=" + forgiveMissedResponses
                + ", isMasterAvailable=" + isMasterAvailable()
                + ", lastRegister=" + getLastRegister()
                + ", collectionPassiveRepeatTrendingInterval=" + collectionPassiveRepeatTrendingInterval
                + ", discoveryPassiveRepeatTrendingInterval=" + discoveryPassiveRepeatTrendingInterval
                + ", backgroundDiscoveryTimeout=" + backgroundDiscoveryTimeout
                + ", passivePollTimeout=" + passivePollTimeout
                + ", isPolled=" + isPollReceivedFromFirstRemote()
                + ", collectionTimerdOutCount=" + getCollectionTimedOutCount()
                + ", isMasterReportingUnexpectedSerialNumber=" + isMasterReportingUnexpectedSerialNumber()
                + ", isSuspended=" + isSuspended
                + ", parent=" + (parentConnectionStateDetails != null ? parentConnectionStateDetails.getName() : "(null)");
    }

    public DPCControlResponse createControlResponse(DLinkControlCodeEnum controlCode)
    {
        return new DPCControlResponse(controlCode, this);
    }

    abstract public Set<Device> getSortedMasterRadioSet(ConnectionStateDetails.RadioMasterIndex radioType);

    public PnSdRadioCache getRemotesToSubmit()
    {
        return continuousRemoteDeviceDetailRef.get().getRemotesToSubmit();
    }

    abstract public void resetRadioMaster(ConnectionStateDetails.RadioMasterIndex radioType);

    abstract public void resetRadioMasters();

    public void resetRemoteAvailability(String serialNumber)
    {
        authorizedRemoteDeviceDetailRef.get().resetRemoteAvailability(serialNumber);
    }

    /**
     * Share atomic reference with another connection state details and start allow referencing it.
     */
    public AbstractPersistentConnectionStateDetails shareContinuousRemoteDeviceDetails(
            AbstractPersistentConnectionStateDetails anotherConnStateDetails)
    {
        Preconditions.checkArgument(anotherConnStateDetails != null, "Connection state detail must not be null");
        logger.debug("Sharing continuous remote details between two connection details:\n\tConnection1={}\n\tConnection2={}",
                this, anotherConnStateDetails);
        // Direction matters: this object's continuous details become the shared instance, and the
        // other object's details are merged into them.
        doShare(continuousRemoteDeviceDetailRef, anotherConnStateDetails.continuousRemoteDeviceDetailRef);
        return this;
    }

    /**
     * Unshare atomic reference with another connection state details.
     */
    public void unshareContinuousRemoteDeviceDetails()
    {
        logger.debug("Unshare continuous remote details for connection={}", this);
        ContinuousCollectionDetails continuousRemoteDeviceDetail = continuousRemoteDeviceDetailRef.get();
        synchronized (continuousRemoteDeviceDetail)
        {
            // The other holder keeps the old object. This one gets a copy built while the old
            // object's lock is held, so the copy is a consistent snapshot and later changes on
            // either side no longer reach the other.
            continuousRemoteDeviceDetailRef.getAndSet(new ContinuousCollectionDetails(continuousRemoteDeviceDetail));
        }
    }

    /**
     * Share atomic reference with another connection state details and start allow referencing it.
     */
    public AbstractPersistentConnectionStateDetails shareAuthorizedRemoteDeviceDetails(
        AbstractPersistentConnectionStateDetails anotherConnStateDetails)
    {
        Preconditions.checkArgument(anotherConnStateDetails != null, "Connection state detail must not be null");
        logger.debug("Sharing authorized remote details between two connection details:\n\tConnection1={}\n\tConnection2={}",
                this, anotherConnStateDetails);
        // Direction matters: this object's authorized details become the shared instance, and the
        // other object's map entries are merged into it.
        doShare(authorizedRemoteDeviceDetailRef, anotherConnStateDetails.authorizedRemoteDeviceDetailRef);
        return this;
    }

    /**
     * Unshare atomic reference with another connection state details by replacing it with a copy.
     */
    public void unshareAuthorizedRemoteDeviceDetails()
    {
        logger.debug("Unshare authorized remote details for connection={}", this);
        AuthorizedRemoteDeviceDetails authorizedRemoteDeviceDetail = authorizedRemoteDeviceDetailRef.get();
        synchronized(authorizedRemoteDeviceDetail)
        {
            // The copy owns new bags and new counter objects, but the Device objects are still the
            // ones the other holder references.
            authorizedRemoteDeviceDetailRef.getAndSet(new AuthorizedRemoteDeviceDetails(authorizedRemoteDeviceDetail));
        }
    }

    /**
     * Points both references at the object the first one holds, then folds the object the second
     * one held into it. From then on the two connection details read and write one shared
     * instance. Calling it again on a pair that already shares changes nothing.
     */
    public static <T extends Mergeable<T>> void doShare(AtomicReference<T> atomicReference1,
            AtomicReference<T> atomicReference2)
    {
        Preconditions.checkArgument(atomicReference1 != null && atomicReference2 != null, "Atomic references must not be null");
        if (atomicReference1 != atomicReference2)
        {
            // Merge the replaced data into the shared one.
            T staleData = atomicReference2.getAndSet(atomicReference1.get());
            // getAndSet swaps the second reference in one step, so no reader of it sees a
            // half-switched state. The merge is skipped when the second reference already held the
            // shared object, since merging an object into itself would only repeat work.
            if (staleData != atomicReference1.get())
            {
                // Locking the stale object keeps its own writers out while its contents are
                // copied. The merge then takes the lock of the shared object, so both sides are
                // held during the copy.
                synchronized (staleData)
                {
                    atomicReference1.get().merge(staleData);
                }
            }
        }
    }

    public void setConfigIdx(int configIdx)
    {
        continuousRemoteDeviceDetailRef.get().setConfigIdx(configIdx);
    }

    abstract public void setPollReceivedFromFirstRemote(boolean firstPollReceived);


    /**
     * Before starting a new collection, clean the previous collection data.
     */
    public void initializeNewContinuousTrending()
    {
        // The sender is stopped and awaited before the seen sets and the timeout count are
        // cleared, so the reset does not overlap a running session.
        stopTrendingSenderThreadAndWaitForCompletion();
        setPollReceivedFromFirstRemote(false);
        resetSeenUnitIds();
        resetSeenSerialNumbers();
        setCollectionTimedOutCount(0);
    }

    abstract public Device findDeviceBySerialNumber(String serialNumber);

    /**
     * Restore timeline of the modifiable data for a newly reused connection state details.
     */
    public void restoreContinuousMonitoringData(AbstractPersistentConnectionStateDetails staleConnectionDetail)
    {
        ContinuousCollectionDetails current = continuousRemoteDeviceDetailRef.get();
        ContinuousCollectionDetails backup = staleConnectionDetail.continuousRemoteDeviceDetailRef.get();
        // Nothing is restored when both are the same object or already share one details instance.
        // Otherwise the stale object's progress is copied into the current one, which stays a
        // separate object.
        if (this != staleConnectionDetail && current != backup)
        {
            logger.debug("Current continuous monitoring data: {}",
                    current);
            current.update(backup);
            logger.debug("Successfully restore continuous monitoring data for connection state details {}",
                    getConnectionDetailKey());
            logger.debug("Updated continuous monitoring data: {}",
                    current);
        }
    }

    public boolean isFirstRegisterRequest()
    {
        // lastRegister starts at 0 and is changed only through setLastRegister, so 0 means no
        // register has been recorded yet.
        return getLastRegister() == 0;
    }

    /**
     * Send HRC failover event if required.
     */
    public void submitHRCFailoverEventIfRequired()
    {
        // An HRC object uses itself and any other object uses its parent; without a parent nothing
        // is submitted.
        HRCConnectionStateDetails hRCConnectionStateDetails = isHRC() ? (HRCConnectionStateDetails) this : getParentConnectionStateDetails();
        if (hRCConnectionStateDetails != null)
        {
            Set<ConnectionDetailKey> currentlyActiveMasters = hRCConnectionStateDetails.getActiveMasterConnectionDetailKeys();
            Set<ConnectionDetailKey> activeMastersFromLastCollection = hRCConnectionStateDetails.getActiveMastersFromLastCollection();
            // A null history means no event was sent yet, so the first call always submits. After
            // that, only a change in the active set submits, and the new set becomes the history.
            if (activeMastersFromLastCollection == null || !currentlyActiveMasters.equals(activeMastersFromLastCollection))
            {
                submitHRCFailoverEvent(hRCConnectionStateDetails, currentlyActiveMasters);
                hRCConnectionStateDetails.resetAndPopulateActiveMastersFromLastCollection(currentlyActiveMasters);
            }
        }
    }

    private void submitHRCFailoverEvent(HRCConnectionStateDetails hRCConnectionStateDetails,
            Set<ConnectionDetailKey> currentlyActiveMasters)
    {
        // The HRC key must be a ClusterKey, otherwise the cast throws ClassCastException. Example:
        // with four children and one active master, 3 is reported with 100.0; with none active, 4
        // is reported with 0.0.
        String clusterId = ((ClusterKey)hRCConnectionStateDetails.getConnectionDetailKey()).getId();
        DlinkServiceLocator.getDataSubmitter().submitHotClusterFailover(clusterId,
                hRCConnectionStateDetails.getChildConnectionStateDetails().size() - currentlyActiveMasters.size(),
                !currentlyActiveMasters.isEmpty() ? 100.0 : 0.0);
    }
}
