/*
 * Contract for two lists of integer codes, named perf and config.
 */
package com.e2e.pulsenet.service.dlink.util;

import java.util.List;

public interface CollectionDefinition {
    
    public List<Integer> getPerf();

    public List<Integer> getConfig();
}
