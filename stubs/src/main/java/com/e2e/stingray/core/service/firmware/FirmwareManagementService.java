// Stand-in for the platform's firmware-management service: firmwareServers/<name>.json of the data folder.
package com.e2e.stingray.core.service.firmware;

import com.e2e.stingray.core.data.model.firmware.FirmwareServer;
import com.e2e.stingray.core.service.DataFolder;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class FirmwareManagementService {

	/** The firmware server of that name, or null when there is none. */
	public FirmwareServer retrieveFirmwareServer(String name) {
		return DataFolder.read("firmwareServers", name, FirmwareServer.class);
	}
}
