// Stand-in for the platform's licence-server client: it always answers "not licensed".
package com.e2e.stingray.core.service.license;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LicenseService {
	private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

	/** No licence server is present: no object is ever licensed. */
	public boolean isObjectLicensed(String objectId) {
		logger.debug("licence check for {}: not licensed", objectId);
		return false;
	}
}
