/*
 * Pairs an OperationType with the master network it applies to; this final class is the exact
 * class that isOperation4MasterNetwork in the base class checks for.
 */
package com.e2e.pulsenet.service.dlink.registry;

public final class AspChangeOperation4MasterNetwork extends AspChangeOperation {
  private final MasterNetwork masterNetwork;

  public AspChangeOperation4MasterNetwork(OperationType operationType, MasterNetwork masterNetwork) {
    super(operationType);
    this.masterNetwork = masterNetwork;
  }

  public MasterNetwork getMasterNetwork() {
    return masterNetwork;
  }

  @Override
  public String toString() {
    return "AspChangeOperation4MasterNetwork [operation=" + getOperation() + ", masterNetwork=" + masterNetwork
        + "]";
  }
}
