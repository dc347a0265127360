/*
 * Runs one collection pass against a DLink master as a commons-chain Command. It opens a
 * connection, suspends continuous trending if a persistent connection is open, and applies the
 * configured timeouts. It then reads the subclass's check registers from the master unit and asks
 * the subclass which registers to read from each authorized device. Each device's results are
 * mapped and submitted, then the subclass's SDxP hook runs. The DLinkMasterContext carries shared
 * state between these steps: availability, response times, responses, radio type and alarm sense.
 * The connection is ended on every path once it is open.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.types.AlarmSense;
import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.common.ResponseTime;
import com.e2e.pulsenet.service.dlink.datasource.DataSubmitter;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.AbstractDlinkCommand;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.util.ResponseTopologyMapper;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCollectionCommand extends AbstractDlinkCommand implements Command {
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractCollectionCommand.class);
	/**
	 * Unit address used for requests aimed at the master itself, in checkMaster and
	 * processSDxPRegisters.
	 */
	private static final int MASTER_UNIT_ID = 0xFEFF;
	private final DataSubmitter dataSubmitter = DlinkServiceLocator.getDataSubmitter();
	
	public AbstractCollectionCommand(ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Each return gives true, which under commons-chain ends the chain after this command.
	 */
	@Override
	public boolean execute(Context c) throws Exception {
		DLinkMasterContext context = (DLinkMasterContext) c;
		// A pass cancelled before connecting is counted as a skipped host, and nothing is
		// submitted.
		if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
			context.getPipeline().getResults().getDLinkStats().incHostsSkipped();
			return true;
		}
		
		IDLinkConnection connection;
		if ((connection = establishDLinkConnection(context)) == null) {
			// the connection can't be established: count the host as skipped
			// and submit the master as it is
			context.getPipeline().getResults().getDLinkStats().incHostsSkipped();
			ResultsMapper mapper = new ResultsMapper(context.getCollectionType(), context.isLimited());
			dataSubmitter.submitDevices(mapper.mapMaster(context));
			return true;
		}
		
		// Starts empty, so an exception before the device loop fills it marks no device
		// unavailable.
		Collection<Device> devicesNotCollected = Lists.newArrayList();
		
		try {
			// suspend the trending for this connection (if one was previously started)
			if (getConnMgr().isPersistentConnectionOpen(context)) {
				DPCControlResponse ctrlRsp = new DPCControlResponse(
						DLinkControlCodeEnum.SUSPEND_CONTINUOUS, connection.getConnectionId());
				connection.sendContinuousTrendingCtrlMsg(ctrlRsp);
			}
			// Timeout and request gap come from the device configuration and must be set before
			// the first directed request below.
			connection.setDirectedRequestTimeout(context.getDlinkDeviceConfiguration().getActiveCollectionTimeout());
			connection.setMinDirectedRequestGap(context.getDlinkDeviceConfiguration().getActiveCollectionInterval());
			int[] checkMasterRegisters = getCheckMasterRegisters(context);
			Collection<DLinkResponseMsg> masterResponses = Lists.newArrayListWithCapacity(
					checkMasterRegisters.length);
			
			// checkMaster returns true only when cancelled; the finally block still ends the
			// connection on this early return.
			if (checkMaster(connection, context, checkMasterRegisters, masterResponses)) {
				return true;
			}
			
			// The master counts as available once the check registers are read, even if every one
			// of them returned null.
			context.addAvailability(context.getSerialNumber(), true);
			
			int[] registers = getRegisters(context, masterResponses);
			
			logger.debug("BEGIN Data collection: registers: "
					+ Arrays.toString(registers)
					+ " for "
					+ context.getAuthorizedDevices().size()
					+ " unit ids: "
					+ DLinkUtils.getUnitIds(context.getAuthorizedDevices()));
			
			// Holds the devices not yet reached, which are marked unavailable if an exception
			// escapes the loop.
			devicesNotCollected.addAll(context.getAuthorizedDevices());
			
			// With no authorized master, masterId is null, no device matches it, and every device
			// is mapped as a remote.
			String masterId = ( context.getAuthorizedMasterDevice() != null ) ?
					context.getAuthorizedMasterDevice().getId() : null;
			
			ResultsMapper mapper = new ResultsMapper(context.getCollectionType(), context.isLimited());
			for (Device authDev : context.getAuthorizedDevices()) {
				// Removed before collect runs, so if collecting this device throws, only the
				// devices after it are marked unavailable.
				devicesNotCollected.remove(authDev);

				// Blacked-out devices are skipped with nothing submitted for them.
				if (DLinkUtils.isBlackedOut(authDev)) {
					logger.debug("Device " + authDev.getId() + " is blacked out, collection suspended");
					continue;
				}
				
				// collect returns false both after a finished collection and when it skips a
				// device for bad data or a failed wakeup, so results are submitted in all those
				// cases.
				if (!collect(connection, registers, context, authDev, 
						BooleanUtils.isTrue(context.getDlinkDeviceConfiguration().isSleepMode()))) {
					if (authDev.getId().equals(masterId)) {
						logger.debug("map context to master [{}] and submit data", authDev.getId());
						// The master is mapped from the whole context, and then the radio master
						// is set back to the active slot.
						dataSubmitter.submitDevices(mapper.mapMaster(context));
						// reset the radio master to the active slot
						resetRadioMaster(context);
					} else {
						logger.debug("map context to remote [{}] and submit data", authDev.getId());
						dataSubmitter.submit(mapper.mapRemote(authDev.getDataAsString(CoreDeviceData.SERIAL_NUMBER),
								context));
					}
				} else {
					// collection was cancelled
					break;
				}
			}
			
			handleSDxPRegisters(connection, context);

			logger.debug("END Data collection: registers: "
					+ Arrays.toString(registers)
					+ " for "
					+ context.getAuthorizedDevices().size()
					+ " unit ids: "
					+ DLinkUtils.getUnitIds(context.getAuthorizedDevices()));
			
			logSummaryStatistics(context);
		} catch(Exception e) {
			logger.error("Master: " + context.getHostAddress() + ":" + context.getDLinkTCPPort() +
					" (serial= " + context.getSerialNumber() + ") - " + 
					"Unexpected error during collection", e);
			// Only devices the loop had not reached are marked unavailable here; devices already
			// handled keep whatever collect recorded.
			markDevicesAsUnavailable(devicesNotCollected, context);
		} finally {
			try {
				// A failure while ending the connection is only logged, so it never replaces the
				// earlier outcome.
				endConnection(context, connection);
			} catch (Exception e) {
				logger.error("Master: " + context.getHostAddress() + ":" + context.getDLinkTCPPort() +
						" (serial= " + context.getSerialNumber() + ") - " + 
						"Unexpected error disconnecting the dlink connection.", e);
			}
		}
		
		return true;
	}

	private void resetRadioMaster(DLinkMasterContext context) {
		// Nothing is reset when the service has no state details for this connection.
		ConnectionStateDetails connStateDetails = DlinkServiceLocator.getDlinkDeviceService()
				.getConnectionStateDetails(context);
		if(connStateDetails != null){
			connStateDetails.resetRadioMaster(ConnectionStateDetails.RadioMasterIndex.ACTIVE);
		}
	}

	private void logSummaryStatistics(DLinkMasterContext context) {
		// Warns only when devices failed to wake in sleep mode; the list is filled by collect
		// through addDeviceFailingToWakeup.
		if(!context.getDevicesFailingToWakeup().isEmpty()){
			String serialNumbersForDevicesFailingToWakeup = Arrays.toString(context.getDevicesFailingToWakeup().toArray());
			int numDevicesFailingToWakeup = context.getDevicesFailingToWakeup().size();
			int totalDevicesCount = context.getAuthorizedDevices().size();
            DlinkDeviceConfiguration dlinkConfiguration = context.getDlinkDeviceConfiguration();
			logger.warn(
                    "Master: {}:{} (Serial={}) - Collections were skipped for some devices as they did not respond to sleep inhibit command: {}/{} devices did not respond (Wakeup gap: {}, Wakeup iterations: {}, Sleep inhibit period {}) - (device serialNumbers={})",
                    new Object[]{
                            context.getHostAddress(),
                            String.valueOf(context.getDLinkTCPPort()),
                            context.getSerialNumber(),
                            String.valueOf(numDevicesFailingToWakeup),
                            String.valueOf(totalDevicesCount),
                            String.valueOf(dlinkConfiguration.getSleepyCollectionWakeupInterval()),
                            String.valueOf(dlinkConfiguration.getSleepyCollectionWakeupIterations()),
                            String.valueOf(dlinkConfiguration.getSleepyCollectionSleepInhibit()),
                            serialNumbersForDevicesFailingToWakeup
                    });
		}		
	}

	/**
	 * Registers read from the master unit before any device is collected.
	 */
	abstract int[] getCheckMasterRegisters(DLinkMasterContext context);
	
	/**
	 * Chooses the per-device register list, using the master responses that were not null.
	 */
	abstract int[] getRegisters(DLinkMasterContext context, 
			Collection<DLinkResponseMsg> masterResponses);
	
	/**
	 * Called once after the device loop, including after a cancel breaks it.
	 */
	abstract void handleSDxPRegisters(IDLinkConnection connection, DLinkMasterContext context) throws IOException;
	
	/**
	 * Reads each register from the master in order. Null responses are dropped, so masterResponses
	 * can be shorter than the register array. Returns true only when a cancel is seen between
	 * reads.
	 */
	private boolean checkMaster(IDLinkConnection connection,
			DLinkMasterContext context, int[] checkMasterRegisters,
			Collection<DLinkResponseMsg> masterResponses)
			throws IOException {
		
		for (int register : checkMasterRegisters) {
			// abort if the collection was cancelled
			if (context.isCancelled() || Thread.currentThread().isInterrupted()) {
				return true;
			}
			DLinkResponseMsg response = connection.getRegisterValue(
					MASTER_UNIT_ID, register, true, null);
			if (response != null) {
				masterResponses.add(response);
			}
		}
		
		return false;
	}

	/**
	 * Returns true only when cancelled mid-collection. Every other outcome, skipped or finished,
	 * returns false so the caller maps and submits the device.
	 */
	private boolean collect(IDLinkConnection connection, int[] registers,
			DLinkMasterContext context, Device authDev,
			boolean sleepyNet) throws SocketException, IOException {
		String unitAddr = authDev.getDataAsString(CoreDeviceData.UNIT_ID);
		String deviceSerialNumber = authDev.getDataAsString(CoreDeviceData.SERIAL_NUMBER);
		
		// A device without a serial number is skipped before any availability is recorded for it.
		if (deviceSerialNumber == null) {
			
			logger.debug("BAD serial number in authorized device. Skipping...");
			return false;
		}
		
		// add the device as unavailable initially
		context.addAvailability(deviceSerialNumber, false);
		context.addResponseTime(deviceSerialNumber, 0L);
		
		if (unitAddr == null) {
			logger.debug("BAD serial number in authorized device. Skipping...");
			return false;
		}
		
		boolean gotResponseTime = false;
		int unit = -1;
		try {
			// For example "12" gives unit 12; any non-numeric text skips the device after its
			// placeholders are set.
			unit = Integer.parseInt(authDev.getDataAsString(CoreDeviceData.UNIT_ID));
		} catch(NumberFormatException e) {
			logger.debug("BAD unit number in authorized device. Skipping...", e);
			return false;
		}
		
		logger.debug("Collecting data for unit/serial number: " + unit + "/" + deviceSerialNumber);
		boolean deviceAwake = false;
		// In sleep mode the device must wake first; a device that does not wake is recorded for
		// the summary warning and is not read.
		if(sleepyNet){
			logger.debug("Collecting data for unit/sn: " + unit + "/" + deviceSerialNumber + " sending wakeup message");
			deviceAwake = attemptDeviceWakeup(connection, context, unit);
			if(!deviceAwake){
				context.addDeviceFailingToWakeup(deviceSerialNumber);
				return false;
			}
		}
		
		
		WakeUpWaitingTimer timer = 
				WakeUpWaitingTimerFactory.getWakeUpWaitingTimer(authDev);
		ResponseTime responseTime = new ResponseTime();
		Collection<String> registersWithNullResponse = Lists.newArrayList();
		Collection<String> registersWithFailureResponse = Lists.newArrayList();

		for (int register : registers) {
			// respond to cancel operations immediately
			if (context.isCancelled() || 
					Thread.currentThread().isInterrupted()) {
				// A cancel in sleep mode first sends a cancel-wakeup so the device is not left
				// awake.
				if(sleepyNet){
					connection.sendCancelWakeup(unit, true);
				}
				return true;
			}
			
			// sleepy devices need some time before register 100 is collected
			if(sleepyNet && register == 100){
				timer.waiting4Collect(register, 
						context.getDlinkDeviceConfiguration().getSleepyRssiCollectionWaitTime());
			}
			
			// Label used in the log lists, for example register 100 becomes "0x64".
			String registerInHex = String.format("0x%X", register);
			// Retries use the configured retry count; responseTime is filled in by this call when
			// a timing is measured.
			DLinkResponseMsg response = DLinkUtils.getRegisterValue(connection, 
					unit, 
					register, context.getDlinkDeviceConfiguration().getActiveCollectionRetryCount(),
					responseTime);
			
			// Only the first measured response time replaces the 0 placeholder; later timings are
			// ignored.
			if (!gotResponseTime && responseTime.haveResponseTime()) {
				context.addResponseTime(deviceSerialNumber, responseTime.getResponseTime());
				gotResponseTime = true;
			}
			
			// Any non-null response, failure responses included, marks the device available and is
			// stored in the context.
			if (response != null) {
				if (!response.isSuccess()) {
					registersWithFailureResponse.add(registerInHex);
				}  else {
					logger.debug("Got non-null response: " +
							"(unitAddr: " + unitAddr + 
							", register: " + register + 
							", response = " + response.toString());
				}
				
				context.addAvailability(deviceSerialNumber, true);
				
				// register 102 tells the radio type
				if (response.getRegister() == 102) {
					context.setRadioType(DLinkRadioType.get(response.getStringValue()));
				}
				
				// A response that is both unsuccessful and invalid is added to the failure list
				// twice, so it is counted twice in the warning.
				if(!isValidResponse(response)) {
					logger.debug("Got invalid response: " +
							"(unitAddr: " + unitAddr +
							", register: " + register +
							", response = " + response.toString() + ", ignore it...");
					
					registersWithFailureResponse.add(registerInHex);
				}
				
				context.addResponse(deviceSerialNumber, response);
				
				// register 336 holds the alarm sense
				if (register == DLinkConstants.REGISTER_ASENSE_SETTING) {
					context.setAlarmSense(ResponseTopologyMapper.parseAlarmSense(response));
				}				
			} else {
				registersWithNullResponse.add(registerInHex);
			}
			
		} 
		
		logFailureAndNullResponses(context, unitAddr,
				registersWithNullResponse, registersWithFailureResponse);
		// deviceAwake can only be true in sleep mode. The cancel-wakeup is sent after all
		// registers are read, and if it is not acknowledged a warning is logged.
		if (sleepyNet && deviceAwake) {
			boolean wakeupCancellationSucceeded = connection.sendCancelWakeup(unit, true);
			if(!wakeupCancellationSucceeded){
				logger.warn("Unit: {} - device failed to acknowledge cancel wakeup command (after completed data collection) (Wakeup gap: {}, Wakeup iterations: {}, Sleep inhibit period {})", new Object[]{
	                            String.valueOf(unit),
	                            String.valueOf(context.getDlinkDeviceConfiguration().getSleepyCollectionWakeupInterval()),
	                            String.valueOf(context.getDlinkDeviceConfiguration().getSleepyCollectionWakeupIterations()),
	                            String.valueOf(context.getDlinkDeviceConfiguration().getSleepyCollectionSleepInhibit())
                });
			}
		}
        return false;
	}

    /**
     * A response is invalid only when some InvalidResponseEnum entry matches both its register and
     * its int value. The int value is read only for matching registers, and registers with no
     * entry are always valid.
     */
    private boolean isValidResponse(DLinkResponseMsg response) {
        //loop thru the enum items, if there's a match and the current response = invalid value
        for(InvalidResponseEnum responseEnum: InvalidResponseEnum.values()) {
            if((responseEnum.getRegister() == response.getRegister())
                    && (responseEnum.getInvalidValue() == response.getIntValue())) {
                return false;
            }
        }
        return true;
    }

	private void logFailureAndNullResponses(DLinkMasterContext context,
			String unitAddr, Collection<String> registersWithNullResponse,
			Collection<String> registersWithFailureResponse) {
		// Nothing is logged when every register gave a successful response. The warning carries
		// only counts, and the debug line adds the hex register lists.
		if (!registersWithFailureResponse.isEmpty() || !registersWithNullResponse.isEmpty()) {
			
			Integer numFailures = registersWithFailureResponse.size();
			Integer numNulls = registersWithNullResponse.size();
			
			getLogger().warn("Master: {}:{} (Serial={}), Unit {} - Failure or null responses were received for some registers ({} failure responses, {} null responses",
					new Object[]{
					context.getHostAddress(),
					String.valueOf(context.getDLinkTCPPort()),
					context.getSerialNumber(),
					unitAddr,
					numFailures.toString(),
					numNulls.toString()});
			
			getLogger().debug("Master: " + context.getHostAddress() + ":" + context.getDLinkTCPPort() +
					" (Serial=" + context.getSerialNumber() + "), " +
					"Unit " + unitAddr + 
					" - Failure or null responses were received for some registers (" + numFailures +
					" failure responses (" + registersWithFailureResponse + 
					"), " + numNulls +
					" null responses (" + registersWithNullResponse + "))");
			}
		
	}
	
	/**
	 * Works only for SD radios; if the radio type cannot be determined the exception is logged and
	 * nothing is read.
	 */
	void processSDxPRegisters(IDLinkConnection connection, DLinkMasterContext context) throws IOException {
		// Only do this when context was for an SD radio.
		try {
			if (DLinkRadioType.getRadioTypeFromContext(context) != DLinkRadioType.SD) {
				getLogger().debug("Not a SD radio, not processing the protected mode registers");
				return;
			}
		} catch (Exception e) {
			logger.debug("Unknown radio model.", e);
			return;
		}
			
		boolean submit = false;
		AlarmSense alarmSense = context.getAlarmSense();
		// Alarm sense is read from the master only when the device loop did not already set it
		// from register 336.
		if (alarmSense == null) {
			// register 336 holds the alarm sense
			DLinkResponseMsg asResponse = connection.getRegisterValue(
					MASTER_UNIT_ID, DLinkConstants.REGISTER_ASENSE_SETTING, true, null);
			alarmSense = ResponseTopologyMapper.parseAlarmSense(asResponse);
			context.setAlarmSense(alarmSense);
			submit = true;
		}
		
		// The dual radio config is read only when alarm sense is LO.
		if (AlarmSense.LO == alarmSense) {
			// get the dual radio config register value (2487)
			DLinkResponseMsg dcResponse = connection.getRegisterValue(
					MASTER_UNIT_ID, DLinkConstants.REGISTER_SDX_DUAL_RADIO_CFG, true, null);
			context.setDualRadioConfig(ResponseTopologyMapper.parseDualRadioConfig(dcResponse));
			submit = true;
		}
		
		// The master is submitted only when a register was read here, so an SD radio whose alarm
		// sense was already known and is not LO submits nothing.
		if (submit) {
			// submit the master device with the protected mode data
			dataSubmitter.submit(context.getAuthorizedMasterDevice());
			// reset the radio master to the active slot
			resetRadioMaster(context);
		}
	}
	
	
	
	/**
	 * Package-private accessor that logFailureAndNullResponses and processSDxPRegisters log
	 * through, while the other methods use the field directly.
	 */
	Logger getLogger() {
		return logger;
	}

}
