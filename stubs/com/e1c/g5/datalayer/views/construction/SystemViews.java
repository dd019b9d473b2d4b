// Stand-in for the platform's data layer: system table views, made of key fields and other fields,
// each with its SQL type.
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.Arrays;
import java.util.List;

public final class SystemViews {
	private SystemViews() {
	}

	public static ITableView systemView(String name, List<Field> keyFields, List<Field> fields) {
		return new SystemView(name, keyFields, fields);
	}

	public static Field systemField(String name, String sqlType, FieldOption... options) {
		return new Field(name, sqlType, Arrays.asList(options).contains(FieldOption.NULLABLE));
	}

	public enum FieldOption {
		NULLABLE
	}

	public record Field(String name, String sqlType, boolean nullable) {
	}

	public record SystemView(String getName, List<Field> keyFields, List<Field> fields) implements ITableView {
	}
}
