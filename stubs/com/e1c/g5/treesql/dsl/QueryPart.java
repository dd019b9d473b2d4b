// Stand-in for the platform's TreeSQL: a part of a query, which renders itself to SQL. Every value
// becomes a JDBC parameter; named parameters are taken from the container given when the query runs.
package com.e1c.g5.treesql.dsl;

import java.util.List;

@FunctionalInterface
public interface QueryPart {
	void render(StringBuilder sql, List<Object> values, HostParameterContainer parameters);

	/**
	 * Renders a value as one parameter, or a collection as one parameter per element.
	 */
	static void renderValue(Object value, StringBuilder sql, List<Object> values, HostParameterContainer parameters) {
		if (value instanceof QueryPart) {
			((QueryPart) value).render(sql, values, parameters);
		} else if (value instanceof Iterable) {
			String separator = "";
			for (Object element : (Iterable<?>) value) {
				sql.append(separator).append('?');
				values.add(element);
				separator = ", ";
			}
		} else {
			sql.append('?');
			values.add(value);
		}
	}
}
