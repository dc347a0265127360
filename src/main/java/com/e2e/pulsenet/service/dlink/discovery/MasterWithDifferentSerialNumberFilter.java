/*
 * Reports a discovery problem for a device that is an access point whose connection state already
 * lists a master on this context's connection, but not one with this context's serial number, and
 * only when alarm sense is not LO. The constructor captures the connection id, serial number and
 * alarm sense. apply reads fresh connection state through the service locator and checks all
 * conditions in one expression. getDiscoveryProblem names the problem to report when apply is
 * true.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryProblem;
import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;

class MasterWithDifferentSerialNumberFilter implements DLinkDiscoveryProblemPredicate {
	private final ConnectionId connId;
	private final String masterSerialNumber;
	private final AlarmSense alarmSense;
	private final DLinkRadioType radioType;
	private final DLinkMasterContext context;

	public MasterWithDifferentSerialNumberFilter(final DLinkMasterContext context, final String serialNumber) {
		// The connection id and alarm sense are read once here, so apply sees the values from
		// construction time, not later context changes.
		this.connId 			= ConnectionId.getConnectionId(context);
		this.masterSerialNumber	= serialNumber;
		this.alarmSense 		= context.getAlarmSense();
		this.radioType			= context.getRadioType();
		this.context			= context;
	}

	@Override
	public boolean apply(Device masterDevice) {
		final ConnectionStateDetails connStateDetails = getConnectionStateDetails(masterDevice);

		// The null check comes first so the later calls never get null state. Example: an access
		// point whose state holds a master on connId with serial "A", tested against
		// masterSerialNumber "B" with sense not LO, gives true.
		return connStateDetails != null
		       && DLinkUtils.isAccessPoint(masterDevice)
		       && hasMasterWithConnectionId(connStateDetails, connId)
		       && !hasMasterWithSerialNumber(connStateDetails, masterSerialNumber)
		       && alarmSense != AlarmSense.LO;
	}

	/**
	 * Each call asks the device service again; no state is cached between apply calls.
	 */
	ConnectionStateDetails getConnectionStateDetails(final Device masterDevice) {
		return DlinkServiceLocator.getDlinkDeviceService().getConnectionStateDetails(masterDevice);
	}

	boolean hasMasterWithSerialNumber(final ConnectionStateDetails connStateDetails, final String serialNumber) {
		return connStateDetails.hasMasterWithSerialNumber(serialNumber);
	}

	boolean hasMasterWithConnectionId(final ConnectionStateDetails connStateDetails, final ConnectionId connId) {
		return connStateDetails.hasMasterWithConnectionId(connId);
	}

	@Override
	public DiscoveryProblem getDiscoveryProblem() {
		return DlinkDiscoveryProblem.MASTERALREADYAUTHORIZEDWITHDIFFERENTSERIALNUMBER;
	}
}
