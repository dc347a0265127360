/*
 * Builds a discovery pipeline from a request and configuration, with one MasterTask per resolvable
 * seeded master and per included IP address, and exposes ways to run, wait for, stop and read it.
 * Seeded masters pick sleepy, passive or active tasks from their own flags. Included IPs follow
 * the configured poll type, and their tasks run an ICMP check first. Every context gets the same
 * synchronized multimap of discovered serial numbers, which is what lets commands spot a remote
 * reached through another master. The pipeline is built once in the constructor, and each public
 * method delegates to it.
 */
package com.e2e.pulsenet.service.dlink.discovery;

import com.e2e.pulsenet.common.model.dlink.DlinkDiscoveryRequest;
import com.e2e.pulsenet.common.model.dlink.DlinkPollType;
import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.common.model.dlink.SeededMaster;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkPipeline;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkResults;
import com.e2e.pulsenet.service.dlink.pipeline.MasterTask;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.e2e.pulsenet.service.dlink.service.DlinkExecutor;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.stingray.common.net.IpFilterSet;
import com.e2e.stingray.core.data.model.configuration.IcmpConfiguration;
import com.e2e.stingray.core.service.icmp.ICMPExecutor;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs D-Link device discovery.
 */
public class DiscoveryRunner implements Runnable {
  private static  final Logger logger = LoggerFactory.getLogger(DiscoveryRunner.class);

  /**
   * Created in the constructor and never replaced, so results read through any method refer to the
   * same run.
   */
  private final DLinkPipeline pipeline;

  /**
   * @param dlinkConfiguration DLink configuration
   * @param icmpConfiguration ICMP configuration
   * @param includeIpList IP address filters to scan
   * @param excludeIpList IP address filters to ignore
   */
  public DiscoveryRunner(DlinkServiceConfiguration dlinkConfiguration,
                         IcmpConfiguration icmpConfiguration,
                         List<String> includeIpList,
                         List<String> excludeIpList,
                         DlinkDiscoveryRequest request,
                         ConnectionManager connectionManager,
                         DlinkExecutor dlinkExecutor,
                         ICMPExecutor icmpExecutor) {
    // Only a configured poll type of PASSIVE gives passive IP-range tasks; any other value gives
    // active ones.
    boolean defaultPassiveDiscovery = (DlinkPollType.PASSIVE == dlinkConfiguration.getDiscoveryPollType());
    IpFilterSet excludeIps = new IpFilterSet(excludeIpList);
    // Include filters are expanded to concrete addresses with the exclude filters removed, so an
    // address in both lists is not scanned.
    Collection<String> includeIps = new IpFilterSet(includeIpList).getIpList(excludeIps);

    List<SeededMaster> seededMasters = request.getSeededMasters();
    // Joins each seed as ip/port separated by commas, for the log line only.
    String seedInfo = String.join(",", seededMasters.stream()
      .map((s) -> s.getIpAddress() + "/" + s.getPort())
      .collect(Collectors.toList()));

    List<String> unitIds = request.getUnitIds();
    logger.info("Initiating discovery: (Include IPs={}, Exclude IPs={}, Seed IP/port={}, unitIds={})",
        toString(includeIpList),
        toString(excludeIpList),
        seedInfo,
        unitIds);

    Collection<MasterTask> tasks = Lists.newArrayList();
    // Wrapped with Multimaps.synchronizedMultimap because this single instance is handed to every
    // context and the pipeline's tasks may update it from different threads.
    Multimap<String, DLinkMasterContext> discoveredSerialNumbers = Multimaps.synchronizedMultimap(ArrayListMultimap.create());

    for (SeededMaster master : seededMasters) {
      DLinkMasterContext context;
      Boolean usePassive;
      Boolean useSleepy;
      try {
        // passive and sleepy behavior is indicated by the value of the passiveDiscovery and sleepyDiscovery properties
        // in the request's seededMasters.
        usePassive = ObjectUtils.defaultIfNull(master.isPassiveDiscovery(), Boolean.FALSE);
        useSleepy = ObjectUtils.defaultIfNull(master.isSleepyDiscovery(), Boolean.FALSE);
        context = new DLinkMasterContext(InetAddress.getByName(master.getIpAddress()), master.getPort(),
            usePassive, useSleepy, dlinkConfiguration, icmpConfiguration,
            DlinkServiceLocator.getDlinkDeviceService().getAllAuthorizedDevices(), discoveredSerialNumbers,
            master.getConnectionType(), unitIds, master.getUser(), master.getPassword(), master.getTlsPassphrase());
      } catch (UnknownHostException e) {
        logger.debug("skipping seed due to unknown host exception", e);
        continue;
      } catch (Exception e) {
        logger.debug("skipping seed due to exception", e);
        continue;
      }

      // Marks the context as coming from a seed rather than from the IP ranges.
      context.setSeeded(true);
      MasterTask task;
      if (useSleepy) {
        task = DiscoveryTaskFactory.createSleepySeededDiscoveryTask(context, icmpExecutor, connectionManager);
      } else if (usePassive) {
        task = DiscoveryTaskFactory.createPassiveSeededDiscoveryTask(context, icmpExecutor, connectionManager);
      } else {
        task = DiscoveryTaskFactory.createActiveSeededDiscoveryTask(context, icmpExecutor, connectionManager);
      }
      tasks.add(task);
    }

    // Counts only IP-range tasks, the ones that begin with an ICMP command. It becomes the ICMP
    // task total, so seeded tasks are excluded from it.
    int httpTaskCount = 0;
    for (String ip : includeIps) {
      DLinkMasterContext context;
      try {
        // IP-range contexts use the configured port and connection type, are never sleepy and
        // carry no credentials.
        context = new DLinkMasterContext(InetAddress.getByName(ip),
            dlinkConfiguration.getPort(), defaultPassiveDiscovery,
            false, dlinkConfiguration, icmpConfiguration,
            DlinkServiceLocator.getDlinkDeviceService().getAllAuthorizedDevices(), discoveredSerialNumbers,
            dlinkConfiguration.getConnectionType(), unitIds);
      } catch (UnknownHostException e) {
        logger.debug("skipping ip due to unknown host exception", e);
        continue;
      }
      MasterTask task;
      if (defaultPassiveDiscovery) {
        task = DiscoveryTaskFactory.createPassiveHttpDiscoveryTask(context, icmpExecutor, connectionManager);
      } else {
        task = DiscoveryTaskFactory.createActiveHttpDiscoveryTask(context, icmpExecutor, connectionManager);
      }
      httpTaskCount++;
      tasks.add(task);
    }

    // The count covers both seeded and IP-range tasks.
    logger.info("Initializing pipeline with {} task.", Integer.toString(tasks.size()));
    pipeline = new DLinkPipeline(tasks, dlinkExecutor);

    pipeline.getResults().setTotalICMPTasks(httpTaskCount);
  }

  private String toString(Collection<String> collection) {
    return collection != null ? collection.toString() : null;
  }

  @Deprecated
  public DLinkResults execute() {
    if (!pipeline.isDone()) {
      Thread dr = new Thread(this, "pn-DiscoveryRunner");
      dr.start();
    }
    return pipeline.getResults();
  }

  @Override
  public void run() {
    pipeline.run();
  }

  /**
   * Runs the pipeline on the calling thread through DLinkPipeline.runAndWait, unlike execute,
   * which uses a new thread.
   */
  public void runAndWait(){
    pipeline.runAndWait();
  }

  public void shutdownNow() {
    pipeline.shutdownNow();
  }

  public DLinkResults getResults() {
    return pipeline.getResults();
  }
}
