// Stand-in for the application manager's domain: the states of an application.
package com.e1c.g5rt.app.manager.domain.application;

public enum ApplicationStateType {
	STARTING,
	RUNNING,
	STOPPING,
	STOPPED
}
