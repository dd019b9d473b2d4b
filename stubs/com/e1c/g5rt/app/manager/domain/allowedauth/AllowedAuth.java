// Stand-in for the application manager's domain: an authentication that an application allows.
package com.e1c.g5rt.app.manager.domain.allowedauth;

public record AllowedAuth(ServiceType serviceType, String serviceId, boolean isSecondFactorRequired) {
}
