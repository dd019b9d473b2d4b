// Stand-in for the platform's data layer: the views that a connection depends on.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.List;

public final class StandaloneDerivativeDependenciesCreator {
	private StandaloneDerivativeDependenciesCreator() {
	}

	public static List<ITableView> createDerivativeDependencies(List<ITableView> views) {
		return List.copyOf(views);
	}
}
