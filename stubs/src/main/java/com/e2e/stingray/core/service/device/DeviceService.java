// Stand-in for the platform's device store: devices/<id>.json of the data folder; updates are merged into the stored file.
package com.e2e.stingray.core.service.device;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.DataFolder;

import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;

/**
 * A device belongs to a service when its data key {@value #SERVICE} names it (e.g. {@code "data": {"service": "dlink"}}).
 */
@ApplicationScoped
public class DeviceService {
	private static final String SERVICE = "service";

	public Iterable<Device> retrieveDevicesByService(String service) {
		return DataFolder.readAll("devices", Device.class).stream()
				.filter(d -> service.equals(d.getDataAsString(SERVICE)))
				.collect(Collectors.toList());
	}

	/** The stored device, or null when it is not stored. */
	public Device retrieveDevice(String id) {
		return DataFolder.read("devices", id, Device.class);
	}

	/** Merges the device's data into the stored device (stored when new); other stored fields are kept. */
	public void updateDevice(Device device) {
		DataFolder.update("devices", device.getId(), Device.class, stored -> {
			if (stored == null) {
				return device;
			}
			device.getData().forEach(stored::setData);
			return stored;
		});
	}
}
