// Stand-in for the application manager's domain: the kinds of authentication service.
package com.e1c.g5rt.app.manager.domain.allowedauth;

public enum ServiceType {
	INTERNAL,
	EXTERNAL
}
