/*
 * Holds one perf list and one config list, each copied from an int array into a Guava
 * ImmutableList. The getters return these lists as they are, so callers can read them but can't
 * change them.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.List;

final class DefaultCD implements CollectionDefinition {
    
    private final ImmutableList<Integer> perfList;
    private final ImmutableList<Integer> configList;
    
    /**
     * Ints.asList boxes the array as a view, and the builder copies it. Later writes to the source
     * array therefore don't reach the lists.
     */
    public DefaultCD(int[] perf, int[] config) {
        perfList = new ImmutableList.Builder<Integer>().addAll(Ints.asList(perf)).build();
        configList = new ImmutableList.Builder<Integer>().addAll(Ints.asList(config)).build();
    }

    @Override
    public List<Integer> getPerf() {
        return perfList;
    }

    @Override
    public List<Integer> getConfig() {
        return configList;
    }
}
