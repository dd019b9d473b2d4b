// Stand-in for the platform's data layer: the parts that a table view is made of.
package com.e1c.g5.datalayer.views.construction;

import java.util.List;

public final class Views {
	private Views() {
	}

	public static String sysName(String name) {
		return name;
	}

	/**
	 * A string column of at most length characters; 0 sets no bound.
	 */
	public static String string(int length) {
		return length == 0 ? "VARCHAR" : "VARCHAR(" + length + ")";
	}

	public static String uuid() {
		return "UUID";
	}

	public static SystemViews.FieldOption nullable() {
		return SystemViews.FieldOption.NULLABLE;
	}

	public static List<SystemViews.Field> keyFields(SystemViews.Field... fields) {
		return List.of(fields);
	}

	public static List<SystemViews.Field> fields(SystemViews.Field... fields) {
		return List.of(fields);
	}
}
