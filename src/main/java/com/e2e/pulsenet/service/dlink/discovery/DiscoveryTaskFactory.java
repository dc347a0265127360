/*
 * Assembles MasterTasks from four shared command instances. IP-range tasks run the ICMP command
 * before passive or active discovery, while seeded tasks run a single passive, active or sleepy
 * command with no ICMP step. Every factory method first calls initCommands, which creates all four
 * commands once under a class-level lock.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.MasterTask;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;

public class DiscoveryTaskFactory {
    /**
     * These instances are shared by every task built here. They stay bound to the ICMPExecutor and
     * ConnectionManager passed on the first call, and later arguments are ignored.
     */
    private static SdICMPCommand    ICMP;
    private static ActiveDiscoveryCommand ACTIVE;
    private static PassiveDiscoveryCommand PASSIVE;
    private static SleepyDiscoveryCommand SLEEPY;

    public static MasterTask createPassiveHttpDiscoveryTask(DLinkMasterContext context, ICMPExecutor icmpExecutor,
            ConnectionManager connMgr) {
        initCommands(icmpExecutor, connMgr);

        // Commands are added in run order, so the ICMP command comes before discovery.
        MasterTask task = new MasterTask(context);
        // Always require an ICMP response before even trying to create a
        // connection.
        task.addCommand(ICMP);
        task.addCommand(PASSIVE);
        return task;
    }

    public static MasterTask createActiveHttpDiscoveryTask(DLinkMasterContext context, ICMPExecutor icmpExecutor,
            ConnectionManager connMgr) {
        initCommands(icmpExecutor, connMgr);

        MasterTask task = new MasterTask(context);
        // Always require an ICMP response before even trying to create a
        // connection.
        task.addCommand(ICMP);
        task.addCommand(ACTIVE);
        return task;
    }

    public static MasterTask createPassiveSeededDiscoveryTask(DLinkMasterContext context, ICMPExecutor icmpExecutor,
            ConnectionManager connMgr) {
        initCommands(icmpExecutor, connMgr);

        MasterTask task = new MasterTask(context);
        // ICMP not required for seeded masters.
        task.addCommand(PASSIVE);
        return task;
    }

    public static MasterTask createActiveSeededDiscoveryTask(DLinkMasterContext context, ICMPExecutor icmpExecutor,
            ConnectionManager connMgr) {
        initCommands(icmpExecutor, connMgr);

        MasterTask task = new MasterTask(context);
        // ICMP not required for seeded masters.
        task.addCommand(ACTIVE);
        return task;
    }
    
    public static MasterTask createSleepySeededDiscoveryTask(DLinkMasterContext context, ICMPExecutor icmpExecutor,
            ConnectionManager connMgr) {
        initCommands(icmpExecutor, connMgr);

        MasterTask task = new MasterTask(context);
        // ICMP not required for seeded masters.
  	    task.addCommand(SLEEPY);
        return task;
    }

    /**
     * Checking ICMP alone is enough, because all four fields are assigned together inside the same
     * lock.
     */
    private static void initCommands(ICMPExecutor icmpExecutor, ConnectionManager connMgr) {
        // Create shared instances of all of these commands once.
        synchronized (DiscoveryTaskFactory.class) {
            if (ICMP == null) {
                ICMP = new SdICMPCommand(icmpExecutor);
                ACTIVE = new ActiveDiscoveryCommand(connMgr);
                PASSIVE = new PassiveDiscoveryCommand(connMgr);
                SLEEPY = new SleepyDiscoveryCommand(connMgr);
            }
        }
    }
}
