// Stand-in for the platform's alert service: alerts/<id>.json of the data folder.
package com.e2e.stingray.core.service.alert;

import com.e2e.stingray.core.data.model.alert.Alert;
import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class AlertService {

	/** The object's alerts that are not cleared. */
	public Iterable<Alert> retrieveActiveAlerts(String objectId) {
		return DataFolder.readAll("alerts", Alert.class).stream()
				.filter(a -> objectId.equals(a.getObjectId()) && !a.isCleared())
				.collect(Collectors.toList());
	}

	/** Stores a new alert; an alert without an id gets a random one. */
	public void addAlert(Alert alert) {
		if (alert.getId() == null) {
			alert.setId(UUID.randomUUID().toString());
		}
		DataFolder.write("alerts", alert.getId(), alert);
	}

	/** Merges the non-null fields of the alert into the stored alert of the same id (stored when new). */
	public void updateAlert(Alert alert) {
		ObjectNode update = DataFolder.mapper().valueToTree(alert);
		update.remove(update.properties().stream().filter(e -> e.getValue().isNull()).map(Map.Entry::getKey)
				.collect(Collectors.toList()));
		DataFolder.update("alerts", alert.getId(), ObjectNode.class,
				stored -> stored == null ? update : stored.setAll(update));
	}
}
