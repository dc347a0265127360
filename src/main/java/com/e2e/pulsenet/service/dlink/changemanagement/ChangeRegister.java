/*
 * Writes register values to each authorized device with retries, and reports the outcome either to
 * a change-request job or by throwing. When the context carries a RunDlinkConfigChange, each
 * device gets a ChangeResultDetail that is handed to the job, so one device's failure does not
 * stop the others. The result is UPDATED, DID_NOT_RUN when the request is past its stop time, or
 * FAILED. Without a change request, a failure is wrapped and thrown, which ends the run over the
 * remaining devices. On a sleep-mode network, each change wakes the device first and cancels the
 * wake-up afterwards, even when the write fails.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigCollectionRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.model.dlink.UnitAddresses;
import com.e2e.pulsenet.service.dlink.common.DLinkConstants;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.ServiceExceptionHandler;
import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequestError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command for changing register value
 */
public class ChangeRegister extends AbstractConfigurationCommand {

    private static final Logger logger = LoggerFactory.getLogger(ChangeRegister.class);

    public ChangeRegister(ConfigController controller)
    {
        super(controller);
    }

    @Override
    protected void changeConfiguration(final IDLinkConnection connection,
            final DLinkMasterContext context,
            Device device) 
    {
        
        // The cast assumes any change request in the context is a RunDlinkConfigChange; a null
        // request selects the plain path.
        final RunDlinkConfigChange changeRequest = (RunDlinkConfigChange)context.getChangeRequest();
        if(changeRequest != null)
        {
            runChangeRequest(connection, context, device);
        }
        else
        {
        	runConfigChange(connection, context, device);
        }
        
    }
    
    private void runChangeRequest(final IDLinkConnection connection, final DLinkMasterContext context, final Device device) {
        final RunDlinkConfigChange changeRequest = (RunDlinkConfigChange)context.getChangeRequest();
        final LocalDateTime now = LocalDateTime.now();
        ChangeResultDetail result = null;
        try {
            result = buildChangeResult(device);
            // A request whose stop time has already passed is recorded as DID_NOT_RUN without
            // touching the device.
            if(now.isAfter(changeRequest.getChangeRequest().getStopTime())) {
                skipRequest(device, result, changeRequest.getRunId());
            } else {
                applyChanges(connection, context, device, false);
                result.setStatus(ChangeResultDetail.Status.UPDATED);
            }
        } catch (Exception e) {
            logger.error( "change request failed for device {} [{}]", device.getId(), context.getRunId(), e);
            // Any exception, including VALUE_NOT_CHANGED from the retry loop, becomes a FAILED
            // result carrying the error code and message of the wrapped exception, built with
            // RUN_ERROR as the given error.
            ChangeManagementServiceException cmse = ServiceExceptionHandler.getWrappedException( e, ChangeManagementError.RUN_ERROR );
            result.setStatus(ChangeResultDetail.Status.FAILED);
            result.setError(new ChangeRequestError(cmse.getError(), cmse.getErrorMessage()));
        }
        // Both the skipped and the attempted outcomes reach the job here.
        changeRequest.getJob().processResultDetail(result);
    }
    private ChangeResultDetail buildChangeResult(Device device) {
        return new ChangeResultDetail(device.getId(), device.getDataAsString(CoreDeviceData.SERIAL_NUMBER));
    }
    private void skipRequest(final Device device, final ChangeResultDetail result, final String runId) {
        logger.debug( "skip change request for device {} [{}]", device.getId(), runId);
        result.setStatus(ChangeResultDetail.Status.DID_NOT_RUN);
    }

    private void runConfigChange(final IDLinkConnection connection, final DLinkMasterContext context, final Device device) {
        try {
            applyChanges(connection, context, device, false);
        } catch (Exception e) {
            logger.error( "configuration change failed for device {} [{}]", device.getId(), context.getRunId(), e);
            // Rethrowing stops the device loop in AbstractConfigurationCommand, so later devices
            // are not changed.
            throw ServiceExceptionHandler.getWrappedException( e, ChangeManagementError.RUN_ERROR );
        }
    }
    
