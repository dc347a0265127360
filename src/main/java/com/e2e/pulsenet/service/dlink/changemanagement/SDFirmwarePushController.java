/*
 * Sends a firmware reprogram command to a device over netconf. It resolves the firmware server
 * named in the template and the device's IP address, builds an SDMS netconf client from the port,
 * SSH credentials and timeout in the request's NetconfConfiguration, and asks it to reprogram the
 * remotes using the server's path for the firmware file and the server's IP address. Each failure
 * point throws a ChangeManagementServiceException with its own error: FIRMWARE_SERVER_ERROR,
 * UNKNOWN_HOST or REPROGRAM_ERROR. DlinkConfigurationServiceImpl creates a new instance for each
 * firmware change.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.common.model.dlink.DlinkChangeRequest;
import com.e2e.pulsenet.service.dlink.netconf.client.SdmsNetconfClient;
import com.e2e.pulsenet.service.dlink.netconf.client.SdmsNetconfClientBuilder;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementError;
import com.e2e.stingray.core.data.model.changemanagement.ChangeManagementServiceException;
import com.e2e.stingray.core.data.model.changemanagement.ChangeTemplate;
import com.e2e.stingray.core.data.model.changemanagement.RunChangeRequest;
import com.e2e.stingray.core.data.model.configuration.NetconfConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.data.model.firmware.FirmwareServer;
import com.e2e.stingray.core.service.ServiceLocator;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SDFirmwarePushController {
    
    private final Logger logger = LoggerFactory.getLogger(SDFirmwarePushController.class);
    
    public void reprogramRemotes(RunChangeRequest changeRequest) {
        
        Device device = changeRequest.getDevice();
        // The cast throws ClassCastException at run time if the request is not a
        // DlinkChangeRequest.
        DlinkChangeRequest request = (DlinkChangeRequest) changeRequest.getChangeRequest();
        ChangeTemplate template = changeRequest.getChangeTemplate();
        // The server is resolved first, so a missing server fails before any address lookup or
        // connection.
        FirmwareServer server = getFirmwareServer(template.getFirmwareServer());
        
        InetAddress ipAddress;
        try {
            // The address comes from the device's stored IP_ADDRESS; a name that cannot be
            // resolved throws UNKNOWN_HOST.
            ipAddress = InetAddress.getByName(device.getDataAsString(CoreDeviceData.IP_ADDRESS));
        } catch (UnknownHostException e) {
            throw new ChangeManagementServiceException(ChangeManagementError.UNKNOWN_HOST);
        }
        
        NetconfConfiguration netconfConfiguration = request.getNetconfConfiguration();
        Integer port = netconfConfiguration.getPort();
        String sshUser = netconfConfiguration.getSshUser();
        String sshPassword = netconfConfiguration.getSshPassword();
        Integer netconfTimeout = netconfConfiguration.getTimeout();
        
        // Starts as null so the finally block disconnects only a client that was built; if build
        // throws, there is nothing to disconnect.
        SdmsNetconfClient client = null;
        try {
            client = new SdmsNetconfClientBuilder()
                    .address(ipAddress)
                    .port(port)
                    .user(sshUser)
                    .password(sshPassword)
                    .timeout(netconfTimeout)
                    .build();
            // If connect or the reprogram call throws, the finally block still disconnects the
            // built client.
            client.connect();
            
            boolean status = client.reprogramRemotes(server.getFilePath(template.getFirmwareFile()), server.getIpAddress());
            // A false status throws REPROGRAM_ERROR with the message "System error", and the
            // client is disconnected in either case.
            if (!status) {
                logger.warn("reprogramming request failed");
                throw new ChangeManagementServiceException(ChangeManagementError.REPROGRAM_ERROR, "System error");
            } else {                
                logger.info("reprogramming request was successful");
            }
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    private FirmwareServer getFirmwareServer(String server) {
        // Looks the server up by name through the static ServiceLocator; a null result throws
        // FIRMWARE_SERVER_ERROR.
        FirmwareServer firmwareServer = ServiceLocator.getFirmwareManagementService().retrieveFirmwareServer(server);
        if (firmwareServer == null) {
            throw new ChangeManagementServiceException(ChangeManagementError.FIRMWARE_SERVER_ERROR);
        }
        return firmwareServer;
    }
}
