// Stand-in for the platform's discovery service: stores each discovery result as discoveryResults/<requestId>.json of the data folder.
package com.e2e.stingray.core.service.discovery;

import com.e2e.stingray.core.service.DataFolder;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DiscoveryService {

	/** Adds the result, or replaces the stored one of the same request id (progress snapshots, then the final result). */
	public void addOrUpdateDiscoveryResult(Object result) {
		String requestId = DataFolder.mapper().valueToTree(result).path("requestId").asText("");
		DataFolder.write("discoveryResults", requestId.isEmpty() ? "unknown" : requestId, result);
	}
}
