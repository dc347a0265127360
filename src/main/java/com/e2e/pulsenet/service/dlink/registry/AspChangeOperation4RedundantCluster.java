/*
 * Pairs an OperationType with the redundant cluster it applies to; the base class reports it as a
 * redundant-cluster operation only because its class is not the master-network subclass.
 */
package com.e2e.pulsenet.service.dlink.registry;

public final class AspChangeOperation4RedundantCluster extends AspChangeOperation {
  private final RedundantCluster redundantCluster;

  public AspChangeOperation4RedundantCluster(OperationType operationType,
                                             RedundantCluster redundantCluster) {
    super(operationType);
    this.redundantCluster = redundantCluster;
  }

  public RedundantCluster getRedundantCluster() {
    return redundantCluster;
  }

  @Override
  public String toString() {
    return "AspChangeOperation4RedundantCluster [operation=" + getOperation() + ", cluster=" + redundantCluster + "]";
  }
}
