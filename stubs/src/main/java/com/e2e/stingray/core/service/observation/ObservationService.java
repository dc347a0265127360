// Stand-in for the platform's time-series store: appends each observation to observations/<id>.json of the data folder.
package com.e2e.stingray.core.service.observation;

import com.e2e.stingray.core.data.model.device.Device;
import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import javax.enterprise.context.ApplicationScoped;

/**
 * The file holds a JSON array of {@code {"time": "<ISO instant>", "data": {...}}}, oldest first.
 */
@ApplicationScoped
public class ObservationService {

	public void submitData(Device device) {
		DataFolder.update("observations", device.getId(), ArrayNode.class, records -> {
			ArrayNode list = records != null ? records : DataFolder.mapper().createArrayNode();
			ObjectNode record = list.addObject();
			record.put("time", Instant.now().toString());
			record.set("data", DataFolder.mapper().valueToTree(device.getData()));
			return list;
		});
	}
}
