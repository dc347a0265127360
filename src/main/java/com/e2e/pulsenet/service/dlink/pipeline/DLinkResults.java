/*
 * Collects the outcome of one DLink pipeline run: ICMP, HTTP and DLink NetStats counters, a count
 * of eligible devices, start and end times, and how many master tasks have finished. Finished
 * master futures arrive on a blocking queue supplied by the caller. getDrainedFutures moves
 * whatever is queued out to the caller and tallies it, and isDone compares drained plus
 * still-queued futures against the number of masters given at construction.
 */
package com.e2e.pulsenet.service.dlink.pipeline;

import com.e2e.stingray.common.net.NetStats;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts and stats of a DLink pipeline run (ICMP, HTTP and DLink stats) and the completion state of its masters.
 */
public class DLinkResults {

  /**
   * Static, so each instance gets a distinct, increasing objectId (the first is 1); toString uses
   * it to tell runs apart.
   */
  private static AtomicInteger objectCounter = new AtomicInteger(0);
  private final int objectId = objectCounter.incrementAndGet();
  private final int numMasters;
  private final List<DLinkMasterContext> contexts;
  /**
   * Only getDrainedFutures updates this plain int; together with the queue size it tells isDone
   * how many masters have finished.
   */
  private int numDrainedMasters;
  private final BlockingQueue<Future<DLinkMasterContext>> mastersCompletedQueue;

  private NetStats httpStats;
  private NetStats icmpStats;
  private NetStats dlinkStats;

  private final AtomicInteger eligibleDeviceCount = new AtomicInteger();

  private Date startTimestamp;
  private Date endTimestamp;

  public DLinkResults(BlockingQueue<Future<DLinkMasterContext>> completedQueue, List<DLinkMasterContext> mcs) {
    // contexts must be set before getNumHosts runs below, because that sum loops over it.
    this.contexts = Lists.newArrayList(mcs);
    this.numMasters = mcs.size();
    this.mastersCompletedQueue = completedQueue;
    this.icmpStats = new NetStats("ICMP", numMasters);
    // Seed this initially to make this class sane, but user can start over
    this.httpStats = new NetStats("HTTP", numMasters);
    // DLink stats are sized by the total hosts across all masters (two masters with 3 and 5 hosts
    // give 8), while ICMP and HTTP start sized by the master count.
    this.dlinkStats = new NetStats("DLINK", getNumHosts());
  }

  public List<Future<DLinkMasterContext>> getDrainedFutures() {
    List<Future<DLinkMasterContext>> futures = Lists.newArrayListWithCapacity(mastersCompletedQueue.size());
    // drainTo removes every future queued at this moment, and adding its count keeps isDone
    // correct after the queue empties; with 3 masters and 2 queued, this returns 2 and
    // numDrainedMasters becomes 2.
    numDrainedMasters += mastersCompletedQueue.drainTo(futures);
    return futures;
  }

  public NetStats getHttpStats() {
    return httpStats;
  }

  public NetStats getIcmpStats() {
    return icmpStats;
  }

  public NetStats getDLinkStats() {
    return dlinkStats;
  }

  public Collection<DLinkMasterContext> getContexts() {
    return contexts == null ? null : Lists.newArrayList(contexts);
  }

  /**
   * Resets the ICMP and HTTP stats for the given number of tasks.
   * 
   * @param size the total number of tasks
   */
  public void setTotalICMPTasks(int size) {
    // Replaces both objects rather than resizing them, so earlier counts are dropped, and a caller
    // still holding a NetStats from an earlier getter keeps updating the discarded one.
    icmpStats = new NetStats("ICMP", size);
    httpStats = new NetStats("HTTP", size);
  }

  public int incEligibleDeviceCount() {
    return eligibleDeviceCount.incrementAndGet();
  }

  public int getEligibleDeviceCount() {
    return eligibleDeviceCount.intValue();
  }

  public void setStartTimestamp(Date startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public Date getStartTimestamp() {
    return startTimestamp;
  }

  public void setEndTimestamp(Date endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  public Date getEndTimestamp() {
    return endTimestamp;
  }

  boolean isDone() {
    // Queued futures count as finished even before they are drained: with 3 masters, 2 drained and
    // 1 still queued, 2 + 1 >= 3 returns true.
    return (numDrainedMasters + mastersCompletedQueue.size()) >= numMasters;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DLinkResults(id=").append(objectId);
    sb.append(", eligible=").append(eligibleDeviceCount);
    sb.append(", masters=").append(numMasters);
    sb.append(", drainedMasters=").append(numDrainedMasters);
    sb.append(", completedMasters=").append(mastersCompletedQueue.size());
    sb.append(", started=").append(startTimestamp);
    sb.append(", ended=").append(endTimestamp);
    sb.append(", icmp=").append(icmpStats);
    sb.append(", dlink=").append(dlinkStats);
    sb.append(", http=").append(httpStats);
    return sb.append(")").toString();
  }

  private int getNumHosts() {
    int numHosts = 0;
    for (DLinkMasterContext c : contexts) {
      numHosts += c.getNumHosts();
    }
    return numHosts;
  }
}
