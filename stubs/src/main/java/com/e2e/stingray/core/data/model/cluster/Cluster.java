// Stand-in for the platform cluster record: a Device (id + data) with a redundancy type.
package com.e2e.stingray.core.data.model.cluster;

import com.e2e.stingray.core.data.model.device.Device;

public class Cluster extends Device {
    private static final long serialVersionUID = 1L;

    private ClusterType type;

    public Cluster() {
    }

    public Cluster(String id) {
        super(id);
    }

    public ClusterType getType() {
        return type;
    }

    public void setType(ClusterType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && type == ((Cluster) obj).type;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (type == null ? 0 : type.name().hashCode());
    }

    @Override
    public String toString() {
        return super.toString() + "[type=" + type + "]";
    }
}
