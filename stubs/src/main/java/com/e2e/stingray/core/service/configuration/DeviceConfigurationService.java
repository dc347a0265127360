// Stand-in for the platform's per-device configuration service: deviceConfiguration/<deviceId>.json of the data folder.
package com.e2e.stingray.core.service.configuration;

import com.e2e.stingray.core.service.DataFolder;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DeviceConfigurationService {

	/** The device's configuration, or null when the device has none. */
	public <T> T retrieveConfiguration(String deviceId, Class<T> type) {
		return DataFolder.read("deviceConfiguration", deviceId, type);
	}
}
