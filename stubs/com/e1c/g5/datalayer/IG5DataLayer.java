// Stand-in for the platform's data layer: opens TreeSQL connections to a database and makes its
// tables from table views.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheForStorageProvider;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;

import java.util.List;

public interface IG5DataLayer {
	/**
	 * Fails when the database can't be reached, or when a table of the views it depends on is missing.
	 */
	ITreeSqlConnection createConnection(StringDatabaseConnectionInfo connectionInfo, List<ITableView> dependencies,
		TreeSqlCacheForStorageProvider.Cache cache);

	String getDatabaseType(StringDatabaseConnectionInfo connectionInfo);

	/**
	 * Creates each view's table where it is missing; data tables and existing tables keep their rows.
	 */
	void simpleMigrate(StringDatabaseConnectionInfo connectionInfo, List<ITableView> dataTables,
		List<ITableView> allViews);
}
