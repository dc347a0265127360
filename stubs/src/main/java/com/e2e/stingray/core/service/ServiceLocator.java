// Stand-in for the platform's static service lookup: plain instances of the data-folder services, usable without a container.
package com.e2e.stingray.core.service;

import com.e2e.stingray.core.service.alert.AlertService;
import com.e2e.stingray.core.service.cluster.ClusterService;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.device.DeviceService;
import com.e2e.stingray.core.service.firmware.FirmwareManagementService;
import com.e2e.stingray.core.service.license.LicenseService;
import com.e2e.stingray.core.service.rule.RuleService;

/**
 * The services keep no state (they read the data folder at each call), so these instances behave like the container's.
 */
public final class ServiceLocator {
	private static final ConfigurationService configurationService = new ConfigurationService();
	private static final ClusterService clusterService = new ClusterService();
	private static final DeviceService deviceService = new DeviceService();
	private static final LicenseService licenseService = new LicenseService();
	private static final AlertService alertService = new AlertService();
	private static final RuleService ruleService = new RuleService();
	private static final FirmwareManagementService firmwareManagementService = new FirmwareManagementService();

	private ServiceLocator() {
	}

	public static ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public static ClusterService getClusterService() {
		return clusterService;
	}

	public static DeviceService getDeviceService() {
		return deviceService;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static AlertService getAlertService() {
		return alertService;
	}

	public static RuleService getRuleService() {
		return ruleService;
	}

	public static FirmwareManagementService getFirmwareManagementService() {
		return firmwareManagementService;
	}
}
