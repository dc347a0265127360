/*
 * Checked ASP data exception that carries the cluster which failed a check, so a handler can read
 * it through getCluster.
 */
package com.e2e.pulsenet.service.dlink.validation.exception;

import com.e2e.stingray.core.data.model.cluster.Cluster;
import com.google.common.base.Preconditions;

public class InvalidClusterException extends InvalidAspDataException {

  private static final long serialVersionUID = -6632953124721654025L;

  /**
   * Set once in either constructor and never reassigned afterwards.
   */
  private final Cluster cluster;

  public InvalidClusterException(String msg, Cluster invalidCluster) {
    super(msg);
    // A null cluster throws IllegalArgumentException from the constructor, so getCluster never
    // returns null.
    Preconditions.checkArgument(invalidCluster != null, "Invalid cluster must not be null");
    this.cluster = invalidCluster;
  }

  public InvalidClusterException(String msg, Throwable t, Cluster invalidCluster) {
    super(msg, t);
    Preconditions.checkArgument(invalidCluster != null, "Invalid cluster must not be null");
    this.cluster = invalidCluster;
  }

  public Cluster getCluster() {
    return cluster;
  }

}
