/*
 * Pairs a discovery run's result-submission task with its runner so that both can be stopped
 * together.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.service.dlink.discovery.DiscoveryRunner;

public class DiscoveryInterimResult {

  private final SubmitDiscoveryResultsTask submitResultsTask;
  private final DiscoveryRunner discoveryRunner;
  private boolean isCancelled = false;

  public DiscoveryInterimResult(final SubmitDiscoveryResultsTask submitResultsTask, final DiscoveryRunner dr) {
    this.submitResultsTask = submitResultsTask;
    this.discoveryRunner = dr;
  }

  public void cancel() {
    synchronized (this) {
      // The flag, checked under the object lock, ensures the task and runner are stopped at most
      // once, even across threads.
      if (!isCancelled) {
        isCancelled = true;
        submitResultsTask.cancelTask();
        discoveryRunner.shutdownNow();
      }
    }
  }

}
