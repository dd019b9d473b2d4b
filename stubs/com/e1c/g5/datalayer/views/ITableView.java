// Stand-in for the platform's data layer: a table view, the description of one table.
package com.e1c.g5.datalayer.views;

public interface ITableView {
	String getName();
}