    private void applyChanges(final IDLinkConnection connection, final DLinkMasterContext context, final Device device,
            final boolean runConfigCollection) throws Exception {
        @SuppressWarnings("unchecked")
        final List<DlinkConfigChange> configChanges = (List<DlinkConfigChange>)context.getChangeValue();
        for(DlinkConfigChange change: configChanges) {
            // Each change resolves its register and values for this particular device.
            final RegisterValue value = change.getRegisterValue(device);
            int unitId = getUnitId(device);
            // A device without a unit id, or one that does not wake, fails with its remaining
            // changes unwritten.
            if(unitId == -1)
                throw new ChangeManagementServiceException(ChangeManagementError.VALUE_NOT_CHANGED);
            // The sleep-mode flag is read null-safe: only an explicit true turns on the wake-up
            // and cancel steps.
            boolean isSleepNetwork = BooleanUtils.isTrue(context.getDlinkDeviceConfiguration().isSleepMode());
            if(isSleepNetwork) {
                boolean isAwake = attemptDeviceWakeup(connection, context, unitId);
                if(!isAwake)
                    throw new ChangeManagementServiceException(ChangeManagementError.VALUE_NOT_CHANGED);
            }
            
            try {
                changeRegister(connection, context, unitId, value, runConfigCollection);
            } finally {
                // The cancel runs in finally, so the wake-up is cancelled even when every write
                // attempt failed.
                if(isSleepNetwork) {
                    sendCancelWakeup(connection, context, unitId);
                }
            }
        }
    }

    private void changeRegister(final IDLinkConnection connection,
            final DLinkMasterContext context,
            final int unitId,
            final RegisterValue value,
            final boolean runConfigCollection) {
        final DlinkDeviceConfiguration configuration = context.getDlinkDeviceConfiguration();
        final int retryCount = configuration.getActiveCollectionRetryCount();
        final int retryInterval = configuration.getActiveCollectionInterval();
        // The loop makes retryCount + 1 attempts and sleeps only between them: a retry count of 2
        // gives three writes and two pauses of retryInterval.
        for(int i=0; i <= retryCount; i++) {
            try {
                // A false result (a non-success reply) and a thrown error are treated alike: both
                // fall through to the next attempt.
                final boolean result = changeRegister(connection, unitId, value);
                if(result) {
                    if(runConfigCollection) {
                        triggerConfigurationCollection(context, unitId);
                    }
                    return;
                }
            } catch(Throwable e) {
                logger.warn("Unit: {} - error occurred trying change register value", String.valueOf(unitId), e);
            }
            if(i < retryCount) {
                SleepUtils.sleepQuietly(retryInterval);
            }
        }
        // Every attempt failed, so the caller gets VALUE_NOT_CHANGED.
        logger.warn("Unit: {} - failed to change register value", String.valueOf(unitId));
        throw new ChangeManagementServiceException(ChangeManagementError.VALUE_NOT_CHANGED);
    }

    private boolean changeRegister(final IDLinkConnection connection, final int unitId, final RegisterValue value) throws Exception {
        // Only a success reply to the register write lets the method continue.
        final DLinkResponseMsg response = DLinkUtils.putRegisterValue(connection, unitId, value.getRegister(), 0, value.getValues());
        if(!DLinkUtils.isSuccessMsg(response))
            return false;
        // A write to the special-function buffer is followed by a second write of its first value
        // to the command register, and success needs both writes to succeed.
        if(value.getRegister() == DLinkConstants.REGISTER_SPECIAL_FUNCTION_BUFFER) {
            return changeRegister(connection, unitId, commandRegisterValue(value));
        }
        return true;
    }

    private void triggerConfigurationCollection(final DLinkMasterContext context, final int unitId) {
        UnitAddresses unitAddresses = new UnitAddresses(context.getUnitAddr(), context.getHostAddress(), context.getDLinkTCPPort());
        final Set<String> units = new HashSet<>();
        // The master's unit address must parse as an integer; the master itself is left out of the
        // unit set, so for the master the set stays empty.
        final int masterUnitId = Integer.parseInt(context.getUnitAddr());
        if(unitId != masterUnitId) {
            units.add(String.valueOf(unitId));
        }
        unitAddresses.addUnitIds(units);
        unitAddresses.setInitialConfig(false);
        final DlinkConfigCollectionRequest request = new DlinkConfigCollectionRequest(Collections.singletonList(unitAddresses));
        // Relies on the controller's dlink service having been set through setDlinkService.
        getController().getDlinkService().runConfigCollection(request);
    }

    private RegisterValue commandRegisterValue(final RegisterValue value) {
        // 0x7B matches ChangePassphrase's special-function command register; only the first buffer
        // value is carried over.
        return new RegisterValue(0x7B, new DLinkVariable[]{value.getValues()[0]});
    }
}
