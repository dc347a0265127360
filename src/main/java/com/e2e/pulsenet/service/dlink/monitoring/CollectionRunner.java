/*
 * Builds and runs one D-Link collection for a single master device and its device list. The
 * constructor picks a CollectionTaskFactory from the operation and turns the master into at most
 * one MasterTask through getTasks. It then hands that list, with the executor, to a DLinkPipeline.
 * run, runAndWait, shutdownNow, getResults and isDone all delegate to that pipeline. The same
 * limited flag is given to the factory lookup, the master context and createTask.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.common.model.dlink.CollectionSize;
import com.e2e.pulsenet.common.model.dlink.DlinkDeviceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkPipeline;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.pipeline.MasterTask;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.service.DlinkExecutor;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main collection class for D-Link devices. This class collects all D-Link
 * information related to a device and parses the information into a D-Link
 * results object.    
 *   
 *
 */
public class CollectionRunner implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(CollectionRunner.class);

	/**
	 * Owns the tasks built in the constructor; every public method except isLimited and
	 * getNumDevices passes straight through to it.
	 */
	private final DLinkPipeline pipeline;
	
	private final boolean isLimited;
	
	/**
	 * An int snapshot of devices.size() taken at construction, used only for logging and
	 * getNumDevices, so later changes to the passed collection do not alter it.
	 */
	private final int numDevices;
				
	/**
	 * Selects the task factory and appears in the run log lines.
	 */
	private final Operation collectionId;
	
	public CollectionRunner(Collection<Device> devices,
		                  Device master, 
		                  DlinkDeviceConfiguration dlinkConfiguration, 
		                  IcmpConfiguration icmpConfig, 
		                  Operation collectionId,
		                  boolean isLimited,
		                  ConnectionManager connectionManager,
		                  DlinkExecutor dlinkExecutor,
		                  boolean isInitialConfigCollection,
		                  ResultsMapper.CollectionType type) {				
		
		// Counted before getTasks runs, so it reports the full device list even when the master is
		// blacked out and no task is created.
		this.numDevices = devices.size();
		this.isLimited = isLimited;
		this.collectionId = collectionId;
		
		// Must come before getTasks, which needs the factory to turn the context into a task; an
		// operation the factory does not handle yields null here.
		CollectionTaskFactory taskFactory = CollectionTaskFactory.getFactory(collectionId, isLimited, connectionManager);
		// If getTasks returns an empty list, the pipeline is still built, just with no tasks.
		pipeline = new DLinkPipeline(getTasks(devices, master, dlinkConfiguration, icmpConfig, isInitialConfigCollection, type, taskFactory), dlinkExecutor);
	}

    
    /**
     * Create a temp object for the master and Callable task for processing and 
     * all its remote objects.
     *   
     * @param devices - all devices for this Dlink instance.
     * @param master - specific master for this task (from above list of devices)
     * 
     * @return A list with at most one 'MasterTask' object for the given Master
     * device.
     */
    List<MasterTask> getTasks(Collection<Device> devices, 
                               Device master, 
                               DlinkDeviceConfiguration dlinkConfiguration, 
                               IcmpConfiguration icmpConfiguration, 
                               boolean isInitialConfigCollection,
                               ResultsMapper.CollectionType type,
                               CollectionTaskFactory taskFactory) {
                
        // Stays empty when the master is blacked out or its context cannot be built, so the caller
        // gets either zero or one task.
        List<MasterTask> tasks = Lists.newArrayList();
        
        // Only process this if the master device is NOT currently blacked out.
        if (!DLinkUtils.isBlackedOut(master)) {
            try {
                // The address is the master's IP_ADDRESS string resolved by InetAddress.getByName,
                // and the port is its PORT value; a host name that cannot be resolved throws
                // UnknownHostException, caught below.
                DLinkMasterContext context = new DLinkMasterContext(
                        InetAddress.getByName(master.getDataAsString(CoreDeviceData.IP_ADDRESS)),
                        master.getDataAsInteger(CoreDeviceData.PORT),
                        dlinkConfiguration,
                        icmpConfiguration,
                        master,
                        devices);
                // These flags are set on the context before it is handed to the factory, so the
                // task holds a fully configured context from creation.
                context.setIsInitialConfigCollection(isInitialConfigCollection);
                context.setLimited(isLimited);
                context.setCollectionType(type);

                logger.info("Master: {}:{} (Serial={}) - Initiating {} {} {} collection (numDevices={}, parameters: {})",
                    master.getDataAsString(CoreDeviceData.IP_ADDRESS),
                    master.getDataAsInteger(CoreDeviceData.PORT),
                    master.getDataAsString(CoreDeviceData.SERIAL_NUMBER), "active",
                    isLimited ? CollectionSize.LIMITED : CollectionSize.EXTENDED, 
                    collectionId.toString(), String.valueOf(devices.size()));

                // For a configuration operation the flag picks LIMITED_CONF_COMMAND or
                // CONF_COMMAND; for a performance operation it has no effect.
                tasks.add(taskFactory.createTask(context, isLimited));
            } catch (NumberFormatException e) {
                // Both failures are only logged at debug level and leave the list empty, so this
                // master is skipped without an error reaching the caller.
                logger.debug("error creating context", e);
            } catch (UnknownHostException e) {
                logger.debug("error creating context", e);
            
            }
        } else {
            logger.debug("Device " + master.getDataAsString(CoreDeviceData.IP_ADDRESS) + "/" +
                         master.getDataAsInteger(CoreDeviceData.PORT) +
                         " is blacked out, collection from Master and Remotes is suspended");

        }
        return tasks;
    }
	
	public boolean isLimited() {
		return isLimited;
	}
	
	
    @Override
    public void run() {

		// A pipeline that already reports done is not started again, so calling run() after
		// completion just returns.
		if (!pipeline.isDone()) {
			logger.info("BEGIN Initiating data collection in Dlink worker thread: (collection id: " + collectionId
			                + ", numDevices: " + numDevices + ", isLimited=" + isLimited + ")");
			pipeline.run();
			logger.info("END Initiating data collection in Dlink worker thread: (collection id: " + collectionId
			                + ", numDevices: " + numDevices + ", isLimited=" + isLimited + ")");
		}
    }
        
    /**
     * Delegates without the isDone check that run performs.
     */
    public void runAndWait() {
		pipeline.runAndWait();
    }

    public void shutdownNow() {
		pipeline.shutdownNow();
	}
    
    public DLinkResults getResults() {
		return pipeline.getResults();
    }
 
    public boolean isDone() {
		return pipeline.isDone();
    }
    
    public int getNumDevices() {
		return numDevices;
    }
    
    
}
