/*
 * Entry point that turns a change request into a configuration run on the caller's thread. Both
 * methods load the DlinkDeviceConfiguration stored for the master device, build a
 * ConfigurationRunner and call its run directly. changeConfig passes the list of register changes
 * as the change value, which ChangeRegister reads. changePassphrase makes the device its own
 * master and only target, and passes a PassphraseValue with no change request.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.common.service.dlink.DlinkService;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.stingray.core.data.model.changemanagement.ChangeType;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.util.PasswordUtils;
import com.e2e.stingray.core.service.configuration.DeviceConfigurationService;

import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class ConfigController {

    @Inject
    private DeviceConfigurationService deviceConfigurationService;
    
    @Inject
    private ConnectionManager connectionManager;

    /**
     * Not injected; it stays null until setDlinkService is called, and ChangeRegister needs it
     * when it triggers a configuration collection.
     */
    private DlinkService dlinkService;

    public void changeConfig(final Device master,
                             final List<Device> devices,
                             final ChangeType changeType,
                             final RunChangeRequest changeRequest,
                             final List<DlinkConfigChange> changes)
	{
	    final DlinkDeviceConfiguration dlinkConfiguration = deviceConfigurationService.retrieveConfiguration(master.getId(),DlinkDeviceConfiguration.class);
	    ConfigurationRunner configurationRunner = new ConfigurationRunner(master, devices, this, dlinkConfiguration, changeType, changeRequest, changes);
		configurationRunner.run();
	}

    public void changePassphrase(final Device device, final ConfigChange configChange)
    {
        final DlinkDeviceConfiguration dlinkConfiguration = deviceConfigurationService.retrieveConfiguration(device.getId(),DlinkDeviceConfiguration.class);

        // Splits at the first '|' only, so any later '|' stays in the second part.
        String[] phrases = configChange.getValue().split("\\|", 2);
        // Both parts are decoded; the part after the '|' becomes the first constructor argument
        // and the part before it the second.
        PassphraseValue passphraseValue = new PassphraseValue(PasswordUtils.decode(phrases[1]), PasswordUtils.decode(phrases[0]));
        
        ConfigurationRunner configurationRunner = new ConfigurationRunner(device, Collections.singletonList(device), 
                this, dlinkConfiguration, ChangeType.PASSPHRASE_CHANGE, null, passphraseValue);
        configurationRunner.run();
    }

    public DlinkService getDlinkService() {
        return dlinkService;
    }

    public void setDlinkService(DlinkService dlinkService) {
        this.dlinkService = dlinkService;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
