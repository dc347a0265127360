/*
 * Builds the master context for one change and runs the matching command once. The constructor
 * resolves the master's IP address and port, fetches the ICMP configuration and stores the change
 * type, request and value on the context. It then asks ConfigurationCommandFactory for a command.
 * run executes that command and turns any failure into a ChangeManagementServiceException.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeType;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.ServiceLocator;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for setting up configuration commands and running them
 */
public class ConfigurationRunner implements Runnable{

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationRunner.class);

	private final DLinkMasterContext context;
	private final AbstractConfigurationCommand command;

    public ConfigurationRunner(Device master, List<Device> devices,
                               ConfigController controller, DlinkDeviceConfiguration dlinkConfiguration, ChangeType changeType,
                               RunChangeRequest changeRequest, Object changeValue)
    {
		context = getMasterContext(master, devices, dlinkConfiguration, changeType, changeRequest, changeValue);
		// The command is null when the factory has no mapping for the change type.
		command = context != null ? ConfigurationCommandFactory.createCommand(context, controller) : null;
	}
    
    
	private DLinkMasterContext getMasterContext(
			final Device master,
            final Collection<Device> devices,
            final DlinkDeviceConfiguration dlinkConfiguration,
            final ChangeType changeType,
            final RunChangeRequest changeRequest,
            final Object changeValue)
    {
		try
		{
	    	final IcmpConfiguration icmpConfiguration = ServiceLocator.getConfigurationService().retrieveConfiguration(IcmpConfiguration.class);
			// InetAddress.getByName may resolve a host name; a failure there or in the
			// configuration lookup ends in INIT_ERROR.
			DLinkMasterContext context = new DLinkMasterContext(InetAddress.getByName(master.getDataAsString(CoreDeviceData.IP_ADDRESS)),
			        master.getDataAsInteger(CoreDeviceData.PORT),
                    dlinkConfiguration,
			        icmpConfiguration,
			        master,
			        devices);
			context.setChangeType(changeType);
			context.setChangeRequest(changeRequest);
			context.setChangeValue(changeValue);
			return context;
		}
		catch(Exception e)
		{
			// The cause is logged at debug level only; callers see just the INIT_ERROR code.
			logger.debug("error creating context", e);
			throw new ChangeManagementServiceException(ChangeManagementError.INIT_ERROR);
		}
	}
	
	@Override
	public void run()
	{
		logger.debug("BEGIN configuration change {}", context.getRunId());
		try
		{
			// The command's boolean result is ignored; only an exception marks the run as failed.
			command.execute(context);
		} catch (Exception e) {
			logger.error("Error running configuration command", e);
			// Any exception, including a ChangeManagementServiceException with its own error code,
			// is replaced by a generic RUN_ERROR, so the specific code reaches callers only
			// through the logged exception.
			throw new ChangeManagementServiceException(ChangeManagementError.RUN_ERROR);
		}
		logger.debug("END configuration change {}", context.getRunId());
	}

}
