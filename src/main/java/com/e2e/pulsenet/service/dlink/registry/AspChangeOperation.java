/*
 * Tags a registry change with its OperationType, and subclasses carry the affected object. The
 * kind of change is told by exact runtime class, so any subclass other than
 * AspChangeOperation4MasterNetwork reports itself as a redundant-cluster operation.
 */
package com.e2e.pulsenet.service.dlink.registry;

public abstract class AspChangeOperation {
  private final OperationType operation;

  public AspChangeOperation(OperationType operationType) {
    this.operation = operationType;
  }

  public boolean isOperation(OperationType type) {
    return operation == type;
  }

  public boolean isOperation4RedundantCluster() {
    return !isOperation4MasterNetwork();
  }

  public boolean isOperation4MasterNetwork() {
    return this.getClass().equals(AspChangeOperation4MasterNetwork.class);
  }

  public OperationType getOperation() {
    return operation;
  }
}
