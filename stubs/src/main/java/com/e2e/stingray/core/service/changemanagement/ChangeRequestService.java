// Stand-in for the platform's change-request service: changeRequests/<name>.json in, changeResults/<name>.json out (data folder).
package com.e2e.stingray.core.service.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeRequest;
import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;
import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ChangeRequestService {
	private static final Logger logger = LoggerFactory.getLogger(ChangeRequestService.class);

	/** The stored request (its "@class" may name a subclass), or null when there is none of that name. */
	public ChangeRequest retrieveChangeRequest(String name) {
		ChangeRequest request = DataFolder.read("changeRequests", name, ChangeRequest.class);
		if (request == null) {
			logger.warn("change request {} not found", name);
		}
		return request;
	}

	/** Records one device's result: the results file maps each device id to its latest result detail. */
	public void recordResult(String requestName, ChangeResultDetail detail) {
		JsonNode result = DataFolder.mapper().valueToTree(detail);
		DataFolder.update("changeResults", requestName, ObjectNode.class, stored -> {
			ObjectNode results = stored != null ? stored : DataFolder.mapper().createObjectNode();
			String deviceId = result.path("deviceId").asText("");
			results.set(deviceId.isEmpty() ? String.valueOf(results.size()) : deviceId, result);
			return results;
		});
	}
}
