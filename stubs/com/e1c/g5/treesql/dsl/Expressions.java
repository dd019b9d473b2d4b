// Stand-in for the platform's TreeSQL: conditions and named parameters.
package com.e1c.g5.treesql.dsl;

public final class Expressions {
	private Expressions() {
	}

	public static QueryPart and(QueryPart... conditions) {
		return (sql, values, parameters) -> {
			for (int i = 0; i < conditions.length; i++) {
				sql.append(i == 0 ? "(" : " AND ");
				conditions[i].render(sql, values, parameters);
			}
			sql.append(')');
		};
	}

	public static QueryPart namedParameter(String name) {
		return (sql, values, parameters) -> QueryPart.renderValue(parameters.get(name), sql, values, parameters);
	}
}
