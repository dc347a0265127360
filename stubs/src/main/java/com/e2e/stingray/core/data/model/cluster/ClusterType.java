// Stand-in for the platform cluster type: hot or cold redundancy.
package com.e2e.stingray.core.data.model.cluster;

public enum ClusterType {
    HOT, COLD
}
