package com.e2e.pulsenet.service.dlink.pipeline;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.service.DlinkServiceLocator;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.e2e.pulsenet.service.dlink.state.Operation;
import com.e2e.stingray.core.service.icmp.ICMPHandler;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.apache.commons.chain.impl.ChainBase;

/**
 * For each DLinkMasterContext, we run a series of Commands to collect node/host data from all hosts in the
 * DLinkMasterContext.
 */
public class MasterTask extends ChainBase implements Callable<DLinkMasterContext> {

  private final DLinkMasterContext context;
  private DLinkPipeline pipeline;

  public MasterTask(DLinkMasterContext context) {
    this.context = context;

  }

  /**
   * The finally block ends the master's operation even when a command throws. The exception still
   * propagates, so the context is returned only on success.
   */
  @Override
  public DLinkMasterContext call() throws Exception {
    try {
      // Execute all attached Commands
      execute(context);
    } finally {
      // Update the master state after operation is complete; a chain stopped before its begin (an
      // ICMP-unreachable host) has no operation to end, and ending it would add a semaphore permit
      DLinkMasterState masterState = DlinkServiceLocator.getMasterStateRegistry()
          .getMasterState(ConnectionId.getConnectionId(context));
      if (masterState.getOperation() != Operation.INACTIVE) {
        masterState.endOperation();
      }
    }

    return context;
  }
  
  /**
   * Cancellation is passed to the context.
   */
  public void cancel() {
    context.cancel();
  }

  /**
   * Looks up the pipeline's current results on every callback, so stats replaced by
   * setTotalICMPTasks are still counted. The pipeline must be set before any callback fires.
   */
  private class DLinkICMPHandler implements ICMPHandler {
    @Override
    public void onResponse(InetAddress host, long responseTime) {
      pipeline.getResults().getIcmpStats().incHostsResponded();
    }

    @Override
    public void onTimeout(InetAddress host) {
      pipeline.getResults().getIcmpStats().incHostsTimedOut();
    }

    @Override
    public void onException(InetAddress host, Exception exception) {
      pipeline.getResults().getIcmpStats().incHostsThrewException();
    }
  }

  /**
   * Gives the context this pipeline and a new ICMP handler. Call this before the task runs.
   */
  void setPipeline(DLinkPipeline p) {
    pipeline = p;
    context.setPipeline(pipeline);

    // Prime this handler for this collection generation
    context.setIcmpHandler(new DLinkICMPHandler());
  }

  /**
   * @return the context
   */
  public DLinkMasterContext getContext() {
    return context;
  }
}
