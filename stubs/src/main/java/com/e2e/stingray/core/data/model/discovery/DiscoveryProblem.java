// Stand-in for the platform discovery problem: a marker for the problems a discovery attaches to a device.
package com.e2e.stingray.core.data.model.discovery;

import java.io.Serializable;

public interface DiscoveryProblem extends Serializable {
}
