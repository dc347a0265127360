/*
 * Chooses the task builder for a collection operation and gives each MasterTask one shared command
 * object. getFactory first creates single instances of the three commands under a class-wide lock,
 * using the connection manager from the first call. It then returns a performance or configuration
 * factory based on the operation. The constructor is private and instances come only from
 * getFactory, so the static commands are set before any createTask reads them.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.MasterTask;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.state.Operation;

public abstract class CollectionTaskFactory {

	
	/*
	 * Shared by all factories.
	 */
	private static PerfCommand PERF_COMMAND;
	private static ConfigCommand CONF_COMMAND;
	private static LimitedConfigCommand LIMITED_CONF_COMMAND;
	
	/**
	 * Builds a task for the given master context; only the configuration factory looks at the
	 * flag.
	 */
	public abstract MasterTask createTask(DLinkMasterContext context, boolean isLimited);
	
    public static final CollectionTaskFactory getFactory(Operation id, boolean isLimited,
		                                                 ConnectionManager connectionManager) {
    	
    		
    	/*
    	 *  Lazy init; one instance of each command is created with the first connection manager.
    	 */
    		synchronized (CollectionTaskFactory.class) {
    			if (LIMITED_CONF_COMMAND == null)
    				LIMITED_CONF_COMMAND = new LimitedConfigCommand(connectionManager);
    			if (PERF_COMMAND == null)
    				PERF_COMMAND = new PerfCommand(connectionManager);
    			if (CONF_COMMAND == null)
    				CONF_COMMAND = new ConfigCommand(connectionManager);
    		}
    		
    	// The isLimited argument does not affect which factory is returned; it reaches the command
    	// choice later through createTask.
    	switch(id) {
    	
    	case ON_DEMAND_PERFORMANCE_COLLECTION:
    	case PERFORMANCE_COLLECTION:
    		return new PerfTaskFactory();
    	
    	
    	
    	case ON_DEMAND_CONFIGURATION_COLLECTION:
    	case INITIAL_CONFIG_COLLECTION:
    	case CONFIG_COLLECTION:
    		return new ConfigTaskFactory();
    	
    	}
    	
    	// Operation values not listed above fall through to null.
    	return null;
    }
    
    private CollectionTaskFactory() {}
    
    /**
     * Performance tasks get PERF_COMMAND whatever isLimited says.
     */
    private static class PerfTaskFactory extends CollectionTaskFactory {

		@Override
		public MasterTask createTask(DLinkMasterContext context, boolean isLimited) {
			MasterTask task = new MasterTask(context);
            task.addCommand(PERF_COMMAND);
            return task;
		}
    }
    
    private static class ConfigTaskFactory extends CollectionTaskFactory {

		@Override
		public MasterTask createTask(DLinkMasterContext context, boolean isLimited) {
			MasterTask task = new MasterTask(context);
            task.addCommand(isLimited ? LIMITED_CONF_COMMAND : CONF_COMMAND);
            return task;
		}
    }
}
