// Stand-in for the application manager's domain: a storage of an application, its id and its
// properties.
package com.e1c.g5rt.app.manager.domain.application;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ApplicationStorage {
	private final UUID storageId;
	private final Map<String, String> properties = new HashMap<>();

	/**
	 * Reads the properties written under the prefix, as populateValues writes them.
	 */
	public ApplicationStorage(UUID storageId, String prefix, Map<String, String> values) {
		this.storageId = storageId;
		values.forEach((key, value) -> {
			if (key.startsWith(prefix)) {
				properties.put(key.substring(prefix.length()), value);
			}
		});
	}

	public UUID getStorageId() {
		return storageId;
	}

	public Map<String, String> getProperties() {
		return Map.copyOf(properties);
	}

	public void populateValues(String prefix, Map<String, String> values) {
		properties.forEach((key, value) -> values.put(prefix + key, value));
	}
}
