// Stand-in for the platform's TreeSQL: builds select, insert and delete queries.
package com.e1c.g5.treesql.dsl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class QueryConstruct {
	private QueryConstruct() {
	}

	public static QueryPart selectQuery(QueryPart... parts) {
		return (sql, values, parameters) -> {
			for (QueryPart part : parts) {
				part.render(sql, values, parameters);
			}
		};
	}

	public static QueryPart fields(String... names) {
		return (sql, values, parameters) -> sql.append(String.join(", ", names));
	}

	public static QueryPart from(String table) {
		return (sql, values, parameters) -> sql.append(" FROM ").append(table);
	}

	public static QueryPart where(QueryPart condition) {
		return (sql, values, parameters) -> {
			sql.append(" WHERE ");
			condition.render(sql, values, parameters);
		};
	}

	public static QueryPart delete(String table, QueryPart where) {
		return delete(from(table), where);
	}

	public static QueryPart delete(QueryPart from, QueryPart where) {
		return (sql, values, parameters) -> {
			sql.append("DELETE");
			from.render(sql, values, parameters);
			if (where != null) {
				where.render(sql, values, parameters);
			}
		};
	}

	public static QueryPart insert(QueryPart into, QueryPart columns, QueryPart rowValues) {
		return (sql, values, parameters) -> {
			sql.append("INSERT");
			into.render(sql, values, parameters);
			columns.render(sql, values, parameters);
			rowValues.render(sql, values, parameters);
		};
	}

	public static QueryPart into(String table) {
		return (sql, values, parameters) -> sql.append(" INTO ").append(table);
	}

	public static QueryPart columnNames(List<String> names) {
		return (sql, values, parameters) -> sql.append(" (").append(String.join(", ", names)).append(')');
	}

	public static QueryPart columns(String... names) {
		return columnNames(List.of(names));
	}

	public static QueryPart constants(List<?> constants) {
		return (sql, values, parameters) -> {
			sql.append(" VALUES (");
			QueryPart.renderValue(constants, sql, values, parameters);
			sql.append(')');
		};
	}

	public static QueryPart constants(Object... constants) {
		return constants(Arrays.asList(constants));
	}

	public static QueryPart parameters(String... names) {
		return (sql, values, parameters) -> {
			sql.append(" VALUES (");
			for (int i = 0; i < names.length; i++) {
				sql.append(i == 0 ? "?" : ", ?");
				values.add(parameters.get(names[i]));
			}
			sql.append(')');
		};
	}

	public static Field field(String name) {
		return new Field(name);
	}

	public static final class Field {
		private final String name;

		private Field(String name) {
			this.name = name;
		}

		public QueryPart eq(Object value) {
			return (sql, values, parameters) -> {
				sql.append(name).append(" = ");
				QueryPart.renderValue(value, sql, values, parameters);
			};
		}

		public QueryPart inValues(Collection<?> valuesIn) {
			return (sql, values, parameters) -> {
				sql.append(name).append(" IN (");
				QueryPart.renderValue(valuesIn, sql, values, parameters);
				sql.append(')');
			};
		}

		public QueryPart notIn(QueryPart valuesNotIn) {
			return (sql, values, parameters) -> {
				sql.append(name).append(" NOT IN (");
				valuesNotIn.render(sql, values, parameters);
				sql.append(')');
			};
		}
	}
}
