package com.e2e.pulsenet.service.dlink.datasource;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;

/**
 * 
 * Interface of master state registry.
 *
 */
public interface DLinkMasterStateRegistry {

  /**
   * Get master state by ip:port.
   */
  public DLinkMasterState getMasterState(ConnectionId connId);
}
