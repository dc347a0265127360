/*
 * Application-scoped service behind the D-Link change jobs. updateDevice dispatches on the request
 * type: passphrase changes go to ConfigController, firmware changes go through a netconf session
 * opened by SDFirmwarePushController, and other types do nothing. changeConfig turns each
 * ConfigChange into a DlinkConfigChange, with IP_INFO using the device-dependent subclass, and
 * passes them to ConfigController together with the master and devices. getMaster reads the
 * connection state from DlinkDeviceService.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationItem;
import com.e2e.pulsenet.common.model.dlink.DlinkConfigurationRequest;
import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.ConnectionStateDetails;
import com.e2e.pulsenet.service.dlink.service.DlinkDeviceService;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.ChangeType;
import com.e2e.stingray.core.data.model.changemanagement.ConfigChange;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.device.Device;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DlinkConfigurationServiceImpl implements DlinkConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(DlinkConfigurationServiceImpl.class);

    @Inject
    private DlinkDeviceService dlinkDeviceService;

    @Inject
    private ConfigController controller;

    @Override
    public void updateDevice(RunChangeRequest changeRequest) {
        Device device = changeRequest.getDevice();
        ChangeRequest request = changeRequest.getChangeRequest();
        ChangeTemplate template = changeRequest.getChangeTemplate();
        logger.info("Running change request [{}] for device {}", request.getName(), device.getId());

        switch (changeRequest.getChangeRequest().getType()) {
        case PASSPHRASE_CHANGE:
            // Only the template's first config change is used; an empty list throws
            // IndexOutOfBoundsException.
            controller.changePassphrase(device, template.getConfigChanges().get(0));
            break;
        case FIRMWARE_CHANGE:
            reprogramSdmsRemotes(changeRequest);
            break;
        default:
            break;
        }
    }

    @Override
    public void changeConfig(RunChangeRequest changeRequest, ChangeType changeType, Device master, 
            List<Device> devices, List<ConfigChange> configChanges) {
        logger.info("Run change request for devices {}", devices);

        // All changes are converted before the controller is called, so one unsupported item
        // throws DlinkConfigurationException and no change reaches any of the devices.
        List<DlinkConfigChange> dlinkChanges = configChanges.stream().map(this::getDlinkConfigChange).collect(Collectors.toList());
        controller.changeConfig(master, devices, changeType, changeRequest, dlinkChanges);
    }

    @Override
    public void changeConfig(DlinkConfigurationRequest request) {
        // The request's device id is looked up as a serial number; no match throws
        // DEVICE_NOT_FOUND.
        Device device = getDevice(request.getDeviceId());
        Device master = getMaster(device);
        // Passes null as the run request, because this path has no running change request.
        changeConfig(null, ChangeType.CONFIGURATION_CHANGE, master, Collections.singletonList(device), 
                Collections.singletonList(request.getConfigChange()));
    }

    @Override
    public Device getMaster(Device device) {
        ConnectionId connId = ConnectionId.getConnectionId(device);
        ConnectionStateDetails connStateDetails = dlinkDeviceService.getConnectionStateDetails(connId);
        // A missing state throws INIT_ERROR and a blacked-out network throws
        // DEVICE_IN_MAINTENANCE. Otherwise the current master is returned and may be null, which
        // DlinkConfigChangeJob reports as AP_NOT_FOUND.
        if (connStateDetails == null) {
            logger.error("Could not find ConnectionStateDetails for network {}", connId);
            throw new ChangeManagementServiceException(ChangeManagementError.INIT_ERROR);
        } else if (connStateDetails.isBlackedOut()) {
            logger.info("SKIP configuration change for network {} : blacked out", connId);
            throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_IN_MAINTENANCE);
        } else {
            return connStateDetails.getCurrentMaster();
        }
    }
    
    private Device getDevice(String deviceId) {
        Device device = dlinkDeviceService.findDeviceBySerial(deviceId);
        if (device == null) {
            throw new ChangeManagementServiceException(ChangeManagementError.DEVICE_NOT_FOUND);
        }
        return device;
    }
    
    private DlinkConfigChange getDlinkConfigChange(ConfigChange configChange) {
        // The item is parsed here to choose the class and parsed again in the DlinkConfigChange
        // constructor; an unknown name throws at this first parse.
        DlinkConfigurationItem configurationItem = DlinkConfigChange.parseConfigurationItem(configChange.getData());
        if (configurationItem == DlinkConfigurationItem.IP_INFO) {
            return new DlinkIpConfigChange(configChange);
        } else {
            return new DlinkConfigChange(configChange);
        }
    }

    private void reprogramSdmsRemotes(RunChangeRequest changeRequest) {
        logger.debug("start reprogramming sdms remotes");
        // A new controller is built for each call, and this local variable hides the injected
        // controller field inside this method.
        SDFirmwarePushController controller = new SDFirmwarePushController();
        controller.reprogramRemotes(changeRequest);
        logger.debug("end reprogramming sdms remotes");
    }

}
