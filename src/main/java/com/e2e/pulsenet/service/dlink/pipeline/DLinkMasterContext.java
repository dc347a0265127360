/*
 * Holds the per-master state of a DLink discovery. That state covers the configuration fixed at
 * construction, the master's identity and radio details filled in as they are learned, and the
 * responses, response times and availability recorded per serial number for the master and its
 * units. Every constructor chains to one private constructor, which copies the authorized devices
 * and, when a master device is given, seeds the serial number, unit address and radio type from
 * that device's data. A multimap shared between contexts lets each one find the others that
 * reported the same serial number, and an atomic flag carries cancellation. Equality and hashing
 * combine the superclass's with the serial number.
 */
package com.e2e.pulsenet.service.dlink.pipeline;

import com.e2e.pulsenet.common.model.dlink.DlinkConnectionType;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.common.model.types.DualRadioConfig;
import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.monitoring.ResultsMapper;
import com.e2e.pulsenet.service.dlink.util.UnitIdIterator;
import com.e2e.pulsenet.service.dlink.util.UnitIdRange;
import com.e2e.stingray.core.data.model.changemanagement.ChangeType;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;
import com.e2e.stingray.core.service.icmp.ICMPContext;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class DLinkMasterContext extends ICMPContext {
	private static final long serialVersionUID = 1L;
	private final DlinkServiceConfiguration dlinkServiceConfiguration;
	private final DlinkDeviceConfiguration dlinkDeviceConfiguration;
	private final IcmpConfiguration icmpConfiguration;
	private final int dlinkTcpPort;
	private final boolean passiveDiscovery;
	/**
	 * Only this flag is atomic, so a cancel() from another thread is seen by isCancelled(); the
	 * other fields are plain and unsynchronized. getCancelFlag hands out this same object, so
	 * setting it there cancels the context too.
	 */
	private AtomicBoolean isCancelled = new AtomicBoolean(false);
	private boolean httpableSdMaster = false;
	private boolean isReachableByDLink = false;
	private boolean seeded;
	private boolean masterReportingUnexpectedSerialNumber = false;
	private String serialNumber;
	private String unitAddr;
	private DLinkRadioType radioType;
	private SdRadioMode sdRadioMode;
	private FirmwareRev firmwareRev;
	private AlarmSense alarmSense;
	private DualRadioConfig dualRadioConfig;
	/**
	 * As a set-backed multimap it keeps at most one of each equal message per serial number, so a
	 * repeated message is dropped and addResponse returns false.
	 */
	private HashMultimap<String, DLinkResponseMsg> responses = HashMultimap.create();
	private Map<String,Long> responseTimes = Maps.newHashMap();
	private Map<String,Boolean> availabilities = Maps.newHashMap();
	private List<Device> authorizedDevices;
	/**
	 * Transient, as is pipeline, so after Java deserialization both are null and
	 * getAuthorizedMasterDevice returns null.
	 */
	private transient Device masterDevice;
	private Collection<DiscoveryProblem> discoveryProblems = new ArrayList<DiscoveryProblem>();
	/**
	 * Defaults to TCP; only the two public constructors that take a connection type replace it.
	 */
	private DlinkConnectionType dlinkConnectionType = DlinkConnectionType.TCP;
	private List<String> unitIds;
	private transient DLinkPipeline pipeline;
	private Collection<String> devicesFailingToWakeup = Lists.newArrayList();
	private boolean sleepyDiscovery;
	private boolean errorRetrievingMasterSerialNumber = false;
	private boolean isInitialConfigCollection;
	private boolean isLimited;
	private ResultsMapper.CollectionType collectionType;
	private ChangeType changeType;
	private RunChangeRequest changeRequest;
	private Object changeValue;
	/**
	 * user, password and tlsPassphrase stay null unless the constructor taking credentials is
	 * used.
	 */
	private String user = null;
	private String password = null;
	/**
	 * The same multimap is passed to each context that should share it, so it maps a serial number
	 * to every context that reported it; it is null for the device-configuration constructor.
	 */
	private Multimap<String, DLinkMasterContext> discoveredSerialNumbers;
	private String tlsPassphrase;
	
	/**
	 * Duplicates are kept because the backing list does not check for them, and the getter returns
	 * that same live list.
	 */
	public void addDeviceFailingToWakeup(String deviceSerialNumber) {
		devicesFailingToWakeup.add(deviceSerialNumber);
	}
	
	public Collection<String> getDevicesFailingToWakeup() {
		return devicesFailingToWakeup;
	}

	/**
	 * One-way latch: nothing in this class clears it, and setMasterReportingUnexpectedSerialNumber
	 * works the same way.
	 */
	public void setErrorRetrievingMasterSerialNumber() {
		errorRetrievingMasterSerialNumber = true;
	}

	public boolean isErrorRetrievingMasterSerialNumber() {
		return errorRetrievingMasterSerialNumber;
	}

	public void setIsInitialConfigCollection(boolean initialConfigCollection) {
		this.isInitialConfigCollection = initialConfigCollection;
	}

	public boolean isInitialConfigCollection() {
		return isInitialConfigCollection;
	}

	public boolean isLimited() {
		return isLimited;
	}

	public void setLimited(boolean limited) {
		this.isLimited = limited;
	}

	public ResultsMapper.CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(ResultsMapper.CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public String getTlsPassphrase() {
		return tlsPassphrase;
	}

	/**
	 * compareTo orders revisions part by part (major, then minor, then micro) using
	 * case-insensitive string comparison, so numbers compare as text: 1_10_0 sorts before 1_9_0
	 * because '1' comes before '9'. equals and hashCode compare the parts exactly, case included,
	 * and compareTo and hashCode throw NullPointerException on a null part while equals accepts
	 * one.
	 */
	public static class FirmwareRev implements Serializable, Comparable<FirmwareRev> {
		private static final long serialVersionUID = 1L;
		public String major;
		public String minor;
		public String micro;
		public FirmwareRev(String maj, String min, String mic) {
			major = maj;
			minor = min;
			micro = mic;
		}
		@Override
		public int compareTo(FirmwareRev o) {
			if(this == o) { return 0;}
			if(major.compareToIgnoreCase(o.major) < 0) { return -1;}
			if(major.compareToIgnoreCase(o.major) > 0) { return 1;}
			if(minor.compareToIgnoreCase(o.minor) < 0) { return -1;}
			if(minor.compareToIgnoreCase(o.minor) > 0) { return 1;}
			if(micro.compareToIgnoreCase(o.micro) < 0) { return -1;}
			if(micro.compareToIgnoreCase(o.micro) > 0) { return 1;}
			return 0;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + major.hashCode();
			result = prime * result + micro.hashCode();
			result = prime * result + minor.hashCode();
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) { return true; }
			if (obj == null || getClass() != obj.getClass()) {return false;}
			FirmwareRev other = (FirmwareRev) obj;
			if (!Objects.equals(major, other.major) || !Objects.equals(micro, other.micro)
					|| !Objects.equals(minor, other.minor)) return false;
			return true;
		}
		@Override
		public String toString() {
			// Gives "2_1_0" for major 2, minor 1 and micro 0; a null major throws from the
			// StringBuffer constructor, while a null minor or micro is appended as "null".
			StringBuffer sb = new StringBuffer(this.major);
			sb.append("_").append(this.minor).append("_").append(this.micro);
			return sb.toString();
		}
	}
	
	/**
	 * Discovery constructor: after chaining it sets the connection type, the shared serial-number
	 * multimap and the unit ID list, leaving user, password and passphrase null.
	 */
	public DLinkMasterContext(InetAddress host, int port,
			boolean passiveDiscovery, boolean sleepyDiscovery,
			DlinkServiceConfiguration dlinkServiceConfiguration,
			IcmpConfiguration icmpConfiguration, Collection<Device> devices, 
			Multimap<String, DLinkMasterContext> discoveredSerialNumbers,
			DlinkConnectionType connectionType, List<String> unitIds) {
		this(host, port, passiveDiscovery, sleepyDiscovery,
				dlinkServiceConfiguration, icmpConfiguration, devices);
		this.dlinkConnectionType = connectionType;
		this.discoveredSerialNumbers = discoveredSerialNumbers;
		this.unitIds = unitIds;
	}
	
	/**
	 * Same as the constructor above, plus the user, password and TLS passphrase.
	 */
	public DLinkMasterContext(InetAddress host, int port,
		boolean passiveDiscovery, boolean sleepyDiscovery,
		DlinkServiceConfiguration dlinkServiceConfiguration,
		IcmpConfiguration icmpConfiguration, Collection<Device> devices,
		Multimap<String, DLinkMasterContext> discoveredSerialNumbers,
		DlinkConnectionType dlinkConnectionType, List<String> unitIds,
		String user, String password, String tlsPassphrase) {
		
		this(host, port, passiveDiscovery, sleepyDiscovery,
				dlinkServiceConfiguration, icmpConfiguration, devices);
		this.user = user;
		this.password = password;
		this.tlsPassphrase = tlsPassphrase;
		this.dlinkConnectionType = dlinkConnectionType;
		this.discoveredSerialNumbers = discoveredSerialNumbers;
		this.unitIds = unitIds;
	}
	
	/**
	 * Context for a known master device: passive and sleepy discovery are off, there is no service
	 * configuration, shared multimap or unit ID list, so getNumHosts returns 1 and the connection
	 * type stays TCP.
	 */
	public DLinkMasterContext(InetAddress host, int port, DlinkDeviceConfiguration dlinkDeviceConfiguration, 
			IcmpConfiguration icmpConfiguration, Device master, Collection<Device> devices) {
		this(host, port, false, false, null, dlinkDeviceConfiguration, icmpConfiguration, master, devices);
	}
	
	/**
	 * Discovery path with no device configuration and no master device, so serial number, unit
	 * address and radio type start null.
	 */
	private DLinkMasterContext(InetAddress host, int port,
			boolean passiveDiscovery, boolean sleepyDiscovery,
			DlinkServiceConfiguration dlinkServiceConfiguration,
			IcmpConfiguration icmpConfiguration, Collection<Device> devices) {
		
		this(host, port, passiveDiscovery, sleepyDiscovery,
				dlinkServiceConfiguration, null, icmpConfiguration, null, devices);
	}
	
	private DLinkMasterContext(InetAddress host, int port,
			boolean passiveDiscovery, boolean sleepyDiscovery,
			DlinkServiceConfiguration dlinkServiceConfiguration,
			DlinkDeviceConfiguration dlinkDeviceConfiguration,
			IcmpConfiguration icmpConfiguration, Device master,
			Collection<Device> devices) {
		super(host);
		this.dlinkServiceConfiguration = dlinkServiceConfiguration;
		this.dlinkDeviceConfiguration = dlinkDeviceConfiguration;
		this.icmpConfiguration = icmpConfiguration;
		this.dlinkTcpPort = port;
		this.passiveDiscovery = passiveDiscovery;
		this.sleepyDiscovery = sleepyDiscovery;
		// The devices are copied into a new list, so later changes to the caller's collection are
		// not seen; Guava's newArrayList rejects a null collection.
		this.authorizedDevices = Lists.newArrayList(devices);
		this.masterDevice = master;
		if(masterDevice != null) {
			setSerialNumber(masterDevice.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
			setUnitAddr(masterDevice.getDataAsString(CoreDeviceData.UNIT_ID));
			// valueOf throws for a model name that is no DLinkRadioType constant and for a null
			// model; either way the radio type is left null instead of failing construction.
			try {
				setRadioType(DLinkRadioType.valueOf(masterDevice.getDataAsString(CoreDeviceData.MODEL)));
			} catch(Exception e) {
				setRadioType(null);
			}
		}
	}
	
	public DlinkServiceConfiguration getDlinkServiceConfiguration() {
		return dlinkServiceConfiguration;
	}

	public DlinkDeviceConfiguration getDlinkDeviceConfiguration() {
		return dlinkDeviceConfiguration;
	}

	public boolean isPassiveDiscovery() {
		return passiveDiscovery;
	}

	public boolean isSleepyDiscovery() {
		return sleepyDiscovery;
	}

	public int getDLinkTCPPort() {
		return dlinkTcpPort;
	}

	/**
	 * Each ICMP getter reads the configuration given at construction and throws
	 * NullPointerException if that was null.
	 */
	public int getIcmpTimeout() {
		return icmpConfiguration.getTimeout();
	}

	public int getIcmpPingDelay() {
		return icmpConfiguration.getPingDelay();
	}

	public int getIcmpRetryTimeout() {
		return icmpConfiguration.getRetryTimeout();
	}

	public int getIcmpRetryAttempts() {
		return icmpConfiguration.getRetryCount();
	}

	public int getIcmpRetryInterval() {
		return icmpConfiguration.getRetryInterval();
	}

	public int getIcmpWorkerThreads() {
		return icmpConfiguration.getNumThreads();
	}
	
	public void cancel() {
		isCancelled.set(true);
	}
	
	public boolean isCancelled() {
		return isCancelled.get();
	}
	
	public void setIsHttpableSdMaster(boolean httpable) {
		httpableSdMaster = httpable;
	}
	
	public boolean isHttpableSdMaster() {
		return httpableSdMaster;
	}
	
	public void setIsReachableByDLink(boolean dlinkable) {
		isReachableByDLink = dlinkable;
	}
	
	public boolean isReachableByDLink() {
		return isReachableByDLink;
	}
	
	/**
	 * Returns false when an equal message is already stored under this serial number.
	 */
	public boolean addResponse(String serialNumber, DLinkResponseMsg msg) {
		return responses.put(serialNumber, msg);
	}
	
	/**
	 * Guava returns a live view here, which is empty rather than null for an unknown serial
	 * number.
	 */
	public Collection<DLinkResponseMsg> getResponses(String serialNumber) {
		return responses.get(serialNumber);
	}

	public Collection<DLinkResponseMsg> removeResponses(String serialNumber) {
		return responses.removeAll(serialNumber);
	}
	
	/**
	 * The local list shadows the field; messages for all given serial numbers are appended in
	 * iteration order and removed from this context.
	 */
	public Collection<DLinkResponseMsg> removeResponses(Collection<String> serialNumbers) {
		Collection<DLinkResponseMsg> responses = Lists.newArrayList();
		for(String serialNumber : serialNumbers) {
			responses.addAll(removeResponses(serialNumber));
		}
		return responses;
	}

	/**
	 * Live key-set view, so removing a serial number's responses also drops it from this view.
	 */
	public Collection<String> getResponseSerialNumbers() {
		return responses.keySet();
	}
	
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public AtomicBoolean getCancelFlag() {
		return isCancelled;
	}
	
	public void setPipeline(DLinkPipeline pipeline) {
		this.pipeline = pipeline;
	}
	
	public DLinkPipeline getPipeline() {
		return pipeline;
	}

	public boolean isSeeded() {
		return seeded;
	}

	public void setSeeded(boolean seeded) {
		this.seeded = seeded;
	}

	public DlinkConnectionType getDlinkConnectionType() {
		return dlinkConnectionType;
	}

	public List<String> getUnitIds() {
		return unitIds;
	}

	/**
	 * Writes fields inherited from ICMPContext, overwriting any earlier ICMP result.
	 */
	public void setIcmpParams(boolean reachable, int respTime, Exception err) {
		this.reachableByIcmp = reachable;
		this.icmpResponseTime = respTime;
		this.exception = err;
	}

	public void setUnitAddr(String unitAddr) {
		this.unitAddr = unitAddr;
	}

	public String getUnitAddr() {
		return unitAddr;
	}
	
	public Long getResponseTime(String serialNumber) {
		return responseTimes.get(serialNumber);
	}
	
	public void addResponseTime(String serialNumber, Long responseTime) {
		responseTimes.put(serialNumber, responseTime);
	}
	
	/**
	 * True as soon as one of the given serial numbers was recorded as available; those recorded
	 * false or never recorded are skipped, so an empty collection gives false. With A recorded
	 * false and B true, [A, B] gives true and [A, C] gives false.
	 */
	public Boolean isAvailable(Collection<String> serialNumbers) {
		for(String serialNumber : serialNumbers) {
			Boolean available = availabilities.get(serialNumber);
			if (available != null && available)
				return true;
		}
		return false;
	}
	
	public void addAvailability(String serialNumber, Boolean availability) {
		this.availabilities.put(serialNumber, availability);
	}
	
	/**
	 * Every key ever put into the availability map, including serial numbers recorded as
	 * unavailable.
	 */
	public Collection<String> getSerialNumbers() {
		return availabilities.keySet();
	}
	
	public Collection<Device> getAuthorizedDevices() {
		return authorizedDevices;
	}
	
	public Device getAuthorizedMasterDevice() {
		return masterDevice;
	}

	public DLinkRadioType getRadioType() {
		return radioType;
	}

	public void setRadioType(DLinkRadioType radioType) {
		this.radioType = radioType;
	}

	public SdRadioMode getSdRadioMode() {
		return sdRadioMode;
	}

	public void setSdRadioMode(SdRadioMode sdRadioMode) {
		this.sdRadioMode = sdRadioMode;
	}

	public FirmwareRev getFirmwareRev() {
		return firmwareRev;
	}

	public void setFirmwareRev(FirmwareRev firmwareRev) {
		this.firmwareRev = firmwareRev;
	}

	public AlarmSense getAlarmSense() {
		return alarmSense;
	}

	public void setAlarmSense(AlarmSense alarmSense) {
		this.alarmSense = alarmSense;
	}

	public Collection<DiscoveryProblem> getDiscoveryProblems() {
		return discoveryProblems;
	}

	public DualRadioConfig getDualRadioConfig() {
		return dualRadioConfig;
	}

	public void setDualRadioConfig(DualRadioConfig dualRadioConfig) {
		this.dualRadioConfig = dualRadioConfig;
	}

	public void addDiscoveryProblem(DiscoveryProblem discoveryProblem) {
		discoveryProblems.add(discoveryProblem);
	}
	/**
	 * The serial number is settable, so this hash changes when it is set; a context stored in a
	 * hash-based collection should keep its serial number while stored there.
	 */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((serialNumber == null) ? 0 : serialNumber.hashCode());
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DLinkMasterContext other = (DLinkMasterContext) obj;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		return true;
	}

	public boolean isMasterReportingUnexpectedSerialNumber() {
		return masterReportingUnexpectedSerialNumber;
	}

	public void setMasterReportingUnexpectedSerialNumber() {
		this.masterReportingUnexpectedSerialNumber = true;
	}

	/**
	 * Records this context under the serial number in the shared multimap. Returns false when
	 * there is no multimap and otherwise the multimap's put result, which for a set-based multimap
	 * is false when this context is already recorded under that serial number.
	 */
	public boolean addDiscoveredSerialNumber(String serialNumber) {
		if (this.discoveredSerialNumbers == null) {
			return false;
		}
		return this.discoveredSerialNumbers.put(serialNumber, this);
	}

	/**
	 * Gives an empty list when no multimap was supplied; the result includes this context itself
	 * if it was added under the same serial number.
	 */
	public Collection<DLinkMasterContext> getExistingMasterContextsAssociatedWithDiscoveredSerialNumber(String serialNumber) {
		if (this.discoveredSerialNumbers == null) {
			return Collections.emptyList();
		}
		return this.discoveredSerialNumbers.get(serialNumber);
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public void setChangeType(ChangeType changeType) {
		this.changeType = changeType;
	}

	public RunChangeRequest getChangeRequest() {
		return changeRequest;
	}

	public void setChangeRequest(RunChangeRequest changeRequest) {
		this.changeRequest = changeRequest;
	}

	/**
	 * Empty string, not null, when no change request is set.
	 */
	public String getRunId() {
		return changeRequest != null ? changeRequest.getRunId() : "";
	}

	public Object getChangeValue() {
		return changeValue;
	}

	public void setChangeValue(Object changeValue) {
		this.changeValue = changeValue;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Counts the master plus every unit ID covered by the ranges; passive discovery and a missing
	 * unit ID list both count the master alone.
	 */
	public int getNumHosts() {
		if (passiveDiscovery) {
			return 1;
		}
		if (unitIds == null) {
			return 1;
		}
		return numUnits() + 1; // master + units
	}

	/**
	 * Ranges are inclusive: if the iterator yields 1..5 and 10..10 this returns 5 + 1 = 6, and
	 * getNumHosts returns 7; no ranges gives 0.
	 */
	private int numUnits() {
		int numUnits = 0;
		Iterator<UnitIdRange> iter = new UnitIdIterator(unitIds);
		while (iter.hasNext()) {
			UnitIdRange r = iter.next();
			numUnits += r.getMaxUnitId() - r.getMinUnitId() + 1;
		}
		return numUnits;
	}
	
	
}
