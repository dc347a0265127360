package com.e2e.pulsenet.service.dlink.service.configuration;

import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.monitoring.DlinkCollector;
import com.e2e.pulsenet.service.dlink.service.DlinkDeviceService;
import com.e2e.pulsenet.service.dlink.service.MasterSchedule;
import com.e2e.stingray.core.data.model.collection.CollectionSchedule;
import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.service.configuration.DeviceConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Application-scoped bean that builds collectors from each device's stored collection schedule and
 * groups them into a per-device MasterSchedule.
 */
@ApplicationScoped
public class DlinkServiceProperties {

    @Inject
    private DlinkDeviceService         dlinkDeviceService;

    @Inject
    private DeviceConfigurationService deviceConfigurationService;

    public MasterSchedule getCollectionSchedule(final String deviceId) {
        final List<DlinkCollector> collectors = getDlinkCollectors(deviceId);

        // Returns null rather than an empty schedule when the device has no configuration or no
        // collection schedule, so callers must check for null.
        if (collectors.isEmpty())
            return null;

        final MasterSchedule schedule = new MasterSchedule(deviceId);
        for (final DlinkCollector collector : collectors) {
            schedule.setSchedule(collector);
        }

        return schedule;
    }

    /**
     * Retrieves the list of D-Link collectors for a given device ID. Based on certain conditions, it may return various
     * types of collectors, such as performance and configuration collectors.
     *
     * @param deviceId The unique identifier of the device for which collectors are being retrieved.
     * @return A list of {@link DlinkCollector} objects associated with the given device ID.
     */
    private List<DlinkCollector> getDlinkCollectors(final String deviceId) {
        // Retrieve the device configuration for the given device ID.
        final DlinkDeviceConfiguration dlinkDeviceConfiguration = deviceConfigurationService.retrieveConfiguration(deviceId,
                DlinkDeviceConfiguration.class);
        // Without a configuration, or (below) without a collection schedule, the device gets no
        // collectors at all, not even a performance one.
        if (dlinkDeviceConfiguration == null)
            return Collections.emptyList();

        // Check if the collection schedule exists.
        final CollectionSchedule cs = dlinkDeviceConfiguration.getCollectionSchedule();
        if (cs == null)
            return Collections.emptyList();

        // The list holds one or two entries: the configuration collector first when enabled, then
        // the performance collector.
        final List<DlinkCollector> collectors = new ArrayList<>();
        // Create and add a configuration collector if the configuration schedule is enabled.
        if (dlinkDeviceConfiguration.getConfigScheduleEnabled() == Boolean.TRUE) {
            DlinkCollector dlinkCollector = new DlinkCollector(deviceId);
            dlinkCollector.setCollectionType(CollectionType.CONFIGURATION);
            dlinkCollector.setConfigSchedule(cs.getConfigSchedule());
            // A null continuous flag counts as false.
            dlinkCollector.setContinuous(BooleanUtils.isTrue(cs.isContinuous()));
            collectors.add(dlinkCollector);
        }

        // Always create and add a performance collector.
        DlinkCollector dlinkCollector = new DlinkCollector(deviceId);
        dlinkCollector.setCollectionType(CollectionType.PERFORMANCE);
        dlinkCollector.setPerformanceInterval(cs.getPerformanceInterval());
        dlinkCollector.setContinuous(BooleanUtils.isTrue(cs.isContinuous()));
        collectors.add(dlinkCollector);

        // Return the list of created collectors.
        return collectors;
    }

    /**
     * Retrieves the D-Link collectors of all authorized access point devices, built from each device's collection
     * schedule.
     *
     * @return A list of {@link DlinkCollector} objects.
     */
    public List<DlinkCollector> getDlinkCollectors() {
        final List<DlinkCollector> collectors = new ArrayList<>();
        // Only access points contribute. Each one re-reads its configuration, and devices without
        // a schedule add nothing.
        dlinkDeviceService.getAllAuthorizedDevices().stream().filter(DLinkUtils::isAccessPoint)
                .forEach(m -> collectors.addAll(getDlinkCollectors(m.getId())));
        return collectors;
    }
}
