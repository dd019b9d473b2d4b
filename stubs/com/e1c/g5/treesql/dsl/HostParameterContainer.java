// Stand-in for the platform's TreeSQL: the values of a query's named parameters.
package com.e1c.g5.treesql.dsl;

import java.util.HashMap;
import java.util.Map;

public final class HostParameterContainer {
	private final Map<String, Object> values = new HashMap<>();

	private HostParameterContainer() {
	}

	/**
	 * Takes names and values in turn: of("key", key, "value", value).
	 */
	public static HostParameterContainer of(Object... namesAndValues) {
		HostParameterContainer container = new HostParameterContainer();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			container.values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return container;
	}

	public Object get(String name) {
		if (!values.containsKey(name)) {
			throw new IllegalArgumentException("No value for the parameter " + name + ".");
		}
		return values.get(name);
	}
}
