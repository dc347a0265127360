/*
 * Gives out one DLinkMasterState per ConnectionId and creates it on the first lookup. The Guava
 * LoadingCache built in init() has no size limit or expiry, so every later lookup with an equal
 * ConnectionId returns the same state object.
 */
package com.e2e.pulsenet.service.dlink.datasource;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;
import com.e2e.pulsenet.service.dlink.state.DLinkMasterState;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;

/**
 * 
 * The registry for DLinkMasterState. Effectively a wrapper around
 * LoadingCache<ConnectionId, DLinkMasterState> that creates a state on first
 * access.
 *
 */
@ApplicationScoped
public class DLinkMasterStateRegistryImpl implements DLinkMasterStateRegistry {

  private LoadingCache<ConnectionId, DLinkMasterState> masterLockByIpAndPort;

  @PostConstruct
  private void init() {
    // The cache only exists after the container calls init() through @PostConstruct, so
    // getMasterState on an instance that was not built by the container hits a null field.
    masterLockByIpAndPort = CacheBuilder.newBuilder().build(new CacheLoader<ConnectionId, DLinkMasterState>() {
      @Override
      public DLinkMasterState load(ConnectionId connId) throws Exception {
        return new DLinkMasterState(connId);
      }
    });
  }

  @Override
  public DLinkMasterState getMasterState(ConnectionId connId) {
    // getUnchecked runs load on a miss, then stores the result.
    return masterLockByIpAndPort.getUnchecked(connId);
  }

  @Override
  public String toString() {
    return "DLinkMasterStateRegistryImpl [masterLockByIpAndPort=" + masterLockByIpAndPort.asMap() + "]";
  }
}
