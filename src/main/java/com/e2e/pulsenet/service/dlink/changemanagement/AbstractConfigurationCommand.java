/*
 * Runs one configuration change against a dlink master and the devices it authorizes, and leaves
 * the write for each device to subclasses. execute registers a configuration-change operation in
 * the master's shared state. It then runs changeConfiguration and ends the operation in a finally
 * block. changeConfiguration opens a connection and, when a persistent connection is open, pauses
 * continuous trending. It applies the directed-request timing from the device configuration, then
 * calls the abstract per-device method for each authorized device in order.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.common.DLinkControlCodeEnum;
import com.e2e.pulsenet.service.dlink.common.DPCControlResponse;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.AbstractDlinkCommand;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.e2e.pulsenet.service.dlink.state.Intrusiveness;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.pulsenet.service.dlink.state.OperationDepth;
import com.e2e.stingray.core.data.model.device.Device;

import org.apache.commons.chain.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for configuration changes
 */
public abstract class AbstractConfigurationCommand extends AbstractDlinkCommand {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConfigurationCommand.class);
	
	/**
	 * Shared with subclasses through getController; ChangeRegister uses it to reach the dlink
	 * service.
	 */
	private final ConfigController controller;
	
	public AbstractConfigurationCommand(ConfigController controller)
	{
        super(controller.getConnectionManager());
        this.controller = controller;
    }
    
    @Override
	public boolean execute(final Context context) throws Exception
	{
	    // The cast requires the chain context to be a DLinkMasterContext; ConfigurationRunner
	    // passes one.
	    DLinkMasterContext masterContext = (DLinkMasterContext)context;
        DLinkMasterState masterState = DlinkServiceLocator.getMasterStateRegistry().getMasterState(ConnectionId.getConnectionId(masterContext));
        // The begin is forced and sized by the authorized device count. Only the operation begun
        // here is ended: a change refused because another one is running must not end that one.
        masterState.beginOperationForcibly(masterContext.getSerialNumber(), Operation.CONFIGURATION_CHANGE,
                Intrusiveness.ACTIVE, OperationDepth.NONE, masterContext.getAuthorizedDevices().size());
        try {
            return changeConfiguration(masterContext);
        } finally {
            masterState.endOperation();
        }
	}

	/**
	 * Returns true on every path that does not throw, including cancellation and a failed connect,
	 * which under commons-chain marks processing as complete.
	 */
	private boolean changeConfiguration(final DLinkMasterContext context) throws Exception
	{
		// A cancelled run or an interrupted thread stops before any connection is made, so there
		// is nothing to close.
		if(context.isCancelled() || Thread.currentThread().isInterrupted())
			return true;
		
		final IDLinkConnection connection = establishDLinkConnection(context);
		// Without a connection nothing was sent, so the run ends without an error.
		if(connection == null)
			return true;
		
		try 
		{
		    // On an open persistent connection, continuous trending is suspended before any
		    // directed request is sent.
		    if(getConnMgr().isPersistentConnectionOpen(context)){
		        DPCControlResponse ctrlRsp = new DPCControlResponse(DLinkControlCodeEnum.SUSPEND_CONTINUOUS, connection.getConnectionId());
	            connection.sendContinuousTrendingCtrlMsg(ctrlRsp);
		    }
		    // Directed requests take the active-collection timeout as their timeout and the
		    // active-collection interval as their minimum gap.
		    connection.setDirectedRequestTimeout(context.getDlinkDeviceConfiguration().getActiveCollectionTimeout().intValue());
		    connection.setMinDirectedRequestGap(context.getDlinkDeviceConfiguration().getActiveCollectionInterval().intValue());
		    
        	logger.debug("BEGIN configuration change [{}] for {}", context.getRunId(), DLinkUtils.getSerialNumbers(context.getAuthorizedDevices()));
		    // Devices are changed one at a time; an exception from any device stops the loop and
		    // skips the rest, while the finally below still closes the connection.
		    for(Device device: context.getAuthorizedDevices())
				changeConfiguration(connection, context, device);
	        logger.debug("END configuration change [{}]", context.getRunId());

		} finally {
            try 
            {
                // A failure while disconnecting is only logged, so it never replaces an exception
                // thrown by the device loop.
                endConnection(context, connection);
            } catch (final Exception e) {
                logger.error( "Master: " + context.getHostAddress() + ":" +
                        context.getDLinkTCPPort() + " (serial= " + context.getSerialNumber() + ") " +
                                "- Unexpected error disconnecting the dlink connection.", e);
            }
		}
		return true;
	}
	
	protected abstract void changeConfiguration(final IDLinkConnection connection,
			final DLinkMasterContext context, Device device ) throws Exception;

    protected ConfigController getController() {
        return controller;
    }
	
}
