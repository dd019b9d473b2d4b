// Stand-in for the platform's TreeSQL: the select list of a query.
package com.e1c.g5.treesql.dsl;

public final class SelectList {
	private SelectList() {
	}

	public static QueryPart select(QueryPart fields) {
		return (sql, values, parameters) -> {
			sql.append("SELECT ");
			fields.render(sql, values, parameters);
		};
	}
}
