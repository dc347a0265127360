// Stand-in for the platform's configuration service: configuration/<ClassSimpleName>.json of the data folder, else the class's defaults.
package com.e2e.stingray.core.service.configuration;

import com.e2e.stingray.core.service.DataFolder;
import com.e2e.stingray.core.service.ServiceException;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ConfigurationService {

	public <T> T retrieveConfiguration(Class<T> type) {
		T configuration = DataFolder.read("configuration", type.getSimpleName(), type);
		if (configuration != null) {
			return configuration;
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServiceException("No default configuration for " + type.getName(), e);
		}
	}
}
